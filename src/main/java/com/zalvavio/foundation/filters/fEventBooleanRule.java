package com.zalvavio.foundation.filters;

/**
 * Tests a boolean property for equality with TRUE or FALSE.
 */
public class fEventBooleanRule extends fArithmeticRule
{
	/**
	 * @param aName  the property
	 * @param aValue the constant
	 * @param isNOT  true if the result is negated
	 */
	public fEventBooleanRule(String aName, Boolean aValue, boolean isNOT)
	{
		// The property must hold a Boolean. Any other type compares as unknown and never matches.
		super(aName, fEventRuleConstants.sEquals, aValue, isNOT);
	}
}
