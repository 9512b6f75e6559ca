/*
 * Turns a comet HTTP session into a driver whose input is a pipe. Each accepted client request
 * writes its parameters, and any body, into a PipedOutputStream as a four-byte big-endian length
 * followed by the payload. Readers take these frames from the paired PipedInputStream returned by
 * getInputStream. Outgoing data goes through myOutputStream, which subclasses must assign. Key,
 * cookie, ids, port and SSL flag are copied once at construction from the header and the lower
 * driver. close removes the driver from its parent and shuts the pipe, the output stream and the
 * listener in a fixed order.
 */
package com.zalvavio.foundation.drivers.http;

import com.zalvavio.foundation.base.fException;
import com.zalvavio.foundation.drivers.fAsyncReadListener;
import com.zalvavio.foundation.drivers.fHTTPInstanceDriver;
import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.io.PipedInputStream;
import com.zalvavio.foundation.io.PipedOutputStream;
import com.zalvavio.foundation.security.fLoginContext;
import com.zalvavio.foundation.security.fSubject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicLong;

/**
 * This class is the base comet driver
 */
public abstract class fBaseCometDriver extends fHTTPInstanceDriver
{
   protected final long myKey;
   private final byte[]	 myCookie;
   private final String myId;
   private final String myLocalId;
   private final int myLocalPort;
   /**
    * Starts at 10, and each generateId call for an id containing a colon takes the next value, so
    * such ids are unique within the JVM.
    */
   private static final AtomicLong sUniqueId = new AtomicLong(10);

   /**
    * Pipe buffer size for drivers built afterwards; changing it does not resize existing pipes.
    */
   static int sPipedBufferSize = 5*1024;
   public static void setBufferSize(int bufferSize) {
      // Only values strictly between 1024 and 102400 are taken; anything else, including 1024
      // itself, is silently ignored.
      if ((bufferSize>1024) && (bufferSize<100*1024)) {
         sPipedBufferSize=bufferSize;
      }
   }
   public static int getBufferSize() {
      return sPipedBufferSize;
   }
   /**
    * Keeps the text before the first colon and replaces everything after it with a fresh counter,
    * e.g. "host:1234" becomes "host:10" on the first call. An id without a colon is returned
    * unchanged.
    */
   private static String generateId(String currentId) {
       int pos = currentId.indexOf(":");
       if (pos!=-1)
       {
           return currentId.substring(0, pos)+":"+sUniqueId.getAndIncrement();
       } else {
           return currentId;
       }
   }
   fBaseCometDriver(fHTTPDriver driver, fLoginContext ctx, fSubject subj,fHTTPHeader header, fServerHTTPBaseDriver parent) throws IOException 
   {
      super(ctx);
      myBase=parent;
      myKey=header.getLongCookie();
      myCookie = header.getCookie();
      myPis = new PipedInputStream(sPipedBufferSize);
      // Connecting the output to the input makes every pushData write readable through
      // getInputStream.
      myPos = new PipedOutputStream(myPis);
      mySubject = subj;
      isSSL = driver.getLowerDriver().isSecure();
      myLocalId = driver.getLowerDriver().getLocalId();
      myId = generateId(driver.getLowerDriver().getId());
      myLocalPort = driver.getLowerDriver().getLocalPort();
      corsSupport = header.isCORSSupport();
   }

   @Override
   public boolean sendTimeOutEvent()
   {
      return false;
   }
   @Override
   public boolean isSecure()
   {
      return isSSL;
   }

   @Override
   public boolean isNative()
   {
      return false;
   }

   @Override
   public void setTimeout(int to)
   {
   }


   @Override
   public void open() throws IOException, fException
   {
      super.open();
      if (fConstants.logger.isDebugEnabled())
      {
         String protocol = (isSSL)?"comets":"comet";
         fConstants.logger.debug("Protocol: " + protocol + ": " + getId() + " connected.");
      }
   }

   @Override
   public void registerListener(fAsyncReadListener newList) throws Exception
   {
      super.registerListener(newList);
      // Data may have been pushed before any listener existed, so a new listener is notified at
      // once instead of waiting for the next frame.
      if (myPis.available()!=0)
         myListener.dataReady();
   }

   @Override
   public InputStream getInputStream()
   {
      return myPis;
   }

   @Override
   public OutputStream getOutputStream() throws IOException
   {
      return myOutputStream;
   }

