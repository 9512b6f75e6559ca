package com.zalvavio.foundation.drivers.nio.ssl;

import com.zalvavio.foundation.drivers.configuration.fBaseSSLConfig;
import com.zalvavio.foundation.drivers.jdk.fJDKHelper;
import com.zalvavio.foundation.drivers.nio.handlers.Channel;
import com.zalvavio.foundation.drivers.nio.handlers.ChannelFactory;
import com.zalvavio.foundation.drivers.nio.handlers.ChannelListener;
import com.zalvavio.foundation.drivers.nio.io.SelectorThread;

import java.io.IOException;
import java.nio.channels.SocketChannel;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;

/**
 * Makes the server side SSL channels of an interface, all from one SSL context built from the
 * interface's SSL settings.
 */
public class SSLChannelFactory implements ChannelFactory
{
	private final SSLContext myContext;
	private final fBaseSSLConfig myConfig;

	/**
	 * @param aConfig the SSL settings
	 * @throws IOException if the key or trust store cannot be loaded
	 */
	public SSLChannelFactory(fBaseSSLConfig aConfig) throws IOException
	{
		myConfig = aConfig;
		// One context serves every channel the factory makes.
		myContext = (SSLContext) fJDKHelper.getSSLContextFactory().getContext(aConfig);
	}

	public Channel createChannel(SelectorThread aSelector, SocketChannel aChannel, ChannelListener aListener) throws Exception
	{
		SSLEngine engine = myContext.createSSLEngine();
		// Server mode: these channels wrap accepted connections.
		engine.setUseClientMode(false);
		// When a certificate is required, the handshake fails for clients that present none.
		engine.setNeedClientAuth(myConfig.getCertRequired());
		// Null keeps the engine's default cipher suites.
		if (myConfig.getEnabledCiphers() != null)
		{
			engine.setEnabledCipherSuites(myConfig.getEnabledCiphers());
		}
		return new SSLChannel(aSelector, aChannel, aListener, engine);
	}
}
