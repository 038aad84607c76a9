/*
 * Returns true when lValue exactly equals at least one comma-separated entry of rValue. Entries
 * are not trimmed, so "b" does not match "a, b".
 */
package com.briviza.dtdtoolbox.xmlchecker.rules.model.operators;

import com.briviza.dtdtoolbox.commons.rules.IRule;

public final class InOperator {
	public static boolean eval(final IRule rule, final String operator, final String lValue, final String rValue) {
		int occurrence = 0;
		final String[] tmp = rValue.split(",");
		for (final String value : tmp) {
			if (lValue.equals(value)) {
				occurrence++;
				break;
			}
		}
		return occurrence == 0 ? false : true;
	}
}
