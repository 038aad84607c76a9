/*
 * For each du-inv with a func-code, follows every sol-content-ref href under its du-sol children
 * and loads each referenced DU from the manual manager's repository. The rule fails when a DU
 * whose root is dispatchitem carries a different func-code. apply resets failContextList, which
 * checkFuncCode fills through recordNewContextElement, so getFailContext returns only the latest
 * call's failures. duInvFuncCode and duSolCode are shared between these methods, and getVariables
 * reads duSolCode, so it must follow apply. setManualManager must come before apply.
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
import com.briviza.pdom.PDOMException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.saxon.trans.XPathException;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * This class checks that, for each "dispatchitem" DU referenced by a DU-SOL of a DU-INV,
 * the value of "func-code" is the same as the value of the same attribute in the DU-INV.
 */
public final class DispatchitemFuncCodeRule extends JavaRuleManager implements IXMLCheckerRule {

    /**
     * The Manual Manager.
     */
    private ManualManager manualManager;
    /**
     * code of DU-SOL.
     */
    private String duSolCode;

    /**
     * value of func-code attribute of the DU-INV.
     */
    private String duInvFuncCode;

    /**
     * List of failures.
     */
    private List<IRuleFailContext> failContextList;

    /**
     * Default constructor.
     */
    public DispatchitemFuncCodeRule() {
        super();
    }

    /** {@inheritDoc} */
    @Override
    public final IRule.PerformStatus apply(Object iObject) {
        // Starts true and only ever turns false, so one failing du-sol fails the whole du-inv even
        // if later ones pass.
        boolean status = true;
        // Recreated on each call, so failures from a previous node are not carried over.
        failContextList = new ArrayList<IRuleFailContext>();
        try {
            Node node = (Node) iObject;
            // get node attributes
            NamedNodeMap attr = node.getAttributes();
            if (attr != null) {
                Node funcCodeAttr = attr.getNamedItem("func-code");
                if (funcCodeAttr != null) {
                    duInvFuncCode = funcCodeAttr.getNodeValue();
                }
                // When func-code is empty or whitespace only, the check is skipped entirely and
                // the result is PASSED.
                if (StringUtils.isNotBlank(duInvFuncCode)) {
                    List<Node> duSolChildren = Utils.getChildrenByName("du-sol", node);
                    if (duSolChildren != null) {
                        for (Node duSolNode : duSolChildren) {
                            List<Node> solContentRefChildren = Utils.getChildrenByName("sol-content-ref", duSolNode);
                            if (!checkFuncCode(solContentRefChildren)) {
                                status = false;
                                // Overwritten on each failing du-sol, so only the last failing
                                // du-sol's code feeds the getVariables query.
                                duSolCode = ((Element) duSolNode).getAttribute("code");
                            }
                        }
                    }
                }
            }

        } catch (Exception e) {
            // Errors such as a PDOMException while loading a DU are logged as fatal and set the
            // execution status to -1. status keeps its value, so failures found before the error
            // still report FAILED.
            getManualManager().getLogger().fatal(Messages.getMessage("IXMLCheckerRule.1", getName(), e.getMessage()), e);
            getManualManager().setExecutionStatus(-1);
        }
        return status ? IRule.PerformStatus.PASSED : IRule.PerformStatus.FAILED;
    }

