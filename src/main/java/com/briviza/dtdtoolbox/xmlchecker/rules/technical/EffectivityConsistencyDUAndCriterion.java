/*
 * For a dumdata/effect element, gathers MSNs from every aircraft-range and all element in the
 * whole owner document. Each one is filed by its parent element: crit-emb maps MSN to a crit-id,
 * while crit-sch and effact go into lists. The rule then fails for each embodied MSN that appears
 * neither as scheduled nor in actual effectivity, with one context per such MSN. The three
 * collections are reset on each apply and filled only by sortAircraftRange, so they must exist
 * before initializeMsnLists runs. When no crit-emb MSN exists the result is IGNORED.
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
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sf.saxon.trans.StaticError;
import net.sf.saxon.trans.XPathException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class EffectivityConsistencyDUAndCriterion extends JavaRuleManager implements IXMLCheckerRule {
	/**
	 * Maps each embodied MSN to a crit-id. An MSN under several crit-emb blocks keeps only the
	 * crit-id put last, which yields a single context for it.
	 */
	private Map<String, String> critEmb;

	/**
	 * Scheduled MSNs, always parsed from the element text.
	 */
	private List<String> critSch;
	private List<String> effAct;

	private List<IRuleFailContext> failContextList;

	private ManualManager manualManager;

	@Override
	public IRule.PerformStatus apply(final Object iObject) {
		// Variables dedicated to the sort of aircraft-ranges.
		IRule.PerformStatus result = IRule.PerformStatus.PASSED;
		failContextList = new ArrayList<IRuleFailContext>();
		critEmb = new HashMap<String, String>();
		critSch = new ArrayList<String>();
		effAct = new ArrayList<String>();

		// XML structure
		Node effEct = (Node) iObject;
		// A null node passes without a check.
		if (effEct == null) {
			return IRule.PerformStatus.PASSED;
		}

		Node dumdata = effEct.getParentNode();
		// The parent dumdata must carry a code attribute; the value is used only in fail contexts.
		String duSol = dumdata.getAttributes().getNamedItem("code").getTextContent();

		// These searches cover the whole owner document, not just the effect subtree passed in.
		NodeList acRangeElements = effEct.getOwnerDocument().getElementsByTagName("aircraft-range");
		NodeList allRangeElements = effEct.getOwnerDocument().getElementsByTagName("all");

		initializeMsnLists(acRangeElements, allRangeElements);

		// BEGIN CHECK RULE

		if (critEmb.size() == 0) {
			// No embodied MSN means there is nothing to compare, so the rule reports IGNORED
			// rather than PASSED.
			result = IRule.PerformStatus.IGNORED;
		} else {
			Set<String> embMsnList = critEmb.keySet();
			Iterator<String> iterEmbMsn = embMsnList.iterator();

			while (iterEmbMsn.hasNext()) {
				String embMsn = iterEmbMsn.next();
				// Example: critEmb {101→SB1, 102→SB1}, critSch [101], effAct [] gives one failure,
				// for MSN 102 with crit-id SB1; 101 passes because it is scheduled.
				if (!critSch.contains(embMsn) && !effAct.contains(embMsn)) {
					String critId = critEmb.get(embMsn);
					recordNewContextElement(embMsn, duSol, critId);

					result = IRule.PerformStatus.FAILED;
				}
			}

		}

		return result;
	}

	@Override
	public List<IRuleFailContext> getFailContext(final Object iObject) {
		return failContextList;
	}

	@Override
	public String getID() {
		return "2.6"; //$NON-NLS-1$
	}

	@Override
	public ManualManager getManualManager() {
		return manualManager;
	}

	@Override
	public String getMessage() {
		return "MSN {msn} listed in DU Solution {du-sol} SB {crit-id} Post embodied effectivity and in none SB Post scheduled effectivity is not listed in Actual effectivity."; //$NON-NLS-1$
	}

	@Override
	public String getName() {
		return "effectivity-consistency-du-and-criterion"; // $NON-NLS-1$
	}

	@Override
	public String getQuery() {
		return "/dumdata/effect"; // $NON-NLS-1$
	}

	@Override
	public String getScope() {
		return "du-metadata"; // $NON-NLS-1$
	}

	@Override
	public String getType() {
		return null;
	}

	@Override
	public Map<String, RuleVariable> getVariables() {
		return null;
	}

	private void initializeMsnLists(NodeList acRangeElements, NodeList allRangeElements) {
		for (int i = 0; i < acRangeElements.getLength(); i++) {
			final Node currNode = acRangeElements.item(i);

			sortAircraftRange(currNode);
		}

		// All elements are sorted after every aircraft-range, so for a duplicated embodied MSN an
		// all entry overrides an aircraft-range entry.
		for (int i = 0; i < allRangeElements.getLength(); i++) {
			final Node currNode = allRangeElements.item(i);

			sortAircraftRange(currNode);
		}
	}

	private void recordNewContextElement(final String msn, final String duSol, final String critId) {
		final String context = "@msn='" + Utils.escape(msn) + "';@du-sol='" + Utils.escape(duSol) + "';@crit-id='" + Utils.escape(critId)
				+ "'"; // $NON-NLS-1$ // $NON-NLS-2$ // $NON-NLS-3$ // $NON-NLS-4$

		failContextList.add(new RuleFailContext("dual-appli", context)); //$NON-NLS-1$
	}

	@Override
	public void setManualManager(final ManualManager pManualManager) {
		manualManager = pManualManager;
	}

	private void sortAircraftRange(Node currNode) {
		String textContent = currNode.getTextContent();
		try {
			// Grouping goes by the direct parent's name; ranges under any other parent are
			// ignored.
			if (currNode.getParentNode().getNodeName().equals("crit-emb")) {

				// The crit-id is read from the grandparent of crit-emb, three levels above the
				// range element. If that attribute is missing, a NullPointerException is thrown,
				// which the catches below do not handle.
				String critId = currNode.getParentNode().getParentNode().getParentNode().getAttributes().getNamedItem("crit-id")
						.getTextContent();

				/*
				 * We put the textContent in one of the lists depending on the candidate
				 * parent node.
				 */
				List<String> list = null;

				if (currNode.getNodeName().equals("all")) {
					// An all element under crit-emb counts every AAT MSN as embodied.
					list = Utils.getAllMSNInAAT(manualManager);
				} else {
					list = Utils.refactorAircraftRangeIntoList(textContent, manualManager);
				}

				Iterator<String> iter = list.iterator();

				while (iter.hasNext()) {
					String msn = iter.next();
					critEmb.put(msn, critId);
				}

			} else if (currNode.getParentNode().getNodeName().equals("crit-sch")) {

				List<String> list = Utils.refactorAircraftRangeIntoList(textContent, manualManager);
				critSch.addAll(list);

			} else if (currNode.getParentNode().getNodeName().equals("effact")) {

				List<String> list = null;

				if (currNode.getNodeName().equals("all")) {
					list = Utils.getAllMSNInAAT(manualManager);
				} else {
					list = Utils.refactorAircraftRangeIntoList(textContent, manualManager);
				}

				effAct.addAll(list);

			}

		} catch (StaticError e) {
			// Errors from MSN expansion are logged and set execution status -1 for this node only;
			// the caller goes on sorting the remaining nodes.
			getManualManager().getLogger().fatal("Error while checking rule '" + getID() + " " + getName() + "' : " + e.getMessage(), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					e);
			getManualManager().setExecutionStatus(-1);
		} catch (XPathException e) {
			getManualManager().getLogger().fatal("Error while checking rule '" + getID() + " " + getName() + "' : " + e.getMessage(), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					e);
			getManualManager().setExecutionStatus(-1);
		}

	}

}
