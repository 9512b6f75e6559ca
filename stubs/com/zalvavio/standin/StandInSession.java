// Stands in for the realm server (not in this repository): one client session on the realm stand-in, and the dispatcher of its requests.
package com.zalvavio.standin;

import com.zalvavio.foundation.base.fExternalable;
import com.zalvavio.foundation.drivers.fDriver;
import com.zalvavio.foundation.drivers.fMultiplexManager;
import com.zalvavio.foundation.drivers.multicast.fMulticastManager;
import com.zalvavio.foundation.io.fConnection;
import com.zalvavio.foundation.io.fBaseEventFactory;
import com.zalvavio.foundation.filters.fFilter;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.security.fSubject;
import com.zalvavio.nirvana.base.events.nBaseBatchedChannel;
import com.zalvavio.nirvana.base.events.nBaseUser;
import com.zalvavio.nirvana.base.events.nBatchPublish;
import com.zalvavio.nirvana.base.events.nChannelIterate;
import com.zalvavio.nirvana.base.events.nChannelNotFoundExceptionEvent;
import com.zalvavio.nirvana.base.events.nDeleteChannel;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nEventFactory;
import com.zalvavio.nirvana.base.events.nExceptionEvent;
import com.zalvavio.nirvana.base.events.nFindAndSubscribe;
import com.zalvavio.nirvana.base.events.nFlowControl;
import com.zalvavio.nirvana.base.events.nGetChannelList;
import com.zalvavio.nirvana.base.events.nGetLastEID;
import com.zalvavio.nirvana.base.events.nGetLastStoredEID;
import com.zalvavio.nirvana.base.events.nHeartBeat;
import com.zalvavio.nirvana.base.events.nMakeChannel;
import com.zalvavio.nirvana.base.events.nPublished;
import com.zalvavio.nirvana.base.events.nPurge;
import com.zalvavio.nirvana.base.events.nRemoveSub;
import com.zalvavio.nirvana.base.events.nServerHandshake;
import com.zalvavio.nirvana.base.events.nSynchronous;
import com.zalvavio.nirvana.base.events.nUserSubscribe;
import com.zalvavio.nirvana.base.nChannelAttributes;
import com.zalvavio.nirvana.base.nConstants;
import com.zalvavio.nirvana.base.nExceptionFactory;
import com.zalvavio.nirvana.base.nSubscriptionAttributes;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One connection accepted by the realm stand-in: reads the client's events with the project's
 * event factory, answers each request from the realm's state and pushes subscribed events.
 */
public class StandInSession implements Runnable
{
	private final RealmStandIn myRealm;
	private final fDriver myDriver;
	private final String myUrl;
	private volatile fEventInputStream myIn;
	private volatile fEventOutputStream myOut;
	private final Map<Long, StandInChannel.Subscriber> mySubscriptions = new ConcurrentHashMap<Long, StandInChannel.Subscriber>();
	private volatile boolean isClosed;
	private volatile long mySessionId;
	private long myLastWrite = System.currentTimeMillis();
	private final fConnection myControl = new fConnection();

	/**
	 * @param realm the realm stand-in
	 * @param driver the accepted and logged in driver
	 * @param url the URL the realm listens on for this driver
	 * @throws IOException if the driver streams can't be had
	 */
	public StandInSession(RealmStandIn realm, fDriver driver, String url) throws IOException
	{
		myRealm = realm;
		myDriver = driver;
		myUrl = url;
		myIn = new fEventInputStream(driver.getInputStream(), nEventFactory.getDefault());
		myOut = new fEventOutputStream(driver.getOutputStream(), nEventFactory.getDefault());
	}

	/** @return the realm stand-in this session belongs to */
	public RealmStandIn getRealm()
	{
		return myRealm;
	}

	/** @return the subject the driver logged in as, null if none */
	public fSubject getSubject()
	{
		return myDriver.getSubject();
	}

	/** @return the session id given at the handshake, 0 before it */
	public long getSessionId()
	{
		return mySessionId;
	}

	/** @return the URL of the realm this session connected on */
	public String getUrl()
	{
		return myUrl;
	}

