package com.zalvavio.foundation.drivers.http;

import com.zalvavio.foundation.drivers.fConnectionDetails;
import com.zalvavio.foundation.drivers.fDriver;
import com.zalvavio.foundation.fConstants;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Based on the specification of WebSocket Version 13. all frames sent from a client are masked "The masking does not affect the length of the "Payload data". To convert masked data into unmasked data, or vice versa, the following algorithm is applied.
 * The same algorithm applies regardless of the direction of the translation, e.g., the same steps are applied to mask the data as to unmask the data"
 *
 * The fWebSocketProtocol object passed is needed for handling the Close and Ping frames as they only can arrive in between a multi-frame event. Nor close neither
 * ping handlers are actually implemented.
 *
 *
 */
public class fWebSocketInputStream extends InputStream
{
    /* Single Byte Framing Bit and OpCode Masks */
    private static final byte OP_CODE_CLOSE_VALUE = 0x08;

    private static final byte OP_CODE_PING_VALUE = 0x09;

    private static final byte OP_CODE_PONG_VALUE = 0x0A;

    /* Single Byte Masks, excluding length */
    private static final byte PAYLOAD_LENGTH_MASK = 0x7F;

    private final InputStream myInputStream;

    // The masking key
    private final byte myMaskingKey[];
    /**
     * Position within the 4-byte mask. It carries over between reads, so a payload read in several
     * pieces keeps XORing with key[i % 4] for payload byte i.
     */
    private int myMaskingKeyIdx;

    /**
     * Payload bytes of the current event not yet handed out. For a fragmented event this is the
     * sum of all fragment lengths.
     */
    private long myAvailable;
    private final fWebSocketProtocol myProtocolHandler;

    private boolean isClosed = false;
    // Buffering only happens when receiving multi-frame events. The fragments are appended to the frameBuffer list.
    // See the buffering logic in readWebSocketHeader()
    private List<byte[]> frameBuffer = null; // buffer to hold all fragmented frames, if there are any
    /**
     * Fragment index and offset within it for reads from frameBuffer. Both reset to 0 when the
     * last fragment is consumed.
     */
    private int readFrameIndex = 0;
    private int readFramePos = 0;

    /**
     * 0 or negative means no limit on event size.
     */
    private int maxBufferSize;

    public fWebSocketInputStream(InputStream aInputStream, fWebSocketProtocol aProtcolHandler)
    {
        myInputStream = aInputStream;
        myAvailable = 0;
        myProtocolHandler = aProtcolHandler;
        myMaskingKey = new byte[4];
        // 4 bytes for mask
    }

    @Override
    public synchronized int read() throws IOException
    {
        // The count is decremented before reading, so an end of stream here still uses up one unit
        // of myAvailable.
        if (myAvailable > 0)
        {
            myAvailable--;
            // read from the buffered fragments, if any
            if (frameBuffer != null)
            {
                return readFrameBuffer();
            }
            int next = myInputStream.read();
            // only apply the masking key if the read retrieve one valid byte
            if (next != -1)
            {
                // Unmasking is an XOR with the key byte at the current position. Unmasked frames
                // use an all-zero key.
                next = ((next & 0xFF) ^ (myMaskingKey[myMaskingKeyIdx % 4] & 0xFF));
                myMaskingKeyIdx++;
            }
            return next;
        }
        return 0; // Keep in line with the existing behaviour (better return -1)
    }

    /**
     * Reads up to length number of bytes from the buffered data stream.
     * 
     * @param buffer
     *            The byte array
     * @param offset
     *            The start offset within the byte array
     * @param length
     *            The number of bytes required to be read
     * @return The number of bytes read
     * @throws IOException
     */
    @Override
    public synchronized int read(final byte[] buffer, final int offset, final int length) throws IOException
    {
        // A new frame header is parsed only once the previous payload is fully consumed.
        if (myAvailable == 0)
        {
            readFromUnderlyingStream();
            // Keep in line with the existing behaviour (read must always return 0 if no data is available, better to return -1)
            if (myAvailable == 0)
            {
                return 0;
            }
        }
        int deltaRead = 0;
        if (frameBuffer != null)
        {

            deltaRead = readFrameBuffer(buffer, offset, length);
        }
        else
        {
            // Capped at myAvailable so a read from the socket never runs into the next frame
            // header.
            deltaRead = readInternalStream(buffer, offset, (int) Math.min(length, myAvailable));
        }
        myAvailable -= deltaRead;
        return deltaRead;
    }

