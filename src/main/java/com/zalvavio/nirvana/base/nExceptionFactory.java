/*
 * Defines the numeric exception ids carried by exception events and turns an id plus a message
 * into either a typed client exception or a prefixed error string. getException and
 * getErrorMessage switch on the same constants but cover different subsets of them, and each falls
 * back to a generic result for ids it does not list. nExceptionEventProcessor compares event
 * exception ids with number literals equal to these constants, so a value changed here must change
 * there too. That processor also calls both methods here, to build the exceptions it wraps and the
 * messages it prefixes.
 */
package com.zalvavio.nirvana.base;

import com.zalvavio.nirvana.client.nBaseClientException;
import com.zalvavio.nirvana.client.nChannelAlreadyExistsException;
import com.zalvavio.nirvana.client.nChannelAlreadySubscribedException;
import com.zalvavio.nirvana.client.nChannelNotFoundException;
import com.zalvavio.nirvana.client.nDuplicateJoinException;
import com.zalvavio.nirvana.client.nExceededLimitException;
import com.zalvavio.nirvana.client.nIllegalArgumentException;
import com.zalvavio.nirvana.client.nIllegalChannelMode;
import com.zalvavio.nirvana.client.nIllegalStateException;
import com.zalvavio.nirvana.client.nMaxBufferSizeExceededException;
import com.zalvavio.nirvana.client.nNameAlreadyBoundException;
import com.zalvavio.nirvana.client.nNameDoesNotExistException;
import com.zalvavio.nirvana.client.nNameSpaceConflictException;
import com.zalvavio.nirvana.client.nPublishPausedException;
import com.zalvavio.nirvana.client.nRealmAlreadyBoundException;
import com.zalvavio.nirvana.client.nRealmInUseException;
import com.zalvavio.nirvana.client.nRealmNotFoundException;
import com.zalvavio.nirvana.client.nRealmUnreachableException;
import com.zalvavio.nirvana.client.nSecurityException;
import com.zalvavio.nirvana.client.nSelectorParserException;
import com.zalvavio.nirvana.client.nSessionPausedException;
import com.zalvavio.nirvana.client.nStoreDeletedException;
import com.zalvavio.nirvana.client.nTransactionNoSuchTXIDException;
import com.zalvavio.nirvana.client.nUnknownRemoteRealmException;
import com.zalvavio.nirvana.client.nUserNotSubscribedException;

/**
 * Holds only constants and static methods and caches nothing, so each call builds a fresh
 * exception or string.
 */
public class nExceptionFactory
{
	/**
	 * Values are compared directly with nExceptionEvent.getExceptionId(); unknown is -1 and the
	 * rest run from 0 to 39 with no gaps, each used once.
	 */
	public static final int unknown = -1;
	public static final int nChannelNotFound = 0;
	public static final int nUnknownRealm = 1;
	public static final int nChannelAlreadyExists = 2;
	public static final int nRealmAlreadyBound = 3;
	public static final int nRealmNotReachable = 4;
	public static final int nRealmNotFound = 5;
	public static final int nUserAlreadySubscribed = 6;
	public static final int nSelectorParser = 7;
	public static final int nUserNotSubscribed = 8;
	public static final int nExceededLimit = 9;
	public static final int nTransactionNoSuchTXID = 10;
	public static final int nNameSpaceConflict = 11;
	public static final int nDuplicateJoin = 12;
	public static final int nNamedBound = 13;
	public static final int nNameDoesNotExist = 14;
	public static final int nSchedulerGrammer = 15;
	public static final int nRealmInUse = 16;
	public static final int nClusterNotReady = 17;
	public static final int nIllegalChanMode = 18;
	public static final int disconnected = 19;
	public static final int reconnected = 20;
	public static final int tryAgain = 21;
	public static final int nIllegalArgument = 22;
	public static final int sessionPaused = 23;
	public static final int sessionNotConnected = 24;
	public static final int nSecurity = 25;
	public static final int nUnexpected = 26;
	public static final int nRequestTimedOut = 27;
	public static final int nSessionAlreadyInitialised = 28;
	public static final int nIllegalState = 29;
	public static final int nTransaction = 30;
	public static final int nTransactionIncomplete = 31;
	public static final int nDataGroupDeleted = 32;
	public static final int nDataGroupReadOnly = 33;
	public static final int nZoneAlreadyExistsException = 34;
	public static final int nZoneDoesNotExistException = 35;
	public static final int nMaxBufferSizeExceeded = 36;
	public static final int nPermissionsException = 37;
	public static final int nStoreDeletedException = 38;
	/**
	 * The highest id; a new id added after it needs a case in both switches below, or it gets the
	 * generic fallbacks.
	 */
	public static final int nPublishPaused =39;

