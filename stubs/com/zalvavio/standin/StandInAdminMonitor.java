// Stands in for the realm server (not in this repository): the monitoring feeds of a realm stand-in (status channel, connections, log, audit).
package com.zalvavio.standin;

import com.zalvavio.foundation.base.fEventDictionary;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.security.fSubject;
import com.zalvavio.nirvana.base.events.nConnectionSubscribe;
import com.zalvavio.nirvana.base.events.nConnectionUpdate;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nPublished;
import com.zalvavio.nirvana.base.events.nRemoveSub;
import com.zalvavio.nirvana.base.events.nServerHandshake;
import com.zalvavio.nirvana.base.nChannelAttributes;
import com.zalvavio.nirvana.base.nChannelStatus;
import com.zalvavio.nirvana.base.nConstants;
import com.zalvavio.nirvana.nAdmin.events.nAuditEvent;
import com.zalvavio.nirvana.nAdmin.events.nLogEvent;
import com.zalvavio.nirvana.nAdmin.nServerStatus;

import java.io.ByteArrayOutputStream;
import java.lang.management.BufferPoolMXBean;
import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * What a realm stand-in tells its monitors: every StatusBroadcast milliseconds the realm's
 * nServerStatus on the status channel and its realm and store status to the admin sessions' data
 * streams; the realm's connections to connection listeners
 * (nConnectionSubscribe on unique id -1, pushed nConnectionUpdate), its admin log lines to log
 * listeners (nLogEvent) and its audit records to audit listeners (nAuditEvent, kept for replay).
 */
class StandInAdminMonitor
{
	/** Audit records kept for listeners that ask for the history. */
	private static final int sAuditKept = 1000;

	private final StandInAdmin myAdmin;
	private final long myStart = System.currentTimeMillis();
	private final Map<StandInSession, nServerHandshake> myConnections = new ConcurrentHashMap<StandInSession, nServerHandshake>();
	private final Set<StandInSession> myPending = ConcurrentHashMap.newKeySet();
	private final Set<StandInSession> myConnectionListeners = ConcurrentHashMap.newKeySet();
	private final Set<StandInSession> myLogListeners = ConcurrentHashMap.newKeySet();
	private final Set<StandInSession> myAuditListeners = ConcurrentHashMap.newKeySet();
	private final List<fEventDictionary> myAudit = new ArrayList<fEventDictionary>();
	private final AtomicLong myTotalConnections = new AtomicLong();
	private final AtomicLong myPublished = new AtomicLong();
	/** The sessions subscribed to each store, by store id, and the subscriptions made to each. */
	private final Map<Long, Set<StandInSession>> mySubscribers = new ConcurrentHashMap<Long, Set<StandInSession>>();
	private final Map<Long, AtomicLong> mySubscriptions = new ConcurrentHashMap<Long, AtomicLong>();
	private volatile boolean isBroadcasting;

	StandInAdminMonitor(StandInAdmin admin)
	{
		myAdmin = admin;
	}

	boolean handle(StandInSession session, nEvent event)
	{
		switch (event.getId())
		{
			case 66:
				if (!myConnections.containsKey(session) && myPending.add(session))
				{
					myTotalConnections.incrementAndGet();
					nServerHandshake hs = (nServerHandshake) event;
					// The core gives the session its id when it answers the handshake, after this.
					myAdmin.myRealm.execute(() -> {
						for (int i = 0; i < 100 && session.getSessionId() == 0; i++)
						{
							sleep(10);
						}
						if (myPending.remove(session))
						{
							myConnections.put(session, hs);
							connection(session, hs, true);
						}
					});
				}
				startBroadcast();
				return false;
			case 99:
				published();
				return false;
			case 17:
				Set<StandInSession> subscribers = mySubscribers.get(((nRemoveSub) event).getChannelAttributesId());
				if (subscribers != null)
				{
					subscribers.remove(session);
				}
				return false;
			case 21:
				nConnectionSubscribe sub = (nConnectionSubscribe) event;
				if (sub.getChannelAttributes().getUniqueId() != -1)
				{
					return false;
				}
				if (!sub.isSubscribe())
				{
					myConnectionListeners.remove(session);
				}
				else if (myConnectionListeners.add(session))
				{
					myConnections.forEach((s, hs) -> session.send(update(s, hs, true)));
				}
				if (sub.isSynchronous())
				{
					session.send(sub);
				}
				return true;
			case 77:
				listen(myLogListeners, session, ((nLogEvent) event).addListener());
				return true;
			case 78:
				nAuditEvent audit = (nAuditEvent) event;
				listen(myAuditListeners, session, audit.addListener());
				if (audit.addListener() && audit.replay())
				{
					synchronized (myAudit)
					{
						myAudit.forEach(d -> session.send(new nAuditEvent(d)));
					}
				}
				return true;
			default:
				return false;
		}
	}

	/** Counts a publish request for the realm status. */
	void published()
	{
		myPublished.incrementAndGet();
	}

