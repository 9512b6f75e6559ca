/*
 * Creates one hidden listener for each inner connection, tagged with that connection's index. Each
 * listener passes an incoming event to the store group for allocation and then pushes it to the
 * public store's channel list. Channel-deleted events are dropped before either step.
 */
package com.zalvavio.nirvana.base.clientimpl.multiconnection;

import com.zalvavio.foundation.logger.fLogLevel;
import com.zalvavio.nirvana.base.clientimpl.nStoreManagerHelper;
import com.zalvavio.nirvana.base.nClientChannelList;
import com.zalvavio.nirvana.client.nConsumeEvent;
import com.zalvavio.nirvana.client.nEventListener;

import java.util.ArrayList;
import java.util.List;

public class EventListenerMultiplexer
{
	private final List<nEventListener> hiddenEventListeners;
	private final StoreGroup storeGroup;
	private final nClientChannelList publicStore;

	public EventListenerMultiplexer(StoreGroup storeGroup, nStoreManagerHelper storeManager, int numberOfConnections, boolean defaultPersistEventMapping) {
		this.storeGroup = storeGroup;
		// The public store's channel list is resolved once here and reused for every event.
		this.publicStore = storeManager.getBaseChannel(storeGroup.getPublicStore()).getChannelList();
		this.hiddenEventListeners = new ArrayList<>();

		// Indexes run from 0 to numberOfConnections minus one, so three connections give listeners
		// 0, 1 and 2, and zero connections give an empty list.
		for (int counter = 0; counter < numberOfConnections; counter++)
		{
			hiddenEventListeners.add(new HiddenEventListener(this, counter, defaultPersistEventMapping));
		}
	}

	public List<nEventListener> getHiddenEventListeners() {
		// Returns the field itself, so callers share the same list.
		return hiddenEventListeners;
	}

	private static class HiddenEventListener implements nEventListener  {
		private final EventListenerMultiplexer eventListenerMultiplexer;
		/**
		 * The connection index handed to allocateEvent, telling the store group which inner
		 * connection delivered the event.
		 */
		private final int connectionLocation;
		private final boolean storeEventMapping;

		HiddenEventListener(EventListenerMultiplexer eventListenerMultiplexer,
							int connectionLocation,
							boolean storeEventMapping) {
			this.eventListenerMultiplexer = eventListenerMultiplexer;
			this.connectionLocation = connectionLocation;
			this.storeEventMapping = storeEventMapping;
		}

		@Override
		public void go(nConsumeEvent t) {
			//Channel deleted events are suppressed
			if (t.getEventID() == -2)
			{
				HSLogger.println(fLogLevel.TRACE, "Received a channel deleted event, suppressing");
				return;
			}

			// Allocation happens before the push, so the store group records the event before it
			// reaches the public store.
			eventListenerMultiplexer.storeGroup.allocateEvent(t, connectionLocation, storeEventMapping);

			//Post to public store
			eventListenerMultiplexer.publicStore.push(t, t.getSignature());
		}
	}
}
