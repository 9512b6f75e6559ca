package com.zalvavio.foundation.logger;

/**
 * Log levels, in rising severity; the ordinal of each equals fLogger's level number (sTrace=0 to sLog=6).
 */
public enum fLogLevel
{
	/**
	 * The order is the level numbering; reordering or inserting a constant changes every ordinal
	 * that fLoggingImpl passes to fLogger.
	 */
	TRACE, DEBUG, INFO, WARN, ERROR, FATAL, LOG;

	/**
	 * Maps an fLogger level number to its level
	 * @param aLevel the level number (0 to 6)
	 * @return the level, or null if aLevel is out of range (such as fLogger.sOff)
	 */
	public static fLogLevel valueFrom(int aLevel)
	{
		fLogLevel[] all = values();
		return (aLevel >= 0 && aLevel < all.length) ? all[aLevel] : null;
	}
}
