package com.zalvavio.foundation.filters;

import java.util.Stack;

/**
 * IN: tests whether a property equals one of a list of values.
 */
public class fEventInRule extends fEventRule
{
	private final String myName;
	private final Object[] myValues;
	private final boolean myIgnoreCase;

	/**
	 * @param aName      the property
	 * @param aValues    the values (quoted literals or properties)
	 * @param ignoreCase true to compare ignoring case
	 * @param isNOT      true for NOT IN
	 */
	public fEventInRule(String aName, Stack aValues, boolean ignoreCase, boolean isNOT)
	{
		super(isNOT);
		myName = aName;
		// Copied into an array once, so later changes to the stack don't affect this rule.
		myValues = aValues.toArray();
		myIgnoreCase = ignoreCase;
	}

	@Override
	protected Boolean evaluate(Object anEvent)
	{
		Object value = resolve(anEvent, myName);
		// A missing property is unknown, so NOT IN doesn't match it either.
		if (value == null)
		{
			return null;
		}
		for (Object v : myValues)
		{
			// Values of another type, or missing ones, are skipped instead of deciding the rule.
			// An empty list gives FALSE.
			if (Boolean.TRUE.equals(compare(value, fEventRuleConstants.sEquals, resolve(anEvent, v), myIgnoreCase)))
			{
				return Boolean.TRUE;
			}
		}
		return Boolean.FALSE;
	}
}
