package com.zalvavio.nirvana.base.clientimpl.singleconnection.eventhandlers;

import com.zalvavio.nirvana.base.clientimpl.singleconnection.nDataGroupManagerImpl;
import com.zalvavio.nirvana.base.events.nEvent;

/**
 *
 * Server response dispatcher when a NStreamStatusUpdate has been sent by the server.
 * The event is passed on to the data group manager for processing.
 *
 */
class nStreamStatusUpdateHandler extends ClientEventHandler
{
	private final nDataGroupManagerImpl myDataGroupManager;
	/**
	 * Constructor - creates a new handler.
	 * @param d the dispatcher for all ClientEventHandlers
	 * @param dataManager the DataGroupManagerImplementation object  
	 */
	nStreamStatusUpdateHandler(ClientEventDispatcher d, nDataGroupManagerImpl dataManager)
	{
		// Registers this handler under event id 93 with the dispatcher; the id must match the one
		// the server's stream status update events carry, or they will never reach this handler.
		super(93,d);
		myDataGroupManager=dataManager;
	}
	
	/**
	 * Processes the stream status update, delegates to
	 * DataGroupManagerImpl.
	 * @param e the event sent by the server with the details for the stream
	 */
	@Override
	protected void handleServerOriginatingEvent(nEvent e)
	{
		// No filtering or casting happens here; the data group manager receives the raw event and
		// decides how to handle it.
		myDataGroupManager.processEvent(e);
	}
	
}
