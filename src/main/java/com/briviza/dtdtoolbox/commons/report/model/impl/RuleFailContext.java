package com.briviza.dtdtoolbox.commons.report.model.impl;

import com.briviza.dtdtoolbox.commons.report.model.IRuleFailContext;

/**
 * The context of one failure of a rule: two contexts with the same name and trace are equal.
 */
public class RuleFailContext implements IRuleFailContext {

	private final String name;

	private final String trace;

	/**
	 * @param pName
	 *            the name of the element that failed
	 * @param pTrace
	 *            the trace, as @key='value'; fields
	 */
	public RuleFailContext(final String pName, final String pTrace) {
		name = pName;
		trace = pTrace;
	}

	public String getName() {
		return name;
	}

	public String getTrace() {
		return trace;
	}

	@Override
	public boolean equals(final Object obj) {
		if (!(obj instanceof RuleFailContext)) {
			return false;
		}
		final RuleFailContext other = (RuleFailContext) obj;
		return String.valueOf(name).equals(String.valueOf(other.name))
				&& String.valueOf(trace).equals(String.valueOf(other.trace));
	}

	@Override
	public int hashCode() {
		return String.valueOf(name).hashCode() * 31 + String.valueOf(trace).hashCode();
	}
}
