/*
 * Base for HTTP drivers layered on another fDriver. Timing, timeout, id, subject, security and
 * connection queries are forwarded to myBase. It also writes CORS response headers. The Origin is
 * taken from the header buffer or from a Hashtable, checked against the fHTTPConfig of myParent,
 * and echoed as Access-Control-Allow-Origin, optionally with a credentials line. Static setup
 * builds the Server header line and one padding block plus its size line for each padding
 * property.
 */
package com.zalvavio.foundation.drivers.http;

import com.zalvavio.foundation.base.fException;
import com.zalvavio.foundation.drivers.configuration.fHTTPConfig;
import com.zalvavio.foundation.drivers.fConnectionDetails;
import com.zalvavio.foundation.drivers.fDriver;
import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.security.fSubject;
import com.zalvavio.foundation.utils.fStringByteConverter;
import com.zalvavio.foundation.utils.fSystemConfiguration;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Hashtable;

public abstract class fBaseHTTPDriver extends fDriver implements fHTTPDriver
{
    boolean isAllocated;
    final fDriver myBase;
    protected final fServerHTTPBaseDriver myParent;
    protected final OutputStream myOut;
    protected fHTTPHeader myHeader;

    /**
     * Leaves parent, base and output null; getId is the only method here that checks for that and
     * returns an empty string.
     */
    protected fBaseHTTPDriver()
    {
        super(null);
        myParent=null;
        myBase=null;
        myOut=null;
    }
    protected fBaseHTTPDriver(fServerHTTPBaseDriver parent,fHTTPHeader header,fDriver base)throws Exception 
    {
        super(null);
        myParent=parent;
        myHeader=header;
        myBase=base;
        isAllocated=false;
        // The base's output stream is fetched once here, and each getOutputStream call passes this
        // same stream to createOutputStream.
        myOut = myBase.getOutputStream();
    }
    @Override
    public long getLastRead()
    {
        return myBase.getLastRead();
    }
    @Override
    public long getLastWrite()
    {
        return myBase.getLastWrite();
    }
    @Override
    public void setLastWrite()
    {
        myBase.setLastWrite();
    }
    @Override
    public void setLastRead()
    {
        myBase.setLastRead();
    }
    @Override
    public void close() throws IOException, fException
    {
        myBase.close();
    }
    @Override
    public OutputStream getOutputStream() throws IOException
    {
        return createOutputStream(myOut);
    }
    @Override
    public void setTimeout(int to) 
    {
        myBase.setTimeout(to);
    }

    @Override
    public int getTimeout()
    {
        return myBase.getTimeout();
    }
    @Override
    public String getId()
    {
        if (myBase==null)
            return "";

        return myBase.getId();
    }
    
    @Override 
    public boolean supportAsyncReading( )
    {
        return myBase.supportAsyncReading();
    }
    
    @Override 
    public boolean supportAsyncWriting() 
    {
        return myBase.supportAsyncWriting();
    }
   @Override
   public fSubject getSubject()
   {
      return myBase.getSubject();
   }

   @Override
   public void setSubject(fSubject subj)
   {
      myBase.setSubject(subj);
   }

   @Override
   public fDriver getLowerDriver()
   {
      return myBase;
   }

   @Override
   public String getLocalId()
   {
      return myBase.getLocalId();
   }

   @Override
   public int getLocalPort()
   {
      return myBase.getLocalPort();
   }
   @Override
   public fConnectionDetails getConnectionDetails()
   {
      return myBase.getConnectionDetails();
   }
   
   @Override
   public boolean isSecure()
   {
      return myBase.isSecure();
   }

   /**
    * The credentials header is added only when the origin matched and the configuration allows
    * credentials. On no match nothing is written, and the rejection is logged only when connection
    * debugging is enabled.
    */
   private void writeOrigin(OutputStream out, String origin) throws IOException {
       if (hasMatchingOrigin(origin, out))
       {
           if (((fHTTPConfig)myParent.getConfig()).isAllowCrossOriginCredentials()){
               out.write(sJSOriginCredentials);  
           }
       } else {
           if (fConnectionDetails.sEnableConnectionDebug) {
             log("[CORS] CORS Connection " + origin + " reject as did not match "
                   +((fHTTPConfig)myParent.getConfig()).getAllowedOrigins());
          }
       }
   }

