package com.zalvavio.nirvana.base;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;

import java.io.IOException;

/**
 * Wraps a shared nDataStream. Every nDataStream operation is delegated to the wrapped stream; only
 * the mapping count is kept here, per wrapper.
 */
public class nMappedStream extends nDataStream
{
	private final nDataStream myStream;
	/**
	 * Starts at 1 for the mapping that created the wrapper. It is a short, so it wraps around past
	 * 32767, and it is not synchronised.
	 */
	private short myMapCount;

	public nMappedStream(nDataStream stream)
	{
		super();
		myStream = stream;
		myMapCount = 1;
	}

	/**
	 * Increase the number of times this stream is mapped in a session
	 * 
	 * @return current number of mappings
	 */
	public short incrementMapCount()
	{
		return ++myMapCount;
	}

	/**
	 * Decrease the number of times this stream is mapped in a session
	 * 
	 * @return current number of mappings
	 */
	public short decrementMapCount()
	{
		// Nothing stops the count going to zero or below; callers decide when the stream is no
		// longer mapped.
		return --myMapCount;
	}

	/**
	 * Returns the current number of times this stream is mapped in a session
	 * 
	 * @return current number of mappings
	 */
	public short getMyMapCount()
	{
		return myMapCount;
	}

	/**
	 * 
	 * @return the underlying nDataStream
	 */
	public nDataStream getStream()
	{
		return myStream;
	}

	/**
	 * Closes the underlying stream
	 */
	@Override
	public void close()
	{
		// Closes the shared stream itself, whatever the map count is.
		myStream.close();
	}

	/**
	 * @see com.zalvavio.nirvana.base.nDataStream#setAdmin(boolean)
	 */
	@Override
	public void setAdmin(boolean admin)
	{
		myStream.setAdmin(admin);
	}

	/**
	 * @see com.zalvavio.nirvana.base.nDataStream#isAdmin()
	 */
	@Override
	public boolean isAdmin()
	{
		return myStream.isAdmin();
	}

	/**
	 * @see com.zalvavio.nirvana.base.nDataStream#getRealmName()
	 */
	@Override
	public String getRealmName()
	{
		return myStream.getRealmName();
	}

	/**
	 * @see com.zalvavio.nirvana.base.nDataStream#setRealmName(java.lang.String)
	 */
	@Override
	public void setRealmName(String realmName)
	{
		myStream.setRealmName(realmName);
	}

	/**
	 * @see com.zalvavio.nirvana.base.nDataStream#incrementUsage()
	 */
	@Override
	public void incrementUsage()
	{
		myStream.incrementUsage();
	}

	/**
	 * @see com.zalvavio.nirvana.base.nDataStream#decrementUsage()
	 */
	@Override
	public void decrementUsage()
	{
		myStream.decrementUsage();
	}

	/**
	 * @see com.zalvavio.nirvana.base.nDataStream#isInSync()
	 */
	@Override
	public boolean isInSync()
	{
		return myStream.isInSync();
	}

	/**
	 * @see com.zalvavio.nirvana.base.nDataStream#setInSync(boolean)
	 */
	@Override
	public void setInSync(boolean inSync)
	{
		myStream.setInSync(inSync);
	}

	/**
	 * @see com.zalvavio.nirvana.base.nDataStream#getName()
	 */
	@Override
	public String getName()
	{
		return myStream.getName();
	}

	/**
	 * @see com.zalvavio.nirvana.base.nDataStream#getSubject()
	 */
	@Override
	public String getSubject()
	{
		return myStream.getSubject();
	}

	/**
	 * @see com.zalvavio.nirvana.base.nDataStream#getLastMsg()
	 */
	@Override
	public long getLastMsg()
	{
		return myStream.getLastMsg();
	}

	/**
	 * @see com.zalvavio.nirvana.base.nDataStream#setLastMsg(long)
	 */
	@Override
	public void setLastMsg(long lastMsg)
	{
		myStream.setLastMsg(lastMsg);
	}

	/**
	 * @see com.zalvavio.nirvana.base.nDataStream#getUserObject()
	 */
	@Override
	public Object getUserObject()
	{
		return myStream.getUserObject();
	}

	/**
	 * @see com.zalvavio.nirvana.base.nDataStream#setUserObject(java.lang.Object)
	 */
	@Override
	public void setUserObject(Object userObject)
	{
		myStream.setUserObject(userObject);
	}

	/**
	 * @see com.zalvavio.nirvana.base.nDataStream#setDisconnectTime(long)
	 */
	@Override
	public void setDisconnectTime(long time)
	{
		myStream.setDisconnectTime(time);
	}

	/**
	 * @see com.zalvavio.nirvana.base.nDataStream#getDisconnectTime()
	 */
	@Override
	public long getDisconnectTime()
	{
		return myStream.getDisconnectTime();
	}

	/**
	 * @see com.zalvavio.nirvana.base.nDataStream#setReconnectTime(long)
	 */
	@Override
	public void setReconnectTime(long time)
	{
		myStream.setReconnectTime(time);
	}

	/**
	 * @see com.zalvavio.nirvana.base.nDataStream#getReconnectTime()
	 */
	@Override
	public long getReconnectTime()
	{
		return myStream.getReconnectTime();
	}

	/**
	 * @see com.zalvavio.nirvana.base.nDataStream#isDisconnected()
	 */
	@Override
	public boolean isDisconnected()
	{
		return myStream.isDisconnected();
	}

	/**
	 * @see com.zalvavio.nirvana.base.nDataStream#isSnoop()
	 */
	@Override
	public boolean isSnoop()
	{
		return myStream.isSnoop();
	}

	/**
	 * @see com.zalvavio.nirvana.base.nDataStream#setSnoop(boolean)
	 */
	@Override
	public void setSnoop(boolean snoop)
	{
		myStream.setSnoop(snoop);
	}

	/**
	 * @see com.zalvavio.nirvana.base.nDataStream#writeExternal(com.zalvavio.foundation.io.fEventOutputStream)
	 */
	@Override
	public void writeExternal(fEventOutputStream out) throws IOException
	{
		myStream.writeExternal(out);
	}

	/**
	 * @see com.zalvavio.nirvana.base.nDataStream#readExternal(com.zalvavio.foundation.io.fEventInputStream)
	 */
	@Override
	public void readExternal(fEventInputStream in) throws IOException
	{
		myStream.readExternal(in);
	}
}
