package com.zalvavio.nirvana.base.clientimpl;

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
 * Follows an nRedirection reply: the store lives on another realm, so the request is made again
 * through a session to that realm.
 */
public interface nRedirectManager
{
	/** Creates the channel on the realm the redirection names, resynching from aTimeout. */
	nChannel getChannel(nChannelAttributes aAtt, nRedirection aRedirection, long aTimeout) throws nSessionNotConnectedException,
			nUnknownRemoteRealmException, nSecurityException, nChannelAlreadyExistsException, nIllegalArgumentException,
			nRequestTimedOutException, nSessionPausedException, nUnexpectedResponseException;

	/** Finds the channel on the realm the redirection names. */
	nChannel getChannel(nChannelAttributes aAtt, nRedirection aRedirection) throws nSessionPausedException, nRequestTimedOutException,
			nUnknownRemoteRealmException, nIllegalArgumentException, nSessionNotConnectedException, nIllegalChannelMode,
			nUnexpectedResponseException, nChannelNotFoundException, nSecurityException;

	/** Creates the queue on the realm the redirection names. */
	nQueue getOrCreateQueue(nChannelAttributes aAtt, nRedirection aRedirection) throws nSessionNotConnectedException,
			nUnknownRemoteRealmException, nSecurityException, nChannelAlreadyExistsException, nIllegalArgumentException,
			nRequestTimedOutException, nSessionPausedException, nUnexpectedResponseException;

	/** Finds the queue on the realm the redirection names. */
	nQueue getQueue(nChannelAttributes aAtt, nRedirection aRedirection) throws nSessionNotConnectedException, nUnknownRemoteRealmException,
			nSecurityException, nIllegalArgumentException, nRequestTimedOutException, nSessionPausedException, nUnexpectedResponseException,
			nChannelNotFoundException, nIllegalChannelMode;

	/** Adds the realm through a session to the realm the redirection names. */
	void processRealmRedirect(nRedirection aRedirection, nRealm aRealm) throws nIllegalArgumentException, nRealmNotFoundException,
			nRealmUnreachableException, nSessionPausedException, nNameSpaceConflictException, nSessionNotConnectedException,
			nRequestTimedOutException, nUnexpectedResponseException, nRealmAlreadyBoundException, nSecurityException;

	/** Deletes the store on the realm the redirection names. */
	void deleteStore(nChannelAttributes aAtt, nRedirection aTo) throws nChannelNotFoundException, nUnknownRemoteRealmException,
			nSessionPausedException, nSessionNotConnectedException, nSecurityException, nRequestTimedOutException, nIllegalArgumentException,
			nUnexpectedResponseException;

	/** Closes the sessions opened to follow redirections. */
	void close();
}
