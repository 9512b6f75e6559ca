/*
 * Implements a client driver that carries a session over HTTP or HTTPS to a servlet proxy path.
 * The constructor builds the target URL and opens one long-lived connection. From that
 * connection's response it takes the SessionId header as the session cookie and the response body
 * as the driver's input stream. Outgoing bytes collect in the inner fURLOutputStream, and each
 * flush posts them as a separate request through doFlush and actualFlush, which open a new handler
 * per attempt tagged with the session cookie. Repeated failures, or a 205 response, close the
 * whole driver.
 */
package com.zalvavio.foundation.drivers;

import com.zalvavio.foundation.base.fException;
import com.zalvavio.foundation.base.fTimer;
import com.zalvavio.foundation.drivers.http.HttpHeaderDefinitions;
import com.zalvavio.foundation.drivers.jdk.URLHandler.fHTTPResponse;
import com.zalvavio.foundation.drivers.jdk.URLHandler.fURLHandler;
import com.zalvavio.foundation.drivers.jdk.fJDKHelper;
import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.io.fConnectionSettings;
import com.zalvavio.foundation.security.fDefaultLoginContext;
import com.zalvavio.foundation.security.fLoginContext;
import com.zalvavio.foundation.security.fLoginContextSSLAttributes;
import com.zalvavio.foundation.security.fSSLLoginContext;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.StringTokenizer;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocketFactory;

public class fURLDriver extends fDriver
{
    /**
     * Long-lived handler opened in the constructor; its response supplies myIn, while each flush
     * uses a new handler of its own.
     */
    private fURLHandler con;
    /**
     * Set by makeConnection to the request connection type, a colon and the session cookie; it is
     * sent as the Connection-Type header on every flush request.
     */
    private String myRequestCookie;
    private String myCookie; // The session cookie returned by the server
    private String myHTTPCookie; // The 3rd party cookies that were received from the http connection
    private InputStream myIn;
    private OutputStream myOs;
    private boolean isSSL;
    /**
     * Null for plain HTTP and for SSL without keystore, truststore or protocol settings; it is
     * passed to every fJDKHelper.getURLHandler call, so all handlers of this driver share it.
     */
    private final SSLSocketFactory mySSLSocketFactory;

    private URL request;

    /**
     * Static and public, so a change affects the URLs of every fURLDriver constructed afterwards,
     * not URLs already built.
     */
    public static String sMyServletParam = "";
    private static String sMyServlet = "/com.zalvavio.foundation.drivers.servlets.fServletProxy";

    /**
     * actualFlush sleeps sMyRetrySleep milliseconds after each refused connect and gives up once
     * the attempt count exceeds sMyRetryCount, so the seventh refusal is rethrown after about 3.5
     * seconds of sleeping.
     */
    private static final int sMyRetryCount = 6;
    private static final int sMyRetrySleep = 500;
    /**
     * Two minutes, applied as the read timeout to the initial handler and to every flush handler.
     */
    private static final int sReadTimeout = 2 * 60 * 1000;

