/*
 * Accepts HTTP-tunnelled client sessions. handleConnectPacket builds one session object per cookie
 * id for a connect, long-poll or comet handshake. handleRequestPacket then routes each later
 * request that carries that cookie to its session through handleClientRequest. Sessions live in
 * two maps held with the base class: connect-type handshakes wait in myUnauthorizedSessions until
 * their first request moves them into mySessions and queues an OpenConnection task on the read
 * pool. That task opens the session and hands it to the accept handler, or removes it from both
 * maps if opening fails.
 */
package com.zalvavio.foundation.drivers;

import com.zalvavio.foundation.drivers.configuration.fBaseDriverConfig;
import com.zalvavio.foundation.drivers.configuration.fHTTPConfig;
import com.zalvavio.foundation.drivers.handlers.fAcceptHandler;
import com.zalvavio.foundation.drivers.http.HttpHeaderDefinitions;
import com.zalvavio.foundation.drivers.http.fBaseCometDriver;
import com.zalvavio.foundation.drivers.http.fBaseHTTPDriver;
import com.zalvavio.foundation.drivers.http.fCometDriver;
import com.zalvavio.foundation.drivers.http.fCookieGenerator;
import com.zalvavio.foundation.drivers.http.fHTTP10Driver;
import com.zalvavio.foundation.drivers.http.fHTTP11Driver;
import com.zalvavio.foundation.drivers.http.fHTTPDriver;
import com.zalvavio.foundation.drivers.http.fHTTPHeader;
import com.zalvavio.foundation.drivers.http.fLongPollDriver;
import com.zalvavio.foundation.drivers.http.fServerHTTPBaseDriver;
import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.security.auth.fAuthenticationException;
import com.zalvavio.foundation.security.fSubject;
import com.zalvavio.foundation.threads.fTask;
import com.zalvavio.foundation.threads.fThreadPool;
import com.zalvavio.foundation.utils.fStringByteConverter;

import java.io.IOException;
import java.io.InputStream;

public class fServerHTTPDriver extends fServerHTTPBaseDriver {

   
    /**
     * Availability of NIO and the config's allowance only choose which message is logged.
     * commsInit is called after the superclass holds the handler and config, and the cast of
     * config to fHTTPConfig throws ClassCastException for any other config type.
     */
    fServerHTTPDriver(fBaseDriverConfig config, fAcceptHandler acceptHandler)
    throws IOException
    {
        super(acceptHandler, (fHTTPConfig)config);
        if(!fNIOManager.available() || !config.isAllowNIO()) 
        {
            fConstants.logger.warn("Protocol: HTTPD: Restricting to HTTP1.0 since NIO is not enabled");
        } else {
            fConstants.logger.warn("Protocol: HTTPD: Enabling HTTP1.1 since NIO is enabled");
        }
        
        commsInit();
    }
    
    /**
     * This function operates once a packet of information has been
     * received from the client.
     *
     * @param header the HTTP header to scan
     * @param  driver      the driver to send the information down
     * @param inputStream The input stream to read from
     * @exception Exception if something goes wrong
     */
    protected void handleRequestPacket(fHTTPHeader header, fHTTPDriver driver,
                                       InputStream inputStream) throws Exception {
        // A cookie id of zero means the request carries no usable session cookie, so it is never
        // looked up. It is answered with not-OK headers and the connection is closed.
        if(header.getLongCookie()!=0)
        {
            handleClientRequest(header,driver,inputStream);
        }
        else
        {
            if(fConstants.logger.isWarningEnabled())
            {
                if(header.getCookie()!=null)
                {
                    // The raw cookie bytes are turned into a String with the platform default
                    // charset, only for this log line.
                    fConstants.logger.warn("Protocol: HTTPD: Invalid protocol handshake detected. Has requested a request but no valid cookie. Warning " + driver.getId() + " Supplied Cookie: "  + new String(header.getCookie()));
                }
                else
                {
                    fConstants.logger.warn("Protocol: HTTPD: Invalid protocol handshake detected. Has requested a request but no valid cookie. Warning " + driver.getId() + " Supplied Cookie: <Not Supplied>");
                }
            }
            driver.sendNotOKHeaders();
            driver.close();
        }
    }

    /**
     * This function retrieves the accept handler for this server driver.
     *
     * @return the accept handler for this server driver.
     *
     */
    public fAcceptHandler getAcceptHandler(){
        return this.myAcceptHandler;
    }

