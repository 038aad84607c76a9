/*
 * Checks one crit-list element of DU metadata. Every MSN listed as post-scheduled in its
 * single-appli and dual-appli children must also appear in the scheduled aircraft-range under
 * effect/aircraft-ranges/effsch. apply climbs from the crit-list to the effect element and turns
 * the scheduled range text into a list of MSN strings through Utils.refactorAircraftRange. It then
 * hands that list to performCheck, which stores each missing MSN with its crit-id in the
 * missingMsn field. getFailContext builds its result from that field, so it must be called after
 * apply on the same instance and reports only the latest apply.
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
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.sf.saxon.trans.XPathException;

import org.w3c.dom.Node;

/**
 *         Rule 2.5
 */
public final class SBScheduledEffectivityConsistency2 extends JavaRuleManager implements IXMLCheckerRule {

	/**
	 * Attribute read from each single-appli and dual-appli element; its value fills the second
	 * slot of every missingMsn entry.
	 */
	private static final String CRIT_ID = "crit-id";

	/**
	 * Must be set through setManualManager before apply: range parsing, logging and the execution
	 * status all go through it.
	 */
	private ManualManager manualManager;
	/**
	 * Pairs of {msn, crit-id}, created on the first miss; null means nothing was recorded and
	 * makes traceNode return an empty list.
	 */
	private List<String[]> missingMsn;

	@Override
	public IRule.PerformStatus apply(final Object iObject) {
		// Cleared first so fail contexts from an earlier apply cannot leak into this one,
		// including when an early return passes.
		this.missingMsn = null;
		Node critListNode = (Node) iObject;
		List<String> scheduledMSN = null;
		
		//Find 'aircraft-range' node to get scheduled MSN
		if (critListNode == null)
		{
			// A null input has nothing to check and passes.
			return PerformStatus.PASSED;
		}
		// Under the query /dumdata/effect/techcond/crit-list, the parent is techcond and the
		// grandparent is effect, which holds the aircraft-ranges element.
		Node effectNode = critListNode.getParentNode().getParentNode();
		Node aircraftRangesNode = null;
		// Only the first aircraft-ranges child is used.
		for (int i = 0; i < effectNode.getChildNodes().getLength(); i++) {
			if (effectNode.getChildNodes().item(i).getNodeName().equals("aircraft-ranges")) {
				aircraftRangesNode = effectNode.getChildNodes().item(i);
				break;
			}
		}
		// At each level (aircraft-ranges, effsch, aircraft-range or its text), a missing piece
		// leaves nothing to compare against, so the rule passes instead of failing.
		if (aircraftRangesNode == null) {
			return PerformStatus.PASSED;
		}

		Node effschNode = null;
		for (int i = 0; i < aircraftRangesNode.getChildNodes().getLength(); i++) {
			if (aircraftRangesNode.getChildNodes().item(i).getNodeName().equals("effsch")) {
				effschNode = aircraftRangesNode.getChildNodes().item(i);
				break;
			}
		}
		if (effschNode == null) {
			return PerformStatus.PASSED;
		}

		Node scheduledAircraftRangeNode = null;
		for (int i = 0; i < effschNode.getChildNodes().getLength(); i++) {
			if (effschNode.getChildNodes().item(i).getNodeName().equals("aircraft-range")) {
				scheduledAircraftRangeNode = effschNode.getChildNodes().item(i);
				break;
			}
		}
		if ((scheduledAircraftRangeNode == null) || (scheduledAircraftRangeNode.getTextContent() == null)
				|| scheduledAircraftRangeNode.getTextContent().equals("")) {
			return PerformStatus.PASSED;
		}
		
		try {
			// An empty list from the scheduled range is treated like a missing one and passes.
			scheduledMSN = Utils.refactorAircraftRange(scheduledAircraftRangeNode.getTextContent(), manualManager);
			// No scheduled MSN: nothing to check
			if ((scheduledMSN == null) || (scheduledMSN.size() == 0)) {
				return PerformStatus.PASSED;
			}
		} catch (final XPathException e) {
			// On a parse error the run is marked with execution status -1 and the rule fails;
			// missingMsn stays null, so the fail context is empty.
			this.getManualManager().getLogger().fatal(
					Messages.getMessage("IXMLCheckerRule.2", this.getID(), this.getName(), e.getMessage()), e);
			this.getManualManager().setExecutionStatus(-1);
			return PerformStatus.FAILED;
		}
		return performCheck(critListNode, scheduledMSN);

	}

