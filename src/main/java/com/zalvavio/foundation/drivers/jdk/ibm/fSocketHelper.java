package com.zalvavio.foundation.drivers.jdk.ibm;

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

public class fSocketHelper extends fDefaultSocketHelper {
	/**
	 * Shared by all sockets; after the first failure the traffic class is never tried again.
	 */
	static boolean setTOS = true;
	
	/**
	 * Create a Socket implementation
	 */
	public Socket createSocket(String host, int port) throws IOException{
		Socket s = new Socket();
		// Binds to an ephemeral local port before connecting, so the connect can use the
		// configured timeout.
		try{
			s.bind(null);
			s.connect(new InetSocketAddress(host, port), fConnectionSettings.getSocketConnectTimeout());
		}catch(IOException e){
			try{
				s.close();
			}catch(IOException ignore){
			}
			throw e;
		}
		return s;
	}

	public void setupSocket(Socket socket) throws IOException{
		super.setupSocket(socket);
		socket.setKeepAlive(true);
		// Relative weights favouring latency (10) over bandwidth (5) over connection time (2).
		socket.setPerformancePreferences(2, 10, 5);
		if ( setTOS == true){
			// IP TOS bits: low delay (0x10), high throughput (0x08), high reliability (0x04)
			int tos =  0x10;
				   tos+=0x8;
				   tos+=0x4;
			try{
				socket.setTrafficClass(tos);
			}catch(Throwable e){
				setTOS = false;
				fConstants.logger.fatal("Unable to set TC=0x"+Integer.toHexString(tos)+" on the socket - "+e);
			}
		}
	}


	/**
	 * Gets the Driver as an server Instance
	 * 
	 * @param config the configuration to use for the driver
	 * @param handler the callback for the driver
	 * @param name Name for this driver
	 * @return A Driver
	 */
	public fServerDriver getServerDriver(fBaseDriverConfig config, fAcceptHandler handler, String name) throws IOException{
		// NIO is used only when both the configuration and the runtime allow it; otherwise a
		// blocking socket driver is used.
		if ( config.isAllowNIO() && fNIOManager.available()){
			fConstants.logger.log("Starting Socket driver with NIO support");
			return new fServerChannelDriver(config, handler, name);
		}
		fConstants.logger.log("Starting Socket driver without NIO support");
		return new fServerSocketDriver(config, handler, name);
	}

	/**
	 * Get's an SSL Driver as an Instance of Server
	 * 
	 * @param config the configuration to use for the driver
	 * @param handler the callback for the driver
	 * @param name Name for this driver
	 * @return an SSL driver
	 */
	public fServerDriver getSSLServerDriver(fBaseDriverConfig config, fAcceptHandler handler, String name) throws IOException{
		if ( config.isAllowNIO() == true && fNIOManager.available()){
			fConstants.logger.log("Starting SSL driver with NIO support");
			return new fSSLServerChannelDriver(config, handler, name);
		}
		fConstants.logger.log("Starting SSL driver without NIO support");
		return new fSSLServerSocketDriver(config, handler, name);
	}
	
	/**
	 * Close a socket
	 */
	public void close(Socket s) throws IOException {
		super.close(s);
	}	
}
