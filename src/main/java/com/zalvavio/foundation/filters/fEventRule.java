package com.zalvavio.foundation.filters;

import com.zalvavio.foundation.base.fEventDictionary;

/**
 * Base of the rules compared against an event. A rule whose value is unknown (a missing property or
 * operands of different types) does not match, whether negated or not.
 */
public abstract class fEventRule implements fRule
{
	protected final boolean isNOT;

	/**
	 * @param isNOT true if the result is negated
	 */
	protected fEventRule(boolean isNOT)
	{
		this.isNOT = isNOT;
	}

	@Override
	public boolean isMatch(Object anEvent)
	{
		Boolean res = evaluate(anEvent);
		// Unknown never matches. Otherwise isNOT flips the result, so NOT x = 1 is false, not
		// true, when x is missing.
		return res != null && res.booleanValue() != isNOT;
	}

	/**
	 * @param anEvent the event
	 * @return the rule's value before negation, null if unknown
	 */
	protected abstract Boolean evaluate(Object anEvent);

	/**
	 * Looks up a property: nrv* keys in the header dictionary first, then the filterable dictionary.
	 * With extended filtering a dotted key that is not found walks nested dictionaries.
	 */
	static Object getProperty(Object anEvent, String aName)
	{
		fEventDictionary dict = null;
		if (anEvent instanceof fFilterable)
		{
			fFilterable ev = (fFilterable) anEvent;
			fEventDictionary hdr = ev.getHeaderDictionary();
			// The header wins only for nrv keys it holds a non-null value for. Otherwise lookup
			// falls to the filterable dictionary.
			if (hdr != null && aName.startsWith("nrv") && hdr.get(aName) != null)
			{
				return hdr.get(aName);
			}
			dict = ev.getFilterableDictionary();
		}
		else if (anEvent instanceof fEventDictionary)
		{
			dict = (fEventDictionary) anEvent;
		}
		if (dict == null)
		{
			return null;
		}
		Object value = dict.get(aName);
		// The nested walk runs only when the plain key is absent and extended filtering is on.
		// indexOf > 0 skips keys with a leading dot.
		if (value == null && fEventRuleConstants.supportExtended && aName.indexOf('.') > 0)
		{
			// For "a.b.c": the dictionary a, then b inside it, then c read from b.
			String[] path = aName.split("\\.");
			for (int i = 0; dict != null && i < path.length - 1; i++)
			{
				dict = dict.getDictionary(path[i]);
			}
			value = (dict == null) ? null : dict.get(path[path.length - 1]);
		}
		// A Character becomes a String so it compares with quoted literals.
		return (value instanceof Character) ? value.toString() : value;
	}

	/**
	 * Gives the value of an operand: a quoted literal is unquoted, an identifier is looked up, an
	 * operation is evaluated and a constant is returned as it is.
	 */
	static Object resolve(Object anEvent, Object aTerm)
	{
		if (aTerm instanceof fOperation)
		{
			return ((fOperation) aTerm).evaluate(anEvent);
		}
		if (aTerm instanceof String)
		{
			String s = (String) aTerm;
			// Doubled quotes collapse: 'it''s' resolves to it's.
			return isLiteral(s) ? unquote(s) : getProperty(anEvent, s);
		}
		return aTerm;
	}

	static boolean isLiteral(String aTerm)
	{
		// A lone quote is not a literal; '' is the empty-string literal.
		return aTerm.length() > 1 && aTerm.charAt(0) == '\'' && aTerm.endsWith("'");
	}

	static String unquote(String aLiteral)
	{
		return aLiteral.substring(1, aLiteral.length() - 1).replace("''", "'");
	}

	static boolean isIntegral(Object aValue)
	{
		// Float and Double are not integral, so any comparison with them goes through double.
		return aValue instanceof Long || aValue instanceof Integer || aValue instanceof Short || aValue instanceof Byte;
	}

	/**
	 * Compares two resolved values with an operator code of {@link fEventRuleConstants}.
	 *
	 * @return the result, null if either value is missing or their types cannot be compared
	 */
	static Boolean compare(Object aLeft, int anOp, Object aRight, boolean ignoreCase)
	{
		int cmp;
		if (aLeft instanceof Number && aRight instanceof Number)
		{
			if (isIntegral(aLeft) && isIntegral(aRight))
			{
				// Two integrals compare exactly as longs, with no rounding through double.
				cmp = Long.compare(((Number) aLeft).longValue(), ((Number) aRight).longValue());
			}
			else
			{
				double l = ((Number) aLeft).doubleValue();
				double r = ((Number) aRight).doubleValue();
				cmp = (l < r) ? -1 : ((l > r) ? 1 : 0);
			}
		}
		else if (aLeft instanceof String && aRight instanceof String)
		{
			cmp = ignoreCase ? ((String) aLeft).compareToIgnoreCase((String) aRight) : ((String) aLeft).compareTo((String) aRight);
		}
		else if (aLeft instanceof Boolean && aRight instanceof Boolean && (anOp == fEventRuleConstants.sEquals || anOp == fEventRuleConstants.sNotEqual))
		{
			cmp = aLeft.equals(aRight) ? 0 : 1;
		}
		else
		{
			return null;
		}
		switch (anOp)
		{
			case fEventRuleConstants.sEquals:
				return cmp == 0;
			case fEventRuleConstants.sLessThan:
				return cmp < 0;
			case fEventRuleConstants.sLessOrEqual:
				return cmp <= 0;
			case fEventRuleConstants.sGreaterThan:
				return cmp > 0;
			case fEventRuleConstants.sGreaterOrEqual:
				return cmp >= 0;
			case fEventRuleConstants.sNotEqual:
				return cmp != 0;
			default:
				// An unknown operator code gives null, so the rule never matches.
				return null;
		}
	}
}
