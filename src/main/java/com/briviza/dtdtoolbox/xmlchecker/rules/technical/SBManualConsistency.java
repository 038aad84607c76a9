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
import java.util.List;
import java.util.Map;

import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.StaticError;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.Value;

import org.apache.commons.lang.StringUtils;

/**
 * For every crit-list/dual-appli/post-crit-es/crit-sch, no crit-emb of the same
 * Service Bulletin in a DU Solution of another invariant may list any of the
 * MSNs of the crit-sch.
 */
public final class SBManualConsistency extends JavaRuleManager implements IXMLCheckerRule
{
    private final List<IRuleFailContext> failContexts = new ArrayList<>();

    private ManualManager manualManager;

    public SBManualConsistency()
    {
    }

    /**
     * Ignores iObject and checks every crit-sch in du-metadata. On an XPath error it logs a fatal
     * message, sets execution status to -1 and returns FAILED.
     */
    public IRule.PerformStatus apply(final Object iObject)
    {
        boolean res = false;

        try
        {
            // res starts false, so if getSBCritSCHList throws, apply returns FAILED.
            res = getSBCritSCHList();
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

        return (res ? IRule.PerformStatus.PASSED : IRule.PerformStatus.FAILED);
    }

    public List<IRuleFailContext> getFailContext(final Object iObject)
    {
        return failContexts;
    }

    public String getID()
    {
        return "2.1";
    }

    private String getInvariantFromSolutionCode(final String solCode)
    {
        // The invariant is everything before the first dot: "AB12.3.4" gives "AB12". A code
        // without a dot, such as "01-020-01/A", is its own invariant.
        return StringUtils.substringBefore(solCode, ".");
    }

    public ManualManager getManualManager()
    {
        return manualManager;
    }

    public String getMessage()
    {
        return "DU Solutions {du-sol} and {other-du-sol} contain inconsistent data" +
            " about embodiment status of Service Bulletin {crit-id} status on MSN {msn}.";
    }

    public String getName()
    {
        return "manual-effectivity-consistency";
    }

    public String getQuery()
    {
        return "/product";
    }

    private boolean getSBCritSCHList() throws XPathException
    {
        boolean res = true;

        // Selects every crit-sch under dual-appli/post-crit-es, whatever its crit-id.
        SequenceIterator iResults = manualManager.execute("doc('cont:du-metadata')" +
        		"/dumdata/effect/techcond/crit-list/dual-appli/post-crit-es/crit-sch");


        Item item = iResults.next();
        while (item != null)
        {
            // Convert the item into a Object
            final Object iNode = Value.convert(item);

            if (iNode instanceof org.w3c.dom.Node)
            {
                final org.w3c.dom.Node critSchNode = (org.w3c.dom.Node) iNode;

                // performCheck runs before the &&, so every crit-sch is still checked and recorded
                // after an earlier failure. Swapping the operands would short-circuit.
                res = performCheck(critSchNode) && res;
            }

            // Expression next
            item = iResults.next();
        }

        return res;
    }

    public String getScope()
    {
        return "product";
    }

    public String getType()
    {
        return null;
    }

    public Map<String, RuleVariable> getVariables()
    {
        return null;
    }

    /**
     * Verify consistency of the crit sch against crit emb.
     *
     * @param critSch sch node to check
     * @return false if something is wrong, true otherwise
     * @throws XPathException
     */
    private boolean performCheck(final org.w3c.dom.Node critSch) throws XPathException
    {
        boolean res = true;

        // The crit-id comes from the dual-appli two levels up (crit-sch, then post-crit-es, then
        // dual-appli). A missing attribute gives a NullPointerException.
        final String critId = critSch.getParentNode().getParentNode().getAttributes()
            .getNamedItem("crit-id").getNodeValue();

        // Var: Get the msns, DU Solution code and invariant from current crit sch
        List<String> msnsSCH = Utils.refactorAircraftRange(critSch.getFirstChild().getTextContent(),
            getManualManager());
        final String duCodeSCH = Utils.getRootNode(critSch).getAttributes()
            .getNamedItem("code").getNodeValue();
        final String invariantSCH = getInvariantFromSolutionCode(duCodeSCH);


        // Search for all crit emb with same crit id.
        SequenceIterator iResults = manualManager.execute("doc('cont:du-metadata')" +
        		"/dumdata/effect/techcond/crit-list/dual-appli[@crit-id='" + critId.replace("'", "''")
        		+ "']/post-crit-es/crit-emb");


        // The crit-id above is embedded with each ' doubled, the XPath escape for a quote inside a
        // '...' literal. This keeps the filter a single string.
        Item item = iResults.next();
        while (item != null)
        {
            // Convert the item into a Object
            final Object iNode = Value.convert(item);

            if (iNode instanceof org.w3c.dom.Node)
            {
                final org.w3c.dom.Node critEmb = (org.w3c.dom.Node) iNode;

                // Var: retrieve DU Solution code, invariant and msns list
                final String duCodeEMB = Utils.getRootNode(critEmb).getAttributes()
                    .getNamedItem("code").getNodeValue();

                final String invariantEMB = getInvariantFromSolutionCode(duCodeEMB);

                List<String> msnsEMB = Utils.refactorAircraftRange(critEmb.getFirstChild()
                    .getTextContent(), getManualManager());

                // Verify no conflict at MSN level (other invariant -> no common MSN)
                if (!invariantEMB.equals(invariantSCH))
                {
                    // Crit-emb of the same invariant is never compared. A shared MSN is a conflict
                    // only across different invariants.
                    for (String msnSCH : msnsSCH)
                    {
                        if (msnsEMB.contains(msnSCH))
                        {
                            // du-sol is the crit-emb's solution and other-du-sol is the
                            // crit-sch's. The message placeholders are filled from these escaped
                            // values.
                            RuleFailContext ruleFailContext = new RuleFailContext("product",
                                    "@du-sol='" + Utils.escape(duCodeEMB)
                                    + "';@other-du-sol='" + Utils.escape(duCodeSCH)
                                    + "';@crit-id='" + Utils.escape(critId)
                                    + "';@msn='" + Utils.escape(msnSCH)
                                    + "'");
                            // contains compares with equals. A conflict reached again, for example
                            // from two crit-emb in the same solution, is added only once.
                            if (!failContexts.contains(ruleFailContext))
                            {
                                failContexts.add(
                                        ruleFailContext);
                            }

                            // Scanning continues after a hit so that every conflicting MSN gets
                            // its own context.
                            res = false;
                        }
                    }
                }
            }

            // Expression next
            item = iResults.next();
        }

        return res;
    }

    /**
     * @param pManualManager the manualManager to set
     */
    public void setManualManager(ManualManager pManualManager)
    {
        manualManager = pManualManager;
    }
}
