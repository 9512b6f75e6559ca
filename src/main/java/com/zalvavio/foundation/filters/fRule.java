package com.zalvavio.foundation.filters;

/**
 * A node of a filter tree: a single rule or a nested {@link fFilter}.
 */
public interface fRule
{
	/**
	 * Evaluates this rule against an event.
	 *
	 * @param anEvent an {@link fFilterable} event or the {@link com.zalvavio.foundation.base.fEventDictionary} of its properties
	 * @return true if the event satisfies the rule
	 */
	boolean isMatch(Object anEvent);
}
