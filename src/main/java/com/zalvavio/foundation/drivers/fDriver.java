/*
 * Abstract base for a connection driver. Subclasses supply the streams, timeouts, identifiers and
 * security flags; this class handles login on open, logout and deregistration on close, and the
 * shared bookkeeping. open() passes this driver to the login context and turns a failed login or a
 * policy request into an exception. close() marks the driver closed, closes any chained driver,
 * logs out and removes the driver from its vending driver. Read and write timestamps are kept
 * here, and byte counts are forwarded to the vending driver's usage only when bandwidth monitoring
 * is on.
 */
package com.zalvavio.foundation.drivers;

import com.zalvavio.foundation.base.fBaseObject;
import com.zalvavio.foundation.base.fException;
import com.zalvavio.foundation.base.fTimer;
import com.zalvavio.foundation.concurrent.CacheLinePaddedLong;
import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.security.auth.fAuthenticationException;
import com.zalvavio.foundation.security.fLoginContext;
import com.zalvavio.foundation.security.fLoginResponse;
import com.zalvavio.foundation.security.fSubject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

public abstract class fDriver extends fBaseObject
{
    /**
     * Used by open() to log in and by close() to log out; final, so one driver keeps one login
     * context for its whole life.
     */
    protected final fLoginContext myAuthHandler;
    /**
     * Vending driver this driver is registered with; null means remove() and the byte counters do
     * nothing.
     */
    public fVendorDriver          myServer;
    fConnectionDetails            myConnDet;
    protected String              myID;
    protected String              myLocalID;
    protected String              myType;
    protected String              myProtocolId;

    protected fSubject            mySubject;
    protected fAsyncReadListener  myListener;
    protected boolean             isClosed;
    /**
     * Set through setChain() and closed whenever this driver is closed, so the two are released
     * together.
     */
    private fDriver               myChainedDriver;
    protected InputStream         myInputStream;
    /**
     * Both timestamps start at the construction ticks, so getLastRead() and getLastWrite() report
     * creation time until the first I/O.
     */
    private CacheLinePaddedLong             myLastRead;
    private CacheLinePaddedLong             myLastWrite;
    protected OutputStream        myOutputStream;

    /**
     * Unconditional: writes straight to standard error with the current date in front, unlike
     * debugLog(), which is gated by the debug flag.
     */
    public static void log(String message)
    {
        Date today = new Date();
        String logMessage = today.toString() + " Comms>" + message;
        System.err.println(logMessage);
    }

    static void debugLog(String message)
    {
        if (fConnectionDetails.sEnableConnectionDebug)
        {
            fConstants.logger.info("UM:Driver Debug> " + message);
        }
    }

    /**
     * Construct a driver that authenticates through the given login context
     */
    public fDriver(fLoginContext aAuthHandler)
    {
        myAuthHandler = aAuthHandler;
        isClosed = false;
        myType = "Unknown";
        myLastRead = new CacheLinePaddedLong(fTimer.getTicks());
        myLastWrite = new CacheLinePaddedLong(fTimer.getTicks());
    }

    public void resumeReading()
    {
        
    }
    /**
     * Set up this driver - this can include reading/writing protocol responses
     * from HTTP implementations etc.
     */
    public void open() throws IOException, fException
    {
        // The login response is examined before anything else; a login exception thrown here
        // propagates unchanged to the caller.
        final fLoginResponse aResponse = myAuthHandler.login(this);
        if (fConnectionDetails.sEnableConnectionDebug)
        {
            log("Opening connection for "+myID);
        }
        // A policy request skips this branch even when it is not authenticated, so it always
        // reaches the fException below rather than an authentication failure. The driver's own
        // subject is preferred in the message, with the context's subject as the fallback.
        if (!aResponse.authenticated() && ! aResponse.isPolicyRequest())
        {
            StringBuilder aReason = new StringBuilder();
            aReason.append("An error occurred while authenticating driver ");
            aReason.append(getId());
            if (getSubject() != null)
            {
                aReason.append(", with subject ");
                aReason.append(getSubject());
            }
            else if (myAuthHandler.getSubject() != null)
            {
                aReason.append(", with subject ");
                aReason.append(myAuthHandler.getSubject());
            }
            throw new fAuthenticationException(aReason.toString());
        }
        // Reached also when the response is authenticated, so an authenticated policy request
        // still makes open() fail.
        if (aResponse.isPolicyRequest())
        {
            throw new fException("Policy request received");
        }
        if (fConnectionDetails.sEnableConnectionDebug)
        {
            log("Protocol: " + getType() + ": " + getId() + " connected.");
        }
    }

    /**
     * Close the streams/channels associated with this driver. For a JDK
     * implementation the underlying streams would be closed, for shared memory
     * implementations resources would be cleaned up and a disconnect issued.
     *
     * @throws IOException
     */
    public void close() throws IOException, fException
    {
        if (fConnectionDetails.sEnableConnectionDebug)
        {
            log("Closing connection for "+myID);
        }
        // Marked closed before the chained driver and logout run, so isClosed() already reports
        // true if either of those throws.
        isClosed = true;
        if (myChainedDriver != null)
        {
            myChainedDriver.close();
        }
        if (myAuthHandler != null)
        {
            myAuthHandler.logout(this);
        }
        // Runs last and only if the chained close and the logout did not throw.
        remove();
    }