    /**
     * The function carries out comet like duties on behalf of the client. This
     * aims to prevent the httpd server having to handle a load of connections
     * just on account that the client is persistent
     *
     * @param header The header as supplied by the client.
     * @param driver the authorised connection to handle.
     * @param is The input stream from the client
     * @exception Exception if something goes wrong
     */
    private void handleClientRequest(fHTTPHeader header, fHTTPDriver driver, InputStream is) throws Exception
	{
        // The long cookie is boxed to a Long for the map lookups, tried first against active
        // sessions in mySessions and then against pending ones in myUnauthorizedSessions.
        long id = header.getLongCookie();  

	    fHTTPInstanceDriver session = (fHTTPInstanceDriver) mySessions.get(id);
        
	    if(session!=null)
        {
            // Long-poll sessions are fed without locking the session, unlike every other session
            // type below. OK headers go out only when pushData returns true.
            if(session instanceof fLongPollDriver)
            {
                if (session.pushData(is,driver,header))
                {
                    header.setCorsSupport(((fLongPollDriver)session).isCORSSupport());                    
                    driver.sendOKHeaders(header, header.isCometCloseRequest());
                }
            }
            else 
            { 
  
                // Locking the session keeps pushData and the header write for one request
                // together, so two requests on the same cookie cannot interleave inside that
                // session.
                synchronized(session)
                {
                    if(session.pushData(is,driver,header))
                    {
                        // Comet sessions copy their CORS and chunking settings onto the header and
                        // honour a close request. Any other session type gets OK headers with the
                        // close flag false.
                        if(session instanceof fCometDriver)
                        {
                            header.setCorsSupport(((fCometDriver)session).isCORSSupport());
                            header.setCometChunking(((fCometDriver)session).isChunking());
                            
                            driver.sendOKHeaders(header, header.isCometCloseRequest());
                        } 
                        
                        else 
                        {
                            driver.sendOKHeaders(header, false);   
                        }
                    }                
                }
            }
            
            if(fConstants.logger.isDebugEnabled())
            {
                fConstants.logger.debug("Protocol: HTTPD: "+session.getKey()+": passing data to upstream driver " + driver.getId() + " Len:"+header.ContentLength());
            }
                        
            // A connection that cannot carry further requests and is not allocated is closed here.
            // Otherwise it is left open for reuse.
            if(!driver.supportMultipleRequests() && !driver.isAllocated())
            {
                driver.close();
            }
            
        }
        else
        {
            // With no active session, the cookie may still belong to a connect handshake that is
            // waiting for its first request.
            session = (fHTTPInstanceDriver) myUnauthorizedSessions.get(id);
            if(session!=null)
            {                
                // Move this session to the global sessions map
                mySessions.put( session.getKey(), session );
                
                // On this first request the headers are sent before pushData and whatever it
                // returns. The CORS and chunking copy checks fCometDriver, while the close-request
                // choice checks fBaseCometDriver, so a session that is an fBaseCometDriver but not
                // an fCometDriver gets close handling without those settings.
                synchronized (session)
                {
                    if(session instanceof fCometDriver)
                    {
                        header.setCorsSupport(((fCometDriver)session).isCORSSupport());
                        header.setCometChunking(((fCometDriver)session).isChunking());
                    }
                    
                    if(session instanceof fBaseCometDriver) 
                    {
                        driver.sendOKHeaders(header, header.isCometCloseRequest());
                    } else 
                    {
                        driver.sendOKHeaders(header, false);
                    }
                    
                    session.pushData(is,driver,header);
                }
                
                // The session is already in mySessions before OpenConnection runs on the read
                // pool. Later requests with this cookie therefore take the active path above even
                // while the open is still in progress.
                if(!driver.supportMultipleRequests() && !driver.isAllocated())
                {
                    driver.close();
                }

                // Open the session asynchronously on the read pool
                fThreadPool.getReadPool().addTask(new OpenConnection(session, driver.getId(), this));

            }
            else
            {
                // An unknown cookie is logged through log without the warning-level check used in
                // handleRequestPacket, then answered with not-OK headers and closed.
                if(header.getCookie()!=null)
                {
                    fConstants.logger.log("Protocol: HTTPD: Invalid protocol handshake detected. Has cookie but no such session exists. Warning " + driver.getId() + " Supplied Cookie: " + new String(header.getCookie()));
                }
                else
                {
                    fConstants.logger.log("Protocol: HTTPD: Invalid protocol handshake detected. Has cookie but no such session exists. Warning " + driver.getId() + " Supplied Cookie: <Not Supplied>");
                }
                driver.sendNotOKHeaders();
                driver.close();
            }
        }
    }

