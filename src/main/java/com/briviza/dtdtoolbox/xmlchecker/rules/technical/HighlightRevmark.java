/*
 * Checks that each highlight with an hl-id is referenced by at least one hl-ref in the same
 * document, unless the highlight is marked unreferenced. apply scans every rev element in the
 * owner document and passes on the first direct hl-ref child whose ref equals the hl-id.
 * getFailContext describes the failing highlight from its own text and attributes, so it needs no
 * state from apply. The class is abstract: subclasses give the message, name and scope, while the
 * ID is fixed here.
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

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Rule to check revisions.
 * 
 */
public abstract class HighlightRevmark extends JavaRuleManager implements
		IXMLCheckerRule {

	@Override
	public final IRule.PerformStatus apply(Object iObject) {

		try {
			Node node = (Node) iObject;
			NamedNodeMap attrNode = node.getAttributes();
			// Any unreferenced value other than the exact string false skips the check, so
			// unreferenced="true" and unreferenced="FALSE" both pass without a search.
			if (attrNode != null) {
				Node attrUnref = attrNode.getNamedItem("unreferenced");
				if (attrUnref != null && attrUnref.getNodeValue() != null
						&& !attrUnref.getNodeValue().equals("false")) {
					return IRule.PerformStatus.PASSED;
				}
			}
			// Stays null if the highlight has no hl-id. No ref can then equal it and the rule
			// fails, though the query only selects highlights that have one.
			String hlValue = null;
			if (attrNode != null) {
				Node attrHl = attrNode.getNamedItem("hl-id");
				if (attrHl != null) {
					hlValue = attrHl.getNodeValue();
				}
			}
			// Query for tag rev
			NodeList listRev = node.getOwnerDocument().getElementsByTagName(
					"rev");
			// The search covers the whole document, not only revs near the highlight.
			// Utils.getChildrenByName supplies the hl-ref children of each rev, and the first
			// match returns PASSED at once.
			if (listRev != null) {
				// There is a rev element
				for (int i = 0; i < listRev.getLength(); i++) {
					List<Node> nodeHlRefList = Utils.getChildrenByName(
							"hl-ref", listRev.item(i));
					for (Node nodeHl : nodeHlRefList) {
						NamedNodeMap attr = nodeHl.getAttributes();
						if (attr != null) {
							Node attrRef = attr.getNamedItem("ref");
							if (attrRef != null
									&& attrRef.getNodeValue() != null
									&& attrRef.getNodeValue().equals(hlValue)) {
								return IRule.PerformStatus.PASSED;
							}
						}
					}
				}
			}
		} catch (Exception e) {
			// Any exception during the check is logged as fatal, the manual manager's execution
			// status is set to -1, and the highlight falls through to FAILED.
			getManualManager()
					.getLogger()
					.fatal(Messages.getMessage("IXMLCheckerRule.2", getID(),
							getName(), e.getMessage()), e);
			getManualManager().setExecutionStatus(-1);
		}
		// Reached when no hl-ref matched, including when the document has no rev at all.
		return IRule.PerformStatus.FAILED;
	}

	/**
	 * @see IRuleManager#getFailContext(Object)
	 */
	@Override
	public final List<IRuleFailContext> getFailContext(Object iObject) {
		Node iNode = (Node) iObject;
		List<IRuleFailContext> list = new ArrayList<IRuleFailContext>();
		// The context is named after the checked element itself, which the query makes a
		// highlight.
		list.add(new RuleFailContext(iNode.getNodeName(), traceNode(iNode)));
		return list;
	}

	@Override
	public final String getID() {
		return "35";
	}

	/**
	 * @see IRuleManager#getManualManager()
	 */
	@Override
	public final ManualManager getManualManager() {
		return manualManager;
	}

	/**
	 * Returns the query to be executed.
	 * 
	 * @return the xquery to be executed
	 */
	@Override
	public final String getQuery() {
		return "//highlight[attribute::hl-id]";
	}

	@Override
	public final String getType() {
		return null;
	}

	/**
	 * @see com.briviza.dtdtoolbox.xmlchecker.rules.IXMLCheckerRule#getVariables()
	 */
	@Override
	public final Map<String, RuleVariable> getVariables() {
		return null;
	}

	/**
	 * Method used by the rules engine. Please <b>_DO_NOT</b> call this method.
	 * 
	 * @param pManualManager
	 *            Manual manager
	 */
	@Override
	public final void setManualManager(ManualManager pManualManager) {
		manualManager = pManualManager;
	}

	/**
	 * Creates a Fail context from a node.
	 * 
	 * @param node
	 * @return String
	 */
	private String traceNode(Node node) {
		StringBuilder result = new StringBuilder();
		// Any text comes first as @text='…'; then each attribute follows as @name='…';, so a
		// highlight with only an hl-id and no text yields @hl-id='…'; with the value escaped.
		// Every part ends in a semicolon.
		if (Utils.getText(node) != null && !Utils.getText(node).equals("")) {
			result.append("@text='" + Utils.escape(Utils.getText(node)) + "';");
		}

		// Attribute order follows the DOM NamedNodeMap, which does not promise document order.
		for (int i = 0; i < node.getAttributes().getLength(); i++) {
			result.append("@"
					+ node.getAttributes().item(i).getNodeName()
					+ "='"
					+ Utils.escape(node.getAttributes().item(i).getNodeValue())
					+ "';");
		}

		return result.toString();

	}

	private ManualManager manualManager;
}
