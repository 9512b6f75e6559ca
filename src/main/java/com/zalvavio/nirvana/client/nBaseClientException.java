package com.zalvavio.nirvana.client;

/** 
 * Base class for client level exceptions.
 * Do NOT instantiate this directly, this class should be used as a ROOT for
 * other custom exceptions only
 * 
 */
public class nBaseClientException extends Exception
{
	/**
	 * Every error code below is this prefix plus a suffix. For example, unknown is "UM_unknown".
	 * Changing the prefix changes every code that callers compare against.
	 */
	private static String getPrefix()
	{
		return ("UM_");
	}
	
	public static final String unknown = getPrefix()+"unknown";
	public static final String nChannelNotFound = getPrefix()+"channelNotFound";
	public static final String nUnknownRealm = getPrefix()+"unknownRealm";
	public static final String nChannelAlreadyExists = getPrefix()+"channelAlreadyExists";
	public static final String nRealmAlreadyBound = getPrefix()+"realmAlreadyBound";
	public static final String nRealmNotReachable = getPrefix()+"realmNotReachable";
	public static final String nRealmNotFound = getPrefix()+"realmNotFound";
	public static final String nUserAlreadySubscribed = getPrefix()+"userAlreadySubscribed";
	public static final String nSelectorParser = getPrefix()+"selectorParserError";
	public static final String nUserNotSubscribed = getPrefix()+"userNotSubscribed";
	public static final String nExceededLimit = getPrefix()+"exceededLimit";
	public static final String nTransactionNoSuchTXID = getPrefix()+"noSuchTransaction";
	public static final String nNameSpaceConflict = getPrefix()+"namespaceConflict";
	public static final String nDuplicateJoin = getPrefix()+"duplicateJoin";
	public static final String nNamedBound = getPrefix()+"nameAlreadyBound";
	public static final String nNameDoesNotExist = getPrefix()+"namedDoesNotExist";
	public static final String nSchedulerGrammer = getPrefix()+"schedulerGrammarError";
	public static final String nRealmInUse = getPrefix()+"realmInUse";
	public static final String nClusterNotReady = getPrefix()+"clusterNotReady";
	public static final String nIllegalChanMode = getPrefix()+"illegalChannelMode";
	public static final String disconnected = getPrefix()+"disconnected";
	public static final String reconnected = getPrefix()+"reconnected";
	public static final String tryAgain = getPrefix()+"tryAgain";
	public static final String nIllegalArgument = getPrefix()+"illegalArgument";
	public static final String sessionPaused = getPrefix()+"sessionPaused";
	public static final String sessionNotConnected = getPrefix()+"sessionNotConnected";

	public static final String nSecurity = getPrefix()+"securityException";
	public static final String nUnexpected = getPrefix()+"unexpectedResponse";
	public static final String nRequestTimedOut = getPrefix()+"requestTimedOut";
	public static final String nSessionAlreadyInitialised = getPrefix()+"sessionAlreadyInitialised";
	public static final String nIllegalState = getPrefix()+"illegalState";
	public static final String nTransaction = getPrefix() + "transactionError";
	public static final String nTransactionIncomplete = getPrefix()+"transactionIncomplete";

    public static final String nDataGroupDeleted = getPrefix()+"dataGroupDeleted";
    public static final String nDataGroupReadOnly = getPrefix()+"dataGroupReadOnly";
    public static final String nMaxBufferSizeExceeded = getPrefix() + "maxBufferSizeExceeded";
    public static final String nStoreDeleted = getPrefix() + "storeDeleted";
	public static final String nPublishPaused = getPrefix()+"publishPaused";
	/**
	 * ID and error code are fixed at construction. Each constructor must set both.
	 */
	private final int ID;
	private final String errorCode;
	
	/**
	 * Create a custom baseClientException
	 * @param msg the message that should be associated with this exception
	 */
	public nBaseClientException(String msg)
	{
		super(msg);
		// A message-only exception carries ID -1 and the unknown code, meaning no specific error
		// is attached.
		ID = -1;
		errorCode = unknown;
	}
	/**
	 * Creates a custom BaseClientException
	 * @param msg the message that should be associated with this exception
	 * @param id the id of this exception
	 * @param errorCode the error code of this exception
	 */
	public nBaseClientException(String msg, int id, String errorCode )
	{
		super(msg);
		ID = id;
		this.errorCode = errorCode;
	}
	/**
	 * Same as the three-argument form, but keeps the cause so its stack trace is reported with
	 * this exception.
	 */
	public nBaseClientException(String msg,int ID, String errorCode, Throwable thrown)
	{
		super(msg, thrown);
		this.ID = ID;
		this.errorCode = errorCode;
	}
	/**
	 * Returns the id of this exception
	 * @return the ID of this exception
	 */
	public int getID()
	{
		return ID;
	}
	/**
	 * Returns the unique error code of this exception
	 * @return the error code of this exception
	 */
	public final String getErrorCode()
	{
		return errorCode;
	}
}
