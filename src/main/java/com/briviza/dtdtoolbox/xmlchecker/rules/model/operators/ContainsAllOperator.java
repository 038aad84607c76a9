/*
 * Checks that every comma-separated token of rValue occurs as a substring of lValue, or, when
 * lValue is eight characters long, of every entry that Utils.refactorAircraftRange expands it into
 * using the rule's manual manager. The operator argument is not read.
 */
package com.briviza.dtdtoolbox.xmlchecker.rules.model.operators;

import com.briviza.dtdtoolbox.xmlchecker.rules.IXMLCheckerRule;
import com.briviza.dtdtoolbox.xmlchecker.utils.Utils;

import java.util.List;

import net.sf.saxon.trans.XPathException;

public final class ContainsAllOperator {


	private ContainsAllOperator() {
	}

	/**
	 * Example: lValue "abc" with rValue "a,c" returns true, while rValue "a,d" stops at "d" and
	 * returns false. An empty rValue splits into one empty token, which every string contains, so
	 * the result is true.
	 */
	public static boolean eval(final IXMLCheckerRule rule, final String operator, final String lValue, final String rValue) {
		boolean result = true;

		final String[] valuesToSearch = rValue.split(",");
		if (valuesToSearch != null && valuesToSearch.length != 0) {
			for (int i = 0; i < valuesToSearch.length; i++) {
				// The length test sits inside the loop, so an eight-character value is expanded
				// again for each token.
				if (lValue.length() == 8) {
					try {
						final List<String> msns = Utils.refactorAircraftRange(lValue, rule.getManualManager());
						for (final String msn : msns) {
							if (msn.indexOf(valuesToSearch[i]) == -1) {
								return false;
							}
						}
					} catch (final XPathException e) {
						// a range that cannot be expanded does not fail the check
					}
				} else {
					if (lValue.indexOf(valuesToSearch[i]) == -1) {
						result = false;
						break;
					}

				}
			}
		}
		return result;
	}
}
