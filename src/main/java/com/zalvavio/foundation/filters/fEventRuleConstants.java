package com.zalvavio.foundation.filters;

/**
 * Comparison operator codes of the rules and the extended-filtering switch.
 */
public class fEventRuleConstants
{
	/** = */
	public static final int sEquals = 10;
	/** &lt; */
	public static final int sLessThan = 11;
	/** &lt;= */
	public static final int sLessOrEqual = 12;
	/** &gt; */
	public static final int sGreaterThan = 13;
	/** &gt;= */
	public static final int sGreaterOrEqual = 14;
	/** &lt;&gt; */
	public static final int sNotEqual = 15;

	/**
	 * Extended filtering: string ordering operators and dotted keys addressing nested dictionaries.
	 */
	public static boolean supportExtended = false;

	/**
	 * @return true if extended filtering is enabled
	 */
	public static boolean canSupportExtended()
	{
		// Reads the same process-wide flag that getProperty checks.
		return supportExtended;
	}

	/**
	 * Enables or disables extended filtering.
	 *
	 * @param aValue the new setting
	 */
	public static void setSupportExtended(boolean aValue)
	{
		// Process-wide: every filter's next property lookup uses the new setting.
		supportExtended = aValue;
	}
}
