/*
 * Checks one DU metadata effect element: each MSN in its scheduled range
 * (aircraft-ranges/effsch/aircraft-range) must also appear in a post-crit range of some
 * single-appli, or in a crit-sch range of some dual-appli, under techcond/crit-list. apply walks
 * the DOM down to these elements and then calls performCheck. performCheck expands each range into
 * a list of MSNs with Utils.refactorAircraftRange and records every unmatched MSN in missingMsn.
 * getFailContext builds the report from that list, so it must be read after apply for the same
 * node, and the next apply clears it.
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

import net.sf.saxon.trans.StaticError;
import net.sf.saxon.trans.XPathException;

import org.w3c.dom.Node;

public final class SBScheduledEffectivityConsistency1 extends JavaRuleManager implements IXMLCheckerRule
{
	private ManualManager manualManager;
	/**
	 * Null means no MSN failed in the latest apply; the list is created on the first miss and read
	 * by traceNode.
	 */
	private List<String> missingMsn = null;

	public SBScheduledEffectivityConsistency1()
	{
	}

	@Override
    public IRule.PerformStatus apply(final Object iObject)
	{
		// Cleared first so MSNs missed for an earlier effect node are not reported again for this
		// one.
		missingMsn = null;
		// iObject must be a DOM Node, or the cast throws ClassCastException.
		final Node effectNode = (Node) iObject;
		Node aircraftRangesNode = null;
		// Only the first child named aircraft-ranges is used; later siblings with that name are
		// ignored, and the searches below do the same.
		for (int i = 0; i < effectNode.getChildNodes().getLength(); ++i)
		{
			if (effectNode.getChildNodes().item(i).getNodeName().equals("aircraft-ranges"))
			{
				aircraftRangesNode = effectNode.getChildNodes().item(i);
				break;
			}
		}
		// A missing element on the path means there is nothing to compare, so the rule passes
		// instead of failing.
		if (aircraftRangesNode == null)
		{
			return IRule.PerformStatus.PASSED;
		}

		Node effschNode = null;
		for (int i = 0; i < aircraftRangesNode.getChildNodes().getLength(); ++i)
		{
			if (aircraftRangesNode.getChildNodes().item(i).getNodeName().equals("effsch"))
			{
				effschNode = aircraftRangesNode.getChildNodes().item(i);
				break;
			}
		}
		if (effschNode == null)
		{
			return IRule.PerformStatus.PASSED;
		}

		Node scheduledAircraftRangeNode = null;
		for (int i = 0; i < effschNode.getChildNodes().getLength(); ++i)
		{
			if (effschNode.getChildNodes().item(i).getNodeName().equals("aircraft-range"))
			{
				scheduledAircraftRangeNode = effschNode.getChildNodes().item(i);
				break;
			}
		}
		// No scheduled range text means no scheduled MSN, so the rule passes.
		if (scheduledAircraftRangeNode == null
				|| scheduledAircraftRangeNode.getTextContent() == null
				|| scheduledAircraftRangeNode.getTextContent().equals(""))
		{
			return IRule.PerformStatus.PASSED;
		}

		Node techCondNode = null;
		for (int i = 0; i < effectNode.getChildNodes().getLength(); ++i)
		{
			if (effectNode.getChildNodes().item(i).getNodeName().equals("techcond"))
			{
				techCondNode = effectNode.getChildNodes().item(i);
				break;
			}
		}
		if (techCondNode == null)
		{
			return IRule.PerformStatus.PASSED;
		}

		Node critListNode = null;
		for (int i = 0; i < techCondNode.getChildNodes().getLength(); ++i)
		{
			if (techCondNode.getChildNodes().item(i).getNodeName().equals("crit-list"))
			{
				critListNode = techCondNode.getChildNodes().item(i);
				break;
			}
		}
		if (critListNode == null)
		{
			return IRule.PerformStatus.PASSED;
		}

		// Each crit-list child goes into at most one of the two lists; both lists keep document
		// order.
		final ArrayList<Node> singleAppliNodes = new ArrayList<Node>();
		final ArrayList<Node> dualAppliNodes = new ArrayList<Node>();
		for (int i = 0; i < critListNode.getChildNodes().getLength(); ++i)
		{
			if (critListNode.getChildNodes().item(i).getNodeName().equals("single-appli"))
			{
				singleAppliNodes.add(critListNode.getChildNodes().item(i));
			}
			if (critListNode.getChildNodes().item(i).getNodeName().equals("dual-appli"))
			{
				dualAppliNodes.add(critListNode.getChildNodes().item(i));
			}
		}

		// Scheduled MSNs with no single-appli and no dual-appli to compare against still give
		// PASSED.
		if (singleAppliNodes.size() == 0 && dualAppliNodes.size() == 0)
		{
			return IRule.PerformStatus.PASSED;
		}

		return performCheck(scheduledAircraftRangeNode, singleAppliNodes, dualAppliNodes);
	}

	@Override
    public List<IRuleFailContext> getFailContext(final Object param)
    {
        // Rebuilt from missingMsn on each call; param is not used.
        return traceNode();
    }

	@Override
    public String getID()
	{
		return "2.4";
	}

	@Override
    public ManualManager getManualManager()
	{
		return manualManager;
	}

	@Override
    public String getMessage()
	{
		return "MSNs in a DU Solution Scheduled effect must be in at least one of its SB Post sch effect." +
				" MSN {msn} is listed in Scheduled effectivity ('effsch' tag) of DU Solution {file-name} and not" +
				" listed in any SB Post scheduled effectivity ('post-crit' tag).";
	}

	@Override
    public String getName()
	{
		return "scheduled-effectivity-consistency-1";
	}

	@Override
    public String getQuery()
	{
		return "/dumdata/effect";
	}

	@Override
    public String getScope()
	{
		return "du-metadata";
	}

	@Override
    public String getType()
	{
		return null;
	}

	@Override
    public Map<String, RuleVariable> getVariables()
	{
		return null;
	}

	private IRule.PerformStatus performCheck(
			final Node scheduledAircraftRangeNode,
			final List<Node> singleAppliNodes,
			final List<Node> dualAppliNodes)
	{
		boolean status = true;

		try
		{
			List<String> aircraftRange = null;
			List<String> scheduledMSN = null;

			// index: aircraft-range effsch
			if (scheduledAircraftRangeNode.getTextContent() != null &&
					!scheduledAircraftRangeNode.getTextContent().equals(""))
			{
				scheduledMSN = Utils.refactorAircraftRange(scheduledAircraftRangeNode.getTextContent(), manualManager);
			}
			// A range that expands to no MSN passes as well.
			if (scheduledMSN == null || scheduledMSN.size() == 0)
			{
				return IRule.PerformStatus.PASSED;
			}

			// Example: if effsch expands to [0010, 0020], 0010 lies in a single-appli post-crit
			// range and 0020 lies in no post-crit or crit-sch range, then missingMsn ends as
			// [0020] and the result is FAILED.
			for (int j = 0; j < scheduledMSN.size(); ++j)
			{
				Iterator<Node> nodesIterator = singleAppliNodes.iterator();
				boolean found = false;
				// Stops at the first single-appli whose post-crit range contains the current MSN.
				while (nodesIterator.hasNext() && (found == false))
				{
					final Node singleAppliNode = nodesIterator.next();

					// index: crit-list/post-crit
					aircraftRange = null;
					if (singleAppliNode == null)
					{
						continue;
					}
					Node postCritNode = null;
					for (int i = 0; i < singleAppliNode.getChildNodes().getLength(); ++i)
					{
						if (singleAppliNode.getChildNodes().item(i).getNodeName().equals("post-crit"))
						{
							postCritNode = singleAppliNode.getChildNodes().item(i);
							break;
						}
					}
					if (postCritNode == null)
					{
						continue;
					}

					// The first child that is either a non-empty aircraft-range or an all element
					// decides the range; all stands for the full MSN list returned by
					// Utils.getAllMSNInAAT.
					for (int i = 0; i < postCritNode.getChildNodes().getLength(); ++i)
					{
						if (postCritNode.getChildNodes().item(i).getNodeName().equals("aircraft-range")
								&& postCritNode.getChildNodes().item(i).getTextContent() != null
								&& !postCritNode.getChildNodes().item(i).getTextContent().equals(""))
						{
							aircraftRange = Utils.refactorAircraftRange(postCritNode.getChildNodes().item(i).getTextContent(), manualManager);
							break;
						}
						else if (postCritNode.getChildNodes().item(i).getNodeName().equals("all"))
						{
							aircraftRange = Utils.getAllMSNInAAT(manualManager);
							break;
						}
					}
					if (aircraftRange == null)
					{
						continue;
					}
					found = aircraftRange.contains(scheduledMSN.get(j));
				}
				// Once a single-appli covers the MSN, the dual-appli search is skipped.
				if (found)
				{
					continue;
				}

				nodesIterator = dualAppliNodes.iterator();
				aircraftRange = null;
				// found is still false here. For each dual-appli only the first post-crit-es and
				// its first crit-sch are read, and an all element is not accepted there.
				while (nodesIterator.hasNext() && (found == false))
				{
					final Node dualAppliNode = nodesIterator.next();

					// index: crit-list/post-crit-es/crit-sch
					if (dualAppliNode == null)
					{
						continue;
					}
					Node postCritEsNode = null;
					for (int i = 0; i < dualAppliNode.getChildNodes().getLength(); ++i)
					{
						if (dualAppliNode.getChildNodes().item(i).getNodeName().equals("post-crit-es"))
						{
							postCritEsNode = dualAppliNode.getChildNodes().item(i);
							break;
						}
					}
					if (postCritEsNode == null)
					{
						continue;
					}
					Node critSchNode = null;
					for (int i = 0; i < postCritEsNode.getChildNodes().getLength(); ++i)
					{
						if (postCritEsNode.getChildNodes().item(i).getNodeName().equals("crit-sch"))
						{
							critSchNode = postCritEsNode.getChildNodes().item(i);
							break;
						}
					}
					if (critSchNode == null)
					{
						continue;
					}
					for (int i = 0; i < critSchNode.getChildNodes().getLength(); ++i)
					{
						if (critSchNode.getChildNodes().item(i).getNodeName().equals("aircraft-range")
								&& critSchNode.getChildNodes().item(i).getTextContent() != null
								&& !critSchNode.getChildNodes().item(i).getTextContent().equals(""))
						{
							aircraftRange = Utils.refactorAircraftRange(critSchNode.getChildNodes().item(i).getTextContent(), manualManager);
							break;
						}
					}
					if (aircraftRange == null)
					{
						continue;
					}
					found = aircraftRange.contains(scheduledMSN.get(j));
				}
				// Only MSNs that matched neither list are recorded; an MSN that appears twice in
				// the expanded scheduled list is recorded twice.
				if (found == false)
				{
					if (missingMsn == null)
					{
						missingMsn = new ArrayList<String>();
					}
					missingMsn.add(scheduledMSN.get(j));
					status = false;
				}
			}
		}
		catch (StaticError e)
		{
			// An expansion error is logged as fatal and sets the manager's execution status to -1;
			// the method then returns the status reached before the error.
			getManualManager().getLogger().fatal(Messages.getMessage("IXMLCheckerRule.2",
					getID(), getName(), e.getMessage()), e);
			getManualManager().setExecutionStatus(-1);
		}
		catch (XPathException e)
		{
			getManualManager().getLogger().fatal(Messages.getMessage("IXMLCheckerRule.2",
					getID(), getName(), e.getMessage()), e);
			getManualManager().setExecutionStatus(-1);
		}
		return (status ? IRule.PerformStatus.PASSED : IRule.PerformStatus.FAILED);
	}

	/**
	 * @param pManualManager the manualManager to set
	 */
	@Override
    public void setManualManager(final ManualManager pManualManager)
	{
		// performCheck passes this manager to Utils for range expansion and uses it to log errors.
		this.manualManager = pManualManager;
	}

	/**
	 * Generate the list of RuleFailContext.
	 *
	 * @return List of RuleFailContext
	 */
	private List<IRuleFailContext> traceNode()
	{
		final List<IRuleFailContext> list = new ArrayList<IRuleFailContext>();

		// Gives one context per missing MSN with scope "effsch" and the condition @msn='...', with
		// the MSN escaped by Utils.escape; the list is empty when no MSN failed.
		if (missingMsn != null)
		{
			for (final String msn : missingMsn)
			{
				final String result = "@msn='" + Utils.escape(msn) + "'";
				list.add(new RuleFailContext("effsch", result));
			}
		}
		return list;
	}
}
