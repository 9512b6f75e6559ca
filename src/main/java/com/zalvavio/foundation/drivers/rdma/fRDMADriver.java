/*
 * Adapts an RDMAClient connection to the fDriver interface, so that the rest of the stack can use
 * RDMA like any other driver. A driver is built either from a host and port, which creates its own
 * client, or from a client the server has already accepted. open() polls until the client reports
 * itself connected, closes the client if the wait times out, and only then hands over to the base
 * class. Stream access goes straight to the client, and identifiers come from a counter that every
 * instance in the process shares.
 */
package com.zalvavio.foundation.drivers.rdma;

import com.zalvavio.foundation.base.fException;
import com.zalvavio.foundation.drivers.fConnectionDetails;
import com.zalvavio.foundation.drivers.fDriver;
import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.security.fDefaultLoginContext;
import com.zalvavio.foundation.security.fLoginContext;
import com.zalvavio.foundation.security.fSubject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicLong;

public class fRDMADriver
    extends fDriver
{
    /**
     * Shared by all instances; incrementAndGet makes the first value 1, and each driver gets a
     * distinct number.
     */
    private static final AtomicLong sUniqueId = new AtomicLong();

    private static long allocateNewId()
    {
        return sUniqueId.incrementAndGet();
    }

    private final long       myUID = allocateNewId();
    private final String     host;
    private final int        port;
    private int              authTimeout;
    private final RDMAClient client;

    public fRDMADriver(String Host, int Port, fLoginContext lc) throws Exception
    {
        super(lc);
        host = Host;
        port = Port;
        myType = "rdma";
        authTimeout = 10000;
        client = new RDMAClient(host, port);
    }

    /**
     * Server-side constructor for an accepted client. host is empty and port is 0, so getId gives
     * ":<uid>". authTimeout is not set here and stays 0, which makes open() check the connection
     * only once.
     */
    fRDMADriver(RDMAClient client, fLoginContext lc) throws Exception
    {
        super(lc);
        myType = "rdma";
        this.host = "";
        this.port = 0;
        this.client = client;
    }

    /**
     * Polls once per millisecond. Interrupts are swallowed and the loop keeps going. With a
     * timeout of 0, end is not later than the current time, so the only check is the final one.
     */
    private void waitForCompletion(long timeout) throws IOException
    {
        long end = System.currentTimeMillis() + timeout;
        while ((!client.isConnected()) && (end > System.currentTimeMillis()))
        {
            try
            {
                Thread.sleep(1);
            }
            catch (InterruptedException e)
            {
                // Do Nothing
            }
        }
        if (!client.isConnected())
        {
            throw new IOException("Connection establishment timed out");
        }
    }

    @Override
    public void open() throws IOException, fException
    {
        try
        {
            // Closing the client before rethrowing stops a failed open from leaving the client
            // open, and super.open() is never reached in that case.
            waitForCompletion(authTimeout);
        }
        catch (IOException e)
        {
            client.close();
            throw e;
        }
        super.open();
        if (fConstants.logger.isDebugEnabled())
        {
            fConstants.logger.debug("Protocol: RDMA: " + getId() + " connected.");
        }
    }

    @Override
    public void close() throws IOException, fException
    {
        client.close();
        super.close();
    }

    @Override
    public fSubject getSubject()
    {
        // When no subject is set, a new anonymous subject is returned on each call without being
        // stored.
        if (mySubject == null) return new fSubject("anonymous@localhost");
        return mySubject;
    }

    @Override
    public void setSubject(fSubject subject)
    {
        mySubject = subject;
    }

    @Override
    public void updateResource(String resource, Object[] args) throws fException
    {
        // Only an fDefaultLoginContext handler takes a resource; with any other handler this call
        // does nothing.
        if (myAuthHandler instanceof fDefaultLoginContext)
        {
            fDefaultLoginContext ret = (fDefaultLoginContext) myAuthHandler;
            ret.setResource(resource, args);
            setSubject(ret.getSubject());
        }
    }

    @Override
    public InputStream getInputStream() throws IOException
    {
        return client.getInputStream();
    }

    @Override
    public OutputStream getOutputStream() throws IOException
    {
        return client.getOutputStream();
    }

    @Override
    public void setTimeout(int timeout)
    {
        // The value only affects a later open(), because that is where the connect wait reads it.
        authTimeout = timeout;
    }

    @Override
    public int getTimeout()
    {
        return authTimeout;
    }

    @Override
    public String getId()
    {
        if (myID == null)
        {
            // Computed once and then cached; for host "db1" and uid 7 this gives "db1:7".
            myID = host + ":" + myUID;
        }
        return myID;
    }

    @Override
    public String getLocalId()
    {
        if (myLocalID == null)
        {
            myLocalID = host + ":" + getLocalPort();
        }
        return myLocalID;
    }

    @Override
    public int getLocalPort()
    {
        // The uid is narrowed to int, so values above Integer.MAX_VALUE wrap around. It is not a
        // socket port.
        return (int) myUID;
    }

    @Override
    public boolean supportAsyncReading()
    {
        return false;
    }

    @Override
    public boolean supportAsyncWriting()
    {
        return false;
    }

    @Override
    public fConnectionDetails getConnectionDetails()
    {
        // Drivers created by the server report an empty host and port 0 here.
        return new fConnectionDetails(13, host, port, "");
    }

    @Override
    public boolean isSecure()
    {
        return false;
    }
}
