/*
 * Implements a JMS stream message whose body is an ordered Vector of boxed primitives, strings,
 * byte arrays and nulls. The write methods append to the vector. reset switches the message to
 * read mode, and each read then walks the vector with position, converting the current item to the
 * requested type; offset tracks how far a byte array has been read in pieces. getBuffer serializes
 * the vector and the cursor fields with Java serialization, and setBuffer restores them through a
 * stream that resolves only the listed classes. clearBody returns the message to write mode with
 * an empty body.
 */
package com.zalvavio.nirvana.nJMS;

import com.zalvavio.nirvana.client.nEventProperties;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

import javax.jms.JMSException;
import javax.jms.MessageEOFException;
import javax.jms.MessageFormatException;
import javax.jms.MessageNotReadableException;
import javax.jms.MessageNotWriteableException;
import javax.jms.StreamMessage;

public class StreamMessageImpl extends MessageImpl implements StreamMessage
{
	/**
	 * Class names that openBodyStream will resolve when deserializing a body: the Vector with its
	 * Object[] element array, byte arrays, String and the boxed types. Number is included because
	 * deserializing a boxed number also resolves its superclass descriptor.
	 */
	private static final Set<String> BODY_CLASSES = new HashSet<String>(Arrays.asList(
			"java.util.Vector", "[Ljava.lang.Object;", "[B",
			"java.lang.Number", "java.lang.Boolean", "java.lang.Byte",
			"java.lang.Short", "java.lang.Character", "java.lang.Integer",
			"java.lang.Long", "java.lang.Float", "java.lang.Double",
			"java.lang.String"));

	/**
	 * Object input stream over the current buffer, built by init or setBuffer and handed back by
	 * releaseStreams.
	 */
	private ObjectInputStream ois = null;
	/**
	 * Body items in write order; a null item stands for a null written through writeObject.
	 */
	private Vector<Object> stream;
	/**
	 * Index of the next item to read; it advances only when a read completes.
	 */
	private int position;
	/**
	 * Bytes already consumed from the byte array at position; it is nonzero only while readBytes
	 * is partway through that array.
	 */
	private int offset;
	/**
	 * Item count recorded by reset, and saved and restored with the buffer.
	 */
	private int size;

	/**
	 * Starts writable with an empty body and the cursor at zero, with an output stream ready for
	 * getBuffer.
	 */
	public StreamMessageImpl() 
	{
		super((byte) 4);
		if(Constants.trace) Constants.logger.info("[TRACE] Constructing " + getClass().getSimpleName());
		baos = allocateOutputStream();
		
		stream = new Vector<Object>();
		position = 0;
		size = 0;
		offset = 0;
	}

	/**
	 * Same empty-body setup as the no-argument constructor, with the event properties passed to
	 * the superclass.
	 */
	protected StreamMessageImpl(nEventProperties eventProperties)
	{
		super((byte) 4, eventProperties);
		if(Constants.trace) Constants.logger.info("[TRACE] Constructing " + getClass().getSimpleName());
		baos = allocateOutputStream();
		
		stream = new Vector<Object>();
		position = 0;
		size = 0;
		offset = 0;
	}
	
	/**
	 * Opens input and object streams over the inherited buffer using the superclass helpers rather
	 * than openBodyStream.
	 */
	protected void init()
	{
		bais = allocateInputStream(buffer);
		ois = MessageImpl.allocateObjectInStream(bais);
	}

	public boolean readBoolean() throws JMSException, MessageEOFException,
			MessageFormatException, MessageNotReadableException {
		if(Constants.trace) Constants.logger.info("[TRACE] Calling " + getClass().getSimpleName() + ".readBoolean()");
		try {
			// prepareRead throws unless reset has put the message in read mode.
			prepareRead();
			// An array that readBytes has partly read must be finished before any other kind of
			// read.
			if (offset > 0) throw new MessageFormatException("Cannot perform read after partially read byte array");
			// Vector.get throws ArrayIndexOutOfBoundsException past the last item, and the catch
			// turns that into MessageEOFException.
			Object value = stream.get(position);
			offset = 0;
			convert(value, 4);
			Boolean ret = convertToBoolean(value);
			// position moves only after the conversion succeeds, so a conversion error leaves the
			// same item available to a read of another type.
			position++;
			return ret.booleanValue();
		} catch (ArrayIndexOutOfBoundsException e)
		{
			throw new MessageEOFException("");
		}
	}

