package com.zalvavio.foundation.filters;

/**
 * A binary arithmetic operation (+, -, *, /) on two operands. Integral operands give a Long,
 * any floating operand a Double.
 */
public class fArithmeticOperation extends fOperation
{
	private final String myOp;
	private final Object myLeft;
	private final Object myRight;

	/**
	 * NB the operands arrive right first.
	 *
	 * @param anOp   the operator
	 * @param aRight the right operand
	 * @param aLeft  the left operand
	 */
	public fArithmeticOperation(String anOp, Object aRight, Object aLeft)
	{
		myOp = anOp;
		// Stored in left/right order even though the constructor takes them right first.
		myRight = aRight;
		myLeft = aLeft;
	}

	/**
	 * @param anOp an operator
	 * @return its precedence: 2 for * and /, 1 for + and -, 0 otherwise
	 */
	public static int getPrecedenceOrdering(String anOp)
	{
		if ("*".equals(anOp) || "/".equals(anOp))
		{
			return 2;
		}
		return ("+".equals(anOp) || "-".equals(anOp)) ? 1 : 0;
	}

	@Override
	public Object evaluate(Object anEvent)
	{
		Object l = fEventRule.resolve(anEvent, myLeft);
		Object r = fEventRule.resolve(anEvent, myRight);
		// A missing or non-numeric operand makes the result null, so the comparison using it is
		// unknown.
		if (!(l instanceof Number) || !(r instanceof Number))
		{
			return null;
		}
		// Only the first character is looked at. Anything other than +, - or * is treated as
		// division.
		char op = myOp.charAt(0);
		if (fEventRule.isIntegral(l) && fEventRule.isIntegral(r))
		{
			long a = ((Number) l).longValue();
			long b = ((Number) r).longValue();
			switch (op)
			{
				case '+':
					return a + b;
				case '-':
					return a - b;
				case '*':
					// Long arithmetic overflows silently.
					return a * b;
				default:
					// Integral division truncates toward zero: 7 / 2 gives 3 and -7 / 2 gives -3.
					// Division by zero gives null.
					return (b == 0) ? null : Long.valueOf(a / b);
			}
		}
		double a = ((Number) l).doubleValue();
		double b = ((Number) r).doubleValue();
		switch (op)
		{
			case '+':
				return a + b;
			case '-':
				return a - b;
			case '*':
				return a * b;
			default:
				// Double division by zero gives Infinity or NaN, not null.
				return a / b;
		}
	}
}
