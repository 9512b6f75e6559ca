package com.zalvavio.foundation.drivers;

import com.zalvavio.foundation.base.fException;
import com.zalvavio.foundation.base.fExceptionHandler;
import com.zalvavio.foundation.base.fTimer;
import com.zalvavio.foundation.drivers.http.fHTTPDriver;
import com.zalvavio.foundation.drivers.http.fHTTPHeader;
import com.zalvavio.foundation.drivers.http.fServerHTTPBaseDriver;
import com.zalvavio.foundation.drivers.jdk.fJDKHelper;
import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.io.PipedInputStream;
import com.zalvavio.foundation.io.PipedOutputStream;
import com.zalvavio.foundation.security.fLoginContext;
import com.zalvavio.foundation.security.fSubject;
import com.zalvavio.foundation.utils.fStringByteConverter;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.SequenceInputStream;

/**
 * Represents a single HTTP session.
 */
public class fHTTPDSession extends fHTTPInstanceDriver
{
    /**
     * Carriage return byte that ends a chunk length line in chunked transfer encoding.
     */
    private static final byte sReturn = 13;

    /**
     * Shared size for the read buffer and the pipe capacity, 5 * 1024 = 5120 bytes.
     */
    private static int sMyBufferSize = 5 * 1024;

    private boolean isSSL;
    private final int bufSize = sMyBufferSize;
    private final OutputStream myOutputStream;
    private final long myKey;
    /**
     * Holds the ASCII hex digits of one chunk length; up to ten characters are accepted before
     * findLen rejects the length.
     */
    private final byte[] myLengthBuffer = new byte[10];
    private final String myClientHost;
    private final long myCreationTime;
    private final byte[] myCookie;
    private final PipedInputStream myPis;
    private final PipedOutputStream myPos;
    private final byte[] myBuffer = new byte[bufSize];
    private final fDriver myLowerDriver;
    private final fServerHTTPBaseDriver myBase;
    private int myLengthBufferIdx;
    private int notifyCount;
    /**
     * Set while pushData is filling the pipe; close and later pushData calls wait on it for a
     * short time.
     */
    private boolean inWrite;

    private Throwable myCloseException;

    /**
     * Constructor.
     * 
     * @param aDriver lower driver
     * @param cDetails the login context
     * @param aSubject subject for this session
     * @param sid session id key
     * @param host client host
     * @param base the HTTPD base driver
     * @param aCookie the session cookie
     * @throws IOException if the streams cannot be set up
     */
    fHTTPDSession(fDriver aDriver, fLoginContext cDetails, fSubject aSubject, long sid, String host, fServerHTTPBaseDriver base, byte[] aCookie) throws IOException
    {
        super(cDetails);
        myKey = sid;
        myCookie = aCookie;
        myClientHost = host;
        myCreationTime = fTimer.getTicks();
        myLowerDriver = aDriver;

        // Responses go straight to the lower driver, while request bodies arrive through the pipe
        // below.
        myOutputStream = myLowerDriver.getOutputStream();
        myPis = new PipedInputStream(sMyBufferSize);
        myPos = new PipedOutputStream(myPis);
        myBase = base;

        mySubject = aSubject;
        // The session counts as secure only when the HTTP driver sits on a secure transport.
        if (aDriver instanceof fHTTPDriver && ((fHTTPDriver) aDriver).getLowerDriver().isSecure())
        {
            isSSL = true;
            myType = fConnectionDetails.getProtocolString(3);
        }
        else
        {
            isSSL = false;
            myType = fConnectionDetails.getProtocolString(1);
        }

        // The lower driver reports the same protocol string as this session.
        myLowerDriver.setProtocolId(myType);
    }

    /**
     * 
     * {@inheritDoc}
     * 
     */
    @Override
    public boolean isSecure()
    {
        return isSSL;
    }

    /**
     * 
     * {@inheritDoc}
     * 
     */
    @Override
    public boolean supportAsyncReading()
    {
        return myLowerDriver.supportAsyncReading();
    }

