/*
 * Holds one cluster member's name, online flag, UID byte and five load and timing figures. The two
 * state fields and the five figures change separately. setState notifies observers only when the
 * online flag or the UID really changes. update always overwrites all five figures and always
 * notifies. The constructors are protected, so only this package creates entries.
 */
package com.zalvavio.nirvana.nAdminAPI;

import com.zalvavio.nirvana.client.nEventProperties;

import java.util.Observable;

/**
 * <code>nClusterStatusEntry</code> provides basic connection status information about cluster members
 *
 */
public class nClusterStatusEntry extends Observable
{
	private String myRealmName;
	private boolean connectionState;
	/**
	 * The UID stays -1 unless the three-argument constructor or setState supplies one; the
	 * two-argument constructor leaves it at -1.
	 */
	private byte UID=-1;
	private long myQueueSize;
	private long myClientRequestSize;
	private long myCommsQueueSize;
	private long myBroadcastTime;
	private long myResponseTime;


	public String getName()
	{
		return myRealmName;
	}
	public boolean isOnline()
	{
		return connectionState;
	}
	public byte getUID()
	{
		return UID;
	}
	
	public long getQueueSize()
	{
		return myQueueSize;
	}
	public long getClientRequestSize()
	{
		return myClientRequestSize;
	}
	public long getCommsQueueSize()
	{
		return myCommsQueueSize;
	}
	public long getBroadcastTime()
	{
		return myBroadcastTime;
	}
	public long getResponseTime()
	{
		return myResponseTime;
	}

	protected void setState(boolean state,byte uid)
	{
		// Observers hear only of real changes: calling setState(true,3) twice in a row notifies
		// once, and the second call changes nothing.
		if((this.connectionState!=state) || this.UID != uid){this.connectionState = state;this.UID = uid;setChanged();notifyObservers();}
	}
	protected nClusterStatusEntry(String realmName,boolean connectionState)
	{
		this.myRealmName = realmName;
		this.connectionState = connectionState;
	}
	protected nClusterStatusEntry(String realmName,boolean connectionState,byte uid)
	{
		this.myRealmName = realmName;
		this.connectionState = connectionState;
		this.UID=uid;
	}
	public void update(nEventProperties properties)
	{
		// The five figures are read from fixed property keys and replaced as a set; observers are
		// notified even if every value is the same as before.
		myQueueSize =  properties.getLong("QueueSize");
		myClientRequestSize =  properties.getLong("ClientSize");
		myCommsQueueSize =  properties.getLong("CommQSize");
		myBroadcastTime =  properties.getLong("BTime");
		myResponseTime =  properties.getLong("RTime");
		setChanged(); notifyObservers();
	}
}
