package com.briviza.dtdtoolbox.commons.rules;

import com.briviza.dtdtoolbox.commons.report.model.IRuleFailContext;

import java.util.List;

/**
 * A rule that is applied on the objects of a check.
 */
public interface IRule {

	/**
	 * The result of a rule applied on one object.
	 */
	enum PerformStatus {
		/** The object meets the rule. */
		PASSED,
		/** The object breaks the rule. */
		FAILED,
		/** The rule does not apply to the object. */
		IGNORED
	}

	/**
	 * Apply the rule.
	 * 
	 * @param iObject
	 *            the object checked
	 * @return the status
	 */
	PerformStatus apply(Object iObject);

	/**
	 * @param iObject
	 *            the object that failed
	 * @return the contexts of the failure
	 */
	List<IRuleFailContext> getFailContext(Object iObject);

	/** @return the rule id */
	String getID();

	/** @return the rule name */
	String getName();

	/** @return the rule level (error or warning) */
	String getLevel();

	/**
	 * @param strLevel
	 *            the rule level
	 */
	void setLevel(String strLevel);

	/** @return the message, with {key} placeholders */
	String getMessage();

	/** @return the query that selects the objects checked */
	String getQuery();
}
