package com.zalvavio.nirvana.base.clientimpl.multiconnection.eventhandlers;

/**
 * Sends a client heart beat to every inner session and returns the first answer, which carries
 * the server time. Sent and answered as an event without a handler of its own (but not logged).
 */
class nClientHeartBeatHandler extends NoOperationHandler
{
	nClientHeartBeatHandler(EventProcessor eventProcessor)
	{
		// Event id 67. Passing false keeps routine heart beats out of the unhandled event log.
		super(67, eventProcessor, false);
	}
}
