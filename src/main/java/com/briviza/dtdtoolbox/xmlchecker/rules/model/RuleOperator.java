/*
 * Applies a named operator to two operand strings and says whether the condition holds. Simple
 * string tests run inline, and the heavier ones are handed to the classes in the operators package
 * with the rule, so they can reach its context. The order of the checks is significant, because
 * null operands are settled before any operator that would dereference them.
 */
package com.briviza.dtdtoolbox.xmlchecker.rules.model;

import com.briviza.dtdtoolbox.xmlchecker.rules.IXMLCheckerRule;
import com.briviza.dtdtoolbox.xmlchecker.rules.model.operators.ContainsAllOperator;
import com.briviza.dtdtoolbox.xmlchecker.rules.model.operators.FileExistsOperator;
import com.briviza.dtdtoolbox.xmlchecker.rules.model.operators.InOperator;
import com.briviza.dtdtoolbox.xmlchecker.rules.model.operators.IsRelativePathOperator;
import com.briviza.dtdtoolbox.xmlchecker.rules.model.operators.LowerOrEqualsUnitOperator;
import com.briviza.dtdtoolbox.xmlchecker.rules.model.operators.MatchesOperator;
import com.briviza.dtdtoolbox.xmlchecker.rules.model.operators.NotInOperator;
import com.briviza.dtdtoolbox.xmlchecker.rules.model.operators.UniqueInOperator;
import com.briviza.dtdtoolbox.xmlchecker.rules.model.operators.UniqueOperator;

public final class RuleOperator {
	public final static int MAX_LENGTH_REGEXP = 1000;
	
	/**
	 * The null checks set the outcome. defined and undefined look only at lValue. A null lValue
	 * makes any other operator pass. file-exists and unique run without rValue, and every operator
	 * after that passes when rValue is null.
	 */
	public static boolean eval(final IXMLCheckerRule rule, final String operator, final String lValue, final String rValue) {
		if (operator.equals("defined")) {
			return lValue != null;
		} else if (operator.equals("undefined")) {
			return lValue == null;
		} else if (lValue == null) {
			return true;
		} else if (operator.equals("file-exists")) {
			return FileExistsOperator.eval(rule, operator, lValue, rValue);
		} else if (operator.equals("unique")) {
			return UniqueOperator.eval(rule, operator, lValue, rValue);
		} else if (rValue == null) {
			return true;
		} else if (operator.equals("filename-equals")) {
			// Strips the path up to the last '/' and the extension from the last '.'. For example,
			// "a/b/fig-01.png" becomes "fig-01". A name without a '.' is kept whole.
			String filename = lValue.substring(lValue.lastIndexOf('/') + 1);
			if (filename.lastIndexOf('.') != -1) {
				filename = filename.substring(0, filename.lastIndexOf('.'));
			}
			return filename.equals(rValue);
		} else if (operator.equals("is-relative-path")) {
			return IsRelativePathOperator.eval(rule, operator, lValue, rValue);
		} else if (operator.equals("matches")) {
			return MatchesOperator.eval(rule, operator, lValue, rValue);
		} else if (operator.equals("equals")) {
			return lValue.equals(rValue);
		} else if (operator.equals("endswithdash")) {
				// Example: "fig-A" with rValue "A" is true, "figA" is false.
				return lValue.endsWith("-"+rValue);
		}else if (operator.equals("endswith")) {
			return lValue.endsWith(rValue);
		} else if (operator.equals("not-equals")) {
			return !lValue.equals(rValue);
		} else if (operator.equals("max-length")) {
			// rValue must parse as an int. Otherwise NumberFormatException propagates to the
			// caller.
			return lValue.length() <= Integer.parseInt(rValue);
		} else if (operator.equals("unique-in")) {
			return UniqueInOperator.eval(rule, operator, lValue, rValue);
		} else if (operator.equals("in")) {
			return InOperator.eval(rule, operator, lValue, rValue);
		} else if (operator.equals("not-in")) {
			return NotInOperator.eval(rule, operator, lValue, rValue);
		} else if (operator.equals("higherOrEquals")) {
			// Comparisons here are lexicographic on strings, so "10" is lower than "9".
			return lValue.compareTo(rValue) >= 0;
		} else if (operator.equals("lowerOrEquals")) {
			return lValue.compareTo(rValue) <= 0;
		} else if (operator.equals("lowerOrEqualsUnit")) {
			return LowerOrEqualsUnitOperator.eval(rule, operator, lValue, rValue);
		} else if (operator.equals("higher")) {
			return lValue.compareTo(rValue) > 0;
		} else if (operator.equals("lower")) {
			return lValue.compareTo(rValue) < 0;
		} else if (operator.equals("contains")) {
			// Plain substring search, with no pattern syntax.
			return lValue.indexOf(rValue) != -1;
		} else if (operator.equals("not-contains")) {
			return lValue.indexOf(rValue) == -1;
		} else if (operator.equals("contains-all")) {
			return ContainsAllOperator.eval(rule, operator, lValue, rValue);
		} else {
			// Any operator name not listed here stops evaluation with an exception.
			throw new IllegalArgumentException("Unknown Operator '" + operator + "'");
		}
	}
	
	private RuleOperator() {
		// private constructor to prevent instantiation
	}
}