	/** Reads the client's write-handler byte, then its events until the link closes. */
	@Override
	public void run()
	{
		try
		{
			myIn.readByte();
			while (!isClosed)
			{
				int id = myIn.readInt();
				if (id == fBaseEventFactory.OOB_MULTIPLEX_REQUEST)
				{
					multiplex();
					continue;
				}
				if (id == fMulticastManager.OOB_ID)
				{
					fMulticastManager.getInstance().handleRequest(control());
					continue;
				}
				nEvent event = nEventFactory.getDefault().getEvent(id);
				if (event == null)
				{
					throw new IOException("Unknown event id " + id + " on the wire");
				}
				event.readExternal(myIn);
				dispatch(event);
			}
		}
		catch (Exception e)
		{
			if (!isClosed)
			{
				nConstants.logger.info("Realm stand-in: session " + Long.toHexString(mySessionId) + " ended: " + e);
			}
		}
		finally
		{
			close();
		}
	}

	/**
	 * Answers the client's switch to multiplexing (id 120): the link carries virtual connection 0
	 * from then on, and the realm takes each further virtual connection as a new session.
	 */
	/** @return a connection over this session's current streams, on which multicast control messages (out-of-band request 121) travel */
	fConnection control()
	{
		myControl.eventIn = myIn;
		myControl.eventOut = myOut;
		return myControl;
	}

	private void multiplex() throws IOException
	{
		fMultiplexManager manager;
		synchronized (myOut)
		{
			myOut.writeInt(fBaseEventFactory.OOB_MULTIPLEX_REQUEST);
			myOut.flush();
			manager = new fMultiplexManager(myDriver, myRealm);
			fDriver first = manager.create(0);
			myIn = new fEventInputStream(first.getInputStream(), nEventFactory.getDefault());
			myOut = new fEventOutputStream(first.getOutputStream(), nEventFactory.getDefault());
		}
		manager.start();
	}

	/**
	 * Writes an event to the client.
	 *
	 * @param event the event
	 * @return false if the link is closed, or if this is a worker's answer to a request the session cancelled (answered then)
	 */
	public boolean send(nEvent event)
	{
		if (isClosed || !StandInExtrasWaits.mayAnswer())
		{
			return false;
		}
		try
		{
			synchronized (myOut)
			{
				myOut.writeEvent(event);
				myOut.flush();
				myLastWrite = System.currentTimeMillis();
			}
			return true;
		}
		catch (IOException e)
		{
			close();
			return false;
		}
	}

	/**
	 * Sends a heartbeat if nothing was written for the given time.
	 *
	 * @param idle the idle time in milliseconds
	 */
	void heartbeat(long idle)
	{
		if (System.currentTimeMillis() - myLastWrite >= idle)
		{
			send(new nHeartBeat());
		}
	}

	/** Closes the link and drops this session's subscriptions. */
	public void close()
	{
		if (isClosed)
		{
			return;
		}
		isClosed = true;
		for (StandInChannel.Subscriber sub : mySubscriptions.values())
		{
			sub.getChannel().unsubscribe(sub);
		}
		mySubscriptions.clear();
		myRealm.removeSession(this);
		StandInExtensions.closed(this);
		try
		{
			myDriver.close();
		}
		catch (Exception e)
		{
			// already closed
		}
	}

	private static nExceptionEvent error(int requestId, int exceptionId, String message)
	{
		return new nExceptionEvent(requestId, message, exceptionId);
	}

	private static nExceptionEvent notFound(int requestId, long channelId)
	{
		nChannelNotFoundExceptionEvent event = new nChannelNotFoundExceptionEvent(channelId, "Store id " + channelId + " not found", nExceptionFactory.nChannelNotFound);
		event.setRequestId(requestId);
		return event;
	}

