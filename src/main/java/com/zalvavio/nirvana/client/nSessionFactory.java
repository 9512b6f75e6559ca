package com.zalvavio.nirvana.client;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

/**
 * Creates the client sessions, keeps a record of the open ones and closes them. A session is
 * created unconnected: call nSession.init to connect it to the realm.
 */
public class nSessionFactory
{
	/**
	 * Identity set: sessions are kept by reference, so close removes exactly the instance passed,
	 * even if another compares equal.
	 */
	private static final Set<nSession> sSessions = Collections.newSetFromMap(new IdentityHashMap<nSession, Boolean>());

	/**
	 * Protected, so the factory is not instantiated from outside but can still be subclassed.
	 */
	protected nSessionFactory()
	{
	}

	/**
	 * Creates a session for the user of the current environment.
	 * @param attributes the realm URLs and connection settings
	 * @return the new, not yet initialised session
	 * @throws nIllegalArgumentException if the attributes are null or not usable
	 */
	public static nSession create(nSessionAttributes attributes) throws nIllegalArgumentException
	{
		// Every create goes through recordSession, so a session stays in the record until close.
		return recordSession(new nSession(attributes));
	}

	/**
	 * Creates a session that reports disconnects and reconnects to a handler.
	 * @param attributes the realm URLs and connection settings
	 * @param handler the reconnect handler, must not be null
	 * @return the new, not yet initialised session
	 * @throws nIllegalArgumentException if the attributes or the handler are null
	 */
	public static nSession create(nSessionAttributes attributes, nReconnectHandler handler) throws nIllegalArgumentException
	{
		return recordSession(new nSession(attributes, handler));
	}

	/**
	 * Creates a session for a named user without a password.
	 * @param attributes the realm URLs and connection settings
	 * @param username the user the session authenticates as
	 * @return the new, not yet initialised session
	 * @throws nIllegalArgumentException if the attributes are null or not usable
	 */
	public static nSession create(nSessionAttributes attributes, String username) throws nIllegalArgumentException
	{
		// Delegates with a null password.
		return create(attributes, username, null);
	}

	/**
	 * Creates a session for a user and password.
	 * @param attributes the realm URLs and connection settings
	 * @param username the user the session authenticates as
	 * @param password the password, null for none
	 * @return the new, not yet initialised session
	 * @throws nIllegalArgumentException if the attributes are null or not usable
	 */
	public static nSession create(nSessionAttributes attributes, String username, String password) throws nIllegalArgumentException
	{
		// This overload passes no reconnect handler.
		return recordSession(new nSession(attributes, null, username, password));
	}

	/**
	 * Creates a session with a reconnect handler, a user and a password.
	 * @param attributes the realm URLs and connection settings
	 * @param handler the reconnect handler, may be null
	 * @param username the user the session authenticates as
	 * @param password the password, null for none
	 * @return the new, not yet initialised session
	 * @throws nIllegalArgumentException if the attributes are null or not usable
	 */
	public static nSession create(nSessionAttributes attributes, nReconnectHandler handler, String username, String password) throws nIllegalArgumentException
	{
		return recordSession(new nSession(attributes, handler, username, password));
	}

	/**
	 * Creates a session that shares the connection of an existing session (multiplexing).
	 * @param session the session whose connection is shared
	 * @return the new session
	 * @throws nIllegalArgumentException if the session is null
	 */
	public static nSession createMultiplexed(nSession session) throws nIllegalArgumentException
	{
		if (session == null)
		{
			throw new nIllegalArgumentException("Null nSession supplied");
		}
		// The new session takes the user and password of the session whose connection it shares.
		return recordSession(new nSession(session, session.getUsername(), session.getPassword()));
	}

	/**
	 * Closes a session: tells the realm, closes the connection and the session threads, and drops
	 * it from the record. Closing an already closed session does nothing.
	 * @param session the session to close
	 * @throws nIllegalArgumentException if the session is null
	 */
	public static void close(nSession session) throws nIllegalArgumentException
	{
		if (session == null)
		{
			throw new nIllegalArgumentException("Null nSession supplied");
		}
		// The session leaves the record before mainClose, so it is dropped even if mainClose
		// throws.
		synchronized (sSessions)
		{
			sSessions.remove(session);
		}
		session.mainClose();
	}

	/**
	 * Records a session created by this factory or a subclass, so that it is known until closed.
	 * @param session the new session
	 * @return the same session
	 */
	protected static <T extends nSession> T recordSession(T session)
	{
		// The set from newSetFromMap over an IdentityHashMap is not thread-safe, so every access
		// locks the set itself.
		synchronized (sSessions)
		{
			sSessions.add(session);
		}
		return session;
	}
}
