/*
 * Describes a rule named dtd-parsing whose report message carries {file-name} and {details}
 * placeholders; the level given to setLevel is its only stored state, and the other query methods
 * answer null.
 */
package com.briviza.dtdtoolbox.xmlchecker.rules;

import com.briviza.dtdtoolbox.commons.report.model.IRuleFailContext;
import com.briviza.dtdtoolbox.commons.rules.IRule;
import com.briviza.dtdtoolbox.xmlchecker.manual.ManualManager;
import com.briviza.dtdtoolbox.xmlchecker.rules.model.RuleVariable;

import java.util.List;
import java.util.Map;

public class JavaRuleManager implements IXMLCheckerRule {

	private String level;

	@Override
	public String getLevel() {
		return level;
	}

	@Override
	public void setLevel(String strLevel) {
		level = strLevel;
	}

	/**
	 * Returns null rather than a PerformStatus, so no PASSED, FAILED or IGNORED value comes from
	 * this rule.
	 */
	@Override
	public IRule.PerformStatus apply(Object iObject) {
		return null;
	}

	@Override
	public List<IRuleFailContext> getFailContext(Object iObject) {
		return null;
	}

	@Override
	public String getID() {
		return null;
	}

	@Override
	public ManualManager getManualManager() {
		return null;
	}

	@Override
	public String getMessage() {
		return "The DTD version in file {file-name} does not match the manual one : {details}";
	}

	@Override
	public String getName() {
		return "dtd-parsing";
	}

	@Override
	public String getQuery() {
		return null;
	}

	@Override
	public String getScope() {
		return null;
	}
        
	public String getType() {
		return null;
	}

	@Override
	public Map<String, RuleVariable> getVariables() {
		return null;
	}

	/**
	 * The given manager is not kept, so getManualManager still answers null afterwards.
	 */
	@Override
	public void setManualManager(ManualManager manualManager) {

	}

}
