/*
 * Turns an upgraded HTTP connection into a server-side WebSocket driver layered on a lower driver
 * (myBase). createInstance accepts only protocol version 13. For any other version it writes a 426
 * reply advertising that version and returns null. The private constructor wraps the base streams
 * in fWebSocketInputStream and fWebSocketOutputStream, may reject the client's Origin with a 403,
 * answers with the 101 handshake and registers itself as the base driver's read listener. From
 * then on the base driver calls dataReady, which makes the input stream parse the next frame
 * header and passes the event on to the upper listener; most other calls delegate to myBase.
 */
package com.zalvavio.foundation.drivers.http;

import com.zalvavio.foundation.base.fException;
import com.zalvavio.foundation.drivers.fAsyncReadListener;
import com.zalvavio.foundation.drivers.fConnectionDetails;
import com.zalvavio.foundation.drivers.fDriver;
import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.io.javascript.fStreamWrapper;
import com.zalvavio.foundation.security.fSubject;
import com.zalvavio.foundation.utils.Base64;
import com.zalvavio.foundation.utils.fStringByteConverter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;

public class fWebSocketDriver extends fBaseHTTPDriver implements fAsyncReadListener, fWebSocketProtocol
{
    private static final int sWebSocketVersion = 13;
    /**
     * Ends with the Sec-WebSocket-Accept header name so sendInitOKHeaders can append the computed
     * value, then one CRLF for that line and another for the end of the headers.
     */
    private static final byte[] sWebSocketHandshakeHeader = "HTTP/1.1 101 Switching Protocols\r\nUpgrade: WebSocket\r\nConnection: Upgrade\r\nSec-WebSocket-Accept: ".getBytes();
    private static final byte[] sLFCR = "\r\n".getBytes();
    private static final byte[] sBadOrigin = ("HTTP/1.1 403 Forbidden\r\nDate: " + new Date() + "\r\nCache-Control: no-cache\r\nNrvResp: Invalid\r\nContent-Length: 0\r\n\r\n").getBytes();
    /**
     * Unlike sBadOrigin this reply has no closing blank line; versionAdvertisement adds a
     * Sec-WebSocket-Version header and the two CRLFs after it.
     */
    private static final byte[] sUpgradeRequired = ("HTTP/1.1 426 Upgrade Required\r\nDate: " + new Date() + "\r\nCache-Control: no-cache\r\nNrvResp: Invalid\r\nContent-Length: 0\r\n").getBytes();
    /**
     * Fixed GUID appended to the client's key bytes before hashing, so that both peers derive the
     * same accept value from the same key.
     */
    private static final byte[] sWebSocketMagicKey = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11".getBytes();

    /**
     * Hashes the key bytes in place in the header buffer, from aStartIndex inclusive to aEndIndex
     * exclusive, then the GUID, and Base64-encodes the 20-byte SHA-1 digest; e.g. start 40 and end
     * 64 hash 24 key bytes.
     */
    private static String calcAcceptResponse(byte[] aPayload, int aStartIndex, int aEndIndex) throws NoSuchAlgorithmException, UnsupportedEncodingException
    {
        MessageDigest aDigest = MessageDigest.getInstance("SHA-1");
        aDigest.update(aPayload, aStartIndex, aEndIndex - aStartIndex);
        aDigest.update(sWebSocketMagicKey);
        byte[] aShayRes = aDigest.digest();

        return Base64.encode(aShayRes);
    }

    public static fWebSocketDriver createInstance(fServerHTTPBaseDriver aDriverInstance, fHTTPHeader aHeaderFields, fDriver aBaseDriver)
            throws Exception
    {
        fWebSocketDriver aWebSocketDriver = null;
        // Any other version, e.g. 8, gets the 426 reply and a null result, so callers must check
        // for null before using the driver.
        if (aHeaderFields.getWSVersion() == sWebSocketVersion)
        {
            aWebSocketDriver = new fWebSocketDriver(aDriverInstance, aHeaderFields, aBaseDriver);
        }
        else
        {
            versionAdvertisement(aBaseDriver);
        }
        return aWebSocketDriver;
    }

