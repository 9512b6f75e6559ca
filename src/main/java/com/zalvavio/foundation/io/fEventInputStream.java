package com.zalvavio.foundation.io;

import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.memory.fMemoryExceptionHandler;
import com.zalvavio.foundation.memory.fMemoryManager;
import com.zalvavio.foundation.utils.fStringByteConverter;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * This is an SKYWALKER socket input stream.<br>
 * It is used to achieve receipt of SKYWALKER event objects over a network as well as general object IO<br>
 * By having a common IO object for object receipt we can minimize the code required to process objects <br>
 * 
 * 
 */
public class fEventInputStream extends InputStream 
{
	/**
	 * Shared empty array handed back by readByteArray for every zero or negative length, so all
	 * such callers receive the same instance.
	 */
	protected final byte[] myZeroByte = new byte[0];
	/**
	 * One-byte scratch shared by readBoolean, readByte and readBinary, so reads on one instance
	 * must not overlap.
	 */
	private final byte[] myTmpBinary = new byte[1];
	//We want the 8 byte max
	static protected fMemoryManager myMemoryManager = fMemoryManager.getInstance();
	/**
	 * Eight bytes is enough for the widest native value (a long). This buffer also stages
	 * compressed encodings in rollback(int), and close() hands it back to the memory manager.
	 */
	protected final byte[] myTempBuf;
	private long myByteCount;
	/**
	 * True means every read blocks until the requested count arrives or end of stream is hit.
	 */
	private boolean readFullBuffer = true;
	private fBaseEventFactory myFactory;
	private final InputStream myInputStream;
	protected int myMaxBufferSize;
	protected fMemoryExceptionHandler myMemoryHandler;
	private final boolean canCompressBinary;
	private Object myContext;
	/**
	 * Pushed-back bytes, served before the underlying stream. Null means nothing is pushed back.
	 */
	private byte[] myRollbackByte = null;

	/**
	 * Constructs an EventInput stream with a max buffer size of 10000 bytes, without an input stream
	 * 
	 */
	public fEventInputStream() 
	{
		this(null, 10000, false);
	}

	/**
	 * Constructs an EventInput stream with a max buffer size of 10000 bytes and the stream does NOT
	 * support binary compression
	 * 
	 * @param aIn input stream to pull the data from
	 */
	public fEventInputStream(InputStream aIn) {
		this(aIn, 10000, false);
	}

	/**
	 * Constructs an EventInput stream with a max buffer size of "aMaxBufferSize" bytes and the stream
	 * does NOT support binary compression
	 * 
	 * @param aIn input stream to pull the data from
	 * @param aMaxBufferSize max size we will allocate to we read objects of unknown size
	 */
	public fEventInputStream(InputStream aIn, int aMaxBufferSize) {
		this(aIn, aMaxBufferSize, false);
	}

	/**
	 * No factory is set here, so readEvent throws until setFactory is called.
	 */
	public fEventInputStream(InputStream aIn, int aMaxBufferSize, final boolean canCompressBinary) {
		myInputStream = aIn;
		myFactory = null;
		this.canCompressBinary = canCompressBinary;
		myMemoryHandler = null;
		myTempBuf = myMemoryManager.allocateBuffer(8);
		setMaxBufferSize(aMaxBufferSize);
	}

	/**
	 * Constructs an EventInput stream with a max buffer size of 10000000 bytes; binary compression
	 * is taken from the factory
	 * 
	 * @param aIn input stream to pull the data from
	 * @param aFactory factory to read fBaseEvent's with
	 */
	public fEventInputStream(InputStream aIn, fBaseEventFactory aFactory) {
		// The 10000000 cap limits readComplete, readString, readByteArray and readLongArray.
		this(aIn, aFactory, 10000000);
	}

