/*
 * Fails a cond inside a dismiss grp when some cond with the same crit-id and crit-type sits under
 * a valid grp anywhere in the document. apply stores the dismissed cond's two attributes in critId
 * and critType, then scans every cond element, using hasGroupAncestorWithType to keep only those
 * under a valid grp. traceNode later reports the stored fields, so getFailContext reflects the
 * latest apply call.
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
import org.w3c.dom.NodeList;

/**
 * Rule that checks whether formula is consistent.
 * 
 */
public final class MUFormulaConsistency extends JavaRuleManager implements
		IXMLCheckerRule {
	/**
	 * Attribute crit-id.
	 */
	private static final String CRIT_ID = "crit-id";

	/**
	 * Attribute crit-type.
	 */
	private static final String CRIT_TYPE = "crit-type";

	/**
	 * Reset at the start of each apply and left set afterwards, because traceNode reads them after
	 * a failure.
	 */
	private String critId = null;
	private String critType = null;
	
	@Override
	public IRule.PerformStatus apply(Object iObject) {

		boolean status = true;
		Node dismissCond = (Node) iObject;
		critId = null;
		critType = null;
		if (dismissCond.getAttributes() != null) {
			if (dismissCond.getAttributes().getNamedItem(CRIT_ID) != null){
				critId = dismissCond.getAttributes().getNamedItem(CRIT_ID).getTextContent();
			}
			if (dismissCond.getAttributes().getNamedItem(CRIT_TYPE) != null){
				critType = dismissCond.getAttributes().getNamedItem(CRIT_TYPE).getTextContent();
			}
		}
	
		// Both values are needed to compare. If the cond lacks either, it passes.
		if (critId != null && critType != null){
			// All cond elements of the document are scanned, the checked one included. A cond
			// nested under both a dismiss grp and a valid grp therefore matches itself and fails.
			NodeList condElements = dismissCond.getOwnerDocument().getElementsByTagName("cond");
			for (int i = 0; i < condElements.getLength(); i++) {
				Node currNode = condElements.item(i);
				if (hasGroupAncestorWithType(currNode, "valid")) {				
					// Both attributes must be present on the other cond and match exactly, case
					// included, and the first match ends the scan. Example: a dismiss cond with
					// crit-id C1 and crit-type T fails against a valid cond with C1 and T, and
					// passes against C1 and t.
					if (currNode.getAttributes() != null && currNode.getAttributes().getNamedItem(CRIT_ID) != null  && currNode.getAttributes().getNamedItem(CRIT_TYPE) != null  && critId.equals(currNode.getAttributes().getNamedItem(CRIT_ID).getTextContent()) && critType.equals(currNode.getAttributes().getNamedItem(CRIT_TYPE).getTextContent())){
					status = false;
					break;							
					}
				}			
			}
		}

		return status ? IRule.PerformStatus.PASSED : IRule.PerformStatus.FAILED;
	}

	/**
	 * @see IRuleManager#getFailContext(Object)
	 */
	@Override
	public List<IRuleFailContext> getFailContext(Object iObject) {
		return traceNode();
	}

	@Override
	public String getID() {
		return "17";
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
		return "Invalid formula in MU file {file-name}: the condition with crit-id={crit-id} and crit-type={crit-type} appears in both the 'valid' and the 'dismiss' group.";
	}

	/**
	 * @see IRuleManager#getName()
	 */
	@Override
	public String getName() {
		return "formula-consistency";
	}

	/**
	 * Returns the query to be executed.
	 * 
	 * @return the xpath to be executed
	 */
	@Override
	public String getQuery() {
		return "//grp[@type='dismiss']//cond";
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
	 * Walks the parent chain up to the document node and returns true at the first grp ancestor,
	 * at any depth, whose type equals groupType. Example: for a cond inside grp type dismiss
	 * inside grp type valid, a search for valid returns true, because the walk continues past the
	 * nearer dismiss grp.
	 */
	private boolean hasGroupAncestorWithType(Node node, String groupType) {
		boolean hasGroupAncestor = false;

		// looks for tags 'grp' upward
		Node currNode = node.getParentNode();
		while (currNode != null) {
			if (currNode.getNodeName().equals("grp") && currNode.getAttributes() != null &&  currNode.getAttributes().getNamedItem("type") != null && currNode.getAttributes().getNamedItem("type").getTextContent().equals(groupType) ) {
				hasGroupAncestor = true;
				break;
			} else {
				currNode = currNode.getParentNode();
			}
		}
		return hasGroupAncestor;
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

	private List<IRuleFailContext> traceNode() {
		List<IRuleFailContext> list = new ArrayList<IRuleFailContext>();
		// Builds @crit-id='…';@crit-type='…' from the fields stored by the last apply, with each
		// value escaped. A failure only happens when both fields were set.
		String result = "@" + CRIT_ID + "='" + Utils.escape(critId) + "';@"
				+ CRIT_TYPE + "='" + Utils.escape(critType) + "'";
		list.add(new RuleFailContext("cond", result));
		return list;

	}

}
