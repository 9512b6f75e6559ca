/*
 * Callback notified when an event is added, or removed by key.
 */
package com.zalvavio.foundation.persist;

import com.zalvavio.foundation.io.fBaseEvent;

public abstract interface fStoreChangeListener
{
  public abstract void add(fBaseEvent event);

  public abstract void del(long eventId);
}
