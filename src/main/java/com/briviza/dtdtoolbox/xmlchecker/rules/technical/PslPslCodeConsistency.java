package com.briviza.dtdtoolbox.xmlchecker.rules.technical;

import com.briviza.dtdtoolbox.commons.report.model.IRuleFailContext;
import com.briviza.dtdtoolbox.commons.report.model.impl.RuleFailContext;
import com.briviza.dtdtoolbox.commons.rules.IRule;
import com.briviza.dtdtoolbox.xmlchecker.Messages;
import com.briviza.dtdtoolbox.xmlchecker.manual.ManualManager;
import com.briviza.dtdtoolbox.xmlchecker.rules.IXMLCheckerRule;
import com.briviza.dtdtoolbox.xmlchecker.rules.JavaRuleManager;
import com.briviza.dtdtoolbox.xmlchecker.rules.model.RuleVariable;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Node;

/**
 * Rule class
 * ID : 122
 */
public final class PslPslCodeConsistency extends JavaRuleManager implements IXMLCheckerRule {

	/**
	 * Manual manager class instance.
	 */
	private ManualManager manualManager;
	
	/**
	 * Null and values outside the int range both count as non-integers. Because the previous code
	 * starts as null, the first psl is never compared.
	 */
	private static boolean isInteger(String s) {
	    try { 
	        Integer.parseInt(s); 
	    } catch(NumberFormatException e) { 
	        return false; 
	    }
	    // only got here if we didn't return false
	    return true;
	}	

	/**
	 * {@inheritDoc}
	 * <p>
	 * The rule applies on every element having 'psl' children, for example:
	 * </p>
	 * <pre>
	 * {@code
	 * <psl id="001" lg="003" pslcode="5">
	 *    <psl id="001" lg="003" pslcode="2">
	 *    </psl>
	 *    <psl id="001" lg="003" pslcode="1">
	 *    </psl>
	 * </psl>
	 * }
	 * </pre><br/>
	 * The numerical "pslcode" values of the sibling 'psl' elements must be in
	 * ascending order; here 1 is after 2, so the rule fails.<br/>
	 * As soon as a non numerical "pslcode" is met, the rule passes.
	 */
	@Override
	public final IRule.PerformStatus apply(final Object iObject) {
		boolean result = true;
		String prevPslCodeVal = null;
		try {
			Node pslNode = (Node) iObject;
			// Only direct psl children of this node are compared. Nested psl levels are checked
			// when the query selects their own parent.
			for (int i = 0; i < pslNode.getChildNodes().getLength(); i++) {
				if("psl".equals(pslNode.getChildNodes().item(i).getNodeName())){
					// A psl child without a pslcode attribute is skipped and does not replace the
					// previous code.
					if ((pslNode.getChildNodes().item(i).getAttributes() != null)
						&& (pslNode.getChildNodes().item(i).getAttributes().getNamedItem(
								"pslcode") != null)) {
						String pslCodeVal = pslNode.getChildNodes().item(i).getAttributes().getNamedItem(
								"pslcode").getNodeValue();
						// A non-numerical pslcode stops the scan and forces PASSED, discarding any
						// descending pair already found.
						if(!isInteger(pslCodeVal)){
							result = true;
							break;
						}
						// Only a strict decrease fails: 2 then 1 fails, 1 then 1 passes. The scan
						// still runs on, so a later non-numerical code can turn the result back to
						// PASSED.
						if (isInteger(prevPslCodeVal) && isInteger(pslCodeVal) &&
							(Integer.parseInt(prevPslCodeVal) > Integer.parseInt(pslCodeVal))) {
							result = false;						
						}
						prevPslCodeVal = pslCodeVal;					
					} 
				}
			}
		} catch (Exception e) {
			// Any exception is traced and sets execution status -1. The result keeps whatever
			// value the scan had reached.
			getManualManager().getLogger().trace(Messages.getMessage("IXMLCheckerRule.1", getName(),e.getMessage()),e);
			getManualManager().setExecutionStatus(-1);
		}

		return result ? IRule.PerformStatus.PASSED
					  : IRule.PerformStatus.FAILED;
	}

	/**
	 * {@inheritDoc}
	 * @return list of RuleFailContext objects
	 */
	@Override
	public List<IRuleFailContext> getFailContext(Object iObject) {
		Node iNode = (Node) iObject;
		return traceNode(iNode);
	}

	/**
	 * Gets the rule identifier.
	 * @return rule id
	 */
	@Override
	public String getID() {
		return "122"; //$NON-NLS-1$
	}

	/**
	 * Gets the manual manager.
	 * @return {@link #manualManager}
	 */
	@Override
	public final ManualManager getManualManager() {
		return manualManager;
	}

	/**
	 * Gets the message corresponding to this rule. This message is indeed the
	 * validation rule that will be printed in the XMLChecker report.
	 * @return String which is the rule message
	 */
	@Override
	public String getMessage() {
		return "Invalid value in file {product-file}: attribute \"pslcode\" of element \"psl\" at the same level with all numerical value must be in ascending order for psl {path}."; //$NON-NLS-1$
	}

	/**
	 * Gets the name of this rule.
	 * @return String which is the name of this rule
	 */
	@Override
	public String getName() {
		return "psl-psl-code"; //$NON-NLS-1$
	}

	/**
	 * Gets the XPath query selecting the nodes the rule applies to.
	 * @return String the rule query
	 */
	@Override
	public String getQuery() {
		return "//*[child::psl]"; //$NON-NLS-1$
	}
	
	/**
	 * Gets the scope of this rule. A scope represents the root of the XML file
	 * where the rule will be applied.
	 * @return String the rule scope
	 */
	@Override
	public final String getScope() {
		return "product";
	}

	/**
	 * Gets the rule type (rule or precondition).
	 * @return String the rule type
	 */
	@Override
	public final String getType() {
		return null;
	}

	/**
	 * The IXMLCheckerRule implies a library of different rules, some of them
	 * using a so-called precondition based on input variables, when these variables
	 * are defined into the manifest.xml file.
	 * @return the list of variables that has to be in the manifest.xml file
	 */
	@Override
	public Map<String, RuleVariable> getVariables() {
		return null;
	}

	/**
	 * Set the manual manager
	 * @param pManualManager manual manager
	 */
	@Override
	public final void setManualManager(ManualManager pManualManager) {
		this.manualManager = pManualManager;
	}

	//////////////////////////////
	// Private methods
	//////////////////////////////

	/**
	 * In case of rule failure give the exact name area where the attribute is not
	 * valid. 
	 * @param node node to examine
	 * @return list of IRuleFailContext containing the failing areas
	 */
	private List<IRuleFailContext> traceNode(Node node) {
		List<IRuleFailContext> list = new ArrayList<IRuleFailContext>();
		// The query also matches parents that are neither product nor psl; those get an empty
		// context list. A psl without an id gets an empty path.
		if ("product".equals(node.getNodeName())) {
			String context = "@path='level 1';";
			list.add(new RuleFailContext("product", context));
		} else if ("psl".equals(node.getNodeName())) {
			String context = "@path='';";
			if ((node.getAttributes() != null) && (node.getAttributes().getNamedItem("id") != null)){
				context = "@path='"+ "in psl " + node.getAttributes().getNamedItem("id").getNodeValue() +"';";
			}
			list.add(new RuleFailContext("psl", context));
		}
		return list;
	}
}
