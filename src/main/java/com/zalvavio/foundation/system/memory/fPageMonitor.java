package com.zalvavio.foundation.system.memory;

/**
 * Called when off-heap memory has run out. Direct buffers are only given back when they are
 * collected, so it asks for a collection and gives the cleaners a moment before the caller
 * retries.
 */
public final class fPageMonitor {

	private static final fPageMonitor sInstance = new fPageMonitor();
	/**
	 * Pause in ms before the caller retries.
	 */
	private static final long PAUSE = 100;

	private fPageMonitor() {
	}

	/** Returns the process-wide monitor. */
	public static fPageMonitor getInstance() {
		return sInstance;
	}

	/** Tries to free off-heap memory: requests a GC and waits briefly for buffers to be released. */
	public void outOfMemoryException() {
		Constants.debugMsg("Off heap memory exhausted, requesting garbage collection");
		// Direct buffers give their memory back only once collected. System.gc is a request, not a
		// guarantee.
		System.gc();
		try {
			Thread.sleep(PAUSE);
		} catch (InterruptedException e) {
			// Restores the interrupt flag so the caller still sees the interruption.
			Thread.currentThread().interrupt();
		}
	}
}
