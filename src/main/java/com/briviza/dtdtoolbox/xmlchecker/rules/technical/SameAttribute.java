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

/**
 * Abstract class that factorize rules to test if DU Solutions of a DU
 * Invariant have the same value for a given attribute.
 * 
 * It uses an attribute of type string named <b>attrName</b> that must contain
 * the name of the attribute we want to check. It must be defined using the
 * method <b>setAttrName</b>.<br>
 */
public abstract class SameAttribute extends JavaRuleManager implements IXMLCheckerRule {

	/**
	 * Contains the name of the attribute to check. Must be set.
	 */
	private String attrName = null;

	private ManualManager manualManager;

	/**
	 * Returns the value of the attribute in the referenced DU of the
	 * repository.
	 * 
	 * @param node
	 *            Node to check.
	 * @return Value of the attribute; null if not found.
	 * @throws PDOMException
	 *             if an error occurs while accessing the referenced DU.
	 */
	private String getAttribute(final Node node) throws PDOMException {

		// Stays null when the node has no attributes, no href, or the href names no document in
		// the repository.
		String value = null;

		// Get attributes of node.
		final NamedNodeMap attr = node.getAttributes();
		if (attr != null) {

			// Get href.
			final Node hrefAttr = attr.getNamedItem("href");
			if (hrefAttr != null) {

				// Get referenced DU if contained in the repository.
				final String fileName = hrefAttr.getNodeValue();
				if ((fileName != null) && (manualManager.getiRepository().containsDocument(fileName))) {
					// Get referenced DU.
					final Document du = manualManager.getiRepository().getDocument(fileName);
					// Get attribute value.
					value = du.getDocumentElement().getAttribute(attrName);
				}
			}
		}

		return value;
	}

	/** {@inheritDoc} */
	@Override
	public final List<IRuleFailContext> getFailContext(final Object iObject) {

		// Cast the object in a node.
		final Node iNode = (Node) iObject;

		// Create the list to be returned.
		final List<IRuleFailContext> list = new ArrayList<IRuleFailContext>();

		// Add the fail context.
		list.add(new RuleFailContext(iNode.getNodeName(), traceNode(iNode)));

		// Return the result.
		return list;
	}

	/** {@inheritDoc} */
	@Override
	public final String getID() {
		// Every SameAttribute subclass shares ID 19 and the du-inv query; they differ only in
		// name, message and attrName.
		return "19";
	}

	/** {@inheritDoc} */
	@Override
	public final ManualManager getManualManager() {
		return manualManager;
	}

	/** {@inheritDoc} */
	@Override
	public final String getQuery() {
		return "//du-inv";
	}

	/** {@inheritDoc} */
	@Override
	public final String getScope() {
		return "product";
	}

	/** {@inheritDoc} */
	@Override
	public final String getType() {
		return null;
	}

	/** {@inheritDoc} */
	@Override
	public final Map<String, RuleVariable> getVariables() {
		return null;
	}

	/**
	 * Perform the rule's check.
	 * 
	 * @param iObject
	 *            Object to check.
	 * @return PASSED is the rule is respected, FAILED otherwise.
	 */
	protected final IRule.PerformStatus performCheck(final Object iObject) {

		try {
			final Node node = (Node) iObject;
			// The first non-null value becomes the reference, and null values never fail. For
			// example, "yes", null, "yes" passes, while "yes", "no" fails at the second du-sol.
			final List<Node> children = Utils.getChildrenByName("du-sol", node);

			// Test du-sol nodes.
			String sameValue = null;
			if (null != children) {
				for (final Node currentSol : children) {

					// Get sol-mdata-ref.
					final List<Node> childMData = Utils.getChildrenByName("sol-mdata-ref", currentSol);

					// Test regarding the attribute.
					if ((null != childMData) && (childMData.size() == 1)) {
						for (final Node nodeChild : childMData) {
							final String newValue = getAttribute(nodeChild);
							if (sameValue == null) {
								sameValue = newValue;
							}
							else if ((newValue != null) && !sameValue.equals(newValue)) {
								return PerformStatus.FAILED;
							}

						}
					}
				}
			}
		} catch (final Exception e) {
			// Any exception is traced, execution status is set to -1, and the rule still returns
			// PASSED.
			this.getManualManager().getLogger()
					.trace(Messages.getMessage("IXMLCheckerRule.2", this.getID(), this.getName(), e.getMessage()), e);
			this.getManualManager().setExecutionStatus(-1);
		}
		return PerformStatus.PASSED;
	}

	/**
	 * Set the name of the attribute we want to check on. Must be called in
	 * apply() method.
	 * 
	 * @param anAttrName
	 *            Name of the attribute to check.
	 */
	public final void setAttrName(final String anAttrName) {
		// Subclasses call this at the start of apply, before performCheck reads the attribute from
		// each referenced DU.
		this.attrName = anAttrName;
	}

	/** {@inheritDoc} */
	@Override
	public final void setManualManager(final ManualManager pManualManager) {
		this.manualManager = pManualManager;
	}

	/**
	 * Return the fail context for the given node.
	 * 
	 * @param node
	 *            Node used to get the fail context.
	 * @return the fail context (attributes in textual XPath;attribute;...)
	 */
	private String traceNode(final Node node) {
		// Builds "@text='...';" when the node has text, then "@name='value';" for each attribute,
		// with values escaped.
		final StringBuilder result = new StringBuilder("");
		if ((Utils.getText(node) != null) && !Utils.getText(node).equals("")) {
			result.append("@text='" + Utils.escape(Utils.getText(node)) + "';");
		}
		for (int i = 0; i < node.getAttributes().getLength(); i++) {
			result.append(
					"@" + node.getAttributes().item(i).getNodeName() + "='"
							+ Utils.escape(node.getAttributes().item(i).getNodeValue()) + "';");
		}
		return result.toString();
	}

}
