/*
 * Evaluates one test of a rule against a node. Both operands are turned into strings, RuleOperator
 * compares them with the operator, and a debug line records the outcome. The operands and operator
 * are filled in through the setters after construction. eval needs lValue and operator to be set,
 * while rValue may stay null for operators that take one side only.
 */
package com.briviza.dtdtoolbox.xmlchecker.rules.model;

import com.briviza.dtdtoolbox.xmlchecker.rules.IXMLCheckerRule;

public final class RuleCondition {
	private RuleOperande lValue;
	private String operator;
	private RuleOperande rValue;
	
	private IXMLCheckerRule rule;
	
	public RuleCondition(IXMLCheckerRule pRule) {
		super();
		this.rule = pRule;
	}
	
	public boolean eval(Object iObject) {
		boolean result = false;
		String leftValue = lValue.eval(iObject);
		// A missing right operand is passed on as null, which RuleOperator accepts for defined,
		// undefined, file-exists and unique.
		String rightValue = rValue != null ? rValue.eval(iObject) : null;
		result = RuleOperator.eval(rule, operator, leftValue, rightValue);
		
		// The trace shows a variable operand by its name rather than its resolved value, so the
		// log reads like the rule text.
		String trace = "\tCondition : ";
		if (lValue.getType() != null && "variable".equals(lValue.getType())) {
			trace += lValue.getName();
		} else {
			trace += leftValue;
		}
		trace += " "+operator+" ";
		if (rValue != null && rValue.getType() != null && "variable".equals(rValue.getType())) {
			trace += rValue.getName();
		} else {
			trace += rightValue;
		}
		trace += " = " + result;
		rule.getManualManager().getLogger().debug(trace);
		return result;
	}
	
	/**
	 * @return the lValue
	 */
	public RuleOperande getlValue() {
		return lValue;
	}
	/**
	 * @return the operator
	 */
	public String getOperator() {
		return operator;
	}
	/**
	 * @return the rValue
	 */
	public RuleOperande getrValue() {
		return rValue;
	}
	/**
	 * @param pLValue the lValue to set
	 */
	public void setlValue(RuleOperande pLValue) {
		lValue = pLValue;
	}
	/**
	 * @param pOperator the operator to set
	 */
	public void setOperator(String pOperator) {
		operator = pOperator;
	}
	/**
	 * @param pRValue the rValue to set
	 */
	public void setrValue(RuleOperande pRValue) {
		rValue = pRValue;
	}
}
