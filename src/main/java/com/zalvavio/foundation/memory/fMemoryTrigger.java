package com.zalvavio.foundation.memory;

/**
 * Told by the fMemoryManager after each check pass (event 0) and on an out of memory error
 * (event 1).
 */
public interface fMemoryTrigger {

	/** Receives the event code. */
	void update(Long event);
}