   @Override
   public void close() throws IOException, fException
   {
      // The isClosed guard makes repeated close calls do nothing. myOutputStream is nulled last,
      // so getOutputStream returns null after closing.
      if (!isClosed)
      {
         if (fConstants.logger.isDebugEnabled())
         {
            String protocol = (isSSL)?"NHPS":"NHP";
            fConstants.logger.debug("Protocol: " + protocol + ": " + getId() + " disconnected.");
         }
         isClosed=true;
         myBase.closeDriver(this);
         myPis.close();
         super.close();
         myPos.close();
         myOutputStream.close();
         if (myListener!=null)
            myListener.close();
         myOutputStream = null;
      }
   }

   @Override
   public fSubject getSubject()
   {
      return mySubject;
   }

   @Override
   public void setSubject(fSubject subj)
   {
      mySubject=subj;
   }
   /**
    * this push data in, called for each new client request
    */
   @Override
   public boolean pushData(InputStream data, fHTTPDriver source, fHTTPHeader header) 
         throws IOException
   {

      // A request is accepted if its number is greater than myNextRequestNumber, or always while
      // that field is 0. For example, with myNextRequestNumber 5, requests 5 and below are read
      // but dropped.
      boolean allowedMessage = (header.cometRequestNumber()>myNextRequestNumber)
                                 ||(myNextRequestNumber==0);
      // Requests with no parameter section are rejected before any of the stream is read.
      if (header.getParametersEndIndex()==-1)
         throw new IOException("Received request but no parameters found in request");

      // This runs for rejected requests too, so their remaining bytes are still taken from the
      // stream.
      header.loadRemaining(data);

      if (allowedMessage)
      {
         // With a body, its start and length are passed so the body is appended after the
         // parameters. Otherwise -1 and 0 suppress the extra part.
         if (header.ContentLength()>0){
             pushData(header.getBuffer(),header.getParametersStartIndex(), 
                     header.getParametersEndIndex() - header.getParametersStartIndex(), 
                     header.getEndoOfHeaderLocation(), header.ContentLength());
         } else {
             pushData(header.getBuffer(),header.getParametersStartIndex(), 
                     header.getParametersEndIndex() - header.getParametersStartIndex(), -1, 0);
         }
      }
      return true;
   }
   /**
    * Synchronized so one frame's length prefix and payload cannot interleave with another frame.
    * The size counts one extra byte for the '&' separator. For example, 20 parameter bytes and a
    * 30-byte body give 51. The listener is notified after the prefix is written but before the
    * payload.
    */
   synchronized void pushData(byte[] b, int off, int len, int infoOff, int infolen) throws IOException
   {
      /**	
       * If we receive data from the driver we first push the size of the 
       *  incoming data into the pipe stream, before we push the actual comet data
       */
      pushSize(len + ((infoOff>0) ? infolen+1 : 0));
      if (myListener!=null)
         myListener.dataReady();

      pushAll(b,off,len);
      if (infoOff>-1){
          //Currently hack add '&' to any additional BOSH Info
          pushAll(packing, 0, 1);
          pushAll(b,infoOff,infolen);
      }
   }
   /**
    * Single separator byte written between the parameters and the appended body.
    */
   private static final byte[] packing = "&".getBytes();
   /**
    * Write the length to the pipe as four bytes, most significant first
    * @param len
    * @throws IOException
    */
   private void pushSize(int len) throws IOException
   {
      // Big-endian encoding: 51 becomes 0,0,0,51 and 300 becomes 0,0,1,44.
      myPos.write((len>>24)&0xFF);
      myPos.write((len>>16)&0xFF);
      myPos.write((len>>8)&0xFF);
      myPos.write((len)&0xFF);
      // Flushing lets a blocked reader see the prefix straight away.
      myPos.flush();
   }

   /**
    * Write all the data in the specified data to the pipe
    * @param b
    * @param off
    * @param len
    * @throws IOException
    */
   private void pushAll(byte[] b, int off, int len) throws IOException
   {
      myPos.write(b,off,len);
      myPos.flush();
   }

   @Override
   public long getKey()
   {
      return myKey;
   }

   @Override
   public byte[] getCookieAsBytes()
   {
      return myCookie;
   }

   @Override
   public String getId()
   {
      return myId;
   }

   @Override
   public String getLocalId()
   {
      return myLocalId;
   }

   @Override
   public int getLocalPort()
   {
      return myLocalPort;
   }

   final boolean corsSupport;
   public boolean isCORSSupport() {
      return corsSupport;
   }
   protected final boolean isSSL;
   final fServerHTTPBaseDriver myBase;

   /**
    * Threshold that pushData compares request numbers against. It is package-visible, so other
    * classes set it.
    */
   int myNextRequestNumber;
   private final PipedOutputStream myPos;
   final PipedInputStream myPis;
}
