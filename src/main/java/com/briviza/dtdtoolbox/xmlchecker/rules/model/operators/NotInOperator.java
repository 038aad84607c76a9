/*
 * Returns true only when lValue equals none of the comma-separated entries of rValue, compared
 * exactly and untrimmed; the rule and operator arguments are unused.
 */
package com.briviza.dtdtoolbox.xmlchecker.rules.model.operators;

import com.briviza.dtdtoolbox.xmlchecker.rules.IXMLCheckerRule;

public final class NotInOperator {


	private NotInOperator() {
	}

	public static boolean eval(final IXMLCheckerRule rule, final String operator, final String lValue, final String rValue) {
		int occurrence = 0;
		final String[] tmp = rValue.split(",");
		for (final String value : tmp) {
			if (lValue.equals(value)) {
				occurrence++;
				break;
			}
		}
		return occurrence == 0 ? true : false;
	}
}