    @Override
    public void close() throws IOException
    {
        isClosed = true;
        super.close();
    }

    /**
     * reads the header of the web socket frame
     */
    protected void readWebSocketHeader() throws IOException
    {
        int firstByte = myInputStream.read();
        if (firstByte == -1)
        {
            throw new IOException("Stream has been closed");
        }
        // Bit 7 of the first byte is FIN and the low 4 bits are the opcode. For example, 0x81 is a
        // final text frame and 0x01 is a first fragment.
        boolean isFinal = ((firstByte & 0b10000000) == 0b10000000) ? true : false;
        int opCode = firstByte & 0b00001111;
        long length;

        if (opCode == OP_CODE_CLOSE_VALUE)
        {
            myProtocolHandler.closeReceived();
            handleInterleavedControlFrame(opCode);
            return;
        }

        // Control frames are skipped without touching myAvailable or the masking state of a data
        // frame in progress.
        if (opCode == OP_CODE_PING_VALUE)
        {
            myProtocolHandler.pingReceived();
            handleInterleavedControlFrame(opCode);
            return;
        }

        if (opCode == OP_CODE_PONG_VALUE)
        {
            myProtocolHandler.pongReceived();
            handleInterleavedControlFrame(opCode);
            return;
        }

        // Second byte
        final int secondByte = myInputStream.read();
        // Bit 7 is the mask flag and the low 7 bits are the length. 0xFE means masked with 126, so
        // two more bytes follow.
        final boolean isMasked = (secondByte & 128) > 0;

        length = secondByte & PAYLOAD_LENGTH_MASK;

        // Example: the bytes 0x01 0x00 give a length of 256.
        if (length == 126)
        {
            // Extract the next 2 bytes to make the actual length
            length = ((myInputStream.read() & 0xFF) << 8) + (myInputStream.read() & 0xFF);
        }
        else if (length == 127)
        {
            // The eight bytes are read big-endian. A set top bit makes length negative, which both
            // checks below let through.
            length = ((myInputStream.read() & 0xFFL) << 56) + ((myInputStream.read() & 0xFFL) << 48) + ((myInputStream.read() & 0xFFL) << 40) + ((myInputStream.read() & 0xFFL) << 32) + ((myInputStream.read() & 0xFFL) << 24) + ((myInputStream.read() & 0xFFL) << 16) + ((myInputStream.read() & 0xFFL) << 8) + (myInputStream.read() & 0xFFL);
        }
        // Because myAvailable accumulates across fragments, the size limit below applies to the
        // whole event and not to one frame.
        myAvailable += length;

        // Throw an error if we're trying to read an event greater greater than the max specified limit
        if (maxBufferSize > 0 && myAvailable > maxBufferSize)
        {
            fConstants.logger.error(new StringBuilder("IO : Input exceeded input buffer size").toString());
            throw new IOException(new StringBuilder("IO : Input exceeded input buffer size").toString());
        }

        // Frames are buffered into byte arrays and cast to int, so each frame must fit in an int.
        if (length > Integer.MAX_VALUE)
        {
            throw new IOException("IO : Cannot handle event of size " + length + " bytes.");
        }

        int nextFrameSize = (int) length;

        // Read the masking key
        if (isMasked)
        {
            // The mask is four bytes. readFully blocks until all four have arrived or throws
            // EOFException.
            new DataInputStream(myInputStream).readFully(myMaskingKey);
        }
        else
        {
            // reset myMaskingKey (overwritten data from previous frames)
            myMaskingKey[0] = myMaskingKey[1] = myMaskingKey[2] = myMaskingKey[3] = (byte) 0;
        }
        // Every frame starts unmasking at key byte 0.
        myMaskingKeyIdx = 0;
        // if the stream has been closed, available is set to zero.
        if (isClosed)
        {
            // After close the count is zeroed, but the payload below is still read off the wire.
            myAvailable = 0;
        }

        // deal with buffering algorithm
        if (isFinal)
        {
            // no continuation frame, this is the last one of a multi-buffer or the only one of a single-frame event
            if (opCode > 0)
            {
                // don't enqueue for single-buffer events, the payload is read straight from the underlying stream
                if (fConnectionDetails.sEnableConnectionDebug)
                {
                    fDriver.log(new StringBuilder("WebSocketInput stream ").append(this.hashCode()).append(" received single-frame event, size: ").append(length).toString());
                }

            }
            else
            {
                // opCode is 0 here, final frame
                if (fConnectionDetails.sEnableConnectionDebug)
                {
                    fDriver.log(new StringBuilder("WebSocketInput stream ").append(this.hashCode()).append(" received final frame index: ").append(frameBuffer.size()).append(", size: ").append(length).toString());
                }
                // Final continuation frame (opcode 0). It is appended to the event started by an
                // earlier non-final frame.
                readFrameToBuffer(nextFrameSize);
            }
        }
        else
        {
            // this is not a final frame
            // check if this is the first frame on a multi-frame event if not, append to the buffer list
            if (opCode > 0)
            {
                // create a new array for the frame pool
                frameBuffer = new ArrayList<byte[]>();
            }
            if (fConnectionDetails.sEnableConnectionDebug)
            {
                fDriver.log(new StringBuilder("WebSocketInput stream ").append(this.hashCode()).append(" received fragmented frame index: ").append(frameBuffer.size()).append(", size: ").append(length).toString());
            }
            // Fragments are read one after another in a recursive loop until the final one, so a
            // fragmented event is fully buffered before any byte is returned.
            readFrameToBuffer(nextFrameSize);
            readWebSocketHeader();
        }
    }

