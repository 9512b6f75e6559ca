package com.zalvavio.nirvana.base.clientimpl.singleconnection;

import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nMulticastDetails;
import com.zalvavio.nirvana.base.events.nPublished;
import com.zalvavio.nirvana.base.events.nStreamStatusUpdate;
import com.zalvavio.nirvana.base.nMulticastEventCallback;
import com.zalvavio.nirvana.base.nMulticastInSyncCallback;
import com.zalvavio.nirvana.base.nMulticastStreamTransitionManager;

/**
 * An event call back for events arriving on the multicast stream. Published
 * events are passed through the stream's transition manager, when one exists,
 * before being sent to the client; stream status updates are forwarded to the
 * data group manager.
 */
class nMulticastPumpImpl implements nMulticastEventCallback,nMulticastInSyncCallback
{
	private final nDataGroupManagerImpl myDataGroupManager;
	private final nMulticastManager myMulticastManager;
	
	nMulticastPumpImpl(nDataGroupManagerImpl dataGroupManager, nMulticastManager multicastManager) {
		myDataGroupManager = dataGroupManager;
		myMulticastManager = multicastManager;
	}
	
	/**
	 * Dispatches by event id: 93 updates the data group structure, 10 is a publish, and 98 marks a
	 * stream in sync. All other ids are ignored.
	 */
	@Override
	public void execute(nEvent evt)
	{
		if(evt.getId()==93)
		{
			nStreamStatusUpdate upd = (nStreamStatusUpdate) evt;
			myDataGroupManager.dataGroupStructureUpdate(upd);
		}
		else if(evt.getId()==10)
		{
			nPublished pub = (nPublished)evt;
			nMulticastStreamTransitionManager queue = myMulticastManager.getTransitionManager(pub.getChannelAttributesId());
			// Without a transition manager, the publish is delivered directly.
			if(queue!=null)
			{
				/*
				 * The transition manager is locked while the event is processed
				 * and the insync callback is invoked.
				 */
				synchronized (queue)
				{
					// Delivery happens only when the transition manager accepts the event. Events
					// it rejects are not sent to the listener.
					if(queue.process(pub))
					{
						processEvent(pub);
						queue.inSync();
					}
				}
			}
			else
			{
				processEvent(pub);
			}
		}else if(evt.getId() == 98) {
			nMulticastStreamTransitionManager trans = myMulticastManager.getTransitionManager(((nMulticastDetails)evt).getResourceId());
			if(trans!=null)
			{
				synchronized (trans)
				{
					trans.setInsync();
				}
			}
		}
	}

	@Override
	public void processEvent(nPublished pub)
	{
		myDataGroupManager.sendEventToListener(pub);
	}
	
}
