/*
 * Extends the default socket helper to open client sockets with a connect timeout and tuned
 * options, and to choose the server driver for plain and SSL listeners. createSocket binds,
 * applies setupSocket and then connects, closing the socket if the connect fails. The two server
 * methods pick an NIO channel driver when the configuration allows NIO and fNIOManager reports it
 * available, and a blocking socket driver otherwise.
 */
package com.zalvavio.foundation.drivers.jdk.v1_5;

import com.zalvavio.foundation.drivers.configuration.fBaseDriverConfig;
import com.zalvavio.foundation.drivers.fNIOManager;
import com.zalvavio.foundation.drivers.fSSLServerSocketDriver;
import com.zalvavio.foundation.drivers.fServerDriver;
import com.zalvavio.foundation.drivers.fServerSocketDriver;
import com.zalvavio.foundation.drivers.handlers.fAcceptHandler;
import com.zalvavio.foundation.drivers.jdk.fDefaultSocketHelper;
import com.zalvavio.foundation.drivers.nio.fSSLServerChannelDriver;
import com.zalvavio.foundation.drivers.nio.fServerChannelDriver;
import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.io.fConnectionSettings;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

public class fSocketHelper extends fDefaultSocketHelper
{
    /**
     * This flag is static, so once setTrafficClass fails on one socket, every later socket in the
     * JVM skips the attempt.
     */
    static boolean setTOS = true;
    public Socket createSocket(String host, int port) throws IOException
    {
        Socket tmp = new Socket();
        boolean connected = false;
        try
        {
            // Binding to an ephemeral local address first lets the options be set before
            // connecting.
            tmp.bind(null);
            setupSocket(tmp);
            // The connect timeout comes from fConnectionSettings; a timeout or a refusal throws
            // past the finally block.
            tmp.connect(new InetSocketAddress(host, port), fConnectionSettings.getSocketConnectTimeout());
            connected = true;
        }
        finally
        {
            // The socket is closed only on failure, and the original exception still propagates.
            if (!connected)
            {
                try
                {
                    tmp.close();
                }
                catch (IOException ignored)
                {
                }
            }
        }
        return tmp;
    }
    
    public void setupSocket(Socket s) throws IOException
    {
        super.setupSocket(s);
        s.setKeepAlive(true);
        // These are relative weights: latency at 10 ranks above bandwidth at 5 and connection time
        // at 2.
        s.setPerformancePreferences(2, 10, 5);
        
        if (setTOS)
        {
            // The three bits sum to 0x1C (28), which is the value logged if setting it fails.
            int tos = 0x10; // low delay
                  tos += 0x08; // throughput
                  tos += 0x04; // reliability
            try
            {
                s.setTrafficClass(tos);
            }
            catch (Throwable t)
            {
                // Any Throwable turns the flag off for the rest of the process and is logged.
                setTOS = false;
                fConstants.logger.fatal("Unable to set TC=0x" + Integer.toHexString(tos) + " on the socket - " + t);
            }
        }
    }
	
    public fServerDriver getServerDriver(fBaseDriverConfig config, fAcceptHandler handler, String threadName) throws IOException
	{
        // Both config.isAllowNIO and fNIOManager.available must hold for the channel driver to be
        // used.
        boolean notSSL = config.isAllowNIO() && fNIOManager.available();            
        if (notSSL)
        {
            fConstants.logger.log("Starting Socket driver with NIO support");
            return new fServerChannelDriver(config, handler, threadName);
        }
        fConstants.logger.log("Starting Socket driver without NIO support");
        return new fServerSocketDriver(config, handler, threadName);
	}

    public fServerDriver getSSLServerDriver(fBaseDriverConfig config, fAcceptHandler handler, String threadName) throws IOException
    {		
        // Makes the same choice as getServerDriver, using the SSL variant of each driver.
        boolean notSSL = config.isAllowNIO() && fNIOManager.available();            
        if (notSSL)
        {
            fConstants.logger.log("Starting SSL driver with NIO support");
            return new fSSLServerChannelDriver(config, handler, threadName);
        }
        fConstants.logger.log("Starting SSL driver without NIO support");
        return new fSSLServerSocketDriver(config, handler, threadName);
	}
    
    public void close(Socket s) throws IOException
    {
        super.close(s);
    }
}
