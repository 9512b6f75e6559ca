/*
 * Merges the last event id answers of the inner stores behind one public store. The outbound step
 * looks up the store group by the request's channel unique id and builds one nGetLastEID for each
 * connected inner session that holds an inner store, with a latch sized to that count. The inbound
 * step folds the nGetLastEID replies into the original request, taking the highest id and the sum
 * of the counts. When no group is known, or no reply of that type comes back, it falls back to
 * NoOperationHandler's broadcast and first-reply handling.
 */
package com.zalvavio.nirvana.base.clientimpl.multiconnection.eventhandlers;

import com.zalvavio.nirvana.base.clientimpl.multiconnection.OutgoingEventMultiplexWrapper;
import com.zalvavio.nirvana.base.clientimpl.multiconnection.StoreGroup;
import com.zalvavio.nirvana.base.clientimpl.multiconnection.nStoreManagerImpl;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nGetLastEID;
import com.zalvavio.nirvana.base.events.nSynchronousCallbackWrapper;
import com.zalvavio.nirvana.client.nAbstractChannel;

import java.util.concurrent.CountDownLatch;

/**
 * Asks each inner store of a store group for its last event id and event count. The public
 * store answers with the highest last event id and the sum of the counts.
 */
class nGetLastEIDHandler extends EventHandler
{
	private final nStoreManagerImpl myStoreManager;

	nGetLastEIDHandler(EventProcessor eventProcessor, nStoreManagerImpl storeManager)
	{
		super(3, eventProcessor);
		myStoreManager = storeManager;
	}

	@Override
	OutgoingEventMultiplexWrapper processEventOutbound(nEvent originalEvent)
	{
		nGetLastEID request = (nGetLastEID) originalEvent;
		StoreGroup group = myStoreManager.getStoreList(request.getChannelAttributes().getUniqueId());
		// With no group for this unique id, the request goes out unchanged to every connected
		// session.
		if (group == null)
		{
			return NoOperationHandler.broadcast(eventProcessor, originalEvent);
		}
		nAbstractChannel[] hidden = group.getHiddenStoreList();
		// The array is indexed by connection. Slot i stays null when session i is disconnected or
		// has no inner store, so hidden must be at least as long as the connection count.
		nSynchronousCallbackWrapper[] wrappers = new nSynchronousCallbackWrapper[eventProcessor.getCountOfConnections()];
		int count = 0;
		for (int i = 0; i < wrappers.length; i++)
		{
			if (hidden[i] != null && eventProcessor.getClientConnectionsHidden().get(i).isConnected())
			{
				wrappers[i] = new nSynchronousCallbackWrapper(new nGetLastEID(myStoreManager.getStoreManagerHelper().getAttributes(hidden[i])));
				count++;
			}
		}
		// The latch counts only the requests built. For example, three connections where two hold
		// a live inner store give CountDownLatch(2).
		return new OutgoingEventMultiplexWrapper(Thread.currentThread(), request, wrappers, new CountDownLatch(count));
	}

	@Override
	nEvent processEventInbound(OutgoingEventMultiplexWrapper wrapper)
	{
		// Starts at -1 so that any reply's id wins the max. For example, replies (eid 40, count 3)
		// and (eid 57, count 5) give eid 57 and count 8.
		long lastEID = -1;
		int events = 0;
		boolean found = false;
		for (nEvent sent : wrapper.getOutgoingEventWrappers())
		{
			// Unsent slots, missing replies and replies of another type become null or fail the
			// type check, so they are skipped.
			nEvent reply = (sent instanceof nSynchronousCallbackWrapper) ? ((nSynchronousCallbackWrapper) sent).getInboundEvent() : null;
			if (reply instanceof nGetLastEID)
			{
				nGetLastEID r = (nGetLastEID) reply;
				lastEID = Math.max(lastEID, r.getEID());
				events += r.getEventCount();
				found = true;
			}
		}
		if (!found)
		{
			return NoOperationHandler.firstResponse(wrapper);
		}
		// The original request object is reused as the merged answer.
		nGetLastEID result = (nGetLastEID) wrapper.getOriginalEvent();
		result.setEID(lastEID);
		result.setEventCount(events);
		return result;
	}
}
