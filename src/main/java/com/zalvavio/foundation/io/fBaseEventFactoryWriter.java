package com.zalvavio.foundation.io;

import java.io.IOException;

/**
 * Writes an event to a connection's event stream through the connection's factory.
 * A connection can be given a subclass (fConnection.setWriter) to change how events go out.
 */
public class fBaseEventFactoryWriter
{
	/**
	 * Writes anEvent to anOut using aFactory
	 * @param aFactory the factory that serialises the event
	 * @param anEvent the event to write
	 * @param anOut the stream to write to
	 * @throws IOException if the write fails
	 */
	public void write(fBaseEventFactory aFactory, fBaseEvent anEvent, fEventOutputStream anOut) throws IOException
	{
		// By default this only delegates to the factory. Subclasses override it to change how
		// events are written.
		aFactory.write(anEvent, anOut);
	}
}
