package com.zalvavio.foundation.filters;

/**
 * Compares two string operands, each a quoted literal or a property.
 */
public class fEventStringRule extends fArithmeticRule
{
	/**
	 * @param aName      the left operand
	 * @param aValue     the right operand
	 * @param anOp       operator code of {@link fEventRuleConstants}
	 * @param ignoreCase true to compare ignoring case
	 * @param isNOT      true if the result is negated
	 */
	public fEventStringRule(String aName, Object aValue, int anOp, boolean ignoreCase, boolean isNOT)
	{
		// ignoreCase applies only when both sides resolve to strings. Literals are unquoted on
		// each evaluation.
		super(aName, anOp, aValue, ignoreCase, isNOT);
	}
}
