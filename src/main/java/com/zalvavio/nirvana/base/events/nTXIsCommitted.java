/*
 * Asks about, and reports, the outcome of a transaction as event 19: a transaction id, a TTL and a
 * state. The state is one of three public constants, UNKNOWN, COMMITTED and ABORTED, which the
 * static block sets to 1, 2 and 3. On the wire the handler for versions 9 to 15 writes a long, a
 * long and an int after the superclass fields. The persistence flag is not written and defaults to
 * true.
 */
package com.zalvavio.nirvana.base.events;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;

import java.io.IOException;

public class nTXIsCommitted extends nSynchronous
{
	/**
	 * These constants are not final; the static block assigns them before any instance is created,
	 * so instance initializers see UNKNOWN as 1.
	 */
	public static int UNKNOWN;

	public static int COMMITTED;

	public static int ABORTED;

	private long myTXId;

	private long myTTL;

	private int myState = nTXIsCommitted.UNKNOWN;

	/**
	 * Not part of the wire format, so an instance read from a stream reports true unless
	 * setPersistant is called afterwards.
	 */
	private boolean isPersistant = true;

	private static nTXIsCommittedSerialization[] serialization = new nTXIsCommittedSerialization[nEventFactory.getSupportedVersionCount()];

	private interface nTXIsCommittedSerialization extends nEventSerialization<nTXIsCommitted>
	{
	}

	private static class Version1Protocol implements nTXIsCommittedSerialization
	{
		public void performRead(fEventInputStream in, nTXIsCommitted e) throws IOException
		{
			e.myTXId = in.readLong();
			e.myTTL = in.readLong();
			// The state is read as a raw int and is not checked against the three constants.
			e.myState = in.readInt();
		}

		public void performWrite(fEventOutputStream out, nTXIsCommitted e) throws IOException
		{
			out.writeLong(e.myTXId);
			out.writeLong(e.myTTL);
			out.writeInt(e.myState);
		}
	}

	static
	{
		for (int vId = 9; vId <= 15; vId++)
			serialization[nEventFactory.getVersionPosition(vId)] = new Version1Protocol();

		// Assigned after the table is filled; both steps finish before any constructor runs.
		UNKNOWN = 1;
		COMMITTED = 2;
		ABORTED = 3;
	}

	public nTXIsCommitted()
	{
		super(19);
	}

	public nTXIsCommitted(long transactionId)
	{
		this();
		this.myTXId = transactionId;
		this.myState = UNKNOWN;
		this.isPersistant = true;
	}

	public boolean isCommitted()
	{
		// Any state other than 2 or 3, including UNKNOWN, makes both isCommitted and isAborted
		// return false.
		return myState == COMMITTED;
	}

	public boolean isAborted()
	{
		return myState == ABORTED;
	}

	public void setState(int state)
	{
		this.myState = state;
	}

	public void setKey(long inKey)
	{
		// The key and the transaction id are the same field, so setKey changes what getTXId
		// returns.
		this.myTXId = inKey;
	}

	public long getKey()
	{
		return this.myTXId;
	}

	public long getTXId()
	{
		return this.myTXId;
	}

	public long getTTL()
	{
		return this.myTTL;
	}

	public int getState()
	{
		return myState;
	}

	public void setTTL(long tTTL)
	{
		this.myTTL = tTTL;
	}

	public void setPersistant(boolean flag)
	{
		this.isPersistant = flag;
	}

	/**
	 * @see com.zalvavio.nirvana.base.events.nSynchronous#isPersistant()
	 */
	@Override
	public boolean isPersistant()
	{
		return this.isPersistant;
	}

	/**
	 * @see com.zalvavio.nirvana.base.events.nEvent#getEventName()
	 */
	@Override
	public String getEventName()
	{
		return "Is Committed";
	}

	@Override
	protected void performRead(fEventInputStream in) throws IOException
	{
		super.performRead(in);
		serialization[nEventFactory.getVersionPosition(in.getFactory().getVersion())].performRead(in, this);
	}

	@Override
	protected void performWrite(fEventOutputStream out) throws IOException
	{
		super.performWrite(out);
		serialization[nEventFactory.getVersionPosition(out.getFactory().getVersion())].performWrite(out, this);
	}
}
