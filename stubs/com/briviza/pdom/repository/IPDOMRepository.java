/*
 * Stand-in for the XML repository library (not available here): a repository of XML documents,
 * grouped in containers and queried with doc('cont:NAME') or doc('NAME').
 */
package com.briviza.pdom.repository;

import com.briviza.pdom.CanceledActionException;
import com.briviza.pdom.PDOMException;

import java.util.List;

import javax.xml.transform.URIResolver;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public interface IPDOMRepository {

	void open() throws PDOMException;

	void close() throws PDOMException;

	/**
	 * Parse the documents and keep them in a container; a document that cannot be parsed is left
	 * out and named in the PDOMException thrown once the others are loaded.
	 */
	void createContainer(String name, List<IRepositoryDocument> documents, IProgressListener listener)
			throws PDOMException, CanceledActionException;

	boolean containsContainer(String name) throws PDOMException;

	boolean containsDocument(String name) throws PDOMException;

	Document getDocument(String name) throws PDOMException;

	/** @return the name of the document that holds the node, or null */
	String getDocumentName(Node node) throws PDOMException;

	/** @return the resolver of doc('cont:NAME'), doc('NAME') and doc('./NAME') */
	URIResolver getURIResolver();
}
