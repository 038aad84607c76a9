/*
 * Shared base for rules requiring that every solution document of a referenced DU invariant has a
 * given root element. A subclass sets rootToCheck and then calls performCheck with a duref node.
 * performCheck reads the ref, finds the du-sol children of the du-inv with that code in the
 * "product" document, and loads each sol-content-ref href through the repository. It fails at the
 * first du-sol holding a document whose root name differs. getFailContext does not rely on state
 * from the check; it rebuilds the context from the duref node's own text and attributes.
 */
package com.briviza.dtdtoolbox.xmlchecker.rules.technical;

import com.briviza.dtdtoolbox.commons.report.model.IRuleFailContext;
import com.briviza.dtdtoolbox.commons.report.model.impl.RuleFailContext;
import com.briviza.dtdtoolbox.commons.rules.IRule;
import com.briviza.dtdtoolbox.xmlchecker.Messages;
import com.briviza.dtdtoolbox.xmlchecker.manual.ManualManager;
import com.briviza.dtdtoolbox.xmlchecker.rules.IXMLCheckerRule;
import com.briviza.dtdtoolbox.xmlchecker.rules.JavaRuleManager;
import com.briviza.dtdtoolbox.xmlchecker.rules.model.RuleVariable;
import com.briviza.dtdtoolbox.xmlchecker.utils.Utils;
import com.briviza.pdom.PDOMException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public abstract class DuInvReferenceRule extends JavaRuleManager implements IXMLCheckerRule {

	private ManualManager manualManager;
	/**
	 * Starts empty; a document element always has a non-empty name, so any sol-content-ref fails
	 * if a subclass calls performCheck without setting this first.
	 */
	private String rootToCheck = "";

	/**
	 * Returns true for a null or empty list; after a mismatch it keeps going and loads the
	 * remaining documents, but the result stays false.
	 */
	private boolean checkRootTag(List<Node> solContentRefChildren) throws PDOMException {
		boolean isCorrect = true;
		if (solContentRefChildren != null) {
			for (Node solContRefNode : solContentRefChildren) {
				final NamedNodeMap attrSolContRefList = solContRefNode.getAttributes();

				if (attrSolContRefList != null) {
					final Node hrefAttr = attrSolContRefList.getNamedItem("href");

					if (hrefAttr != null) {
						final String fileName = hrefAttr.getNodeValue();

						if (fileName != null) {
							final Document du = manualManager.getiRepository().getDocument(fileName);
							// Exact, case-sensitive comparison of the root element name.
							if (!du.getDocumentElement().getNodeName().equals(rootToCheck)) {
								isCorrect = false;
							}
						}
					}
				}
			}
		}

		return isCorrect;
	}

	@Override
	public final List<IRuleFailContext> getFailContext(final Object iObject) {
		// Uses the node's name as the context type and its text and attributes as the context, so
		// one context is produced per failing duref.
		Node iNode = (Node) iObject;
		List<IRuleFailContext> list = new ArrayList<IRuleFailContext>();
		list.add(new RuleFailContext(iNode.getNodeName(), traceNode(iNode)));
		return list;
	}

	@Override
	public final ManualManager getManualManager() {
		return manualManager;
	}

	@Override
	public final String getScope() {
		return "du-content";
	}

	@Override
	public final String getType() {
		return null;
	}

	@Override
	public final Map<String, RuleVariable> getVariables() {
		return null;
	}

	protected final IRule.PerformStatus performCheck(final Object iObject) {
		IRule.PerformStatus result = IRule.PerformStatus.PASSED;
		try {
			Node node = (Node) iObject;
			final NamedNodeMap attr = node.getAttributes();

			if (attr != null) {
				final Node refAttr = attr.getNamedItem("ref");
				if (refAttr != null) {
					final String duInv = refAttr.getNodeValue();

					// A missing or empty ref passes without any lookup.
					if (duInv != null && !duInv.equals("")) { // $NON-NLS-1$
						List<Node> duSolChildren = retrieveDuSol(duInv);
						if (duSolChildren != null) {
							for (Node duSolNode : duSolChildren) {
								List<Node> solContentRefChildren = Utils.getChildrenByName("sol-content-ref", duSolNode);
								boolean check = checkRootTag(solContentRefChildren);
								if (!check) {
									result = IRule.PerformStatus.FAILED;
									// The first failing du-sol decides the result; later ones are
									// not checked.
									break;
								}
							}
						}

					}
				}
			}
		} catch (final Exception e) {
			// Any exception is logged with the rule name and sets execution status -1, and the
			// current result is returned.
			getManualManager().getLogger().fatal(Messages.getMessage("IXMLCheckerRule.1", getName(), e.getMessage()));
			getManualManager().setExecutionStatus(-1);
		}
		return result;
	}

	private List<Node> retrieveDuSol(String duInv) throws PDOMException {
		List<Node> duSolChildren = null;
		// the doc is here
		final Document doc = manualManager.getiRepository().getDocument("product"); // $NON-NLS-1$

		// specific verifications
		final NodeList list = doc.getElementsByTagName("du-inv"); // $NON-NLS-1$
		if (list != null) {
			// No break: every du-inv is scanned, so when several share the code, the du-sol
			// children of the last match are used.
			for (int i = 0; i < list.getLength(); i++) {
				final Node currentNode = list.item(i);

				// get the attributes
				final NamedNodeMap attrList = currentNode.getAttributes();
				if (attrList != null) {
					// get the code
					final Node codeAttr = attrList.getNamedItem("code"); // $NON-NLS-1$
					if (codeAttr != null) {
						final String code = codeAttr.getNodeValue();
						if (code != null && code.equals(duInv)) {
							duSolChildren = Utils.getChildrenByName("du-sol", currentNode); // $NON-NLS-1$
						}
					}
				}
			}
		}
		return duSolChildren;
	}

	@Override
	public final void setManualManager(final ManualManager pManualManager) {
		manualManager = pManualManager;
	}

	protected final void setRootTocheck(String pRootToCheck) {
		rootToCheck = pRootToCheck;
	}

	private String traceNode(final Node node) {
		final StringBuilder result = new StringBuilder(""); // $NON-NLS-1$

		// record the text if exists
		if (Utils.getText(node) != null && !Utils.getText(node).equals("")) { // $NON-NLS-1$
			result.append("@text='" + Utils.escape(Utils.getText(node)) + "';"); // $NON-NLS-1$ // $NON-NLS-2$
		}

		// add the attributes and the value
		for (int i = 0; i < node.getAttributes().getLength(); i++) {
			result.append("@" + node.getAttributes().item(i).getNodeName() + "='" + Utils.escape(node.getAttributes().item(i).getNodeValue()) + "';"); // $NON-NLS-1$ //$NON-NLS-2$
		}

		return result.toString();
	}
}
