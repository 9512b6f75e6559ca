package com.zalvavio.foundation.filters;

/**
 * A TRUE or FALSE constant used as a rule, or the comparison of such a constant with another.
 */
public class fBooleanRule extends fEventRule
{
	private final boolean myValue;
	private final fBooleanRule myLeft;
	private final int myOp;

	/**
	 * @param aValue the constant
	 */
	public fBooleanRule(boolean aValue)
	{
		// A plain constant is never negated.
		super(false);
		myValue = aValue;
		myLeft = null;
		// Kept for completeness; evaluate ignores myOp when there is no left constant.
		myOp = fEventRuleConstants.sEquals;
	}

	/**
	 * @param aLeft  the constant on the left
	 * @param aValue the constant on the right
	 * @param anOp   operator code of {@link fEventRuleConstants}
	 * @param isNOT  true if the result is negated
	 */
	public fBooleanRule(fBooleanRule aLeft, boolean aValue, int anOp, boolean isNOT)
	{
		super(isNOT);
		myValue = aValue;
		myLeft = aLeft;
		myOp = anOp;
	}

	/**
	 * @return the constant (the right-hand one for a comparison)
	 */
	public boolean getValue()
	{
		return myValue;
	}

	@Override
	protected Boolean evaluate(Object anEvent)
	{
		// Two booleans give a result only for = and <>. Any other operator gives null, so the rule
		// never matches.
		return (myLeft == null) ? Boolean.valueOf(myValue) : compare(myLeft.getValue(), myOp, myValue, false);
	}
}
