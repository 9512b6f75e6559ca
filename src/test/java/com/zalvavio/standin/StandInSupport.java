package com.zalvavio.standin;

import static org.junit.Assert.assertTrue;

import com.zalvavio.nirvana.client.nConsumeEvent;
import com.zalvavio.nirvana.client.nEventListener;
import com.zalvavio.nirvana.client.nSession;
import com.zalvavio.nirvana.client.nSessionAttributes;
import com.zalvavio.nirvana.client.nSessionFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.rules.ExternalResource;

/**
 * Support shared by the stand-in test classes (not a test itself): as a class rule, a realm
 * stand-in started as the README starts it (its own main, in a JVM of its own) on a free port
 * before the class's tests and stopped after them;
 * sessions made and initialised on a URL; a collector of the events a subscriber receives.
 */
final class StandInSupport extends ExternalResource
{
	private final String mySuffix;
	private Realm myRealm;
	private String myUrl;

	/** A stand-in on nsp://localhost:(a free port). */
	StandInSupport()
	{
		this("");
	}

	/**
	 * @param suffix added to the end of the URL, e.g. "/"
	 */
	StandInSupport(String suffix)
	{
		mySuffix = suffix;
	}

	@Override
	protected void before() throws Throwable
	{
		myUrl = "nsp://localhost:" + freePort() + mySuffix;
		myRealm = launch(myUrl);
	}

	@Override
	protected void after()
	{
		try
		{
			// Null only if before() never set the realm.
			if (myRealm != null)
			{
				myRealm.stop();
			}
		}
		catch (InterruptedException e)
		{
			// after() cannot throw InterruptedException, so the interrupt flag is set again for
			// the caller to see.
			Thread.currentThread().interrupt();
		}
	}

	/** @return the running stand-in */
	Realm realm()
	{
		return myRealm;
	}

	/** @return the URL the stand-in listens on */
	String url()
	{
		return myUrl;
	}

	/** @return a new initialised session on the stand-in */
	nSession connect() throws Exception
	{
		return connect(myUrl);
	}

	/**
	 * Starts a realm stand-in as the README does: RealmStandIn's main in a JVM of its own, on the
	 * build's class path. Arguments that start with "-D" go to that JVM, the others to main.
	 *
	 * @return the stand-in, once it has printed that it listens
	 */
	static Realm launch(String... args) throws Exception
	{
		// The child runs the java of this JVM's java.home. The class path is target/classes plus
		// the trimmed contents of target/classpath.txt, both relative to the working folder; a
		// missing file makes Files.readAllBytes throw.
		List<String> command = new ArrayList<String>(Arrays.asList(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"--add-opens", "java.base/java.util=ALL-UNNAMED", "--add-opens", "java.base/java.nio=ALL-UNNAMED", "-cp",
				"target/classes" + File.pathSeparator + new String(Files.readAllBytes(Paths.get("target", "classpath.txt"))).trim()));
		List<String> main = new ArrayList<String>(Arrays.asList(RealmStandIn.class.getName()));
		// JVM options must come before the class name, so ("-Dx=1", url) gives "java … -Dx=1
		// RealmStandIn url".
		for (String arg : args)
		{
			(arg.startsWith("-D") ? command : main).add(arg);
		}
		command.addAll(main);
		// Errors share the one stream, so the "listening on" line and any failure text both land
		// in output.
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
		StringBuffer output = new StringBuffer();
		String line;
		// Blocks with no time limit until that line appears or the process ends, which gives null.
		while ((line = out.readLine()) != null && !line.contains(" listening on "))
		{
			output.append(line).append('\n');
		}
		if (line == null)
		{
			throw new IllegalStateException("The stand-in did not start:\n" + output);
		}
		// The third word is taken as the realm name and the last word as the URL, so these
		// positions depend on the printed line's format.
		String[] words = line.split(" ");
		// Keeps reading so the child never stalls on a full output pipe. StringBuffer is
		// synchronised, so output() may read it from the test thread.
		Thread drain = new Thread(() -> {
			try
			{
				for (String l; (l = out.readLine()) != null;)
				{
					output.append(l).append('\n');
				}
			}
			catch (Exception e)
			{
				// the stand-in has ended
			}
		});
		drain.setDaemon(true);
		drain.start();
		return new Realm(process, words[2], words[words.length - 1], output);
	}

	/** A realm stand-in running in a JVM of its own. */
	static final class Realm
	{
		private final Process myProcess;
		private final String myName;
		private final String myUrl;
		private final StringBuffer myOutput;

		private Realm(Process process, String name, String url, StringBuffer output)
		{
			myProcess = process;
			myName = name;
			myUrl = url;
			myOutput = output;
		}

		/** @return the realm name it gives its clients */
		String getName()
		{
			return myName;
		}

		/** @return the first URL it listens on */
		String getUrl()
		{
			return myUrl;
		}

		/** @return what it has printed so far */
		String output()
		{
			return myOutput.toString();
		}

		/** Stops it as a user does (a terminating signal) and waits for its JVM to end. */
		void stop() throws InterruptedException
		{
			myProcess.destroy();
			// The result is ignored: stop() returns after 20 seconds even if the JVM still runs.
			// On a process that has already ended, it returns at once.
			myProcess.waitFor(20, TimeUnit.SECONDS);
		}
	}

	/** @return a local port free at the time of the call */
	static int freePort() throws Exception
	{
		try (ServerSocket s = new ServerSocket(0))
		{
			return s.getLocalPort();
		}
	}

	/** @return a new initialised session on the URL */
	static nSession connect(String url) throws Exception
	{
		nSession session = nSessionFactory.create(new nSessionAttributes(url));
		session.init();
		return session;
	}

	/** Collects the events an asynchronous subscriber or reader receives. */
	static class Collector implements nEventListener
	{
		/**
		 * Unbounded, so go() never blocks the thread that delivers events.
		 */
		final BlockingQueue<nConsumeEvent> myEvents = new LinkedBlockingQueue<nConsumeEvent>();

		public void go(nConsumeEvent evt)
		{
			myEvents.add(evt);
		}

		/** @return the next event, which must arrive within 10 seconds */
		nConsumeEvent next() throws InterruptedException
		{
			nConsumeEvent evt = next(10000);
			// Fails the test instead of handing back null.
			assertTrue("an event must arrive", evt != null);
			return evt;
		}

		/** @return the next event within the time, or null */
		nConsumeEvent next(long ms) throws InterruptedException
		{
			return myEvents.poll(ms, TimeUnit.MILLISECONDS);
		}
	}
}