    public fURLDriver(String sHost, int sPort, String sPath,
                    fLoginContext anAuthHandler, boolean isSSL)
                    throws fException, CertificateException,
                    UnrecoverableKeyException, NoSuchAlgorithmException,
                    IOException, KeyManagementException, KeyStoreException
    {
        // The driver ID stays "Not Connected" until makeConnection succeeds and then becomes
        // host:port. Setup errors are wrapped as fException "Driver failure". Connection errors
        // abort the handler and are wrapped as fException, and IOExceptions are also logged with a
        // hint to check the interface type.
        super(anAuthHandler);

        this.isSSL = isSSL;
        myOs = new fURLOutputStream();
        String sPathOnly = sPath;
        super.setID("Not Connected");
        String protocol = "http";
        myType = "nhp";
        
        if (isSSL)
        {
            protocol = "https";
            myType = "nhps";
            //Use a custom socket factory only if SSL settings have been supplied.
            fLoginContextSSLAttributes sslAttributes = (fLoginContextSSLAttributes) myAuthHandler;
            if(sslAttributes.getKeyStorePath()!=null || sslAttributes.getTrustStorePath()!=null  || sslAttributes.getProtocol()!=null)
            {
                 mySSLSocketFactory = new fCustomSSLSocketFactory(sslAttributes.getKeyStorePath(), sslAttributes.getKeyStorePass(),sslAttributes.getKeyStoreCert(),
                                                                  sslAttributes.getTrustStorePath(), sslAttributes.getTrustStorePass(),sslAttributes.getProtocol(),sslAttributes.getEnabledCiphers());
            }else
            {
                mySSLSocketFactory = null;
            }    
        }
        else
        {
            mySSLSocketFactory = null;
        }
        
        if (fConstants.logger.isInfoEnabled())
        {
            debugLog("URL Driver initialisation started: Protocol : " + myType + " Server : " + sHost + " Port : " + sPort);
        }

        try
        {
            // The servlet path is appended to any supplied prefix. For example, prefix "/ctx"
            // gives "/ctx/com.zalvavio...fServletProxy" followed by the parameter.
            if (sPathOnly == null)
            {
                sPathOnly = sMyServlet + sMyServletParam;
            }
            else
            {
                sPathOnly = sPathOnly + sMyServlet + sMyServletParam;
            }

            // A malformed URL is caught below and reported as a driver failure.
            request = new URL(protocol,sHost, sPort, sPathOnly);
            
            if (fConstants.logger.isInfoEnabled())
            {
                debugLog("URL Driver configuring remote connection object");

            }
            con = fJDKHelper.getURLHandler(request, mySSLSocketFactory);

            // Marks the initial request as a connect; later requests carry the session cookie in
            // this same header instead.
            con.setRequestProperty("Connection-Type", HttpHeaderDefinitions.ConnectionType.connect.toString());
            con.setDoOutput(true);
            con.setUseCaches(false);
            con.setReadTimeOut(sReadTimeout);
        }
        catch (Throwable ex)
        {
            fConstants.logger.error(ex);
            // con is still null when the failure happened before getURLHandler returned.
            if (con != null)
            {
                con.abort();
            }
            throw new fException("Driver failure",ex);
        }
        try
        {
            long t = fTimer.currentTimeMillis();
            makeConnection();
            if (fConstants.logger.isInfoEnabled())
            {
                debugLog("URL Driver time taken to establish physical connection with host " + (fTimer.currentTimeMillis() - t) + "ms, Cookie=" + myCookie);
            }
            super.setID(sHost + ":" + sPort);

        }
        catch(Throwable ex)
        {
            // con is non-null here, because the first try block either assigned it or threw.
            con.abort();
            if(ex instanceof IOException)
            {
                String type = "NHP;";
                
                if(isSSL)
                {
                    type="NHPS";
                }
                fConstants.logger.error("Failed to initialise fURLDriver for "+sHost+":"+sPort+"/ssl="+isSSL+" with LoginContext="+anAuthHandler+". Ensure the interface you are connecting to is an "+type+" interface - "+ex);
                if(ex.getCause()!=null && ex.getCause() instanceof SSLException)
                {
                    throw new fException(ex);
                }
            }
            else
            {
                fConstants.logger.error(ex);
            }
            throw new fException(ex);
        }

    }

    @Override
    public boolean isSecure()
    {
        return isSSL;
    }

    @Override
    public boolean supportAsyncReading()
    {
        return false;
    }

    @Override
    public boolean supportAsyncWriting()
    {
        return false;
    }

    @Override
    public int getLocalPort()
    {
        return 0;
    }

    /**
     * Fixed at 0; setTimeout hands its value to the connection handler without storing it here.
     */
    @Override
    public int getTimeout()
    {
        return 0;
    }

    /**
     * Writes the static fields shared by all instances. This driver's URL was already built in its
     * constructor, so only drivers created afterwards use the new parameter.
     */
    public void setHTTPURLParameter(String param)
    {
        sMyServletParam = param;
        sMyServlet = "/com.zalvavio.foundation.drivers.servlets.fServletProxy";
    }

    /**
     * Built on the first call and cached in myConnDet, so later calls return the same details.
     * Failures reading the host, port or protocol type are ignored, leaving null, 0 or 1
     * respectively.
     */
    @Override
    public fConnectionDetails getConnectionDetails()
    {
        String remoteHost = null;
        int remotePort = 0;
        int protocol = 1;
        try
        {
            remoteHost = request.getHost();
        }
        catch (Exception exc)
        {
            ; // ignore
        }
        try
        {
            remotePort = request.getPort();
            protocol = fConnectionDetails.getProtocolType(myProtocolId);
        }
        catch (Exception exc)
        {
            ; // ignore
        }
        if (myConnDet == null)
        {
            myConnDet = new fConnectionDetails(protocol, remoteHost, remotePort, "");
        }
        return myConnDet;
    }

