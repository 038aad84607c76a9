/*
 * Checks each elemid that has a type attribute and sits anywhere inside an hl-del. It passes only
 * when type is group, psl, du-inv, du-sol or anchor. Unlike the revision check, anything else
 * defaults to FAILED, including an exception, which is also logged as fatal and sets the manager's
 * execution status to -1. Subclasses supply the message, name and scope. getFailContext reports
 * the elemid together with the hl-id of its enclosing highlight.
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

/**
 * This class checks that the attribute "type" of an element "elemid" inside a deletion highlight has an authorized value.
 */
public abstract class DeletionHighlightElemid extends JavaRuleManager implements IXMLCheckerRule {

    /**
     * The Manual Manager.
     */
    private ManualManager manualManager;

    /**
     * Default constructor.
     */
    public DeletionHighlightElemid() {

        super();

    }

    /** {@inheritDoc} */
    @Override
    public final IRule.PerformStatus apply(Object iObject) {
        try {
            Node node = (Node) iObject;
            // get elemid type
            NamedNodeMap attr = node.getAttributes();
            if (attr != null) {
                Node typeAttr = attr.getNamedItem("type");
                if (typeAttr != null && typeAttr.getNodeValue() != null) {
                    // The value is compared exactly and case-sensitively against the five allowed
                    // values; for example type="group" passes, while "Group" or "du-solution"
                    // reaches FAILED.
                    boolean tokentype = typeAttr.getNodeValue().equals("group");
                    tokentype = tokentype || typeAttr.getNodeValue().equals("psl");
                    tokentype = tokentype || typeAttr.getNodeValue().equals("du-inv");
                    tokentype = tokentype || typeAttr.getNodeValue().equals("du-sol");
                    tokentype = tokentype || typeAttr.getNodeValue().equals("anchor");

                    if (tokentype) {
                        // rule is OK
                        return IRule.PerformStatus.PASSED;
                    }

                }
            }

        } catch (Exception e) {
            // The exception is logged but not rethrown, so the node is reported as FAILED.
            getManualManager().getLogger().fatal(Messages.getMessage("IXMLCheckerRule.2", getID(), getName(), e.getMessage()), e);
            getManualManager().setExecutionStatus(-1);
        }
        // by default everything is KO
        return IRule.PerformStatus.FAILED;
    }


    /** {@inheritDoc} */
    @Override
    public final List<IRuleFailContext> getFailContext(Object iObject) {

        Node iNode = (Node) iObject;
        List<IRuleFailContext> list = new ArrayList<IRuleFailContext>();
        // Always one context, built by traceNode from the elemid and its enclosing highlight.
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

        // The // axis accepts an elemid at any depth below hl-del, not only as a direct child.
        return "//hl-del//elemid[attribute::type]";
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

        // Finds the enclosing element named highlight via Utils.getParentByName. When there is
        // none, or it lacks hl-id, the literal text "null" is reported instead.
        Node hl = Utils.getParentByName("highlight", node);
        String hlId = "null";
        if (hl != null) {
            NamedNodeMap attr = hl.getAttributes();
            if (attr != null && attr.getNamedItem("hl-id") != null && attr.getNamedItem("hl-id").getNodeValue() != null) {
                hlId = attr.getNamedItem("hl-id").getNodeValue();
            }
        }

        // hl-id is written first and unescaped, then every attribute of the elemid; for example an
        // elemid under highlight hl-id="h2" gives @hl-id='h2'; followed by @type='...';.
        result.append("@hl-id='" + hlId + "';");
        for (int i = 0; i < node.getAttributes().getLength(); i++) {
            result.append("@" + node.getAttributes().item(i).getNodeName() + "='"
                    + Utils.escape(node.getAttributes().item(i).getNodeValue()) + "';");
        }

        return result.toString();
    }

}
