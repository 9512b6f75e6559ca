/*
 * Serves a comet connection over HTTP long polling: push requests feed incoming data to the
 * inherited input pipe, while poll (flush) requests are held open until buffered output is ready
 * or an idle deadline passes. Output written by the application collects in LockedOutputStream,
 * and each held poll becomes an fLongPollTask placed on one of two shared static queues: an idle
 * queue with a long deadline, or an active queue with a short completion wait. flush moves a
 * pending task to the active queue. When the task runs, flushIO calls sendBuffer, which closes the
 * JSON array or JSON-P call, may gzip it, and writes it as one HTTP response. A new poll first
 * runs any task still pending, so the older request is answered before the newer one is held.
 */
package com.zalvavio.foundation.drivers.http;

import com.zalvavio.foundation.base.fException;
import com.zalvavio.foundation.base.fTimer;
import com.zalvavio.foundation.drivers.configuration.fHTTPConfig;
import com.zalvavio.foundation.drivers.fAsyncReadListener;
import com.zalvavio.foundation.drivers.fConnectionDetails;
import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.io.fByteArrayOutputStream;
import com.zalvavio.foundation.io.javascript.fStreamWrapperInterface;
import com.zalvavio.foundation.memory.fMemoryManager;
import com.zalvavio.foundation.security.fLoginContext;
import com.zalvavio.foundation.security.fSubject;
import com.zalvavio.foundation.utils.fAsciiEncoder;
import com.zalvavio.foundation.utils.fStringByteConverter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.zip.GZIPOutputStream;

public class fLongPollDriver extends fBaseCometDriver {
    
    /**
     * Static, so both queues are shared by every long-poll driver in the process; tasks waiting
     * for data sit on the idle queue, tasks due soon on the active one.
     */
    private final static fLongPollDriverFlusher myIdleQueue = new fLongPollDriverFlusher();
    private final static fLongPollDriverFlusher myActiveQueue = new fLongPollDriverFlusher();

    
    private static final byte[] startPackingLP = "LPReadyStateCB([".getBytes();
    /**
     * The Date value is evaluated once when the class initializes, so every response using these
     * headers repeats that time.
     */
    private static final byte[] sHTTP11HeaderClose = ("HTTP/1.1 200 OK\r\nDate: " + new Date() + "\r\n" + fBaseHTTPDriver.sMyServerString + 
            "Cache-Control: no-store,no-cache\r\nConnection: close\r\n").getBytes();
    private static final byte[] sHTTP10Header = ("HTTP/1.0 200 OK\r\nDate: " + new Date() + "\r\n" + fBaseHTTPDriver.sMyServerString + 
                "Cache-Control: no-store,no-cache\r\n").getBytes();
    private static final byte[] sGZipped = "Content-Encoding: gzip\r\n".getBytes();    
    private static final byte[] sContentLength = "Content-Length: ".getBytes();
    private static final byte[] sContentType = "Content-Type: application/javascript\r\n".getBytes();
    private static final byte[] sEnd = "\r\n".getBytes();

    private static final byte[] sJSOrigin = "Access-Control-Allow-Origin: ".getBytes();
    private static final byte[] sJSOriginCredentials = "Access-Control-Allow-Credentials: true\r\n".getBytes();

    private static final String longPollType = "lp";
    private static final String longPollSType = "lps";
    /**
     * Idle deadline for a poll with no data, in the units of System.currentTimeMillis, so 60
     * seconds by default; the lower driver's timeout is set to twice this.
     */
    private long myIdleWait = 60000;
    /**
     * Delay after new data before the poll is answered, letting further writes join the same
     * response.
     */
    private long myCompletionWait = 50;
    private final fConnectionDetails ret;
    private final boolean isJsonPStream; // if this stream is Json-P type
    /**
     * Cleared by the first scheduleTask, so only the first poll goes to the active queue with an
     * empty buffer.
     */
    private boolean isFirstFlush;
    /**
     * Sequence number written into each packet's reference object, incremented once per packet.
     */
    private long myLastFlushPacket;
    
    private final LockedOutputStream lockedOutputStream;
    /**
     * The LockedOutputStream constructor, run after this initializer, sets it back to false; it
     * becomes true when closing starts or a Connection: close response is written.
     */
    private boolean isClosing = true; // start off closed