	private void dispatch(nEvent event) throws Exception
	{
		if (StandInExtensions.handle(this, event))
		{
			return;
		}
		int rid = (event instanceof nSynchronous) ? ((nSynchronous) event).getRequestId() : -1;
		switch (event.getId())
		{
			case nEventFactory.SERVER_HANDSHAKE:
				synchronized (myOut)
				{
					send(handshake((nServerHandshake) event));
				}
				break;
			case nEventFactory.HEARTBEAT:
				break;
			case nEventFactory.SERVER_DISCONNECT:
				send(event);
				close();
				break;
			case nEventFactory.ADD_CHANNEL:
				send(makeChannel((nMakeChannel) event));
				break;
			case nEventFactory.ADD_CHANNELS:
			case nEventFactory.DEL_CHANNELS:
				send(batch((nBaseBatchedChannel) event));
				break;
			case nEventFactory.DEL_CHANNEL:
			case nEventFactory.USER_FIND:
				send(findOrDelete((nBaseUser) event));
				break;
			case nEventFactory.USER_GET_CHANNEL_LIST:
				send(channelList((nGetChannelList) event));
				break;
			case nEventFactory.PUBLISH_REQUEST:
				publish((nPublished) event, ((nPublished) event).getChannelAttributesId());
				break;
			case nEventFactory.BATCH_PUBLISH:
				batchPublish((nBatchPublish) event);
				break;
			case nEventFactory.USER_SUBSCRIBE:
				subscribe((nUserSubscribe) event);
				break;
			case nEventFactory.FIND_SUBSCRIBE:
				findAndSubscribe((nFindAndSubscribe) event);
				break;
			case nEventFactory.USER_UNSUBSCRIBE:
				unsubscribe(((nRemoveSub) event).getChannelAttributesId());
				send(event);
				break;
			case nEventFactory.USER_FLOW_CONTROL:
				StandInChannel.Subscriber sub = mySubscriptions.get(((nFlowControl) event).getChannelId());
				if (sub != null)
				{
					sub.setFlow(((nFlowControl) event).getState() == nFlowControl.FLOW_ON);
				}
				break;
			case nEventFactory.CHANNEL_ITERATE:
				iterate((nChannelIterate) event);
				break;
			case nEventFactory.GET_LAST_EID:
			case nEventFactory.GET_LAST_STORED_EID:
				send(lastEID((nBaseUser) event));
				break;
			case nEventFactory.PURGE:
				send(purge((nPurge) event));
				break;
			default:
				if (event instanceof nSynchronous)
				{
					send(error(rid, nExceptionFactory.nUnexpected, "The realm stand-in does not serve " + event.getEventName()));
				}
				else
				{
					nConstants.logger.info("Realm stand-in: ignored " + event.getEventName());
				}
		}
	}

	private nServerHandshake handshake(nServerHandshake request)
	{
		if (mySessionId == 0)
		{
			mySessionId = request.getSessionId() != 0 ? request.getSessionId() : myRealm.nextSessionId();
		}
		nServerHandshake reply = new nServerHandshake();
		reply.setRequestId(request.getRequestId());
		reply.setSessionId(mySessionId);
		reply.setTransactionTTL(request.getTransactionTTL());
		reply.setMaxBufferSize(RealmStandIn.sMaxBufferSize);
		reply.setRealmName(myRealm.getName());
		reply.setBuildName(request.getBuildName());
		reply.setBuildDate(request.getBuildDate());
		reply.setJavaVersion("Java " + System.getProperty("java.version"));
		reply.setOSName(System.getProperty("os.name"));
		reply.setOSVersion(System.getProperty("os.version"));
		fSubject subject = myDriver.getSubject();
		reply.setClientUser(subject == null ? request.getClientUser() : subject.getUser());
		String id = myDriver.getId();
		reply.setClientHostName(id != null && id.lastIndexOf(':') > 0 ? id.substring(0, id.lastIndexOf(':')) : id);
		reply.setServerRNames(new String[] {myUrl});
		reply.setDataStreamId(request.getDataStreamId() != null ? request.getDataStreamId() : Long.toHexString(mySessionId));
		reply.setEnableDataStream(request.isEnableDataStream());
		return reply;
	}

	private nEvent makeChannel(nMakeChannel request)
	{
		nChannelAttributes wanted = request.getChannelAttributes();
		long start = wanted.getChannelMode() == StandInChannel.sQueueMode ? -1 : request.getInitialEID();
		StandInChannel channel = myRealm.createChannel(wanted, start);
		if (channel == null)
		{
			return error(request.getRequestId(), nExceptionFactory.nChannelAlreadyExists, "Store " + wanted.getName() + " already exists with other attributes");
		}
		request.setChannelAttributes(channel.getAttributes());
		return request;
	}

	private nEvent findOrDelete(nBaseUser request)
	{
		String name = request.getChannelAttributes().getName();
		StandInChannel channel = request.getId() == nEventFactory.DEL_CHANNEL ? myRealm.deleteChannel(name) : myRealm.getChannel(name);
		if (channel == null)
		{
			return error(request.getRequestId(), nExceptionFactory.nChannelNotFound, "Store " + name + " not found");
		}
		if (request.getId() != nEventFactory.DEL_CHANNEL && request.getChannelAttributes().getChannelMode() == StandInChannel.sQueueMode && !channel.isQueue())
		{
			return error(request.getRequestId(), nExceptionFactory.nIllegalChanMode, "Store " + name + " is not a queue");
		}
		request.setChannelAttributes(channel.getAttributes());
		if (request.getId() == nEventFactory.DEL_CHANNEL)
		{
			nDeleteChannel notice = new nDeleteChannel(channel.getAttributes());
			notice.setRequestId(-1);
			myRealm.broadcast(notice, this);
		}
		return request;
	}

