package com.zalvavio.foundation.drivers.shm;

import com.zalvavio.foundation.utils.fSystemConfiguration;

/**
 * Settings of the shared-memory transport.
 */
public class SHMConstants {
	/** Logs every step of the SHM handshake and pipes when the property SHMDebug is "true". */
	public static boolean sDebug = Boolean.parseBoolean(fSystemConfiguration.getProperty("SHMDebug", "false"));

	/**
	 * Holds only static settings and is never instantiated.
	 */
	private SHMConstants() {
	}
}
