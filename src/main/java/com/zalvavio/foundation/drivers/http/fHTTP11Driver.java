/*
 * Implements HTTP/1.1 keep-alive: one connection carries a series of requests, each handed to the
 * parent's processRequest. The inner RequestSelector is registered as the lower driver's read
 * listener. When data arrives it runs as a thread-pool task, parses each following header and
 * dispatches it. Requests of a connection-setup kind end the selector's work, and the connection
 * is left to the handler. The allocated flag, the connection monitor entry and the selector's
 * added, inRead and exitTask flags decide when reading resumes, when the selector is re-registered
 * and when the connection closes. The header writers build HTTP/1.1 headers from byte arrays
 * created once when the class loads.
 */
package com.zalvavio.foundation.drivers.http;

import com.zalvavio.foundation.base.fException;
import com.zalvavio.foundation.drivers.fAsyncReadListener;
import com.zalvavio.foundation.drivers.fDriver;
import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.security.fDriverMonitorEntry;
import com.zalvavio.foundation.threads.fTask;
import com.zalvavio.foundation.threads.fThreadPool;
import com.zalvavio.foundation.utils.fStringByteConverter;
import com.zalvavio.foundation.utils.fSystemConfiguration;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

public class fHTTP11Driver extends fBaseHTTPDriver
{
    /**
     * Read from the HTTPKeepAliveTimeout setting, default 120; the number is written as it stands
     * after "timeout=". A non-numeric value makes parseInt throw while the class initialises.
     */
    private static final int sKeepAliveTimeoutInMillis;
    private static final byte[] myResetString;
    private static final byte[] sMainHeader;
    static final byte[] sOKHeaders;
    private static final byte[] sOKHeaderInit;
    private static final byte[] sNoCacheHeader;
    private static final byte[] sOriginHeader;
    private static final byte[] sKeepAliveHeader;
    private static final byte[] sCloseHeader;
    /**
     * Monitor that close and closeRead notify; closeRead also clears isReadable under it.
     */
    private final Object mutex;
    private boolean isReadable;
    private final RequestSelector mySelector;
    private final fThreadPool myThreadPool;
    private fDriverMonitorEntry myMonitorEntry;
    /**
     * True until the first execute pass, which dispatches the header the constructor received
     * instead of reading a new one.
     */
    private boolean initialRun;
    
    /**
     * The Keep-Alive line is added only when the timeout is zero or less and the
     * HTTPKEEPALIVEREMOVE11 property is absent; with the default of 120 the block holds just the
     * two no-cache lines.
     */
    private static byte[] noCacheHeaders() {
        if (fHTTP11Driver.sKeepAliveTimeoutInMillis <= 0 && !System.getProperties().containsKey("HTTPKEEPALIVEREMOVE11")) {
            return ("Cache-Control: no-cache\r\nPragma: no-cache\r\nKeep-Alive: timeout=" + fHTTP11Driver.sKeepAliveTimeoutInMillis + "\r\n").getBytes();
        }
        return "Cache-Control: no-cache\r\nPragma: no-cache\r\n".getBytes();
    }
    
    /**
     * Builds an empty keep-alive 200 response without its closing blank line; with the default 120
     * it ends in "Keep-Alive: timeout=120", and with a value of 0 or less that line is left out.
     */
    private static byte[] oKHeaders() {
        String s = "HTTP/1.1 200 OK\r\nDate: " + new Date().toString() + "\r\n" + fHTTP11Driver.sMyServerString + "Cache-Control: no-store,no-cache\r\nContent-Length: 0\r\nConnection: keep-alive\r\n";
        if (fHTTP11Driver.sKeepAliveTimeoutInMillis > 0) {
            s = s + "Keep-Alive: timeout=" + fHTTP11Driver.sKeepAliveTimeoutInMillis + "\r\n";
        }
        return s.getBytes();
    }
    
    /**
     * The fields must be set before the selector exists, because dataReady at the end queues a
     * task that can run on another thread at once and read initialRun and myThreadPool.
     */
    fHTTP11Driver(final fServerHTTPBaseDriver parent, final fHTTPHeader myHeader, final fDriver myBase, final fThreadPool myThreadPool) throws Exception {
        super(parent, myHeader, myBase);
        this.mutex = new Object();
        this.isReadable = true;
        this.initialRun = true;
        this.myThreadPool = myThreadPool;
        this.myParent.release(myHeader.createNew());
        this.mySelector = new RequestSelector();
        myBase.registerListener(this.mySelector);
        // Called by hand, so the first task runs even though no new bytes have arrived; that task
        // processes myHeader itself.
        this.mySelector.dataReady();
    }
    
