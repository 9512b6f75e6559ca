/*
 * Synchronous event with factory id HASQUORUM (68) that carries one boolean quorum flag, written
 * after the base nSynchronous fields and read back in the same order.
 */
package com.zalvavio.nirvana.base.events;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;

import java.io.IOException;

public class nHasQuorum extends nSynchronous
{
    private boolean hasQuorum = false;

    public nHasQuorum()
    {
        super(nEventFactory.HASQUORUM);
    }

    public boolean hasQuorum() { return hasQuorum; }

    public void setQuorum(boolean quorum)
    {
        this.hasQuorum = quorum;
    }

	@Override
	public String getEventName()
	{
		return "CLuster Quorum Check";
	}

	/**
	 * Version_8 is below the lowest table version 9, so every version the factory table covers
	 * accepts this event.
	 */
	@Override
	protected boolean isSupported(int version)
    {
        return version >= nEventFactory.Version_8;
    }
	
	@Override
	protected void performRead(fEventInputStream in) throws IOException
	{
		super.performRead(in);
        this.hasQuorum = in.readBoolean();
	}

	@Override
	protected void performWrite(fEventOutputStream out) throws IOException
	{
		super.performWrite(out);
        out.writeBoolean(hasQuorum);
	}

}
