/*
 * Holds a subscriber's id, selector and subject in a connection object that can save and restore
 * itself but never moves events. writeExternal writes the id, then the selector, then the subject,
 * and readExternal reads them back in that same order. On reading, an empty selector becomes null.
 * Every read and write of an event throws an IOException, isAlive is always false, and the
 * streams, counters and times come back as null or zero.
 */
package com.zalvavio.foundation.io;

import com.zalvavio.foundation.security.fSubject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A stand-in for a connection that is not live: it keeps the id, subject and selector of a
 * subscriber that was stored with a channel, so the entry survives a reload. It never carries
 * events and is never alive.
 */
public class fFilterConnection implements fBaseConnection
{
	/**
	 * Starts as an empty string rather than null, so getID and toString have a value before
	 * readExternal runs.
	 */
	private String myId = "";
	private String mySelector = null;
	private fSubject mySubject = null;
	/**
	 * The unique id and both timeouts are kept only in memory. writeExternal does not save them,
	 * so a restored object has them at 0 until they are set again.
	 */
	private long myUniqueId;
	private long myTxTimeOut;
	private long myRxTimeOut;

	/**
	 * Creates an empty filter connection, filled by readExternal
	 */
	public fFilterConnection()
	{
	}

	/**
	 * Reads the id, selector and subject written by writeExternal
	 */
	public void readExternal(fEventInputStream in) throws IOException
	{
		myId = in.readString();
		mySelector = in.readString();
		// An empty selector on the stream means there is no selector.
		if (mySelector.length() == 0)
		{
			mySelector = null;
		}
		// A new subject is created on each read and filled from the stream, replacing any subject
		// held before.
		mySubject = new fSubject();
		mySubject.readExternal(in);
	}

	/**
	 * Writes the id, selector and subject
	 */
	public void writeExternal(fEventOutputStream out) throws IOException
	{
		// The order must match readExternal: id, selector, then subject. A null subject is written
		// as a new, empty fSubject.
		out.writeString(myId);
		out.writeString(mySelector);
		(mySubject == null ? new fSubject() : mySubject).writeExternal(out);
	}

	/**
	 * Builds a new exception on each call, so each refused read or write gets its own stack trace.
	 */
	private static IOException notLive()
	{
		return new IOException("Filter connection does not carry events");
	}

	public InputStream getSockInputStream() { return null; }
	public OutputStream getSockOutputStream() { return null; }
	public fEventInputStream getInputStream() { return null; }
	public fEventOutputStream getOutputStream() { return null; }
	public fSubject getSubject() { return mySubject; }
	public String getID() { return myId; }
	public String getLocalID() { return myId; }
	public void close() { }
	public boolean isAlive() { return false; }
	public boolean writeDelay(fBaseEvent event) throws IOException { throw notLive(); }
	public boolean write(fBaseEvent event, boolean flush, boolean noThrow) throws Exception { throw notLive(); }
	public boolean write(fBaseEvent event, boolean flush) throws Exception { throw notLive(); }
	public boolean write(fBaseEvent event) throws Exception { throw notLive(); }
	public fBaseEvent read() throws Exception { throw notLive(); }
	public void addReconnectionHandler(fReconnectionHandler reconnectionHandler) { }
	public void removeReconnectionHandler(fReconnectionHandler reconnectionHandler) { }
	public Object getDisconnectedList(Object reconnectEvent) { return null; }
	public long getQueueSize() { return 0; }
	public boolean wouldBlock() { return false; }
	public String getSelector() { return mySelector; }
	public long getEventTxCount() { return 0; }
	public long getEventRxCount() { return 0; }
	public long getLastTxTime() { return 0; }
	public long getLastRxTime() { return 0; }
	public long getTxTimeOut() { return myTxTimeOut; }
	public long getRxTimeOut() { return myRxTimeOut; }
	public void setTxTimeOut(long value) { myTxTimeOut = value; }
	public void setRxTimeOut(long value) { myRxTimeOut = value; }
	public int getLastTxEventId() { return 0; }
	public int getLastRxEventId() { return 0; }
	public long getOutputByteCount() { return 0; }
	public long getInputByteCount() { return 0; }
	public void addConnectionQueueListener(fConnectionQueueListener listener) { }
	public void addConnectionQueueListener(fConnectionQueueListener listener, boolean blockedEnabled, boolean unBlockedEnabled, boolean txEnabled, boolean rxEnabled, boolean closeEnabled) { }
	public void addCloseListener(fCloseListener listener) { }
	public void setBufferSize(int aSize) { }
	public long getLastOutputByteCount() { return 0; }
	public long getLastInputByteCount() { return 0; }
	public void setUniqueId(long id) { myUniqueId = id; }
	public long getUniqueId() { return myUniqueId; }

	@Override
	public String toString()
	{
		// For example, id "sub1" with selector "a > 1" gives "fFilterConnection[sub1, a > 1]", and
		// with a null selector it gives "fFilterConnection[sub1]".
		return "fFilterConnection[" + myId + (mySelector == null ? "" : ", " + mySelector) + "]";
	}
}
