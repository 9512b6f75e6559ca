package com.zalvavio.foundation.drivers.jdk.URLHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;

/**
 * One HTTP request/response of the HTTP client driver (nhp, nhps), modelled on URLConnection.
 */
public interface fURLHandler
{
	/** @param aTimeout the read timeout in milliseconds */
	public void setReadTimeOut(int aTimeout);
	/** @param aTimeout the connect timeout in milliseconds */
	public void setConnectTimeOut(int aTimeout);
	/** Sets a request header. */
	public void setRequestProperty(String aKey, String aValue);
	/** @return the value of the named response header, or null */
	public String getHeaderField(String aName);
	/** @return the value of the response header at that position; 0 is the status line */
	public String getHeaderField(int aPosition);
	/** @param aValue true if the response is read */
	public void setDoInput(boolean aValue);
	/** @param aValue true if a request body is sent */
	public void setDoOutput(boolean aValue);
	/** @param aValue the default caching of all connections */
	public void setDefaultUseCaches(boolean aValue);
	/** @param aValue the caching of this connection */
	public void setUseCaches(boolean aValue);
	/** @return the stream the request body is written to */
	public OutputStream getOutputStream() throws ConnectException, IOException;
	/** @return the stream the response body is read from */
	public InputStream getInputStream() throws IOException;
	/** Opens the connection. */
	public void connect() throws IOException;
	/** @return the response status, once the request has completed */
	public fHTTPResponse isResponseOK() throws IOException;
	/** Marks the start of a request that may block. */
	public void startFlush();
	/** Marks the end of that request. */
	public void endFlush();
	/** Drops the connection at once. */
	public void abort();
	/** Closes the streams and the connection. */
	public void close();
}
