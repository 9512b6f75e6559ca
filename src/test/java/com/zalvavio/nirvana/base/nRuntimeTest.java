/*
 * Captures what nRuntime.main prints by swapping System.out for an in-memory stream, then checks
 * that a build identifier line and a build date line appear, each matched exactly with its label
 * spacing and a trailing newline.
 */
package com.zalvavio.nirvana.base;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/**
 * The nRuntime program prints the build information.
 */
public class nRuntimeTest
{
	@Test
	public void printsBuildInformation()
	{
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buffer, true));
		try
		{
			nRuntime.main(new String[0]);
		}
		finally
		{
			// Restored in finally so that a throwing main does not leave later tests writing into
			// this buffer.
			System.setOut(out);
		}
		String printed = buffer.toString();
		assertTrue(printed, printed.contains("Build Identifier:" + nRuntime.sBuildNumber + "\n"));
		assertTrue(printed, printed.contains("Build Date :" + nRuntime.sBuildDate + "\n"));
	}
}