    @Override
    public void setTimeout(int value)
    {
        // Sets the connect timeout on the initial handler only; handlers created by actualFlush
        // set just the read timeout.
        con.setConnectTimeOut(value);
    }

    
    /**
     * Only default and SSL login contexts take the resource, and the driver's subject is then
     * refreshed from that context. Any other context type leaves both unchanged.
     */
    @Override
    public void updateResource(String aResource, Object[]XMLMsg) throws fException
    {
        //To update the resources we must pass them down to the authhandler then read it back
        //Currently we have to have the resource name and data so split this here
      
        if(myAuthHandler instanceof fDefaultLoginContext)
        {
            fDefaultLoginContext dlh = (fDefaultLoginContext)myAuthHandler;
            dlh.setResource(aResource, XMLMsg);
            this.setSubject(dlh.getSubject());
        }
        
        if(myAuthHandler instanceof fSSLLoginContext)
        {
            fSSLLoginContext slh = (fSSLLoginContext)myAuthHandler;
            slh.setResource(aResource, XMLMsg);
            this.setSubject(slh.getSubject());
        }
    }
    
    @Override
    public void open() throws IOException, fException
    {
        // The login is logged only after the base open returns without throwing.
        super.open();        
        fConstants.logger.info(getType().toUpperCase()+ " User " + getSubject() + " logged in.");
    }
    
    @Override
    public InputStream getInputStream() throws IOException
    {
        // myIn comes from makeConnection, which has already read and discarded the first byte of
        // the response.
        return super.createInputStream(myIn);
    }

    @Override
    public OutputStream getOutputStream() throws IOException
    {
        return super.createOutputStream(myOs);
    }

    @Override
    public String getId()
    {
        return super.myID;
    }

    @Override
    public String getLocalId()
    {
        return super.myLocalID;
    }

    /**
     * Closes the long-lived handler first, then the buffered output stream, then the base driver.
     * Closing fURLOutputStream only closes its buffer and sends nothing pending.
     */
    @Override
    public void close() throws IOException, fException
    {
        if (fConstants.logger.isInfoEnabled())
        {
            debugLog("URL Driver close() requested");
        }
        if (con != null)
        {
            con.close();
            if(fConstants.logger.isDebugEnabled())
            	fConstants.logger.debug("fURLDriver : closed httpURLConnection, client will now reconnect");
        }
        myOs.close();
        super.close();
        
        fConstants.logger.info(getType() + " User " + getSubject() + " logged out.");
    }

    /*
     * Reveal the cookies that came back from a 3rd party HTTP connection.
     */
    public String get3rdPartyCookies()
    {
        // myHTTPCookie is only collected when this setting is on at connect time; with the setting
        // off this returns null whatever was stored.
        if(fConnectionSettings.getHonour3rdPartyCookies())
        {
            return myHTTPCookie;
        }
        else
        {
            return null;
        }
    }
    