    public fLongPollDriver(fHTTPDriver base, fLoginContext context, fSubject subject, fHTTPHeader header, fServerHTTPBaseDriver b) throws IOException {
        super(base, context, subject, header, b);
        this.ret = base.getLowerDriver().getConnectionDetails();
        // The int cast applies to myIdleWait before doubling, so the default gives 120000.
        base.getLowerDriver().setTimeout((int)myIdleWait * 2);
        this.isJsonPStream = header.isLongPollJsonP();
        this.isFirstFlush = true;
        
        if (isSSL) {
            myType = longPollSType;
        } else {
            myType = longPollType;
        }
        setProtocolId(myType);
        this.myLastFlushPacket = 0;
        lockedOutputStream = new LockedOutputStream();
        myOutputStream = lockedOutputStream;
    }
    
    public void open() throws IOException, fException {
        super.open();
        if(fConstants.logger.isDebugEnabled()){
         fConstants.logger.debug("Protocol: "+myType+": "+getId() +" connected.");
        }
    }

    public void close() throws IOException, fException {
        if (!isClosed) {
            myOutputStream.close();
            super.close();
        }
    }

    public boolean supportAsyncReading() {
        return true;
    }

    public boolean supportAsyncWriting() {
        return false;
    }

    public fConnectionDetails getConnectionDetails() {
        return new fConnectionDetails(10, ret.getHost(), ret.getPort(), ret.getFile());
    }

    public int getTimeout() {
        return 10;
    }

    public void registerListener(fAsyncReadListener myListener) throws Exception {
        super.registerListener(myListener);
        // Data pushed before any listener existed would otherwise go unannounced, so a non-empty
        // pipe triggers dataReady at once.
        if (myPis.available() != 0) {
            this.myListener.dataReady();
        }
    }
    
    public InputStream getInputStream() {
        return myPis;
    }
    
    public OutputStream getOutputStream() throws IOException {
        return myOutputStream;
    }
        
    public boolean pushData(InputStream in, fHTTPDriver base, fHTTPHeader h) throws IOException {
        // check for valid parameters
        boolean isFlush = h.isLongPollFlush();
         if (!isFlush) {
             // Pushes must not go backwards: after request 5, myNextRequestNumber is 6, so a
             // repeat of 5 or an older 4 throws. The check is skipped while the counter is 0, and
             // flush requests neither check nor advance it.
             if (h.cometRequestNumber() < myNextRequestNumber && myNextRequestNumber != 0) {
                 throw new IOException("Received old javascript request, closing connection.");
             }
             myNextRequestNumber = h.cometRequestNumber()+1;
         }        
         
         // Non-GET requests carry a body, which is loaded into the header buffer before its
         // offsets are passed on.
         if (!h.isGet()) {
             //read the whole of the buffer
             h.loadRemaining(in);
         }
         // Passes the query parameter range and, when there is a body, its start and length; -1
         // and 0 mark no body.
         if (h.ContentLength() > 0) {
             pushData(h.getBuffer(), h.getParametersStartIndex(), h.getParametersEndIndex()-h.getParametersStartIndex(),
                    h.getEndoOfHeaderLocation(), h.ContentLength());    
         } else {
             pushData(h.getBuffer(), h.getParametersStartIndex(), h.getParametersEndIndex()-h.getParametersStartIndex(), -1, 0);                                
         }         
         
         // A flush is a poll: its response is deferred to a task instead of being written here.
         if (isFlush) {
             lockedOutputStream.scheduleTask(base, h);
         } else if (isJsonPStream) { // only need to reply if its a push.
             OutputStream os = base.getOutputStream();
             generateHeader(os, 0, false, h, false);
             os.flush();
         } else {
             // set cors headers
             h.setCorsSupport(corsSupport);
             // Other pushes are answered at once with OK headers, and the client driver is
             // released.
             base.sendOKHeaders(h, h.isCometCloseRequest());
             base.deallocate();
         }
         return false;
    }

    // already done in LockedOutput.flush
    public void setLastWrite() {
    }

    public void setIdleWait(long i) {
        myIdleWait = i;
    }

    public void setCompletionWait(long w) {
        myCompletionWait = w;    
    }    
    
