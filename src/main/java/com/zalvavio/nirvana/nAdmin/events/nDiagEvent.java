package com.zalvavio.nirvana.nAdmin.events;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;

import java.io.IOException;

/**
 * This is used to request a set of diagnostic information from a remote
 * Datamember
 */
public class nDiagEvent extends nSynchronousAdmin
{
    /**
     * No Value
     */
    public static final int sNoOp = 0;
    /**
     * Runs all diagnostics and returns all of their outputs
     */
    public static final int sAll = 1;
    /**
     * Dumps the current state of all connections
     */
    public static final int sConnection = 2;
    /**
     * Dumps the current performance statistics for the underlying JVM which
     * Datamember is running on
     */
    public static final int sJoins = 3;
    /**
     * Free up any memory not needed by Datamember to assist the Garbage
     * Collector
     */
    public static final int sMemory = 4;
    /**
     * Dumps all information relating to the channels
     */
    public static final int sChannels = 5;
    /**
     * Dumps the current environment based on the supplied Java environment
     * variables
     */
    public static final int sEnvironment = 6;
    /**
     * Dumps all threads that are currently running
     */
    public static final int sThreads = 7;
    /**
     * Multicast status of the current datamember
     */
    public static final int sCluster = 8;
    /**
     * Reset all diagnostic variables
     */
    public static final int sReset = 9;
    /**
     * Dump all threads - including thread stacks - that are currently running
     */
    public static final int sThreadDump = 10;
    /**
     * Dumps the current scheduler state
     */
    public static final int sScheduler = 11;
    /**
     * Free up unncessary memory based on memory available - used to force the
     * garbage collector to release
     */
    public static final int sMemoryClear = 12;
    /**
     * Close socket communications to the Master
     */
    public static final int sCloseMasterConnection = 13;
    /**
     * Close socket communications to the Slave
     */
    public static final int sCloseSlaveConnections = 14;
    /**
     * Prints an output of the data throughput from this datamember
     */
    public static final int sConnectionMonitor = 15;
    /**
     * Tell the log file to Rollover now
     */
    public static final int sRollLogFile = 16;
    /**
     * Send a dump on all channels belonging to a certain datagroup.
     */
    public static final int sDataGroup = 17;
    /**
     * Clean up and re initialise all security objects on this realm.
     */
    public static final int sSecurity = 18;
    /**
     * Used to request a complete copy of the configuration.
     */
    public static final int sDumpConfiguration = 19;
    /**
     * Used to request a complete copy of the specific configuration.
     */
    public static final int sPriorityQueue = 20;
    /**
     * Gets a list of the current cluster connections
     */
    public static final int sListClusterConnections = 21;
    /**
     * Drops all the cluster slave connections
     */
    public static final int sDropSlaveConnections = 22;
    /**
     * Drops the cluster master connection
     */
    public static final int sDropMasterConnections = 23;
    /**
     * Disallows the specified cluster connection
     */
    public static final int sDisallowClusterConnection = 24;
    /**
     * Allows the specified cluster connection
     */
    public static final int sAllowClusterConnection = 25;
    /**
     * Gets a list of the current state of all channels
     */
    public static final int sGetAllStoresState = 26;
    /**
     * Used to change the whether flow control is enabled or not on a connection
     */
    public static final int sChangeConnectionFlowControl = 32;
    
    /**
     * Used to get the current server protocol version 
     */
    public static final int sGetServerProtocolVersion = 27;
    
    /**
     * Used to get the current inter realm connections alive times 
     */
    public static final int sGetAliveInterRealmConnections = 28;
    

    /**
     * Holds the output returned for the command. Both constructors start it as an empty string
     * rather than null.
     */
    private String myMsg;
    /**
     * One of the diagnostic command codes. The default constructor uses 0, which is sNoOp. The
     * values are not contiguous: 32 is defined, but 29 to 31 are not.
     */
    private int myDiagCommand;

    /**
     * Default Constructor
     */
    public nDiagEvent()
    {
        super(105);
        myMsg = "";
        myDiagCommand = 0;

    }

    /**
     * Construct an diagnostic event with the specified id.
     * 
     * @param aDiagCommand The Diagnostic Id Code
     */
    public nDiagEvent(int aDiagCommand)
    {
        // The message starts empty. The responder fills it with setMessages, and the same event
        // carries the output back.
        super(105);
        myDiagCommand = aDiagCommand;
        myMsg = "";

    }

    /**
     * Returns the return messages
     */
    public String getMessages()
    {
        return myMsg;
    }

    /**
     * Sets the returned messages
     * 
     * @param aMsg the message to set
     */
    public void setMessages(String aMsg)
    {
        this.myMsg = aMsg;
    }

    /**
     * Returns the sent command
     */
    public int getCommand()
    {
        return myDiagCommand;
    }

    /**
     * Read order is super fields, message, then command. It must match performWrite.
     */
    protected void performRead(fEventInputStream stream) throws IOException
    {
        super.performRead(stream);
        myMsg = stream.readString();
        myDiagCommand = stream.readInt();
    }

    public String getEventName()
    {
        return "Internal Diagnostic command";
    }

    @Override
    protected void performWrite(fEventOutputStream aOutputStream) throws IOException
    {
        super.performWrite(aOutputStream);
        // The message is written even on a request, so the request also carries the message field,
        // empty unless it has been set.
        aOutputStream.writeString(myMsg);
        aOutputStream.writeInt(myDiagCommand);

    }

}