    /**
     * Connects the long-lived handler, optionally records third-party cookies, then requires a
     * SessionId header. A missing header, or a multi-value one without a matching token, throws
     * IOException so that the constructor fails.
     */
    private void makeConnection() throws IOException
    {
        con.connect();
        
        //Grab the HTTP cookie for gateway support.
        if(fConnectionSettings.getHonour3rdPartyCookies())
        {
            //Look for 'Set-Cookie' header
            String httpCookie = con.getHeaderField("Set-Cookie");
            
            //If httpCookie is not null, cycle through it and create a Session cookie that looks like: attribute=value;attribute2=value2;.....
            if(httpCookie!=null && httpCookie.indexOf(";")!=-1)
            {
                StringTokenizer st = new StringTokenizer(httpCookie,";");
                StringBuilder cook = null;
                
                while(st.hasMoreElements())
                {
                    String elem = st.nextToken().trim();
                    if(!elem.startsWith("path"))
                    {
                        if(cook==null)
                        {
                            //Initialise the session cookie with the first attribute
                            cook = new StringBuilder(elem);
                        }
                        else
                        {
                            cook.append(elem);
                        }
                        cook.append(";");
                    }
                }
                if(cook!=null)
                {
                    myHTTPCookie = cook.toString();
                }
            }
        }
        myCookie = con.getHeaderField("SessionId");
        
        if (myCookie == null)
        {
            String failureMsg = null;
            try
            {
                // Header field 0 is read only to describe the failure in the log.
                failureMsg = con.getHeaderField(0);
            }
            catch(Exception ex)
            {
                fConstants.logger.log(".getHeaderField caused an exception - "+ex);
            }
            if(failureMsg==null)
            {
                fConstants.logger.log("fURLDriver: response is null");
                failureMsg = "[unknown - null returned]";
            }
            if (fConstants.logger.isDebugEnabled())
            {
                fConstants.logger.debug("fURLDriver: Could not establish session cookie:" + failureMsg);
            }
            throw new IOException("Could not establish session cookie");
        }
        
        myCookie = myCookie.trim();
        // Picks the first token with the prefix below. Tokens are not trimmed, so one that follows
        // "; " keeps its leading space and does not match.
        if(myCookie.contains(";"))
        {
            //Several cookies were returned, pick the one starting with "nirvana"
            fConstants.logger.log("HTTPD: Parsing Cookie string for Nirvana Cookie");
            StringTokenizer st = new StringTokenizer(myCookie,";");
            boolean cookieFound = false;
            
            while(!cookieFound && st.hasMoreElements())
            {
                String elem = st.nextElement().toString();
                if(elem.startsWith("nirvana"))
                {
                    myCookie=elem;
                    cookieFound = true;
                }
            }
         
            if(!cookieFound)
            {
                String failureMsg = null;
                
                try
                {
                    failureMsg = con.getHeaderField(0);
                }
                catch(Exception ex)
                {
                    fConstants.logger.log(".getHeaderField caused an exception - "+ex);
                }
                if(failureMsg==null)
                {
                    fConstants.logger.log("fURLDriver: response is null");
                    failureMsg = "[unknown - null returned]";
                }
                
                fConstants.logger.log("fURLDriver: Could not establish session cookie:" + failureMsg);
                throw new IOException("Could not establish session cookie");
            }
        }
        
        if (fConstants.logger.isDebugEnabled())
        {
            fConstants.logger.debug("fURLDriver: Established connection with server, Cookie = " + myCookie);
        }
        myRequestCookie = HttpHeaderDefinitions.ConnectionType.request + ":" + myCookie;
        myIn = con.getInputStream();
        // Blocks until the server sends one byte or the two-minute read timeout expires. The byte
        // is discarded, so readers of getInputStream start after it.
        myIn.read();
    }

    /**
     * Buffers all writes in memory and sends them only on flush, or automatically once the buffer
     * exceeds maxBufSize. Every write method is synchronized with flush, so one request always
     * carries whole writes.
     */
    public class fURLOutputStream extends OutputStream
    {
        private ByteArrayOutputStream baos;
        private int maxBufSize;

        fURLOutputStream()
        {
            // Also the initial buffer capacity. The check is strictly greater, so writing exactly
            // 10000 bytes sends nothing, while one more byte sends all 10001.
            maxBufSize = 10000;
            baos = new ByteArrayOutputStream(maxBufSize);
        }

        @Override
        public void close() throws IOException
        {
            baos.close();
        }

        @Override
        public synchronized void flush() throws IOException
        {
            try
            {
                // The buffer is cleared before sending, so these bytes are not kept for a later
                // flush if doFlush fails; an empty buffer sends no request.
                byte[] buf = baos.toByteArray();
                baos.reset();

                if (buf.length != 0)
                {
                    doFlush(buf);
                }
            }
            catch (Exception ex)
            {
                // A failed send closes the buffer before the exception is passed on as an
                // IOException.
                close();
                if (ex instanceof IOException) throw (IOException) ex;
                else throw new IOException(ex);
            }
        }

        @Override
        public synchronized void write(byte[] arg0) throws IOException
        {
            try
            {
                baos.write(arg0);
                if (baos.size() > maxBufSize)
                {
                    flush();
                }
            }
            catch (Exception ex)
            {
                if (ex instanceof IOException) throw (IOException) ex;
                else throw new IOException(ex);
            }
        }

        @Override
        public synchronized void write(byte[] arg0, int arg1, int arg2)
                throws IOException
        {
            try
            {
                baos.write(arg0, arg1, arg2);
                if (baos.size() > maxBufSize)
                {
                    flush();
                }
            }
            catch (Exception ex)
            {
                if (ex instanceof IOException) throw (IOException) ex;
                else throw new IOException(ex);
            }
        }

        @Override
        public synchronized void write(int arg0) throws IOException
        {
            try
            {
                baos.write(arg0);
                if (baos.size() > maxBufSize)
                {
                    flush();
                }
            }
            catch (Exception ex)
            {
                if (ex instanceof IOException) throw (IOException) ex;
                else throw new IOException(ex);
            }
        }
    }