    public void flushIO(fHTTPDriver clientDriver, fHTTPHeader clientHeader) throws IOException {
        try {
            clientDriver.getLowerDriver().setTimeout((int)myIdleWait * 2);
            // Until the first response has gone out, an empty buffer does not answer the poll; the
            // task is re-queued, and once isFirstFlush is cleared that means the idle queue for
            // myIdleWait.
            if (lockedOutputStream.isFirstFlushInt) {
                if(lockedOutputStream.myOs.size() > 0 && lockedOutputStream.isFirstFlushInt) {
                    lockedOutputStream.sendBuffer(clientDriver, clientHeader);
                    // The outer setLastWrite is empty, so super is called directly to record the
                    // write.
                    super.setLastWrite();
                } else {
                   // Clearing myTask first stops scheduleTask from running this same task again,
                   // which would call back into flushIO.
                   lockedOutputStream.myTask = null;
                   lockedOutputStream.scheduleTask(clientDriver, clientHeader);
                }
            } else {
                lockedOutputStream.sendBuffer(clientDriver, clientHeader);
                super.setLastWrite();
            }
        } catch(Exception e) {
            try {
                close();
            } catch (fException e1) {
            }
        }
    }
        
    /**
     * Buffers outgoing bytes between polls and tracks the held poll's task; its public methods
     * synchronize on the stream, which guards the task fields and the queue moves.
     */
    public class LockedOutputStream extends fStreamWrapperInterface {
        private final fByteArrayOutputStream myOs;
        /**
         * True while no task has been moved to the active queue by flush; sendBuffer and close set
         * it back.
         */
        private boolean isIdle;
        /**
         * Set by flushImmediately; the next flush with data makes the task due at once instead of
         * after myCompletionWait.
         */
        private boolean responseQueued;
        private fLongPollTask myTask;
        /**
         * True until sendBuffer first writes a response; flushIO uses it to keep the first poll
         * open while there is no data.
         */
        private boolean isFirstFlushInt = true;
        
    	public LockedOutputStream() {
            super(new fByteArrayOutputStream(sPipedBufferSize));
            // Typed handle on the same buffer the wrapper writes to, used for size, toByteArray
            // and reset.
            myOs = (fByteArrayOutputStream) myOutputStream;
            isIdle = true;
            isClosing = false;
            myTask = null;
            responseQueued = false;
        }
    	
        public synchronized void write(byte[] b) throws IOException {
        	if (isClosed) {
        		throw new IOException("Connection closed");
        	}
        	myOutputStream.write(b);
        	bytesSent = bytesSent + b.length;
        }
        
        public synchronized void write(int b) throws IOException {
            if (isClosed) {
                throw new IOException("Connection closed");
            }
            myOutputStream.write(b);
            bytesSent = bytesSent + 1;
        }
        
        public synchronized void write(byte[] b, int i, int b1) throws IOException {
            if (isClosed) {
            	throw new IOException("Connection closed");
            }
            myOutputStream.write(b, i, b1);
            bytesSent = bytesSent + b1;
        }
        
        public synchronized void flush() throws IOException {
            if(isClosed) {
            	throw new IOException("Connection closed");
            }
            myOutputStream.flush();
            // Only a non-empty buffer moves the held task. With myCompletionWait 50, a task on the
            // idle queue is removed and added to the active queue due at now+50, or due now if
            // flushImmediately was called; an already active task is pulled to now only by a
            // queued immediate request.
            if (myOs.size() != 0) {
                if (myTask != null) {
                    if(isIdle) {
                        isIdle = false;
                        myIdleQueue.del(myTask);
                        //it could be sitting on the active queue
                        if (!myActiveQueue.contains(myTask)) {
                            if (responseQueued) { // javascript already sent packet so send immediately
                                myTask.setTimeout(System.currentTimeMillis());
                                responseQueued = false;
                            } else {
                                myTask.setTimeout(System.currentTimeMillis()+myCompletionWait);
                            }
                            myActiveQueue.add(myTask);
                        } else {
                            myTask.setTimeout(System.currentTimeMillis());
                            responseQueued = false;
                        }
                    } else if (responseQueued) {
                        myTask.setTimeout(System.currentTimeMillis()); // shoot down timeout
                        responseQueued = false;
                    }              
                }
                // Wakes any thread waiting on this stream's monitor.
                notify();
            }
	        // Runs even when nothing was buffered: more than 90000 ticks since the last recorded
	        // write fails the stream.
	        if (getLastWrite()+ 90000 < fTimer.getTicks()) {
	                throw new IOException("Connection timed out");
	        }
	        setLastWrite();
        }

