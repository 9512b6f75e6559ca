package com.zalvavio.nirvana.nAdmin.events;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;

import java.io.IOException;

/**
 * Disconnect a user class
 * @see com.zalvavio.nirvana.nAdmin.events.nEventAdmin
 */
public class nDisconnectionRequestEvent extends nEventAdmin
{
    /** ID of the users connection to disconnect */
    private String myConnectionID = null;
    /** Send a redirection */
    private boolean sendRedirect = false;
    /** Reset the connection */
    private boolean sendReset = false;

    /**
     * Constructor
     */
    public nDisconnectionRequestEvent()
    {
        // Every disconnection request carries event id 43, including those built by the
        // three-argument constructor, which chains here.
        super(43);
    }
    
    /**
     * Create a disconnection from a connection ID
     * @param id the ID to disconnect 
     * @param allowRedirect allow a redirect
     * @param reset do a full reset
     */
    public nDisconnectionRequestEvent(String id, boolean allowRedirect, boolean reset)
    {
        // Runs the no-argument constructor first so the event id is set before the fields are
        // filled in.
        this();
        myConnectionID = id;
        sendRedirect = allowRedirect;
        sendReset = reset;
    }

    /**
     * Returns the connection ID to disconnect
     * @return the connection ID to disconnect
     */
    public String getConnectionID() {
        return myConnectionID;
    }
    
    /**
     * send a redirection
     * @return true if redirection should be sent
     */
    public boolean sendRedirection()
    {
        return sendRedirect;
    }
    
    /**
     * Do a full disconnection reset
     * @return true if a full reset should be done
     */
    public boolean sendReset()
    {
        return sendReset;
    }
    
    /**
     * @see com.zalvavio.nirvana.base.events.nEvent#isSynchronous()
     * @exclude
     */
    public boolean isSynchronous()
    {
        return false;
    }

    /**
     * @see com.zalvavio.nirvana.base.events.nEvent#performWrite(fEventOutputStream)
     * @exclude
     */
    protected void performWrite(fEventOutputStream input) throws IOException
    {
        // Field order (connection ID, then the flags byte) must match performRead exactly.
        input.writeString(myConnectionID);
        // bit 0: redirect, bit 1: reset
        byte b = 0;
        if (sendRedirect)
            b = 1;
        if(sendReset)
            b+=2;
        input.writeByte(b);
    }

    /**
     * @see com.zalvavio.nirvana.base.events.nEvent#performRead(fEventInputStream)
     * @exclude
     */
    protected void performRead(fEventInputStream output) throws IOException
    {
        myConnectionID = output.readString();
        byte b = output.readByte();
        // Only bits 0 and 1 are tested, so any other bits set in the byte are ignored.
        sendRedirect = ((b & 1) == 0) ? false : true;
        sendReset = ((b & 2) == 0) ? false : true;
    }

    /**
     * Get event name
     * @return The event name
     * @exclude
     */    
    public String getEventName()
    {
        return "Disconnect User";
    }
}
