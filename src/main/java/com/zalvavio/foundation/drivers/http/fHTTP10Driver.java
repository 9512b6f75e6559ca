/*
 * Implements HTTP/1.0 as a driver that serves one request per connection. The main constructor
 * picks a chunked or plain input stream and hands the request straight to the parent's
 * processRequest. The handler then writes the response status with sendOKHeaders,
 * sendInitOKHeaders or sendNotOKHeaders. Every status and header block is a static byte array
 * built once when the class loads, so each response repeats the Date taken at that moment.
 * supportMultipleRequests is false, so deallocate closes the connection.
 */
package com.zalvavio.foundation.drivers.http;

import com.zalvavio.foundation.drivers.fDriver;
import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.io.fChunkedInputStream;
import com.zalvavio.foundation.utils.fStringByteConverter;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

public class fHTTP10Driver extends fBaseHTTPDriver
{
    /**
     * Complete 205 reset response, ending in the blank line that closes the header block;
     * sendNotOKHeaders writes it unchanged.
     */
    private static final byte[] myResetString;
    private static final byte[] sOKHeaders;
    private static final byte[] sOKHeaderInit;
    private static final byte[] sOKHeaderUnFinished;
    private static final byte[] sNoCacheHeader;
    /**
     * Either the raw lower-driver stream or a chunk-decoding wrapper around it; fixed at
     * construction and used by getInputStream and processRequest.
     */
    protected final InputStream myIn;
    
    /**
     * The Keep-Alive line is included unless the system property HTTPKEEPALIVEREMOVE10 is present;
     * only the key is checked, so any value, even empty, drops it.
     */
    private static byte[] noCacheHeaders() {
        if (System.getProperties().containsKey("HTTPKEEPALIVEREMOVE10")) {
            return "Cache-Control: no-cache\r\nPragma: no-cache\r\n".getBytes();
        }
        return "Cache-Control: no-cache\r\nPragma: no-cache\r\nKeep-Alive: timeout=15\r\n".getBytes();
    }
    
    /**
     * Takes over the parent, header and lower driver of an existing fHTTP11Driver, reads the raw
     * stream without chunk decoding, and does not call processRequest.
     */
    public fHTTP10Driver(final fHTTP11Driver driver) throws Exception {
        super(driver.myParent, driver.myHeader, driver.myBase);
        this.myIn = this.myBase.getInputStream();
    }
    
    /**
     * Building this object runs the whole request, because processRequest is called at the end of
     * the constructor; myIn has to be assigned before that call.
     */
    public fHTTP10Driver(final fServerHTTPBaseDriver parent, final fHTTPHeader myHeader, final fDriver myBase) throws Exception {
        super(parent, myHeader, myBase);
        if (myHeader.isChunkedInput()) {
            this.myIn = new fChunkedInputStream(this.myBase.getInputStream());
        }
        else {
            this.myIn = this.myBase.getInputStream();
        }
        this.myParent.processRequest(this.myHeader, this, this.myIn);
    }
    
    @Override
    public InputStream getInputStream() throws IOException {
        return this.createInputStream(this.myIn);
    }
    
    @Override
    public String getVersion() {
        return "1.0";
    }
    
    /**
     * Writes the status, no-cache and origin lines and then sEnd, so the header block is complete;
     * closeConnection is not read by this version.
     */
    @Override
    public void sendOKHeaders(final fHTTPHeader header, final boolean closeConnection) {
        try {
            if (fServerHTTPBaseDriver.myDebugManager != null && fServerHTTPBaseDriver.myDebugManager.getConfig(this.myBase.getId()) != null) {
                fConstants.logger.error("Protocol: HTTPD: Response to " + this.myBase.getId() + " Headers : " + fStringByteConverter.convert(fHTTP10Driver.sOKHeaders));
            }
            this.myOut.write(fHTTP10Driver.sOKHeaderUnFinished);
            this.writeOrigin(this.myOut, header);
            this.myOut.write(fBaseHTTPDriver.sEnd);
            this.myOut.flush();
        }
        catch (Exception ex) {
            fConstants.logger.error(ex);
        }
    }
    
    @Override
    public boolean supportMultipleRequests() {
        return false;
    }
    
    @Override
    public void allocate() {
        this.isAllocated = true;
    }
    
    /**
     * Releasing an HTTP/1.0 driver closes the connection because it cannot take another request;
     * close failures are ignored.
     */
    @Override
    public void deallocate() {
        this.isAllocated = false;
        try {
            this.close();
        }
        catch (Exception ex) {}
    }
    
    @Override
    public boolean isAllocated() {
        return this.isAllocated;
    }
    