	public Object readObject() throws JMSException, MessageEOFException,
			MessageFormatException, MessageNotReadableException {
		try
		{
			if(Constants.trace) Constants.logger.info("[TRACE] Calling " + getClass().getSimpleName() + ".readObject()");
			prepareRead();
			if (offset > 0) throw new MessageFormatException("Cannot perform read after partially read byte array");
			Object value = stream.get(position);
			offset = 0;
			// A stored null is returned as null and position steps past it.
			position++;
			return value;
		} catch (ArrayIndexOutOfBoundsException e) {
			throw new MessageEOFException("");
		}
	}

	public byte readByte() throws JMSException, MessageEOFException,
			MessageFormatException, MessageNotReadableException {
		if(Constants.trace) Constants.logger.info("[TRACE] Calling " + getClass().getSimpleName() + ".readByte()");
		try{
			prepareRead();
			if (offset > 0) throw new MessageFormatException("Cannot perform read after partially read byte array");
			Object value = stream.get(position);
			offset = 0;
			// A null item is rejected with NumberFormatException before any conversion, as in
			// readShort, readInt and readLong.
			if (value == null) throw new NumberFormatException("Value is null");
			convert(value, 0);
			Byte ret = convertToByte(value);
			position++;
			return ret.byteValue();
		} catch (ArrayIndexOutOfBoundsException e) {
			throw new MessageEOFException("");
		}
	}

	public short readShort() throws JMSException, MessageEOFException,
			MessageFormatException, MessageNotReadableException {
		if(Constants.trace) Constants.logger.info("[TRACE] Calling " + getClass().getSimpleName() + ".readShort()");
		try{
			prepareRead();
			if (offset > 0) throw new MessageFormatException("Cannot perform read after partially read byte array");
			Object value = stream.get(position);
			offset = 0;
			if (value == null) throw new NumberFormatException("Value is null");
			convert(value, 2);
			Short ret = convertToShort(value);
			position++;
			return ret.shortValue();
		} catch (ArrayIndexOutOfBoundsException e) {
			throw new MessageEOFException("");
		}
	}

	public char readChar() throws JMSException, MessageEOFException,
			MessageFormatException, MessageNotReadableException {
		if(Constants.trace) Constants.logger.info("[TRACE] Calling " + getClass().getSimpleName() + ".readChar()");
		try{
			prepareRead();
			if (offset > 0) throw new MessageFormatException("Cannot perform read after partially read byte array");
			Object value = stream.get(position);
			offset = 0;
			// readChar, readFloat and readDouble reject a null item with NullPointerException
			// instead.
			if (value == null) throw new NullPointerException("Value is null");
			convert(value, 5);
			Character ret = convertToChar(value);
			position++;
			return ret.charValue();
		} catch (ArrayIndexOutOfBoundsException e) {
			throw new MessageEOFException("");
		}
	}

	public int readInt() throws JMSException, MessageEOFException,
			MessageFormatException, MessageNotReadableException {
		if(Constants.trace) Constants.logger.info("[TRACE] Calling " + getClass().getSimpleName() + ".readInt()");
		try{
			prepareRead();
			if (offset > 0) throw new MessageFormatException("Cannot perform read after partially read byte array");
			Object value = stream.get(position);
			offset = 0;
			if (value == null) throw new NumberFormatException("Value is null");
			convert(value, 1);
			Integer ret = convertToInt(value);
			position++;
			return ret.intValue();
		} catch (ArrayIndexOutOfBoundsException e) {
			throw new MessageEOFException("");
		}
	}

