/*
 * Checks operator elements that carry a type. An andnot operator passes only under an opecond
 * ancestor, or under a techcond ancestor whose first formula child has type ECM; every other
 * operator passes. apply walks the parent chain twice, first for opecond and then, if none was
 * found, for the nearest techcond. getFailContext needs no stored state, because traceNode walks
 * up from the same operator to its enclosing formula and reports that element's attributes and
 * parent name.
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

/**
 * Rule that checks whether operator 'andnot' appears in a tag 'opecond' or a tag 'techcond' whose attribute 'type=ECM'.
 * 
 */
public final class MUFormulaOperator extends JavaRuleManager implements
		IXMLCheckerRule {

	/**
	 * Tag formula.
	 */
	private static final String FORMULA = "formula";

	@Override
	public IRule.PerformStatus apply(Object iObject) {

		boolean status = false;
		Node operator = (Node) iObject;
		String type  =operator.getAttributes().getNamedItem("type").getTextContent();
		if (type != null) {
			// andnot is matched ignoring case, so AndNot and ANDNOT are checked too.
			if (operator.getAttributes().getNamedItem("type").getTextContent()
					.equalsIgnoreCase("andnot")) {
				// looks for tags 'opecond' upward
				Node currNode = operator.getParentNode();
				// An opecond anywhere above the operator is enough; the walk stops when the parent
				// becomes null above the document node.
				while (currNode != null && !status) {
					if (currNode.getNodeName().equals("opecond")) {
						status = true;
						break;
					}
					currNode = currNode.getParentNode();
				}
				// looks for tags 'techcond' upward
				currNode = operator.getParentNode();
				// The !status condition skips this walk when an opecond was already found.
				while (currNode != null && !status) {
					// Only the nearest techcond is judged. The break below ends the walk whether
					// or not its formula qualifies, so a qualifying techcond higher up is never
					// reached.
					if (currNode.getNodeName().equals("techcond")) {
						Node formula = null;
						// Only the first direct child named formula is examined.
						for (int i = 0; i < currNode.getChildNodes()
								.getLength(); i++) {
							if (currNode.getChildNodes().item(i).getNodeName()
									.equals(FORMULA)) {
								formula = currNode.getChildNodes().item(i);
								break;
							}
						}
						// ECM is compared case-sensitively, unlike andnot. Example: an operator
						// with type AndNot under a techcond whose formula has type ecm fails.
						if (formula != null
								&& formula.getAttributes()
										.getNamedItem("type") != null
								&& formula.getAttributes()
										.getNamedItem("type").getTextContent()
										.equals("ECM")) {

							status = true;
						}
						break;
					}
					currNode = currNode.getParentNode();
				}
			} else {
				// Operators of any other type are outside this rule and pass.
				status = true;
			}
		} else {
			status = true;
		}

		return status ? IRule.PerformStatus.PASSED : IRule.PerformStatus.FAILED;
	}

	/**
	 * @see IRuleManager#getFailContext(Object)
	 */
	@Override
	public List<IRuleFailContext> getFailContext(Object iObject) {
		return traceNode(iObject);
	}

	@Override
	public String getID() {
		return "31";
	}

	/**
	 * @see IRuleManager#getManualManager()
	 */
	@Override
	public ManualManager getManualManager() {
		return manualManager;
	}

	/**
	 * @see com.briviza.dtdtoolbox.xmlchecker.rules.IXMLCheckerRule#getMessage()
	 */
	@Override
	public String getMessage() {
		return "Formula operator mismatch in MU file {file-name}: operator 'andnot' can solely be used within a tag 'opecond' or a tag 'techcond' whose attribute 'type' is set to 'ECM'.";
	}

	/**
	 * @see IRuleManager#getName()
	 */
	@Override
	public String getName() {
		return "formula-operator";
	}

	/**
	 * Returns the query to be executed.
	 * 
	 * @return the xpath to be executed
	 */
	@Override
	public String getQuery() {
		return "//operator[attribute::type]";
	}

	/**
	 * Returns the scope of the rule.
	 * 
	 * @return Rule scope
	 */
	@Override
	public String getScope() {
		return "du-metadata";
	}

	@Override
	public String getType() {
		return null;
	}

	/**
	 * @see com.briviza.dtdtoolbox.xmlchecker.rules.IXMLCheckerRule#getVariables()
	 */
	@Override
	public Map<String, RuleVariable> getVariables() {
		return null;
	}

	/**
	 * Method used by the rules engine. Please <b>_DO_NOT</b> call this method.
	 * 
	 * @param pManualManager
	 *            Manual manager
	 */
	@Override
	public void setManualManager(ManualManager pManualManager) {
		manualManager = pManualManager;
	}

	private ManualManager manualManager;

	private List<IRuleFailContext> traceNode(Object iObject) {
		List<IRuleFailContext> list = new ArrayList<IRuleFailContext>();
		Node currNode = (Node) iObject;
		currNode = currNode.getParentNode();
		while (currNode != null) {
			if (currNode.getNodeName().equals(FORMULA)) {
				StringBuilder result = new StringBuilder("");
				for (int i = 0; i < currNode.getAttributes().getLength(); i++) {
					String attName = currNode.getAttributes().item(i)
							.getNodeName();
					String attValue = currNode.getAttributes().item(i)
							.getTextContent();
					if (!result.toString().equals("")) {
						result.append(";");
					}
					result.append("@" + attName + "='" + Utils.escape(attValue)
							+ "'");
				}
				if (currNode.getParentNode() != null) {
					result.append(";@parent-element='"
							+ Utils.escape(currNode.getParentNode()
									.getNodeName()) + "'");
				}
				list.add(new RuleFailContext(FORMULA, result.toString()));
				break;
			} else {
				currNode = currNode.getParentNode();
			}
		}

		// When the operator has no formula ancestor, a context with an empty string is still
		// added, so the report always gets one entry.
		if (list.size() == 0) {
			list.add(new RuleFailContext(FORMULA, ""));
		}
		return list;
	}
}
