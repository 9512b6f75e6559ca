/*
 * Configures a shared-memory driver by reusing inherited fDriverConfig fields: the port argument
 * becomes the read buffer size, the timeout becomes the auth timeout, and the adapter field serves
 * as a base directory. The URL is built from the protocol and that directory, and serialization
 * adds nothing to the parent's.
 */
package com.zalvavio.foundation.drivers.configuration;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;

import java.io.IOException;

public class fSharedMemoryConfig extends fDriverConfig
{
	public fSharedMemoryConfig()
	{
		
	}
	
	/**
	 * The port argument doubles as the read buffer size; for example, (name, host, 4096, 30) gives
	 * buffer size 4096 and timeout 30.
	 */
	public fSharedMemoryConfig(String aName, String aHost, int aPort, int aTimeout)
	{
		this(aName, aHost, aPort, aTimeout, true);
		myReadBufferSize = aPort;
		myAuthTimeOut = aTimeout;
	}

	public fSharedMemoryConfig(String aName, String aHost, int aPort, int aTimeout, boolean anEnabled)
	{
		// The default protocol is "shm".
		this(aName, "shm", aHost, aPort, aTimeout, anEnabled);
		myReadBufferSize = aPort;
		myAuthTimeOut = aTimeout;
	}
	
	public fSharedMemoryConfig(String aName, String aProtocol, String aHost, int aPort, int aTimeout, boolean anEnabled)
	{
		super(aName, aProtocol, aHost, aPort, anEnabled);
		
		myReadBufferSize = aPort;
		myAuthTimeOut = aTimeout;
	}
	
	public String getBaseDirectory()
	{
		return myAdapter;
	}
	
	public void setBaseDirectory(String anAdapter)
	{
		myAdapter = anAdapter;
	}
	
	@Override
	public String getURL()
	{
		return myProtocol + "://" + myAdapter;
	}

	public int getBufferSize()
	{
		return myReadBufferSize;
	}
	
	public void setBufferSize(int aBufferSize)
	{
		myReadBufferSize = aBufferSize;
	}

	public void setTimeout(int aTimeout)
	{
		myAuthTimeOut = aTimeout;
	}
	
	public int getTimeout()
	{
		return myAuthTimeOut;
	}
	
	@Override
	public void readExternal(fEventInputStream aDis) throws IOException
	{
		super.readExternal(aDis);
	}
	
	@Override
	public void writeExternal(fEventOutputStream aDos) throws IOException
	{
		super.writeExternal(aDos);
	}

}
