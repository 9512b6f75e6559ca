package com.zalvavio.standin;

import static org.junit.Assert.assertTrue;

import com.zalvavio.nirvana.client.nConsumeEvent;
import com.zalvavio.nirvana.client.nEventListener;
import com.zalvavio.nirvana.client.nSession;
import com.zalvavio.nirvana.client.nSessionAttributes;
import com.zalvavio.nirvana.client.nSessionFactory;

import java.net.ServerSocket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.rules.ExternalResource;

/**
 * Support shared by the stand-in test classes (not a test itself): as a class rule, a realm
 * stand-in started in-process on a free port before the class's tests and stopped after them;
 * sessions made and initialised on a URL; a collector of the events a subscriber receives.
 */
final class StandInSupport extends ExternalResource
{
	private final String mySuffix;
	private RealmStandIn myRealm;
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
		myRealm = RealmStandIn.start(myUrl);
	}

	@Override
	protected void after()
	{
		if (myRealm != null)
		{
			myRealm.stop();
		}
	}

	/** @return the running stand-in */
	RealmStandIn realm()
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
		final BlockingQueue<nConsumeEvent> myEvents = new LinkedBlockingQueue<nConsumeEvent>();

		public void go(nConsumeEvent evt)
		{
			myEvents.add(evt);
		}

		/** @return the next event, which must arrive within 10 seconds */
		nConsumeEvent next() throws InterruptedException
		{
			nConsumeEvent evt = next(10000);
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