    public void setChain(fDriver aDriver)
    {
        myChainedDriver = aDriver;
    }

    public void abortAllIO()
    {
        if(fConnectionDetails.sEnableConnectionDebug)
        {
            log("Abort All I/O for connection "+myID);
        }
    }

    public boolean isIPC()
    {
        return false;
    }

    public boolean isNative()
    {
        return true;
    }

    /**
     * Register a listener to receive data from the driver - this is only valid
     * for implementations where the driver supports async reading. Once a
     * listener is registered it must be responsible for processing the messages
     * and removing the protocol header if necessary/possible
     */
    public void registerListener(fAsyncReadListener aListener) throws Exception
    {
        // The check uses the subclass's supportAsyncReading(); on failure the previous listener
        // stays in place.
        if (!supportAsyncReading())
        {
            throw new Exception("Driver does not support async reading");
        }
        myListener = aListener;
    }

    public void registerListener(fAsyncReadListener aListener, boolean autoClose)
            throws Exception
    {
        registerListener(aListener);
    }

    public fAsyncReadListener getListener()
    {
        return myListener;
    }

    public void updateResource(String aType, Object[] aResourceList)
            throws fException
    {
    }

    /**
     * Returns the binding server associated with this driver
     */
    public fVendorDriver getVendingDriver()
    {
        return myServer;
    }

    public abstract InputStream getInputStream() throws IOException;

    public abstract OutputStream getOutputStream() throws IOException;

    public long getLastRead()
    {
        return myLastRead.get();
    }

    public long getLastWrite()
    {
        return myLastWrite.get();
    }

    public void setLastWrite()
    {
        myLastWrite.set(fTimer.getTicks());
    }

    /**
     * Updates the write timestamp as well as the read one, so any read also counts as write
     * activity for getLastWrite().
     */
    public void setLastRead()
    {
        myLastRead.set(fTimer.getTicks());
        myLastWrite.set(fTimer.getTicks());
    }

    /**
     * Synchronized, and the first call wins: later calls return the cached stream and ignore their
     * argument. The bandwidth-monitoring flag is read only at that first call.
     */
    protected synchronized InputStream createInputStream(
            InputStream aInStream)
    {
        if (myInputStream == null)
        {
            if (fConnectionDetails.sAllowBandwidthMonitoring)
            {
                myInputStream = new MonitoredInputStream(aInStream, this);
            }
            else
            {
                myInputStream = aInStream;
            }
        }
        return myInputStream;
    }

    /**
     * Same first-call-wins caching as createInputStream(), for the output side.
     */
    protected synchronized OutputStream createOutputStream(
            OutputStream aOutStream)
    {
        if (myOutputStream == null)
        {
            if (fConnectionDetails.sAllowBandwidthMonitoring)
            {
                myOutputStream = new MonitoredOutputStream(aOutStream, this);
            }
            else
            {
                myOutputStream = aOutStream;
            }
        }
        return myOutputStream;
    }

    public abstract void setTimeout(int aTimeout);

    public abstract int getTimeout();

    public abstract String getId();

    public abstract String getLocalId();


    public abstract int getLocalPort();

    public abstract boolean supportAsyncReading();

    public abstract boolean supportAsyncWriting();

    public boolean sendTimeOutEvent()
    {
        return true;
    }

    public boolean isClosed()
    {
        return isClosed;
    }

    /**
     * Deregisters from the vending driver; called as the final step of close().
     */
    protected void remove()
    {
        if (myServer != null)
        {
            myServer.remove(this);
        }
    }

    public fSubject getSubject()
    {
        return mySubject;
    }

    public void setSubject(final fSubject aSubject)
    {
        mySubject = aSubject;
    }

    public String getType()
    {
        return myType;
    }

    public abstract fConnectionDetails getConnectionDetails();

    public void setProtocolId(String aProtocolId)
    {
        myProtocolId = aProtocolId;
    }

    /**
     * The local ID follows the first ID set; once it is non-null, later calls change only myID.
     */
    protected void setID(String aID)
    {
        myID = aID;
        if (myLocalID == null)
        {
            myLocalID = aID;
        }
    }

    public abstract boolean isSecure();

    /**
     * Forwards received byte counts to the vending driver's usage. Any exception is logged as a
     * warning and swallowed, so an accounting failure never breaks the read path.
     */
    public void updateReceived(int aLength)
    {
        // record how much data we have received
        try
        {
            if (fConnectionDetails.sAllowBandwidthMonitoring && myServer != null)
            {
                myServer.getUsage().updateRead(aLength);
            }
        }
        catch (Exception e)
        {
            fConstants.logger.warn(e);
        }
    }

    /**
     * Mirror of updateReceived() for sent bytes, with the same swallow-and-warn handling.
     */
    public void updateSent(int aLength)
    {
        // record how much data we have sent
        try
        {
            if (fConnectionDetails.sAllowBandwidthMonitoring && myServer != null)
            {
                myServer.getUsage().updateWrite(aLength);
            }
        }
        catch (Exception e)
        {
            fConstants.logger.warn(e);
        }
    }
}
