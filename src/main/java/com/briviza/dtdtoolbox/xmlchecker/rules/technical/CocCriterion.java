/*
 * Rejects a COC criterion in DU metadata that holds pre-crit or crit-sch elements. The query
 * selects dual-appli elements whose crit-type is COC, and apply fails any of them for which
 * Utils.getAllChildrenByName finds either name. getFailContext reports the element's name together
 * with its text and attributes, as built by traceNode.
 */
package com.briviza.dtdtoolbox.xmlchecker.rules.technical;

import com.briviza.dtdtoolbox.commons.report.model.IRuleFailContext;
import com.briviza.dtdtoolbox.commons.report.model.impl.RuleFailContext;
import com.briviza.dtdtoolbox.commons.rules.IRule;
import com.briviza.dtdtoolbox.xmlchecker.manual.ManualManager;
import com.briviza.dtdtoolbox.xmlchecker.rules.IXMLCheckerRule;
import com.briviza.dtdtoolbox.xmlchecker.rules.JavaRuleManager;
import com.briviza.dtdtoolbox.xmlchecker.rules.model.RuleVariable;
import com.briviza.dtdtoolbox.xmlchecker.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Node;

public final class CocCriterion extends JavaRuleManager implements
		IXMLCheckerRule {

	/**
	 * The manual manager.
	 */
	private ManualManager manualManager;

	/**
	 * Constructor.
	 */
	public CocCriterion() {
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public IRule.PerformStatus apply(final Object iObject) {
		Node node = (Node) iObject;

		// A null or empty list counts as no pre-crit. This check runs first, and a single match
		// fails the criterion without looking for crit-sch.
		List<Node> listPre = Utils.getAllChildrenByName("pre-crit", node);

		if (listPre != null && listPre.size() > 0) {
			return IRule.PerformStatus.FAILED;
		}

		List<Node> listSch = Utils.getAllChildrenByName("crit-sch", node);

		if (listSch != null && listSch.size() > 0) {
			return IRule.PerformStatus.FAILED;
		}
		// Passing requires that neither name was found.
		return IRule.PerformStatus.PASSED;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public List<IRuleFailContext> getFailContext(final Object iObject) {
		Node iNode = (Node) iObject;
		List<IRuleFailContext> list = new ArrayList<IRuleFailContext>();
		list.add(new RuleFailContext(iNode.getNodeName(), traceNode(iNode)));
		return list;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getID() {
		return "77";
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public ManualManager getManualManager() {
		return this.manualManager;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getMessage() {
		return "The COC criterion {crit-id} contained in DU metadata file {file-name} can be embodied only.";
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getName() {
		return "COC Criterion";
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getQuery() {
		return "//dual-appli[attribute::crit-type='COC']";
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getScope() {
		return "du-metadata";
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getType() {
		return null;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Map<String, RuleVariable> getVariables() {
		return null;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setManualManager(final ManualManager pManualManager) {
		this.manualManager = pManualManager;
	}

	/**
	 * Trace the node.
	 * 
	 * @param node
	 *            the node.
	 * @return the trace.
	 */
	private String traceNode(final Node node) {
		// Builds semicolon-terminated @key='value' pairs: first the text under the key text when
		// it is non-empty, then each attribute in the order the attribute map returns them.
		// Example: crit-type='COC' and id='C1' with no text give "@crit-type='COC';@id='C1';".
		StringBuilder result = new StringBuilder("");
		// Display Text if it's not null
		if (Utils.getText(node) != null && !Utils.getText(node).equals("")) {
			result.append("@text='" + Utils.escape(Utils.getText(node)) + "';");
		}
		// Display attributes
		for (int i = 0; i < node.getAttributes().getLength(); i++) {
			result.append("@" + node.getAttributes().item(i).getNodeName()
					+ "='"
					+ Utils.escape(node.getAttributes().item(i).getNodeValue())
					+ "';");
		}

		return result.toString();
	}

}