	public fEventInputStream(InputStream aIn, fBaseEventFactory aFactory, boolean aCompressionEnabledFlag) {
		myInputStream = aIn;
		myFactory = aFactory;
		this.canCompressBinary = aCompressionEnabledFlag;
		myMemoryHandler = null;
		myTempBuf = myMemoryManager.allocateBuffer(8);
		setMaxBufferSize(10000000);
	}

	/*
	 * Binary compression is determined by the factory's enableCompression() method
	 */
	public fEventInputStream(InputStream aIn, fBaseEventFactory aFactory, int aMaxBufferSize) {
		myInputStream = aIn;
		myFactory = aFactory;
		// aFactory must be non-null because enableCompression() is called on it.
		this.canCompressBinary = aFactory.enableCompression();
		myMemoryHandler = null;
		myTempBuf = myMemoryManager.allocateBuffer(8);
		setMaxBufferSize(aMaxBufferSize);
	}

	public Object getContext()
	{
		return myContext;
	}

	public void setContext(Object anObject)
	{
		myContext = anObject;
	}

	public InputStream getPrimitiveInputStream() {
		return myInputStream;
	}

	public void setMemoryExceptionHandler(fMemoryExceptionHandler anHandler){
		myMemoryHandler = anHandler;
	}

	/**
	 * Zero or a negative value turns off every size check, since each check requires
	 * myMaxBufferSize > 0.
	 */
	public void setMaxBufferSize(int aCount){
		myMaxBufferSize = aCount;
	}

	public boolean isReadFullBuffer() {
		return readFullBuffer;
	}

	/**
	 * With false, readComplete makes a single read, and read()/read(byte[]) return pushed-back
	 * bytes first and may return fewer bytes than asked.
	 */
	public void setReadFullBuffer(boolean aFlag){
		readFullBuffer = aFlag;
	}

	public boolean isCanCompressBinary()
	{
		return canCompressBinary;
	}

	@Override
	public int available() throws IOException 
	{
		// Pushed-back bytes count as available even though the underlying stream has not seen
		// them.
		return (myRollbackByte == null ? 0 : myRollbackByte.length) +  myInputStream.available();
	}

	@Override
	public void close() {
		try {
			if(myInputStream != null) {
				myInputStream.close();
			}
		} catch(Exception e) {
			fConstants.logger.debug("Failed to close InputStream=" + myInputStream + " - " + e);
		}
		// The temp buffer is returned to the manager, so this instance must not read numbers after
		// close.
		myMemoryManager.release(myTempBuf);
	}

	/**
	 * reads a boolean from the stream
	 * 
	 * @return boolean read from the stream
	 * @exception IOException if there is a problem reading from the stream
	 */
	public boolean readBoolean() throws IOException 
	{
		// Any byte value other than 1 reads as false.
		readComplete(myTmpBinary, 1);
		if(myTmpBinary[0]==1) 
		{
			return true;
		}
		return false;
	}

	/**
	 * reads a byte from the stream
	 * 
	 * @return byte read from the stream
	 * @exception IOException if there is a problem reading from the stream
	 */
	public byte readByte() throws IOException 
	{
		readComplete(myTmpBinary, 1);
		return myTmpBinary[0];
	}

	/**
	 * reads up to aLen2 bytes into aBuff starting at offset aLen
	 * @param aBuff
	 * @param aLen
	 * @param aLen2
	 * @return int amount read
	 * @throws IOException if there is a problem reading/writing to the buffers
	 */
	public int read(byte[] aBuff, int aLen, int aLen2) throws IOException 
	{
		byte[] tmp = new byte[aLen2];
		// In full-buffer mode this blocks for all aLen2 bytes. End of stream is reported as an
		// IOException instead of -1.
		aLen2 = read(tmp);
		if(aLen2<0) {
			throw new IOException("Stream closed");
		}
		System.arraycopy(tmp, 0, aBuff, aLen, aLen2);
		return aLen2;
	}