        public synchronized void markStartOfMessage() throws IOException {
            if (isClosed) {
                throw new IOException("Stream Closed, Unable to write");
            }
           
            // The first message of a packet opens it with markStartPacket; later ones only add a
            // separator until sendBuffer resets isQueued.
            if (isQueued) {
               writeArraySeparator();
            } else {
                isQueued = true;
                markStartPacket();            
                writeArraySeparator();
            }
        }
        
        private void markStartPacket() throws IOException {
            if (isClosed) {
                throw new IOException("Stream Closed, Unable to write");
            }

            // JSON-P responses open the LPReadyStateCB call, others an array; either way the first
            // element is the packet reference with the next sequence number, 0 for the first
            // packet, then 1, and so on.
            if (isJsonPStream()) {
                myOutputStream.write(startPackingLP);
                bytesSent = bytesSent+startPackingLP.length;
            } else {
                writeArrayStart();
            }
            //now write packet reference, i.e. {"d":[7,"seq number"]} 
            myOutputStream.write(fStringByteConverter.convert(
                    "{\"d\":[7,"+myLastFlushPacket++
                    +"]}"));              
        }
                
        public synchronized void flushImmediately() {
            // Only sets a flag; it takes effect on the next flush with data.
            responseQueued = true;
        }
        
        public synchronized void close() throws IOException {
            // Repeat calls return early. isClosing is set before the held task runs, so any
            // response it writes over HTTP/1.1 uses the Connection: close header; the task leaves
            // both queues first so it is no longer queued.
            if (isClosing) {
                return;
            }
            isIdle = true;
            isClosing = true;
            if (myTask != null) {
                myIdleQueue.del(myTask);
                myActiveQueue.del(myTask);
                try {
                    myTask.run();
                } catch (Throwable t) {
                    // A failing final response must not stop the close.
                    fConstants.logger.debug(t);
                }
            }
            super.close();
            notify();
        }
        
        public synchronized void scheduleTask(fHTTPDriver clientDriver, fHTTPHeader clientHeader) {
            // A poll arriving while an older one is held answers the older one first by running
            // its task, so that request is not left waiting.
            if (myTask != null) {
                myActiveQueue.del(myTask);
                myIdleQueue.del(myTask);
                myTask.run();
            }
            myTask = new fLongPollTask(fLongPollDriver.this, clientDriver, clientHeader);
            // Waiting data, or the very first poll, gets the short completion wait; otherwise the
            // poll idles up to myIdleWait.
            if (isFirstFlush || myOs.size() != 0) {
                isFirstFlush = false;
                myTask.setTimeout(System.currentTimeMillis() + myCompletionWait);
                myActiveQueue.add(myTask);
            } else {
                // start long poll timeout monitor
                myTask.setTimeout(System.currentTimeMillis()+myIdleWait);
                myIdleQueue.add(myTask);
            }
            // Pairs with deallocate in fLongPollTask.run.
            clientDriver.allocate();
        }
        
        public synchronized void sendBuffer(fHTTPDriver clientDriver, fHTTPHeader clientHeader) throws IOException {
            
            // The task is spent once its response is sent, so the next flush finds none until a
            // new poll arrives.
            myTask = null;
            isIdle = true;
            boolean gzipped = false;
            // close main array here
            if(!isQueued) {
                markStartPacket();
            }
            isQueued = false;
            if (isJsonPStream) {
                myOutputStream.write("]);".getBytes());
                bytesSent = bytesSent+3;
            } else {
                myOutputStream.write("]".getBytes());
                bytesSent = bytesSent+1;
            }        
            byte[] output = myOs.toByteArray();
            // Compression applies only when enabled and the body exceeds the configured minimum;
            // the uncompressed array is released once its gzip copy exists.
            if (((fHTTPConfig)myBase.getConfig()).getEnableGZIP() && output.length > ((fHTTPConfig)myBase.getConfig()).getMinimumBytesBeforeGZIP()) {
                gzipped = true;                
                ByteArrayOutputStream bas = new ByteArrayOutputStream();
                GZIPOutputStream gos = new GZIPOutputStream(bas);
                gos.write(output);
                gos.flush();
                gos.finish();
                fMemoryManager.getInstance().release(output);
                output = bas.toByteArray();
            }
             if (isFirstFlushInt) {
                 isFirstFlushInt = false;
             }
            OutputStream os = clientDriver.getOutputStream();

            // Headers need the final length, so they are written after compression.
            generateHeader(os, output.length, gzipped, clientHeader, true);
            
            os.write(output);
            os.flush();
            // Resetting after the write leaves the buffer empty for the next packet.
            myOs.reset();
            fMemoryManager.getInstance().release(output);
        }
        
    }
  
