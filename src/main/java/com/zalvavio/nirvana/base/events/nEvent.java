package com.zalvavio.nirvana.base.events;

import com.zalvavio.foundation.base.fEventDictionary;
import com.zalvavio.foundation.io.fBaseEvent;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.utils.fStringByteConverter;
import com.zalvavio.nirvana.base.nConstants;
import com.zalvavio.nirvana.base.nRequestCallback;

import java.io.IOException;

/**
 * The base event class of ALL event frames. This base event class provides
 * the frame with caching capabilities and also provides abstact methods to read
 * and write the events
 */
public abstract class nEvent implements fBaseEvent
{
	/** The internal event id */
	protected int myId;

	/** The request to reply to */
	private nRequestCallback myCallback;

	private byte[] myCache;

	private int myCacheCount;

	private boolean sendReply = true;

	private boolean ignoreACL = false;

	private nSource mySource;

	private boolean producerEvent = false;
	
	protected fEventDictionary myDictionary;
	
	private volatile boolean isDeleted;
	
	private boolean marked;
	

	/**
	 * Creates a new event with associated id
	 * 
	 * @param anId
	 *            the event id
	 */
	public nEvent(int anId)
	{
		myId = anId;

	}

	public nRequestCallback getCallback()
	{
		return myCallback;
	}

	public void setCallback(nRequestCallback aCallback)
	{
		myCallback = aCallback;
	}
	
	public boolean isDeleted(){
		return isDeleted;
	}
	
	public void setDeleted(boolean isDel){
		isDeleted = isDel;
	}
	
	protected boolean isSupported(int anId){
		return anId >= 9;
	}
	
	public boolean isProducerEvent()
	{
		return producerEvent;
	}
	
	public boolean isFilterableEvent(){
		return isProducerEvent();
	}
	
	public nSource getEventSource()
	{
		return mySource;
	}

	public void setEventSource(nSource aSource)
	{
		mySource = aSource;
	}
	
	/**
	 * Returns the event name
	 * 
	 * @return the event name
	 * 
	 */
	public abstract String getEventName();

	/**
	 * Get the encapsulated event data
	 * 
	 * @return the event data
	 */
	public byte[] getData()
	{
		return null;
	}

	/**
	 * Returns the size of the event
	 * 
	 */
	public int getSize()
	{
		return 0;
	}

	/**
	 * 
	 * The Heap Usage Estimate is the amount of memory that this object uses
	 * on the heap.
	 * <p>
	 * 
	 */
	public long getHeapUsageEstimate()
	{
		return getSize();
	}

	/**
	 * Returns if the event is to be sent synchronously or asynchronously
	 * 
	 * @return true if the event should be sent synchronously
	 */
	public boolean isSynchronous()
	{
		return false;
	}

	public fEventDictionary getDictionary()
	{
		return myDictionary;
	}
	
	public fEventDictionary getHeaderDictionary(){
		return null;
	}

	/**
	 * Returns the event ID
	 * 
	 * @return the event id
	 */
	public int getId()
	{
		return myId;
	}

	public int getId(int aChannelId)
	{
		return myId;
	}

	public void setId(int anId)
	{
		myId = anId;

	}

	public long getKey()
	{
		return 0;
	}

	public void setKey(long aKey)
	{

	}

	public long getTTL()
	{
		return 0;
	}

	public void setTTL(long aKey)
	{

	}

	public boolean isPersistant()
	{
		return true;
	}

	public String getIndentifier()
	{
		return null;
	}

	public void setReply(boolean aReply)
	{
		sendReply = aReply;
	}

	public boolean sendReply()
	{
		return sendReply;
	}
	
	protected abstract void performWrite(fEventOutputStream anOutput) throws IOException;
	
	protected abstract void performRead(fEventInputStream anInput) throws IOException;
	
