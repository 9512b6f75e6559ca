/*
 * Adapts the generic fBaseEventFactory contract to nEvent. Subclasses supply reading, typed
 * writing and the keep-alive event. This class narrows the generic write to the typed one and maps
 * the connection-specific keep-alive calls onto process-wide values.
 */
package com.zalvavio.nirvana.base.events;

import com.zalvavio.foundation.io.fBaseEvent;
import com.zalvavio.foundation.io.fBaseEventFactory;
import com.zalvavio.foundation.io.fConnection;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.io.fOutOfBandEventHandler;

import java.io.IOException;

public abstract class nBaseEventFactory
    implements fBaseEventFactory
{

	public nBaseEventFactory()
	{
	}

	@Override
	public abstract nEvent read(fConnection connection, fOutOfBandEventHandler map[])
	        throws IOException;

	@Override
	public abstract nEvent read(fEventInputStream stream)
	        throws IOException;

	@Override
	public void write(fBaseEvent event, fEventOutputStream stream)
	        throws IOException
	{
		// Throws ClassCastException for any event that is not an nEvent.
		write((nEvent)event, stream);
	}

	public abstract void write(nEvent event, fEventOutputStream stream)
	        throws IOException;

	@Override
	public abstract nEvent getKeepAlive();

	@Override
	public nEvent getKeepAlive(fConnection connection)
	{
		// The connection argument is ignored, so every connection gets the same keep-alive event.
		return getKeepAlive();
	}

	@Override
	public long getKeepAliveTime()
	{
		// Returns the static value that nTimeOutUpdateHandler sets from server updates.
		return fConnection.getKeepAlive();
	}
}
