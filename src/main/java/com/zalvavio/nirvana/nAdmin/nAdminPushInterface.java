/*
 * Single-method contract for pushing an nEvent to whatever implements it.
 */
package com.zalvavio.nirvana.nAdmin;

import com.zalvavio.nirvana.base.events.nEvent;

public interface nAdminPushInterface {
	public void push(nEvent obj);
}
