package com.zalvavio.nirvana.base.clientimpl.multiconnection.eventhandlers;

/**
 * Tells every inner session's realm that the session is closing. Sent and answered as an event
 * without a handler of its own (but not logged).
 */
class nServerDisconnectHandler extends NoOperationHandler
{
	nServerDisconnectHandler(EventProcessor eventProcessor)
	{
		super(41, eventProcessor, false);
	}
}