	/**
	 * reads a single byte, taking rolled back data first
	 * 
	 * @return int byte read from the stream
	 * @throws IOException
	 */
	public int read() throws IOException 
	{
		if(readFullBuffer)
		{
			// The byte is returned unsigned, 0..255, as InputStream.read requires.
			return readByte() & 0xFF;
		}
		int ret = -1;
		if(myRollbackByte != null)
		{
			ret = myRollbackByte[0] & 0xFF;
			if(myRollbackByte.length>1)
			{
				// Keep the remaining pushed-back bytes in order, minus the one just returned.
				byte[] tmp = new byte[myRollbackByte.length-1];
				System.arraycopy(myRollbackByte,1,tmp,0,tmp.length);
				myRollbackByte = tmp;
			}
			else
			{
				myRollbackByte = null;
			}
		}
		else
		{
			ret = myInputStream.read();
		}
		return ret;
	}

	/**
	 * reads a int from the stream
	 * 
	 * @return int read from the stream
	 * @exception IOException if there is a problem reading from the stream
	 *             
	 */
	public int readInt() throws IOException 
	{
		// Both ends must agree on compression: compressed values are variable length, native ints
		// are always 4 bytes.
		if(canCompressBinary) 
		{
			return (int)readBinary();
		} 
		return (int)readNative(4);
	}

	/**
	 * reads a short from the stream
	 * 
	 * @return short read from the stream
	 * @exception IOException if there is a problem reading from the stream
	 */
	public short readShort() throws IOException 
	{
		if(canCompressBinary) 
		{
			return (short)readBinary();
		} 
		else 
		{
			return (short)readNative(2);
		}
	}

	/**
	 * reads a long from the stream
	 * 
	 * @return long read from the stream
	 * @exception IOException if there is a problem reading from the stream
	 */
	public long readLong() throws IOException 
	{
		if(canCompressBinary) 
		{
			return (long)readBinary();
		}
		return (long)readNative(8);
	}

	/**
	 * reads a float
	 * 
	 * @return float
	 * @exception IOException if there is a problem reading from the stream
	 */
	public float readFloat() throws IOException 
	{
		if(canCompressBinary) 
		{
			// A float travels as its int bit pattern, so NaN payloads and -0.0 survive.
			return Float.intBitsToFloat((int)readBinary());
		}
		return Float.intBitsToFloat((int)readNative(4));
	}

	/**
	 * reads a double from the stream
	 * 
	 * @return double
	 * @exception IOException if there is a problem reading from the stream
	 */
	public double readDouble() throws IOException 
	{
		if(canCompressBinary) 
		{
			return Double.longBitsToDouble((long)readBinary());
		}
		return Double.longBitsToDouble((long)readNative(8));
	}

	public void rollback(byte aByte)
	{
		byte[] abyte=new byte[1];
		abyte[0]=aByte;
		rollback(abyte,0,abyte.length);
	}

	public void rollback(byte[] aByte)
	{
		rollback(aByte,0,aByte.length);
	}

	/**
	 * New bytes go in front of those already pushed back, so they are read first. For example,
	 * pushed [3,4] followed by rollback([1,2]) reads back 1,2,3,4.
	 */
	public void rollback(byte[] aByte, int aStart, int aLen)
	{
		if(myRollbackByte == null)
		{
			myRollbackByte = new byte[aLen];
			System.arraycopy(aByte, aStart, myRollbackByte, 0, aLen);
		}
		else
		{
			byte[] tmp = new byte[myRollbackByte.length + aLen];
			System.arraycopy(aByte, aStart, tmp, 0, aLen);
			System.arraycopy(myRollbackByte, 0, tmp, aLen, myRollbackByte.length);
			myRollbackByte = tmp;
		}
	}

