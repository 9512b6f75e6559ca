package com.zalvavio.foundation.filters;

/**
 * IS NULL / IS NOT NULL: tests whether a property is present.
 */
public class fEventNullRule extends fEventRule
{
	private final String myName;
	private final boolean isNotNull;

	/**
	 * @param aName     the property
	 * @param isNotNull true to match when the property is present, false when it is missing
	 */
	public fEventNullRule(String aName, boolean isNotNull)
	{
		// The sense comes from isNotNull, never from isNOT.
		super(false);
		myName = aName;
		this.isNotNull = isNotNull;
	}

	@Override
	protected Boolean evaluate(Object anEvent)
	{
		// Never null, so this rule always decides. A value of any type counts as present.
		return (resolve(anEvent, myName) != null) == isNotNull;
	}
}