    /**
     * Reads data from the underlying stream
     * 
     * @throws IOException
     */
    public synchronized void readFromUnderlyingStream() throws IOException
    {
        // Keep in line with the previous behaviour (read interface enforces that)
        if (myAvailable == 0 && myInputStream.available() > 0)
        {
            // Parses only when the current payload is used up and the socket has bytes waiting.
            // Parsing a fragmented event may block until its final fragment arrives.
            readWebSocketHeader();
            // for safety, notify threads waiting in read
            notify();
        }
    }

    @Override
    public synchronized int available() throws IOException
    {
        // Can parse a new frame header as a side effect. The long count is cast to int here.
        readFromUnderlyingStream();
        return (int) myAvailable;
    }

    //------------------ private methods ---------------------------------

    private void handleInterleavedControlFrame(int aOpCode) throws IOException
    {
        // consume the rest of the control frame: length byte, optional masking key and payload
        final int aSecondByte = myInputStream.read();
        // The skip is the 7-bit payload length plus 4 if masked. For example, 0x85 (masked, 5
        // bytes) skips 9 bytes.
        final int aSkip = (aSecondByte & PAYLOAD_LENGTH_MASK) + (((aSecondByte & 128) > 0) ? 4 : 0);
        for (int k = 0; k < aSkip; k++)
        {
            myInputStream.read();
        }
        // The next header is read only while a fragmented event is open. Otherwise control returns
        // and the control frame yields no data.
        if (frameBuffer != null && frameBuffer.size() > 0)
        {
            if (fConnectionDetails.sEnableConnectionDebug)
            {
                fDriver.log(new StringBuilder("WebSocketInput stream ").append(this.hashCode()).append(" received a control frame with opcode ").append(aOpCode).append(" in between a multi-fragment event.").toString());
            }
            // proceed.
            readWebSocketHeader();
        }
    }

    private void readFrameToBuffer(int aFrameLength) throws IOException
    {
        // read the available bytes, masking them.
        byte[] frame = new byte[aFrameLength];
        readInternalStream(frame, 0, aFrameLength);
        // enqueue the byte array
        frameBuffer.add(frame);
    }