	/** Counts a subscription to a store for the realm and store status. */
	void subscribed(StandInSession session, StandInChannel channel)
	{
		if (channel != null && mySubscribers.computeIfAbsent(channel.getId(), id -> ConcurrentHashMap.newKeySet()).add(session))
		{
			mySubscriptions.computeIfAbsent(channel.getId(), id -> new AtomicLong()).incrementAndGet();
		}
	}

	private static void sleep(long ms)
	{
		try
		{
			Thread.sleep(ms);
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
		}
	}

	private static void listen(Set<StandInSession> listeners, StandInSession session, boolean add)
	{
		if (add)
		{
			listeners.add(session);
		}
		else
		{
			listeners.remove(session);
		}
	}

	void closed(StandInSession session)
	{
		myPending.remove(session);
		nServerHandshake hs = myConnections.remove(session);
		myConnectionListeners.remove(session);
		myLogListeners.remove(session);
		myAuditListeners.remove(session);
		mySubscribers.values().forEach(subscribers -> subscribers.remove(session));
		if (hs != null)
		{
			connection(session, hs, false);
		}
	}

	private static fSubject subject(StandInSession session, nServerHandshake hs)
	{
		return session.getSubject() != null ? session.getSubject() : new fSubject(hs.getClientUser(), hs.getClientHostName());
	}

	private nConnectionUpdate update(StandInSession session, nServerHandshake hs, boolean added)
	{
		nChannelAttributes realm = new nChannelAttributes();
		realm.setUniqueId(0);
		String id = Long.toHexString(session.getSessionId());
		if (!added)
		{
			return new nConnectionUpdate(realm, id, true);
		}
		fSubject subject = subject(session, hs);
		String protocol = session.getUrl() == null ? "nsp" : session.getUrl().substring(0, session.getUrl().indexOf(':'));
		return new nConnectionUpdate(realm, protocol, id, subject, "", hs.getDataStreamId(), hs.getJavaVersion(), hs.getOSVersion(), hs.getOSName(),
				hs.getBuildName(), hs.getBuildDate(), false, false);
	}

	private void connection(StandInSession session, nServerHandshake hs, boolean added)
	{
		for (StandInSession listener : myConnectionListeners)
		{
			listener.send(update(session, hs, added));
		}
		log((added ? "New connection " : "Connection closed ") + Long.toHexString(session.getSessionId()) + " user " + subject(session, hs));
	}

	/** Logs a line of the realm and sends it to the log listeners. */
	void log(String line)
	{
		nConstants.logger.info("Realm stand-in " + myAdmin.myRealm.getName() + ": " + line);
		for (StandInSession listener : myLogListeners)
		{
			listener.send(new nLogEvent(line));
		}
	}

	/**
	 * Records an admin action and sends it to the audit listeners.
	 *
	 * @param by the session that asked for it, null for the realm itself
	 * @param type the object type (nAdminAPI.nAuditEvent sRealm, sChannel ...)
	 * @param operation the operation (sModify, sDelete, sAdd ...)
	 */
	void audit(StandInSession by, int type, int operation, String object, long oldPerms, long newPerms)
	{
		fEventDictionary d = new fEventDictionary();
		d.put("TSB", System.currentTimeMillis());
		d.put("SUB", by == null || by.getSubject() == null ? "" : by.getSubject().toString());
		d.put("OBJ", object);
		d.put("TYPE", type);
		d.put("OP", operation);
		d.put("OLD", oldPerms);
		d.put("NEW", newPerms);
		synchronized (myAudit)
		{
			myAudit.add(d);
			if (myAudit.size() > sAuditKept)
			{
				myAudit.remove(0);
			}
		}
		for (StandInSession listener : myAuditListeners)
		{
			listener.send(new nAuditEvent(d));
		}
		log("Audit " + operation + " of " + object + " by " + d.getString("SUB"));
	}

	private synchronized void startBroadcast()
	{
		if (!isBroadcasting)
		{
			isBroadcasting = true;
			myAdmin.myRealm.execute(this::broadcast);
		}
	}

	/** Publishes the realm and store status on the status channel until the realm stops. */
	private void broadcast()
	{
		try
		{
			for (long last = 0; !Thread.currentThread().isInterrupted(); Thread.sleep(50))
			{
				if (System.currentTimeMillis() - last >= myAdmin.config().statusInterval())
				{
					last = System.currentTimeMillis();
					broadcastOnce();
				}
			}
		}
		catch (InterruptedException e)
		{
			// the realm stopped
		}
		catch (Exception e)
		{
			nConstants.logger.warn("Realm stand-in: status broadcast stopped: " + e);
		}
	}

