/*
 * Decides whether a taskref node carries enough identifying data. When the ac-program variable
 * holds L, F or N, apply passes the node only if at least one of chap-nbr, sect-nbr, subj-nbr,
 * func and seq is present and non-empty; otherwise it passes the node unconditionally. The
 * variable map from getVariables binds ac-program to the attribute of that name on the product
 * element, and apply reads it back by the same key. Subclasses such as the dispatchitem rule
 * supply the name and the query that selects the nodes. For a failing node, getFailContext returns
 * a single entry whose trace string lists the node's text and attributes.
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
import java.util.List;
import java.util.Map;

import net.sf.saxon.trans.XPathException;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Rule 99 in XMLChecker<br/>
 * Check if taskref attributes are correctly filled.
 */
public abstract class TaskIdentifierRule extends JavaRuleManager implements
        IXMLCheckerRule {

    /**
     * ManualManager.
     */
    private ManualManager manualManager;

    /*
     * (non-Javadoc)
     *
     * @see com.briviza.dtdtoolbox.commons.rules.IRule#apply(java.lang.Object)
     */
    @Override
    public final IRule.PerformStatus apply(Object iObject) {

        final Node node = (Node) iObject;

        // A null program, or any value other than the three listed, lets the node pass without
        // looking at its attributes.
        String acProg = this.getVariables().get("ac-program").getValue();

        if (acProg != null
                && (acProg.equals("L") || acProg.equals("F") || acProg
                        .equals("N"))) {
            final NamedNodeMap attr = node.getAttributes();

            // The || chain stops at the first filled attribute: with chap-nbr="", no sect-nbr or
            // subj-nbr, and func="12", the checks give false, false, false, true, seq is never
            // read, and the result is PASSED.
            boolean status = checkAttributeIsFilled("chap-nbr", attr);
            status = status || checkAttributeIsFilled("sect-nbr", attr);
            status = status || checkAttributeIsFilled("subj-nbr", attr);
            status = status || checkAttributeIsFilled("func", attr);
            status = status || checkAttributeIsFilled("seq", attr);

            return status ? IRule.PerformStatus.PASSED : IRule.PerformStatus.FAILED;
        } else {
            return IRule.PerformStatus.PASSED;
        }
    }

    /**
     * Filled means the attribute exists with a value other than the empty string; a value of only
     * spaces counts as filled, and a null map, as for a node without attributes, counts as not
     * filled.
     */
    private boolean checkAttributeIsFilled(String name, NamedNodeMap attr) {
        if (attr != null) {
            final Node att = attr.getNamedItem(name);
            if (att != null && att.getNodeValue() != null
                    && !att.getNodeValue().equals("")) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see com.briviza.dtdtoolbox.commons.rules.IRule#getFailContext(java.lang.Object)
     */
    @Override
    public final List<IRuleFailContext> getFailContext(Object iObject) {
        final Node iNode = (Node) iObject;
        final List<IRuleFailContext> list = new ArrayList<IRuleFailContext>();
        list.add(new RuleFailContext(iNode.getNodeName(), traceNode(iNode)));

        return list;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.briviza.dtdtoolbox.commons.rules.IRule#getID()
     */
    @Override
    public final String getID() {
        return "99";
    }

    /*
     * (non-Javadoc)
     *
     * @see com.briviza.dtdtoolbox.commons.rules.IRule#getManualManager()
     */
    @Override
    public final ManualManager getManualManager() {
        return this.manualManager;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.briviza.dtdtoolbox.commons.rules.IRule#getMessage()
     */
    @Override
    public final String getMessage() {
        return "Invalid data in DU {file-name}: if aircraft program is 'L', "
                + "'F', 'N', tag 'taskref' must have at least one of the "
                + "following attributes filled: 'chap-nbr', 'sect-nbr', "
                + "'subj-nbr', 'func', 'seq'.";
    }

    /*
     * (non-Javadoc)
     *
     * @see com.briviza.dtdtoolbox.commons.rules.IRule#getScope()
     */
    @Override
    public final String getScope() {
        return "du-content";
    }

    /*
     * (non-Javadoc)
     *
     * @see com.briviza.dtdtoolbox.commons.rules.IRule#getType()
     */
    @Override
    public final String getType() {
        return null;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.briviza.dtdtoolbox.commons.rules.IRule#getVariables()
     */
    @Override
    public final Map<String, RuleVariable> getVariables() {
        final String name = "ac-program";
        // The map is built anew on each call under the key that apply looks up. If the
        // RuleVariable constructor throws XPathException, the error is only traced through the
        // manager given to setManualManager, and an empty map is returned.
        final HashMap<String, RuleVariable> hash = new HashMap<String, RuleVariable>();
        try {
            hash.put(name,
                    new RuleVariable(this, name, "product", "//product",
                            "attribute", name));
        } catch (XPathException e) {
            this.getManualManager().getLogger()
                    .trace("Error while adding variable " + name);
        }
        return hash;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.briviza.dtdtoolbox.xmlchecker.rules.IXMLCheckerRule#setManualManager
     * (com.briviza.dtdtoolbox.xmlchecker.manual.ManualManager)
     */
    @Override
    public final void setManualManager(ManualManager pManualManager) {
        this.manualManager = pManualManager;
    }

    private String traceNode(Node node) {
        StringBuilder result = new StringBuilder("");
        if (Utils.getText(node) != null
                && !Utils.getText(node).equals("")) {
            result.append("@text='" + Utils.escape(Utils.getText(node))
                    + "';");
        }
        for (int i = 0; i < node.getAttributes().getLength(); i++) {
            result.append("@"
                    + node.getAttributes().item(i).getNodeName()
                    + "='"
                    + Utils.escape(node.getAttributes().item(i)
                            .getNodeValue()) + "';");
        }
        return result.toString();
    }

}
