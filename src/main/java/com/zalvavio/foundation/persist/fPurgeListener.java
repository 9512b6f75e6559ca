package com.zalvavio.foundation.persist;

/**
 * Registered on an event manager to receive purged events: while one is set, purged events are
 * queued on the manager's dead event queue (fEventManager.getDeadEventQueue) for it to drain.
 */
public interface fPurgeListener
{
}