    /**
     * This functions operates when the connect header has
     * been scanned in successfully
     *
     * @param header the HTTP header to scan
     * @param  driver      the driver to send the information down
     * @exception Exception if something goes wrong
     */
    protected void handleConnectPacket(fHTTPHeader header,fHTTPDriver driver) throws Exception
    {
        // A non-zero cookie on a handshake means the client reuses an id. Any active session under
        // that id is closed and removed so the new session replaces it.
        if(header.getLongCookie()!=0)
        {
            if(fConstants.logger.isDebugEnabled())
            {
                fConstants.logger.debug("Protocol: HTTPD: Initialising multiple HTTP Nirvana protocol for "+ driver.getId());
            }
            fHTTPInstanceDriver old = (fHTTPInstanceDriver) mySessions.get(header.getLongCookie());
            if(old!=null)
            {
                old.close();
                mySessions.remove(header.getLongCookie());
            }
        }
        else
        {
            if(fConstants.logger.isDebugEnabled())
            {
                fConstants.logger.debug("Protocol: HTTPD: Initialising HTTP Nirvana protocol for "+ driver.getId());
            }
        }

        // Only an SSL listener takes the subject from the driver. On plain HTTP the subject stays
        // null and handleCookie derives the cookie from the driver id instead.
        fSubject subject = null;
        if(this.isSSL)
        {
            subject = driver.getSubject();
        }

        // Runs before any session is built, so a header without a cookie has one set before
        // header.getCookie() is passed to the session constructors.
        handleCookie( header, subject, driver, myCookieId );
        
        fHTTPInstanceDriver newDriver = null;
        // A connect handshake builds an fHTTPDSession that is only parked as unauthorised. It is
        // neither accepted nor opened until its first request arrives through handleClientRequest.
        if(header.getConnectionType() == HttpHeaderDefinitions.ConnectionType.connect)
        {
            // An HTTP/1.1 driver is wrapped as HTTP/1.0 before the session is built on it.
            if(driver instanceof fHTTP11Driver)
            {
                // Switch to HTTP1.0
                driver = new fHTTP10Driver((fHTTP11Driver) driver);
            }
            
            newDriver = new fHTTPDSession((fBaseHTTPDriver)driver, 
                                          myLoginCtx, 
                                          subject, 
                                          header.getLongCookie(), 
                                          header.ClientHostName(), 
                                          this,
                                          header.getCookie());
            newDriver.myServer = this;
            myUnauthorizedSessions.put(header.getLongCookie(), newDriver);
            driver.sendInitOKHeaders(header);
        }
        else
        {
            // Long-poll is tested before the connection type. Its idle and completion waits come
            // from the HTTP config's long-poll idle and active delays.
            if(header.isLongPoll())
            {
                newDriver = new fLongPollDriver(driver, myLoginCtx, subject, header, this);
                newDriver.myServer = this;
                
                ((fLongPollDriver) newDriver).setIdleWait(((fHTTPConfig)config).getAjaxLPIdleDelay());
                ((fLongPollDriver) newDriver).setCompletionWait(((fHTTPConfig)config).getAjaxLPActiveDelay());

            }
            else if(header.getConnectionType() == HttpHeaderDefinitions.ConnectionType.connectJS)
            {
                // A chunked comet request over HTTP/1.0 is refused: not-OK headers are sent, any
                // session under the cookie is removed, the connection is closed, and the method
                // returns without building a driver.
                if(header.isCometChunking() && header.getVersion() == HttpHeaderDefinitions.HttpVersion.version_1_0)
                {
                    driver.sendNotOKHeaders();
                    if(fConstants.logger.isDebugEnabled())
                    {
                        fConstants.logger.debug("Protocol: HTTPD: Closed HTTP client handshake as request Chunked but HTTP version is 1.0 which is not possible driver ID: " + driver.getId());
                    }
                    mySessions.remove(header.getLongCookie());
                    driver.close();
                    return;
                }
                else
                {
                    // Chunked - cannot be 1.0 here
                    if(header.isCometChunking())
                    {
                        // On this branch the request is chunked and therefore not 1.0, so the
                        // HTTP/1.1 driver is kept for the init headers.
                        driver.sendInitOKHeaders(header);
                    } 
                    else
                    {
                        // Not chunked, so switch to HTTP1.0
                        if(driver instanceof fHTTP11Driver)
                        {
                            driver = new fHTTP10Driver((fHTTP11Driver) driver);
                        }
                        
                        driver.sendInitOKHeaders(header);
                    }
                }
                newDriver = new fCometDriver(driver, myLoginCtx, subject, header, this);
                newDriver.myServer = this;
            }
            // newDriver stays null when the handshake is neither long-poll nor connectJS. In that
            // case nothing is registered, accepted or fed.
            if(newDriver!=null)
            {
                // Closing and removing the previous session under the same cookie leaves only the
                // newest session for that id in mySessions.
                fDriver oldDriver = (fDriver) mySessions.get(header.getLongCookie());
                if(oldDriver!=null)
                {
                    oldDriver.close();
                    mySessions.remove(header.getLongCookie());
                }
                
                mySessions.put(header.getLongCookie(),newDriver);
                // Long-poll and comet sessions are accepted at once, not through OpenConnection.
                // They are then fed the rest of the handshake request from the connection's own
                // input stream.
                myAcceptHandler.accept(newDriver,this);

                newDriver.pushData(((fDriver) driver).getInputStream(), driver, header);
            }
            if(fConstants.logger.isDebugEnabled())
            {
                fConstants.logger.debug("Protocol: HTTPD: Finished HTTP client handshake. Attempting normal operation " + driver.getId());
            }
        }
        if(fConstants.logger.isDebugEnabled())
        {
            fConstants.logger.debug("Protocol: HTTPD: Waiting for client to finish initial handshake " +  driver.getId());
        }
    }

