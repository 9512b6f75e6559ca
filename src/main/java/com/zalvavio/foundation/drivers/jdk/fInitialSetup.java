package com.zalvavio.foundation.drivers.jdk;

/**
 * JVM-specific setup run once when fJDKHelper loads.
 */
public interface fInitialSetup
{
	/**
	 * Applies the JVM-specific settings.
	 * @return true if they were applied
	 */
	public boolean setupEnvironment();
}
