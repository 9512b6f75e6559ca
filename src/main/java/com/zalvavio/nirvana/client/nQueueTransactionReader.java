package com.zalvavio.nirvana.client;

/**
 * A queue reader whose consumed events are only removed from the queue on commit, and are given
 * back to the queue on rollback.
 */
public interface nQueueTransactionReader
{
	/**
	 * Commits every event read so far.
	 * @throws nSessionNotConnectedException the session is not connected
	 * @throws nSessionPausedException the session is paused
	 * @throws nRequestTimedOutException the realm did not answer in time
	 * @throws nIllegalStateException the reader is closed
	 */
	void commit() throws nSessionNotConnectedException, nSessionPausedException, nRequestTimedOutException, nIllegalStateException;

	/**
	 * Commits the events read so far, up to an event id or within a time limit, depending on the reader.
	 * @param value the event id (asynchronous reader) or the timeout in ms (synchronous reader)
	 */
	void commit(long value) throws nSessionNotConnectedException, nSessionPausedException, nRequestTimedOutException, nIllegalStateException;

	/**
	 * Commits the events read so far.
	 * @param value the event id (asynchronous reader) or the timeout in ms (synchronous reader)
	 * @param flag whether the event id is included (asynchronous reader) or to wait for the acknowledgement (synchronous reader)
	 */
	void commit(long value, boolean flag) throws nSessionNotConnectedException, nSessionPausedException, nRequestTimedOutException, nIllegalStateException;

	/**
	 * Gives every event read so far back to the queue.
	 */
	void rollback() throws nSessionNotConnectedException, nSessionPausedException, nRequestTimedOutException, nIllegalStateException;

	/**
	 * Gives the events read so far back to the queue.
	 * @param value the event id (asynchronous reader) or the timeout in ms (synchronous reader)
	 */
	void rollback(long value) throws nSessionNotConnectedException, nSessionPausedException, nRequestTimedOutException, nIllegalStateException;

	/**
	 * Gives the events read so far back to the queue.
	 * @param value the event id (asynchronous reader) or the timeout in ms (synchronous reader)
	 * @param flag whether the event id is excluded (asynchronous reader) or to wait for the acknowledgement (synchronous reader)
	 */
	void rollback(long value, boolean flag) throws nSessionNotConnectedException, nSessionPausedException, nRequestTimedOutException, nIllegalStateException;
}
