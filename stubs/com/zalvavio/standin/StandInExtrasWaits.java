// Stands in for the realm server (not in this repository): the blocking requests of each session, which nCancelRequests cancels.
package com.zalvavio.standin;


import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The blocking requests of each session (a queue pop or an iterator waiting for an event) while
 * they wait on the realm's worker threads. A session's nCancelRequests (sent when it pauses)
 * cancels them: its wait ends and its worker answers nothing, as the client releases those
 * requests itself (nSession.pause).
 */
final class StandInExtrasWaits
{
	private static final Map<StandInSession, Set<StandInExtrasWaits>> sWaiting = new ConcurrentHashMap<StandInSession, Set<StandInExtrasWaits>>();
	private static final ThreadLocal<StandInExtrasWaits> sCurrent = new ThreadLocal<StandInExtrasWaits>();

	private final Object myMonitor;
	private volatile boolean isCancelled;
	private boolean isAnswered;

	private StandInExtrasWaits(Object monitor)
	{
		myMonitor = monitor;
	}

	/**
	 * Registers a blocking request of a session, which the session can cancel until it ends.
	 *
	 * @param session the session
	 * @param monitor the object the request waits on
	 * @param body answers the request, waiting on the monitor while {@link #cancelled()} is false
	 * @return the task to run on a worker thread
	 */
	static Runnable waiting(StandInSession session, Object monitor, Runnable body)
	{
		StandInExtrasWaits wait = new StandInExtrasWaits(monitor);
		sWaiting.computeIfAbsent(session, s -> ConcurrentHashMap.newKeySet()).add(wait);
		return () -> {
			sCurrent.set(wait);
			try
			{
				body.run();
			}
			finally
			{
				sCurrent.remove();
				Set<StandInExtrasWaits> waits = sWaiting.get(session);
				if (waits != null)
				{
					waits.remove(wait);
				}
			}
		};
	}

	/** @return true if the blocking request the current thread serves was cancelled */
	static boolean cancelled()
	{
		StandInExtrasWaits wait = sCurrent.get();
		return wait != null && wait.isCancelled;
	}

	/** @return false if the current thread serves a cancelled request (left unanswered), else true: it may answer */
	static boolean mayAnswer()
	{
		StandInExtrasWaits wait = sCurrent.get();
		if (wait == null)
		{
			return true;
		}
		synchronized (wait)
		{
			wait.isAnswered = !wait.isCancelled;
			return wait.isAnswered;
		}
	}

	/**
	 * Cancels the session's blocking requests not answered yet: the wait of each is woken to end,
	 * unanswered.
	 *
	 * @param session the session
	 */
	static void cancel(StandInSession session)
	{
		Set<StandInExtrasWaits> waits = sWaiting.remove(session);
		for (StandInExtrasWaits wait : waits == null ? Set.<StandInExtrasWaits>of() : waits)
		{
			synchronized (wait)
			{
				if (wait.isAnswered)
				{
					continue;
				}
				wait.isCancelled = true;
			}
			synchronized (wait.myMonitor)
			{
				wait.myMonitor.notifyAll();
			}
		}
	}
}
