/*
 * Callbacks fEventManager makes from add, del, hasDeleteInterest and destroy.
 */
package com.zalvavio.foundation.persist;

import com.zalvavio.foundation.io.fBaseEvent;

public interface fIndexManagement {
	public boolean hasInterest();

	public void del(final fEventManager mgr, final fBaseEvent ev);

	public void add(final fEventManager mgr, final fBaseEvent baseEv);

	public void destroy();
}