    /**
     * Create and set a cookie id if not already set
     * @param header
     * @param subject
     * @param driver
     * @param cookieId
     */
    private static void handleCookie(fHTTPHeader header, fSubject subject, fHTTPDriver driver, String cookieId)
    {
        // Only a header that lacks a cookie gets one. An SSL subject supplies its host and user to
        // the generator, and otherwise the driver id is passed for both arguments.
        if(!header.hasCookie())
        {        
            if(subject!=null)
            {
                header.setCookie(fStringByteConverter.convert(fCookieGenerator.generateHardenedSessionId(cookieId, subject.getHost(), subject.getUser())));    
            }
            else
            {
                header.setCookie(fStringByteConverter.convert(fCookieGenerator.generateHardenedSessionId(cookieId, driver.getId(), driver.getId()))); 
            }
        }      
    }
    
    /**
     * Opens a connection used for the http instance driver
     */
    private class OpenConnection implements fTask 
    {
        /**
         * The task keeps the session, the id of the connection that completed the handshake (used
         * in log lines), and the server passed to the accept handler.
         */
        private final fHTTPInstanceDriver myDriver;
        private final String myDriverID;
        private final fServerHTTPDriver myLocalServerDriver;
        
        private OpenConnection(fHTTPInstanceDriver newDriver, String id, fServerHTTPDriver serv) 
        {
            this.myDriver = newDriver;
            this.myDriverID = id;
            this.myLocalServerDriver = serv;
        }

        @Override
        public void execute()
        {
            try
            {
                this.myDriver.open();
            }
            catch (Throwable t)
            {
                // An authentication failure with reason 2 is not traced, while any other failure
                // is. Every failure still runs the cleanup below.
                if(!fAuthenticationException.isReason(t, 2))
                {
                    fConstants.logger.trace("Protocol: HTTPD: Failed to connect session "+this.myDriverID+" - "+t);
                }

                // Both maps are cleared here, since handleClientRequest has already put
                // the session into mySessions.
                myUnauthorizedSessions.remove(myDriver.getKey());
                mySessions.remove(myDriver.getKey());
                
                try
                {
                    // Errors while closing are swallowed so that a failed open always ends at the
                    // return without reaching the accept handler.
                    this.myDriver.close();
                }
                catch (Exception ignore){}

                return;
            }

            // After a successful open the session is accepted first and then dropped from the
            // unauthorised map. It stays in mySessions, where handleClientRequest placed it.
            myAcceptHandler.accept(myDriver, myLocalServerDriver);

            myUnauthorizedSessions.remove( myDriver.getKey() );
            
            fConstants.logger.trace("Protocol: HTTPD: Finished HTTP client handshake. Attempting normal operation "+ myDriverID);
            fConstants.logger.trace("Protocol: HTTPD: Correctly established session "+fStringByteConverter.convert(this.myDriver.getCookieAsBytes()));
        
        }
        


        @Override
        public boolean reQueue()
        {
            // Always answers false. A failed open is not retried by this task but is cleaned up in
            // execute.
            return false;
        }
    }
}
