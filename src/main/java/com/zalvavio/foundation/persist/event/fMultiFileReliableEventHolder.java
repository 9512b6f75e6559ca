package com.zalvavio.foundation.persist.event;

import com.zalvavio.foundation.base.fTimer;
import com.zalvavio.foundation.io.fBaseEvent;

/**
 * A memory-only event of a multi-file store, with the time it was stored.
 */
public class fMultiFileReliableEventHolder extends fBaseEventHolder
{
	private final long myTime;

	/** Holds the event, stamped with the current time as its store time. */
	public fMultiFileReliableEventHolder(final fBaseEvent event)
	{
		super(event);
		// The time is stamped once, in ms from fTimer; order and equality still use only the key.
		myTime = fTimer.currentTimeMillis();
	}

	/** @return the time (ms) the event was stored */
	public long getTime()
	{
		return myTime;
	}
}
