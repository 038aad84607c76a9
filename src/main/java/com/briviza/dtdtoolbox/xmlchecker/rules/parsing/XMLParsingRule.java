/*
 * Supplies the xml-parsing rule, ID "1.3" at error level, as constant metadata. Its apply never
 * parses anything and always passes. Query, scope, type, variables, fail context and manual
 * manager are null.
 */
package com.briviza.dtdtoolbox.xmlchecker.rules.parsing;

import com.briviza.dtdtoolbox.commons.report.model.IRuleFailContext;
import com.briviza.dtdtoolbox.commons.rules.IRule;
import com.briviza.dtdtoolbox.xmlchecker.manual.ManualManager;
import com.briviza.dtdtoolbox.xmlchecker.rules.IXMLCheckerRule;
import com.briviza.dtdtoolbox.xmlchecker.rules.JavaRuleManager;
import com.briviza.dtdtoolbox.xmlchecker.rules.model.RuleVariable;

import java.util.List;
import java.util.Map;

public final class XMLParsingRule extends JavaRuleManager implements IXMLCheckerRule {

	/**
	 * Returns PASSED for any object without validating it as XML.
	 */
	@Override
    public PerformStatus apply(Object iObject) {
	    return IRule.PerformStatus.PASSED;
    }

	@Override
    public List<IRuleFailContext> getFailContext(Object iObject) {
	    return null;
    }

	@Override
    public String getID() {
	    return "1.3";
    }

	@Override
    public String getLevel() {
	    return "error";
    }

	@Override
    public ManualManager getManualManager() {
	    return null;
    }

	/**
	 * {file-name} and {details} remain as placeholders in the returned text.
	 */
	@Override
    public String getMessage() {
	    return "The XML file {file-name} must be valid : {details}";
    }

	@Override
    public String getName() {
	    return "xml-parsing";
    }

	@Override
    public String getQuery() {
	    return null;
    }

	@Override
    public String getScope() {
	    return null;
    }

	@Override
    public String getType() {
	    return null;
    }

	@Override
    public Map<String, RuleVariable> getVariables() {
	    return null;
    }

	/**
	 * The argument is dropped, so getManualManager stays null.
	 */
	@Override
    public void setManualManager(ManualManager manualManager) {

    }

}
