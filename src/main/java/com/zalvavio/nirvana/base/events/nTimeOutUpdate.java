/*
 * Carries a set of client timeout and watermark values as event 58. The values are four long
 * waits, a low and high water mark, and three int limits for block, access and push waits. There
 * is no version table: performWrite writes four longs and then five ints in a fixed order,
 * performRead reads them back in the same order, and neither calls the superclass. toBytes and
 * fromBytes run writeExternal and readExternal over in-memory streams, so the settings can be held
 * as a byte array.
 */
package com.zalvavio.nirvana.base.events;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.nirvana.base.nConstants;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class nTimeOutUpdate extends nEvent
{
	private long myEventWait;

	private long myDiscWait;

	private long myTxPubWait;

	private long myKaWait;

	private int myLowWater;

	private int myHighWater;

	private int myBlockWait;

	private int myAccessWait;

	private int myPushWait;

	public nTimeOutUpdate()
	{
		super(58);
	}

	/**
	 * noSessionWaitLimit is stored as the access wait and returned by getAccessWaitLimit.
	 */
	public nTimeOutUpdate(long eventWait, long discWait, long txPubWait, long kaWait, int lowWater, int highWater, int blockWaitLimit, int noSessionWaitLimit, int pushWaitLimit)
	{
		this();
		myEventWait = eventWait;
		myDiscWait = discWait;
		myTxPubWait = txPubWait;
		myKaWait = kaWait;
		myLowWater = lowWater;
		myHighWater = highWater;
		myBlockWait = blockWaitLimit;
		myAccessWait = noSessionWaitLimit;
		myPushWait = pushWaitLimit;
	}

	public nTimeOutUpdate(long eventWait, long discWait, long txPubWait, long kaWait, int lowWater, int highWater)
	{
		this();
		myEventWait = eventWait;
		myDiscWait = discWait;
		myTxPubWait = txPubWait;
		myKaWait = kaWait;
		myLowWater = lowWater;
		myHighWater = highWater;
		// The shorter constructor fills the block, access and push limits with 100 each.
		myBlockWait = 100;
		myAccessWait = 100;
		myPushWait = 100;
	}

	public long getEventWait()
	{
		return myEventWait;
	}

	public long getDiscWait()
	{
		return myDiscWait;
	}

	public long getTxPubWait()
	{
		return myTxPubWait;
	}

	public long getKaWait()
	{
		return myKaWait;
	}

	public int getLowWater()
	{
		return myLowWater;
	}

	public int getHighWater()
	{
		return myHighWater;
	}

	public int getPushWaitLimit()
	{
		return myPushWait;
	}

	public int getAccessWaitLimit()
	{
		return myAccessWait;
	}

	public int getBlockLimit()
	{
		return myBlockWait;
	}

	/**
	 * @see com.zalvavio.nirvana.base.events.nEvent#getEventName()
	 */
	@Override
	public String getEventName()
	{
		return "Client Timeout values";
	}

	@Override
	protected void performWrite(fEventOutputStream out) throws IOException
	{
		// performRead must keep this order: event, disconnect, transaction publish and keep-alive
		// waits, then low water, high water, block, access and push.
		out.writeLong(myEventWait);
		out.writeLong(myDiscWait);
		out.writeLong(myTxPubWait);
		out.writeLong(myKaWait);
		out.writeInt(myLowWater);
		out.writeInt(myHighWater);
		out.writeInt(myBlockWait);
		out.writeInt(myAccessWait);
		out.writeInt(myPushWait);
	}

	@Override
	protected void performRead(fEventInputStream in) throws IOException
	{
		myEventWait = in.readLong();
		myDiscWait = in.readLong();
		myTxPubWait = in.readLong();
		myKaWait = in.readLong();
		myLowWater = in.readInt();
		myHighWater = in.readInt();
		myBlockWait = in.readInt();
		myAccessWait = in.readInt();
		myPushWait = in.readInt();
	}

	public void fromBytes(byte[] raw)
	{
		try
		{
			ByteArrayInputStream bos = new ByteArrayInputStream(raw);
			// readExternal reads the bytes into this instance in place and overwrites its fields.
			this.readExternal(new fEventInputStream(bos));
		}
		catch (Exception ex)
		{
			// The error is logged and not rethrown; fields read before the failure keep their new
			// values and the rest keep their old ones.
			nConstants.logger.error("nTimeoutUpdate error :" + ex.toString());
		}
	}

	public byte[] toBytes()
	{
		try
		{
			// 100 is only the starting buffer size; the stream grows to fit the four longs and
			// five ints.
			ByteArrayOutputStream bos = new ByteArrayOutputStream(100);
			fEventOutputStream impl = new fEventOutputStream(bos);
			writeExternal(impl);
			// Flushing before toByteArray makes sure buffered output has reached the byte array
			// stream.
			impl.flush();
			return bos.toByteArray();
		}
		catch (Exception ex)
		{
			// Any failure while writing gives the caller null rather than an exception.
			return null;
		}
	}
}
