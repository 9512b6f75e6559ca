package com.zalvavio.nirvana.nAdminAPI;

import com.zalvavio.foundation.base.fEventDictionary;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Enterprise messaging server audit event.
 */
public class nAuditEvent
{
	/**
	 *The realm this operation applies to
	 */
	public static final int sRealm		= 0;
	/**
	 * The channel the operation applies to
	 */
	public static final int sChannel	= 1;
	/**
	 * The queue the operation applies to
	 */
	public static final int sQueue		= 2;
	/**
	 * The service the operation applies to
	 */
	@Deprecated
	public static final int sService	= 3; // DEPRECATED
	/**
	 * This operation grants join privileges on an interface
	 */
	public static final int sJoin		= 4;
	/**
	 * The realm ACL was modified
	 */
	public static final int sRealmACL	= 5;
	/**
	 * The queue ACL was modified
	 */
	public static final int sQueueACL	= 6;
	/**
	 * The channel ACL was modified
	 */
	public static final int sChanACL	= 7;
	/**
	 * The service ACL was modified - DEPRECATED
	 */
	@Deprecated
	public static final int sServiceACL	= 8; // DEPRECATED
	/**
	 * Successfull access to the realm
	 */
	public static final int sRealmSuccess 	= 9;
	/**
	 * Failed access to the realm
	 */
	public static final int sRealmFailure 	= 10;
	/**
	 * Successfull Access to the channel
	 */
	public static final int sChannelSuccess	= 11;
	/**
	 * Failed access to the channel
	 */
	public static final int sChannelFailure	= 12;
	/**
	 * Successfull access to the queue
	 */
	public static final int sQueueSuccess	= 13;
	/**
	 * Failed access to the queue
	 */
	public static final int sQueueFailure	= 14;
	/**
	 * Successfull access to the service - Deprecated
	 */
	@Deprecated
	public static final int sServiceSuccess	= 15; // DEPRECATED
	/**
	 * Failed access to the service - Deprecated
	 */
	@Deprecated
	public static final int sServiceFailure	= 16;
	/**
	 * Successfull iterface join operation was performed	
	 */
	public static final int sJoinSuccess	= 17;
	/**
	 * Unsuccessfull iterface join operation was performed
	 */
	public static final int sJoinFailure	= 18;
	/**
	 * The operation was performet on an interface
	 */
	public static final int sInterface	= 19;
	/**
	 * The operation was performet on a group
	 */
	public static final int sGroup		= 20;
	/**
	 * The operation was performet on the group members
	 */
	public static final int sGroupMembers	= 21;
	/**
	 * The operation was performet on the data groups
	 */
	public static final int sDataGroup	= 22;
	/**
	 * The operation was unsuccessfull performed on the data group
	 */
	public static final int sDataGroupFailure	= 23;
        /*
         * Data streaming
         */
        /**
         * A number of data streams have been closed due to insufficient data streaming memory.
         */
        public static final int sDataStream	= 24;

        /*
         * Snoop streaming
         */
        /**
         * A number of snoop streams have been closed due to insufficient data streaming memory.
         */
        public static final int sSnoopStream	= 25;

	/**
	 * Object Modified.
	 */
	public static final int sModify 	= 0;
	/**
	 * Object Deleted.
	 */
	public static final int sDelete 	= 1;
	/**
	 * Object Changed.
	 */
	public static final int sChange 	= 2;
	/**
	 * Object was Accessed.
	 */
	public static final int sAccess 	= 3;
	/**
	 * Interface was started.
	 */
	public static final int sStart	= 4;
	/**
	 * Interface was stopped.
	 */
	public static final int sStop	= 5;
	/**
	 * Object was added to interface.
	 */
	public static final int sAdd	= 6;
	/**
	 * Object was removed from interface.
	 */
	public static final int sRemove	= 7;
	/**
	 * An Enterprise messaging server was removed from a group.
	 */
	public static int sServerRemove = 8;
	
	/**
	 * Dictionary keys are byte arrays; each is encoded once here so every lookup reuses the same
	 * key bytes.
	 */
	private static final byte[] TS 	   	= "TS".getBytes();
	private static final byte[] TSB 	 	= "TSB".getBytes();
	private static final byte[] SUB 	   	= "SUB".getBytes();
	private static final byte[] OBJ 	   	= "OBJ".getBytes();
	private static final byte[] TYPE	   	= "TYPE".getBytes();
	private static final byte[] OP      	= "OP".getBytes();
	private static final byte[] OLD	   	= "OLD".getBytes();
	private static final byte[] NEW	   	= "NEW".getBytes();

