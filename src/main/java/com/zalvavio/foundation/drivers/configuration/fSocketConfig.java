/*
 * Configures a plain socket driver: it adds only the policy-server switch accessors to
 * fBaseDriverConfig and uses protocol string index 0 from fConnectionDetails when no protocol is
 * given. Every serialization method delegates unchanged to the parent, so subclasses such as
 * fSSLConfig write and read their own fields after the base fields.
 */
package com.zalvavio.foundation.drivers.configuration;

import com.zalvavio.foundation.drivers.fConnectionDetails;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;

import java.io.IOException;

public class fSocketConfig extends fBaseDriverConfig
{
	public fSocketConfig()
	{
		
	}
	
	public boolean isEnablePolicyServer()
	{
		return enablePolicyServer;
	}

	public void setEnablePolicyServer(boolean enablePolicyServer)
	{
		this.enablePolicyServer = enablePolicyServer;
	}
	
	public fSocketConfig(String aName, String aHost, int aPort)
	{
		this(aName, aHost, aPort, true);
	}
	
	public fSocketConfig(String aName, String aHost, int aPort, boolean anEnabled)
	{
		super(aName, fConnectionDetails.getProtocolString(0), aHost, aPort, anEnabled);
	}

	/**
	 * Lets subclasses such as fSSLConfig supply their own protocol string.
	 */
	public fSocketConfig(String aName, String aProtocol, String aHost, int aPort, boolean anEnabled)
	{
		super(aName, aProtocol, aHost, aPort, anEnabled);
	}

	
	@Override
	public void writeExternal(fEventOutputStream dos) throws IOException
	{
		super.writeExternal(dos);
	}

	@Override
	public void readExternal(fEventInputStream dis) throws IOException
	{
		super.readExternal(dis);
	}
	
	@Override
	public void readOrigExternal(fEventInputStream dis) throws IOException
	{
		super.readOrigExternal(dis);
	}
	
	@Override
	public void readOldExternal(fEventInputStream dis) throws IOException
	{
		super.readOldExternal(dis);
	}

}