	/**
	 * Publishes the realm's status (an nServerStatus) on the status channel, and pushes the realm
	 * and store status to the admin sessions' data streams (channel id 1: an event of the stream itself).
	 */
	private void broadcastOnce() throws Exception
	{
		List<StandInChannel> channels = new ArrayList<StandInChannel>(myAdmin.myRealm.getChannels());
		Vector<nChannelStatus> stores = new Vector<nChannelStatus>();
		for (StandInChannel c : channels)
		{
			nChannelStatus s = new nChannelStatus(c.getAttributes());
			s.setCounts(c.getLastEID(), c.getEventCount(), mySubscribers.getOrDefault(c.getId(), Set.of()).size(), mySubscriptions.getOrDefault(c.getId(), new AtomicLong()).get(),
					c.getLastEID() + 1, c.getConsumed());
			stores.add(s);
		}
		StandInChannel status = myAdmin.myRealm.getChannel(StandInAdmin.sStatusChannel);
		if (status != null)
		{
			Runtime rt = Runtime.getRuntime();
			nServerStatus server = new nServerStatus(new Date(myStart), myAdmin.myRealm.getName(), rt.totalMemory(), rt.freeMemory(), Thread.activeCount(),
					myTotalConnections.get(), myPublished.get(), subscriptions(), myAdmin.secureRealm().getACL().size(), realms(), stores, new Vector<Object>());
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			fEventOutputStream out = new fEventOutputStream(bytes);
			server.writeExternal(out);
			out.flush();
			status.publish(new nPublished(status.getId(), "ServerStatus".getBytes(), bytes.toByteArray(), (byte) 0, new fEventDictionary(), 0, false, null));
		}
		nPublished realm = realmStatus(1);
		nPublished store = storeStatus(1, stores);
		nPublished pools = poolStatus(1);
		realm.setId(10);
		store.setId(10);
		pools.setId(10);
		for (StandInSession admin : myAdmin.admins())
		{
			admin.send(realm);
			admin.send(store);
			admin.send(pools);
		}
	}

	private long subscriptions()
	{
		return mySubscriptions.values().stream().mapToLong(AtomicLong::get).sum();
	}

	/** @return the realms this one knows: itself and those added to it */
	private int realms()
	{
		return 1 + StandInExtras.addedRealms(myAdmin.myRealm).size();
	}

	/** @return the status of the thread pools the stand-in runs: size, idle threads, queued and completed tasks */
	private nPublished poolStatus(long channelId)
	{
		fEventDictionary d = new fEventDictionary();
		d.put("Name", "ThreadPool");
		myAdmin.myRealm.getPools().forEach((name, pool) -> {
			fEventDictionary p = new fEventDictionary();
			p.put("Size", pool.getPoolSize());
			p.put("Idle", pool.getPoolSize() - pool.getActiveCount());
			p.put("Queue", pool.getQueue().size());
			p.put("Total", pool.getCompletedTaskCount());
			d.put(name, p);
		});
		return new nPublished(channelId, "ThreadPool".getBytes(), new byte[0], (byte) 0, d, 0, false, null);
	}

	private nPublished realmStatus(long channelId)
	{
		fEventDictionary d = new fEventDictionary();
		Runtime rt = Runtime.getRuntime();
		long gcCount = 0;
		long gcTime = 0;
		for (GarbageCollectorMXBean gc : ManagementFactory.getGarbageCollectorMXBeans())
		{
			gcCount += Math.max(gc.getCollectionCount(), 0);
			gcTime += Math.max(gc.getCollectionTime(), 0);
		}
		d.put("Name", "RealmStatus");
		d.put("Published", myPublished.get());
		// the admin API reads this as the realm's total subscriptions
		d.put("Consumed", subscriptions());
		d.put("Total", rt.totalMemory());
		d.put("Free", rt.freeMemory());
		d.put("Connections", myTotalConnections.get());
		d.put("Current", (long) myConnections.size());
		d.put("Threads", Thread.activeCount());
		d.put("PausedPublishing", false);
		d.put("MaxDirect", rt.maxMemory());
		d.put("UsedDirect", ManagementFactory.getPlatformMXBeans(BufferPoolMXBean.class).stream().filter(b -> b.getName().equals("direct")).mapToLong(BufferPoolMXBean::getMemoryUsed).sum());
		d.put("Start", myStart);
		d.put("Now", System.currentTimeMillis());
		d.put("Realms", realms());
		d.put("GCCount", gcCount);
		d.put("GCTime", gcTime);
		d.put("UsageValue", rt.totalMemory() - rt.freeMemory());
		d.put("UsageMaxValue", rt.maxMemory());
		return new nPublished(channelId, "RealmStatus".getBytes(), new byte[0], (byte) 0, d, 0, false, null);
	}

	private nPublished storeStatus(long channelId, List<nChannelStatus> stores) throws Exception
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		fEventOutputStream out = new fEventOutputStream(bytes, true);
		out.writeInt(stores.size());
		for (nChannelStatus s : stores)
		{
			s.writeExternal(out);
		}
		out.flush();
		fEventDictionary d = new fEventDictionary();
		d.put("Name", "ChannelStatus");
		d.put("Compressed", false);
		d.put("Data", bytes.toByteArray());
		return new nPublished(channelId, "ChannelStatus".getBytes(), new byte[0], (byte) 0, d, 0, false, null);
	}
}