    /**
     * Writes the status line and headers up to the blank line. HTTP/1.1 uses the keep-alive OK
     * headers unless the driver is closing or the client asked to close; then the close variant is
     * used and isClosing latches true. Content-Length is always sent on HTTP/1.1, even when 0, but
     * on HTTP/1.0 only when positive; the JavaScript content type goes only on JSON-P poll
     * responses inside that block.
     */
    private void generateHeader(OutputStream os, int contentLength, boolean isGziped, fHTTPHeader header, boolean isLongPollFlush) throws IOException {
        if (header.getVersion() == HttpHeaderDefinitions.HttpVersion.version_1_1) {
            if (!isClosing && !header.isCometCloseRequest()) {
                os.write(fHTTP11Driver.sOKHeaders);
            } else {
                isClosing = true;
                os.write(sHTTP11HeaderClose);
            }
        } else {
            os.write(sHTTP10Header);
        }
         
        if (contentLength > 0 || header.getVersion() == HttpHeaderDefinitions.HttpVersion.version_1_1) {
            os.write(sContentLength);
            os.write(fAsciiEncoder.encodeInt(contentLength));
            os.write(sEnd);
            if (isJsonPStream && isLongPollFlush) {                
               os.write(sContentType);
            }
        }
        if(corsSupport) {
            writeOrigin(os, header);
        }
        if (isGziped) {
            os.write(sGZipped);
        }
        // Extra configured headers are chosen by the request's user agent and skipped when the
        // factory returns null.
        if (myBase.getHeaderFactory().getSize() > 0) {
            String more = myBase.getHeaderFactory().getHeaders(header.UserAgent());
            if (more != null) {
                os.write(more.getBytes());
            }
        }
        os.write(sEnd);            
    }

    protected void writeOrigin(OutputStream os, fHTTPHeader header) throws IOException {
        
        // Echoes the request's Origin value only when hasMatchingOrigin accepts it; an absent
        // origin, index -1, writes nothing.
        int index = header.getOriginStartIndex();
        if (index > -1) {
            String origins = fStringByteConverter.convert(header.getBuffer(), index, header.getOriginEndIndex()-index); 
            if (hasMatchingOrigin(origins)) {
                os.write(sJSOrigin);
                // Copies the value plus the two bytes after it, and no sEnd follows, so those
                // request bytes end this header line.
                os.write(header.getBuffer(), index, header.getOriginEndIndex()+2-index);                
                if (((fHTTPConfig)myBase.getConfig()).isAllowCrossOriginCredentials()) {
                    os.write(sJSOriginCredentials);
                }
            } else {
                if (fConnectionDetails.sEnableConnectionDebug) {
                   log("[CORS] Connection "+fStringByteConverter.convert(header.getBuffer(), index, header.getOriginEndIndex()-index)+
                            " reject as did not match "+((fHTTPConfig)myBase.getConfig()).getAllowedOrigins());
                }
            } 
        }
    }

    private boolean hasMatchingOrigin(String origins) {
        String[] allowedOrigins = ((fHTTPConfig)myBase.getConfig()).getAllowedOriginsAsArray();
        
        if (((fHTTPConfig)myBase.getConfig()).isAllowedAllOrigins()) {
            return true;
        }
        if (allowedOrigins == null) {
            return false;
        }

        for (String allowed : allowedOrigins) {
            String[] originList = origins.split(" ");
            for (String origin : originList) {
              int schemeEnd = origin.indexOf(":");
              int portStart = origin.lastIndexOf(":");
              if (portStart <= schemeEnd) {
                  portStart = origin.length();
              }
              // compare the host part, skipping "://" and any port
              if (myBase.isStrictCORS) {
                  if (allowed.equals(origin.substring(schemeEnd+3, portStart)) ) {
                      return true;
                  }
              } else {
                  if (allowed.equalsIgnoreCase(origin.substring(schemeEnd+3, portStart)) ) {
                      return true;
                  }
              }
            }
        }
        return false;
    }

    public boolean isJsonPStream() {
        return isJsonPStream;
    }

    
}
