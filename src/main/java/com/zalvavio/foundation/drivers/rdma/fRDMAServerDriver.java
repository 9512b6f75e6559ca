/*
 * Listens for RDMA connections on the configured port and turns each accepted client into an
 * fRDMADriver. All of those drivers share one server login context, which the constructor sets up
 * from the config before it creates the listening server. start() is called only after every field
 * has been assigned.
 */
package com.zalvavio.foundation.drivers.rdma;

import com.zalvavio.foundation.drivers.configuration.fBaseDriverConfig;
import com.zalvavio.foundation.drivers.configuration.fRDMAConfig;
import com.zalvavio.foundation.drivers.fConnectionDetails;
import com.zalvavio.foundation.drivers.fDriver;
import com.zalvavio.foundation.drivers.fServerDriver;
import com.zalvavio.foundation.drivers.handlers.fAcceptHandler;
import com.zalvavio.foundation.security.fServerLoginContext;

import java.io.IOException;
import java.net.InetAddress;

/**
 * Server driver that accepts incoming RDMA connections and wraps them in {@link fRDMADriver} instances.
 */
public class fRDMAServerDriver
    extends fServerDriver
{
    private final fBaseDriverConfig myConfig;
    private final fServerLoginContext myContext;
    protected final fConnectionDetails myConDetails;
    private final RDMAServer myServer;

    /**
     *
     * class constructor
     *
     * @param cfg driver config for this server driver
     * @param driver accept handler
     * @throws IOException thrown if the server could not be created
     */
    public fRDMAServerDriver(fRDMAConfig cfg, fAcceptHandler driver) throws IOException
    {
        super(driver, cfg);
        myConfig = cfg;
        myContext = fServerLoginContext.getInstance("rdma");
        myContext.setConfig(cfg);
        myConDetails = new fConnectionDetails(cfg.getURL());
        myServer = new RDMAServer(cfg.getPort());
        start();
    }

    @Override
    public void close() throws IOException
    {
        try
        {
            // The finally block closes the listening server even when the base close throws.
            super.close();
        }
        finally
        {
            myServer.close();
        }
    }

    @Override
    public fDriver performAccept() throws IOException
    {

        // Every accepted client shares myContext. A constructor failure is rethrown as an
        // IOException that keeps only the message text, not the cause.
        RDMAClient result = myServer.accept();
        try
        {
            return new fRDMADriver( result, myContext);
        }
        catch (Exception e)
        {
            throw new IOException(e.toString());
        }
    }

    @Override
    public boolean validate(fDriver driver) throws IOException
    {
        // Every accepted driver passes, with no checks.
        return true;
    }

    /**
     * Ignored, so accepted drivers keep an authTimeout of 0.
     */
    @Override
    public void setAuthenticationTimeout(long timeout)
    {
    }

    @Override
    public String getName() throws IOException
    {
        // Reports the local host address, not the configured URL. An UnknownHostException is an
        // IOException and propagates.
        return InetAddress.getLocalHost().getHostAddress();
    }
}