   protected void writeOrigin(OutputStream out, fHTTPHeader header) throws IOException {
       // -1 means the request had no Origin header. Otherwise the bytes between the start and end
       // indexes are converted to a string, and any value below -1 only logs a warning.
       int originStart = header.getOriginStartIndex();
       if (originStart==-1) return;
       //Origin: http://localhost
       if (originStart>-1)
           writeOrigin(out, fStringByteConverter.convert(header.getBuffer(),originStart, header.getOriginEndIndex()-originStart));
       else {
          fConstants.logger.warn("Failed to write Origin with start < -1");
       }
   }

    public void writeOrigin(OutputStream out, Hashtable headers) throws IOException {
        // Lookup uses the exact key "Origin", so a differently cased key is treated as absent.
        Object data = headers.get("Origin");
        if (data==null) return;
        writeOrigin(out, data.toString());
    }

    private boolean matchOrigin(String[] allowedOrigins, String origin, OutputStream out) throws IOException {
        for (String allowed : allowedOrigins)  {
            for (String  request : origin.split(" ")) {
                if (allowed.equals(request)) {
                    if (out!=null) {
                        out.write(sJSOrigin);
                        out.write(request.getBytes());
                        out.write(sEnd);
                    }
                    return true;
                }
            }
        }
        return false;
    }

    protected boolean hasMatchingOrigin(String origin, OutputStream out) throws IOException {
        String[] allowed = ((fHTTPConfig)myParent.getConfig()).getAllowedOriginsAsArray();
        // Allow-all wins over the list and writes "*" whatever the origin is. A null list means no
        // origin can match.
        if (((fHTTPConfig)myParent.getConfig()).isAllowedAllOrigins()) {
            if (out!=null) {
                out.write(sJSOrigin);
                out.write("*".getBytes());
                out.write(sEnd);
            }
            return true;
        }
        if (allowed==null) return false;
        return matchOrigin(allowed, origin, out);
    }

    static final String sMyServerString = setupServerString();
   static final byte[] sEnd = "\r\n".getBytes();
   /**
    * The ServerHeader system property defaults to "my-Channels". A value "X" gives "Server:
    * X\r\n", and an empty value gives an empty string, so no Server line is sent.
    */
   private static String setupServerString() {

        String serverHeader = System.getProperty("ServerHeader", "my-Channels");
        if (!serverHeader.isEmpty())
            serverHeader = "Server: "+serverHeader + "\r\n";
        return serverHeader;
    }
   static final byte[] sCookieHeader="SessionId: ".getBytes();
   /**
    * Parallel arrays: index sGenericPadding (0) and sFirefoxPadding (1) pick the property name,
    * its default and the slots in sPadding and sPaddingSize.
    */
   private static final String[] sPropertyNames = {"SILVERLIGHT_PADDING", "SILVERLIGHT_PADDING_FIREFOX" };
   private static final String[] sDefaultValues = {"4000","32000"};
   static final byte[] sNonWebPadding = "n".getBytes();
   static final int sGenericPadding=0;
   static final int sFirefoxPadding=1;
   static final byte[][] sPadding = new byte[sPropertyNames.length][];
   static final byte[][] sPaddingSize = new byte[sPropertyNames.length][];
   private static final byte[] sJSOrigin = ("Access-Control-Allow-Origin: ").getBytes();//Access-Control-Allow-Origin
   private static final byte[] sJSOriginCredentials = "Access-Control-Allow-Credentials: true\r\n".getBytes();
   static
   {
      for(int i=0;i<sPropertyNames.length;++i)
      {
         loadPadding(i,sPropertyNames[i],sDefaultValues[i]);
      }
   }
   /**
    * The property must parse as an int; a NumberFormatException here escapes the static
    * initializer and the class fails to load. Bytes cycle through (i+32)%128, so i=0 gives 32,
    * i=95 gives 127 and i=96 wraps to 0. The size line is the decimal text plus CRLF, e.g.
    * "4000\r\n".
    */
   private static void loadPadding(int index, String name,String def)
   {
      String prop=fSystemConfiguration.getProperty(name,def);
      int paddSize = Integer.parseInt(prop);
      sPadding[index]=new byte[paddSize];
      for(int i=0;i<paddSize;++i)
      {
         sPadding[index][i]=(byte)((i+32)%128);
      }
      sPaddingSize[index]=fStringByteConverter.convert(prop.trim()+"\r\n");
   }
}
