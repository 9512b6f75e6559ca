/*
 * Relays audit events from the logging layer to the audit listeners held by one realm node.
 */
package com.zalvavio.nirvana.nAdminAPI;

import com.zalvavio.foundation.io.fBaseEvent;
import com.zalvavio.foundation.logger.fAuditListener;

import java.util.Vector;

final class nPkgAuditListener implements fAuditListener
{
	private nRealmNode myRealm;
	
	/**
	 * @param node the realm node whose audit listeners are notified
	 */
	public nPkgAuditListener(nRealmNode node) {
		this.myRealm = node;
	}

	/* (non-Javadoc)
     * @see fAuditListener#report(com.zalvavio.foundation.io.fBaseEvent)
     */
    @Override
    public void report(fBaseEvent e) {
		Vector vector = myRealm.myAuditListeners;
		
		for(int i=0; i<vector.size(); i++) {
			nAuditListener listener = (nAuditListener) vector.elementAt(i);
			// Each listener gets its own nAuditEvent built from the event's dictionary, so
			// listeners never share an event object.
			listener.audit(new nAuditEvent(e.getDictionary()));
		}
	}

}