    /**
     * A null lower driver ends the call early. Otherwise any thread waiting on mutex is woken
     * first, then the base close runs. After that the monitor entry is removed so the closed
     * connection is no longer tracked.
     */
    @Override
    public void close() throws IOException, fException {
        if (this.myBase == null) {
            return;
        }
        synchronized (this.mutex) {
            this.mutex.notify();
        }
        super.close();
        if (this.myMonitorEntry != null) {
            this.myParent.myConnectionMonitor.remove(this.myMonitorEntry);
        }
        this.isClosed = true;
    }
    
    @Override
    public boolean supportMultipleRequests() {
        return true;
    }
    
    @Override
    public String getVersion() {
        return "1.1";
    }
    
    @Override
    public void allocate() {
        this.isAllocated = true;
    }
    
    /**
     * Unlike HTTP/1.0, releasing the driver keeps the connection and restarts the selector so the
     * next request can be read; restart failures are ignored.
     */
    @Override
    public void deallocate() {
        this.isAllocated = false;
        try {
            this.mySelector.restart();
        }
        catch (Exception ex) {}
    }
    
    @Override
    public boolean isAllocated() {
        return this.isAllocated;
    }
    
    /**
     * Marks the driver as no longer readable and wakes a waiter on mutex; isReadable is never set
     * back to true here.
     */
    public void closeRead() {
        synchronized (this.mutex) {
            this.isReadable = false;
            this.mutex.notify();
        }
    }
    
    /**
     * JavaScript clients get a Connection line that follows closeConnection. Others get the fixed
     * keep-alive response from oKHeaders, which ignores closeConnection. Both paths then add
     * origin and sEnd and flush.
     */
    @Override
    public void sendOKHeaders(final fHTTPHeader header, final boolean closeConnection) {
        try {
            if (header.isJavascript()) {
                this.myOut.write(fHTTP11Driver.sMainHeader);
                if (closeConnection) {
                    this.myOut.write(fHTTP11Driver.sCloseHeader);
                }
                else {
                    this.myOut.write(fHTTP11Driver.sKeepAliveHeader);
                }
            }
            else {
                this.myOut.write(fHTTP11Driver.sOKHeaders);
            }
            this.writeOrigin(this.myOut, header);
            this.myOut.write(fBaseHTTPDriver.sEnd);
            this.myOut.flush();
            if (fServerHTTPBaseDriver.myDebugManager != null && fServerHTTPBaseDriver.myDebugManager.getConfig(this.myBase.getId()) != null) {
                fConstants.logger.error("Protocol: HTTPD: Response to " + this.myBase.getId() + " Headers : " + fStringByteConverter.convert(fHTTP11Driver.sOKHeaders));
            }
        }
        catch (Exception ex) {
            fConstants.logger.error(ex);
        }
    }
    
    /**
     * Marks the end of one request: the monitor entry is made on first use and refreshed on later
     * ones, put back in the connection monitor, and the selector is restarted so the next request
     * is read.
     */
    public void completedRequest() throws Exception {
        if (this.myMonitorEntry == null) {
            this.myMonitorEntry = new fDriverMonitorEntry(this.myBase);
        }
        else {
            this.myMonitorEntry.refresh();
        }
        this.myParent.myConnectionMonitor.add(this.myMonitorEntry);
        this.mySelector.restart();
    }
    
    @Override
    public void resumeReading() {
        this.myBase.resumeReading();
    }
    
    public boolean isReadable() {
        return this.isReadable;
    }
    
    @Override
    public InputStream getInputStream() throws IOException {
        return this.createInputStream(this.myBase.getInputStream());
    }
    
    @Override
    public void registerListener(final fAsyncReadListener reader) throws Exception {
        this.myBase.registerListener(reader);
    }
    