	private nEvent batch(nBaseBatchedChannel request)
	{
		fExternalable[] requests = request.getRequestAttributes();
		fExternalable[] results = new fExternalable[requests == null ? 0 : requests.length];
		for (int i = 0; i < results.length; i++)
		{
			results[i] = request.getId() == nEventFactory.ADD_CHANNELS ? makeChannel((nMakeChannel) requests[i]) : findOrDelete((nBaseUser) requests[i]);
		}
		request.setResponseAttributes(results);
		return request;
	}

	private nEvent channelList(nGetChannelList request)
	{
		List<nChannelAttributes> found = new ArrayList<nChannelAttributes>();
		if (!request.getChannelList().isEmpty())
		{
			for (nChannelAttributes wanted : request.getChannelList())
			{
				StandInChannel channel = myRealm.getChannel(wanted.getName());
				if (channel != null)
				{
					found.add(channel.getAttributes());
				}
			}
		}
		else
		{
			String match = request.getMatch() == null ? "" : RealmStandIn.normalise(request.getMatch());
			for (StandInChannel channel : myRealm.getChannels())
			{
				if (RealmStandIn.normalise(channel.getAttributes().getName()).startsWith(match))
				{
					found.add(channel.getAttributes());
				}
			}
		}
		request.setChannelList(found);
		return request;
	}

	private void publish(nPublished event, long channelId)
	{
		StandInChannel channel = myRealm.getChannel(channelId);
		if (channel == null)
		{
			send(notFound(-1, channelId));
			return;
		}
		channel.publish(event);
	}

	private void batchPublish(nBatchPublish request)
	{
		nPublished[] events = request.getEvents();
		long[] destinations = request.getDestinations();
		for (int i = 0; i < events.length; i++)
		{
			if (request.publishToAll())
			{
				for (int d = 0; d < destinations.length; d++)
				{
					publish(d == 0 ? events[i] : (nPublished) events[i].getClone(), destinations[d]);
				}
			}
			else if (i < destinations.length)
			{
				publish(events[i], destinations[i]);
			}
		}
		if (request.isSynchronous())
		{
			nBatchPublish reply = new nBatchPublish(new nPublished[0], new long[0]);
			reply.setRequestId(request.getRequestId());
			send(reply);
		}
	}

	/**
	 * Forgets a subscription whose channel was deleted.
	 *
	 * @param sub the subscription
	 */
	void dropped(StandInChannel.Subscriber sub)
	{
		mySubscriptions.remove(sub.getChannel().getId(), sub);
	}

	private void unsubscribe(long channelId)
	{
		StandInChannel.Subscriber sub = mySubscriptions.remove(channelId);
		if (sub != null)
		{
			sub.getChannel().unsubscribe(sub);
		}
	}

	/**
	 * Subscribes this session to a channel and answers the request before the first pushed event.
	 *
	 * @return the reply, or null when it was already sent
	 */
	private nEvent addSubscriber(nSynchronous request, StandInChannel channel, String selector, long eid, boolean sendPurge, nEvent reply)
	{
		if (mySubscriptions.containsKey(channel.getId()))
		{
			return error(request.getRequestId(), nExceptionFactory.nUserAlreadySubscribed, "Already subscribed to " + channel.getAttributes().getName());
		}
		fFilter filter;
		try
		{
			filter = StandInChannel.parse(selector);
		}
		catch (Throwable e)
		{
			return error(request.getRequestId(), nExceptionFactory.nSelectorParser, "Invalid selector " + selector + ": " + e.getMessage());
		}
		StandInChannel.Subscriber sub = channel.new Subscriber(this, filter, sendPurge);
		mySubscriptions.put(channel.getId(), sub);
		synchronized (channel)
		{
			if (reply != null)
			{
				send(reply);
			}
			channel.subscribe(sub, eid);
		}
		return null;
	}