    @Override
    public void sendInitOKHeaders(fHTTPHeader aHeaderFields)
    {
        try
        {
            myBase.getOutputStream().write(sWebSocketHandshakeHeader);
            myBase.getOutputStream().write(calcAcceptResponse(aHeaderFields.getBuffer(), aHeaderFields.getWSSecKeyStart(), aHeaderFields.getWsSecKeyEnd()).getBytes());
            // The first CRLF ends the accept header line and the second ends the header block.
            myBase.getOutputStream().write(sLFCR);
            myBase.getOutputStream().write(sLFCR);
            myBase.getOutputStream().flush();
            fConstants.logger.info("WebSocket: Initial WebSocket request received from " + myBase.getId() + ", upgrade accepted (Protocol Version " + getWebSocketVersion() + "), waiting final application handshake");
        }
        catch (Exception e)
        {
            fConstants.logger.error(e);
        }
    }

    @Override
    public void close()
    {
        try
        {
            // Closes the base class first, then the lower driver, both WebSocket streams and the
            // upper listener; fException and IOException are swallowed, so a step that throws
            // silently skips the remaining ones.
            super.close();
            if (myBase == null)
            {
                return;
            }
            myBase.close();
            isClosed = true;
            myOutputStream.close();
            myInputStream.close();

            if (myListener != null)
            {
                myListener.close();
            }
        }
        catch (fException e)
        {} catch (IOException e)
        {}
    }

    @Override
    public boolean sendTimeOutEvent()
    {
        // irrelevant for ws
        return false;
    }

    @Override
    public boolean isNative()
    {
        // not a native driver
        return false;
    }

    @Override
    public void allocate()
    {
        // irrelevant in this case
    }

    @Override
    public void deallocate()
    {
        // irrelevant in this case
    }

    @Override
    public boolean isAllocated()
    {
        // irrelevant in this case
        return false;
    }

    @Override
    public boolean supportMultipleRequests()
    {
        return false;
    }

    @Override
    public String getVersion()
    {
        return "1.1";
    }

    @Override
    public InputStream getInputStream() throws IOException
    {
        // Because the constructor already set myInputStream, createInputStream returns that same
        // stream unchanged.
        return createInputStream(myInputStream);
    }

    @Override
    public OutputStream getOutputStream() throws IOException
    {
        // After construction myOutputStream is the fStreamWrapper installed at the end of the
        // constructor, so this returns that wrapper rather than building a new frame stream.
        return createOutputStream(myOutputStream);
    }

    /**
     * Timeout, subject, ids, local port, connection details and the secure flag are all read from
     * or written to the wrapped base driver.
     */
    @Override
    public void setTimeout(int aTimeout)
    {
        myBase.setTimeout(aTimeout);
    }

    @Override
    public int getTimeout()
    {
        return myBase.getTimeout();
    }

    @Override
    public fSubject getSubject()
    {
        return myBase.getSubject();
    }

    @Override
    public void setSubject(fSubject aSubject)
    {
        myBase.setSubject(aSubject);
    }

