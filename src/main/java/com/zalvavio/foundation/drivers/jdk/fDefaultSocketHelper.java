package com.zalvavio.foundation.drivers.jdk;

import com.zalvavio.foundation.drivers.configuration.fBaseDriverConfig;
import com.zalvavio.foundation.drivers.fSSLServerSocketDriver;
import com.zalvavio.foundation.drivers.fServerDriver;
import com.zalvavio.foundation.drivers.fServerSocketDriver;
import com.zalvavio.foundation.drivers.handlers.fAcceptHandler;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Default socket helper: applies driver socket options and builds plain or SSL server socket
 * drivers. It is the fallback when no version-specific fSocketHelper class loads.
 */
public class fDefaultSocketHelper implements fSocketHelperInt
{
    /** Sets the default Send and Receive Buffer Sizes */
    public static int defaultSendBufferSize = 5 * 256 * 1024;

    /**
     * 5 * 256 * 1024 = 1,310,720 bytes (1.25 MB), the same as the send default. These are public
     * statics, so changing them affects sockets set up afterwards.
     */
    public static int defaultReceiveBufferSize = 5 * 256 * 1024;
    
    /**
     * Creates and returns a socket that is bound to the supplied local address but not connected
     * @return a socket that has been created and configured for use 
     * @throws IOException In the event of a problem creating the socket
     */
    public Socket createSocket(String anAddr, int aPort) throws IOException
    {
        // Options are applied before bind, since some, such as the receive buffer size, must be
        // set before the socket binds or connects to take full effect.
        Socket tmp = new Socket();
        setupSocket(tmp);
        InetSocketAddress endpoint = new InetSocketAddress(anAddr, aPort);
        tmp.bind(endpoint);
        return tmp;
    }

    /**
     * Takes the supplied socket and configures it for use by the driver
     * @param aSocket The socket configure
     * @throws IOException In the event of a problem configuring the socket
     */
    public void setupSocket(Socket aSocket) throws IOException
    {
        aSocket.setTcpNoDelay(true);
        // Linger is disabled, so the 100 second timeout is ignored and close returns at once.
        aSocket.setSoLinger(false, 100);
        aSocket.setReceiveBufferSize(defaultReceiveBufferSize);
        aSocket.setSendBufferSize(defaultSendBufferSize);
    }

    /**
     * Takes the supplied socket and configures it for use by the driver with the supplied  
     *receive and send buffer sizes
     * @throws IOException In the event of a problem configuring the socket
     */
    public void setupSocket(Socket aSocket, int aReceiveBufferSize,int aSendBufferSize) throws IOException
    {
        // The default options are applied first and the supplied sizes then overwrite the default
        // buffer sizes, so the caller's values win.
        setupSocket(aSocket);
        aSocket.setSendBufferSize(aSendBufferSize);
        aSocket.setReceiveBufferSize(aReceiveBufferSize);
    }
    
    public fServerDriver getServerDriver(fBaseDriverConfig aConfig, fAcceptHandler anAcceptHandler, String aSelectedRNAddress) throws IOException
    {
        fServerDriver ret = new fServerSocketDriver(aConfig,anAcceptHandler,aSelectedRNAddress);
        return ret;

    }
    
    public fServerDriver getSSLServerDriver(fBaseDriverConfig aConfig, fAcceptHandler anAcceptHandler, String aSelectedRNAddress) throws IOException
    {
        fServerDriver ret = new fSSLServerSocketDriver(aConfig,anAcceptHandler,aSelectedRNAddress);
        return ret;
}
    /**
     * Closes the supplied socket
     * @param aSocket the socket to close
     * @throws IOException In the event of a problem closing the socket
     */

	public void close(Socket aSocket) throws IOException
	{
		 aSocket.close();
		
	}

    
}
