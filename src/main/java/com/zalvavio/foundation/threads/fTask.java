package com.zalvavio.foundation.threads;

/**
 * A unit of work run by an fThreadPool worker.
 */
public interface fTask {

	/** Does the work. */
	void execute();

	/** Asked after execute; returning true puts the task back on the pool's queue. */
	boolean reQueue();
}
