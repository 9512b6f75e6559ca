/*
 * Turns response events into typed client exceptions. Each check inspects one nEvent and, if its
 * event id and exception id match one error case, throws the matching exception; otherwise it
 * returns so the caller can go on using the response. Most checks look only at events with id 75,
 * cast them to nExceptionEvent, and compare getExceptionId() with a literal that equals a constant
 * in nExceptionFactory, passing the event's message on as the exception text. A caller chains the
 * checks it cares about before reading a reply, and checkCommonExceptions bundles the usual set.
 * The two unexpected-response methods end such a chain by throwing for whatever no earlier check
 * claimed.
 */
package com.zalvavio.nirvana.base;

import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nExceptionEvent;
import com.zalvavio.nirvana.base.events.nSecurity;
import com.zalvavio.nirvana.client.nBaseClientException;
import com.zalvavio.nirvana.client.nChannelAlreadyExistsException;
import com.zalvavio.nirvana.client.nChannelAlreadySubscribedException;
import com.zalvavio.nirvana.client.nChannelNotFoundException;
import com.zalvavio.nirvana.client.nDuplicateJoinException;
import com.zalvavio.nirvana.client.nExceededLimitException;
import com.zalvavio.nirvana.client.nIllegalArgumentException;
import com.zalvavio.nirvana.client.nIllegalStateException;
import com.zalvavio.nirvana.client.nNameAlreadyBoundException;
import com.zalvavio.nirvana.client.nNameDoesNotExistException;
import com.zalvavio.nirvana.client.nNameSpaceConflictException;
import com.zalvavio.nirvana.client.nPublishPausedException;
import com.zalvavio.nirvana.client.nRealmAlreadyBoundException;
import com.zalvavio.nirvana.client.nRealmInUseException;
import com.zalvavio.nirvana.client.nRealmNotFoundException;
import com.zalvavio.nirvana.client.nRealmUnreachableException;
import com.zalvavio.nirvana.client.nRequestTimedOutException;
import com.zalvavio.nirvana.client.nSecurityException;
import com.zalvavio.nirvana.client.nSelectorParserException;
import com.zalvavio.nirvana.client.nSessionNotConnectedException;
import com.zalvavio.nirvana.client.nSessionPausedException;
import com.zalvavio.nirvana.client.nTransactionNoSuchTXIDException;
import com.zalvavio.nirvana.client.nUnexpectedResponseException;
import com.zalvavio.nirvana.client.nUnknownRemoteRealmException;
import com.zalvavio.nirvana.client.nUserNotSubscribedException;

public class nExceptionEventProcessor
{

	/**
	 * Runs five checks in a fixed order and stops at the first one that throws; since each claims
	 * different ids, the order only decides which check is reached first. A null resp passes the
	 * first two checks, but checkSessionPausedException reads resp.getId() without a null guard,
	 * so callers must pass a non-null event.
	 */
	public static void checkCommonExceptions(nEvent resp)
			throws nSessionPausedException, nSessionNotConnectedException,
			nRequestTimedOutException, nChannelNotFoundException,
			nSecurityException
	{
		// Goes first and covers event id 40 plus exception ids 25, 37 and 17.
		nExceptionEventProcessor.checkSecurityException(resp);
		nExceptionEventProcessor.checkChannelNotFound(resp);
		nExceptionEventProcessor.checkSessionPausedException(resp);
		nExceptionEventProcessor.checkSessionNotConnectedException(resp);
		nExceptionEventProcessor.checkRequestTimeoutException(resp);
	}

	public static void checkSecurityException(nEvent resp) throws nSecurityException
	{
		// event id 40 is a security event, 75 an exception event
		if (resp != null)
		{
			// The cast assumes every id-40 event is an nSecurity; its message becomes the
			// exception text unchanged.
			if (resp.getId() == 40)
			{
				nSecurity s = ((nSecurity) resp);
				throw new nSecurityException(s.getMessage());
			}
			if (resp.getId() == 75)
			{
				nExceptionEvent se = (nExceptionEvent) resp;
				// Only exception id 25 is thrown here with the raw message; ids 37 and 17 are
				// handled by the two calls below, which add a prefix.
				if (se.getExceptionId() == nExceptionFactory.nSecurity)
				{
					throw new nSecurityException(se.getMessage());
				}
			}
		}
		// Reached for every event not thrown above, including null, which both helpers ignore.
		// Example: an id-75 event with exception id 17 and message "x" throws
		// nSecurityException("Cluster Not Ready Error: x").
		nExceptionEventProcessor.checkPermissionsException(resp);
		nExceptionEventProcessor.checkClusterNotReady(resp);
	}