    /**
     * 
     * {@inheritDoc}
     * 
     */
    @Override
    public boolean supportAsyncWriting()
    {
        return myLowerDriver.supportAsyncWriting();
    }

    /**
     * 
     * {@inheritDoc}
     * 
     */
    @Override
    public String getId()
    {
        if (myLowerDriver != null) return myLowerDriver.getId();
        return "[Closed]";
    }

    /**
     * 
     * {@inheritDoc}
     * 
     */
    @Override
    public int getLocalPort()
    {
        return myLowerDriver.getLocalPort();
    }

    /**
     * 
     * {@inheritDoc}
     * 
     */
    @Override
    public String getLocalId()
    {
        if (myLowerDriver != null) return myLowerDriver.getLocalId();
        return "[Closed]";
    }

    /**
     * 
     * {@inheritDoc}
     * 
     */
    @Override
    public fConnectionDetails getConnectionDetails()
    {
        return myLowerDriver.getConnectionDetails();
    }

    /**
     * @return the raw http driver.
     */
    public fDriver getRawDriver()
    {
        return myLowerDriver;
    }

    /**
     * 
     * {@inheritDoc}
     * 
     */
    @Override
    public long getLastRead()
    {
        return myLowerDriver.getLastRead();
    }

    /**
     * 
     * {@inheritDoc}
     * 
     */
    @Override
    public long getLastWrite()
    {
        return myLowerDriver.getLastWrite();
    }

    /**
     * 
     * {@inheritDoc}
     * 
     */
    @Override
    public void setLastWrite()
    {
        myLowerDriver.setLastWrite();
    }

    /**
     * 
     * {@inheritDoc}
     * 
     */
    @Override
    public void setLastRead()
    {
        myLowerDriver.setLastRead();
    }

    /**
     * 
     * {@inheritDoc}
     * 
     */
    @Override
    public int getTimeout()
    {
        return myLowerDriver.getTimeout();
    }

    /**
     * Gets the client host.
     * 
     * @return the client host
     */
    public String getClientHost()
    {
        return myClientHost;
    }

    /**
     * 
     * {@inheritDoc}
     * 
     */
    @Override
    public void setTimeout(int i)
    {
        try
        {
            myLowerDriver.setTimeout(i);
        }
        catch (Exception e)
        {
            fConstants.logger.error(e);
        }
    }

    /**
     * 
     * {@inheritDoc}
     * 
     */
    @Override
    public void open() throws IOException, fException
    {
        super.open();
        if (fConstants.logger.isDebugEnabled())
        {
            String s = isSSL ? "NHPS" : "NHP";
            fConstants.logger.debug("Protocol: " + s + ": " + getId() + " connected.");
        }
    }

    /**
     * 
     * {@inheritDoc}
     * 
     */
    @Override
    public synchronized void registerListener(fAsyncReadListener aListener) throws Exception
    {
        // Register with the lower driver so we are told when the connection breaks.
        if (myLowerDriver instanceof fHTTPDriver)
        {
            ((fHTTPDriver) myLowerDriver).getLowerDriver().registerListener(new AsyncListener());
        }
        // Data may already be in the pipe before a listener exists, so it is told at once rather
        // than waiting for the next push.
        super.registerListener(aListener);
        if (myListener != null)
        {
            if (myPis.available() != 0)
            {
                myListener.dataReady();
            }
        }
    }

    /**
     * 
     * {@inheritDoc}
     * 
     */
    @Override
    public InputStream getInputStream()
    {
        return myPis;
    }

    /**
     * 
     * {@inheritDoc}
     * 
     */
    @Override
    public OutputStream getOutputStream() throws IOException
    {
        return myOutputStream;
    }