	private void subscribe(nUserSubscribe request)
	{
		StandInChannel channel = myRealm.getChannel(request.getChannelAttributesId());
		nEvent failure = channel == null
				? notFound(request.getRequestId(), request.getChannelAttributesId())
				: addSubscriber(request, channel, request.getSelector(), request.getEID(), request.sendPurge(), request);
		if (failure != null)
		{
			send(failure);
		}
	}

	private void findAndSubscribe(nFindAndSubscribe request)
	{
		fExternalable[] wanted = request.getRequestAttributes();
		fExternalable[] results = new fExternalable[wanted == null ? 0 : wanted.length];
		List<Object[]> toSubscribe = new ArrayList<Object[]>();
		for (int i = 0; i < results.length; i++)
		{
			nSubscriptionAttributes attr = (nSubscriptionAttributes) wanted[i];
			StandInChannel channel = myRealm.getChannel(attr.getChannelName());
			if (channel == null)
			{
				results[i] = error(request.getRequestId(), nExceptionFactory.nChannelNotFound, "Store " + attr.getChannelName() + " not found");
				continue;
			}
			try
			{
				StandInChannel.parse(attr.getSelector());
			}
			catch (Throwable e)
			{
				results[i] = error(request.getRequestId(), nExceptionFactory.nSelectorParser, "Invalid selector " + attr.getSelector());
				continue;
			}
			results[i] = channel.getAttributes();
			toSubscribe.add(new Object[] {channel, attr, attr.getEID() >= 0 ? attr.getEID() : channel.getLastEID() + 1});
		}
		request.setResponseAttributes(results);
		send(request);
		for (Object[] s : toSubscribe)
		{
			nSubscriptionAttributes attr = (nSubscriptionAttributes) s[1];
			nEvent failure = addSubscriber(request, (StandInChannel) s[0], attr.getSelector(), (Long) s[2], false, null);
			if (failure != null)
			{
				nConstants.logger.info("Realm stand-in: find and subscribe: " + ((nExceptionEvent) failure).getMessage());
			}
		}
	}

	private void iterate(final nChannelIterate request)
	{
		final StandInChannel channel = myRealm.getChannel(request.getChannelAttributesId());
		if (channel == null)
		{
			send(notFound(request.getRequestId(), request.getChannelAttributesId()));
			return;
		}
		final fFilter filter;
		try
		{
			filter = StandInChannel.parse(request.getSelector());
		}
		catch (Throwable e)
		{
			send(error(request.getRequestId(), nExceptionFactory.nSelectorParser, "Invalid selector " + request.getSelector()));
			return;
		}
		int command = request.getCommand();
		if (command == nChannelIterate.sNext && request.getTimeout() > 0 && channel.find(command, request.getEID(), filter) == null)
		{
			myRealm.execute(StandInExtrasWaits.waiting(this, channel, new Runnable()
			{
				public void run()
				{
					try
					{
						iterateReply(request, channel.waitForNext(request.getEID(), filter, request.getTimeout()));
					}
					catch (InterruptedException e)
					{
						iterateReply(request, null);
					}
				}
			}));
			return;
		}
		boolean finds = command <= nChannelIterate.sPrev;
		iterateReply(request, finds ? channel.find(command, request.getEID(), filter) : null);
	}

	private void iterateReply(nChannelIterate request, nPublished event)
	{
		request.setEvent(event);
		if (event != null)
		{
			request.setEID(event.getEID());
		}
		send(request);
	}

	private nEvent lastEID(nBaseUser request)
	{
		StandInChannel channel = myRealm.getChannel(request.getChannelAttributes().getName());
		if (channel == null)
		{
			return notFound(request.getRequestId(), request.getChannelAttributes().getUniqueId());
		}
		request.setChannelAttributes(channel.getAttributes());
		if (request instanceof nGetLastEID)
		{
			((nGetLastEID) request).setEID(channel.getLastEID());
			((nGetLastEID) request).setEventCount(channel.getEventCount());
		}
		else
		{
			((nGetLastStoredEID) request).setEID(channel.getLastStoredEID());
		}
		return request;
	}

	private nEvent purge(nPurge request)
	{
		StandInChannel channel = myRealm.getChannel(request.getChannelAttributesId());
		if (channel == null)
		{
			return notFound(request.getRequestId(), request.getChannelAttributesId());
		}
		try
		{
			channel.purge(request, StandInChannel.parse(request.getSelector()));
		}
		catch (Throwable e)
		{
			return error(request.getRequestId(), nExceptionFactory.nSelectorParser, "Invalid selector " + request.getSelector());
		}
		return request;
	}
}