    private int readInternalStream(final byte[] theBuffer, final int theOffset, final int theLength) throws IOException
    {
        int aLen = 0;
        // Loops until the whole range is filled, so a short socket read never leaves bytes
        // unmasked.
        while (aLen != theLength)
        {
            int aRead = myInputStream.read(theBuffer, theOffset + aLen, theLength - aLen);
            if (aRead == -1)
            {
                return -1;
            }
            aLen += aRead;
        }
        // mask the bytes.
        int i = 0;
        // Unmasks four bytes at a time. The key offsets stay relative to myMaskingKeyIdx, so any
        // starting phase of the key works.
        for (; i < theLength - 3; i += 4)
        {
            theBuffer[theOffset + i] = (byte) (theBuffer[theOffset + i] ^ myMaskingKey[myMaskingKeyIdx % 4]);
            theBuffer[theOffset + i + 1] = (byte) (theBuffer[theOffset + i + 1] ^ myMaskingKey[(myMaskingKeyIdx + 1) % 4]);
            theBuffer[theOffset + i + 2] = (byte) (theBuffer[theOffset + i + 2] ^ myMaskingKey[(myMaskingKeyIdx + 2) % 4]);
            theBuffer[theOffset + i + 3] = (byte) (theBuffer[theOffset + i + 3] ^ myMaskingKey[(myMaskingKeyIdx + 3) % 4]);
            myMaskingKeyIdx = myMaskingKeyIdx + 4;
        }
        // Deliberate fall-through covers the 1 to 3 leftover bytes. For length 6, the loop does
        // bytes 0-3, case 2 does bytes 4-5, and the index advances by 2.
        switch (theLength - i)
        {
            case 3:
                theBuffer[theOffset + i + 2] = (byte) (theBuffer[theOffset + i + 2] ^ myMaskingKey[(myMaskingKeyIdx + 2) % 4]);
            case 2:
                theBuffer[theOffset + i + 1] = (byte) (theBuffer[theOffset + i + 1] ^ myMaskingKey[(myMaskingKeyIdx + 1) % 4]);
            case 1:
                theBuffer[theOffset + i] = (byte) (theBuffer[theOffset + i] ^ myMaskingKey[myMaskingKeyIdx % 4]);
            default:
                break;
        }
        myMaskingKeyIdx = myMaskingKeyIdx + (theLength - i);
        return aLen;
    }

    private int readFrameBuffer(byte[] b, int off, int len) throws EOFException
    {
        if ((off < 0) || (len < 0) || (len > b.length - off))
        {
            throw new IndexOutOfBoundsException();
        }
        if (frameBuffer == null || frameBuffer.size() == 0)
        {
            throw new EOFException("End of frame buffer reached.");
        }

        byte frame[];
        int frameRem, cnt = 0;

        // process currently existing bytes.
        frame = frameBuffer.get(readFrameIndex);

        frameRem = frame.length - readFramePos;
        // A request that exactly ends a fragment takes the branch below, moving to the next
        // fragment before returning.
        cnt = Math.min(len, frameRem);

        System.arraycopy(frame, readFramePos, b, off, cnt);
        // fewer bytes requested than remaining in the current frame
        if (len < frameRem)
        {
            readFramePos += len;
            return cnt;
        }
        // If more was requested than this fragment holds, the rest comes from the following
        // fragments by recursion, so one call can span fragments.
        readFrameIndex++;
        readFramePos = 0;

        // Finish the buffer reading
        if (readFrameIndex == frameBuffer.size())
        {
            // Once the last fragment is drained, frameBuffer becomes null and later reads go back
            // to the socket.
            readFrameIndex = 0;
            frameBuffer = null;
            return cnt;
        }

        // rest of bytes in next frames.
        cnt += readFrameBuffer(b, off + cnt, len - cnt);
        return cnt;
    }

    private int readFrameBuffer() throws EOFException
    {
        if (frameBuffer == null || frameBuffer.size() == 0)
        {
            throw new EOFException("End of frame buffer reached.");
        }

        byte frame[] = frameBuffer.get(readFrameIndex);
        byte ret = frame[readFramePos];
        readFramePos++;

        if (readFramePos == frame.length)
        {
            readFramePos = 0;
            readFrameIndex++;
            if (readFrameIndex == frameBuffer.size())
            {
                // last byte of the last fragment: release the buffer and still return the byte
                readFrameIndex = 0;
                frameBuffer = null;
            }
        }
        // Masked to 0-255 so a byte of 0xFF is not mistaken for end of stream (-1).
        return ret & 0xFF;
    }

    //------------------ getters/setters ---------------------------------

    public void setMaxBufferSize(int maxBufferSize)
    {
        // This is compared with the summed length of an event. It is checked as each frame header
        // is parsed.
        this.maxBufferSize = maxBufferSize;
    }

}