	/**
	 * Indicates that the received event is an unexpected response in the
	 * context in which it was received
	 * 
	 * @param resp
	 *            the response received
	 * @param context
	 *            the context associated with the response
	 * @throws nUnexpectedResponseException
	 *             thrown if the response type indicates an unexpected response
	 *             for the context
	 */
	public static void checkUnexpectedExceptionEvent(nEvent resp, String context)
			throws nUnexpectedResponseException
	{
		// A null resp is the only input that returns normally; any other event, whatever its id,
		// throws.
		if (resp != null)
		{
			if (resp.getId() == 75)
			{
				nBaseClientException ex = null;
				// The factory maps the exception id to a typed exception, with
				// nBaseClientException for ids it does not list, and that exception becomes the
				// cause.
				ex = nExceptionFactory.getException(((nExceptionEvent) resp).getExceptionId(),
						((nExceptionEvent) resp).getMessage());

				throw new nUnexpectedResponseException(context, ex);
			}
			else
			{
				// Events other than id 75 give an exception carrying only the context, with no
				// cause.
				throw new nUnexpectedResponseException(context);
			}
		}
	}

	/**
	 * Indicates that the received event is an unexpected response in the
	 * context in which it was received
	 * 
	 * @param resp
	 *            the response received
	 * @param context
	 *            the context associated with the response
	 * @throws nUnexpectedResponseException
	 *             always thrown, carrying the exception of an exception event
	 *             or the response's text
	 */
	public static void checkUnexpectedExceptionEventAppendOrtoString(nEvent resp, String context)
			throws nUnexpectedResponseException
	{
		// Unlike checkUnexpectedExceptionEvent, a null resp still throws, with the context alone
		// as the message.
		if (resp != null && resp.getId() == 75)
		{
			Exception ex = nExceptionFactory.getException(((nExceptionEvent) resp).getExceptionId(),
					((nExceptionEvent) resp).getMessage());
			// The context and the cause's message are joined with no separator, so any spacing
			// must already end the context.
			throw new nUnexpectedResponseException(context + ex.getMessage(), ex);
		}
		// For any other non-null event, its toString() is appended to the context.
		throw new nUnexpectedResponseException(context + (resp != null ? resp.toString() : ""));
	}

	public static void checkChannelNotFound(nEvent resp) throws nChannelNotFoundException
	{
		// Null is ignored here, so checkCommonExceptions can pass a null response through this
		// step.
		if (resp == null)
		{
			return;
		}
		// Events with id 114 are also cast to nExceptionEvent and treated like id 75; exception id
		// 0 in either one gives nChannelNotFoundException.
		if (resp.getId() == 114)
		{
			nExceptionEvent nep = (nExceptionEvent) resp;
			if (nep.getExceptionId() == 0)
			{
				throw new nChannelNotFoundException(nep.getMessage());
			}
		}
		if (resp.getId() == 75)
		{
			nExceptionEvent nep = (nExceptionEvent) resp;
			if (nep.getExceptionId() == 0)
			{
				throw new nChannelNotFoundException(nep.getMessage());
			}
		}
	}

	/**
	 * Same pattern as the checks below: null, non-75 events and other exception ids return with no
	 * effect, and only exception id 1 throws.
	 */
	public static void checkUnknownRemoteRealm(nEvent resp) throws nUnknownRemoteRealmException
	{
		if (resp != null && resp.getId() == 75)
		{
			nExceptionEvent nep = (nExceptionEvent) resp;
			if (nep.getExceptionId() == 1)
			{
				throw new nUnknownRemoteRealmException(nep.getMessage());
			}
		}
	}

	public static void checkChannelAlreadyExists(nEvent resp) throws nChannelAlreadyExistsException
	{
		if (resp != null && resp.getId() == 75)
		{
			nExceptionEvent nep = (nExceptionEvent) resp;
			if (nep.getExceptionId() == 2)
			{
				throw new nChannelAlreadyExistsException(nep.getMessage());
			}
		}
	}

