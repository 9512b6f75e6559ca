package com.zalvavio.nirvana.base.events;

/**
 * Marks where an event came from (set on the event with setEventSource), so the party that
 * handles it can tell its origin.
 */
public interface nSource
{
}
