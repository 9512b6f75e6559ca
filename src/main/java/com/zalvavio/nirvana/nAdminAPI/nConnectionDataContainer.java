/*
 * Holds the identity and traffic statistics of one client connection. The constructor fixes the
 * identity fields and, when a realm node is given, registers this object as a close listener on
 * it. update copies the counters from an nConnectionStatus, turns the last sent and received event
 * ids into names through the default nAdminEventFactory, and notifies observers. closed clears the
 * realm reference when that realm closes. close removes the listener registration if a realm is
 * still held.
 */
package com.zalvavio.nirvana.nAdminAPI;

import com.zalvavio.nirvana.nAdmin.events.nAdminEventFactory;
import com.zalvavio.nirvana.nAdmin.nConnectionStatus;

import java.util.Hashtable;
import java.util.Observable;

class nConnectionDataContainer extends Observable implements nPkgCloseListener
{
    protected String myId;
    protected String mySubject[];
    protected String myProtocol;
    protected String myJavaVersion;
    protected String myOSVersion;
    protected String myOSName;
    protected String myBuildName;
    protected String myBuildDate;
    protected long myEventTx;
    protected long myEventRx;
    protected long myByteTx;
    protected long myByteRx;
    protected long myLastTxTime;
    protected long myLastRxTime;
    protected int myQueueSize;
    protected long myUpTime;
    protected int myLatency;
    protected String myLastTxEvent;
    protected String myLastRxEvent;
    protected Hashtable<nNode, String> myUsers = new Hashtable<nNode, String>();
    protected nRealmNode myRealm;
    protected boolean wasClosedByClient = false;
    protected boolean isMulticastEnabled = false;
    protected boolean requirePriorityConnection = false;
    protected String mySessionName;
	
    /**
     * Only the realm this connection belongs to clears the reference; a close of any other realm
     * is ignored.
     */
    public void closed( nRealmNode r )
    {
        if (r.equals(myRealm))
            myRealm = null;
    }
    
	protected nConnectionDataContainer( String id, String subject[], String protocol, nRealmNode r, String javaVersion, String osVersion, String osName,
                String buildName, String buildDate, boolean multicast, boolean priority, String session )
	{
		myId = id;
        mySubject = subject;
		myProtocol = protocol;
		myRealm = r;
        myJavaVersion = javaVersion;
        myOSVersion = osVersion;
        myOSName = osName;
        myBuildName = buildName;
        myBuildDate = buildDate;
        isMulticastEnabled = multicast;
        requirePriorityConnection = priority;
        // A null realm is accepted; in that case no listener is registered and close later does
        // nothing.
        if (myRealm != null)
            myRealm.addCloseListener(this);
        mySessionName = session;
	}

	protected void update(nConnectionStatus status)
	{
        myQueueSize = status.getQueueSize();
        myUpTime = status.getUptime();
        myByteTx = status.getSentBytes();
        myLastTxTime = status.getSentTime();
        myEventTx = status.getSentCount();
        myByteRx = status.getReceivedBytes();
        myLastRxTime = status.getReceivedTime();
        myEventRx = status.getReceivedCount();
        nAdminEventFactory factory = (nAdminEventFactory)nAdminEventFactory.getDefault();
        // When the factory has no event for an id, the name is set to null instead of failing.
        myLastTxEvent = (factory.getEvent(status.getSentEventId()) != null) ? factory.getEvent(status.getSentEventId()).getEventName() : null;
        myLastRxEvent = (factory.getEvent(status.getReceivedEventId()) != null) ? factory.getEvent(status.getReceivedEventId()).getEventName() : null;
        myLatency = status.getLatency();
		// notify external observers
		setChanged();
        // An exception thrown by an observer is logged, so update still returns normally to its
        // caller.
        try{notifyObservers();}catch(Exception e){nConstants.logger.fatal(e);}
	}

	public void close()
	{
		// If closed has already cleared myRealm, there is no registration left to remove.
		if (myRealm != null)
		{
			myRealm.delCloseListener(this);
		}
	}
}