  	/**
  	 * Indexed directly by the object type constants, so the order must match sREALM=0 through
  	 * sSnoopStream=25; deprecated service slots hold empty strings to keep later indices aligned.
  	 */
  	private static final String []objectStrings = new String[] { "REALM",
  												 "CHANNEL",
  												 "QUEUE",
  												 "",
  												 "JOIN",
  												 "REALMACL",
  												 "QUEUEACL",
  												 "CHANACL",
  												 "",
  												 "REALM-SUCCESS",
  												 "REALM-FAILURE",
  												 "CHANNEL-SUCCESS",
  												 "CHANNEL-FAILURE",
  												 "QUEUE-SUCCESS",
  												 "QUEUE-FAILURE",
  												 "",
  												 "",
  												 "JOIN-SUCCESS",
  												 "JOIN-FAILURE",
  												 "INTERFACE",
  												 "GROUPS",
  												 "GROUP-MEMBERS",
  												 "DATA-GROUPS",
  												 "DATA-GROUPS-FAILURE",
                                                                                                 "DATA-STREAM",
                                                                                                 "SNOOP-STREAM"};

	/**
	 * Indexed directly by the operation constants sModify=0 through sServerRemove=8, so a new
	 * operation constant needs a string appended at the same index.
	 */
	private static final String [] operationStrings = new String [] { "CREATE",
													"DELETE",
													"MODIFY",
													"ACCESS",
													"START",
													"STOP",
													"ADD",
													"REMOVE",
													"SERVER-REMOVE"};
    
    /**
     * A SimpleDateFormat instance holds mutable parse state and is shared by every event, so
     * getTimestampDate holds its lock while parsing.
     */
    private static final SimpleDateFormat sdf = new SimpleDateFormat();


	protected fEventDictionary myDictionary;
/**
 * Returns the process name that performed the operation
 * @return The subject
 */
public String getSubject()
{
	return myDictionary.getString(SUB);
}
/**
 * Returns the time stamp that this operation occured.
 * This string representation is used for historical reasons.
 * 
 * @return The time stamp for this event
 */
public String getTimestamp()
{
	return myDictionary.getString(TS);
}
/**
 * Returns the time stamp as a Date object.
 * @return The Date obect representing the timestamp.
 */
public Date getTimestampDate()
{ 
	// The binary TSB timestamp is preferred; the text TS form is parsed only when TSB is absent.
	if ( myDictionary.containsKey("TSB") )
		return new Date(myDictionary.getLong(TSB));
	else
	{ 
		try
		{
			// Any parse failure, including an unexpected text layout, makes this method return
			// null rather than throw.
			synchronized (sdf) { return sdf.parse(myDictionary.getString(TS)); }
		}
		catch (Exception ex) { return null; }
	}
}
/**
 * Returns the object name to which this operation applies. (unless its a group operation)
 * @return The object name
 */
public String getObjectName()
{
	return myDictionary.getString(OBJ);
}
/**
 * Returns the object Type this operation applies to (Channel, Queue, Realm, etc...)
 * @see nAuditEvent
 * @return The object type this operation applies to
 */
public int getObjectType() 
{
	return myDictionary.getInt(TYPE);
}
/**
 * Returns the operation constant the specified operation.
 * @see nAuditEvent
 * @return The operation performed
 */
public int getOperation() 
{
	return myDictionary.getInt(OP);
}
/**
 * Returns te old value of attribute being changed.
 * At the moment anly ACL changes report old values.
 * This will return null for connection based results
 * @return The old value.
 */
public nACLEntry getOldValue()
{
	nACLEntry entry;	
	// Only ACL object types carry permission values; every other type returns null before OLD is
	// read.
	switch (myDictionary.getInt(TYPE))
	{
	case sRealmACL: 
		entry = new nRealmACLEntry();
		break;
	case sQueueACL: 
	// Queue and channel ACL changes share the channel entry type, so both are decoded with the
	// channel permission bits.
	case sChanACL: 
		entry = new nChannelACLEntry();
		break;
		default:
			return null;
	}
	entry.setPermissions(myDictionary.getLong(OLD));				
	return entry;
}
/**
 * Returns the new value for the modified objects attribute.
 * At the moment anly ACL changes report new values.
 * @return The new attribute value.
 */
public nACLEntry getNewValue()
{
	nACLEntry entry;	
	// Mirrors getOldValue, reading NEW instead of OLD; both switches must list the same types.
	switch (myDictionary.getInt(TYPE))
	{
	case sRealmACL: 
		entry = new nRealmACLEntry();
		break;
	case sQueueACL: 
	case sChanACL: 
		entry = new nChannelACLEntry();
		break;
		default:
			return null;
	}
	entry.setPermissions(myDictionary.getLong(NEW));				
	return entry;
}
/**
 * Gets the object type string.
 * @return The object type
 */
public String getObjectString()
{
	// A type outside 0 to 25 throws ArrayIndexOutOfBoundsException; deprecated types give an empty
	// string.
	return objectStrings[myDictionary.getInt(TYPE)];
}
/**
 * Gets the operation string
 * @return The operation
 */
public String getOperationString()
{
	// An operation outside 0 to 8 throws ArrayIndexOutOfBoundsException.
	return operationStrings[myDictionary.getInt(OP)];
}
/**
 * Constructs the object.
 */
protected nAuditEvent()
{
	// An empty dictionary makes the getters return whatever fEventDictionary gives for missing
	// keys.
	myDictionary = new fEventDictionary();
}
/**
 * Constructs the object.
 * @param aDic The dictionary that holds the constants
 */
protected nAuditEvent( fEventDictionary aDic )
{
	myDictionary = aDic;
}
}
