package com.zalvavio.foundation.logger;

/**
 * The logging interface used throughout; fLoggingFactory hands out implementations.
 * A line is written when its level is at or above the logger's level.
 */
public interface fLogging
{
	/** @param aMessage logged at TRACE */
	public void trace(String aMessage);

	/** @param aThrowable logged at TRACE */
	public void trace(Throwable aThrowable);

	/** @param aMessage logged at DEBUG */
	public void debug(String aMessage);

	/** @param aThrowable logged at DEBUG */
	public void debug(Throwable aThrowable);

	/** @param aMessage logged at INFO */
	public void info(String aMessage);

	/** @param aThrowable logged at INFO */
	public void info(Throwable aThrowable);

	/** @param aMessage logged at WARN */
	public void warn(String aMessage);

	/** @param aThrowable logged at WARN */
	public void warn(Throwable aThrowable);

	/**
	 * @param aMessage logged at WARN
	 * @param aThrowable logged after the message
	 */
	public void warn(String aMessage, Throwable aThrowable);

	/** @param aMessage logged at ERROR */
	public void error(String aMessage);

	/** @param aThrowable logged at ERROR */
	public void error(Throwable aThrowable);

	/**
	 * @param aMessage logged at ERROR
	 * @param aThrowable logged after the message
	 */
	public void error(String aMessage, Throwable aThrowable);

	/** @param aMessage logged at FATAL */
	public void fatal(String aMessage);

	/** @param aThrowable logged at FATAL */
	public void fatal(Throwable aThrowable);

	/**
	 * @param aMessage logged at FATAL
	 * @param aThrowable logged after the message
	 */
	public void fatal(String aMessage, Throwable aThrowable);

	/** @param aMessage logged at LOG, the highest level */
	public void log(String aMessage);

	/** @param aThrowable logged at LOG, the highest level */
	public void log(Throwable aThrowable);

	/**
	 * @param aMessage logged at LOG
	 * @param aThrowable logged after the message
	 */
	public void log(String aMessage, Throwable aThrowable);

	/**
	 * @param aLevel the level to log at
	 * @param aMessage the message
	 */
	public void report(fLogLevel aLevel, String aMessage);

	/**
	 * @param aLevel the level to log at
	 * @param aThrowable the throwable
	 */
	public void report(fLogLevel aLevel, Throwable aThrowable);

	/**
	 * @param aLevel a level
	 * @return true if a line at aLevel would be written
	 */
	public boolean canLog(fLogLevel aLevel);

	/** @return true if TRACE lines are written */
	public boolean isTraceEnabled();

	/** @return true if DEBUG lines are written */
	public boolean isDebugEnabled();

	/** @return true if INFO lines are written */
	public boolean isInfoEnabled();

	/** @return true if WARN lines are written */
	public boolean isWarningEnabled();

	/** @return true if ERROR lines are written */
	public boolean isErrorEnabled();

	/**
	 * @param aLevel the lowest level that is written from now on
	 */
	public void setLogLevel(fLogLevel aLevel);
}
