package com.zalvavio.nirvana.base.clientimpl.multiconnection;

import com.zalvavio.foundation.logger.fLogLevel;
import com.zalvavio.foundation.logger.fLogging;
import com.zalvavio.foundation.logger.fLoggingFactory;

/**
 * The log of the multi connection (horizontal scalability) manager. Every line is prefixed so it
 * can be told apart from the single connection log.
 */
public final class HSLogger
{
	private static final String PREFIX = "[HS] ";
	/**
	 * The logger is named after this package, so every multi connection class shares it.
	 */
	private static final fLogging sLogger = fLoggingFactory.getLogger(HSLogger.class.getPackage().getName());

	private HSLogger()
	{
	}

	/**
	 * @param level the level to test
	 * @return true if lines of that level are written, so costly messages can be skipped
	 */
	public static boolean canLog(fLogLevel level)
	{
		return sLogger.canLog(level);
	}

	/**
	 * Writes a line at a level.
	 * @param level the level of the line
	 * @param message the text
	 */
	public static void println(fLogLevel level, String message)
	{
		sLogger.report(level, PREFIX + message);
	}

	/**
	 * Writes a line and the exception that caused it at a level.
	 * @param level the level of the line
	 * @param message the text
	 * @param cause the exception
	 */
	public static void println(fLogLevel level, String message, Throwable cause)
	{
		// Tested once, so either both the message and the exception are written or neither is.
		if (sLogger.canLog(level))
		{
			sLogger.report(level, PREFIX + message);
			sLogger.report(level, cause);
		}
	}
}
