package com.zalvavio.foundation.drivers.jdk.URLHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

/**
 * URL handler over java.net's URLConnection (HttpURLConnection, HttpsURLConnection).
 */
public class fDefaultURLHandler implements fURLHandler
{
	/** The connection, set by the constructor. */
	protected URLConnection con;
	/** The response stream once asked for. */
	protected InputStream myIs;
	/** The request stream once asked for. */
	protected OutputStream myOs;
	/**
	 * This flag is guarded by the instance lock so the body of close runs only once.
	 */
	private boolean isClosed;

	/**
	 * For subclasses that open the connection themselves.
	 */
	protected fDefaultURLHandler()
	{
	}

	/**
	 * @param aURL the URL to request
	 * @param anSSLFactory the socket factory of an HTTPS URL, or null for the default
	 * @throws IOException if the connection cannot be made
	 */
	public fDefaultURLHandler(URL aURL, SSLSocketFactory anSSLFactory) throws IOException
	{
		con = aURL.openConnection();
		// The factory is applied to HTTPS connections only. Plain HTTP ignores it, and null keeps
		// the default factory.
		if (anSSLFactory != null && con instanceof HttpsURLConnection)
		{
			((HttpsURLConnection) con).setSSLSocketFactory(anSSLFactory);
		}
	}

	public void setReadTimeOut(int aTimeout)
	{
		con.setReadTimeout(aTimeout);
	}

	public void setConnectTimeOut(int aTimeout)
	{
		con.setConnectTimeout(aTimeout);
	}

	public void setRequestProperty(String aKey, String aValue)
	{
		con.setRequestProperty(aKey, aValue);
	}

	public String getHeaderField(String aName)
	{
		return con.getHeaderField(aName);
	}

	public String getHeaderField(int aPosition)
	{
		return con.getHeaderField(aPosition);
	}

	public void setDoInput(boolean aValue)
	{
		con.setDoInput(aValue);
	}

	public void setDoOutput(boolean aValue)
	{
		con.setDoOutput(aValue);
	}

	public void setDefaultUseCaches(boolean aValue)
	{
		con.setDefaultUseCaches(aValue);
	}

	public void setUseCaches(boolean aValue)
	{
		con.setUseCaches(aValue);
	}

	public OutputStream getOutputStream() throws ConnectException, IOException
	{
		// The stream is fetched once and cached, so repeated calls return the same stream and
		// close can close it.
		if (myOs == null)
		{
			myOs = con.getOutputStream();
		}
		return myOs;
	}

	public InputStream getInputStream() throws IOException
	{
		if (myIs == null)
		{
			myIs = con.getInputStream();
		}
		return myIs;
	}

	public void connect() throws IOException
	{
		con.connect();
	}

	/**
	 * Completes the request and reads the response status; the response body is consumed.
	 */
	public fHTTPResponse isResponseOK() throws IOException
	{
		if (con instanceof HttpURLConnection)
		{
			HttpURLConnection http = (HttpURLConnection) con;
			int code = http.getResponseCode();
			// From status 400 up, java.net gives the body through the error stream, because
			// getInputStream would throw. getErrorStream can return null when there is no body.
			InputStream body = code >= 400 ? http.getErrorStream() : http.getInputStream();
			if (body != null)
			{
				// Reading the body to its end lets java.net reuse the connection for keep-alive.
				while (body.read() != -1)
				{
				}
				body.close();
			}
		}
		else
		{
			// Non-HTTP connections have no status code, so opening and closing the input stream
			// completes the request.
			getInputStream().close();
		}
		// Header field 0 is the status line, e.g. "HTTP/1.1 200 OK". If it is null, the code is
		// -1.
		return new fHTTPResponse(con.getHeaderField(0));
	}

	/**
	 * Nothing to do: a java.net request is sent as a whole when its response is read.
	 */
	public void startFlush()
	{
	}

	/**
	 * Nothing to do, see startFlush.
	 */
	public void endFlush()
	{
	}

	public void abort()
	{
		// Non-HTTP connections have no disconnect, so for them abort does nothing.
		if (con instanceof HttpURLConnection)
		{
			((HttpURLConnection) con).disconnect();
		}
	}

	/**
	 * Closes the streams and drops the connection; later calls do nothing.
	 */
	public void close()
	{
		synchronized (this)
		{
			// Only the flag is checked under the lock, so closing the streams can't hold up other
			// callers of close.
			if (isClosed) return;
			isClosed = true;
		}
		try
		{
			// Close errors are ignored so the input stream and the connection still get closed.
			if (myOs != null) myOs.close();
		}
		catch (IOException e)
		{
		}
		try
		{
			if (myIs != null) myIs.close();
		}
		catch (IOException e)
		{
		}
		abort();
	}
}
