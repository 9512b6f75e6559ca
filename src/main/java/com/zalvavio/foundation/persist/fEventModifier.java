package com.zalvavio.foundation.persist;

import com.zalvavio.foundation.io.fBaseEvent;

/**
 * Rewrites events while a store is copied during maintenance.
 */
public interface fEventModifier
{
	/**
	 * Returns the event to store in place of the given one (it may be the same event).
	 */
	public fBaseEvent modify(fBaseEvent event);
}