	/**
	 * The value is encoded the same way readInt decodes it, so the next readInt returns aVal.
	 */
	public void rollback(int aVal)
	{
		byte[] data;
		if(isCanCompressBinary()) {
			final int len = fEventStreamConstants.encodeCompressed(aVal, myTempBuf);
			data = new byte[len];
			// Copied out because myTempBuf is reused by the next readNative.
			System.arraycopy(myTempBuf, 0, data, 0, len);
		} else {
			data = new byte[4];
			fEventStreamConstants.encodeNative(aVal, 4, data);
		}
		rollback(data);
	}
	
	/**
	 * Read a string from the stream
	 * @return String read from the stream
	 * @throws IOException
	 */
	public String readString() throws IOException
	{
		byte[] bytes = null;
		int len = readInt();
		String str ;
		// The length is checked before allocating, so a corrupt length cannot force a huge buffer.
		// Negative lengths pass this check and fall through to the empty string.
		if(myMaxBufferSize > 0 && len > myMaxBufferSize){
			fConstants.logger.error("IO : Input exceeded input buffer size");
			throw new IOException("IO : Input exceeded input buffer size");
		}

		// Writers send 0 for null, so null and "" both read back as "".
		if(len > 0){			
			bytes = myMemoryManager.allocateBuffer(len, myMemoryHandler);
			readComplete(bytes, len);
			str = fStringByteConverter.convert(bytes);
		} else {
			str = "";
		}
		return str;
	}

	/**
	 * Read a byte[] from the stream
	 * @return byte[]
	 * @throws IOException
	 */
	public byte[] readByteArray() throws IOException
	{
		byte[] bytes = null;
		int len = readInt();
		if(myMaxBufferSize > 0 && len > myMaxBufferSize){
			fConstants.logger.error("IO : Input exceeded input buffer size:" + myMaxBufferSize + " requested [" + len +"]");
			throw new IOException("IO : Input exceeded input buffer size");
		}
		// Zero or negative lengths yield the shared empty array, never null.
		if(len > 0){			
			bytes = myMemoryManager.allocateBuffer(len, myMemoryHandler);
			readComplete(bytes, len);
		} else {
			bytes = myZeroByte;
		}
		return bytes;
	}


	/**
	 * Read a fBaseEvent from the input stream
	 * @return a fBaseEvent object 
	 * @throws IOException
	 */
	public fBaseEvent readEvent() throws IOException
	{
		if(myFactory != null)
		{
			return myFactory.read(this);
		}
		throw new IOException("No factory to load fExternalable classes");
	}

	/**
	 * reads from the stream
	 * 
	 * @exception IOException if there is a problem reading from the stream
	 */
	public int read(byte[] aBuff) throws IOException 
	{
		if(readFullBuffer)
		{
			readComplete(aBuff, aBuff.length);
			return aBuff.length;
		}
		int pos = 0;
		int amtRead = aBuff.length;
		//Handle rollback data first, drain as much as possible
		if(myRollbackByte != null)
		{
			for(pos=0;pos<myRollbackByte.length;pos++)
			{
				if(pos<amtRead)
				{
					aBuff[pos] = myRollbackByte[pos];
				}
				else
				{
					break;
				}
			}
			if(pos==myRollbackByte.length)
			{
				myRollbackByte = null;
			}
			else
			{
				byte[] tmp = new byte[myRollbackByte.length-pos];
				System.arraycopy(myRollbackByte,pos,tmp,0,tmp.length);
				myRollbackByte = tmp;
			}
		}
		// If any pushed-back bytes were returned, the call stops there without touching the
		// stream. For example, 3 pushed back and a 10-byte buffer returns 3.
		if(pos!=0)
		{
			return pos;
		}
		// pos is always 0 here, so the whole buffer is offered to the stream.
		return myInputStream.read(aBuff, pos, amtRead-pos);

	}

	public long getByteCount() 
	{
		return myByteCount;
	}

