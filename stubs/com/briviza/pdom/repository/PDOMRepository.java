/*
 * Stand-in for the XML repository library (not available here): keeps each document as a DOM
 * tree in memory and lets Saxon query it. doc('cont:NAME') is a document node whose children are
 * the top-level nodes of every document of container NAME; doc('NAME') and doc('./NAME') are the
 * document NAME itself. Query results are nodes of each file's own DOM Document.
 */
package com.briviza.pdom.repository;

import com.briviza.pdom.CanceledActionException;
import com.briviza.pdom.PDOMException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.URIResolver;

import net.sf.saxon.Configuration;
import net.sf.saxon.dom.DocumentWrapper;
import net.sf.saxon.om.ArrayIterator;
import net.sf.saxon.om.Axis;
import net.sf.saxon.om.AxisIterator;
import net.sf.saxon.om.DocumentNumberAllocator;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.pattern.AnyNodeTest;
import net.sf.saxon.pattern.NodeTest;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

class PDOMRepository implements IPDOMRepository {

	private static final String CONTAINER = "cont:";

	/** Wraps the documents; its document numbers never meet those of a query's configuration. */
	private static final Configuration WRAPPER_CONFIGURATION = new Configuration() {
		private static final long serialVersionUID = 1L;

		private final DocumentNumberAllocator allocator = new DocumentNumberAllocator() {
			private static final long serialVersionUID = 1L;

			private int next = 1 << 30;

			@Override
			public synchronized int allocateDocumentNumber() {
				return next++;
			}
		};

		@Override
		public DocumentNumberAllocator getDocumentNumberAllocator() {
			return allocator;
		}
	};

	/** The document names of each container. */
	private final Map<String, List<String>> containers = new HashMap<String, List<String>>();

	/** The container of each document. */
	private final Map<String, String> containerOf = new HashMap<String, String>();

	private final Map<String, Document> documents = new LinkedHashMap<String, Document>();

	/** One wrapper per URI, so that a node is the same in every query. */
	private final Map<String, DocumentWrapper> wrappers = new HashMap<String, DocumentWrapper>();

	public void open() {
		// the documents are kept in memory
	}

	public void close() {
		// the documents are kept in memory
	}

	public synchronized void createContainer(final String name, final List<IRepositoryDocument> docs,
			final IProgressListener listener) throws PDOMException, CanceledActionException {
		final List<String> names = new ArrayList<String>();
		final StringBuilder errors = new StringBuilder();
		try {
			final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			// The DTDs are not read: validation is the checker's work
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			final DocumentBuilder builder = factory.newDocumentBuilder();
			for (final IRepositoryDocument doc : docs) {
				try {
					final Document dom = builder.parse(doc.getInputSource());
					removeBlankText(dom);
					documents.put(doc.getName(), dom);
					containerOf.put(doc.getName(), name);
					names.add(doc.getName());
				} catch (final Exception e) {
					errors.append(" '").append(doc.getName()).append("' : ").append(e.getMessage());
				}
				listener.progress(((docs.indexOf(doc) + 1) * 100) / docs.size());
			}
		} catch (final ParserConfigurationException e) {
			throw new PDOMException("Unable to create container '" + name + "' : " + e.getMessage());
		}
		containers.put(name, names);
		// the wrappers are made again, with the documents of the new container
		wrappers.clear();
		if (errors.length() > 0) {
			throw new PDOMException("Unable to load in container '" + name + "'" + errors);
		}
	}

	/** Remove the text nodes that hold only white space. */
	private static void removeBlankText(final Node node) {
		Node child = node.getFirstChild();
		while (child != null) {
			final Node next = child.getNextSibling();
			if (child.getNodeType() == Node.TEXT_NODE && child.getNodeValue().trim().length() == 0) {
				node.removeChild(child);
			} else {
				removeBlankText(child);
			}
			child = next;
		}
	}

	public synchronized boolean containsContainer(final String name) {
		return containers.containsKey(name);
	}