	/**
	 * Returns a new exception rather than throwing it, and passes the message through unchanged
	 * with no prefix. Ids not listed fall through to nBaseClientException: -1, 15, 19 to 21, 24 to
	 * 28, and 30 to 35. So sessionNotConnected (24), nSecurity (25) and nRequestTimedOut (27) come
	 * back as the base type, not their own types.
	 */
	public static nBaseClientException getException(int errorId, String prettyErrorMessage)
	{
		switch (errorId)
		{
			case nChannelNotFound:
				return new nChannelNotFoundException(prettyErrorMessage);
			case nUnknownRealm:
				return new nUnknownRemoteRealmException(prettyErrorMessage);
			case nChannelAlreadyExists:
				return new nChannelAlreadyExistsException(prettyErrorMessage);
			case nRealmAlreadyBound:
				return new nRealmAlreadyBoundException(prettyErrorMessage);
			case nRealmNotReachable:
				return new nRealmUnreachableException(prettyErrorMessage);
			case nRealmNotFound:
				return new nRealmNotFoundException(prettyErrorMessage);
			case nUserAlreadySubscribed:
				return new nChannelAlreadySubscribedException(prettyErrorMessage);
			case nSelectorParser:
				return new nSelectorParserException(prettyErrorMessage);
			case nUserNotSubscribed:
				return new nUserNotSubscribedException(prettyErrorMessage);
			case nExceededLimit:
				return new nExceededLimitException(prettyErrorMessage);
			case nTransactionNoSuchTXID:
				return new nTransactionNoSuchTXIDException(prettyErrorMessage);
			case nNameSpaceConflict:
				return new nNameSpaceConflictException(prettyErrorMessage);
			case nDuplicateJoin:
				return new nDuplicateJoinException(prettyErrorMessage);
			case nNamedBound:
				return new nNameAlreadyBoundException(prettyErrorMessage);
			case nNameDoesNotExist:
				return new nNameDoesNotExistException(prettyErrorMessage);
			case nRealmInUse:
				return new nRealmInUseException(prettyErrorMessage);
			// Ids 17 and 37 both build nSecurityException, so callers cannot tell them apart by
			// type; only the prefixes from getErrorMessage differ.
			case nClusterNotReady:
				return new nSecurityException(prettyErrorMessage);// ClusterNotReadyException
			case nIllegalChanMode:
				return new nIllegalChannelMode(prettyErrorMessage);
			case nIllegalArgument:
				return new nIllegalArgumentException(prettyErrorMessage);
			// sessionPaused (23) gets its own type here but only the generic prefix from
			// getErrorMessage.
			case sessionPaused:
				return new nSessionPausedException(prettyErrorMessage);
			case nIllegalState:
				return new nIllegalStateException(prettyErrorMessage);
			// nMaxBufferSizeExceeded (36) likewise has a typed exception here but no label in
			// getErrorMessage.
			case nMaxBufferSizeExceeded:
				return new nMaxBufferSizeExceededException(prettyErrorMessage);
			case nPermissionsException:
				return new nSecurityException(prettyErrorMessage);
			case nStoreDeletedException:
				return new nStoreDeletedException(prettyErrorMessage,null);
			case nPublishPaused:
				return new nPublishPausedException(prettyErrorMessage);
		}
		return new nBaseClientException(prettyErrorMessage);
	}

