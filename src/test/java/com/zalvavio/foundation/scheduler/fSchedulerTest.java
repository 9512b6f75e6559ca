/*
 * Parses scheduler scripts with the fScheduler grammar against fixed lists of task and trigger
 * names. validate returns null for a good script and otherwise a ParseException that names the
 * first bad token. For valid source, evaluate builds namespaces whose initial tasks and triggers
 * expose parameter lists, checked through their toString forms. getItemType must sort words into
 * keyword, trigger, task, alias or unknown codes.
 */
package com.zalvavio.foundation.scheduler;

import com.zalvavio.foundation.scheduler.parser.fMetaNamespace;
import com.zalvavio.foundation.scheduler.parser.fMetaTask;
import com.zalvavio.foundation.scheduler.parser.fMetaTrigger;
import com.zalvavio.foundation.scheduler.parser.grammer.ParseException;
import com.zalvavio.foundation.scheduler.parser.grammer.fScheduler;
import org.junit.Test;

import java.io.StringReader;
import java.util.Arrays;
import java.util.Vector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Scheduler sources validated and evaluated against a realm's task and trigger names.
 */
public class fSchedulerTest
{
	/**
	 * Only these names are known, so the task "Mail" in an invalid case is rejected.
	 */
	private static final Vector<String> sTasks = new Vector<String>(Arrays.asList("Log", "Publish"));
	private static final Vector<String> sTriggers = new Vector<String>(Arrays.asList("DayOfWeek", "DayOfMonth", "Memory", "Channel"));

	/**
	 * The script declares an alias Report for Log, an initialise block, a calendar trigger and a
	 * conditional trigger with an else branch.
	 */
	private static final String sValid = "scheduler nightly {\n"
			+ "  declare task Report = Log;\n"
			+ "  initialise { Report.info(\"started\"); }\n"
			+ "  every DayOfWeek(15, 9, Mo, We) { Publish.message(\"/alerts\", \"weekly\"); }\n"
			+ "  when Channel(\"/orders\").size > 10 { Log.warn(\"backlog\"); } else { Log.flush(); }\n"
			+ "}\n";

	private static fScheduler parser(String source)
	{
		return new fScheduler(new StringReader(source), sTasks, sTriggers);
	}

	private static String params(fMetaTask task)
	{
		return task.getParameters(null).toString();
	}

	@Test
	public void validSource() throws Exception
	{
		fScheduler p = parser(sValid);
		// validate is given its own reader over the same source.
		assertNull(p.validate(new StringReader(sValid)));
		p.evaluate();
		fMetaNamespace ns = (fMetaNamespace) p.getNameSpace().elementAt(0);
		assertEquals("nightly", ns.getName());
		// The alias Report resolves to the task Log in the built namespace.
		assertEquals("Log", ns.getInitialTasks().get(0).getName());
		assertEquals("[info, started]", params(ns.getInitialTasks().get(0)));
		fMetaTrigger weekly = ns.getTrigger().get(0);
		assertTrue(weekly.isCalendar());
		// The day list comes out as one entry holding its count and the day names.
		assertEquals("[15, 9, 2,Mo,We]", params(weekly));
		assertEquals("[message, /alerts, weekly]", params(weekly.getTasks().get(0)));
		fMetaTrigger cond = ns.getTrigger().get(1);
		// A condition's parameters are channel, operator, value and then the property.
		assertEquals("[/orders, >, 10, size]", params(cond));
		assertEquals("[flush]", params(cond.getElseTasks().get(0)));
		// Codes as asserted: 0 for a keyword, 1 for a trigger, 2 for a task, 3 for a declared
		// alias and -1 for an unknown word.
		assertEquals(0, p.getItemType("every"));
		assertEquals(1, p.getItemType("Memory"));
		assertEquals(2, p.getItemType("Publish"));
		assertEquals(3, p.getItemType("Report"));
		assertEquals(-1, p.getItemType("nothing"));
	}

	@Test
	public void invalidSources()
	{
		String[][] cases = {
				{"scheduler s { when Memory < { Log.info(1); } }", "Encountered \"{\" at line 1, column 29."},
				{"scheduler s { initialise { Mail.send(\"x\"); } }", "Encountered \"Mail\" at line 1, column 28."},
				{"scheduler s { every DayOfWeek(75) { } }", "Encountered \"75\" at line 1, column 31."}};
		for (String[] c : cases)
		{
			ParseException e = parser(c[0]).validate(new StringReader(c[0]));
			assertNotNull(c[0], e);
			assertTrue(e.getMessage(), e.getMessage().startsWith(c[1]));
		}
	}
}