    /**
     * 
     * {@inheritDoc}
     * 
     */
    @Override
    public void close() throws IOException, fException
    {
        // Only the first caller gets past this check, so the close steps run at most once.
        synchronized (this)
        {
            if (isClosed) return;
            isClosed = true;
        }
        if (fConstants.logger.isDebugEnabled())
        {
            String s = isSSL ? "NHPS" : "NHP";
            fConstants.logger.debug("Protocol: " + s + ": " + getId() + " disconnected.");
        }
        // The base is told first, so no new data is routed to this session while its streams
        // close.
        myBase.closeDriver(this);
        myLowerDriver.close();
        myPis.close();
        super.close();
        myPos.close();
        myOutputStream.close();
        if (myListener != null)
        {
            // The stored close cause reaches the listener before close, so it can report why the
            // session ended.
            if ((myListener instanceof fExceptionHandler) && myCloseException != null)
            {
                ((fExceptionHandler) myListener).setException(myCloseException);
            }
            myListener.close();
        }
        // Waits up to 20 x 10 ms = 200 ms for a pushData in progress to leave, without failing if
        // it does not.
        int count = 0;
        while (inWrite && count < 20)
        {
            count++;
            try
            {
                Thread.sleep(10);
            }
            catch (InterruptedException e)
            {
                // Nothing
            }
        }
    }

    /**
     * 
     * {@inheritDoc}
     * 
     */
    @Override
    public fSubject getSubject()
    {
        if (mySubject != null) return mySubject;

        // The subject is taken from the lower driver only when none was set, and is then kept.
        mySubject = myLowerDriver.getSubject();

        return mySubject;
    }

    /**
     * 
     * {@inheritDoc}
     * 
     */
    @Override
    public boolean pushData(InputStream aInStream, fHTTPDriver aDriver, fHTTPHeader aHeaders) throws IOException
    {
        int length = aHeaders.ContentLength();
        byte[] data = aHeaders.getBuffer();
        int start = aHeaders.getEndoOfHeaderLocation();
        int end = aHeaders.getEndOfBuffer();

        myLowerDriver.setLastRead();
        // Waits up to 100 ms for an earlier push to end; if it is still writing, the session is
        // taken as stalled and closed.
        long timeout = fTimer.currentTimeMillis() + 100;
        while (inWrite && timeout > fTimer.currentTimeMillis())
        {
            fJDKHelper.park(1);
        }
        if (inWrite)
        {
            fConstants.logger.error("HTTP: Stalled in data transfer, closing connection");
            try
            {
                this.close();
            }
            catch (fException exception)
            {
                // Not important
            }
            // Returns true even after closing, as every other path here does.
            return true;
        }
        synchronized (this)
        {
            try
            {
                if (isClosed)
                {
                    fConstants.logger.error("HTTP: Partial data pushed as connection was closed");
                    return true;
                }
                inWrite = true;
                notifyCount = 0;
                if (aHeaders.isChunkedInput())
                {
                    pushDataChunked(aInStream, data, start, end);
                }
                else
                {
                    pushDataNormal(aInStream, length, data, start, end);
                }

                // If none of the push helpers told the listener, it is told once here, so each
                // push gives at least one notice.
                if (notifyCount == 0)
                {
                    if (myListener != null) myListener.dataReady();
                }
            }
            finally
            {
                // Cleared even when a push throws, so close and later pushes do not wait on a
                // stale flag.
                inWrite = false;
            }
            return true;
        }
    }