	/**
	 * Has no null guard, unlike its neighbours, so resp must be non-null; exception id 3 throws.
	 */
	public static void checkRealmAlreadyBound(nEvent resp) throws nRealmAlreadyBoundException
	{
		if (resp.getId() == 75)
		{
			nExceptionEvent nep = (nExceptionEvent) resp;
			if (nep.getExceptionId() == 3)
			{
				throw new nRealmAlreadyBoundException(nep.getMessage());
			}
		}
	}

	public static void checkRealmUnreachable(nEvent resp) throws nRealmUnreachableException
	{
		if (resp != null && resp.getId() == 75)
		{
			nExceptionEvent nep = (nExceptionEvent) resp;
			if (nep.getExceptionId() == 4)
			{
				throw new nRealmUnreachableException(nep.getMessage());
			}
		}
	}

	public static void checkRealmNotFound(nEvent resp) throws nRealmNotFoundException
	{
		if (resp != null && resp.getId() == 75)
		{
			nExceptionEvent nep = (nExceptionEvent) resp;
			if (nep.getExceptionId() == 5)
			{
				throw new nRealmNotFoundException(nep.getMessage());
			}
		}
	}

	public static void checkChannelAlreadySubscribed(nEvent resp) throws nChannelAlreadySubscribedException
	{
		if (resp != null && resp.getId() == 75)
		{
			nExceptionEvent nep = (nExceptionEvent) resp;
			if (nep.getExceptionId() == 6)
			{
				throw new nChannelAlreadySubscribedException(nep.getMessage());
			}
		}
	}

	public static void checkSelectorParser(nEvent resp) throws nSelectorParserException
	{
		if (resp != null && resp.getId() == 75)
		{
			nExceptionEvent nep = (nExceptionEvent) resp;
			if (nep.getExceptionId() == 7)
			{
				throw new nSelectorParserException(nep.getMessage());
			}
		}
	}

	/**
	 * Package-private, as is checkExceededLimit, so only code in this package can call it.
	 */
	static void checkUserNotSubscribed(nEvent resp) throws nUserNotSubscribedException
	{
		if (resp != null && resp.getId() == 75)
		{
			nExceptionEvent nep = (nExceptionEvent) resp;
			if (nep.getExceptionId() == 8)
			{
				throw new nUserNotSubscribedException(nep.getMessage());
			}
		}
	}

	static void checkExceededLimit(nEvent resp) throws nExceededLimitException
	{
		if (resp != null && resp.getId() == 75)
		{
			nExceptionEvent nep = (nExceptionEvent) resp;
			if (nep.getExceptionId() == 9)
			{
				throw new nExceededLimitException(nep.getMessage());
			}
		}
	}

	public static void checkTransactionNoSuchTXID(nEvent resp) throws nTransactionNoSuchTXIDException
	{
		if (resp != null && resp.getId() == 75)
		{
			nExceptionEvent nep = (nExceptionEvent) resp;
			if (nep.getExceptionId() == 10)
			{
				throw new nTransactionNoSuchTXIDException(nep.getMessage());
			}
		}
	}

	/**
	 * Exception id 11 surfaces here as nIllegalArgumentException, whose message is the conflict
	 * exception's toString() and whose cause is that exception; checkNameSpaceConflict throws the
	 * conflict type itself.
	 */
	public static void checkNameSpaceConflictThrowIllegal(nEvent resp) throws nIllegalArgumentException
	{
		if (resp != null && resp.getId() == 75)
		{
			nExceptionEvent nep = (nExceptionEvent) resp;
			if (nep.getExceptionId() == 11)
			{
				nNameSpaceConflictException nde = new nNameSpaceConflictException(nep.getMessage());
				throw new nIllegalArgumentException(nde.toString(), nde);
			}
		}
	}

	public static void checkNameSpaceConflict(nEvent resp) throws nNameSpaceConflictException
	{
		if (resp != null && resp.getId() == 75)
		{
			nExceptionEvent nep = (nExceptionEvent) resp;
			if (nep.getExceptionId() == 11)
			{
				throw new nNameSpaceConflictException(nep.getMessage());
			}
		}
	}

	public static void checkDuplicateJoin(nEvent resp) throws nDuplicateJoinException
	{
		if (resp != null && resp.getId() == 75)
		{
			nExceptionEvent nep = (nExceptionEvent) resp;
			if (nep.getExceptionId() == 12)
			{
				throw new nDuplicateJoinException(nep.getMessage());
			}
		}
	}