	public long readLong() throws JMSException, MessageEOFException,
			MessageFormatException, MessageNotReadableException {
		if(Constants.trace) Constants.logger.info("[TRACE] Calling " + getClass().getSimpleName() + ".readLong()");
		try{
			prepareRead();
			if (offset > 0) throw new MessageFormatException("Cannot perform read after partially read byte array");
			Object value = stream.get(position);
			offset = 0;
			if (value == null) throw new NumberFormatException("Value is null");
			convert(value, 3);
			Long ret = convertToLong(value);
			position++;
			return ret.longValue();
		} catch (ArrayIndexOutOfBoundsException e) {
			throw new MessageEOFException("");
		}
	}

	public float readFloat() throws JMSException, MessageEOFException,
			MessageFormatException, MessageNotReadableException {
		if(Constants.trace) Constants.logger.info("[TRACE] Calling " + getClass().getSimpleName() + ".readFloat()");
		try{
			prepareRead();
			if (offset > 0) throw new MessageFormatException("Cannot perform read after partially read byte array");
			Object value = stream.get(position);
			offset = 0;
			if (value == null) throw new NullPointerException("Value is null");
			convert(value, 8);
			Float ret = convertToFloat(value);
			position++;
			return ret.floatValue();
		} catch (ArrayIndexOutOfBoundsException e) {
			throw new MessageEOFException("");
		}
	}

	public double readDouble() throws JMSException, MessageEOFException,
			MessageFormatException, MessageNotReadableException
	{
		if(Constants.trace) Constants.logger.info("[TRACE] Calling " + getClass().getSimpleName() + ".readDouble()");
		try
		{
			prepareRead();
			if (offset > 0) throw new MessageFormatException("Cannot perform read after partially read byte array");
			Object value = stream.get(position);
			offset = 0;
			if (value == null) throw new NullPointerException("Value is null");
			convert(value, 9);
			Double ret = convertToDouble(value);
			position++;
			return ret.doubleValue();
		}
		catch (ArrayIndexOutOfBoundsException e)
		{
			throw new MessageEOFException("");
		}
	}

	public String readString() throws JMSException, MessageEOFException,
			MessageFormatException, MessageNotReadableException {
		if (Constants.trace) Constants.logger.info("[TRACE] Calling " + getClass().getSimpleName() + ".readString()");
		try{
			prepareRead();
			if (offset > 0) throw new MessageFormatException("Cannot perform read after partially read byte array");
			Object value = stream.get(position);
			offset = 0;
			// Unlike the numeric reads, there is no null check here, so a null item goes straight
			// to the conversion helpers.
			convert(value, 6);
			String ret = convertToString(value);
			position++;
			return ret;
		} catch (ArrayIndexOutOfBoundsException e) {
			throw new MessageEOFException("");
		}
	}

	/**
	 * Copies the byte array at position into value, possibly over several calls. Example: a
	 * 10-byte item read into a 4-byte buffer returns 4, then 4, then 2, and the next call moves on
	 * to the next item.
	 */
	public int readBytes(byte[] value) throws JMSException, MessageEOFException,
			MessageFormatException, MessageNotReadableException
	{
		if (Constants.trace) Constants.logger.info("[TRACE] Calling " + getClass().getSimpleName() + ".readBytes()");
		try{
			prepareRead();
			// There is no offset guard here, because this is the one read that may continue a
			// partly read array.
			Object v = stream.get(position);
			convert(v, 7);
			byte[] messageValue = (byte[])v;
			// A stored null returns -1 and leaves position on that item.
			if (messageValue == null) return -1;
			if (messageValue.length == 0){
				position++;
				offset = 0;
				return 0;
			}
			// Reached when the previous call ended exactly at the array's end. For example, an
			// 8-byte item read into a 4-byte buffer returns 4, 4 and then -1 here.
			if (offset >= messageValue.length){
				position++;
				offset = 0;
				return -1;
			}

			// Fewer bytes remain than the buffer holds, so the rest is copied and the item is
			// finished.
			if (messageValue.length - offset < value.length){
				int i = 0;
				for (i=0;i+offset < messageValue.length;i++){
					value[i] = messageValue[i+offset];
				}
				position++;
				// After earlier partial reads, this returns only the count copied in this call;
				// with 10 bytes and offset 8, it copies 2 and returns 2.
				if (offset > 0 && i + offset == messageValue.length){
					offset = 0;
					return i;
				}
				// Here the read began at offset 0, so the whole array was copied and its length is
				// returned; 3 bytes read into an 8-byte buffer returns 3.
				offset = 0;
				return messageValue.length - offset;				
			}
			// The buffer is filled completely, and position stays on the item so the next call
			// continues from the new offset.
			System.arraycopy(messageValue, offset, value, 0, value.length);
			offset += value.length;
			return value.length;
		} catch (ArrayIndexOutOfBoundsException e) {
			throw new MessageEOFException("");
		}
	}

