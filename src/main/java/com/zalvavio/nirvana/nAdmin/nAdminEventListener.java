/*
 * Single-method callback contract that hands an nEvent to its implementer.
 */
package com.zalvavio.nirvana.nAdmin;

import com.zalvavio.nirvana.base.events.nEvent;

public interface nAdminEventListener {
	public void adminEvent(nEvent event);
}
