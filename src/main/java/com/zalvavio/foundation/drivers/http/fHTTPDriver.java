/*
 * Contract shared by the HTTP/1.0 and HTTP/1.1 drivers: writing response headers, the output
 * stream, closing, identity and the lower driver. Its allocation calls mark whether a request
 * handler currently holds the connection.
 */
package com.zalvavio.foundation.drivers.http;

import com.zalvavio.foundation.base.fException;
import com.zalvavio.foundation.drivers.fDriver;
import com.zalvavio.foundation.security.fSubject;

import java.io.IOException;
import java.io.OutputStream;

public abstract interface fHTTPDriver
{
  public abstract void sendOKHeaders(fHTTPHeader header, boolean closeConnection);
  
  public abstract void sendInitOKHeaders(fHTTPHeader header);
  
  public abstract void sendNotOKHeaders();
  
  public abstract OutputStream getOutputStream()
    throws IOException;
  
  public abstract void close()
    throws IOException, fException;
  
  public abstract String getId();
  
  public abstract fSubject getSubject();
  
  public abstract fDriver getLowerDriver();
  
  /**
   * True for drivers that keep the connection open for further requests, as fHTTP11Driver does;
   * fHTTP10Driver returns false.
   */
  public abstract boolean supportMultipleRequests();
  
  public abstract String getVersion();
  
  public abstract void allocate();
  
  public abstract void deallocate();
  
  public abstract boolean isAllocated();
}
