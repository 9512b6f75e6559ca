package com.zalvavio.nirvana.nJMS;

import javax.jms.ServerSession;
import javax.jms.Session;

/**
 * Placeholder ServerSession with no session behind it.
 */
public class ServerSessionImpl implements ServerSession {

	public ServerSessionImpl() {
		if(Constants.trace) Constants.logger.info("[TRACE] Constructing " + getClass().getSimpleName());
	}

	/**
	 * Does nothing apart from tracing; this implementation has no session to run.
	 */
	public void start() {
		// Calling this delivers no messages.
		if(Constants.trace) Constants.logger.info("[TRACE] Calling " + getClass().getSimpleName() + 
			".start()");
	}

	/**
	 * No session is associated with this <CODE>ServerSession</CODE>; always returns null.
	 */
	public Session getSession() {
		if(Constants.trace) Constants.logger.info("[TRACE] Calling " + getClass().getSimpleName() + 
			".getSession()");
		return null;
	}
}
