// Stands in for the realm server (not in this repository): the realm stand-in's persistent channels (in the project's own multi-file store), its configuration groups and its log settings.
package com.zalvavio.standin;

import com.zalvavio.foundation.base.fExternalable;
import com.zalvavio.foundation.configuration.fConfigException;
import com.zalvavio.foundation.configuration.fConfigObject;
import com.zalvavio.foundation.configuration.fConfigurationListener;
import com.zalvavio.foundation.filters.fFilter;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.foundation.logger.fLoggerUtils;
import com.zalvavio.foundation.persist.fMultiFileStoreManager;
import com.zalvavio.nirvana.base.events.nBaseBatchedChannel;
import com.zalvavio.nirvana.base.events.nBaseUser;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nEventFactory;
import com.zalvavio.nirvana.base.events.nMakeChannel;
import com.zalvavio.nirvana.base.events.nPublished;
import com.zalvavio.nirvana.base.events.nPurge;
import com.zalvavio.nirvana.base.nChannelAttributes;
import com.zalvavio.nirvana.base.nChannelList;
import com.zalvavio.nirvana.base.nConstants;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the channels of a persistent type (2, every event) and of the mixed type (3, the events
 * flagged persistent) of a realm stand-in started with {@code -data DIR} in the project's own
 * multi-file store, one folder per channel under {@code DIR/channels}: the channel's definition
 * as nChannelList streams it ({@code channel.nsb}) and its events ({@code *.mem}). A restarted
 * stand-in on the same folder makes these channels again with their events and event ids. Queues
 * of these types are kept the same way, an event leaving the store when it leaves the queue for
 * good. The other channel types stay in memory only.
 * <p>
 * Also holds the realm's log settings, the configuration group {@value #sLoggingGroup} (the admin
 * requests read and commit it through {@link #getConfigGroups} and {@link #commitConfig}), saved
 * under {@code DIR/RealmSpecific}: the file, level and rolling of the process's log, which the
 * stand-in and the clients in the same process write to, by default {@code DIR/standin.log}.
 */
class StandInStore implements StandInExtension, fConfigurationListener
{
	/** The group of log settings. */
	static final String sLoggingGroup = "LoggingConfig";
	/** Log setting: the log file, empty for the standard error stream. */
	static final String sLogFile = "LogFile";
	/** Log setting: the lowest level written (fLogger.sTrace to fLogger.sOff). */
	static final String sLogLevel = "fLoggerLevel";
	/** Log setting: the size in bytes after which the log file is rolled. */
	static final String sLogSize = "LogSize";
	/** Log setting: the highest number a rolled file takes, so N keeps N+1 files, name.0 (the newest) to name.N. */
	static final String sLogDepth = "RolledLogFileDepth";
	/** The log file of a stand-in with a data folder, in that folder. */
	static final String sDefaultLogFile = "standin.log";

	/** Channel manager file, of the extension nChannelList gives channel manager files. */
	private static final String sDefinition = "channel.nsb";
	private static final int sEventsPerFile = 10000;
	private static final Map<StandInChannel, fMultiFileStoreManager> sStores = new ConcurrentHashMap<StandInChannel, fMultiFileStoreManager>();
	private static final Map<RealmStandIn, StandInStore> sRealms = new ConcurrentHashMap<RealmStandIn, StandInStore>();

	private final RealmStandIn myRealm;
	private final File myChannelDir;
	private final Map<String, StandInStoreConfig> myGroups = new TreeMap<String, StandInStoreConfig>();
	private final int myStartLevel = fLogger.getLogLevel();
	private String myLogFile = "";

	StandInStore(RealmStandIn realm)
	{
		myRealm = realm;
		File data = realm.getDataDir();
		myChannelDir = data == null ? null : new File(data, "channels");
		sRealms.put(realm, this);
		try
		{
			loadGroups(data);
			if (myChannelDir != null)
			{
				reload();
			}
		}
		catch (Exception e)
		{
			nConstants.logger.error("Realm stand-in: can't load its store and settings from " + data, e);
		}
	}

	private static boolean isPersistent(nChannelAttributes a)
	{
		return a.getType() == 2 || a.getType() == 3;
	}

	@Override
	public boolean handle(StandInSession session, nEvent event) throws Exception
	{
		if (myChannelDir == null)
		{
			return false;
		}
		switch (event.getId())
		{
			case nEventFactory.ADD_CHANNEL:
				create((nMakeChannel) event);
				break;
			case nEventFactory.ADD_CHANNELS:
			case nEventFactory.DEL_CHANNELS:
				fExternalable[] requests = ((nBaseBatchedChannel) event).getRequestAttributes();
				for (int i = 0; requests != null && i < requests.length; i++)
				{
					if (requests[i] instanceof nMakeChannel)
					{
						create((nMakeChannel) requests[i]);
					}
					else if (requests[i] instanceof nBaseUser)
					{
						delete(((nBaseUser) requests[i]).getChannelAttributes().getName());
					}
				}
				break;
			case nEventFactory.DEL_CHANNEL:
				delete(((nBaseUser) event).getChannelAttributes().getName());
				break;
			case nEventFactory.PURGE:
				purge((nPurge) event);
				break;
			default:
		}
		// the core answers each of these from the channels, which this area only backs on disk
		return false;
	}

	/**
	 * Makes a persistent channel ahead of the core, which then finds it, and gives it a store.
	 */
	private synchronized void create(nMakeChannel request)
	{
		nChannelAttributes wanted = request.getChannelAttributes();
		if (!isPersistent(wanted))
		{
			return;
		}
		StandInChannel channel = myRealm.createChannel(wanted, wanted.getChannelMode() == StandInChannel.sQueueMode ? -1 : request.getInitialEID());
		if (channel == null || sStores.containsKey(channel))
		{
			return;
		}
		File dir = folder(channel.getAttributes().getName());
		try
		{
			fMultiFileStoreManager store = open(dir, channel.getAttributes(), Math.max(channel.getLastEID() + 1, 0));
			if (channel.getLastEID() >= 0)
			{
				store.setLastEID(channel.getLastEID());
			}
			try (fEventOutputStream out = new fEventOutputStream(new FileOutputStream(new File(dir, sDefinition))))
			{
				new nChannelList(channel.getAttributes()).streamStatic(out);
			}
			sStores.put(channel, store);
		}
		catch (IOException e)
		{
			nConstants.logger.error("Realm stand-in: " + channel.getAttributes().getName() + " is kept in memory only, no store in " + dir, e);
		}
	}

	private File folder(String name)
	{
		return new File(myChannelDir, URLEncoder.encode(RealmStandIn.normalise(name), StandardCharsets.UTF_8));
	}

	private static fMultiFileStoreManager open(File dir, nChannelAttributes a, long firstEID) throws IOException
	{
		// a persistent channel writes every event; a mixed one only those flagged persistent
		return new fMultiFileStoreManager(dir.getPath(), nEventFactory.getDefault(), firstEID, null, a.getTTL(), a.getMaxEvents(), a.getType() == 2, sEventsPerFile);
	}

	/**
	 * Makes the channels kept under the data folder again, with their events and event ids.
	 */
	private void reload() throws IOException
	{
		File[] dirs = myChannelDir.listFiles(f -> new File(f, sDefinition).isFile());
		if (dirs == null)
		{
			return;
		}
		Arrays.sort(dirs);
		for (File dir : dirs)
		{
			nChannelList definition = new nChannelList();
			try (fEventInputStream in = new fEventInputStream(new FileInputStream(new File(dir, sDefinition))))
			{
				definition.streamStatic(in);
			}
			fMultiFileStoreManager store = open(dir, definition.getAttributes(), 0);
			StandInChannel channel = myRealm.createChannel(definition.getAttributes(), store.getLastKey());
			if (channel == null)
			{
				store.close();
				continue;
			}
			Object[] batch = new Object[256];
			long from = -1;
			for (int n = store.getEvents(from, batch); n > 0; n = n < batch.length ? 0 : store.getEvents(from, batch))
			{
				for (int i = 0; i < n; i++)
				{
					nPublished event = (nPublished) batch[i];
					event.setChannelAttributesId(channel.getId());
					channel.restore(event);
					from = event.getEID() + 1;
				}
				Arrays.fill(batch, null);
			}
			sStores.put(channel, store);
			nConstants.logger.info("Realm stand-in: reloaded " + channel.getAttributes().getName() + " with " + channel.getEventCount() + " events");
		}
	}

	/**
	 * Writes an event a channel has just taken to the channel's store, if it has one. Called by
	 * StandInChannel.publish while it holds the channel, so events are stored in event id order.
	 *
	 * @param channel the channel
	 * @param event the event, with its event id
	 */
	static void kept(StandInChannel channel, nPublished event)
	{
		fMultiFileStoreManager store = sStores.get(channel);
		if (store == null)
		{
			return;
		}
		try
		{
			// the channel gave the event id: the store records it as allocated, as its own
			// allocation would, so that ids carry on after a restart
			store.setLastEID(event.getEID());
			if (store.putEvent(event))
			{
				return;
			}
		}
		catch (IOException e)
		{
			nConstants.logger.warn(e);
		}
		nConstants.logger.warn("Realm stand-in: event " + event.getEID() + " of " + channel.getAttributes().getName() + " not stored");
	}

	/**
	 * Takes events off a queue's store when they leave the queue for good: popped, taken by an
	 * asynchronous reader without a transaction, or committed by a transactional reader.
	 *
	 * @param queue the queue
	 * @param events the events gone
	 */
	static void gone(StandInChannel queue, List<nPublished> events)
	{
		fMultiFileStoreManager store = sStores.get(queue);
		for (int i = 0; store != null && i < events.size(); i++)
		{
			store.purgeEvents(events.get(i).getEID());
		}
	}

	private synchronized void delete(String name)
	{
		StandInChannel channel = myRealm.getChannel(name);
		fMultiFileStoreManager store = channel == null ? null : sStores.remove(channel);
		if (store != null)
		{
			File dir = folder(channel.getAttributes().getName());
			new File(dir, sDefinition).delete();
			store.destroy(true);
		}
	}

	private void purge(nPurge request)
	{
		StandInChannel channel = myRealm.getChannel(request.getChannelAttributesId());
		fMultiFileStoreManager store = channel == null ? null : sStores.get(channel);
		if (store == null)
		{
			return;
		}
		fFilter filter;
		try
		{
			filter = StandInChannel.parse(request.getSelector());
		}
		catch (Throwable e)
		{
			return; // the core answers the selector error
		}
		long end = request.getEndEID() < 0 ? Long.MAX_VALUE : request.getEndEID();
		synchronized (channel)
		{
			store.purgeEvents(request.getStartEID(), end, filter);
		}
	}

	/**
	 * Closes the stores of a stopped realm and gives the log back to the standard error stream
	 * and its former level. Called by RealmStandIn.stop.
	 *
	 * @param realm the stopped realm
	 */
	static void stopped(RealmStandIn realm)
	{
		StandInStore area = sRealms.remove(realm);
		if (area != null)
		{
			area.close();
		}
	}

	private synchronized void close()
	{
		for (StandInChannel channel : myRealm.getChannels())
		{
			fMultiFileStoreManager store = sStores.remove(channel);
			if (store != null)
			{
				store.close();
			}
		}
		if (!myLogFile.isEmpty())
		{
			fLoggerUtils.redirectLogger(nConstants.logger, System.err);
			myLogFile = "";
		}
		if (fLogger.getLogLevel() != myStartLevel)
		{
			fLogger.setLogLevel(myStartLevel);
		}
	}

	private void loadGroups(File data) throws IOException, fConfigException
	{
		String log = data == null ? "" : new File(data, sDefaultLogFile).getPath();
		StandInStoreConfig logging = new StandInStoreConfig(sLoggingGroup, "Log of the realm stand-in and the clients in its process", false, data);
		logging.setWaitForWrite(true);
		logging.item(sLogFile, log, "The log file, empty for the standard error stream", fConfigObject.fConfig_STRING, fConfigObject.fConfig_NO_MIN, fConfigObject.fConfig_NO_MAX)
				.item(sLogLevel, fLogger.getLogLevel(), "Lowest level written: 0 trace, 1 debug, 2 info, 3 warn, 4 error, 5 fatal, 6 log, 7 off", fConfigObject.fConfig_RANGE, fLogger.sTrace, fLogger.sOff)
				.item(sLogSize, fLogger.sDefaultLogSize, "Size in bytes after which the log file is rolled", fConfigObject.fConfig_RANGE, 1024, Integer.MAX_VALUE)
				.item(sLogDepth, fLogger.sRolledLogFileDepth, "Highest rolled log file number: N keeps name.0 (the newest) to name.N", fConfigObject.fConfig_RANGE, 1, 1000);
		logging.setWaitForWrite(false);
		logging.listen(this);
		myGroups.put(logging.getGroupName(), logging);
		configure(logging);
	}

	@Override
	public String getName()
	{
		return "Realm stand-in " + myRealm.getName() + " log";
	}

	/**
	 * Applies the log settings: file (rolled into name.0, name.1 ...), size, depth and level.
	 */
	@Override
	public synchronized void configure(fConfigObject group)
	{
		StandInStoreConfig settings = (StandInStoreConfig) group;
		fLogger.sDefaultLogSize = Integer.parseInt(settings.value(sLogSize));
		fLogger.sRolledLogFileDepth = Integer.parseInt(settings.value(sLogDepth));
		String file = settings.value(sLogFile).trim();
		if (!file.equals(myLogFile))
		{
			try
			{
				if (file.isEmpty())
				{
					fLoggerUtils.redirectLogger(nConstants.logger, System.err);
				}
				else
				{
					fLogger.setLogManager("2");
					fLogger.setOut(file);
				}
				myLogFile = file;
			}
			catch (IOException e)
			{
				nConstants.logger.error("Realm stand-in: can't log to " + file, e);
			}
		}
		int level = Integer.parseInt(settings.value(sLogLevel));
		if (level != fLogger.getLogLevel())
		{
			fLogger.setLogLevel(level);
		}
	}

	private static StandInStore of(RealmStandIn realm)
	{
		for (StandInExtension area : StandInExtensions.of(realm))
		{
			if (area instanceof StandInStore)
			{
				return (StandInStore) area;
			}
		}
		throw new IllegalStateException("No store area");
	}

	/**
	 * @param realm a realm stand-in
	 * @return its configuration groups, by name (what a client's nConfiguration 52 gets)
	 */
	static Vector<fConfigObject> getConfigGroups(RealmStandIn realm)
	{
		StandInStore area = of(realm);
		synchronized (area)
		{
			return new Vector<fConfigObject>(area.myGroups.values());
		}
	}

	/**
	 * Commits a group a client sent (nConfiguration 53): saves it and applies it.
	 *
	 * @param realm a realm stand-in
	 * @param group the group with its new values
	 * @return the realm's group, with the new values
	 * @throws fConfigException if there is no such group, it is read only, or a key or value is not valid
	 */
	static StandInStoreConfig commitConfig(RealmStandIn realm, fConfigObject group) throws fConfigException
	{
		StandInStore area = of(realm);
		StandInStoreConfig mine;
		synchronized (area)
		{
			mine = area.myGroups.get(group.getGroupName());
		}
		if (mine == null)
		{
			throw new fConfigException("Group : " + group.getGroupName() + " is not bound");
		}
		mine.commit(group);
		nConstants.logger.log("Realm stand-in " + realm.getName() + ": configuration group " + mine.getGroupName() + " committed");
		return mine;
	}
}
