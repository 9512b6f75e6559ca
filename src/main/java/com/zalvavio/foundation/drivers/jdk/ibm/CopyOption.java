package com.zalvavio.foundation.drivers.jdk.ibm;

/**
 * The java.nio.file copy options that fFileSupportImpl passes to Files.move by reflection.
 */
public enum CopyOption
{
	/** StandardCopyOption.ATOMIC_MOVE */
	ATOMIC,
	/** StandardCopyOption.REPLACE_EXISTING */
	REPLACE_EXISTING
}
