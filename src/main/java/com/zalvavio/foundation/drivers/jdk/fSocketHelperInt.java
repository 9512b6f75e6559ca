package com.zalvavio.foundation.drivers.jdk;

import com.zalvavio.foundation.drivers.configuration.fBaseDriverConfig;
import com.zalvavio.foundation.drivers.fServerDriver;
import com.zalvavio.foundation.drivers.handlers.fAcceptHandler;

import java.io.IOException;
import java.net.Socket;

/**
 * Contract for JVM-specific socket handling. fJDKHelper loads an implementation by version, with
 * fDefaultSocketHelper as the fallback.
 */
public interface fSocketHelperInt
{

    /**
     * Creates and returns a socket that is not connected
     * @param anAddr local address to use
     * @param aPort local port to use
     * @return a socket that has been created and configured for use 
     * @throws IOException In the event of a problem creating the socket
     */
    public Socket createSocket(String anAddr, int aPort) throws IOException;

    /**
     * Takes the supplied socket and configures it for use by the driver
     * @param aSocket The socket configure
     * @throws IOException In the event of a problem configuring the socket
     */
    public void setupSocket(Socket aSocket) throws IOException;

    /**
     * Takes the supplied socket and configures it for use by the driver with the supplied  
     *receive and send buffer sizes
     * @throws IOException In the event of a problem configuring the socket
     */
    public void setupSocket(Socket aSocket, int aReceiveBufferSize, int aSendBufferSize) throws IOException;

    /**
     * Returns a server driver for plain TCP connections. Accepted connections are passed to the
     * supplied accept handler.
     */
    public fServerDriver getServerDriver(fBaseDriverConfig aConfig, fAcceptHandler anAcceptHandler, String aSelectedRNAddress) throws IOException;

    /**
     * Same contract as getServerDriver, but the returned driver accepts SSL connections.
     */
    public fServerDriver getSSLServerDriver(fBaseDriverConfig aConfig, fAcceptHandler anAcceptHandler, String aSelectedRNAddress) throws IOException;

    /**
     * Closes the supplied socket
     * @param aSocket the socket to close
     * @throws IOException In the event of a problem closing the socket
     */
    public void close(Socket aSocket) throws IOException;

}
