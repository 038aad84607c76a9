/*
 * Applies the shared duref root check only inside DUs whose root is failureassessment. There,
 * every solution document of each DU invariant referenced under milopsitemref must have a
 * milopsitem root element; a duref in any other DU passes without a lookup.
 */
package com.briviza.dtdtoolbox.xmlchecker.rules.technical;

import com.briviza.dtdtoolbox.commons.rules.IRule;
import com.briviza.dtdtoolbox.xmlchecker.utils.Utils;

import org.w3c.dom.Node;

public final class DuInvReferenceMilopsitemRule extends DuInvReferenceRule {
    @Override
    public IRule.PerformStatus apply(Object iObject) {
        final Node node = (Node) iObject;

        final String root = Utils.getRoot(node);
        if (root != null && root.equals("failureassessment")) {
            // Must come before performCheck, because checkRootTag compares each document root with
            // this value.
            setRootTocheck("milopsitem");
            return super.performCheck(iObject);
        } else {
            return IRule.PerformStatus.PASSED;
        }
    }

    @Override
    public String getID() {
        return "67";
    }

    @Override
    public String getMessage() {
        return "Missing tag \"milopsitem\" in DU {ref}: in \"failureassessment\" DUs, all DU invariant referenced under a tag \"milopsitemref\" must solely contain DUs of type \"milopsitem\"."; // $NON-NLS-1$

    }

    @Override
    public String getName() {
        return "du-inv-ref-milopsitemrule"; // $NON-NLS-1$
    }

    @Override
    public String getQuery() {
        // Selects each duref below a milopsitemref, so apply runs once per reference.
        return "/*//milopsitemref//duref"; // $NON-NLS-1$
    }
}
