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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.StaticError;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.Value;

import org.apache.commons.lang.StringUtils;

/**
 * MSN contained in DU is Post SCH SB but not in Pre SB SCH in a DU Solution
 * contained in the same invariant.
 * For a given DU, each MSN in the Post scheduled SB list must also appear in
 * the Pre SB list of any DU Solution contained in the same DU Invariant
 *
 */
public final class SBPostEffectivity extends JavaRuleManager implements IXMLCheckerRule
{
    /**
     * Context of failure.
     */
    private final List<IRuleFailContext> failContexts = new ArrayList<>();

    private ManualManager manualManager;

    // All msns contained in every invariant for which this rule has already
    // been performed.
    private final Map<String, List<String>> msnsAlreadyChecked = new HashMap<String, List<String>>();

    public SBPostEffectivity()
    {
    }

    /*
     * (non-Javadoc) Rule: for a given DU, each MSN in the Post scheduled SB list
     * must also appear in the Pre-SB list of a DU sol. contained in the same
     * invariant.
     * @see com.briviza.dtdtoolbox.xmlchecker.rules.IXMLCheckerRule#apply(java.lang.Object)
     */
    public IRule.PerformStatus apply(final Object iObject)
    {
        // If an XPath error interrupts the loop, the status gathered so far is returned. The
        // result then covers only the crit-sch checked before the error.
        boolean status = true;

        final long start = System.currentTimeMillis();

        try
        {
            final SequenceIterator iResults = manualManager.execute("doc('cont:du-metadata')" +
            		"/dumdata/effect/techcond/crit-list/dual-appli/post-crit-es/crit-sch");


            Item item = iResults.next();
            while (item != null)
            {
                // Convert the item into a Object
                Object iNode = Value.convert(item);
                if (iNode instanceof org.w3c.dom.Node)
                {
                    final org.w3c.dom.Node critSchNode = (org.w3c.dom.Node) iNode;
                    // performCheck is evaluated first so every crit-sch is checked even after a
                    // failure.
                    status = performCheck(critSchNode) && status;
                }
                // Next sch end
                item = iResults.next();
            }
        } catch (StaticError e)
        {
            getManualManager().getLogger().fatal(Messages.getMessage("IXMLCheckerRule.2",
                    getID(), getName(), e.getMessage()), e);
            getManualManager().setExecutionStatus(-1);
        } catch (XPathException e)
        {
            getManualManager().getLogger().fatal(Messages.getMessage("IXMLCheckerRule.2",
                    getID(), getName(), e.getMessage()), e);
            getManualManager().setExecutionStatus(-1);
        }

        final long end = System.currentTimeMillis();

        // Logged on every path, including after an XPath error.
        manualManager.getLogger().logDuration("check", start, end);

        return (status ? IRule.PerformStatus.PASSED : IRule.PerformStatus.FAILED);
    }

    /*
     * (non-Javadoc)
     * @see com.briviza.dtdtoolbox.xmlchecker.rules.IXMLCheckerRule#getFailContext(java.lang.Object)
     */
    public List<IRuleFailContext> getFailContext(final Object iObject)
    {
        return failContexts;
    }

    /*
     * (non-Javadoc)
     * @see com.briviza.dtdtoolbox.xmlchecker.rules.IXMLCheckerRule#getID()
     */
    public String getID()
    {
        return "2.10";
    }

    private String getInvariantFromSolutionCode(final String solCode)
    {
        // Everything before the first dot: "AB12.3" gives "AB12". A code without a dot is its own
        // invariant.
        return StringUtils.substringBefore(solCode, ".");
    }

    /*
     * (non-Javadoc)
     * @see com.briviza.dtdtoolbox.xmlchecker.rules.IXMLCheckerRule#getManualManager()
     */
    public ManualManager getManualManager()
    {
        return manualManager;
    }

    /*
     * (non-Javadoc)
     * @see com.briviza.dtdtoolbox.xmlchecker.rules.IXMLCheckerRule#getMessage()
     */
    public String getMessage()
    {
        return "MSN {msn} contained in DU {du-sol} is Post Scheduled SB {crit-id} but" +
                " not in Pre SB in any DU Solution contained in the same invariant." +
                " For a given DU, each MSN in the Post scheduled SB list must" +
                " also appear in the Pre SB list of any DU Solution contained" +
                " in the same DU Invariant.";
    }

    /*
     * (non-Javadoc)
     * @see com.briviza.dtdtoolbox.xmlchecker.rules.IXMLCheckerRule#getName()
     */
    public String getName()
    {
        return "post-scheduled-sb-consistency";
    }

    /*
     * (non-Javadoc)
     * @see com.briviza.dtdtoolbox.xmlchecker.rules.IXMLCheckerRule#getQuery()
     */
    public String getQuery()
    {
        return "/product";
    }

