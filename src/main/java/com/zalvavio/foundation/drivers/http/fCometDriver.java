/*
 * The concrete comet driver chooses its output encoding at construction from the header. Chunking
 * uses a chunked wrapper preceded by a run of spaces. Otherwise it uses Server-Sent Events, or
 * script-tag insertion preceded by an HTML page. Any prelude is written and flushed immediately.
 * Timing, timeout and async queries go to the driver under the HTTP driver passed in. Each
 * incoming request refreshes the last-read time and the read timeout before the base class pipes
 * it in. close shuts the lower driver before the base teardown.
 */
package com.zalvavio.foundation.drivers.http;

import com.zalvavio.foundation.base.fException;
import com.zalvavio.foundation.drivers.fAsyncReadListener;
import com.zalvavio.foundation.drivers.fConnectionDetails;
import com.zalvavio.foundation.drivers.fDriver;
import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.io.fChunkedOutputStream;
import com.zalvavio.foundation.io.javascript.fChunkedStreamWrapper;
import com.zalvavio.foundation.io.javascript.fScriptTagInsertion;
import com.zalvavio.foundation.io.javascript.fServerSentEvents;
import com.zalvavio.foundation.security.fLoginContext;
import com.zalvavio.foundation.security.fSubject;
import com.zalvavio.foundation.utils.fSystemConfiguration;

import java.io.IOException;
import java.io.InputStream;

/**
 * This class is the comet driver
 *
 */
public class fCometDriver extends fBaseCometDriver 
{
    /**
     * Twenty copies of a run of spaces, written once at the start of a chunked stream.
     */
    private final static byte[] chunkedPrelude = createChunkedPrelude();
    
    private final static byte[] createChunkedPrelude() {
        StringBuilder s = new StringBuilder();
        for (int i=0;i<20;i++) {
            s.append("                                                                                                    ");
        }
        return s.toString().getBytes();
    }
    private final static byte[] iFrameData = createIframeContent();

    /**
     * Any EnableIframeNoCatch value other than "true" (case-insensitive) gives the variant that
     * wraps window.parent.onMessage in try/catch and swallows errors. Both variants forward the
     * message to the parent page, then remove all but the first child of the script's parent node.
     * Forty runs of spaces follow the page head.
     */
    private final static byte[] createIframeContent() {
        StringBuilder s = new StringBuilder();
        boolean noCatch = Boolean.parseBoolean(fSystemConfiguration.getProperty("EnableIframeNoCatch"));
        if (noCatch) {
            s.append("<html><head><script>function a(go){window.parent.onMessage(go); var b=window.document.getElementsByTagName(\"script\")[0].parentNode;while(b.hasChildNodes()&&b.childNodes.length>1){b.removeChild(b.lastChild);}}</script></head><body>");
        } else {
            s.append("<html><head><script>function a(go){try{window.parent.onMessage(go)}catch(error){} var b=window.document.getElementsByTagName(\"script\")[0].parentNode;while(b.hasChildNodes()&&b.childNodes.length>1){b.removeChild(b.lastChild);}}</script></head><body>");
        }
        for (int i=0;i<40;i++) {
            s.append("                                                                                                    ");
        }
        return s.toString().getBytes();
    }

    private static final String cometType = "comet";
    private static final String cometSType = "comets";
    private final fDriver myLowerDriver;
    private final boolean isChunking;
    
    /**
     * Registered two driver levels down. dataReady calls available() only to detect a broken
     * connection and closes this driver on an IOException. close logs any Throwable instead of
     * throwing it.
     */
    public class AsyncListener implements fAsyncReadListener
    {
        @Override
        public void dataReady() throws IOException
        {
            try
            {
                myLowerDriver.getInputStream().available();
            }
            catch (IOException e)
            {
                close();
            }
        }

        @Override
        public void close()
        {
            try
            {
                fCometDriver.this.close();
            }
            catch (Throwable t)
            {
                fConstants.logger.warn(t);
            }
        }
    }