    @Override
    public String getId()
    {
        return myBase.getId();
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

    @Override
    public void sendOKHeaders(fHTTPHeader aHeaderFields, boolean aKeepAlive)
    {
        // not used in WebSocket driver handshake
    }

    @Override
    public fDriver getLowerDriver()
    {
        return myBase;
    }

    @Override
    public void sendNotOKHeaders()
    {
        try
        {
            // Only writes the 403 reply; closing the connection is left to the caller, as the
            // constructor does.
            myBase.getOutputStream().write(sBadOrigin);
            myBase.getOutputStream().flush();
        }
        catch (Exception e)
        {
            fConstants.logger.error(e);
        }

    }

    @Override
    public InputStream createInputStream(InputStream aUnderlyingStream)
    {
        // Wraps only once; the input stream gets this driver as its protocol handler so close,
        // ping and pong frames reach the callbacks below.
        if (myInputStream == null)
        {
            myInputStream = new fWebSocketInputStream(super.createInputStream(aUnderlyingStream), this);
        }
        return myInputStream;
    }

    @Override
    public OutputStream createOutputStream(OutputStream aUnderlyingStream)
    {
        if (myOutputStream == null)
        {
            myOutputStream = new fWebSocketOutputStream(super.createOutputStream(aUnderlyingStream));
        }
        return myOutputStream;
    }

    @Override
    public void dataReady() throws IOException
    {
        // make sure the underlying stream is read and trigger events upstairs when a frame is an upper level one.
        try
        {
            ((fWebSocketInputStream) myInputStream).readFromUnderlyingStream();

        }
        catch (IOException ex)
        {
            // A read failure, including the IOException readWebSocketHeader throws when the
            // underlying stream returns -1, closes the whole driver.
            close();
        }

        // the listener may have been removed during the reading
        if (myListener != null)
        {
            myListener.dataReady();
        }
    }

    @Override
    public fAsyncReadListener getListener()
    {
        return myListener;
    }

    @Override
    public void registerListener(fAsyncReadListener aListener) throws Exception
    {
        super.registerListener(aListener);
        // available() on the WebSocket stream may itself parse a pending frame header, so data
        // that reached the base driver before this listener was set is delivered at once instead
        // of waiting for the next network event.
        if (myInputStream.available() > 0)
        {
            aListener.dataReady();
        }
    }

    @Override
    public void resumeReading()
    {
        myBase.resumeReading();
    }

    @Override
    public boolean supportAsyncWriting()
    {
        return true;
    }

    @Override
    public boolean supportAsyncReading()
    {
        return true;
    }

    /**
     * fWebSocketInputStream calls these three hooks while parsing a header and then consumes the
     * control frame's bytes itself, so an empty body leaves the stream positioned at the next
     * frame.
     */
    @Override
    /*
     * call back on receiving a close frame
     */
    public void closeReceived()
    {
        // not actionable for now
    }

    @Override
    /*
     * call back on receiving a ping frame
     */
    public void pingReceived()
    {
        // not actionable for now
    }

    // not relevant for server side.
    @Override
    /*
     * call back on receiving a pong frame
     */
    public void pongReceived()
    {
        // not actionable for now
    }

    //----------------------------------------- PRIVATE METHODS ------------------------
    private int getWebSocketVersion()
    {
        return sWebSocketVersion;
    }

    private static void versionAdvertisement(fDriver aBaseDriver)
    {
        try
        {
            aBaseDriver.getOutputStream().write(sUpgradeRequired);
            // The version header is written without its own CRLF; the first sLFCR below ends that
            // line and the second ends the header block.
            aBaseDriver.getOutputStream().write(("Sec-WebSocket-Version: " + sWebSocketVersion).getBytes());
            aBaseDriver.getOutputStream().write(sLFCR);
            aBaseDriver.getOutputStream().write(sLFCR);
            aBaseDriver.getOutputStream().flush();
        }
        catch (Exception e)
        {
            fConstants.logger.error(e);
        }
    }

    /**
     * Constructor called only internally
     * 
     * @throws Exception
     */
    private fWebSocketDriver(fServerHTTPBaseDriver aDriverInstance, fHTTPHeader aHeaderFields, fDriver aBaseDriver) throws Exception
    {
        super(aDriverInstance, aHeaderFields, aBaseDriver);
        // fHTTPHeader aOldHeader are not needed anymore.
        aDriverInstance.release(new fHTTPHeader());

        // Both frame streams are built before the Origin check, but the 403 and the 101 replies
        // are written straight to myBase's output, not through them.
        myOutputStream = createOutputStream(myBase.getOutputStream());
        myInputStream = createInputStream(myBase.getInputStream());
        if (aBaseDriver.isSecure())
        {
            myType = "wss";
        }
        else
        {
            myType = "ws";
        }
        // Check whether we have an origin header. If so we can filter the connections
        int aStartIndex = aHeaderFields.getOriginStartIndex();
        // An index of -1 means the request carried no Origin header, and the connection is
        // accepted without filtering.
        if (aStartIndex > -1)
        {
            // The origin is the run of header-buffer bytes between the start and end indexes, e.g.
            // 100 to 121 gives a 21-byte string.
            int aLength = aHeaderFields.getOriginEndIndex() - aStartIndex;
            String aAgent = fStringByteConverter.convert(aHeaderFields.getBuffer(), aStartIndex, aLength);
            if (!hasMatchingOrigin(aAgent, null))
            {
                sendNotOKHeaders();
                close();
                // Returning here skips the 101 reply and the listener registration, so this driver
                // is not registered for read events on a rejected connection.
                return;
            }
        }
        // Send the 101 back
        sendInitOKHeaders(aHeaderFields);
        // The wrapper is installed only after the handshake has been flushed; since myOutputStream
        // is now non-null, later createOutputStream calls return it instead of wrapping again.
        myOutputStream = new fStreamWrapper(myOutputStream);
        // Registration comes last so the base driver has no listener to call until the streams
        // exist and the 101 has been sent.
        myBase.registerListener(this);
    }
}
