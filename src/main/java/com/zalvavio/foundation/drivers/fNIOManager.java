package com.zalvavio.foundation.drivers;

import com.zalvavio.foundation.drivers.jdk.fBufferManagement;
import com.zalvavio.foundation.drivers.jdk.fJDKHelper;
import com.zalvavio.foundation.utils.fSystemConfiguration;

/**
 * Process-wide NIO settings, read from the system properties, and the shared buffer managers
 * of the NIO drivers.
 */
public class fNIOManager
{
	/**
	 * All settings are read once when the class loads; later property changes are not seen.
	 */
	private static final boolean sAvailable = getFlag("nirvana.nio.enable", true);
	private static final boolean sBufferReuse = getFlag("nirvana.nio.bufferReuse", true);
	private static final boolean sDirectBuffers = getFlag("nirvana.nio.directBuffers", false);
	private static final int sBufferCount = getNumber("nirvana.nio.bufferCount", 32);
	private static final int sBufferSize = getNumber("nirvana.nio.bufferSize", 65536);
	/**
	 * At least one manager, even when the property is 0 or negative: 0 gives 1.
	 */
	private static final int sManagerCount = Math.max(1, getNumber("nirvana.nio.bufferManagers", 2));
	private static fBufferManagement[] sManagers;

	private static boolean getFlag(String aName, boolean aDefault)
	{
		String value = fSystemConfiguration.getProperty(aName);
		// Unset gives the default; any set value other than "true", ignoring case, gives false.
		return value == null ? aDefault : Boolean.parseBoolean(value.trim());
	}

	private static int getNumber(String aName, int aDefault)
	{
		String value = fSystemConfiguration.getProperty(aName);
		try
		{
			return value == null ? aDefault : Integer.parseInt(value.trim());
		}
		catch (NumberFormatException e)
		{
			// An unparsable number falls back to the default instead of failing class loading.
			return aDefault;
		}
	}

	/** @return true if the server drivers may use NIO channels */
	public static boolean available()
	{
		return sAvailable;
	}

	/** @return true if sent and read buffers go back to a pool */
	public static boolean allowBufferReuse()
	{
		return sBufferReuse;
	}

	/** @return true if buffers are allocated outside the heap */
	public static boolean useDirectByteBuffers()
	{
		return sDirectBuffers;
	}

	/** @return the number of buffers each pool starts with */
	public static int getBufferCount()
	{
		return sBufferCount;
	}

	/** @return the size of each buffer in bytes */
	public static int getBufferSize()
	{
		return sBufferSize;
	}

	/**
	 * @return the shared buffer managers, created on first use; drivers pick one in turn
	 */
	public static synchronized fBufferManagement[] getBufferManager()
	{
		if (sManagers == null)
		{
			// The array is filled before it is published, and every caller gets the same shared
			// array.
			fBufferManagement[] managers = new fBufferManagement[sManagerCount];
			for (int i = 0; i < managers.length; i++)
			{
				managers[i] = fJDKHelper.getNewBufferManagement();
			}
			sManagers = managers;
		}
		return sManagers;
	}
}
