/*
 * Writes a driver configuration as an int type tag followed by its own serialized form. It reads
 * one back by mapping the tag to a new instance and choosing one of three read layouts by version.
 */
package com.zalvavio.foundation.drivers.configuration;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;

import java.io.IOException;

public class fStreamHelper
{
	public static void write(fDriverConfig aConfig, fEventOutputStream aDos) throws IOException
	{
		// fSSLConfig is tested before fSocketConfig because it is a subclass of it; in the reverse
		// order SSL configs would be tagged 2 and read back as plain sockets, losing the SSL
		// fields.
		if(aConfig instanceof fSSLConfig)
		{
			aDos.writeInt(0);
		}
		else if(aConfig instanceof fHTTPSConfig)
		{
			aDos.writeInt(1);
		}
		else if(aConfig instanceof fSocketConfig)
		{
			aDos.writeInt(2);
		}
		else if(aConfig instanceof fHTTPConfig)
		{
			aDos.writeInt(3);
		}
		else if(aConfig instanceof fLoopConfig)
		{
			aDos.writeInt(4);
		}
		else if(aConfig instanceof fMulticastConfig)
		{
			aDos.writeInt(5);
		}
		else if(aConfig instanceof fSharedMemoryConfig)
		{
			aDos.writeInt(6);
		}
		else if(aConfig instanceof fRDMAConfig)
		{
			aDos.writeInt(7);
		}
		aConfig.writeExternal(aDos);
	}
	
	public static fDriverConfig read(fEventInputStream aDis, int aVersion) throws IOException
	{
		int protocol = aDis.readInt();
		fDriverConfig theConfig = null;
		// An unknown tag leaves theConfig null, so no further bytes are read and null is returned.
		switch (protocol)
		{
		case 0:
			theConfig = new fSSLConfig();
			break;
		case 1:
			theConfig = new fHTTPSConfig();
			break;
		case 2:
			theConfig = new fSocketConfig();
			break;
		case 3:
			theConfig = new fHTTPConfig();
			break;
		case 4:
			theConfig = new fLoopConfig();
			break;
		case 5:
			theConfig = new fMulticastConfig();
			break;
		case 6:
			theConfig = new fSharedMemoryConfig();
			break;
		case 7:
			theConfig = new fRDMAConfig();
			break;
		}
		if(theConfig != null)
		{
			// Version 0 selects the earliest layout, -4 the older flagged layout, and any other
			// value the current layout that write produces.
			if(aVersion == 0)
			{
				theConfig.readOrigExternal(aDis);
			}
			else if(aVersion == -4)
			{
				theConfig.readOldExternal(aDis);
			}
			else
			{
				theConfig.readExternal(aDis);
			}
		}
		return theConfig;
	}
	
	public static fDriverConfig read(fEventInputStream aDis) throws IOException
	{
		// -5 matches neither 0 nor -4, so it reaches readExternal, the layout that write emits.
		return read(aDis, -5);
	}
}