    /**
     * Same layout as the HTTP/1.0 writer, except that JavaScript clients also get a Connection
     * header. The factory headers come before the no-cache and chunked lines here.
     */
    @Override
    public void sendInitOKHeaders(final fHTTPHeader header) {
        try {
            this.myOut.write(fHTTP11Driver.sOKHeaderInit);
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
            this.writeOrigin(this.myOut, header);
            // A comet close request gets Connection: close and an SSE stream gets keep-alive;
            // other JavaScript requests send no Connection line.
            if (header.isJavascript()) {
                if (header.isCometCloseRequest()) {
                    this.myOut.write(fHTTP11Driver.sCloseHeader);
                }
                else if (header.isCometSSE()) {
                    this.myOut.write(fHTTP11Driver.sKeepAliveHeader);
                }
            }
            if (this.myParent.getHeaderFactory().getSize() > 0) {
                final String headers = this.myParent.getHeaderFactory().getHeaders(header.UserAgent());
                if (headers != null) {
                    this.myOut.write(headers.getBytes());
                }
            }
            // JavaScript and forwarded responses have no length and use chunked Transfer-Encoding,
            // written from sOriginHeader together with the no-cache lines.
            if (header.isJavascript() || header.isForwarded()) {
                this.myOut.write(fHTTP11Driver.sNoCacheHeader);
                this.myOut.write(fHTTP11Driver.sOriginHeader);
            }
            this.myOut.write(fBaseHTTPDriver.sEnd);
            if (fServerHTTPBaseDriver.myDebugManager != null && fServerHTTPBaseDriver.myDebugManager.getConfig(this.myBase.getId()) != null) {
                fConstants.logger.error("Protocol: HTTPD: Response to " + this.myBase.getId());
            }
            if (header.isWebBasedClient()) {
                this.myOut.write(header.getCookie());
                this.myOut.write(fBaseHTTPDriver.sEnd);
                if (header.isFirefox()) {
                    this.myOut.write(fBaseHTTPDriver.sPaddingSize[1]);
                    // Cuts the pad so cookie, the 2 counted bytes, size prefix and padding total
                    // sPadding[1].length; e.g. 1024 - (20 + 2 + 5) = 997 bytes for a 20-byte
                    // cookie and 5-byte prefix.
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
            // Other responses are left buffered for the caller to flush after writing the body.
            if (header.isNativeNirvana() || header.isCometChunking()) {
                this.myOut.flush();
            }
        }
        catch (Exception ex) {
            fConstants.logger.error(ex);
        }
    }
    
    /**
     * Unlike the HTTP/1.0 version, a write failure here is dropped silently rather than logged.
     */
    @Override
    public void sendNotOKHeaders() {
        if (fServerHTTPBaseDriver.myDebugManager != null && fServerHTTPBaseDriver.myDebugManager.getConfig(this.myBase.getId()) != null) {
            fConstants.logger.error("Protocol: HTTPD: Response to " + this.myBase.getId() + " Headers : " + fStringByteConverter.convert(fHTTP11Driver.myResetString));
        }
        try {
            this.myOut.write(fHTTP11Driver.myResetString);
            this.myOut.flush();
        }
        catch (Exception ex) {}
    }
    
    static {
        // The order matters: sKeepAliveTimeoutInMillis is used by oKHeaders and noCacheHeaders, so
        // it is assigned first.
        sKeepAliveTimeoutInMillis = Integer.parseInt(fSystemConfiguration.getProperty("HTTPKeepAliveTimeout", "120"));
        myResetString = ("HTTP/1.1 205 reset\r\nDate: " + new Date() + "\r\nCache-Control: no-store,no-cache\r\nNrvResp: Invalid\r\nContent-Length: 0\r\n\r\n").getBytes();
        sMainHeader = ("HTTP/1.1 200 OK\r\nDate: " + new Date() + "\r\n" + fHTTP11Driver.sMyServerString + "Cache-Control: no-store,no-cache\r\nContent-Length: 0\r\n").getBytes();
        sOKHeaders = oKHeaders();
        sOKHeaderInit = ("HTTP/1.1 200 OK\r\nDate: " + new Date() + "\r\n" + fHTTP11Driver.sMyServerString + "Content-Type: ").getBytes();
        sNoCacheHeader = noCacheHeaders();
        sOriginHeader = "Transfer-Encoding: chunked\r\n".getBytes();
        sKeepAliveHeader = "Connection: keep-alive\r\n".getBytes();
        sCloseHeader = "Connection: close\r\n".getBytes();
    }
    
    /**
     * Listener and pool task in one object. dataReady queues it, execute reads and dispatches
     * requests, and reQueue decides whether it stays queued. All of them act on the enclosing
     * driver's lower connection.
     */
    class RequestSelector implements fAsyncReadListener, fTask
    {
        /**
         * added is true while the task counts as queued, so dataReady does not add it twice.
         * inRead stops two execute calls from overlapping, and exitTask stops requeueing after a
         * request has been handed off.
         */
        boolean added;
        boolean inRead;
        boolean exitTask;
        
        RequestSelector() {
            this.added = false;
            this.inRead = false;
            this.exitTask = false;
        }
        
        /**
         * Only the first signal after a restart queues the task. Later signals while it is queued
         * only check whether the lower driver has closed and, if so, close this driver.
         */
        @Override
        public void dataReady() {
            synchronized (this) {
                if (!this.added) {
                    fHTTP11Driver.this.myThreadPool.addTask(this);
                    this.added = true;
                }
                else if (fHTTP11Driver.this.myBase.isClosed()) {
                    this.close();
                }
            }
        }
        
        /**
         * Stops notifications first, so a late dataReady cannot reach a driver that is closing;
         * exceptions from both steps are swallowed.
         */
        @Override
        public void close() {
            try {
                try {
                    fHTTP11Driver.this.myBase.registerListener(null);
                }
                catch (Throwable t) {}
                fHTTP11Driver.this.close();
            }
            catch (fException | IOException ex) {}
        }
        
        /**
         * Does nothing while the driver is allocated or either side is closed. Otherwise it clears
         * added and exitTask under the lock and registers the selector again, so the next
         * dataReady queues a new task.
         */
        public void restart() throws Exception {
            if (fHTTP11Driver.this.isAllocated()) {
                return;
            }
            if (fHTTP11Driver.this.isClosed) {
                return;
            }
            if (fHTTP11Driver.this.myBase.isClosed()) {
                return;
            }
            synchronized (this) {
                this.added = false;
                this.exitTask = false;
            }
            fHTTP11Driver.this.myBase.registerListener(this);
            fHTTP11Driver.this.myBase.resumeReading();
        }
        
        /**
         * Processes requests back to back while bytes are already buffered. Any Throwable aborts
         * and closes the lower connection, then closes the driver. inRead is always cleared at the
         * end.
         */
        @Override
        public void execute() {
            boolean available = true;
            synchronized (this) {
                // A second concurrent run returns at once, leaving the current run to drain the
                // stream.
                if (this.inRead) {
                    return;
                }
                this.inRead = true;
            }
            try {
                while (available) {
                    fHTTPHeader canBeParsed = null;
                    if (!fHTTP11Driver.this.initialRun) {
                        canBeParsed = fHTTP11Driver.this.myHeader.createNew();
                        canBeParsed.readHeader(fHTTP11Driver.this.myBase.getInputStream());
                    }
                    else {
                        canBeParsed = fHTTP11Driver.this.myHeader;
                    }
                    fHTTP11Driver.this.initialRun = false;
                    // Connection-setup requests take the connection away from this selector
                    if (canBeParsed.getConnectionType() == HttpHeaderDefinitions.ConnectionType.unknown || canBeParsed.getConnectionType() == HttpHeaderDefinitions.ConnectionType.connect || (canBeParsed.getConnectionType() == HttpHeaderDefinitions.ConnectionType.connectJS && !canBeParsed.isLongPoll())) {
                        if (fHTTP11Driver.this.myMonitorEntry != null) {
                            fHTTP11Driver.this.myParent.myConnectionMonitor.remove(fHTTP11Driver.this.myMonitorEntry);
                        }
                        fHTTP11Driver.this.myBase.registerListener(null);
                        fHTTP11Driver.this.myParent.processRequest(canBeParsed, fHTTP11Driver.this, fHTTP11Driver.this.myBase.getInputStream());
                        // exitTask makes reQueue return false, so the pool drops this task while
                        // the handler owns the connection.
                        this.exitTask = true;
                        return;
                    }
                    // Refreshing the monitor entry on each ordinary request keeps an active
                    // keep-alive connection from being treated as idle.
                    if (fHTTP11Driver.this.myMonitorEntry != null) {
                        fHTTP11Driver.this.myMonitorEntry.refresh();
                    }
                    fHTTP11Driver.this.myParent.processRequest(canBeParsed, fHTTP11Driver.this, fHTTP11Driver.this.myBase.getInputStream());
                    // The loop continues only when another request's bytes are already buffered
                    // and no handler holds the driver; otherwise it waits for the next dataReady.
                    available = (!fHTTP11Driver.this.myBase.isClosed() && !fHTTP11Driver.this.isAllocated && fHTTP11Driver.this.myBase.getInputStream().available() != 0);
                }
                // Reading is resumed only for an unallocated driver; an allocated one resumes
                // through completedRequest or deallocate.
                if (!fHTTP11Driver.this.isAllocated) {
                    fHTTP11Driver.this.myBase.resumeReading();
                }
            }
            catch (Throwable t) {
                try {
                    fHTTP11Driver.this.myBase.abortAllIO();
                    fHTTP11Driver.this.myBase.close();
                }
                catch (Throwable t2) {}
                try {
                    this.close();
                }
                catch (Throwable t3) {}
            }
            finally {
                synchronized (this) {
                    this.inRead = false;
                }
            }
        }
        
        /**
         * Returns the added flag. With no buffered bytes it resumes reading and clears added so
         * the next dataReady queues a fresh task; with buffered bytes added stays true; a missing
         * or closed lower driver clears it.
         */
        @Override
        public boolean reQueue() {
            if (this.exitTask) {
                return false;
            }
            synchronized (this) {
                try {
                    if (fHTTP11Driver.this.myBase != null && !fHTTP11Driver.this.myBase.isClosed()) {
                        if (fHTTP11Driver.this.myBase.getInputStream().available() == 0) {
                            fHTTP11Driver.this.myBase.resumeReading();
                            this.added = false;
                        }
                        else {
                            this.added = true;
                        }
                    }
                    else {
                        this.added = false;
                    }
                }
                catch (Exception ex) {}
                // If available() throws, the flag keeps its previous value.
                return this.added;
            }
        }
    }
}
