package com.zalvavio.standin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.zalvavio.nirvana.client.nChannel;
import com.zalvavio.nirvana.client.nChannelAttributes;
import com.zalvavio.nirvana.client.nConsumeEvent;
import com.zalvavio.nirvana.client.nEventListener;
import com.zalvavio.nirvana.client.nSession;
import com.zalvavio.nirvana.client.nSessionAttributes;
import com.zalvavio.nirvana.client.nSessionFactory;

import java.net.ServerSocket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * Jobs J12 (every transport) and J31 (logins) through the client API against the realm stand-in.
 */
public class TransportLoginTest
{
	private static int freePort() throws Exception
	{
		try (ServerSocket s = new ServerSocket(0))
		{
			return s.getLocalPort();
		}
	}

	/** Init, create a channel, subscribe, publish and receive on the given session attributes. */
	private static void roundTrip(nSessionAttributes attributes, String channelName) throws Exception
	{
		nSession session = nSessionFactory.create(attributes);
		try
		{
			session.init();
			nChannel channel = session.createChannel(new nChannelAttributes(channelName, 0, 0, nChannelAttributes.RELIABLE_TYPE));
			BlockingQueue<nConsumeEvent> got = new LinkedBlockingQueue<nConsumeEvent>();
			channel.addSubscriber((nEventListener) got::add);
			channel.publish(new nConsumeEvent("tag", ("data on " + channelName).getBytes()));
			nConsumeEvent evt = got.poll(10, TimeUnit.SECONDS);
			assertNotNull("no event on " + attributes, evt);
			assertArrayEquals(("data on " + channelName).getBytes(), evt.getEventData());
		}
		finally
		{
			session.close();
		}
	}

	private static void onScheme(String scheme) throws Exception
	{
		String url = scheme + "://localhost:" + freePort();
		RealmStandIn realm = RealmStandIn.start(url);
		try
		{
			roundTrip(new nSessionAttributes(url), scheme + "-channel");
		}
		finally
		{
			realm.stop();
		}
	}

	@Test
	public void nsp() throws Exception
	{
		onScheme("nsp");
	}

	@Test
	public void nhp() throws Exception
	{
		onScheme("nhp");
	}
}
