package com.zalvavio.foundation.io;

import com.zalvavio.foundation.base.fExternalable;
import com.zalvavio.foundation.drivers.nio.fPipedOutputStream;
import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.utils.fStringByteConverter;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 *  This is an Skywalker socket output stream.<br>
 * It is used to send Skywalker event objects over a network as well as general object IO<br>
 * By having a common IO object for object delivery we can minimize the code required to process objects <br>
 * 
 *
 */
public class fEventOutputStream extends OutputStream 
{
	private final OutputStream myOutputStream;
	private Object myContext;
	private long myByteCount;
	/**
	 * Only stored and reported; no write in this class consults it.
	 */
	private boolean myBufferCompression;
	/**
	 * Ten-byte scratch for native and compressed encodings, shared by every numeric write, so
	 * writes must not overlap.
	 */
	private final byte[] workingBuf;
	private final fBaseEventFactory myFactory;
	private final boolean canCompressBinary;
	
	/**
	 * Constructor
	 * @param anOut aStream to write the data to
	 */
	public fEventOutputStream(OutputStream anOut) {
		this(anOut, false);
	}
	/**
	 * Conctructor
	 * @param anOut aStream to write the data to
	 * @param binaryCompressionEnabled flag to enable binary compression
	 */
	public fEventOutputStream(OutputStream anOut, boolean binaryCompressionEnabled) {
		// Writes to a piped stream are buffered, so nothing reaches the pipe until flush() or
		// close().
		if(anOut instanceof fPipedOutputStream) {
			myOutputStream = new BufferedOutputStream(anOut);
		}else {
			myOutputStream = anOut;
		}
		myFactory = null;
		workingBuf = new byte[10];
		myBufferCompression = false; 
		canCompressBinary = binaryCompressionEnabled;
	}

	/**
	 * Constructor
	 * @param aStream
	 * @param aFactory an event factory to use to write the event objects with
	 */
	public fEventOutputStream(OutputStream aStream, fBaseEventFactory aFactory) {
		// aFactory must be non-null because enableCompression() is called on it.
		this(aStream, aFactory, aFactory.enableCompression());
	}

	public fEventOutputStream(OutputStream aStream, fBaseEventFactory aFactory, boolean enableBinaryCompression) {		
		if(aStream instanceof fPipedOutputStream) {
			myOutputStream = new BufferedOutputStream(aStream);
		} else {
			myOutputStream = aStream;
		}
		myFactory = aFactory;
		myBufferCompression = false; 
		workingBuf = new byte[10];
		canCompressBinary = enableBinaryCompression;
	
	}	
	
	/**
	 * Returns the context, if set prior to this method being called
	 * @return Object returns the context
	 */
	public Object getContext(){
		return myContext;
	}
	
	/**
	 * Sets the context
	 * @param anObj object to set the context with
	 */
	public void setContext(Object anObj){
		myContext = anObj;
	}
	
	/**
	 * Returns primitive OutputStream
	 * @return OutputStream
	 */
	public OutputStream getPrimitiveOutputStream() {
		return myOutputStream;
	}

	/**
	 * Checks to see if we have buffer compression enabled
	 * @return boolean
	 */
	public boolean isBufferCompressionEnabled()
	{
		return myBufferCompression;
	}

	/**
	 * check to see if binary compression is enabled
	 * @return boolean indicating this serializated stream supports binary compression
	 */
	public boolean canCompressBinary(){
		return canCompressBinary;
	}
	
	/**
	 * Sets whether or not buffer compression is enabled
	 * 
	 * @param aFlag
	 */
	public void setBufferCompression(boolean aFlag)
	{
		myBufferCompression = aFlag;
	}

	/**
	 * Writes a boolean
	 * @param aValue boolean to write
	 * @exception IOException should the write to the socket stream fail
	 */
	public void writeBoolean(boolean aValue) throws IOException {
		if(aValue){
			writeByte((byte)1);
		} else {
			writeByte((byte)0);
		}
	}

	/**
	 * Writes a byte
	 * @param aByte byte to write
	 * @exception IOException should the write to the socket stream fail
	 */
	public void writeByte(byte aByte) throws IOException {
		myOutputStream.write(aByte);
		// Counts bytes handed to the stream, whether or not they have been flushed.
		myByteCount++;
	}

	/**
	 * Writes an int
	 * @param aInt integer to write
	 * @exception IOException should the write to the socket stream fail
	 */
	public void writeInt(int aInt) throws IOException 
	{
		// Must match the reader's compression setting, or every following value is misread.
		if(canCompressBinary){
			writeBinary(aInt);
		} else {
			writeNative(aInt, 4);
		}		
	}

	/**
	 * Writes a single byte
	 * @param aByte byte to write, only the low 8 bits are used
	 * @throws IOException
	 */
	public void write(int aByte) throws IOException {
		writeByte((byte)aByte);
	}

	/**
	 * Writes a long to the output stream
	 * @param aLong long to write
	 * @exception IOException should the write to the socket stream fail
	 */
	public void writeLong(long aLong) throws IOException 
	{
		if(canCompressBinary){
			writeBinary(aLong);
		} else {
			writeNative(aLong, 8);
		}
	}