	public void writeBoolean(boolean value) throws JMSException,
			MessageNotWriteableException
	{
		if (Constants.trace) Constants.logger.info("[TRACE] Calling " + getClass().getSimpleName() + ".writeBoolean()");
		// Writes are refused only when the message is both consumed and in read mode; each value
		// is appended as its boxed type.
		if (isConsumed && readOnly) throw new MessageNotWriteableException("StreamMessageImpl - Can't write to a consumed event");
		stream.add(value);	
	}

	public void writeByte(byte value) throws JMSException,
			MessageNotWriteableException {
		if (Constants.trace) Constants.logger.info("[TRACE] Calling " + getClass().getSimpleName() + ".writeBytes()");
		if (isConsumed && readOnly) throw new MessageNotWriteableException("StreamMessageImpl - Can't write to a consumed event");
		stream.add(value);
	}

	public void writeShort(short value) throws JMSException,
			MessageNotWriteableException {
		if (Constants.trace) Constants.logger.info("[TRACE] Calling " + getClass().getSimpleName() + ".writeShort()");
		if (isConsumed && readOnly) throw new MessageNotWriteableException("StreamMessageImpl - Can't write to a consumed event");
		stream.add(value);		
	}

	public void writeChar(char value) throws JMSException,
			MessageNotWriteableException {
		if (Constants.trace) Constants.logger.info("[TRACE] Calling " + getClass().getSimpleName() + ".writeChar()");
		if (isConsumed && readOnly) throw new MessageNotWriteableException("StreamMessageImpl - Can't write to a consumed event");
		stream.add(value);	
	}

	public void writeInt(int value) throws JMSException,
			MessageNotWriteableException {
		if (Constants.trace) Constants.logger.info("[TRACE] Calling " + getClass().getSimpleName() + ".writeInt()");
		if (isConsumed && readOnly) throw new MessageNotWriteableException("StreamMessageImpl - Can't write to a consumed event");
		stream.add(value);	
	}

	public void writeLong(long value) throws JMSException,
			MessageNotWriteableException {
		if (Constants.trace) Constants.logger.info("[TRACE] Calling " + getClass().getSimpleName() + ".writeLong()");
		if (isConsumed && readOnly) throw new MessageNotWriteableException("StreamMessageImpl - Can't write to a consumed event");
		stream.add(value);
	}

	public void writeFloat(float value) throws JMSException,
			MessageNotWriteableException {
		if (Constants.trace) Constants.logger.info("[TRACE] Calling " + getClass().getSimpleName() + ".writeFloat()");
		if (isConsumed && readOnly) throw new MessageNotWriteableException("StreamMessageImpl - Can't write to a consumed event");
		stream.add(value);		
	}

	public void writeDouble(double value) throws JMSException,
			MessageNotWriteableException {
		if (Constants.trace) Constants.logger.info("[TRACE] Calling " + getClass().getSimpleName() + ".writeDouble()");
		if (isConsumed && readOnly) throw new MessageNotWriteableException("StreamMessageImpl - Can't write to a consumed event");
		stream.add(value);
	}

