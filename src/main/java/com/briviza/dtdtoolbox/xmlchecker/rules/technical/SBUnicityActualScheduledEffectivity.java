/*
 * Checks that no MSN appears in both the actual (effact) and the scheduled (effsch) range of one
 * aircraft-ranges element. apply finds both children and reads the actual range from an all child,
 * through Utils.getAllMSNInAAT, or from aircraft-range text. It reads the scheduled range from
 * aircraft-range text only, and collects every shared MSN into the occurrences set. getFailContext
 * turns that set into fail contexts, so it reflects only the latest apply on the same instance. A
 * missing or empty piece anywhere makes the rule pass.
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
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sf.saxon.trans.StaticError;
import net.sf.saxon.trans.XPathException;

import org.w3c.dom.Node;

/**
 *         Rule 2.3
 */
public final class SBUnicityActualScheduledEffectivity extends JavaRuleManager implements IXMLCheckerRule {

	/**
	 * Must be set before apply; it is used for range parsing and for error logging.
	 */
	private ManualManager manualManager;
	/**
	 * Replaced at every apply; being a set, an MSN repeated in the actual range is reported only
	 * once.
	 */
	private Set<String> occurrences;
	@Override
	public IRule.PerformStatus apply(final Object iObject) {
		boolean status = true;
		occurrences = new HashSet<String>();
		Node aircraftRangesNode = (Node) iObject;
		Node effactNode = null;
		Node effschNode = null;
		//find effact and effsch nodes
		for (int i = 0; i < aircraftRangesNode.getChildNodes().getLength(); i++) {
			// The loop has no break, so if several effact or effsch children exist, the last one
			// is used.
			if (aircraftRangesNode.getChildNodes().item(i).getNodeName().equals("effact")) {
				effactNode = aircraftRangesNode.getChildNodes().item(i);
			}
			if (aircraftRangesNode.getChildNodes().item(i).getNodeName().equals("effsch")) {
				effschNode = aircraftRangesNode.getChildNodes().item(i);
			}

		}
		try {
			//missing effact or effsch => check passed 
			if ((effactNode == null) || (effschNode == null)) {
				return PerformStatus.PASSED;
			}
			
			Node actualRangeNode = null;
			Node scheduledRangeNode = null;
			for (int i = 0; i < effactNode.getChildNodes().getLength(); i++) {
				// The actual range may be all or aircraft-range; again the last matching child
				// wins.
				if (effactNode.getChildNodes().item(i).getNodeName().equals("all")
						|| effactNode.getChildNodes().item(i).getNodeName().equals("aircraft-range")) {
					actualRangeNode = effactNode.getChildNodes().item(i);
				}
			}
			for (int i = 0; i < effschNode.getChildNodes().getLength(); i++) {
				if (effschNode.getChildNodes().item(i).getNodeName().equals("aircraft-range")) {
					scheduledRangeNode = effschNode.getChildNodes().item(i);
				}
			}
			if ((actualRangeNode == null) || (scheduledRangeNode == null)) {
				return PerformStatus.PASSED;
			}

			List<String> actualRangeStr = null;

			if (actualRangeNode.getNodeName().equals("all")) {
				// all stands for the whole list from Utils.getAllMSNInAAT, so any scheduled MSN
				// found in that list is reported.
				actualRangeStr = Utils.getAllMSNInAAT(manualManager);
			} else {
				if ((actualRangeNode.getTextContent() == null) || actualRangeNode.getTextContent().equals("")) {
					return PerformStatus.PASSED;
				}

				actualRangeStr = Utils.refactorAircraftRange(actualRangeNode.getTextContent(), manualManager);

			}

			if ((actualRangeStr == null) || (actualRangeStr.size() == 0)) {
				return PerformStatus.PASSED;
			}
			if ((scheduledRangeNode.getTextContent() == null) || scheduledRangeNode.getTextContent().equals("")) {
				return PerformStatus.PASSED;
			}
				List<String> scheduledRangeStr = Utils.refactorAircraftRange(scheduledRangeNode.getTextContent(), manualManager); 
				if ((scheduledRangeStr == null) || (scheduledRangeStr.size() == 0)) {
					return PerformStatus.PASSED;
				}
				// Example: actual [1, 2, 3] and scheduled [3, 4] give occurrences {3} and FAILED;
				// no overlap leaves status true.
				for (int i=0; i<actualRangeStr.size(); i++){
					if (scheduledRangeStr.contains(actualRangeStr.get(i))){
						occurrences.add(actualRangeStr.get(i));
						status=false;
					}
				}
			
		} catch (final StaticError e) {
			// After either exception, the run gets execution status -1, and the result keeps
			// whatever overlap was found before the error.
			this.getManualManager().getLogger().fatal(
					Messages.getMessage("IXMLCheckerRule.2", this.getID(), this.getName(), e.getMessage()), e);
			this.getManualManager().setExecutionStatus(-1);
		} catch (final XPathException e) {
			this.getManualManager().getLogger().fatal(
					Messages.getMessage("IXMLCheckerRule.2", this.getID(), this.getName(), e.getMessage()), e);
			this.getManualManager().setExecutionStatus(-1);
		}
		return status
				? PerformStatus.PASSED
				: PerformStatus.FAILED;
	}

	@Override
	public List<IRuleFailContext> getFailContext(final Object iObject) {
		// The argument is ignored; the contexts come from the occurrences of the last apply.
		return traceNode();
	}

	@Override
	public String getID() {
		return "2.3";
	}

	@Override
	public ManualManager getManualManager() {
		return manualManager;
	}

	@Override
	public String getMessage() {
		return "DU Solutions Actual and Scheduled effect must have no MSN in common. MSN {msn} listed in both Actual ('effact' tag) and Scheduled ('effsch' tag) effectivity of same DU Solution {file-name}.";
	}

	@Override
	public String getName() {
		return "actual-scheduled-consistency";
	}

	@Override
	public String getQuery() {
		// Selects the aircraft-ranges element passed to apply.
		return "/dumdata/effect/aircraft-ranges";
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

	@Override
	public void setManualManager(final ManualManager pManualManager) {
		this.manualManager = pManualManager;
	}

	private List<IRuleFailContext> traceNode() {
		List<IRuleFailContext> list = new ArrayList<IRuleFailContext>();
		if ((occurrences == null) || (occurrences.size()==0)) {
			return list;
		}
		for (String msn : occurrences) {

			String result = "@msn='" + Utils.escape(msn) + "'";
			IRuleFailContext context = new RuleFailContext("aircraft-range", result);
			list.add(context);
		}

		return list;
	}

}