	/**
	 * When reading the full buffer this will read until we have replenished the byte array passed in or error meaning we will only exit when we read the whole
	 * array, we could loop forever waiting for bytes that never arrive
	 * 
	 * @param aBuff
	 * @param aLen
	 * @throws IOException if there is a problem reading to the buffers
	 *             
	 */
	protected void readComplete(byte[] aBuff, int aLen) throws IOException 
	{
		// Every fixed-size read is capped, including lengths taken from the wire.
		if(myMaxBufferSize > 0 && aLen > myMaxBufferSize){
			throw new IOException("Exceeded maximum buffer size");
		}

		//Handle rollback data first, drain as much as possible
		int rollbackOffset = 0;
		// Pushed-back bytes fill the front of aBuff and the stream fills the rest. For example,
		// with 2 pushed back and aLen 5, bytes 0-1 come from rollback and 3 bytes are read into
		// offset 2.
		if(myRollbackByte != null)
		{
			for(rollbackOffset=0;rollbackOffset<myRollbackByte.length;rollbackOffset++)
			{
				if(rollbackOffset<aLen)
				{
					aBuff[rollbackOffset] = myRollbackByte[rollbackOffset];
				}
				else
				{
					break;
				}
			}

			if(rollbackOffset==myRollbackByte.length)
			{
				myRollbackByte = null;
			}
			else
			{
				byte[] tmp = new byte[myRollbackByte.length-rollbackOffset];
				System.arraycopy(myRollbackByte,rollbackOffset,tmp,0,tmp.length);
				myRollbackByte = tmp;
			}

		}
		int amtRead = 0;
		if(readFullBuffer)
		{
			while(rollbackOffset < aLen)
			{
				amtRead = myInputStream.read(aBuff, rollbackOffset, aLen-rollbackOffset);
				if (amtRead == -1){
					// Running out of data mid-value is an error, not a short read.
					throw new EOFException("Socket Stream reach EOF");
				}
				rollbackOffset+=amtRead;			
			}			
		} 
		else 
		{
			amtRead = myInputStream.read(aBuff, rollbackOffset, aLen-rollbackOffset);
			aLen = rollbackOffset + (amtRead < 0 ? 0 : amtRead);
		}
		// In full-buffer mode this adds the whole requested length, pushed-back bytes included.
		myByteCount+=aLen;
	}

	/**
	 * Read the native bytes from the stream
	 * @param aSize
	 * @return
	 * @throws IOException
	 */
	public long readNative(int aSize) throws IOException {
		// aSize must be at most 8, the size of myTempBuf.
		readComplete(myTempBuf, aSize);
		return fEventStreamConstants.decodeNative(aSize, myTempBuf);
	}

	/**
	 * Read binary from the stream
	 * @return binary
	 * @throws IOException
	 */
	private long readBinary() throws IOException {		
		// The decoder pulls bytes through this stream, so pushed-back bytes are honoured.
		return fEventStreamConstants.decodeCompressed(myTmpBinary, this);
	}

	public fBaseEventFactory getFactory()
	{
		return myFactory;
	}

	public void setFactory(fBaseEventFactory aFactory)
	{
		myFactory = aFactory;
	}

	/**
	 * Reads a long[] from stream
	 * @return long[]
	 * @throws IOException
	 */
	public long[] readLongArray() throws IOException {
		int len = readInt();
		// Negative lengths are rejected here, whereas readString and readByteArray treat them as
		// empty.
		if(len < 0){
			throw new IOException("IO : Invalid array length [" + len + "]");
		}
		// The cap applies to the element count, not to bytes. A count of 1000 may need up to 8000
		// bytes natively.
		if(myMaxBufferSize > 0 && len > myMaxBufferSize){
			fConstants.logger.error("IO : Input exceeded input buffer size:" + myMaxBufferSize + " requested [" + len +"]");
			throw new IOException("IO : Input exceeded input buffer size");
		}
		long[] array = new long[len];
		for (int i = 0; i < array.length; i++) {
			array[i] = readLong();
		}
		return array;
	}
}
