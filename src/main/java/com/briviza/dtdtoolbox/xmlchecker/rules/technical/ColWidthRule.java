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
import org.w3c.dom.NodeList;

/**
 * The Class ColWidthRule. Checks that the colwidth values of a table group
 * sum to at most 100%.
 */
public final class ColWidthRule extends JavaRuleManager implements
		IXMLCheckerRule {

	/**
	 * The Constant MAX.
	 */
	private static final double MAX = 100D;

	/** The manual manager. */
	private ManualManager manualManager;

	/**
	 * Instantiates a new col width rule.
	 */
	public ColWidthRule() {
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public IRule.PerformStatus apply(final Object iObject) {
		// Only direct colspec children of the tgroup count; a colspec without a colwidth in percent
		// (none, a plain number in points, a unit, proportional or empty value) adds nothing.
		Node tableNode = (Node) iObject;
		double total = 0;
		NodeList childs = tableNode.getChildNodes();
		for (int i = 0; i < childs.getLength(); i++) {
			if ("colspec".equals(childs.item(i).getNodeName())) {
				if (childs.item(i).getAttributes() != null
						&& childs.item(i).getAttributes()
								.getNamedItem("colwidth") != null) {
					String width = childs.item(i).getAttributes()
							.getNamedItem("colwidth").getNodeValue();
					if (width.endsWith("%")) {
						// remove % at the end
						width = width.substring(0, width.length() - 1);
						// A value that is not a number after the cut throws NumberFormatException,
						// which is not caught here.
						total += Double.parseDouble(width);
					}
				}
			}
		}
		// Rounding absorbs decimal drift: 33.3 + 33.3 + 33.4 may not add to exactly 100.0 as a
		// double. A sum of 100.4 rounds to 100 and passes; 100.5 rounds to 101 and fails.
		total = Math.round(total);
		return total <= MAX ? IRule.PerformStatus.PASSED : IRule.PerformStatus.FAILED;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public List<IRuleFailContext> getFailContext(final Object iObject) {
		Node tgroupNode = (Node) iObject;
		// Reports the tgroup's parent, the table, whose attributes supply {lid} in the message.
		return traceNode(tgroupNode.getParentNode());
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getID() {
		return "90";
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
		return "Invalid data in file {file-name}: sum of colwidth values exceeds 100% in table '{lid}'.";
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getName() {
		return "table-sum-colwidth";
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getQuery() {
		return "//tgroup";
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getScope() {
		return "du-content";
	}

	/**
	 * Gets the type.
	 * 
	 * @return the type
	 */
	public String getType() {
		return null;
	}

	/**
	 * Gets the variables.
	 * 
	 * @return the variables
	 */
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
	 * Trace node.
	 * 
	 * @param node
	 *            the node
	 * @return the fail contexts
	 */
	private List<IRuleFailContext> traceNode(final Node node) {
		List<IRuleFailContext> list = new ArrayList<IRuleFailContext>();
		StringBuilder result = new StringBuilder("");
		// Attributes are joined by ';' with no trailing separator, for example
		// "@id='t1';@frame='all'"; the string is empty when there are none.
		if (node.getAttributes().getLength() != 0) {
			result.append("@" + node.getAttributes().item(0).getNodeName()
					+ "='");
			result.append(Utils.escape(node.getAttributes().item(0)
					.getNodeValue()) + "'");
			for (int i = 1; i < node.getAttributes().getLength(); i++) {
				result.append(";@" + node.getAttributes().item(i).getNodeName()
						+ "='");
				result.append(Utils.escape(node.getAttributes().item(i)
						.getNodeValue()) + "'");
			}
		}
		list.add(new RuleFailContext("table", result.toString()));
		return list;
	}

}
