package com.briviza.dtdtoolbox.commons.report.model;

/**
 * The context of one failure of a rule.
 */
public interface IRuleFailContext {

	/** @return the name of the element that failed */
	String getName();

	/** @return the trace, as @key='value'; fields */
	String getTrace();
}
