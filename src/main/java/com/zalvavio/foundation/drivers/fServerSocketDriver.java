package com.zalvavio.foundation.drivers;

import com.zalvavio.foundation.drivers.configuration.fBaseDriverConfig;
import com.zalvavio.foundation.drivers.handlers.fAcceptHandler;
import com.zalvavio.foundation.drivers.jdk.fJDKHelper;
import com.zalvavio.foundation.security.fServerLoginContext;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

/** Connects to server driver (wait for a connection from a client)
 *
 */
public class fServerSocketDriver extends fServerDriver
{
    /**
     * The hostname of this machine
     */
    protected static String sMyHostName = hostName();
    /**
     * The server socket driver
     */
    protected ServerSocket myServerSocket;
    /**
     * The protocol to connect
     */
    protected String myProtocolId;
    /**
     * The time out to wait for an authorisation packet.
     */
    protected int myTimeout;
    /**
     * The login context
     */
    protected fServerLoginContext myContext;
    /**
     * Network details for opening a new connection to this server.
     */
    protected fConnectionDetails myConDetails;
    /**
     * The size of the receive buffers
     */
    protected int myRecvBufferSize;
    /**
     * The size of the send buffers
     */
    protected int mySendBufferSize;

    /**
     * Retrieves the hostname for this machine
     * @return the hostname
     */
    private static String hostName()
    {
        try
        {
            // Evaluated once when the class loads. Any lookup failure falls back to "localhost".
            return InetAddress.getLocalHost().getHostName();
        }
        catch (Exception e)
        {
            return "localhost";
        }
    }

    /**
     * Creates a new Server driver
     * @param config the config part for the driver
     * @param acceptHandler the handler to notify about new connections
     * @param protocol the protocol used by this driver
     * @throws IOException if there are problems creating the Server socket driver
     */
    public fServerSocketDriver(fBaseDriverConfig config, fAcceptHandler acceptHandler, String protocol)
        throws IOException
    {
        super(acceptHandler, config);
        this.myContext = fServerLoginContext.getInstance(protocol);
        this.myContext.setConfig(config);
        this.myRecvBufferSize = config.getReadBufferSize();
        this.mySendBufferSize = config.getWriteBufferSize();
        createServerSocket(config);
        this.myProtocolId = protocol;
        this.myTimeout = config.getAuthTimeOut();
        this.myConDetails = new fConnectionDetails(config.getURL());
        // Called last, once the socket, timeout and connection details are ready. performAccept
        // depends on all of them.
        this.start();
    }

    /**
     * Creates the server socket that this driver will use
     * @param config the config part for the driver
     * @throws IOException if there are problems creating the Server socket driver
     */
    protected void createServerSocket(fBaseDriverConfig config) throws IOException
    {
            this.myServerSocket = new ServerSocket();
            // Set before bind so the receive buffer size applies to accepted sockets. Some sizes
            // only take effect if set before the socket is bound.
            this.myServerSocket.setReceiveBufferSize(config.getReadBufferSize());
            InetSocketAddress endpoint = null;
            if(config.getAdapter().equals("0.0.0.0")){
                endpoint = new InetSocketAddress(config.getPort());
            }else{
                endpoint = new InetSocketAddress(InetAddress.getByName(config.getAdapter()),config.getPort());
            }
            this.myServerSocket.bind(endpoint,config.getBacklog());
    }

    /**
     * Tries to accept a new inbound connection request
     * @return a driver to communicate with the client
     * @throws IOException in the event of network problems
     */
    public fDriver performAccept() throws IOException
    {
        Socket s = myServerSocket.accept();
        fJDKHelper.setupSocket(s,this.myRecvBufferSize,this.mySendBufferSize);
        try
        {
            // The auth timeout becomes the read timeout of the accepted socket, so a client that
            // stays silent makes reads fail. A value of 0 means wait forever.
            s.setSoTimeout(myTimeout);
            return createDriver(s);
        }
        catch (Exception e)
        {
            // Only the message text is kept. The original exception's stack trace is lost.
            throw new IOException(e.toString());
        }
    }

    /**
     * Validates a {@link fDriver} connection request
     * This will always return true
     * @param driver the driver to validate
     */
    public boolean validate(fDriver driver) throws IOException
    {
        return true;
    }

    /**
     * Sets the authorization timeout
     * @param timeout the timeout to wait for authentication messages from the client
     */
    public void setAuthenticationTimeout(long timeout)
    {
        // The long is narrowed to int. Values above Integer.MAX_VALUE wrap around.
        myTimeout = (int)timeout;
    }

    /** Closes the server socket
     */
    public void close() throws IOException
    {
        stop();
        myServerSocket.close();
        super.close();
    }

    /**
     * Retrieves the host address of this machine
     * @return the host address
     * @throws IOException
     */
    public String getName() throws IOException
    {
        // This returns this host's address, not the bound adapter and not the cached sMyHostName.
        return InetAddress.getLocalHost().getHostAddress();
    }

    /** Creates a driver from the socket that results from a client connection
     */
    protected fDriver createDriver(Socket socket) throws Exception
    {
        fDriver driver = new fSocketDriver(socket,myContext);
        driver.setProtocolId(myProtocolId);
        return driver;
    }
}
