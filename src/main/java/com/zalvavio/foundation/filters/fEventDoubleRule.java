package com.zalvavio.foundation.filters;

/**
 * Compares a property with a double constant.
 */
public class fEventDoubleRule extends fArithmeticRule
{
	/**
	 * @param aName  the property
	 * @param aValue the constant
	 * @param anOp   operator code of {@link fEventRuleConstants}
	 * @param isNOT  true if the result is negated
	 */
	public fEventDoubleRule(String aName, Double aValue, int anOp, boolean isNOT)
	{
		// An integral property is compared with the Double through the floating comparison.
		super(aName, anOp, aValue, isNOT);
	}
}