    /**
     * Header order: status line, a Content-Type chosen from the header kind, a cookie line for
     * non-JavaScript clients, no-cache for JavaScript or forwarded clients, origin, factory
     * headers for the user agent, then sEnd to end the block. After that some body padding may
     * follow.
     */
    @Override
    public void sendInitOKHeaders(final fHTTPHeader header) {
        try {
            this.myOut.write(fHTTP10Driver.sOKHeaderInit);
            if (header.isNativeNirvana()) {
                this.myOut.write(this.myParent.getContentEncoding());
            }
            else if (header.isCometSSE()) {
                this.myOut.write(this.myParent.getContentEncodingJavascriptSSE());
            }
            else {
                this.myOut.write(this.myParent.getContentEncodingJavascript());
            }
            this.myOut.write(fBaseHTTPDriver.sEnd);
            if (!header.isJavascript()) {
                this.myOut.write(fBaseHTTPDriver.sCookieHeader);
                this.myOut.write(header.getCookie());
                this.myOut.write(fBaseHTTPDriver.sEnd);
            }
            if (header.isJavascript() || header.isForwarded()) {
                this.myOut.write(fHTTP10Driver.sNoCacheHeader);
            }
            this.writeOrigin(this.myOut, header);
            // Factory headers are looked up only when the factory holds entries, and a null result
            // writes nothing.
            if (this.myParent.getHeaderFactory().getSize() > 0) {
                final String headers = this.myParent.getHeaderFactory().getHeaders(header.UserAgent());
                if (headers != null) {
                    this.myOut.write(headers.getBytes());
                }
            }
            this.myOut.write(fBaseHTTPDriver.sEnd);
            if (fServerHTTPBaseDriver.myDebugManager != null && fServerHTTPBaseDriver.myDebugManager.getConfig(this.myBase.getId()) != null) {
                fConstants.logger.error("Protocol: HTTPD: Response to " + this.myBase.getId());
            }
            // Web clients get the cookie as the first body line, then a size prefix and padding;
            // index 1 of the padding tables is used for Firefox and index 0 for every other
            // client.
            if (header.isWebBasedClient()) {
                this.myOut.write(header.getCookie());
                this.myOut.write(fBaseHTTPDriver.sEnd);
                if (header.isFirefox()) {
                    this.myOut.write(fBaseHTTPDriver.sPaddingSize[1]);
                    // The count is cut so that cookie, the 2 counted bytes, the size prefix and
                    // the padding add up to sPadding[1].length; e.g. a 1024-byte pad, 20-byte
                    // cookie and 5-byte prefix write 1024 - (20 + 2 + 5) = 997 bytes.
                    this.myOut.write(fBaseHTTPDriver.sPadding[1], 0, fBaseHTTPDriver.sPadding[1].length - (header.getCookie().length + 2 + fBaseHTTPDriver.sPaddingSize[1].length));
                }
                else {
                    this.myOut.write(fBaseHTTPDriver.sPaddingSize[0]);
                    this.myOut.write(fBaseHTTPDriver.sPadding[0], 0, fBaseHTTPDriver.sPadding[0].length - (header.getCookie().length + 2 + fBaseHTTPDriver.sPaddingSize[0].length));
                }
            }
            else if (!header.isJavascript()) {
                this.myOut.write(fBaseHTTPDriver.sNonWebPadding);
            }
            // Only native and chunking clients are flushed here; for the others the bytes stay
            // buffered until the caller flushes.
            if (header.isNativeNirvana() || header.isCometChunking()) {
                this.myOut.flush();
            }
        }
        catch (Exception ex) {
            fConstants.logger.error("Error initialising client communications : " + ex.getMessage());
        }
    }
    
    /**
     * The reset response tells the client that the request was not accepted; write errors are
     * logged and not rethrown.
     */
    @Override
    public void sendNotOKHeaders() {
        try {
            if (fServerHTTPBaseDriver.myDebugManager != null && fServerHTTPBaseDriver.myDebugManager.getConfig(this.myBase.getId()) != null) {
                fConstants.logger.error("Protocol: HTTPD: Response to " + this.myBase.getId() + " Headers : " + fStringByteConverter.convert(fHTTP10Driver.myResetString));
            }
            this.myOut.write(fHTTP10Driver.myResetString);
            this.myOut.flush();
        }
        catch (Exception ex) {
            fConstants.logger.error(ex);
        }
    }
    
    static {
        myResetString = ("HTTP/1.0 205 reset\r\nDate: " + new Date() + "\r\nCache-Control: no-cache\r\nNrvResp: Invalid\r\n\r\n").getBytes();
        sOKHeaders = ("HTTP/1.0 200 OK\r\nDate: " + new Date().toString() + "\r\n" + fHTTP10Driver.sMyServerString + "Cache-Control: no-cache\r\n\r\n").getBytes();
        sOKHeaderInit = ("HTTP/1.0 200 OK\r\nDate: " + new Date() + "\r\n" + fHTTP10Driver.sMyServerString + "Content-Type: ").getBytes();
        sOKHeaderUnFinished = ("HTTP/1.0 200 OK\r\nDate: " + new Date().toString() + "\r\n" + fHTTP10Driver.sMyServerString + "Cache-Control: no-cache\r\n").getBytes();
        sNoCacheHeader = noCacheHeaders();
    }
}
