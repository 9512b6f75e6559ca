/*
 * Adapts the fLogging calls onto one fLogger. Each named method passes the matching fLogger level
 * number to report or canLog. The methods that take an fLogLevel pass its ordinal instead, and
 * those ordinals line up with fLogger's level numbers.
 */
package com.zalvavio.foundation.logger;

/**
 * fLogging served by an fLogger.
 */
public class fLoggingImpl implements fLogging
{
	/**
	 * Set once in the constructor and used by every call below; fLoggerUtils.redirectLogger
	 * reaches it through getLogger to change where its lines go.
	 */
	private final fLogger myLogger;

	/**
	 * @param aLogger the logger that writes the lines
	 */
	public fLoggingImpl(fLogger aLogger)
	{
		myLogger = aLogger;
	}

	/**
	 * @return the fLogger behind this adapter
	 */
	fLogger getLogger()
	{
		// Package-private, so only code in this package, such as fLoggerUtils, can get at the
		// fLogger itself.
		return myLogger;
	}

	/**
	 * Each level method hands fLogger a fixed level number; fLogger's report decides whether the
	 * line is written.
	 */
	public void trace(String aMessage) { myLogger.report(fLogger.sTrace, aMessage); }

	public void trace(Throwable aThrowable) { myLogger.report(fLogger.sTrace, aThrowable); }

	public void debug(String aMessage) { myLogger.report(fLogger.sDebug, aMessage); }

	public void debug(Throwable aThrowable) { myLogger.report(fLogger.sDebug, aThrowable); }

	public void info(String aMessage) { myLogger.report(fLogger.sInfo, aMessage); }

	public void info(Throwable aThrowable) { myLogger.report(fLogger.sInfo, aThrowable); }

	public void warn(String aMessage) { myLogger.report(fLogger.sWarn, aMessage); }

	public void warn(Throwable aThrowable) { myLogger.report(fLogger.sWarn, aThrowable); }

	public void warn(String aMessage, Throwable aThrowable) { myLogger.report(fLogger.sWarn, aMessage, aThrowable); }

	public void error(String aMessage) { myLogger.report(fLogger.sError, aMessage); }

	public void error(Throwable aThrowable) { myLogger.report(fLogger.sError, aThrowable); }

	public void error(String aMessage, Throwable aThrowable) { myLogger.report(fLogger.sError, aMessage, aThrowable); }

	public void fatal(String aMessage) { myLogger.report(fLogger.sFatal, aMessage); }

	public void fatal(Throwable aThrowable) { myLogger.report(fLogger.sFatal, aThrowable); }

	public void fatal(String aMessage, Throwable aThrowable) { myLogger.report(fLogger.sFatal, aMessage, aThrowable); }

	public void log(String aMessage) { myLogger.report(fLogger.sLog, aMessage); }

	public void log(Throwable aThrowable) { myLogger.report(fLogger.sLog, aThrowable); }

	public void log(String aMessage, Throwable aThrowable) { myLogger.report(fLogger.sLog, aMessage, aThrowable); }

	/**
	 * The ordinal serves as the fLogger level number: fLogLevel.WARN has ordinal 3, the fourth
	 * number in fLogger's 0 to 6 range. A null aLevel throws NullPointerException on ordinal().
	 */
	public void report(fLogLevel aLevel, String aMessage) { myLogger.report(aLevel.ordinal(), aMessage); }

	public void report(fLogLevel aLevel, Throwable aThrowable) { myLogger.report(aLevel.ordinal(), aThrowable); }

	/**
	 * Uses the same ordinal mapping as report, so canLog(fLogLevel.DEBUG) asks fLogger about level
	 * number 1.
	 */
	public boolean canLog(fLogLevel aLevel) { return myLogger.canLog(aLevel.ordinal()); }

	public boolean isTraceEnabled() { return myLogger.canLog(fLogger.sTrace); }

	public boolean isDebugEnabled() { return myLogger.canLog(fLogger.sDebug); }

	public boolean isInfoEnabled() { return myLogger.canLog(fLogger.sInfo); }

	public boolean isWarningEnabled() { return myLogger.canLog(fLogger.sWarn); }

	public boolean isErrorEnabled() { return myLogger.canLog(fLogger.sError); }

	/**
	 * Sets the level; fLogger keeps one level for all its instances. Null (no such level) turns logging off.
	 */
	public void setLogLevel(fLogLevel aLevel) { fLogger.setLogLevel(aLevel == null ? fLogger.sOff : aLevel.ordinal()); }
}
