/*
 * Supplies the file-size rule, ID "1.4" at error level, as constant metadata. apply always passes,
 * and every other accessor except ID, name, level and message returns null. The class is not
 * final, so a subclass may override these methods.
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

public class FileSizeRule extends JavaRuleManager implements IXMLCheckerRule {

	@Override
	public String getID() {
		return "1.4";
	}

	@Override
	public String getName() {
		return "file-size";
	}

	@Override
	public String getLevel() {
		return "error";
	}

	@Override
	public String getMessage() {
		// Only {file-name} appears here; unlike the other parsing rules, the message has no
		// {details} placeholder.
		return "The size of file {file-name} is not positive.";
	}

	@Override
	public String getQuery() {
		return null;
	}

	/**
	 * Every object passes here, whatever its size.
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
	public String getType() {
		return null;
	}

	@Override
	public Map<String, RuleVariable> getVariables() {
		return null;
	}

	/**
	 * Ignores its argument, leaving getManualManager null.
	 */
	@Override
	public void setManualManager(ManualManager manualManager) {
	}

	@Override
	public ManualManager getManualManager() {
		return null;
	}

	@Override
	public String getScope() {
		return null;
	}

}
