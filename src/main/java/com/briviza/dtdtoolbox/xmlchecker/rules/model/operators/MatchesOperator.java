/*
 * Matches lValue against the regular expression in rValue; values longer than
 * RuleOperator.MAX_LENGTH_REGEXP are split on spaces, and every word must match.
 */
package com.briviza.dtdtoolbox.xmlchecker.rules.model.operators;

import com.briviza.dtdtoolbox.xmlchecker.rules.IXMLCheckerRule;
import com.briviza.dtdtoolbox.xmlchecker.rules.model.RuleOperator;

import org.apache.commons.lang.StringUtils;

public final class MatchesOperator {

	public static boolean eval(final IXMLCheckerRule rule, final String operator, final String lValue, final String rValue) {
		if (lValue.length() > RuleOperator.MAX_LENGTH_REGEXP) {
			boolean res = true;
			// The pattern is applied to each word rather than to the whole text. A long value
			// holding only spaces yields no words and returns true.
			final String[] tmp = StringUtils.split(lValue, " ");
			for (final String string : tmp) {
				res = res && string.matches(rValue);
				if (res == false) {
					break;
				}
			}
			return res;
		} else {
			return lValue.matches(rValue);
		}
	}

	private MatchesOperator() {

	}
}
