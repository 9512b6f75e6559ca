package com.zalvavio.foundation.filters;

/**
 * NOW(): the current time in milliseconds since the epoch, as a Long.
 */
public class fTimeOperation extends fOperation
{
	@Override
	public Object evaluate(Object anEvent)
	{
		// The event is ignored and every call reads the clock again, so two evaluations can
		// differ.
		return Long.valueOf(System.currentTimeMillis());
	}
}
