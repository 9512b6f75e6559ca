/*
 * Refusing redirect manager. Each of the six redirection operations throws
 * nIllegalArgumentException with the same message and does no work, whatever arguments it gets,
 * and close does nothing. No state is kept, so every call gives the same result in any order.
 */
package com.zalvavio.nirvana.base.clientimpl.multiconnection;

import com.zalvavio.nirvana.base.clientimpl.nRedirectManager;

import com.zalvavio.nirvana.base.events.nRedirection;
import com.zalvavio.nirvana.client.nChannel;
import com.zalvavio.nirvana.client.nChannelAlreadyExistsException;
import com.zalvavio.nirvana.client.nChannelAttributes;
import com.zalvavio.nirvana.client.nChannelNotFoundException;
import com.zalvavio.nirvana.client.nIllegalArgumentException;
import com.zalvavio.nirvana.client.nIllegalChannelMode;
import com.zalvavio.nirvana.client.nNameSpaceConflictException;
import com.zalvavio.nirvana.client.nQueue;
import com.zalvavio.nirvana.client.nRealm;
import com.zalvavio.nirvana.client.nRealmAlreadyBoundException;
import com.zalvavio.nirvana.client.nRealmNotFoundException;
import com.zalvavio.nirvana.client.nRealmUnreachableException;
import com.zalvavio.nirvana.client.nRequestTimedOutException;
import com.zalvavio.nirvana.client.nSecurityException;
import com.zalvavio.nirvana.client.nSessionNotConnectedException;
import com.zalvavio.nirvana.client.nSessionPausedException;
import com.zalvavio.nirvana.client.nUnexpectedResponseException;
import com.zalvavio.nirvana.client.nUnknownRemoteRealmException;

/**
 * Redirections are not followed on a multi connection session: each inner session connects to
 * its own realm, so a store that lives on another realm is refused.
 */
class nRedirectManagerImpl implements nRedirectManager
{
	/**
	 * One message for every operation. The exception type is the generic argument error, so only
	 * the text tells the caller that redirection is the cause.
	 */
	private static final String NOT_SUPPORTED = "Redirection to another realm is not supported on a horizontal scalability session";

	@Override
	public nChannel getChannel(nChannelAttributes aAtt, nRedirection aRedirection, long aTimeout) throws nSessionNotConnectedException, nUnknownRemoteRealmException, nSecurityException, nChannelAlreadyExistsException, nIllegalArgumentException, nRequestTimedOutException, nSessionPausedException, nUnexpectedResponseException
	{
		// Thrown before the attributes, redirection or timeout are read, so null arguments give
		// the same error.
		throw new nIllegalArgumentException(NOT_SUPPORTED);
	}

	@Override
	public nChannel getChannel(nChannelAttributes aAtt, nRedirection aRedirection) throws nSessionPausedException, nRequestTimedOutException, nUnknownRemoteRealmException, nIllegalArgumentException, nSessionNotConnectedException, nIllegalChannelMode, nUnexpectedResponseException, nChannelNotFoundException, nSecurityException
	{
		// The lookup form is refused the same way, so a redirection never yields a channel on this
		// session.
		throw new nIllegalArgumentException(NOT_SUPPORTED);
	}

	@Override
	public nQueue getOrCreateQueue(nChannelAttributes aAtt, nRedirection aRedirection) throws nSessionNotConnectedException, nUnknownRemoteRealmException, nSecurityException, nChannelAlreadyExistsException, nIllegalArgumentException, nRequestTimedOutException, nSessionPausedException, nUnexpectedResponseException
	{
		// Queue creation is refused as well, so none of the other declared exceptions, such as
		// nChannelAlreadyExistsException, are thrown here.
		throw new nIllegalArgumentException(NOT_SUPPORTED);
	}

	@Override
	public nQueue getQueue(nChannelAttributes aAtt, nRedirection aRedirection) throws nSessionNotConnectedException, nUnknownRemoteRealmException, nSecurityException, nIllegalArgumentException, nRequestTimedOutException, nSessionPausedException, nUnexpectedResponseException, nChannelNotFoundException, nIllegalChannelMode
	{
		// Queue lookup is refused as well, and no session to the named realm is opened.
		throw new nIllegalArgumentException(NOT_SUPPORTED);
	}

	@Override
	public void processRealmRedirect(nRedirection aRedirection, nRealm aRealm) throws nIllegalArgumentException, nRealmNotFoundException, nRealmUnreachableException, nSessionPausedException, nNameSpaceConflictException, nSessionNotConnectedException, nRequestTimedOutException, nUnexpectedResponseException, nRealmAlreadyBoundException, nSecurityException
	{
		// The realm is not added, and the caller's nRealm is left untouched.
		throw new nIllegalArgumentException(NOT_SUPPORTED);
	}

	@Override
	public void deleteStore(nChannelAttributes aAtt, nRedirection aTo) throws nChannelNotFoundException, nUnknownRemoteRealmException, nSessionPausedException, nSessionNotConnectedException, nSecurityException, nRequestTimedOutException, nIllegalArgumentException, nUnexpectedResponseException
	{
		// The store on the other realm is not deleted, and no request is sent.
		throw new nIllegalArgumentException(NOT_SUPPORTED);
	}

	/**
	 * Can be called any number of times, before or after the other methods, with no effect.
	 */
	@Override
	public void close()
	{
		// No sessions are opened for redirections, so there is nothing to close.
	}
}
