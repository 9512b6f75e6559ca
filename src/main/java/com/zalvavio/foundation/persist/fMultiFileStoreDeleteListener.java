/*
 * Callback that stores use to report expired events and to ask whether to load them.
 */
package com.zalvavio.foundation.persist;

import com.zalvavio.foundation.io.fBaseEvent;

public abstract interface fMultiFileStoreDeleteListener
{
  public abstract void purgingEvent(fMultiFileStore store, long eventId, fBaseEvent event);

  public abstract boolean hasInterest();
}
