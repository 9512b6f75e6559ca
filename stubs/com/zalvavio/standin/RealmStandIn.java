// Stands in for the realm server (not in this repository): a small realm built on the project's own server drivers, login contexts and events.
package com.zalvavio.standin;

import com.zalvavio.foundation.drivers.configuration.fBaseDriverConfig;
import com.zalvavio.foundation.drivers.configuration.fHTTPConfig;
import com.zalvavio.foundation.drivers.configuration.fHTTPSConfig;
import com.zalvavio.foundation.drivers.configuration.fSSLConfig;
import com.zalvavio.foundation.drivers.configuration.fSocketConfig;
import com.zalvavio.foundation.drivers.fConnectionDetails;
import com.zalvavio.foundation.drivers.fDriver;
import com.zalvavio.foundation.drivers.fServerDriver;
import com.zalvavio.foundation.drivers.fServerDriverFactory;
import com.zalvavio.foundation.drivers.handlers.fAcceptHandler;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nEventFactory;
import com.zalvavio.nirvana.base.nChannelAttributes;
import com.zalvavio.nirvana.base.nConstants;
import com.zalvavio.nirvana.nAdmin.events.nAdminEventFactory;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A realm stand-in: listens on the given URLs through the project's server drivers, and keeps its
 * channels, queues, events and subscriptions in memory, answering every client request from them.
 * <p>
 * Start: {@code java com.zalvavio.standin.RealmStandIn nsp://localhost:9000 [-data DIR]}
 */
public class RealmStandIn implements fAcceptHandler
{
	/** The largest event buffer the stand-in tells its clients at the handshake. */
	public static final long sMaxBufferSize = 20 * 1024 * 1024;

	/** Seconds without a write after which a session is sent a heartbeat. */
	static final long sHeartbeatSeconds = 20;

	private final String myName;
	private final File myDataDir;
	private final Map<fServerDriver, String> myDrivers = Collections.synchronizedMap(new LinkedHashMap<fServerDriver, String>());
	private final Map<String, StandInChannel> myChannels = new ConcurrentHashMap<String, StandInChannel>();
	private final Map<Long, StandInChannel> myChannelIds = new ConcurrentHashMap<Long, StandInChannel>();
	private final Set<StandInSession> mySessions = ConcurrentHashMap.newKeySet();
	private final AtomicLong mySessionIds = new AtomicLong(System.currentTimeMillis() << 16);
	private final ThreadPoolExecutor myWorkers = (ThreadPoolExecutor) Executors.newCachedThreadPool(r -> daemon(r, "Realm stand-in worker"));
	private final ScheduledThreadPoolExecutor myTimer = new ScheduledThreadPoolExecutor(1, r -> daemon(r, "Realm stand-in timer"));

	private static Thread daemon(Runnable r, String name)
	{
		Thread t = new Thread(r, name);
		t.setDaemon(true);
		return t;
	}

	private RealmStandIn(String name, File dataDir)
	{
		myName = name;
		myDataDir = dataDir;
		myTimer.scheduleWithFixedDelay(() -> {
			for (StandInSession s : mySessions)
			{
				s.heartbeat(sHeartbeatSeconds * 1000);
			}
		}, sHeartbeatSeconds, sHeartbeatSeconds, TimeUnit.SECONDS);
	}

	/**
	 * Starts a realm stand-in.
	 *
	 * @param args the URLs to listen on (nsp://host:port ...), optionally "-data DIR"
	 * @return the running stand-in
	 * @throws IOException if a URL is malformed or can't be listened on
	 */
	public static RealmStandIn start(String... args) throws IOException
	{
		List<String> urls = new ArrayList<String>();
		File data = null;
		for (int i = 0; i < args.length; i++)
		{
			if ("-data".equals(args[i]) && i + 1 < args.length)
			{
				data = new File(args[++i]);
			}
			else
			{
				urls.add(args[i]);
			}
		}
		if (urls.isEmpty())
		{
			throw new IOException("No URL to listen on given");
		}
		// Admin requests are admin events: read them with the admin event factory, as a realm does.
		if (!(nEventFactory.getDefault() instanceof nAdminEventFactory))
		{
			nEventFactory.setInstance(nAdminEventFactory.getInstance());
		}
		fConnectionDetails first = new fConnectionDetails(urls.get(0));
		RealmStandIn realm = new RealmStandIn("standin-" + first.getPort(), data);
		try
		{
			for (String url : urls)
			{
				realm.listen(url);
			}
		}
		catch (IOException e)
		{
			realm.stop();
			throw e;
		}
		StandInExtensions.of(realm);
		return realm;
	}

	private void listen(String url) throws IOException
	{
		fConnectionDetails cd = new fConnectionDetails(url);
		String name = fConnectionDetails.getProtocolString(cd.getType()) + cd.getPort();
		fBaseDriverConfig config;
		switch (cd.getType())
		{
			case 0:
				config = new fSocketConfig(name, cd.getHost(), cd.getPort());
				break;
			case 1:
				config = new fHTTPConfig(name, cd.getHost(), cd.getPort());
				break;
			case 2:
				config = new fSSLConfig(name, cd.getHost(), cd.getPort());
				break;
			case 3:
				config = new fHTTPSConfig(name, cd.getHost(), cd.getPort());
				break;
			default:
				myDrivers.put(StandInSecurity.listen(cd, name, this), url);
				return;
		}
		StandInSecurity.configure(config);
		myDrivers.put(fServerDriverFactory.getServerDriver(config, this), url);
	}

	/** Stops listening and closes every session. */
	public void stop()
	{
		for (fServerDriver driver : new ArrayList<fServerDriver>(myDrivers.keySet()))
		{
			try
			{
				driver.close();
			}
			catch (Exception e)
			{
				nConstants.logger.info("Realm stand-in: closing " + myDrivers.get(driver) + ": " + e);
			}
		}
		myDrivers.clear();
		for (StandInSession s : new ArrayList<StandInSession>(mySessions))
		{
			s.close();
		}
		myTimer.shutdownNow();
		myWorkers.shutdownNow();
		StandInStore.stopped(this);
	}

	/** @return the server drivers this stand-in listens with and their URLs (the live map) */
	Map<fServerDriver, String> getDrivers()
	{
		return myDrivers;
	}

	/** @return the URLs this stand-in listens on */
	public Collection<String> getUrls()
	{
		return new ArrayList<String>(myDrivers.values());
	}

	/** @return the realm name given to clients */
	public String getName()
	{
		return myName;
	}

	/** @return the directory for persistent stores, null if none was given */
	public File getDataDir()
	{
		return myDataDir;
	}

	/**
	 * Takes over a connection the server driver accepted and logged in.
	 */
	@Override
	public void accept(fDriver driver, fServerDriver server)
	{
		try
		{
			StandInSession session = new StandInSession(this, driver, myDrivers.getOrDefault(server, server.getConfig().getURL()));
			mySessions.add(session);
			myWorkers.execute(session);
		}
		catch (IOException e)
		{
			nConstants.logger.warn("Realm stand-in: can't take connection " + driver.getId(), e);
		}
	}

	/**
	 * Pushes an event to every session but one whose handshake was answered.
	 *
	 * @param event the event
	 * @param except the session left out, null for none
	 */
	void broadcast(nEvent event, StandInSession except)
	{
		for (StandInSession s : mySessions)
		{
			if (s != except && s.getSessionId() != 0)
			{
				s.send(event);
			}
		}
	}

	void removeSession(StandInSession session)
	{
		mySessions.remove(session);
	}

	long nextSessionId()
	{
		return mySessionIds.incrementAndGet();
	}

	void execute(Runnable task)
	{
		myWorkers.execute(task);
	}

	/** @return the thread pools this stand-in runs, by name */
	Map<String, ThreadPoolExecutor> getPools()
	{
		return Map.of("Workers", myWorkers, "Timer", myTimer);
	}

	/**
	 * @param name a store name
	 * @return the name without leading slashes, so "/a/b" and "a/b" name the same store
	 */
	static String normalise(String name)
	{
		int i = 0;
		while (i < name.length() && name.charAt(i) == '/')
		{
			i++;
		}
		return name.substring(i);
	}

	/**
	 * Creates a store, or returns the existing one of that name if its base attributes are the
	 * same.
	 *
	 * @param wanted the requested attributes
	 * @param startEID the event id before the first one to assign, -1 to start at 0
	 * @return the store, null if one of that name exists with other attributes
	 */
	/** Told of each store created (true) or deleted (false), e.g. to push namespace updates to admin sessions. */
	final List<java.util.function.BiConsumer<StandInChannel, Boolean>> myStoreListeners = new java.util.concurrent.CopyOnWriteArrayList<java.util.function.BiConsumer<StandInChannel, Boolean>>();

	synchronized StandInChannel createChannel(nChannelAttributes wanted, long startEID)
	{
		StandInChannel existing = getChannel(wanted.getName());
		if (existing != null)
		{
			nChannelAttributes a = existing.getAttributes();
			boolean same = a.getChannelMode() == wanted.getChannelMode() && a.getType() == wanted.getType()
					&& a.getMaxEvents() == wanted.getMaxEvents() && a.getTTL() == wanted.getTTL();
			return same ? existing : null;
		}
		nChannelAttributes attributes = new nChannelAttributes(wanted);
		attributes.regenerateUniqueId();
		StandInChannel channel = new StandInChannel(attributes, startEID);
		myChannels.put(normalise(wanted.getName()), channel);
		myChannelIds.put(attributes.getUniqueId(), channel);
		myStoreListeners.forEach(l -> l.accept(channel, true));
		return channel;
	}

	/**
	 * @param name a store name
	 * @return the store, null if there is none
	 */
	StandInChannel getChannel(String name)
	{
		return name == null ? null : myChannels.get(normalise(name));
	}

	/**
	 * @param id a store's unique id
	 * @return the store, null if there is none
	 */
	StandInChannel getChannel(long id)
	{
		return myChannelIds.get(id);
	}

	/** @return all stores */
	Collection<StandInChannel> getChannels()
	{
		return new ArrayList<StandInChannel>(myChannels.values());
	}

	/**
	 * @param name a store name
	 * @return the deleted store, null if there was none
	 */
	synchronized StandInChannel deleteChannel(String name)
	{
		StandInChannel channel = myChannels.remove(normalise(name));
		if (channel != null)
		{
			myChannelIds.remove(channel.getId());
			channel.clear();
			myStoreListeners.forEach(l -> l.accept(channel, false));
		}
		return channel;
	}

	/**
	 * Starts the stand-in and keeps it running.
	 *
	 * @param args the URLs to listen on, optionally "-data DIR"
	 * @throws Exception if it can't start
	 */
	public static void main(String[] args) throws Exception
	{
		if (args.length == 0)
		{
			System.out.println("Usage: RealmStandIn URL... [-data DIR]   e.g. RealmStandIn nsp://localhost:9000");
			System.exit(1);
		}
		RealmStandIn realm = start(args);
		for (String url : realm.getUrls())
		{
			System.out.println("Realm stand-in " + realm.getName() + " listening on " + url);
		}
		Thread.currentThread().join();
	}
}
