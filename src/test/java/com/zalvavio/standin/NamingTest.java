package com.zalvavio.standin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zalvavio.nirvana.nSpace.nKeyValueSample;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.Hashtable;
import java.util.Map;
import java.util.TreeMap;

import javax.naming.Binding;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.Name;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameClassPair;
import javax.naming.NameNotFoundException;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;

import org.junit.ClassRule;
import org.junit.Test;

/**
 * The naming context (nSpace) through JNDI, and the nKeyValueSample program,
 * against the realm stand-in.
 */
public class NamingTest
{
	@ClassRule
	public static final StandInSupport sStandIn = new StandInSupport("/");

	private static Context context() throws Exception
	{
		Hashtable<String, Object> env = new Hashtable<String, Object>();
		env.put(Context.INITIAL_CONTEXT_FACTORY, "com.zalvavio.nirvana.nSpace.NirvanaContextFactory");
		env.put(Context.PROVIDER_URL, sStandIn.url());
		return new InitialContext(env);
	}

	/** Bind, lookup, rebind, list, listBindings and unbind through InitialContext. */
	@Test
	public void bindLookupRebindListUnbind() throws Exception
	{
		Context ctx = context();
		try
		{
			ctx.bind("naming/colour", "red");
			ctx.bind("naming/count", 42);
			assertEquals("red", ctx.lookup("naming/colour"));
			try
			{
				// The name is already bound from above, so bind must throw
				// NameAlreadyBoundException; rebind below is the way to replace a value.
				ctx.bind("naming/colour", "blue");
				fail("bound twice");
			}
			catch (NameAlreadyBoundException e)
			{
				// expected
			}
			ctx.rebind("naming/colour", "green");
			// A second, separate context reads "green", which shows the rebind reached the realm
			// and not only ctx's own view.
			Context other = context();
			assertEquals("green", other.lookup("naming/colour"));
			other.close();

			Map<String, String> listed = new TreeMap<String, String>();
			NamingEnumeration<NameClassPair> names = ctx.list("");
			while (names.hasMore())
			{
				NameClassPair pair = names.next();
				listed.put(pair.getName(), pair.getClassName());
			}
			// list reports the class of each bound object: 42 was autoboxed at bind, so it shows
			// as Integer.
			assertEquals(String.class.getName(), listed.get("naming/colour"));
			assertEquals(Integer.class.getName(), listed.get("naming/count"));
			Map<String, Object> bound = new TreeMap<String, Object>();
			NamingEnumeration<Binding> bindings = ctx.listBindings("");
			while (bindings.hasMore())
			{
				Binding b = bindings.next();
				bound.put(b.getName(), b.getObject());
			}
			assertEquals(42, bound.get("naming/count"));

			ctx.unbind("naming/colour");
			try
			{
				ctx.lookup("naming/colour");
				fail("unbound name found");
			}
			catch (NameNotFoundException e)
			{
				// expected
			}
			// Unbinding one name must leave its sibling under the same prefix in place.
			assertEquals(42, ctx.lookup("naming/count"));
		}
		finally
		{
			ctx.close();
		}
	}

	/** A parsed name does not start or end with a longer name. */
	@Test
	public void nameStartsEndsWithLonger() throws Exception
	{
		Context ctx = context();
		try
		{
			NameParser parser = ctx.getNameParser("");
			Name shortName = parser.parse("naming/a");
			Name longName = parser.parse("naming/a/b");
			// "naming/a" has two components and "naming/a/b" has three, so only the longer one can
			// start with the shorter.
			assertTrue(longName.startsWith(shortName));
			assertFalse(shortName.startsWith(longName));
			assertFalse(shortName.endsWith(longName));
		}
		finally
		{
			ctx.close();
		}
	}

	/** The sample binds and reads back its value, and a second run's key is listed beside the first. */
	@Test
	public void keyValueSample() throws Exception
	{
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		// The sample prints to System.out, so output is captured here; the finally restores it
		// even if main throws.
		System.setOut(new PrintStream(buffer, true));
		try
		{
			nKeyValueSample.main(new String[] {sStandIn.url(), "p2key", "p2value"});
			nKeyValueSample.main(new String[] {sStandIn.url(), "p2other", "second"});
		}
		finally
		{
			System.setOut(out);
		}
		String printed = buffer.toString();
		assertTrue(printed, printed.contains("Key is : p2key and Value is : p2value"));
		assertTrue(printed, printed.contains("Key is : p2other and Value is : second"));
		Context ctx = context();
		try
		{
			Map<String, String> listed = new TreeMap<String, String>();
			NamingEnumeration<NameClassPair> names = ctx.list("");
			while (names.hasMore())
			{
				NameClassPair pair = names.next();
				listed.put(pair.getName(), pair.getClassName());
			}
			// Only containsKey is checked, because bindings left by other tests in this class,
			// such as naming/count, may also be listed.
			assertTrue(listed.toString(), listed.containsKey("p2key") && listed.containsKey("p2other"));
		}
		finally
		{
			ctx.close();
		}
	}

	/** Fewer than three arguments print the usage and exit 1 (run as a child java process). */
	@Test
	public void keyValueSampleUsage() throws Exception
	{
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		// Puts the sample's own code source ahead of the test class path so the child JVM can load
		// it.
		String classes = new File(nKeyValueSample.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
		String cp = classes + File.pathSeparator + System.getProperty("java.class.path");
		Process p = new ProcessBuilder(java, "-cp", cp, nKeyValueSample.class.getName(), sStandIn.url(), "onlykey")
				.redirectErrorStream(true).start();
		// Reads all output before waitFor, so the child cannot stall on a full pipe. Stderr is
		// merged, so the usage text is found whichever stream it goes to.
		String printed = new String(p.getInputStream().readAllBytes());
		assertEquals(1, p.waitFor());
		assertTrue(printed, printed.contains("RNAME Key Value"));
	}
}
