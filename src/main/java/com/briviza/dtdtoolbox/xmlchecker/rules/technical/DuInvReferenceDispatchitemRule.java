/*
 * Restricts the inherited reference check to failureassessment, malfunctionassessment and
 * milopsitem documents. For those, each duref below a dispatchitemref goes to
 * DuInvReferenceRule.performCheck with dispatchitem as the root to check. Every other document
 * passes at once.
 */
package com.briviza.dtdtoolbox.xmlchecker.rules.technical;

import com.briviza.dtdtoolbox.commons.rules.IRule;
import com.briviza.dtdtoolbox.xmlchecker.utils.Utils;

import org.w3c.dom.Node;

/**
 * This class check a rule about the content of the dispatchitemref tag.
 */
public final class DuInvReferenceDispatchitemRule extends DuInvReferenceRule {

    /**
     * Default constructor.
     */
    public DuInvReferenceDispatchitemRule() {
        super();
    }

    @Override
    public IRule.PerformStatus apply(Object iObject) {
        Node node = (Node) iObject;
        String root = Utils.getRoot(node);

        if (root != null
                && (root.equals("failureassessment") || root.equals("malfunctionassessment") || root.equals("milopsitem"))) {
            // Set on this instance before delegating, so the inherited check runs with
            // dispatchitem as its expected root.
            setRootTocheck("dispatchitem");
            return super.performCheck(iObject);
        } else {
            // This branch also covers a null root returned by Utils.getRoot.
            return IRule.PerformStatus.PASSED;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getID() {
        return "20";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getMessage() {
        return "Missing tag \"dispatchitem\" in DU {ref}: in \"failureassessment\" DUs, \"malfunctionassessment\" DUs and \"milopsitem\" DUs, all DU invariant referenced under a tag \"dispatchitemref\" must solely contain DUs of type \"dispatchitem\".";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getName() {
        return "du-inv-ref-dispatchitemrule";
    }

    /**
     * {@inheritDoc}.
     */
    @Override
    public String getQuery() {
        return "/*//dispatchitemref//duref";
    }

}
