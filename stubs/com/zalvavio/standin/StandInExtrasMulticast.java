// Stands in for the realm server (not in this repository): multicast delivery of data groups by the realm stand-in.
package com.zalvavio.standin;

import com.zalvavio.foundation.drivers.configuration.fMulticastConfig;
import com.zalvavio.foundation.drivers.multicast.fMulticastManager;
import com.zalvavio.foundation.drivers.multicast.server.fMulticastServer;
import com.zalvavio.foundation.io.fConnection;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.nirvana.base.events.nEventFactory;
import com.zalvavio.nirvana.base.events.nMulticastDetails;
import com.zalvavio.nirvana.base.events.nPublished;
import com.zalvavio.nirvana.base.events.nServerHandshake;
import com.zalvavio.nirvana.base.nConstants;
import com.zalvavio.nirvana.base.nDataGroup;

import java.io.IOException;
import java.net.DatagramSocket;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Multicast delivery of the realm stand-in's multicast-enabled data groups, through the project's
 * multicast driver (foundation.drivers.multicast) on the loopback interface. Each such group gets
 * a multicast stream; a member session that supports multicast is told of it (nMulticastDetails
 * OPEN) and gets the group's events over TCP until its receiver has joined (control READY, which
 * the stream answers with its key); it is then told the stream is in sync (IN_SYNC) and from then
 * on gets the group's events by multicast only.
 */
class StandInExtrasMulticast
{
	private static final AtomicInteger sStreamIds = new AtomicInteger(new SecureRandom().nextInt(16000));

	private final StandInExtras myExtras;
	private final Map<Long, Stream> myStreams = new ConcurrentHashMap<Long, Stream>();

	/** The multicast stream of one data group, with the sessions told of it and those receiving it. */
	private final class Stream extends fMulticastServer
	{
		final nDataGroup myGroup;
		final fEventOutputStream myOut;
		final Set<StandInSession> myOpened = new LinkedHashSet<StandInSession>();
		final Set<StandInSession> myReady = new LinkedHashSet<StandInSession>();

		Stream(nDataGroup group, fMulticastConfig config) throws IOException
		{
			super((short) sStreamIds.incrementAndGet(), config, group.getName());
			myGroup = group;
			myOut = new fEventOutputStream(getOutputStream(), nEventFactory.getDefault());
		}

		@Override
		public void controlReceived(fConnection connection, byte command, long first, long last) throws IOException
		{
			super.controlReceived(connection, command, first, last);
			if (command == fMulticastManager.READY || command == fMulticastManager.LEAVE)
			{
				synchronized (this)
				{
					for (StandInSession session : myOpened)
					{
						if (session.control() == connection)
						{
							joined(session, command == fMulticastManager.READY);
							return;
						}
					}
				}
			}
		}

		/** A member's receiver joined (or left) the stream: it is in sync from the next event on. */
		private void joined(StandInSession session, boolean ready)
		{
			if (ready && myReady.add(session))
			{
				session.send(new nMulticastDetails(nMulticastDetails.IN_SYNC, myGroup.getID(), getStreamId(), null));
			}
			else if (!ready)
			{
				myReady.remove(session);
			}
		}
	}

	StandInExtrasMulticast(StandInExtras extras)
	{
		myExtras = extras;
	}

	/** Forgets a closed session; a stream no session was told of is closed. */
	void closed(StandInSession session)
	{
		for (Iterator<Stream> it = myStreams.values().iterator(); it.hasNext();)
		{
			Stream stream = it.next();
			synchronized (stream)
			{
				stream.myReady.remove(session);
				if (stream.myOpened.remove(session) && stream.myOpened.isEmpty())
				{
					it.remove();
					stream.close();
				}
			}
		}
	}

	/** Closes a deleted group's stream, telling the sessions that were told of it. */
	void deleted(nDataGroup group)
	{
		Stream stream = myStreams.remove(group.getID());
		if (stream != null)
		{
			synchronized (stream)
			{
				for (StandInSession session : stream.myOpened)
				{
					session.send(new nMulticastDetails(nMulticastDetails.CLOSE, group.getID(), stream.getStreamId(), null));
				}
				stream.close();
			}
		}
	}

	/** Closes a member whose stream left a group out of the group's stream, as {@link #deleted} does. */
	void removed(nDataGroup group, StandInSession member)
	{
		Stream stream = myStreams.get(group.getID());
		if (stream != null)
		{
			synchronized (stream)
			{
				stream.myReady.remove(member);
				if (stream.myOpened.remove(member))
				{
					member.send(new nMulticastDetails(nMulticastDetails.CLOSE, group.getID(), stream.getStreamId(), null));
				}
			}
		}
	}

	private static boolean supportsMulticast(StandInExtras extras, StandInSession session)
	{
		nServerHandshake hs = extras.handshakeOf(session);
		return hs != null && hs.isMulticastSupport();
	}

	private Stream stream(nDataGroup group) throws IOException
	{
		Stream stream = myStreams.get(group.getID());
		if (stream == null)
		{
			fMulticastConfig config = new fMulticastConfig();
			config.setName("standin-" + group.getName());
			int port;
			try (DatagramSocket free = new DatagramSocket(0))
			{
				port = free.getLocalPort();
			}
			config.setFirstPort(port);
			config.setLastPort(port);
			config.setTTL((short) 1);
			stream = new Stream(group, config);
			myStreams.put(group.getID(), stream);
		}
		return stream;
	}

	/**
	 * Sends a group's event to the members receiving its stream, and announces the stream to the
	 * members that support multicast and were not told yet.
	 *
	 * @param group a multicast-enabled group
	 * @param event the event, its channel id and event id set
	 * @param to the members to deliver to; those served by multicast are removed
	 * @return true if the event went out by multicast
	 */
	synchronized boolean publish(nDataGroup group, nPublished event, Set<StandInSession> to)
	{
		Stream stream;
		try
		{
			stream = stream(group);
		}
		catch (IOException e)
		{
			nConstants.logger.warn("Realm stand-in: no multicast stream for data group " + group.getName() + ": " + e);
			return false;
		}
		boolean any = false;
		synchronized (stream)
		{
			for (StandInSession member : new ArrayList<StandInSession>(to))
			{
				if (!supportsMulticast(myExtras, member))
				{
					continue;
				}
				if (stream.myOpened.add(member))
				{
					myExtras.groups().map(member, group);
					member.send(new nMulticastDetails(nMulticastDetails.OPEN, group.getID(), stream.getStreamId(), stream.getConfig()));
				}
				if (stream.myReady.contains(member))
				{
					to.remove(member);
					any = true;
				}
			}
			if (any)
			{
				try
				{
					stream.myOut.writeEvent(event);
					stream.myOut.flush();
				}
				catch (IOException e)
				{
					nConstants.logger.warn("Realm stand-in: multicast of data group " + group.getName() + " failed: " + e);
					to.addAll(stream.myReady);
				}
			}
		}
		return any;
	}
}