    /**
     * Pushes chunked body data, first from the header buffer and then from the stream.
     * 
     * @param aInStream the stream to read further chunks from
     * @param aBuffer the buffer holding the header and the start of the body
     * @param aStart the start of the body in the buffer
     * @param aEnd the end of the data in the buffer
     * @throws IOException if the chunked body cannot be read or pushed
     */
    private synchronized void pushDataChunked(InputStream aInStream, byte[] aBuffer, int aStart, int aEnd) throws IOException
    {
        // Clears digits left by an earlier body so a short length cannot pick up old characters.
        for (int i = 0; i < myLengthBuffer.length; i++)
        {
            myLengthBuffer[i] = 0;
        }
        myLengthBufferIdx = 0;
        int next = 0;

        boolean lastChunk = false;
        // The body bytes already in the header buffer are read first, so chunk lines found there
        // are handled like those that follow on the stream.
        InputStream in = new SequenceInputStream(new ByteArrayInputStream(aBuffer, aStart, aEnd - aStart), aInStream);
        try
        {
            // Chunk lengths and bodies are read until the empty line after the last chunk.
            while (next != -1)
            {
                next = in.read();
                if (next != -1)
                {
                    if (findLen((byte) next))
                    {
                        in.read(); // Skip the line feed
                        if (myLengthBufferIdx == 0 || lastChunk)
                        {
                            // An empty line ends a chunk's data, or the body after the last chunk;
                            // other lines after the last chunk are trailers.
                            if (lastChunk && myLengthBufferIdx == 0) break;
                            myLengthBufferIdx = 0;
                            continue;
                        }
                        int len = parseChunkLength(myLengthBufferIdx);
                        // Passing aEnd as both start and end leaves no buffer data, so the whole
                        // chunk comes from the stream.
                        pushDataNormal(in, len, null, aEnd, aEnd);
                        // Resets the digit count for the next chunk line.
                        myLengthBufferIdx = 0;
                        lastChunk = (len == 0);
                    }
                }
            }
        }
        catch (Throwable t)
        {
            // Any parse or read failure ends the chunked transfer and is passed on to the caller
            if (t instanceof IOException) throw (IOException) t;
            throw new IOException("Chunked transfer failed", t);
        }
    }

    /**
     * Collects chunk length characters until a carriage return is seen.
     * 
     * @param aByte the next byte
     * @return true when the carriage return ending the length was found
     */
    private boolean findLen(byte aByte)
    {
        // The CR itself is not stored; any other byte, line feeds included, is kept as a digit.
        if (aByte == sReturn) return true;
        if (myLengthBufferIdx < 0 || myLengthBufferIdx >= myLengthBuffer.length)
        {
            throw new NumberFormatException("Chunk length too long");
        }
        myLengthBuffer[myLengthBufferIdx] = aByte;
        myLengthBufferIdx++;
        return false;
    }

    /**
     * Parses the collected chunk length characters as a hexadecimal value.
     * 
     * @param aCount the number of characters to parse
     * @return the chunk length
     */
    private int parseChunkLength(int aCount)
    {
        // Parsed as base 16, so the digits "1A" give a length of 26.
        int len = Integer.parseInt(fStringByteConverter.convert(myLengthBuffer, 0, aCount), 16);
        if (len < 0)
        {
            throw new NumberFormatException("Invalid chunk length");
        }
        return len;
    }

    /**
     * Pushes aLength bytes, first from the given buffer and then from the stream.
     * 
     * @param aInStream the stream to read the rest from
     * @param aLength the number of bytes to push
     * @param aData the buffer with the first bytes
     * @param aStart the start of the data in the buffer
     * @param aEnd the end of the data in the buffer
     * @throws IOException on read or pipe errors
     */
    private synchronized void pushDataNormal(InputStream aInStream, int aLength, byte[] aData, int aStart, int aEnd) throws IOException
    {
        int totalLength = aLength;
        int bytesToRead = (aEnd - aStart);
        boolean wasEmpty = false;
        // The buffer may hold more than this chunk, so at most aLength bytes are taken from it.
        if (aLength < bytesToRead) bytesToRead = aLength; // possible multiple
                                                          // chunks

        if (aStart < aEnd)
        {
            // An empty pipe means the reader may be idle, so the notifying write is used;
            // otherwise the listener is told before the write.
            if (myPis.available() == 0)
            {
                pushAllWithNotify(aData, aStart, bytesToRead);
                wasEmpty = true;
            }
            else
            {
                if (myListener != null)
                {
                    myListener.dataReady();
                    notifyCount++;
                }
                pushAll(aData, aStart, bytesToRead);
            }
        }
        int pushedLength = bytesToRead;
        aLength -= bytesToRead;
        // When the buffer held the whole body, no stream read is needed.
        if (aLength == 0)
        {
            myPos.flush();
            if (!wasEmpty)
            {
                if (myListener != null)
                {
                    myListener.dataReady();
                    notifyCount++;
                }
            }
            return;
        }
        else
        {
            int emptyAttempts = 0;
            while (aLength != 0)
            {
                // Each read asks for no more than the remaining length, so bytes after this body
                // stay in the stream.
                if (aLength < bufSize)
                {
                    bytesToRead = aInStream.read(myBuffer, 0, aLength);
                }
                else
                {
                    bytesToRead = aInStream.read(myBuffer, 0, bufSize);
                }
                if (bytesToRead == 0)
                {
                    emptyAttempts++;
                    // After more than 100 reads in a row return zero, this is handled as end of
                    // stream.
                    if (emptyAttempts > 100)
                    {
                        fConstants.logger.error("HTTP: Unable to read data from stream");
                        bytesToRead = -1;
                    }
                }
                if (bytesToRead != -1)
                {
                    aLength -= bytesToRead;
                    if (bytesToRead > 0) emptyAttempts = 0;
                    pushedLength += bytesToRead;
                    // Trims the last read so the total pushed never exceeds the declared length.
                    if (pushedLength >= totalLength)
                    {
                        int tmp = bytesToRead - (pushedLength - totalLength);
                        bytesToRead = tmp;
                    }
                    pushAllWithNotify(myBuffer, 0, bytesToRead);
                }
                else
                {
                    // End of stream before the full length arrives closes the session; if close
                    // throws, the loop goes on.
                    if (pushedLength != totalLength)
                    {
                        // stream end before we finished
                        fConstants.logger.error("HTTP: Partial data received before connection closed");
                        try
                        {
                            this.close();
                            return;
                        }
                        catch (Exception e)
                        {
                            // Not important
                        }
                    }
                }
            }
        }
    }