    /**
     * Tries actualFlush up to three times between startFlush and endFlush on the long-lived
     * handler. A non-200 reply or an exception uses one attempt. A "Reset received" exception
     * (status 205) sets the count to 3 and the following increment makes it 4, so no retry
     * follows. If no attempt succeeds, the driver is closed and "Session has been reset" is
     * thrown.
     */
    private void doFlush(byte[] buf) throws IOException, fException
    {
        boolean myError = true;
        int iLoop = 0;
        if (fConstants.logger.isInfoEnabled())
        {
            debugLog("URL Driver sending request to server, with " + buf.length + " bytes");
        }
        con.startFlush();
        while (iLoop < 3 && myError)
        {
            try
            {
                myError = !actualFlush(buf);
                if (myError)
                {
                    iLoop++;
                }
            }
            catch (Throwable ex)
            {
                if ("Reset received".equals(ex.getMessage()))
                {
                    myError = true;
                    iLoop = 3;
                }
                fConstants.logger.info("fURLDriver: Request caused an exception " + ex);
                iLoop++;
            }
        }
        con.endFlush();
        if (fConstants.logger.isInfoEnabled())
        {
            debugLog("URL Driver completed request");
        }
        if (myError)
        {
            close();
            throw new IOException("Session has been reset");
        }
    }

    /**
     * Sends one request on a new handler and returns true only for status 200. A 205 reply throws
     * IOException "Reset received", and any other status returns false.
     */
    private boolean actualFlush(byte[] buf) throws Exception
    {

        fURLHandler myURLCon = fJDKHelper.getURLHandler(request, mySSLSocketFactory);

        myURLCon.setReadTimeOut(sReadTimeout);
        myURLCon.setRequestProperty("Content-Type", "text/html");
        myURLCon.setDoInput(true);
        myURLCon.setDoOutput(true);
        myURLCon.setUseCaches(false);
        
        if(myHTTPCookie!=null)
        {
            myURLCon.setRequestProperty("Cookie", myHTTPCookie);
        }
        
        if (!isSecure())
        {
            myURLCon.setRequestProperty("Content-Length", Integer.toString(buf.length));
        }
        myURLCon.setRequestProperty("Connection-Type", myRequestCookie);
        OutputStream os = null;
        int iConnectAttempts = 0;
        // Only ConnectException is retried, with a sleep before each retry; any other exception
        // closes the handler and is rethrown at once.
        while(os==null)
        {
            try
            {
                os = myURLCon.getOutputStream();
            }
            catch(ConnectException e)
            {
                iConnectAttempts++;
                try
                {
                    Thread.sleep(sMyRetrySleep);
                }
                catch (InterruptedException e1)
                {
                }//nothing much we can do here
                
                if(iConnectAttempts>sMyRetryCount)
                {
                    if (fConstants.logger.isInfoEnabled())
                    {
                        debugLog("URL Driver unable to establish link with server " + iConnectAttempts + " times, aborting request, will result in loss of connection - " + e);
                    }
                    myURLCon.close();
                    throw e;
                }
                else
                {
                    if (fConstants.logger.isInfoEnabled())
                    {
                        debugLog("URL Driver unable to establish link with server " + iConnectAttempts + " times, retrying - " + e);
                    }
                }
            }
            catch(Exception e)
            {
                if (fConstants.logger.isInfoEnabled())
                {
                    debugLog("URL Driver failed to connect - " + e);
                }
                myURLCon.close();
                throw e;//Non Connection issue - not our problem
            }
        }
        try
        {
            // The body is fully written and the stream closed before connect() is called below.
            os.write(buf, 0, buf.length);
            os.flush();
            os.close();
        }
        catch (IOException ioe)
        {
            if (fConstants.logger.isInfoEnabled())
            {
                debugLog("URL Driver failed to connect - " + ioe);
            }
            myURLCon.close();
            throw ioe;
        }
        int iLoop = 0;
        boolean validResponse = true;
        // connect() is tried up to three times. Setting iLoop to 5 on success ends the loop, and
        // the third failure closes the handler and rethrows.
        while (iLoop < 3)
        {
            try
            {
                myURLCon.connect();
                iLoop = 5;
            }
            catch (Exception ex)
            {
                iLoop++;
                if (iLoop == 3)
                {
                    myURLCon.close();
                    throw ex;
                }
            }
        }

        // The handler is closed right after the response is read, so only the returned response
        // object is used afterwards.
        fHTTPResponse response = myURLCon.isResponseOK();
        myURLCon.close();
        
        
        if (fConstants.logger.isInfoEnabled())
        {
            debugLog("URL Driver received " + response.getResponse() + " code from server");
        }

        if (response.getResponse() == 205)
        {
            throw new IOException("Reset received");
        }
        else
        {
            validResponse = response.getResponse() == 200;
        }
        return validResponse;
    }

}
