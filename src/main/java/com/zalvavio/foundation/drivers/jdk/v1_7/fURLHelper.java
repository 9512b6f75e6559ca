package com.zalvavio.foundation.drivers.jdk.v1_7;

import com.zalvavio.foundation.drivers.jdk.fHTTPSettingsFactory;
import com.zalvavio.foundation.drivers.jdk.fProxyInfo;
import com.zalvavio.foundation.utils.fSystemConfiguration;

import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URL;
import java.util.List;

/**
 * HTTP settings of the 1.7 (and later) JVMs: URLConnection timeouts, and the proxy that the
 * JVM's ProxySelector (http.proxyHost / https.proxyHost properties or the system settings) gives.
 */
public class fURLHelper implements fHTTPSettingsFactory
{
	public void setParameters(HttpURLConnection aConnection, int aTimeoutMillis)
	{
		// One value serves both timeouts; 0 means no timeout.
		aConnection.setConnectTimeout(aTimeoutMillis);
		aConnection.setReadTimeout(aTimeoutMillis);
	}

	/**
	 * The credentials come from the &lt;scheme&gt;.proxyUser and &lt;scheme&gt;.proxyPassword properties.
	 */
	public fProxyInfo getProxyInfo(URL aURL)
	{
		// With no default selector, no proxy is used.
		ProxySelector selector = ProxySelector.getDefault();
		if (selector == null)
		{
			return null;
		}
		try
		{
			List<Proxy> proxies = selector.select(aURL.toURI());
			for (Proxy proxy : proxies)
			{
				// The first HTTP proxy wins; DIRECT and SOCKS entries are passed over.
				if (proxy.type() == Proxy.Type.HTTP && proxy.address() instanceof InetSocketAddress)
				{
					InetSocketAddress address = (InetSocketAddress) proxy.address();
					// The credential property names follow the URL's scheme, e.g. https.proxyUser
					// for an https URL.
					String scheme = aURL.getProtocol();
					return new fProxyInfo(address.getHostString(), address.getPort(), fSystemConfiguration.getProperty(scheme + ".proxyUser"),
							fSystemConfiguration.getProperty(scheme + ".proxyPassword"));
				}
			}
		}
		catch (Exception e)
		{
		}
		// Any failure, such as a URL that is not a valid URI, also means no proxy.
		return null;
	}
}
