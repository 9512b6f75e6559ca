package com.zalvavio.foundation.logger;

import com.zalvavio.foundation.io.fBaseEvent;

/**
 * Receives audit events; the event's dictionary holds the audit entry.
 */
public interface fAuditListener
{
	/**
	 * @param anEvent the audit event
	 */
	public void report(fBaseEvent anEvent);
}