	/**
	 * Reads the body, then the int 0 terminator that writeExternal adds. Any other value means the
	 * frame is out of step, and an IOException is thrown with up to 100 following bytes for
	 * diagnosis.
	 */
	public void readExternal(fEventInputStream anInput) throws IOException
	{
		performRead(anInput);

		int aVal = anInput.readInt();
		if (aVal != 0)
		{
			// Negative values are shown as 127 plus their magnitude, so -1 shows as 0x80.
			if (aVal < 0) aVal = (127 + (aVal * -1));
			StringBuilder aBuilder = new StringBuilder();
			aBuilder.append("Stream corruption detected. Expected frame byte 0x00 received but received ");
			aBuilder.append(Integer.toHexString(aVal));
			aBuilder.append(" while processing ");
			aBuilder.append(this.getClass().toString());
			aBuilder.append("\n");
			
			byte[] aCorrupt = new byte[100]; 
			int aRead = 0;
			try {
				aRead = anInput.read(aCorrupt, 0, 100);
			}
			catch (Throwable aT) {
				nConstants.logger.info(aBuilder.toString());
				throw new IOException(aBuilder.toString());				
			}			
			
			aBuilder.append("*************************\n");
			aBuilder.append(fStringByteConverter.convertSafe(aCorrupt, aRead));
			aBuilder.append("\n\nHEX\n");

			for (int i = 0; i < aRead; i++)
			{
				aVal = aCorrupt[i];
				if (aVal < 0) aVal = (127 + (aVal * -1));
				aBuilder.append(", 0x").append(Integer.toHexString(aVal));
			}
			aBuilder.append("\n*************************");
			nConstants.logger.info(aBuilder.toString());
			throw new IOException(aBuilder.toString());
		}

	}

	/**
	 * A cached frame is written as-is in place of the body and terminator, so the cache must
	 * already end with the zero int that readExternal expects.
	 */
	public void writeExternal(fEventOutputStream anOutput) throws IOException
	{
		byte[] aData = releaseCache();
		if ((aData == null) || (anOutput.canCompressBinary() == false))
		{
			performWrite(anOutput);
			anOutput.writeInt(0);
		}
		else
		{
			anOutput.write(aData);
		}

	}

	public void setCache(byte[] aData)
	{
		setCache(aData, false);
	}

	/**
	 * Integer.MAX_VALUE marks a permanent cache, which allocateCache and releaseCache never count
	 * or clear.
	 */
	public void setCache(byte[] aData, boolean isPermanent)
	{
		myCache = aData;
		if (isPermanent)
			myCacheCount = Integer.MAX_VALUE;
		else
			myCacheCount = 0;
	}

	/**
	 * Each allocateCache should be matched by one releaseCache. When the count returns to zero,
	 * the cache is dropped.
	 */
	public void allocateCache()
	{
		if ((myCache == null) || (myCacheCount == Integer.MAX_VALUE))
		{
			return;
		}
		synchronized (this)
		{
			myCacheCount += 1;
		}
	}

	public byte[] releaseCache()
	{
		if ((myCache == null) || (myCacheCount == Integer.MAX_VALUE))
		{
			return myCache;
		}
		// The bytes are taken before the count drops, so the last releaser still gets them after
		// resetCache clears the field.
		byte[] aCache = myCache;
		synchronized (this)
		{
			myCacheCount -= 1;
			if (myCacheCount == 0)
			{
				resetCache();
			}
		}
		return aCache;
	}

	/**
	 * Object.clone makes a shallow copy, and null is returned when cloning throws.
	 */
	public fBaseEvent getClone() {
		try
		{
			return (fBaseEvent) clone();
		}
		catch (Exception aEx)
		{
			return null;
		}

	}

	public void setDictionary(fEventDictionary aDictionary)
	{
		myDictionary = aDictionary;
	}

	public void resetCache()
	{
		myCache = null;
		myCacheCount = 0;
	}

	int getCacheCount()
	{
		return myCacheCount;
	}

	public void processLoopback()
	{

	}

	public int getPriority()
	{
		return 4;
	}

	public void setIgnoreACL(boolean aBool)
	{
		ignoreACL = aBool;
	}

	public boolean getIgnoreACL()
	{
		return ignoreACL;
	}
	
	public nEvent getClientVersion(){
		return this;
	}
}
