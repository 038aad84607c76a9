/*
 * Compares a value with a unit suffix against a limit: rValue reads "limit,unit", and when the
 * trimmed lValue ends with that unit, the number before it must not exceed the limit.
 */
package com.briviza.dtdtoolbox.xmlchecker.rules.model.operators;

import com.briviza.dtdtoolbox.xmlchecker.rules.IXMLCheckerRule;

public final class LowerOrEqualsUnitOperator {

	public static boolean eval(final IXMLCheckerRule rule, final String operator, final String lValue, final String rValue) {
		final String[] tmp = rValue.split(",");
		// An rValue without exactly two entries, or an lValue not ending in the unit, passes.
		if (tmp.length == 2) {
			final String leftVal = lValue.trim();
			if (leftVal.endsWith(tmp[1])) {

				try {
					String val = leftVal.substring(0, leftVal.length() - tmp[1].length());
					val = val.trim();
					// Example: "12.5 mm" with "10,mm" leaves "12.5", which exceeds 10, so false.
					// Text before the unit that does not end in a digit or dot passes. An
					// unparsable or empty number returns false.
					if ((val.charAt(val.length() - 1) + "").matches("\\d|\\.")) {

						final double val1 = Double.parseDouble(val);
						return Double.compare(val1, Double.parseDouble(tmp[0])) <= 0;
					}
					return true;

				} catch (final Exception e) {
					return false;
				}
			}
			return true;
		}
		return true;
	}

}
