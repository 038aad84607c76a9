/*
 * Applies the shared duref root check only in DUs whose root is dispatchitem, milopsitem or
 * cdlitem. There, every solution document of each DU invariant referenced under opsproc-ref must
 * have an opsproc root element; a duref in any other DU passes.
 */
package com.briviza.dtdtoolbox.xmlchecker.rules.technical;

import com.briviza.dtdtoolbox.commons.rules.IRule;
import com.briviza.dtdtoolbox.xmlchecker.utils.Utils;

import org.w3c.dom.Node;

public final class DuInvReferenceOpsprocRule extends DuInvReferenceRule {
    @Override
    public IRule.PerformStatus apply(Object iObject) {
        final Node node = (Node) iObject;

        final String root = Utils.getRoot(node);
        if (root != null && (root.equals("dispatchitem") || root.equals("milopsitem") || root.equals("cdlitem"))) { // $NON-NLS-1$
            // Must come before performCheck, because checkRootTag compares each loaded root
            // against this value.
            setRootTocheck("opsproc");
            return super.performCheck(iObject);
        } else {
            return IRule.PerformStatus.PASSED;
        }
    }

    @Override
    public String getID() {
        return "62";
    }

    @Override
    public String getMessage() {
        return "Missing tag \"opsproc\" in DU {ref}: in \"dispatchitem\" DUs, \"milopsitem\" DUs and \"cdlitem\" DUs, all DU invariant referenced under a tag \"opsproc-ref\" must solely contain DUs of type \"opsproc\"."; // $NON-NLS-1$

    }

    @Override
    public String getName() {
        return "du-inv-ref-opsprocrule"; // $NON-NLS-1$
    }

    @Override
    public String getQuery() {
        // Selects each duref below an opsproc-ref, so apply runs once per reference.
        return "/*//opsproc-ref//duref"; // $NON-NLS-1$
    }
}