	public void writeString(String value) throws JMSException,
			MessageNotWriteableException {
		if (Constants.trace) Constants.logger.info("[TRACE] Calling " + getClass().getSimpleName() + ".writeString()");
		if (isConsumed && readOnly) throw new MessageNotWriteableException("StreamMessageImpl - Can't write to a consumed event");
		stream.add(value);
	}

	public void writeBytes(byte[] value) throws JMSException,
			MessageNotWriteableException {
		if (Constants.trace) Constants.logger.info("[TRACE] Calling " + getClass().getSimpleName() + ".writeBytes()");
		if (isConsumed && readOnly) throw new MessageNotWriteableException("StreamMessageImpl - Can't write to a consumed event");
		// The clone keeps later changes to the caller's array out of the body.
		stream.add(value.clone());
	}

	/**
	 * Called only from writeObject for a null value, and it writes no trace log.
	 */
	private void writeNull(Object value) throws JMSException,
			MessageNotWriteableException {
		if (isConsumed && readOnly) throw new MessageNotWriteableException("StreamMessageImpl - Can't write to a consumed event");
		stream.add(value);
	}

	/**
	 * The offset and length parameters shadow the fields of those names, and the local buffer
	 * shadows the inherited buffer field, so neither field changes. System.arraycopy throws
	 * IndexOutOfBoundsException when the range falls outside value.
	 */
	public void writeBytes(byte[] value, int offset, int length)
			throws JMSException, MessageNotWriteableException {
		if (Constants.trace) Constants.logger.info("[TRACE] Calling " + getClass().getSimpleName() + ".writeBytes()");
		if (isConsumed && readOnly) throw new MessageNotWriteableException("StreamMessageImpl - Can't write to a consumed event");
		byte[] buffer = new byte[length];
		System.arraycopy(value, offset, buffer, 0, length);
		stream.add(buffer);
	}

	public void writeObject(Object value) throws MessageNotWriteableException, JMSException, MessageFormatException {
		if (Constants.trace) Constants.logger.info("[TRACE] Calling " + getClass().getSimpleName() + ".writeObject()");
		if (isConsumed && readOnly) throw new MessageNotWriteableException("Can't write to a consumed event");
		// Each boxed type goes to its typed writer; null fails every instanceof test and reaches
		// the null branch.
		if (value instanceof Boolean) {
			writeBoolean((Boolean)value);
		} else if (value instanceof Character) {
			writeChar((Character)value);
		} else if (value instanceof Byte) {
			writeByte((Byte)value);
		} else if (value instanceof Integer) {
			writeInt((Integer)value);
		} else if (value instanceof Long) {
			writeLong((Long)value);
		} else if (value instanceof Float) {
			writeFloat((Float)value);
		} else if (value instanceof Short) {
			writeShort((Short)value);
		} else if (value instanceof Double) {
			writeDouble((Double)value);
		} else if (value instanceof String) {
			writeString((String)value);
		} else if (value instanceof byte[]) {
			writeBytes((byte[])value);
		} else if (value == null) {
			writeNull(value);
		} else {
			// Any other object, such as a Date or a List, is refused.
			throw new MessageFormatException("StreamMessage: Can only writeObject against base types");
		}
	}

	public void reset() throws JMSException, MessageFormatException 
	{
		if(Constants.trace) Constants.logger.info("[TRACE] Calling " + getClass().getSimpleName() + ".reset()");
		try
		{
			// Rewinds the cursor, records the item count in size and sets readOnly, which
			// prepareRead requires.
			position = 0;
			size = stream.size();
			offset = 0;
			readOnly = true;
		}
		catch(Exception e)
		{
			com.zalvavio.nirvana.nJMS.JMSException ex =new com.zalvavio.nirvana.nJMS.JMSException("reset error");
			ex.setLinkedException(e);
			throw ex;
		}
	}

