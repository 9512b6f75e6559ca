/*
 * Checks how fLogger's integer levels map to fLogLevel. It also checks that an fLoggingImpl set to
 * WARN drops info, debug and trace lines but writes warn, error and fatal lines to the logger's
 * stream and its listeners. The logger from fLogger.getLog() is shared, so its output, listener
 * and level are put back in the finally block. Only then is the process-wide logger left as other
 * tests expect it.
 */
package com.zalvavio.foundation.logger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * A line below the logger's level is dropped; a line at or above it is written and reported.
 */
public class LogLevelTest
{
	@Test
	public void levelMapping()
	{
		assertEquals(fLogLevel.TRACE, fLogLevel.valueFrom(fLogger.sTrace));
		assertEquals(fLogLevel.WARN, fLogLevel.valueFrom(fLogger.sWarn));
		assertEquals(fLogLevel.LOG, fLogLevel.valueFrom(fLogger.sLog));
		// sOff has no matching fLogLevel, so valueFrom returns null.
		assertNull(fLogLevel.valueFrom(fLogger.sOff));
	}

	@Test
	public void linesBelowLevelAreDropped()
	{
		final List<String> seen = new ArrayList<String>();
		fLogListener listener = new fLogListener()
		{
			// Reports that carry a level are recorded as "level:message" so the level can be
			// checked.
			public void report(int aLogLevel, String aMessage) { seen.add(aLogLevel + ":" + aMessage); }
			public void report(String aMessage) { seen.add(aMessage); }
		};
		fLogger logger = fLogger.getLog();
		int oldLevel = fLogger.getLogLevel();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		logger.setOut(new PrintStream(bytes, true));
		logger.addListener(listener);
		try
		{
			fLogging logging = new fLoggingImpl(logger);
			logging.setLogLevel(fLogLevel.WARN);
			// Clearing drops anything reported before the checks begin.
			seen.clear();

			assertFalse(logging.isInfoEnabled());
			assertTrue(logging.isWarningEnabled());
			assertFalse(logging.canLog(fLogLevel.DEBUG));
			assertTrue(logging.canLog(fLogLevel.ERROR));

			logging.info("dropped-info");
			logging.debug("dropped-debug");
			logging.report(fLogLevel.TRACE, "dropped-trace");
			logging.warn("kept-warn");
			logging.error("kept-error", new IllegalStateException("boom"));
			logging.report(fLogLevel.FATAL, "kept-fatal");

			String out = bytes.toString();
			assertFalse(out.contains("dropped"));
			assertTrue(out.contains("kept-warn"));
			assertTrue(out.contains("kept-error"));
			// The exception's message is written along with the line it belongs to.
			assertTrue(out.contains("boom"));
			assertTrue(out.contains("kept-fatal"));
			// The first two characters equal sWarn + ":" only while sWarn is a single digit.
			assertEquals(fLogger.sWarn + ":", seen.get(0).substring(0, 2));
			assertTrue(seen.get(0).endsWith("kept-warn"));
			for (String line : seen)
			{
				assertFalse(line.contains("dropped"));
			}
		}
		finally
		{
			// Undoes the changes to the shared logger even when an assertion fails.
			logger.delListener(listener);
			logger.setOut(System.err);
			fLogger.setLogLevel(oldLevel);
		}
	}
}
