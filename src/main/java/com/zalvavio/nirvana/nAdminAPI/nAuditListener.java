package com.zalvavio.nirvana.nAdminAPI;

/**
 * Interface to listen for Enterprise messaging server audit events.
 */
public interface nAuditListener
{
	/**
	 * Call back used to deliver audits to the client code
	 * @param evt The audit event that occurred
	 */
	public void audit(nAuditEvent evt);
}