    /*
     * (non-Javadoc)
     * @see com.briviza.dtdtoolbox.xmlchecker.rules.IXMLCheckerRule#getScope()
     */
    public String getScope()
    {
        return "product";
    }

    /*
     * (non-Javadoc)
     * @see com.briviza.dtdtoolbox.xmlchecker.rules.IXMLCheckerRule#getType()
     */
    public String getType()
    {
        return null;
    }

    /*
     * (non-Javadoc)
     * @see com.briviza.dtdtoolbox.xmlchecker.rules.IXMLCheckerRule#getVariables()
     */
    public Map<String, RuleVariable> getVariables()
    {
        return null;
    }

    /**
     * Make sure each MSN in the Post scheduled SB list appear in the Pre-SB list of a DU sol.
     * contained in the same invariant.
     *
     * @param critSch the crit-sch node that needs to be checked
     * @return false if an MSN is missing, true otherwise
     * @throws XPathException
     */
    private boolean performCheck(final org.w3c.dom.Node critSch) throws XPathException
    {
        boolean res = true;

        // The crit-id is read from the dual-appli two levels above the crit-sch. A missing
        // attribute gives a NullPointerException.
        final String critId = critSch.getParentNode().getParentNode().getAttributes()
            .getNamedItem("crit-id").getNodeValue();

        // Var: Get the msns, DU Solution code and invariant from current crit sch
        List<String> msnsSCH = Utils.refactorAircraftRange(critSch.getFirstChild()
            .getTextContent(), getManualManager());
        final String duCodeSCH = Utils.getRootNode(critSch).getAttributes()
            .getNamedItem("code").getNodeValue();
        final String invariantSCH = getInvariantFromSolutionCode(duCodeSCH);

        for (String msnSCH : msnsSCH)
        {
            // If the msn has already be check, move to the next one.
            if (msnsAlreadyChecked.get(invariantSCH) == null)
            {
                // One list per invariant, created on the first crit-sch seen for it.
                msnsAlreadyChecked.put(invariantSCH, new ArrayList<String>());
            }

            if (msnsAlreadyChecked.get(invariantSCH).contains(msnSCH))
            {
                continue;
            } else
            {
                msnsAlreadyChecked.get(invariantSCH).add(msnSCH);
            }

            // Reruns for each unchecked MSN and spans pre-crit of every dual-appli, not only this
            // crit-id.
            final SequenceIterator iResults = manualManager.execute("doc('cont:du-metadata')" +
            		"/dumdata/effect/techcond/crit-list/dual-appli/pre-crit");

            // Loop over every pre-crit until we found one that satisfies our
            // condition.
            boolean found = false;
            // found starts false, so with no pre-crit at all every MSN fails. It turns true on a
            // match.
            Item item = iResults.next();
            // Stops at the first same-invariant pre-crit listing the MSN.
            while (item != null && !found)
            {
                Object iNode = Value.convert(item);
                if (iNode instanceof org.w3c.dom.Node)
                {
                    final org.w3c.dom.Node preCrit = (org.w3c.dom.Node) iNode;

                    // Var: retrieve DU Solution code and invariant
                    final String duCodePRE = Utils.getRootNode(preCrit)
                        .getAttributes().getNamedItem("code").getNodeValue();

                    final String invariantPRE = getInvariantFromSolutionCode(duCodePRE);

                    // Only pre-crit of DU Solutions in the same invariant
                    // are considered
                    if (invariantPRE.equals(invariantSCH))
                    {
                        // Only pre-crit in the same invariant have their range expanded.
                        List<String> msnsPRE = Utils.refactorAircraftRange(preCrit
                            .getFirstChild().getTextContent(), getManualManager());

                        if (msnsPRE.contains(msnSCH))
                        {
                            found = true;
                        }
                    }
                }

                item = iResults.next();
            }

            // We didn't find it
            if (!found)
            {
                // The scope is the invariant code rather than "product", unlike
                // SBManualConsistency.
                RuleFailContext ruleFailContext = new RuleFailContext(invariantSCH,
                        "@du-sol='" + Utils.escape(duCodeSCH)
                        + "';@msn='" + Utils.escape(msnSCH)
                        + "';@crit-id='" + Utils.escape(critId) + "'");

                // Skips a context already recorded, by equals.
                if (!failContexts.contains(ruleFailContext))
                {
                    failContexts.add(ruleFailContext);
                }

                res = false;
            }
        }
        return res;
    }

    /**
     * Set the manager.
     *
     * @param pManualManager the manualManager to set
     */
    public void setManualManager(ManualManager pManualManager)
    {
        manualManager = pManualManager;
    }

}
