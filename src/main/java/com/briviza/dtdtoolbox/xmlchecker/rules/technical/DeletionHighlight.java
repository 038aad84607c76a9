/*
 * Validates each hl-ref selected by //rev[attribute::chg]/hl-ref. It looks for the highlight whose
 * hl-id equals the hl-ref's ref attribute. When that highlight holds hl-del nodes, the enclosing
 * rev's chg attribute must be "R" or "MR". The class is abstract: subclasses supply the message,
 * name and scope, so one check serves several file scopes. getFailContext reports the hl-ref
 * through traceNode. setManualManager must be called before apply, because the exception path logs
 * through the manager and sets its execution status to -1.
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
import java.util.List;
import java.util.Map;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class checks that the revision associated to a deletion highlight has the value "R" or "MR" for its attribute "chg".
 */
public abstract class DeletionHighlight extends JavaRuleManager implements IXMLCheckerRule {

    /**
     * The Manual Manager.
     */
    private ManualManager manualManager;

    /**
     * Default constructor.
     */
    public DeletionHighlight() {

        super();

    }

    /** {@inheritDoc} */
    @Override
    public final IRule.PerformStatus apply(Object iObject) {
        try {
            Node node = (Node) iObject;
            // get the referenced highlight id
            NamedNodeMap attr = node.getAttributes();
            // Stays null when the hl-ref has no ref attribute, so the equality test below never
            // matches and the rule falls through to PASSED.
            String ref = null;
            if (attr != null) {
                Node id = attr.getNamedItem("ref");
                if (id != null) {
                    ref = id.getNodeValue();
                }
            }

            // try to get highlight
            NodeList nodeListHl = node.getOwnerDocument().getElementsByTagName("highlight");
            if (nodeListHl != null) {
                for (int i = 0; i < nodeListHl.getLength(); i++) {
                    NamedNodeMap attrHl = nodeListHl.item(i).getAttributes();
                    if (attrHl != null) {
                        Node idhl = attrHl.getNamedItem("hl-id");
                        // The ref != null guard stops a missing ref from matching anything. The
                        // comparison is exact and case-sensitive.
                        if (idhl != null && idhl.getNodeValue() != null && ref != null && idhl.getNodeValue().equals(ref)) {
                            List<Node> nodeChildList = Utils.getAllChildrenByName("hl-del", nodeListHl.item(i));
                            // A matching highlight without hl-del nodes is not a deletion
                            // highlight, so the loop moves on without deciding.
                            if (nodeChildList != null && nodeChildList.size() > 0) {
                                // get parent rev
                                Node parent = node.getParentNode();
                                if (parent != null) {
                                    attr = parent.getAttributes();
                                    if (attr != null) {
                                        Node chg = attr.getNamedItem("chg");
                                        if (chg != null && chg.getNodeValue() != null) {
                                            // Only these two exact values pass; for example
                                            // chg="RR" or a lowercase "r" returns FAILED.
                                            if (chg.getNodeValue().equals("R") || chg.getNodeValue().equals("MR")) {
                                                // rule is OK
                                                return IRule.PerformStatus.PASSED;
                                            } else {
                                                // rule is KO
                                                return IRule.PerformStatus.FAILED;
                                            }
                                        } else {
                                            // rule is KO
                                            return IRule.PerformStatus.FAILED;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

        } catch (Exception e) {
            // Any runtime error, such as a ClassCastException when the object is not a Node, is
            // logged as fatal and the execution status is set to -1. The method then still returns
            // PASSED.
            getManualManager().getLogger().fatal(Messages.getMessage("IXMLCheckerRule.2", getID(), getName(), e.getMessage()), e);
            getManualManager().setExecutionStatus(-1);
        }
        // by default everything is OK
        return IRule.PerformStatus.PASSED;
    }


    /** {@inheritDoc} */
    @Override
    public final List<IRuleFailContext> getFailContext(Object iObject) {

        Node iNode = (Node) iObject;
        List<IRuleFailContext> list = new ArrayList<IRuleFailContext>();
        // Exactly one context per call, named after the node and carrying the @name='value'; pairs
        // built by traceNode.
        list.add(new RuleFailContext(iNode.getNodeName(), this.traceNode(iNode)));
        return list;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final String getID() {

        return "36";
    }

    /** {@inheritDoc} */
    @Override
    public final ManualManager getManualManager() {

        return manualManager;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final String getQuery() {

        return "//rev[attribute::chg]/hl-ref";
    }

    /**
     * {@inheritDoc}.
     */
    @Override
    public final String getType() {

        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void setManualManager(ManualManager pManualManager) {

        this.manualManager = pManualManager;

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final Map<String, RuleVariable> getVariables() {
        return null;
    }


    /**
     * Trace a {@link Node}.
     *
     * @param node
     *            the {@link Node}
     * @return the {@link String}
     */
    private String traceNode(Node node) {

        StringBuilder result = new StringBuilder("");

        // Text is emitted first as @text='...'; and only when it is non-empty, so an hl-ref with
        // no text starts directly with its attributes.
        if (Utils.getText(node) != null && !Utils.getText(node).equals("")) {
            result.append("@text='" + Utils.escape(Utils.getText(node)) + "';");
        }

        // getAttributes is non-null only for elements, which the query guarantees here. Each
        // attribute value is escaped through Utils.escape.
        for (int i = 0; i < node.getAttributes().getLength(); i++) {
            result.append("@" + node.getAttributes().item(i).getNodeName() + "='"
                    + Utils.escape(node.getAttributes().item(i).getNodeValue()) + "';");
        }

        return result.toString();
    }

}
