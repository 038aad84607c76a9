package com.briviza.dtdtoolbox.commons.report.model;

import com.briviza.dtdtoolbox.commons.rules.IRule;

import java.util.List;
import java.util.Map;

/**
 * A rule applied during a check, with its failures.
 */
public interface IRuleApplied {

	/** @return the rule */
	IRule getRule();

	/** @return the failures, keyed by file or document name */
	Map<String, List<IRuleFailContext>> getFileChecks();

	/** @return the number of objects checked */
	int getOccurences();

	/**
	 * @param occurences
	 *            the number of objects checked
	 */
	void setOccurences(int occurences);
}