	public void clearBody() throws com.zalvavio.nirvana.nJMS.JMSException
	{
		try
		{
			if(Constants.trace) Constants.logger.info("[TRACE] Calling " + getClass().getSimpleName() + ".clearBody()");
			// Discards the body and the cursor so the message can be written from scratch.
			stream = new Vector<Object>();
			position = 0;
			offset = 0;
			size = 0;
			// The old output stream is closed only for consumed messages, and a failure to close
			// it is ignored.
			try {if (isConsumed && baos != null) baos.close();} catch(Exception e){}	
			baos = allocateOutputStream();
			// The serialized form is dropped, and readOnly false allows writes again.
			buffer = null;
			readOnly = false;
		}
		catch (Exception e)
		{
			// Ignore
		}
	}

	/**
	 * Restores the body and cursor from bytes laid out by getBuffer: the vector first, then
	 * position, offset and size as ints in that order. If the first object is not a Vector, the
	 * current stream is kept. On IOException or ClassNotFoundException, fields assigned before the
	 * failure keep their new values.
	 */
	protected void setBuffer(byte[] buffer)
	{
		try {
			this.buffer = buffer;
			bais = allocateInputStream(this.buffer);
			// A class outside BODY_CLASSES raises InvalidClassException, which is an IOException
			// and lands in the catch.
			ois = openBodyStream(bais);
			Object buf = ois.readObject();
			if (buf instanceof Vector<?>) stream = (Vector<Object>) buf;
			position = ois.readInt();
			offset = ois.readInt();
			size = ois.readInt();
		} catch (IOException | ClassNotFoundException e){
		}
	}

	/**
	 * Works like setBuffer(byte[]) after dropping metaDataLen leading bytes; 100 bytes with
	 * metaDataLen 12 gives an 88-byte body copied from index 12.
	 */
	protected void setBuffer(byte[] buffer, int metaDataLen)
	{
		try {
			this.buffer = new byte[buffer.length - metaDataLen];
			System.arraycopy(buffer, metaDataLen, this.buffer, 0, buffer.length - metaDataLen);
			bais = allocateInputStream(this.buffer);
			ois = openBodyStream(bais);
			Object buf = ois.readObject();
			if (buf instanceof Vector<?>) stream = (Vector<Object>) buf;
			position = ois.readInt();
			// The stored offset is read to keep the stream aligned but is discarded, so the offset
			// field keeps its current value.
			ois.readInt();
			size = ois.readInt();
		} catch (IOException | ClassNotFoundException e){
		}
	}
	
	/**
	 * Serializes the vector and then position, offset and size into the output stream, and marks
	 * the message as sent.
	 */
	protected byte[] getBuffer()
	{
		try{
			// After the first send a fresh output stream is used, so a later call does not append
			// a second copy behind the first.
			if (isSent){
				baos = allocateOutputStream();
			}
			ObjectOutputStream oos = new ObjectOutputStream(baos);
			oos.writeObject(stream);
			// This order must match the reads in both setBuffer methods.
			oos.writeInt(position);
			oos.writeInt(offset);
			oos.writeInt(size);
			oos.flush();
			isSent = true;
		} catch (IOException e){
		}
		// Returns whatever the output stream holds, even when serialization failed.
		return baos.toByteArray();
	}
	
	/**
	 * Wraps the input in an ObjectInputStream whose resolveClass accepts only names in
	 * BODY_CLASSES and throws InvalidClassException for any other.
	 */
	private static ObjectInputStream openBodyStream(InputStream in) throws IOException
	{
		return new ObjectInputStream(in) {
			@Override
			protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException
			{
				if (!BODY_CLASSES.contains(desc.getName())) throw new InvalidClassException(desc.getName(), "Unsupported type in stream message body");
				return super.resolveClass(desc);
			}
		};
	}

	/**
	 * Reads are allowed only while readOnly is set, which reset does.
	 */
	private void prepareRead() throws MessageNotReadableException {
		if (!readOnly) throw new MessageNotReadableException("Read caused exception on write onlt message");
	}

	protected void releaseStreams()
	{
		super.releaseStreams();
		// Also releases the object input stream that this class opened.
		if (ois != null) releaseObjectStream(ois);
	}
}
