package com.zalvavio.nirvana.nAdmin.events;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.nirvana.base.events.nPublished;

import java.io.IOException;

/**
 * The event that should be used to give the client an update on the progress for
 * a longer running task.
 */
public class nStatusEvent extends nPublished
{
    /**
     * Package-private, so it can only be created from within this package.
     */
    nStatusEvent()
    {
        super(59);
    }

    public String getEventName()
    {
        return "Status Update";
    }

    protected boolean isSupported(int aVersion)
    {
        if(aVersion!=15)
        {
            return false;
        }
        return true;
    }

    public boolean isSynchronous()
    {
        return false;
    }

    /**
     * Adds no fields of its own; the wire form is exactly that of nPublished.
     */
    public void writeExternal(fEventOutputStream aStream) throws IOException
    {
        super.writeExternal(aStream);
    }

    public void readExternal(fEventInputStream aStream) throws IOException
    {
        super.readExternal(aStream);
    }

}
