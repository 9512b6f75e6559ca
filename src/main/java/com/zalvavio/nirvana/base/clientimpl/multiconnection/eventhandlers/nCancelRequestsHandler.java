package com.zalvavio.nirvana.base.clientimpl.multiconnection.eventhandlers;

/**
 * Cancels the waiting requests of every inner session (sent while paused too). Sent and answered
 * as an event without a handler of its own (but not logged).
 */
class nCancelRequestsHandler extends NoOperationHandler
{
	nCancelRequestsHandler(EventProcessor eventProcessor)
	{
		// Event id 36. Passing false keeps this expected event out of the unhandled event log.
		super(36, eventProcessor, false);
	}
}