	/**
	 * Builds the id's label followed by the given message. Ids without a label, such as
	 * sessionPaused (23), get the generic "Error: " prefix, so id 23 with "x" gives "Error: x". A
	 * null message is appended as the text "null" by StringBuilder.
	 */
	public static String getErrorMessage(int errorId, String nConnectionLostEventMessage)
	{
		switch (errorId)
		{
			// Ids 0, 2, 6 and 18 produce labels that say Store; id 0 with "a" gives "Store Not
			// Found Error: a".
			case nChannelNotFound:
				return new StringBuilder().append("Store Not Found Error: ").append(nConnectionLostEventMessage).toString();
			case nUnknownRealm:
				return new StringBuilder().append("Unknown Remote Realm Error: ").append(nConnectionLostEventMessage)
						.toString();
			case nChannelAlreadyExists:
				return new StringBuilder().append("Store Already Exists Error: ").append(nConnectionLostEventMessage)
						.toString();

			case nRealmAlreadyBound:
				return new StringBuilder().append("Realm Already Bound Error: ").append(nConnectionLostEventMessage)
						.toString();
			case nRealmNotReachable:
				return new StringBuilder().append("Realm Unreachable Error: ").append(nConnectionLostEventMessage)
						.toString();
			case nRealmNotFound:
				return new StringBuilder().append("Realm Not Found Error: ").append(nConnectionLostEventMessage)
						.toString();
			case nUserAlreadySubscribed:
				return new StringBuilder().append("Store Already Subscribed Error: ").append(nConnectionLostEventMessage)
						.toString();
			case nSelectorParser:
				return new StringBuilder().append("Selector Parser Error: ").append(nConnectionLostEventMessage)
						.toString();
			case nUserNotSubscribed:
				return new StringBuilder().append("User Not Subscribed Error: ").append(nConnectionLostEventMessage)
						.toString();
			case nExceededLimit:
				return new StringBuilder().append("Exceeded Limit Error: ").append(nConnectionLostEventMessage)
						.toString();
			case nTransactionNoSuchTXID:
				return new StringBuilder().append("No such Transaction ID Error: ").append(nConnectionLostEventMessage)
						.toString();
			case nNameSpaceConflict:
				return new StringBuilder().append("Namespace Conflict Error: ").append(nConnectionLostEventMessage)
						.toString();
			case nDuplicateJoin:
				return new StringBuilder().append("Duplicate Join Error: ").append(nConnectionLostEventMessage)
						.toString();
			case nNamedBound:
				return new StringBuilder().append("Name Already Bound Error: ").append(nConnectionLostEventMessage)
						.toString();
			case nNameDoesNotExist:
				return new StringBuilder().append("Name Does Not Exist Error: ").append(nConnectionLostEventMessage)
						.toString();
			case nRealmInUse:
				return new StringBuilder().append("Realm in Use Error: ").append(nConnectionLostEventMessage)
						.toString();
			// nExceptionEventProcessor uses this label for id 17, which it throws as
			// nSecurityException.
			case nClusterNotReady:
				return new StringBuilder().append("Cluster Not Ready Error: ").append(nConnectionLostEventMessage)
						.toString();
			case nIllegalChanMode:
				return new StringBuilder().append("Illegal Store Mode Error: ").append(nConnectionLostEventMessage)
						.toString();
			case nIllegalArgument:
				return new StringBuilder().append("Illegal Argument Error: ").append(nConnectionLostEventMessage)
						.toString();
			// The only label that does not end in "Error: "; nExceptionEventProcessor puts this
			// text into the nSecurityException it throws for id 37.
			case nPermissionsException:
				return new StringBuilder().append("Error occurred while setting permissions for the following subjects: ")
						.append(nConnectionLostEventMessage).toString();

			case nIllegalState:
				return new StringBuilder().append("Illegal State Error: ").append(nConnectionLostEventMessage)
						.toString();
			case nStoreDeletedException:
				return new StringBuilder().append("Store Has been deleted: ").append(nConnectionLostEventMessage)
						.toString();
			case nPublishPaused:
				return new StringBuilder().append("Server publishing paused: ").append(nConnectionLostEventMessage)
						.toString();		
		}
		// The switch has no default, so every unlisted id, including -1, 23 and 36, falls through
		// to this line.
		return new StringBuilder().append("Error: ").append(nConnectionLostEventMessage).toString();
	}
}
