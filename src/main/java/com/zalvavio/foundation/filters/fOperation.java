package com.zalvavio.foundation.filters;

/**
 * A value computed from an event: arithmetic, distance, event data or time.
 */
public abstract class fOperation
{
	/**
	 * @param anEvent the event
	 * @return the value (a Long, Double or String), null if it cannot be computed for this event
	 */
	public abstract Object evaluate(Object anEvent);
}
