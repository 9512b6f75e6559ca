package com.zalvavio.nirvana.base.clientimpl.singleconnection;

import com.zalvavio.foundation.io.fBaseEvent;
import com.zalvavio.foundation.io.fConnectionHandler;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.client.nSession;

/**
 * Class to process the call back events from the session
 * 
 */
class LoopEventCallback implements fConnectionHandler
{
	private final nEventProcessorImpl myEventProcessor;
	private final nSession mySession;
	private boolean isClosed=false;

	LoopEventCallback(nEventProcessorImpl eventProcessor, nSession session)
	{
		myEventProcessor = eventProcessor;
		mySession = session;
	}

	/**
	 * Called when the events need to be closed
	 */
	@Override
	public void closeHandler()
	{
		// Close is idempotent: the session is closed only on the first call.
		if(isClosed)
			return;
		isClosed = true;
    	mySession.close();
	}

	/**
	 * Called when a read event has occurred
	 * @param event The event recieved
	 */
	@Override
	public void readEventHandler(fBaseEvent event)
	{
		// Events are handed to the processor on the calling thread, and each one must be an
		// nEvent.
		myEventProcessor.processEvent((nEvent) event);
	}

	/**
	 * Returns a human readable form of the name of this listener
	 */
	@Override
	public String getName()
	{
		return "nSession:Loop:";
	}
	
	/**
	 * Returns true if this listener wishes to be called when a priority read of incoming events has occurred
	 */
	@Override
	@Deprecated
	public boolean requestPriorityRead()
	{
		// This handler never asks for priority reads.
		return false;
	}	
}
