package com.zalvavio.nirvana.nAdminAPI;

import java.util.Enumeration;
import java.util.Observable;
import java.util.Observer;

/**
 * This class provides an Observable container for <code>nConnectionDataContainers</code>
 * thus providing a public api for the data associated with an <code>nConnectionDetails</code>
 * class.
 */
public class nConnectionDetails extends Observable
{
	/**
	 * Every getter reads straight from this container without copying, so values change as the
	 * container is updated and reflect the latest data on each call.
	 */
	protected nConnectionDataContainer myData;

	/**
	 * Returns the last event received by the server from this connection
	 * @return last updated received event
	 */
	public String getLastReceivedEvent()
	{
		return myData.myLastRxEvent;
	}

	/**
	 * Returns the last event sent to this connection from the server
	 * @return last transmitted event
	 */
	public String getLastTransmittedEvent()
	{
		return myData.myLastTxEvent;
	}

	/**
	 * Returns the number of bytes transmitted to this kernel
	 * @return number of bytes transmitted
	 */
	public long getTransmittedByteCount()
	{
		return myData.myByteTx;
	}

	/**
	 * Returns the number of bytes received from this client
	 * @return number of bytes received
	 */
	public long getReceivedByteCount()
	{
		return myData.myByteRx;
	}
	/**
	 * Returns the number of events received from this client
	 * @return the number of events
	 */
	public long getEventsReceived()
	{
		return myData.myEventRx;
	}
	/**
	 * Returns the time of the last received event
	 * @return time of last received event
	 */
	public long getTimeOfLastReceive()
	{
		return myData.myLastRxTime;
	}

	/**
     * Returns the number of events sent to this client
     * @return the number of events
     */
    public long getEventsTransmitted()
    {
        return myData.myEventTx;
    }

    /**
     * Returns the time of the last sent event
     * @return time of last sent event
     */
    public long getTimeOfLastTransmitt()
    {
        return myData.myLastTxTime;
    }

    /**
	 * Returns the number of messages queued for transmission to this client.
	 * @return the queue size
	 */	
	public int getQueueSize()
	{
		return myData.myQueueSize;
	}

	/**
	 * The transport protocol used by this connection
	 * @return transport protocol
	 */
	public String getProtocol()
	{
		return myData.myProtocol;
	}

	/**
	 * The Subject under which the client connected
	 * @return the clients subject
	 */
	public String[] getSubject()
	{
		return myData.mySubject;
	}

	/**
	 * The Uniquely generated ID of the client
	 * @return the clients ID
	 */
	public String getId()
	{
		return myData.myId;
	}
	
	/**
	 * The language version of the client.
	 * @return the clients language version
	 */
	public String getLanguageVersion()
	{
		return myData.myJavaVersion;
	}


    /**
	 * The client OS version.
	 * @return the clients OS version
	 */
	public String getOSVersion()
	{
		return myData.myOSVersion;
	}
	
    /**
	 * The client OS name.
	 * @return the clients OS name
	 */
	public String getOSName()
	{
		return myData.myOSName;
	}
	/**
	 * This is the build number of the client
	 * @return the build number
	 */
	public String getBuildNumber()
	{
		return myData.myBuildName;
	}
	/**
	 * This is the date the client build was released
	 * @return the build date
	 */
	public String getBuildDate()
	{
		return myData.myBuildDate;
	}
	/**
	 * Returns how long the connection has been active.
	 * @return the uptime of the connection
	 */
	public long getUpTime()
	{
		return (myData.myUpTime);
	}
	/**
	 * Returns the latency of this connection.
	 * @return the connection latency
	 */
	public int getLatency()
	{
		return (myData.myLatency);
	}
	/**
	 * Obtain an enumeration of all channels bound to this connection
	 * @return an enumeration of nLeafNodes
	 */
	public Enumeration getBoundNodes()
	{
		// Keys of the bound-channel map are the channel nodes; the values are the selector strings
		// returned by getSelector.
		return (myData.myUsers.keys());
	}
	/**
	 * Returns the selector associated the provided channel
	 * @param myChannel the channel for which to return the selector for
	 * @return null if this connection is not bound to the provided channel
	 */
	public String getSelector(nLeafNode myChannel) throws nAdminIllegalArgumentException
	{
		// A null channel is rejected explicitly; an unbound channel instead yields null from the
		// map lookup.
		if(myChannel == null)
			throw new nAdminIllegalArgumentException("Invalid leaf node. object is null");
		return ( (String)myData.myUsers.get(myChannel));
	}
	/**
	 * Returns whether or not the connection was closed by the client
     * @return whether the connection was closed by the client
	 */
	public boolean wasClosedByClient()
	{
		return(myData.wasClosedByClient);
	}
	/**
	 * Returns the name of the realm to which this client connected
	 * @return the name of the realm
	 */
	public String getRealmName()
	{
		// Dereferences the realm held by the container, so this throws if the container has no
		// realm set.
		return(myData.myRealm.getName());
	}
	/**
	 * Returns the name of the session to which this client connected
	 * @return the name of the session
	 */
	public String getSessionName()
	{
		return(myData.mySessionName);
	}
	/**
     * Returns the multicast enabled property for this session.
     * @return multicast property
     */
    public boolean isMulticastEnabled() {
        return myData.isMulticastEnabled;
    }
    /**
     * Return <code>true</code> if this connection requires priority delivery.
     * @return boolean If pirority delivery has been requested.
     */
    public boolean requirePriorityConnection() {
        return myData.requirePriorityConnection;
    }

    /**
     * The container is shared rather than copied; creating the inner mapping subscribes this
     * object to it, so container notifications are forwarded to observers of this object.
     */
    protected nConnectionDetails(nConnectionDataContainer data)
	{
		myData = data;
		// registers itself as an observer of the data container
		new nObservableMapping();
	}
	/**
	 * Marks this object changed before notifying, because Observable only delivers notifications
	 * after setChanged; the argument from the container is passed through unchanged.
	 */
	protected void update(Observable o, Object arg)
	{
		setChanged();
		notifyObservers(arg);
	}

	/**
	 * Observer adapter kept private so the protected update method is not exposed as the public
	 * Observer interface; it holds no state beyond the enclosing instance.
	 */
	private class nObservableMapping implements Observer
	{
		public nObservableMapping()
		{	
			myData.addObserver(this);
		}
		public void update(Observable o,Object arg)
		{
			nConnectionDetails.this.update(o,arg);
		}
	}
}