    /**
     * Writes the data to the pipe and flushes it.
     * 
     * @param aData the data
     * @param aStart the start offset
     * @param aLength the number of bytes
     * @throws IOException on pipe errors
     */
    private void pushAll(byte[] aData, int aStart, int aLength) throws IOException
    {
        myPos.write(aData, aStart, aLength);
        myPos.flush();
    }

    /**
     * Writes the data to the pipe and notifies the listener.
     * 
     * @param aData the data
     * @param aStart the start offset
     * @param aLength the number of bytes
     * @throws IOException on pipe errors
     */
    private void pushAllWithNotify(byte[] aData, int aStart, int aLength) throws IOException
    {
        // For more than 10 bytes, the first 10 are written and the listener told before the rest,
        // so the reader can start while the remaining bytes go into the pipe.
        if (aLength > 10)
        {
            pushAll(aData, aStart, 10);
            aStart += 10;
            aLength -= 10;
            if (myListener != null)
            {
                myListener.dataReady();
                notifyCount++;
            }
            pushAll(aData, aStart, aLength);
        }
        else
        {
            pushAll(aData, aStart, aLength);
            if (myListener != null)
            {
                myListener.dataReady();
                notifyCount++;
            }
        }
    }

    /**
     * 
     * {@inheritDoc}
     * 
     */
    @Override
    public long getKey()
    {
        return myKey;
    }

    /**
     * 
     * {@inheritDoc}
     * 
     */
    @Override
    public byte[] getCookieAsBytes()
    {
        return myCookie;
    }

    /**
     * Gets the creation time for this session
     * 
     * @return the creation time
     */
    public long getCreationTime()
    {
        return myCreationTime;
    }

    public void setException(Throwable aCloseException)
    {
        myCloseException = aCloseException;
    }

    public Throwable getException()
    {
        return myCloseException;
    }

    /**
     * The async listener fHTTPDSession uses to know when it should close.
     */
    public class AsyncListener implements fAsyncReadListener
    {
        AsyncListener()
        {

        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void dataReady() throws IOException
        {
            try
            {
                // Used only as a probe: an IOException here means the connection is broken, and
                // the session is closed with that cause.
                myLowerDriver.getInputStream().available();
            }
            catch (IOException e)
            {
                setException(e);
                close();
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void close()
        {
            try
            {
                // Close errors are logged, not thrown, because this is called from the lower
                // driver's notice.
                fHTTPDSession.this.close();
            }
            catch (Exception e)
            {
                fConstants.logger.warn(e);
            }
        }

    }
}