	/** A document is named NAME or ./NAME. */
	public synchronized boolean containsDocument(final String name) {
		return documents.containsKey(name.startsWith("./") ? name.substring(2) : name);
	}

	public synchronized Document getDocument(final String name) throws PDOMException {
		if (!documents.containsKey(name)) {
			throw new PDOMException("No document '" + name + "'");
		}
		return documents.get(name);
	}

	public synchronized String getDocumentName(final Node node) {
		final Document owner = node.getNodeType() == Node.DOCUMENT_NODE ? (Document) node : node.getOwnerDocument();
		for (final Map.Entry<String, Document> entry : documents.entrySet()) {
			if (entry.getValue() == owner) {
				return entry.getKey();
			}
		}
		return null;
	}

	public URIResolver getURIResolver() {
		return new URIResolver() {
			public Source resolve(final String href, final String base) throws TransformerException {
				synchronized (PDOMRepository.this) {
					final DocumentWrapper wrapper = href.startsWith(CONTAINER) ? getContainer(href.substring(CONTAINER
							.length())) : getWrapper(href.startsWith("./") ? href.substring(2) : href);
					if (wrapper == null) {
						throw new TransformerException("No container or document '" + href + "' in the repository");
					}
					return wrapper;
				}
			}
		};
	}

	private static Document newDocument() {
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		} catch (final Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private ContainerWrapper getContainer(final String name) {
		ContainerWrapper container = (ContainerWrapper) wrappers.get(CONTAINER + name);
		if (container == null && containers.containsKey(name)) {
			container = new ContainerWrapper(name);
			wrappers.put(CONTAINER + name, container);
			for (final String docName : containers.get(name)) {
				container.members.add(getWrapper(docName));
			}
		}
		return container;
	}

	private DocumentWrapper getWrapper(final String name) {
		DocumentWrapper wrapper = wrappers.get(name);
		if (wrapper == null && documents.containsKey(name)) {
			wrapper = new MemberWrapper(documents.get(name), name);
			wrappers.put(name, wrapper);
		}
		return wrapper;
	}

	/**
	 * A document of the repository: its parent is a container that holds every document, so that
	 * Saxon can order the nodes of two documents.
	 */
	private final class MemberWrapper extends DocumentWrapper {

		private final String name;

		private final int position;

		MemberWrapper(final Document doc, final String pName) {
			super(doc, pName, WRAPPER_CONFIGURATION);
			name = pName;
			position = new ArrayList<String>(documents.keySet()).indexOf(pName);
		}

		@Override
		public NodeInfo getParent() {
			return getContainer(containerOf.get(name));
		}

		@Override
		public int getSiblingPosition() {
			return position;
		}
	}

	/** A container: a document node whose children are the top-level nodes of its documents. */
	private final class ContainerWrapper extends DocumentWrapper {

		private final List<DocumentWrapper> members = new ArrayList<DocumentWrapper>();

		ContainerWrapper(final String name) {
			super(newDocument(), CONTAINER + name, WRAPPER_CONFIGURATION);
		}

		@Override
		public boolean hasChildNodes() {
			return true;
		}

		@Override
		public AxisIterator iterateAxis(final byte axis) {
			return axis == Axis.CHILD ? children(AnyNodeTest.getInstance()) : super.iterateAxis(axis);
		}

		@Override
		public AxisIterator iterateAxis(final byte axis, final NodeTest test) {
			return axis == Axis.CHILD ? children(test) : super.iterateAxis(axis, test);
		}

		private AxisIterator children(final NodeTest test) {
			final List<Item> children = new ArrayList<Item>();
			for (final DocumentWrapper member : members) {
				final AxisIterator iterator = member.iterateAxis(Axis.CHILD, test);
				for (Item child = iterator.next(); child != null; child = iterator.next()) {
					children.add(child);
				}
			}
			return new ArrayIterator(children.toArray(new Item[children.size()]));
		}
	}
}
