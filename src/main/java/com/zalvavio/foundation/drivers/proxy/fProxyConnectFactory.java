package com.zalvavio.foundation.drivers.proxy;

import com.zalvavio.foundation.drivers.jdk.fJDKHelper;
import com.zalvavio.foundation.drivers.jdk.fProxyInfo;
import com.zalvavio.foundation.io.fConnectionSettings;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Authenticator;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Opens a tunnel to a host through an HTTP proxy with the CONNECT method.
 */
public class fProxyConnectFactory
{
	/**
	 * Connects to the proxy and asks it to CONNECT to the URL's host and port.
	 * @param aProxy the proxy
	 * @param aHost the URL of the host to reach (its default port is used if it has none)
	 * @return the socket, tunnelled to the host
	 * @throws IOException if the proxy cannot be reached or refuses the tunnel
	 */
	public static Socket getProxySocket(fProxyInfo aProxy, URL aHost) throws IOException
	{
		// -1 means the URL gives no port, so the scheme's default is used (443 for https).
		int port = aHost.getPort() == -1 ? aHost.getDefaultPort() : aHost.getPort();
		String target = aHost.getHost() + ":" + port;
		Socket socket = new Socket();
		try
		{
			fJDKHelper.setupSocket(socket);
			socket.connect(new InetSocketAddress(aProxy.getHost(), aProxy.getPort()), fConnectionSettings.getSocketConnectTimeout());
			StringBuilder request = new StringBuilder();
			// CONNECT takes host:port as its target, and the same value is sent as Host.
			request.append("CONNECT ").append(target).append(" HTTP/1.1\r\nHost: ").append(target).append("\r\n");
			String credentials = getCredentials(aProxy, aHost);
			if (credentials != null)
			{
				// Basic credentials are user:password, UTF-8 encoded, then Base64.
				request.append("Proxy-Authorization: Basic ").append(Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8))).append("\r\n");
			}
			request.append("\r\n");
			OutputStream out = socket.getOutputStream();
			// The request line and headers are written as ISO-8859-1.
			out.write(request.toString().getBytes(StandardCharsets.ISO_8859_1));
			out.flush();
			String status = readHeader(socket.getInputStream());
			// "HTTP/1.1 200 Connection established" splits to "200" in the second part. Any other
			// code, 407 included, is a refusal.
			String[] parts = status.split(" ");
			if (parts.length < 2 || !parts[1].equals("200"))
			{
				throw new IOException("Proxy " + aProxy + " refused tunnel to " + target + ": " + status);
			}
			return socket;
		}
		catch (IOException e)
		{
			// The socket is closed on any I/O failure, so no half-open socket is returned.
			socket.close();
			throw e;
		}
	}

	private static String getCredentials(fProxyInfo aProxy, URL aHost)
	{
		if (aProxy.getUser() != null)
		{
			// A user with no password sends an empty password.
			return aProxy.getUser() + ":" + (aProxy.getPassword() == null ? "" : aProxy.getPassword());
		}
		Object callback = fAuthFactory.getUserAuthenticationCallback();
		if (callback instanceof Authenticator)
		{
			// No answer from the callback means no Proxy-Authorization header is sent.
			PasswordAuthentication auth = ((Authenticator) callback).requestPasswordAuthenticationInstance(aProxy.getHost(), null, aProxy.getPort(), "http",
					"Proxy authentication", "Basic", aHost, Authenticator.RequestorType.PROXY);
			if (auth != null)
			{
				return auth.getUserName() + ":" + new String(auth.getPassword());
			}
		}
		return null;
	}

	/**
	 * Reads the proxy's response header up to the blank line and returns its status line.
	 */
	private static String readHeader(InputStream anIn) throws IOException
	{
		// Reads one byte at a time so nothing past the header is taken from the tunnel. The state
		// counts matched bytes of CR LF CR LF: a stray CR restarts at 1, any other byte at 0.
		ByteArrayOutputStream header = new ByteArrayOutputStream();
		int state = 0;
		while (state < 4)
		{
			int b = anIn.read();
			if (b == -1)
			{
				throw new IOException("Proxy closed the connection");
			}
			header.write(b);
			state = (b == '\r' && (state == 0 || state == 2)) || (b == '\n' && (state == 1 || state == 3)) ? state + 1 : (b == '\r' ? 1 : 0);
		}
		String text = new String(header.toByteArray(), StandardCharsets.ISO_8859_1);
		// The header always holds a CR, since the terminator ends in one.
		return text.substring(0, text.indexOf('\r'));
	}
}