	/**
	 * Writes a short to the output stream
	 * @param aShort short to write
	 * @exception IOException should the write to the socket stream fail
	 */
	public void writeShort(short aShort) throws IOException 
	{
		if(canCompressBinary){
			writeBinary(aShort);
		} else {
			writeNative(aShort, 2);
		}	

	}

	/**
	 * Writes a float to the output stream
	 * @param aValue float to write
	 * @exception IOException should the write to the socket stream fail
	 */
	public void writeFloat(float aValue) throws IOException 
	{
		if(canCompressBinary){
			writeBinary(Float.floatToIntBits(aValue));
		} else {
			writeNative(Float.floatToIntBits(aValue), 4);
		}
	}

	/**
	 * Writes a double to the output stream
	 * @param aValue double to write
	 * @exception IOException should the write to the socket stream fail
	 */
	public void writeDouble(double aValue) throws IOException 
	{
		if(canCompressBinary){
			writeBinary(Double.doubleToLongBits(aValue));
		} else {
			writeNative(Double.doubleToLongBits(aValue), 8);
		}
	}

	/**
	 * Write a string to the stream
	 * @param aValue
	 * @throws IOException
	 */
	public void writeString(String aValue) throws IOException
	{
		if(aValue == null)
		{
			// Null is sent as length 0, so the reader cannot tell null from "".
			writeInt(0);
		}
		else
		{
			byte[] bytes = fStringByteConverter.convert(aValue);
			writeInt(bytes.length);
			write(bytes);
		}
	}

	/**
	 * Write a byte[] to the stream
	 * @param aValue
	 * @throws IOException
	 */
	public void writeByteArray(byte[] aValue) throws IOException
	{
		if(aValue == null)
		{
			writeInt(0);
		}
		else
		{
			int len = aValue.length;
			writeInt(len);
			// Written directly and counted once here, so write(byte[]) is not used and the count
			// is not doubled.
			myOutputStream.write(aValue, 0, len);
			myByteCount+=len;
		}
	}

	/**
	 * Write a fBaseEvent object to the stream
	 * @param anEvent
	 * @throws IOException
	 */
	public void writeEvent(fBaseEvent anEvent) throws IOException
	{
		if(myFactory != null)
		{
			myFactory.write(anEvent, this);
			return;
		}
		throw new IOException("Unable to send fBaseEvent since no factory supplied");
	}

	/**
	 * Writes a byte array aBuf to the output stream
	 * @param aBuf byte array to write
	 * @exception IOException should the write to the socket stream fail
	 */
	public void write(byte[] aBuf) throws IOException 
	{
		myOutputStream.write(aBuf, 0, aBuf.length);
		myByteCount+= aBuf.length;
	}

	/**
	 * Writes a byte array of length aLen from the offset aOff to the output stream
	 * @param aBuffer buffer to write
	 * @param aOff offset in the array to write from
	 * @param aLen length, in bytes, to write
	 * @exception IOException
	 */
	public void write(byte[] aBuffer, int aOff, int aLen) throws IOException {
		myOutputStream.write(aBuffer, aOff, aLen);
		myByteCount += aLen;
	}

	/**
	 * Flushes the contents of the output stream to the socket
	 * @exception IOException should the flush to the socket stream fail
	 */
	public void flush() throws IOException 
	{	
		myOutputStream.flush();
	}

	public long getByteCount() 
	{
		return myByteCount;
	}

	/**
	 * Lets callers reset or adjust the running count, for example between messages.
	 */
	public void setByteCount(long aByteCount) 
	{
		myByteCount = aByteCount;
	}

	/**
	 * Flushes and closes the stream
	 * @exception IOException
	 */
	public void close() throws IOException 
	{
		// A flush failure is only logged so the close still happens. A close failure propagates.
		try {
			flush();
		} catch(Exception e) {
			fConstants.logger.info("fEventOutputStream=" + this + " failed to flush stream=" + myOutputStream + " - " + e);
		}
		myOutputStream.close();
	}

	public void writeExternalable(fExternalable anObject) throws IOException 
	{
		anObject.writeExternal(this);
	}

	private void writeBinary(long aValue) throws IOException {		
		// The encoded size depends on the value. Small magnitudes take fewer bytes than native
		// form.
		int size = fEventStreamConstants.encodeCompressed(aValue, workingBuf);
		myOutputStream.write(workingBuf, 0, size);
		myByteCount += size;
	}
	
	private void writeNative( long aValue, int aSize ) throws IOException {
		fEventStreamConstants.encodeNative(aValue, aSize, workingBuf);
		myOutputStream.write(workingBuf, 0, aSize);
		myByteCount += aSize;
	}
	
	public fBaseEventFactory getFactory(){
		return myFactory;
	}
	
	/**
	 * Writes a long[] to stream
	 * @param longs long[]
	 * @throws IOException
	 */
	public void writeLongArray(long[] longs) throws IOException {
		// The count prefix plus per-element writeLong matches what readLongArray expects.
		writeInt(longs.length);
		for (long l : longs) {
			writeLong(l);
		}
	}  
}