    /**
     * Check func-code for a DU-INV.
     * 
     * @param solContentRefChildren
     *            sol content ref DUs
     * @return true if the rule passes, false otherwise
     * @throws PDOMException
     *             if the document is not available
     */
    private boolean checkFuncCode(List<Node> solContentRefChildren) throws PDOMException {

        if (solContentRefChildren != null) {
            for (Node solContRefNode : solContentRefChildren) {
                NamedNodeMap attrSolContRef = solContRefNode.getAttributes();
                if (attrSolContRef != null) {
                    Node hrefAttr = attrSolContRef.getNamedItem("href");
                    if (hrefAttr != null) {
                        // The href value is used as-is as the repository key for the referenced
                        // DU.
                        String fileName = hrefAttr.getNodeValue();
                        if (fileName != null) {
                            Document du = manualManager.getiRepository().getDocument(fileName);
                            // get node attributes
                            NamedNodeMap attr = du.getDocumentElement().getAttributes();
                            if (attr != null) {
                                Node funcCodeAttr = attr.getNamedItem("func-code");
                                if (funcCodeAttr != null) {
                                    String dufuncCode = funcCodeAttr.getNodeValue();
                                    // DUs with any other root are ignored even when their
                                    // func-code differs. For example, a du-inv with func-code="A"
                                    // that references a dispatchitem with "B" records a context
                                    // and fails, while a non-dispatchitem with "B" does not.
                                    if (du.getDocumentElement().getNodeName().equals("dispatchitem")) {
                                        if (!duInvFuncCode.equals(dufuncCode)) {
                                            // new contexts
                                            recordNewContextElement(dufuncCode, fileName);
                                            // Returns at the first mismatch, so each du-sol
                                            // contributes at most one failure context even when
                                            // several of its references differ.
                                            return false;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return true;
    }

    /** {@inheritDoc} */
    @Override
    public List<IRuleFailContext> getFailContext(Object iObject) {
        // Returns the list built by the last apply, not something derived from iObject.
        return failContextList;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getID() {

        return "119";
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
    public String getMessage() {

        return "Invalid value {func-code} in {du-file-name} : attribute 'func-code' of element 'dispatchitem' must be equal to attribute 'func-code' of DU invariant ({du-inv-func-code}).";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getName() {

        return "dispatchitem-func-code";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getQuery() {

        return "//du-inv[@func-code]";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final String getScope() {

        return "product";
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
    public Map<String, RuleVariable> getVariables() {
        String name = "";
        Map<String, RuleVariable> variables = new HashMap<String, RuleVariable>();
        try {
            name = "du-inv-func-code";
            // Defines {du-inv-func-code} through an XPath over the product scope that finds the
            // du-inv containing the du-sol whose code was last recorded. Before any failure
            // duSolCode is null, and the concatenated query then contains the text "null".
            variables.put(name,
                    new RuleVariable(this, name, "product", "//du-inv[descendant::du-sol[@code='" + duSolCode + "']]", "attribute", "func-code"));
        } catch (XPathException e) {
            // An XPathException while building the variable is traced, and the map is returned
            // without that entry.
            getManualManager().getLogger().trace("Error while adding variable " + name);
        }
        return variables;
    }

    /**
     * Add a new failure context to context list.
     * 
     * @param funcCode
     *            funcCode
     * @param duFileName
     *            DU-SOL file name
     */
    private void recordNewContextElement(String funcCode, String duFileName) {
        // duFileName receives the referenced DU's href, which is reported as du-file-name.
        final StringBuilder context = new StringBuilder("");
        // Each value passes through Utils.escape and is wrapped as @name='value';, the same format
        // traceNode produces.
        context.append("@func-code='" + Utils.escape(funcCode) + "';");
        context.append("@du-inv-func-code='" + Utils.escape(duInvFuncCode) + "';");
        context.append("@du-file-name='" + Utils.escape(duFileName) + "';");
        // The context is always named dispatchitem, since only DUs with that root reach this
        // method.
        failContextList.add(new RuleFailContext("dispatchitem", context.toString()));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void setManualManager(ManualManager pManualManager) {

        this.manualManager = pManualManager;

    }

    /**
     * Trace a {@link Node}.
     *
     * @param node
     *            the {@link Node}
     * @return the {@link String}
     */
    @SuppressWarnings("unused")
    private String traceNode(Node node) {

        StringBuilder result = new StringBuilder("");

        if (Utils.getText(node) != null && !Utils.getText(node).equals("")) {
            result.append("@text='" + Utils.escape(Utils.getText(node)) + "';");
        }

        for (int i = 0; i < node.getAttributes().getLength(); i++) {
            result.append("@" + node.getAttributes().item(i).getNodeName() + "='"
                    + Utils.escape(node.getAttributes().item(i).getNodeValue()) + "';");
        }

        return result.toString();
    }
}
