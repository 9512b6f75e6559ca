// Stands in for the realm server (not in this repository): the administration requests of the realm stand-in.
package com.zalvavio.standin;

import com.zalvavio.foundation.drivers.fConnectionDetails;
import com.zalvavio.foundation.security.fAclList;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nGetRealm;
import com.zalvavio.nirvana.base.events.nDeleteChannel;
import com.zalvavio.nirvana.base.events.nMakeChannel;
import com.zalvavio.nirvana.base.nChannelAttributes;
import com.zalvavio.nirvana.base.nConstants;
import com.zalvavio.nirvana.base.nRealm;
import com.zalvavio.nirvana.nAdmin.events.nAdminContainer;
import com.zalvavio.nirvana.nAdmin.events.nChannelMap;
import com.zalvavio.nirvana.nAdmin.events.nConfiguration;
import com.zalvavio.nirvana.nAdmin.events.nRealmMap;
import com.zalvavio.nirvana.nAdmin.events.nServerMap;
import com.zalvavio.nirvana.nAdmin.nSecureChannel;
import com.zalvavio.nirvana.nAdmin.nSecureRealm;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The realm stand-in's administration area: realm and channel ACLs, configuration groups, and the
 * namespace updates pushed to admin sessions.
 */
class StandInAdmin implements StandInExtension
{
	/** The channel the realm's status events are published on. */
	static final String sStatusChannel = "/RealmSpecific/NirvanaStatusChannel";

	private final RealmStandIn myRealm;
	private final Set<StandInSession> myAdmins = ConcurrentHashMap.newKeySet();
	private final Map<String, fAclList> myChannelAcls = new ConcurrentHashMap<String, fAclList>();
	private final StandInAdminConfig myConfig = new StandInAdminConfig();
	private nSecureRealm mySecureRealm;

	StandInAdmin(RealmStandIn realm)
	{
		myRealm = realm;
		try
		{
			myRealm.createChannel(new nChannelAttributes(sStatusChannel, 100, 0, 1), -1);
		}
		catch (Exception e)
		{
			nConstants.logger.warn("Realm stand-in: no status channel: " + e);
		}
		myRealm.myStoreListeners.add((channel, created) -> {
			nChannelAttributes a = channel.getAttributes();
			if (!created)
			{
				myChannelAcls.remove(RealmStandIn.normalise(a.getName()));
			}
			push(created ? new nMakeChannel(a) : new nDeleteChannel(a));
		});
	}

	private synchronized nSecureRealm secureRealm()
	{
		if (mySecureRealm == null)
		{
			mySecureRealm = new nSecureRealm(myRealm.getName(), myRealm.getUrls().toArray(new String[0]));
		}
		return mySecureRealm;
	}

	@Override
	public boolean handle(StandInSession session, nEvent event) throws Exception
	{
		System.err.println("ADMINDBG " + event.getId() + " " + event.getEventName());
		switch (event.getId())
		{
			case 32:
				return getRealm(session, (nGetRealm) event);
			case 52:
				myAdmins.add(session);
				((nConfiguration) event).setConfigObjects(myConfig.groups());
				session.send(event);
				return true;
			case 55:
				nServerMap map = (nServerMap) event;
				map.setRealmName(myRealm.getName());
				map.setHostName(host());
				session.send(map);
				return true;
			case 56:
				nRealmMap realms = (nRealmMap) event;
				realms.addRealm(secureRealm());
				session.send(realms);
				return true;
			case 57:
				session.send(channelMap((nChannelMap) event));
				return true;
			default:
				return false;
		}
	}

	@Override
	public void closed(StandInSession session)
	{
		myAdmins.remove(session);
	}

	private String host() throws Exception
	{
		for (String url : myRealm.getUrls())
		{
			return new fConnectionDetails(url).getHost();
		}
		return "localhost";
	}

	private boolean getRealm(StandInSession session, nGetRealm request) throws Exception
	{
		if (request.getName() == null || !request.getName().equals(myRealm.getName()))
		{
			return false;
		}
		request.setRealm(new nRealm(myRealm.getName(), myRealm.getUrls().toArray(new String[0])));
		session.send(request);
		return true;
	}

	/** @return the ACL of a channel or queue, made on first use */
	fAclList channelAcl(String name)
	{
		return myChannelAcls.computeIfAbsent(RealmStandIn.normalise(name), n -> new fAclList());
	}

	private nChannelMap channelMap(nChannelMap request)
	{
		String wanted = request.getRequestChannel();
		for (StandInChannel channel : myRealm.getChannels())
		{
			String name = channel.getAttributes().getName();
			if (wanted == null || RealmStandIn.normalise(wanted).equals(RealmStandIn.normalise(name)))
			{
				request.addChannel(new nSecureChannel(channel.getAttributes(), channelAcl(name)));
			}
		}
		return request;
	}

	/** Pushes an event to every admin session of the realm. */
	void push(nEvent event)
	{
		for (StandInSession admin : myAdmins)
		{
			admin.send(new nAdminContainer(event));
		}
	}
}
