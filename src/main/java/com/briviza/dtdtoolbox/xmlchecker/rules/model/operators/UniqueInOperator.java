/*
 * Returns true only when lValue equals exactly one comma-separated entry of rValue. The loop
 * counts every match without stopping, so "a" against "a,b,a" counts 2 and returns false.
 */
package com.briviza.dtdtoolbox.xmlchecker.rules.model.operators;

import com.briviza.dtdtoolbox.xmlchecker.rules.IXMLCheckerRule;

public final class UniqueInOperator {
	
	private UniqueInOperator() {

	}

	public static boolean eval(final IXMLCheckerRule rule, final String operator, final String lValue, final String rValue) {
		int occurrence = 0;
		final String[] tmp = rValue.split(",");
		for (final String value : tmp) {
			if (lValue.equals(value)) {
				occurrence++;
			}
		}
		return occurrence == 1 ? true : false;
	}
}
