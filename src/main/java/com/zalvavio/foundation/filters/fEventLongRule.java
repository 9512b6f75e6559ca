package com.zalvavio.foundation.filters;

/**
 * Compares a property with a long constant.
 */
public class fEventLongRule extends fArithmeticRule
{
	/**
	 * @param aName  the property
	 * @param aValue the constant
	 * @param anOp   operator code of {@link fEventRuleConstants}
	 * @param isNOT  true if the result is negated
	 */
	public fEventLongRule(String aName, Long aValue, int anOp, boolean isNOT)
	{
		// A floating property is compared through the double comparison, so 2.5 > 2 is true.
		super(aName, anOp, aValue, isNOT);
	}
}
