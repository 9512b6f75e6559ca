/*
 * Merges the channel lists returned by several hidden connections into one list for the caller.
 * First, the replies are grouped by channel name into arrays indexed by connection position. Then
 * each name in the original request's list that at least one connection reported becomes a fresh
 * nChannelAttributes with a new unique id. That copy is registered in nStoreManagerImpl as a queue
 * or a channel, together with its per-connection attributes. The request event is returned
 * carrying only the stores that were registered.
 */
package com.zalvavio.nirvana.base.clientimpl.multiconnection.eventhandlers;

import com.zalvavio.nirvana.base.clientimpl.multiconnection.OutgoingEventMultiplexWrapper;
import com.zalvavio.nirvana.base.clientimpl.multiconnection.nStoreManagerImpl;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nGetChannelList;
import com.zalvavio.nirvana.base.events.nSynchronousCallbackWrapper;
import com.zalvavio.nirvana.base.nChannelAttributes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

class nGetChannelListHandler extends EventHandler {
	
	private final nStoreManagerImpl storeManager;

	nGetChannelListHandler(EventProcessor eventProcessor, nStoreManagerImpl storeManager) {
		super(23, eventProcessor);
		this.storeManager = storeManager;
	}

	@Override
	OutgoingEventMultiplexWrapper processEventOutbound(nEvent event) {
		return 
				new OutgoingEventMultiplexWrapper(
						Thread.currentThread(),
						(nGetChannelList) event,
						eventProcessor);
	}

	@Override
	nEvent processEventInbound(OutgoingEventMultiplexWrapper event) {
		// Loop through responses and merge them into list of all channels
		nSynchronousCallbackWrapper[] wrapperArr = (nSynchronousCallbackWrapper[]) event.getOutgoingEventWrappers();
		
		// Using a hashmap for quickly locating channel attributes
		Map<String, nChannelAttributes[]> mergeChannelList = new HashMap<String, nChannelAttributes[]>();
				
		for (int i = 0; i < wrapperArr.length; i++) {
			// Null wrappers and replies of any other type are skipped, leaving that connection's
			// slot empty under every name.
			if (wrapperArr[i] == null || !(wrapperArr[i].getInboundEvent() instanceof nGetChannelList)) {
				continue;
			}
			for (nChannelAttributes ch : ((nGetChannelList)wrapperArr[i].getInboundEvent()).getChannelList()) {
				
				nChannelAttributes[] chValues = mergeChannelList.get(ch.getName());
				
				if (chValues == null) {
					// Each array has one slot per wrapper, so index i holds connection i's
					// attributes. For example, with 3 connections where only the second reports
					// "a", the array for "a" is [null, attrs, null].
					chValues = new nChannelAttributes[wrapperArr.length];
					mergeChannelList.put(ch.getName(), chValues);
				}
				chValues[i] = ch;
			}
		}

		ArrayList<nChannelAttributes> finalList = new ArrayList<nChannelAttributes>();
		// Now assemble channel list for user
		nGetChannelList pList = (nGetChannelList) event.getOriginalEvent();
		// Names in the original request that no connection returned are dropped from the result.
		for (nChannelAttributes a : pList.getChannelList()) {

			nChannelAttributes[] chArray = mergeChannelList.get(a.getName());
			
			if (chArray == null) {
				continue;
			}
			nChannelAttributes chUser = null;
			// The connection with the lowest index that reported the name supplies the template
			// attributes.
			for (nChannelAttributes ch : chArray) {
				if (ch != null) {
					chUser = ch;
					break;
				}
			}

			if (chUser != null) {
				// create repeatable channel where needed
				nChannelAttributes chNew = new nChannelAttributes(chUser);
				chNew.regenerateUniqueId();

				// A store whose creation throws UnsupportedOperationException is left out of
				// finalList, and the loop carries on with the next name.
				try {
					// 101 is the queue channel mode
					if (chNew.getChannelMode() == 101) {
						storeManager.createAndPutQueue(chNew, chArray);
					} else {
						storeManager.createAndPutChannel(chNew, chArray);
					}

					finalList.add(chNew);
				} catch (UnsupportedOperationException e) {
					// Not a problem. Just means this store should not be created.
				}
			}
		}
		pList.setChannelList(finalList);
		return pList;
	}
	
}
