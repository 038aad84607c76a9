package com.briviza.dtdtoolbox.commons.report.model.impl;

import com.briviza.dtdtoolbox.commons.report.model.IRuleApplied;
import com.briviza.dtdtoolbox.commons.report.model.IRuleFailContext;
import com.briviza.dtdtoolbox.commons.rules.IRule;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A rule applied during a check, with its failures keyed by file or document name.
 */
public class RuleApplied implements IRuleApplied {

	private final IRule rule;

	private final Map<String, List<IRuleFailContext>> fileChecks = new LinkedHashMap<String, List<IRuleFailContext>>();

	private int occurences;

	/**
	 * @param pRule
	 *            the rule applied
	 */
	public RuleApplied(final IRule pRule) {
		rule = pRule;
	}

	public IRule getRule() {
		return rule;
	}

	public Map<String, List<IRuleFailContext>> getFileChecks() {
		return fileChecks;
	}

	public int getOccurences() {
		return occurences;
	}

	public void setOccurences(final int pOccurences) {
		occurences = pOccurences;
	}
}
