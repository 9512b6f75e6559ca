package com.zalvavio.foundation.filters;

/**
 * Compares two operands (identifiers, literals, constants or operations) with an operator code.
 */
public class fArithmeticRule extends fEventRule
{
	protected final Object myLeft;
	protected final int myOp;
	protected final Object myRight;
	protected final boolean myIgnoreCase;

	/**
	 * @param aLeft  the left operand
	 * @param anOp   operator code of {@link fEventRuleConstants}
	 * @param aRight the right operand
	 * @param isNOT  true if the result is negated
	 */
	public fArithmeticRule(Object aLeft, int anOp, Object aRight, boolean isNOT)
	{
		this(aLeft, anOp, aRight, false, isNOT);
	}

	/**
	 * Carries ignoreCase, which only string comparisons use.
	 */
	protected fArithmeticRule(Object aLeft, int anOp, Object aRight, boolean ignoreCase, boolean isNOT)
	{
		super(isNOT);
		myLeft = aLeft;
		myOp = anOp;
		myRight = aRight;
		myIgnoreCase = ignoreCase;
	}

	@Override
	protected Boolean evaluate(Object anEvent)
	{
		// Both operands are resolved for each event. Missing values or mismatched types give null,
		// which never matches.
		return compare(resolve(anEvent, myLeft), myOp, resolve(anEvent, myRight), myIgnoreCase);
	}
}