	@Override
	public List<IRuleFailContext> getFailContext(final Object iObject) {
		// The argument is ignored; the contexts come from the state left by the last apply.
		return traceNode();
	}

	@Override
	public String getID() {
		return "2.5";
	}

	@Override
	public ManualManager getManualManager() {
		return manualManager;
	}

	@Override
	public String getMessage() {
		// The {msn} and {crit-id} placeholders carry the same names as the @msn and @crit-id pairs
		// written by traceNode.
		return "MSNs in SB Post sch effect must be in DU Solution Scheduled effect. MSN {msn} is listed in Post scheduled effectivity ('post-crit' tag) of SB {crit-id} in file {file-name} and not listed in corresponding Scheduled effectivity ('effsch' tag).";
	}

	@Override
	public String getName() {
		return "scheduled-effectivity-consistency-2";
	}

	@Override
	public String getQuery() {
		// Selects the crit-list elements passed to apply; the parent navigation in apply relies on
		// this path.
		return "/dumdata/effect/techcond/crit-list";
	}

	@Override
	public String getScope() {
		return "du-metadata";
	}

	@Override
	public String getType() {
		return null;
	}

	@Override
	public Map<String, RuleVariable> getVariables() {
		return null;
	}

	/**
	 * status only turns from true to false, but the loops continue, so every missing MSN of every
	 * child is recorded rather than just the first.
	 */
	private PerformStatus performCheck(final Node critListNode, final List<String> scheduledMSN) {

		boolean status = true;
		try {
			ArrayList<Node> singleAppliNodes = new ArrayList<Node>();
			ArrayList<Node> dualAppliNodes = new ArrayList<Node>();
			String critId;
			
			//split all crit-list in single-appli and dual appli   
			for (int i = 0; i < critListNode.getChildNodes().getLength(); i++) {

				// Children with any other name are ignored.
				if (critListNode.getChildNodes().item(i).getNodeName().equals("single-appli")) {
					singleAppliNodes.add(critListNode.getChildNodes().item(i));

				}
				if (critListNode.getChildNodes().item(i).getNodeName().equals("dual-appli")) {
					dualAppliNodes.add(critListNode.getChildNodes().item(i));

				}

			}
			if ((singleAppliNodes.size() == 0) && (dualAppliNodes.size() == 0)) {
				return PerformStatus.PASSED;
			}
			if (singleAppliNodes.size() != 0) {
				for (Iterator<Node> nodesIterator = singleAppliNodes.iterator(); nodesIterator.hasNext();) {
					
					Node singleAppliNode = nodesIterator.next();
					// Reset for each element so one without a crit-id attribute reports an empty
					// id instead of the previous element's id.
					critId = "";
					if (singleAppliNode == null) {
						continue;
					}
					if (singleAppliNode.getAttributes().getNamedItem(CRIT_ID) != null) {
						critId = singleAppliNode.getAttributes().getNamedItem(CRIT_ID).getTextContent();
					}
				 // Find post-crit node and get the post scheduled MSN
					List<String> postMSN = null;
					if (singleAppliNode != null) {
						Node postCritNode = null;
						for (int i = 0; i < singleAppliNode.getChildNodes().getLength(); i++) {
							if (singleAppliNode.getChildNodes().item(i).getNodeName().equals("post-crit")) {
								postCritNode = singleAppliNode.getChildNodes().item(i);
								break;
							}
						}

						// Only the first post-crit child is read, and within it the first
						// aircraft-range or all child decides: all takes the full list from
						// Utils.getAllMSNInAAT, while an empty aircraft-range leaves postMSN null.
						if (postCritNode != null) {
							for (int i = 0; i < postCritNode.getChildNodes().getLength(); i++) {
								if (postCritNode.getChildNodes().item(i).getNodeName()
										.equals("aircraft-range")) {
									if ((postCritNode.getChildNodes().item(i).getTextContent() != null)
											&& !postCritNode.getChildNodes().item(i).getTextContent().equals("")) {
										postMSN = Utils.refactorAircraftRange(
												postCritNode.getChildNodes().item(i).getTextContent(), manualManager);
									}
									break;
								}
								if (postCritNode.getChildNodes().item(i).getNodeName().equals("all")) {
									postMSN = Utils.getAllMSNInAAT(manualManager);
									break;
								}
							}
						}
						// An element without post-scheduled MSNs is skipped, not failed.
						if ((postMSN == null) || (postMSN.size() == 0)) {
							continue;
						}

					}
					// Example: scheduled [101, 102] and post [102, 103] add one entry {"103",
					// critId}; an MSN repeated in postMSN is recorded once per repeat.
					for (String msn : postMSN) {
						if (!scheduledMSN.contains(msn)) {
							if (missingMsn == null) {
								missingMsn = new ArrayList<String[]>();
							}
							String[] result = new String[2];
							result[0] = msn; //the value of post scheduled msn
							result[1] = critId;
							missingMsn.add(result);
							status = false;
						}
					}
				}
			}
			
			if (dualAppliNodes.size() != 0) {
				for (Iterator<Node> nodesIterator = dualAppliNodes.iterator(); nodesIterator.hasNext();) {
					Node dualAppliNode = nodesIterator.next();
					// Same per-element reset as in the single-appli loop.
					critId = "";
					if (dualAppliNode == null) {
						continue;
					}
					if (dualAppliNode.getAttributes().getNamedItem(CRIT_ID) != null) {
						critId = dualAppliNode.getAttributes().getNamedItem(CRIT_ID).getTextContent();
					}
					
					//find post-crit-es => crit-sch => aircraft-range
					Node aircraftRangeNode = null;
					if (dualAppliNode != null) {
						// The dual-appli path is post-crit-es, then crit-sch, then aircraft-range,
						// taking the first match at each level; unlike single-appli, there is no
						// all alternative here.
						Node postCritEsNode=null;
						for (int i = 0; i < dualAppliNode.getChildNodes().getLength(); i++) {
							if (dualAppliNode.getChildNodes().item(i).getNodeName().equals("post-crit-es")) {
								postCritEsNode = dualAppliNode.getChildNodes().item(i);
								break;
							}
						}
						if (postCritEsNode!=null)
						{
							Node critSchNode=null;
							for (int i=0; i<postCritEsNode.getChildNodes().getLength(); i++){
								if (postCritEsNode.getChildNodes().item(i).getNodeName().equals("crit-sch")){
									critSchNode=postCritEsNode.getChildNodes().item(i);
									break;
								}
							}
							if (critSchNode!=null){
								for (int i = 0; i < critSchNode.getChildNodes().getLength(); i++) {
									if (critSchNode.getChildNodes().item(i).getNodeName()
											.equals("aircraft-range")) {
										aircraftRangeNode = critSchNode.getChildNodes().item(i);
										break;
									}
								}
							}
								
						}
					}
					
					// A missing or empty range skips this element.
					if ((aircraftRangeNode == null) || (aircraftRangeNode.getTextContent() == null) || aircraftRangeNode.getTextContent().equals("")) {
						continue;
					}
					List<String> postMSN =Utils.refactorAircraftRange(aircraftRangeNode.getTextContent(), manualManager);
					if ((postMSN == null) || (postMSN.size() == 0)) {
						continue;
					}
					// Same comparison as for single-appli, recording {msn, critId} for each post
					// MSN absent from the scheduled list.
					for (int i = 0; i < postMSN.size(); i++) {
						if (!scheduledMSN.contains(postMSN.get(i))) {
							if (missingMsn == null) {
								missingMsn = new ArrayList<String[]>();
							}
							String[] result = new String[2];
							result[0] = postMSN.get(i);
							result[1] = critId;
							missingMsn.add(result);
							status = false;
						}
					}

				}
			}
		} catch (final XPathException e) {
			// Unlike in apply, the exception does not force FAILED: the result depends only on
			// whether a missing MSN was recorded before the exception.
			this.getManualManager().getLogger()
					.fatal("Error while checking rule '" + this.getID() + " " + this.getName() + "' : " + e.getMessage(), e);
			this.getManualManager().setExecutionStatus(-1);
		}
		return status
				? PerformStatus.PASSED
				: PerformStatus.FAILED;
	}

	@Override
	public void setManualManager(final ManualManager pManualManager) {
		this.manualManager = pManualManager;
	}

	private List<IRuleFailContext> traceNode() {
		List<IRuleFailContext> list = new ArrayList<IRuleFailContext>();
		if (missingMsn != null) {
			for (final String[] msn : missingMsn) {

				String result = "@msn='" + Utils.escape(msn[0]) + "';@crit-id='" + Utils.escape(msn[1]) + "'";
				IRuleFailContext context = new RuleFailContext("dual-appli", result);

				list.add(context);
			}
		}
		return list;
	}

}