	public static void checkNameAlreadyBound(nEvent resp) throws nNameAlreadyBoundException
	{
		if (resp != null && resp.getId() == 75)
		{
			nExceptionEvent nep = (nExceptionEvent) resp;
			if (nep.getExceptionId() == 13)
			{
				throw new nNameAlreadyBoundException(nep.getMessage());
			}
		}
	}

	public static void checkNameDoesNotExist(nEvent resp) throws nNameDoesNotExistException
	{
		if (resp != null && resp.getId() == 75)
		{
			nExceptionEvent nep = (nExceptionEvent) resp;
			if (nep.getExceptionId() == 14)
			{
				throw new nNameDoesNotExistException(nep.getMessage());
			}
		}
	}

	public static void checkRealmInUse(nEvent resp) throws nRealmInUseException
	{
		if (resp != null && resp.getId() == 75)
		{
			nExceptionEvent nep = (nExceptionEvent) resp;
			if (nep.getExceptionId() == 16)
			{
				throw new nRealmInUseException(nep.getMessage());
			}
		}
	}

	public static void checkIllegalArgument(nEvent resp) throws nIllegalArgumentException
	{
		if (resp != null && resp.getId() == 75)
		{
			nExceptionEvent nep = (nExceptionEvent) resp;
			if (nep.getExceptionId() == 22)
			{
				throw new nIllegalArgumentException(nep.getMessage());
			}
		}
	}
	
	public static void checkPublishPausedException(nEvent resp) throws nPublishPausedException
	{
		if (resp != null && resp.getId() == 75)
		{
			nExceptionEvent nep = (nExceptionEvent) resp;
			if (nep.getExceptionId() == 39)
			{
				throw new nPublishPausedException(nep.getMessage());
			}
		}
	}

	/**
	 * Private, so reached only through checkSecurityException; exception id 17 is reported as a
	 * security error with the factory's cluster prefix.
	 */
	private static void checkClusterNotReady(nEvent resp) throws nSecurityException
	{
		if (resp != null && resp.getId() == 75)
		{
			nExceptionEvent nep = (nExceptionEvent) resp;
			if (nep.getExceptionId() == 17)
			{
				throw new nSecurityException(nExceptionFactory.getErrorMessage(nExceptionFactory.nClusterNotReady,
						nep.getMessage()));
			}
		}
	}

	/**
	 * Exception id 37 becomes nSecurityException with the permissions prefix; message "a,b" gives
	 * "Error occurred while setting permissions for the following subjects: a,b".
	 */
	private static void checkPermissionsException(nEvent resp) throws nSecurityException
	{
		if (resp != null && resp.getId() == 75)
		{
			nExceptionEvent nep = (nExceptionEvent) resp;
			if (nep.getExceptionId() == 37)
			{
				throw new nSecurityException(nExceptionFactory.getErrorMessage(nExceptionFactory.nPermissionsException,
						nep.getMessage()));
			}
		}
	}

	/**
	 * This check and the three after it call resp.getId() with no null guard, so resp must be
	 * non-null.
	 */
	public static void checkSessionPausedException(nEvent resp) throws nSessionPausedException
	{
		if (resp.getId() == 75)
		{
			nExceptionEvent nee = (nExceptionEvent) resp;
			if (nee.getExceptionId() == 23)
			{
				throw new nSessionPausedException(nee.getMessage());
			}
		}
	}

	public static void checkRequestTimeoutException(nEvent resp) throws nRequestTimedOutException
	{
		if (resp.getId() == 75)
		{
			nExceptionEvent nee = (nExceptionEvent) resp;
			if (nee.getExceptionId() == 27)
			{
				throw new nRequestTimedOutException(nee.getMessage());
			}
		}
	}

	public static void checkSessionNotConnectedException(nEvent resp) throws nSessionNotConnectedException
	{
		if (resp.getId() == 75)
		{
			nExceptionEvent nee = (nExceptionEvent) resp;
			if (nee.getExceptionId() == 24)
			{
				throw new nSessionNotConnectedException(nee.getMessage());
			}
		}
	}

	/**
	 * Not part of checkCommonExceptions, so callers that expect exception id 29 must call it
	 * themselves.
	 */
	public static void checkIllegalStateException(nEvent resp) throws nIllegalStateException
	{
		if (resp.getId() == 75)
		{
			nExceptionEvent nee = (nExceptionEvent) resp;
			if (nee.getExceptionId() == 29)
			{
				throw new nIllegalStateException(nee.getMessage());
			}
		}
	}

}
