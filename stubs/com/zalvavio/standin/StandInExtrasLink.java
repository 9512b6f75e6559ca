// Stands in for the realm server (not in this repository): a realm stand-in's link to a channel of another realm, for joins.
package com.zalvavio.standin;

import com.zalvavio.foundation.utils.fStringByteConverter;
import com.zalvavio.nirvana.base.events.nPublished;
import com.zalvavio.nirvana.base.events.nPublishedJoin;
import com.zalvavio.nirvana.base.nRealm;
import com.zalvavio.nirvana.client.nChannel;
import com.zalvavio.nirvana.client.nChannelAttributes;
import com.zalvavio.nirvana.client.nSession;
import com.zalvavio.nirvana.client.nSessionAttributes;
import com.zalvavio.nirvana.client.nSessionFactory;

import java.util.Collection;

/**
 * The destination channel of a join to another realm, found through a session of the project's
 * client on that realm: joined events are sent to it as nPublishedJoin, carrying the hops they may
 * still cross and the stores (realm/channel) they already reached, which that realm continues from.
 */
final class StandInExtrasLink extends nChannel
{
	private final nSession mySession;

	private StandInExtrasLink(nChannel channel, nSession session)
	{
		super(channel);
		mySession = session;
	}

	/**
	 * Opens a session on a realm and finds a channel there.
	 *
	 * @param realm the realm, as added to this realm
	 * @param channel the channel's name
	 * @return the link to the channel
	 * @throws Exception if the realm can't be reached or has no such channel
	 */
	static StandInExtrasLink open(nRealm realm, String channel) throws Exception
	{
		nSession session = nSessionFactory.create(new nSessionAttributes(new com.zalvavio.nirvana.client.nRealm(realm).getProtocols()));
		try
		{
			session.init();
			return new StandInExtrasLink(session.findChannel(new nChannelAttributes(channel)), session);
		}
		catch (Exception e)
		{
			session.close();
			throw e;
		}
	}

	/**
	 * Sends a joined event to the linked channel.
	 *
	 * @param event the event
	 * @param hopsLeft the joins it may still cross there
	 * @param reached the stores it already reached, the linked one included
	 * @param routable whether the join routes
	 * @throws Exception if the realm can't be written to
	 */
	void send(nPublished event, int hopsLeft, Collection<String> reached, boolean routable) throws Exception
	{
		nPublishedJoin join = new nPublishedJoin(event, hopsLeft, fStringByteConverter.convert(String.join("\n", reached)), event.getEID(), routable);
		join.setChannelAttributesId(getBaseChannel().getBaseChannelAttributes().getUniqueId());
		getBaseChannel().writeEvent(join);
	}

	/** Closes the session of the link. */
	void closeLink()
	{
		mySession.close();
	}
}
