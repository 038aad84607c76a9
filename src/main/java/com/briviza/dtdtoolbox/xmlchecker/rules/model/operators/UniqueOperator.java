package com.briviza.dtdtoolbox.xmlchecker.rules.model.operators;

import com.briviza.dtdtoolbox.xmlchecker.rules.IXMLCheckerRule;

import java.util.HashSet;
import java.util.Set;

public final class UniqueOperator {

	private UniqueOperator() {
	}

	/**
	 * True when no entry of the comma-separated lValue appears twice; rValue is not used.
	 */
	public static boolean eval(final IXMLCheckerRule rule, final String operator, final String lValue, final String rValue) {
		final Set<String> values = new HashSet<String>();
		for (final String value : lValue.split(",")) {
			if (!values.add(value)) {
				return false;
			}
		}
		return true;
	}
}
