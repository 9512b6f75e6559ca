package com.zalvavio.foundation.drivers;

import com.zalvavio.foundation.base.fBaseObject;
import com.zalvavio.foundation.drivers.configuration.fBaseDriverConfig;
import com.zalvavio.foundation.drivers.configuration.fDriverConfig;
import com.zalvavio.foundation.drivers.configuration.fHTTPConfig;
import com.zalvavio.foundation.drivers.configuration.fHTTPSConfig;
import com.zalvavio.foundation.drivers.configuration.fRDMAConfig;
import com.zalvavio.foundation.drivers.configuration.fSSLConfig;
import com.zalvavio.foundation.drivers.configuration.fSharedMemoryConfig;
import com.zalvavio.foundation.drivers.configuration.fSocketConfig;
import com.zalvavio.foundation.drivers.handlers.fAcceptHandler;
import com.zalvavio.foundation.drivers.jdk.fJDKHelper;
import com.zalvavio.foundation.drivers.rdma.fRDMAServerDriver;
import com.zalvavio.foundation.drivers.shm.fSHMServerDriver;
import com.zalvavio.foundation.system.memory.Constants;

import java.io.IOException;

/**
 * This factory class is responsible for creating the correct fDriver types for
 * use in the fInterface. For customised driver implementations use the
 * constructors in the implementation.
 * 
 * 
 */
public class fServerDriverFactory extends fBaseObject {

	/**
	 * function for retrieving a concrete fServerDriver.
	 * 
	 * @param aConfig
	 *            The driver configuration
	 * @param aHandler
	 *            The accept handler for this server driver.
	 * @param aProtocol
	 *            Define the protocol of the server driver, only used for
	 *            exposing additional protocols from the native socket driver
	 * @return The ServerDriver
	 * @throws IOException
	 *             General Error
	 */
	public static fServerDriver getServerDriver(fDriverConfig aConfig, fAcceptHandler aHandler, String aProtocol) throws IOException {
		fServerDriver serverDriver = null;
		int type = fConnectionDetails.getProtocolType(aConfig.getProtocol());
		// A non-null aProtocol overrides the config's protocol when choosing the driver type.
		// Types 0 and 2 still pass the config's protocol name, while 4 and 5 pass aProtocol.
		if (aProtocol != null) {
			type = fConnectionDetails.getProtocolType(aProtocol);
		}
		switch (type) {
			case 0: { // NSP
				serverDriver = fJDKHelper.getServerDriver((fBaseDriverConfig) aConfig, aHandler, aConfig.getProtocol());
				break;
			}
			case 1: { // NHP
				serverDriver = new fServerHTTPDriver((fBaseDriverConfig) aConfig, aHandler);
				break;
			}
			case 2: { // NSPS
				serverDriver = fJDKHelper.getSSLServerDriver((fBaseDriverConfig) aConfig, aHandler, aConfig.getProtocol());
				break;
			}
			// Types 1 and 3 build the same HTTP driver; the config passed in decides the rest.
			case 3: { // NHPS, served by the HTTP driver
				serverDriver = new fServerHTTPDriver((fBaseDriverConfig) aConfig, aHandler);
				break;
			}
			case 4: { // socket protocol named by aProtocol
				serverDriver = fJDKHelper.getServerDriver((fBaseDriverConfig) aConfig, aHandler, aProtocol);
				break;
			}
			case 5: { // SSL protocol named by aProtocol
				serverDriver = fJDKHelper.getSSLServerDriver((fBaseDriverConfig) aConfig, aHandler, aProtocol);
				break;

			}
			
			// Shared memory is refused with an IOException where memory mapping is unsupported.
			// The config must be a fSharedMemoryConfig, or the cast throws.
			case 12: { // SHM
				if (Constants.sMappingSupported) {
					serverDriver = new fSHMServerDriver((fSharedMemoryConfig)aConfig, aHandler);
				} else {
					throw new IOException("SHM protocol is not supported on current platform");
				}
				break;
			}
			// The config must be a fRDMAConfig, or the cast throws ClassCastException.
			case 13: { // RDMA
				serverDriver = new fRDMAServerDriver((fRDMAConfig)aConfig, aHandler);
				break;
			}
			
			// Types 6 to 11 and any other value fall through to here.
			default: {
				throw new IOException("Unsupported Protocol " + aConfig.getProtocol());
			}
		}
		return serverDriver;
	}

	/**
	 * function for retrieving a concrete fServerDriver
	 * 
	 * @param aProtocol
	 *            the protocol
	 * @param aHostName
	 *            the host name
	 * @param aPort
	 *            the port
	 * @param aName
	 *            the name
	 * @param aHandler
	 *            the accept handler
	 * @param aNoOfThreads
	 *            the no of threads
	 * @param aAuthTimeout
	 *            the timeout for authentication in milliseconds
	 * 
	 * @return the server driver
	 * 
	 * @throws IOException
	 *             General Error
	 */
	public static fServerDriver getServerDriver(int aProtocol, String aHostName, int aPort, String aName, fAcceptHandler aHandler, int aNoOfThreads, int aAuthTimeout) throws IOException {
		fBaseDriverConfig baseConfig = null;
		// Only protocol codes 0 to 5 build a config here.
		switch (aProtocol) {
			case 0: {
				baseConfig = new fSocketConfig("NSP", aHostName, aPort);
				break;
			}
			case 1: {
				baseConfig = new fHTTPConfig("NHP", aHostName, aPort);
				break;
			}
			case 2: {
				baseConfig = new fSSLConfig("NSPS", aHostName, aPort);
				break;
			}
			case 3: {
				baseConfig = new fHTTPSConfig("NHPS", aHostName, aPort);
				break;
			}
			case 4:{
				// Takes its protocol string from fConnectionDetails for code 4 and passes false as
				// the last argument, as case 5 does.
				baseConfig = new fSocketConfig("NSP",fConnectionDetails.getProtocolString(4),aHostName, aPort,false);
				break;
			}
			case 5: {
				baseConfig = new fSSLConfig("NSPS", aHostName, aPort,false);
				break;
			}
		
		}
		// The authentication timeout is in milliseconds and the thread count becomes the worker
		// pool's maximum size.
		baseConfig.setAuthTimeOut(aAuthTimeout);
		baseConfig.setThreadCount(aNoOfThreads);
		return getServerDriver(baseConfig, aHandler);
	}

	/**
	 * function for retrieving a concrete fServerDriver
	 * 
	 * @param aConfig
	 *            The driver configuration
	 * @param aHandler
	 *            The accept handler for this server driver.
	 * 
	 * @return the server driver
	 * 
	 * @throws IOException
	 *             General Error
	 */
	public static fServerDriver getServerDriver(fBaseDriverConfig aConfig, fAcceptHandler aHandler) throws IOException {
		// With no protocol override, the driver type comes from the config's own protocol alone.
		return getServerDriver(aConfig, aHandler, null);
	}

}