    public fCometDriver(fHTTPDriver base,fLoginContext ctx, fSubject subj,fHTTPHeader header, fServerHTTPBaseDriver parent) throws IOException 
    {
        super(base,ctx,subj,header, parent);
        // isSSL is already set by the superclass constructor, so the type label reflects the lower
        // driver's security.
        if (isSSL)
            myType=cometSType;
        else
            myType=cometType;

        isChunking = header.isCometChunking();
        myLowerDriver=base.getLowerDriver();
        // Chunking takes precedence over SSE. Script-tag insertion, with its HTML prelude, is used
        // only when neither is requested.
        if (isChunking) {
            myOutputStream = new fChunkedStreamWrapper(
                                   new fChunkedOutputStream(
                                      myLowerDriver.getOutputStream()));
            myOutputStream.write(chunkedPrelude);
        } else {
            if (header.isCometSSE()) {
                myOutputStream = new fServerSentEvents(myLowerDriver.getOutputStream());
            } else {
                myOutputStream = new fScriptTagInsertion(myLowerDriver.getOutputStream());
                myOutputStream.write(iFrameData);
            }
        }
        myLowerDriver.setProtocolId(myType);
        // Flushing pushes the prelude, or any buffered header output, to the client before any
        // data exists.
        myOutputStream.flush();
    }

    @Override
    public void open() throws IOException, fException
    {
        super.open();
        if (fConstants.logger.isDebugEnabled())
            fConstants.logger.debug("Protocol: " + myType + ": "+getId()+" connected.");
    }
    @Override
    public void close() throws IOException, fException
    {
        // The lower driver is closed before the listener is deregistered. Errors from
        // deregistering and from the base close are discarded, so only myLowerDriver.close can
        // throw from here.
        if (isClosed) return;
        if (myLowerDriver!=null){
            myLowerDriver.close();
            try   {
               myLowerDriver.registerListener(null);
            }catch (Exception ex) {}
        }
        try {
            super.close();
        } catch (Throwable t) {};
    }
    @Override
    public int getTimeout()
    {
        return myLowerDriver.getTimeout();
    }
    @Override
    public void setTimeout(int to) 
    {
        // The inherited setTimeout does nothing. A failure from the lower driver is logged rather
        // than thrown.
        super.setTimeout(to);
        try
         {
            myLowerDriver.setTimeout(to);
         }
         catch (Exception e)
         {
            fConstants.logger.error(e);
         }
    }

    @Override
    public fConnectionDetails getConnectionDetails()
    {
        fConnectionDetails details = myLowerDriver.getConnectionDetails();
        // Host, port and file are copied from the lower driver's details into a new object with
        // the fixed type value 9.
        return new fConnectionDetails(9, details.getHost(), details.getPort(),details.getFile());
    }
    @Override
    public long getLastRead()
    {
        return myLowerDriver.getLastRead();
    }
    @Override
    public long getLastWrite()
    {
        return myLowerDriver.getLastWrite();
    }
    @Override
    public void setLastWrite()
    {
        myLowerDriver.setLastWrite();
    }
    @Override
    public void setLastRead()
    {
        myLowerDriver.setLastRead();
    }
    @Override 
   public boolean supportAsyncReading( )
   {
      return myLowerDriver.supportAsyncReading();
   }

   @Override 
   public boolean supportAsyncWriting() 
   {
      return myLowerDriver.supportAsyncWriting();
   }
   @Override
   public void registerListener(fAsyncReadListener newList) throws Exception
   {
      // The AsyncListener is attached only when the lower driver is itself an fHTTPDriver. The
      // base registration follows and may notify newList at once if the pipe already holds data.
      if (myLowerDriver instanceof fHTTPDriver)
      {
         ((fHTTPDriver)myLowerDriver).getLowerDriver().registerListener( new AsyncListener());
            
      }
      super.registerListener(newList);
   }

   @Override
   public boolean pushData(InputStream data, fHTTPDriver source, fHTTPHeader header) 
         throws IOException
   {
      myLowerDriver.setLastRead();
      // The read timeout is set on the connection that carried this request, taken from source,
      // which need not be myLowerDriver.
      source.getLowerDriver().setTimeout(fServerHTTPBaseDriver.getReadTimeOut());
      return super.pushData(data, source, header);
   }

   public boolean isChunking() {
      return isChunking;
   }


}
