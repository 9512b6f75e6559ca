package com.zalvavio.foundation.logger;

import java.io.PrintStream;

/**
 * Helpers for loggers.
 */
public final class fLoggerUtils
{
	private fLoggerUtils()
	{
	}

	/**
	 * Sends the lines of aLogger to aStream, if aLogger is served by an fLogger
	 * @param aLogger the logger to redirect
	 * @param aStream the new output
	 * @return true if the logger was redirected
	 */
	public static boolean redirectLogger(fLogging aLogger, PrintStream aStream)
	{
		// Other fLogging implementations have no fLogger to redirect, so false tells the caller
		// nothing changed.
		if (aLogger instanceof fLoggingImpl)
		{
			((fLoggingImpl) aLogger).getLogger().setOut(aStream);
			return true;
		}
		return false;
	}
}
