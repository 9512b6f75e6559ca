/*
 * Implements a JMS bytes message whose body is written through a data output stream into a
 * byte-array output stream, and later read back through a data input stream over the captured byte
 * buffer. A locally built message starts in write mode with dos and baos ready. A received message
 * starts with no streams, and init or prepareRead builds the read side from buffer. reset()
 * switches to read mode: it copies the written bytes into buffer, drops the write streams and sets
 * readOnly and isConsumed. Every read goes through prepareRead, which insists on readOnly, and
 * clearBody returns the message to write mode with an empty body.
 */
package com.zalvavio.nirvana.nJMS;

import com.zalvavio.foundation.io.fDataInputStream;
import com.zalvavio.foundation.io.fDataOutputStream;
import com.zalvavio.nirvana.client.nEventProperties;

import java.io.EOFException;
import java.io.UTFDataFormatException;

import javax.jms.BytesMessage;
import javax.jms.MessageEOFException;
import javax.jms.MessageFormatException;
import javax.jms.MessageNotReadableException;
import javax.jms.MessageNotWriteableException;

public class BytesMessageImpl extends MessageImpl implements BytesMessage {

	/**
	 * Write-side stream layered on the inherited baos; it is non-null only while the message is
	 * writable, since reset sets it to null.
	 */
	private fDataOutputStream dos = null;
	/**
	 * Read-side stream layered on the inherited bais; it is built by init, or lazily by
	 * prepareRead on the first read.
	 */
	private fDataInputStream dis = null;

	/**
	 * Constructs message for writing
	 */
	public BytesMessageImpl() {
		super((byte) 2);
		if (Constants.trace) {
			Constants.logger.info("[TRACE] Constructing "
					+ this.getClass().getSimpleName() + " ["
					+ Thread.currentThread().getName() + "]");
		}
		// If allocation throws, the exception is dropped and dos may stay null, so a later write
		// reaches the write method's catch block and is reported as a JMSException.
		try {
			baos = allocateOutputStream();
			dos = allocateDataOutStream(baos);
		} catch (Exception e) {/* */
		}
	}

	/**
	 * Used to create a message for reading, when received from server
	 */
	protected BytesMessageImpl(nEventProperties p) {
		// No streams are created here; the read side comes from init, or from prepareRead when
		// bais or dis is still null.
		super((byte) 2, p);
	}

	/**
	 * Builds the read side over the current buffer. If creating dis fails, the failure is ignored
	 * and prepareRead rebuilds both streams, because it checks dis as well as bais.
	 */
	@Override
	protected void init()
	{
		bais = allocateInputStream(buffer);
       	try {
			dis = allocateDataInStream(bais);
		} catch (Exception e) {/* */}
	}
	/**
	 * @see com.zalvavio.nirvana.nJMS.MessageImpl#clearBody()
	 */
	@Override
	public void clearBody() throws javax.jms.JMSException, MessageNotWriteableException {
		
		// Tears down whichever side is active: a consumed message gives back its output stream,
		// otherwise the input stream is closed. Errors are ignored so that the reset below always
		// runs.
		try
		{
			if (isConsumed)
			{
				if (baos != null) releaseOutputStream(baos);
			}
			else
			{
				if (bais != null) bais.close();
			}
		}
		catch(Exception e){/* */};
		
		// Starts an empty write-mode body. isConsumed is left unchanged, but clearing readOnly is
		// enough to let the write guards pass, because they need both flags set before refusing.
		baos = allocateOutputStream();
		dos = allocateDataOutStream(baos);
		dis = null;
		bais = null;
		buffer = null;
		readOnly = false;
	}

	/**
	 * @see com.zalvavio.nirvana.nJMS.MessageImpl#getBodyLength()
	 */
	@Override
	public long getBodyLength() throws javax.jms.JMSException {
		// isConsumed only becomes true in reset, so a message still being written cannot report a
		// length.
		if (!isConsumed)
			throw new MessageNotReadableException("Unpublished Message");

		if (bais != null) // this is received events, we should use the input
			// stream available
			return bais.available();
		else
			// otherwise the message was created locally, so use the buffer
			return buffer.length;
	}

	/**
	 * @see javax.jms.BytesMessage#readBoolean()
	 */
	public boolean readBoolean() throws MessageNotReadableException,
			javax.jms.JMSException, MessageEOFException {
		// Each read method follows the same pattern: prepareRead enforces read mode, a short body
		// maps EOFException to MessageEOFException, and any other failure is wrapped in a
		// JMSException with the cause linked.
		prepareRead();
		try {
			return dis.readBoolean();
		} catch (EOFException e) {
			MessageEOFException e1 = new MessageEOFException(
					"Message not readable");
			e1.setLinkedException(e);
			throw e1;
		} catch (Exception e) {
			JMSException jmse = new JMSException("read boolean error");
			jmse.setLinkedException(e);
			throw jmse;
		}
	}

	/**
	 * @see javax.jms.BytesMessage#readByte()
	 */
	public byte readByte() throws MessageNotReadableException, javax.jms.JMSException,
			MessageEOFException {
		prepareRead();
		try {
			return dis.readByte();
		} catch (EOFException e) {
			MessageEOFException e1 = new MessageEOFException(
					"Message not readable");
			e1.setLinkedException(e);
			throw e1;
		} catch (Exception e) {
			JMSException jmse = new JMSException("read byte error");
			jmse.setLinkedException(e);
			throw jmse;
		}
	}

	/**
	 * @see javax.jms.BytesMessage#readUnsignedByte()
	 */
	public int readUnsignedByte() throws MessageNotReadableException,
			javax.jms.JMSException, MessageEOFException {
		// Returns the next byte as 0..255, so a stored byte 0xFF reads as 255 here but as -1
		// through readByte.
		prepareRead();
		try {
			return dis.readUnsignedByte();
		} catch (EOFException e) {
			MessageEOFException e1 = new MessageEOFException(
					"Message not readable");
			e1.setLinkedException(e);
			throw e1;
		} catch (Exception e) {
			JMSException jmse = new JMSException("read unsigned byte error");
			jmse.setLinkedException(e);
			throw jmse;
		}
	}

	/**
	 * @see javax.jms.BytesMessage#readShort()
	 */
	public short readShort() throws MessageNotReadableException, javax.jms.JMSException,
			MessageEOFException {
		prepareRead();
		try {
			return dis.readShort();
		} catch (EOFException e) {
			MessageEOFException e1 = new MessageEOFException(
					"Message not readable");
			e1.setLinkedException(e);
			throw e1;
		} catch (Exception e) {
			JMSException jmse = new JMSException("read short error");
			jmse.setLinkedException(e);
			throw jmse;
		}
	}

	/**
	 * @see javax.jms.BytesMessage#readUnsignedShort()
	 */
	public int readUnsignedShort() throws MessageNotReadableException,
			javax.jms.JMSException, MessageEOFException {
		// Returns two bytes as 0..65535, so 0xFFFF reads as 65535 here and as -1 through
		// readShort.
		prepareRead();
		try {
			return dis.readUnsignedShort();
		} catch (EOFException e) {
			MessageEOFException e1 = new MessageEOFException(
					"Message not readable");
			e1.setLinkedException(e);
			throw e1;
		} catch (Exception e) {
			JMSException jmse = new JMSException("read unsigned short error");
			jmse.setLinkedException(e);
			throw jmse;
		}
	}

	/**
	 * @see javax.jms.BytesMessage#readChar()
	 */
	public char readChar() throws MessageNotReadableException, javax.jms.JMSException,
			MessageEOFException {
		prepareRead();
		try {
			return dis.readChar();
		} catch (EOFException e) {
			MessageEOFException e1 = new MessageEOFException(
					"Message not readable");
			e1.setLinkedException(e);
			throw e1;
		} catch (Exception e) {
			JMSException jmse = new JMSException("read char error");
			jmse.setLinkedException(e);
			throw jmse;
		}
	}

	/**
	 * @see javax.jms.BytesMessage#readInt()
	 */
	public int readInt() throws MessageNotReadableException, javax.jms.JMSException,
			MessageEOFException {
		prepareRead();
		try {
			return dis.readInt();
		} catch (EOFException e) {
			MessageEOFException e1 = new MessageEOFException(
					"Message not readable");
			e1.setLinkedException(e);
			throw e1;
		} catch (Exception e) {
			JMSException jmse = new JMSException("read int error");
			jmse.setLinkedException(e);
			throw jmse;
		}
	}

	/**
	 * @see javax.jms.BytesMessage#readLong()
	 */
	public long readLong() throws MessageNotReadableException, javax.jms.JMSException,
			MessageEOFException {
		prepareRead();
		try {
			return dis.readLong();
		} catch (EOFException e) {
			MessageEOFException e1 = new MessageEOFException(
					"Message not readable");
			e1.setLinkedException(e);
			throw e1;
		} catch (Exception e) {
			JMSException jmse = new JMSException("read long error");
			jmse.setLinkedException(e);
			throw jmse;
		}
	}

	/**
	 * @see javax.jms.BytesMessage#readFloat()
	 */
	public float readFloat() throws MessageNotReadableException, javax.jms.JMSException,
			MessageEOFException {
		prepareRead();
		try {
			// Reads back the 4-byte bit pattern that writeFloat stores.
			return dis.readFloat();
		} catch (EOFException e) {
			MessageEOFException e1 = new MessageEOFException(
					"Message not readable");
			e1.setLinkedException(e);
			throw e1;
		} catch (Exception e) {
			JMSException jmse = new JMSException("read float error");
			jmse.setLinkedException(e);
			throw jmse;
		}
	}

	/**
	 * @see javax.jms.BytesMessage#readDouble()
	 */
	public double readDouble() throws MessageNotReadableException, javax.jms.JMSException,
			MessageEOFException {
		prepareRead();
		try {
			// Reads back the 8-byte bit pattern that writeDouble stores.
			return dis.readDouble();
		} catch (EOFException e) {
			MessageEOFException e1 = new MessageEOFException(
					"Message not readable");
			e1.setLinkedException(e);
			throw e1;
		} catch (Exception e) {
			JMSException jmse = new JMSException("read double error");
			jmse.setLinkedException(e);
			throw jmse;
		}
	}

	/**
	 * @see javax.jms.BytesMessage#readUTF()
	 */
	public String readUTF() throws MessageNotReadableException, javax.jms.JMSException,
			MessageEOFException {
		prepareRead();
		String str = null;
		try {
			return dis.readUTF();
		} catch (UTFDataFormatException e) {
			// A malformed string first calls reset(). In read mode, reset skips the write capture
			// and calls dis.reset() before the MessageFormatException is raised.
			reset();
			MessageFormatException e1 = new MessageFormatException(
					"read UTF error");
			e1.setLinkedException(e);
			throw e1;
		} catch (EOFException e) {
			MessageEOFException e1 = new MessageEOFException(
					"Message not readable");
			e1.setLinkedException(e);
			throw e1;
		} catch (Exception e) {
			JMSException jmse = new JMSException("read UTF error");
			jmse.setLinkedException(e);
			throw jmse;
		}
	}

	/**
	 * @see javax.jms.BytesMessage#readBytes(byte[])
	 */
	public int readBytes(byte[] value) throws MessageNotReadableException,
			javax.jms.JMSException {
		prepareRead();
		try {
			// May read fewer bytes than value.length. For example, with 5 bytes left and an 8-byte
			// array it returns 5, and the next call returns -1.
			int read = dis.read(value);
			// prepareRead has already required readOnly, so this branch does not throw, and -1
			// reaches the caller at the end of the body.
			if (read == -1 && !readOnly)
				throw new EOFException("Message is not readable");
			return read;
		} catch (EOFException e) {
			MessageEOFException e1 = new MessageEOFException(
					"Message not readable");
			e1.setLinkedException(e);
			throw e1;
		} catch (Exception e) {
			JMSException jmse = new JMSException("read bytes error");
			jmse.setLinkedException(e);
			throw jmse;
		}
	}

	/**
	 * @see javax.jms.BytesMessage#readBytes(byte[], int)
	 */
	public int readBytes(byte[] value, int length)
			throws MessageNotReadableException, javax.jms.JMSException {
		// Checked before prepareRead, so a negative length throws IndexOutOfBoundsException even
		// on a message that is still in write mode.
		if (length < 0) {
			throw new IndexOutOfBoundsException("negative length parameter ");
		}
		prepareRead();
		try {
			int read = dis.read(value, 0, length);
			if (read == -1 && !readOnly)
				throw new EOFException("Message is not readable");
			return read;
		} catch (EOFException e) {
			MessageEOFException e1 = new MessageEOFException(
					"Message not readable");
			e1.setLinkedException(e);
			throw e1;
		} catch (IndexOutOfBoundsException e) {
			e.fillInStackTrace();
			throw e;
		} catch (Exception e) {
			JMSException jmse = new JMSException("read bytes error");
			jmse.setLinkedException(e);
			throw jmse;
		}
	}

	/**
	 * @see javax.jms.BytesMessage#writeBoolean(boolean)
	 */
	public void writeBoolean(boolean value) throws MessageNotWriteableException,
			javax.jms.JMSException {
		// Writes are refused only when the message is both consumed and read-only, which is the
		// state reset() leaves it in; clearBody makes it writable again.
		if (isConsumed && readOnly) {
			throw new MessageNotWriteableException(
					"Can't write to a consumed event");
		}
		try {
			dos.writeBoolean(value);
			dos.flush();
		} catch (Exception e) {
			JMSException jmse = new JMSException("write boolean error");
			jmse.setLinkedException(e);
			throw jmse;
		}
	}

	/**
	 * @see javax.jms.BytesMessage#writeByte(byte)
	 */
	public void writeByte(byte value) throws MessageNotWriteableException,
			javax.jms.JMSException {
		if (isConsumed && readOnly) {
			throw new MessageNotWriteableException(
					"Can't write to a consumed event");
		}
		try {
			dos.writeByte(value);
			dos.flush();
		} catch (Exception e) {
			JMSException jmse = new JMSException("write byte error");
			jmse.setLinkedException(e);
			throw jmse;
		}
	}

	/**
	 * @see javax.jms.BytesMessage#writeShort(short)
	 */
	public void writeShort(short value) throws MessageNotWriteableException,
			javax.jms.JMSException {
		if (isConsumed && readOnly) {
			throw new MessageNotWriteableException(
					"Can't write to a consumed event");
		}
		try {
			dos.writeShort(value);
			dos.flush();
		} catch (Exception e) {
			JMSException jmse = new JMSException("write short error");
			jmse.setLinkedException(e);
			throw jmse;
		}
	}

	/**
	 * @see javax.jms.BytesMessage#writeChar(char)
	 */
	public void writeChar(char value) throws MessageNotWriteableException,
			javax.jms.JMSException {
		if (isConsumed && readOnly) {
			throw new MessageNotWriteableException(
					"Can't write to a consumed event");
		}
		try {
			dos.writeChar(value);
			dos.flush();
		} catch (Exception e) {
			JMSException jmse = new JMSException("write char error");
			jmse.setLinkedException(e);
			throw jmse;
		}
	}

	/**
	 * @see javax.jms.BytesMessage#writeInt(int)
	 */
	public void writeInt(int value) throws MessageNotWriteableException,
			javax.jms.JMSException {
		if (isConsumed && readOnly) {
			throw new MessageNotWriteableException(
					"Can't write to a consumed event");
		}
		try {
			dos.writeInt(value);
			dos.flush();
		} catch (Exception e) {
			JMSException jmse = new JMSException("write int error");
			jmse.setLinkedException(e);
			throw jmse;
		}
	}

	/**
	 * @see javax.jms.BytesMessage#writeLong(long)
	 */
	public void writeLong(long value) throws MessageNotWriteableException,
			javax.jms.JMSException {
		if (isConsumed && readOnly) {
			throw new MessageNotWriteableException(
					"Can't write to a consumed event");
		}
		try {
			dos.writeLong(value);
			dos.flush();
		} catch (Exception e) {
			JMSException jmse = new JMSException("write long error");
			jmse.setLinkedException(e);
			throw jmse;
		}
	}

	/**
	 * @see javax.jms.BytesMessage#writeFloat(float)
	 */
	public void writeFloat(float value) throws MessageNotWriteableException,
			javax.jms.JMSException {
		if (isConsumed && readOnly) {
			throw new MessageNotWriteableException(
					"Can't write to a consumed event");
		}
		// Stores the float as its IEEE 754 int bits, so 1.0f is written as the four bytes 3F 80 00
		// 00.
		Float float1 = new Float(value);
		try {
			dos.writeInt(Float.floatToIntBits(float1));
			dos.flush();
		} catch (Exception e) {
			JMSException jmse = new JMSException("write float error");
			jmse.setLinkedException(e);
			throw jmse;
		}
	}

	/**
	 * @see javax.jms.BytesMessage#writeDouble(double)
	 */
	public void writeDouble(double value) throws MessageNotWriteableException,
			javax.jms.JMSException {
		if (isConsumed && readOnly) {
			throw new MessageNotWriteableException(
					"Can't write to a consumed event");
		}
		// Stores the double as its IEEE 754 long bits, so 1.0 becomes 3F F0 00 00 00 00 00 00.
		Double double1 = new Double(value);
		try {
			dos.writeLong(Double.doubleToLongBits(double1));
			dos.flush();
		} catch (Exception e) {
			JMSException jmse = new JMSException("write double error");
			jmse.setLinkedException(e);
			throw jmse;
		}
	}

	/**
	 * @see javax.jms.BytesMessage#writeUTF(java.lang.String)
	 */
	public void writeUTF(String value) throws MessageNotWriteableException,
			javax.jms.JMSException {
		if (isConsumed && readOnly) {
			throw new MessageNotWriteableException(
					"Can't write to a consumed event");
		}
		try {
			dos.writeUTF(value);
			dos.flush();
		} catch (Exception e) {
			JMSException jmse = new JMSException("write UTF error");
			jmse.setLinkedException(e);
			throw jmse;
		}
	}

	/**
	 * @see javax.jms.BytesMessage#writeBytes(byte[])
	 */
	public void writeBytes(byte[] value) throws MessageNotWriteableException,
			javax.jms.JMSException {
		if (isConsumed && readOnly) {
			throw new MessageNotWriteableException(
					"Can't write to a consumed event");
		}
		try {
			dos.write(value);
			dos.flush();
		} catch (Exception e) {
			JMSException jmse = new JMSException("write bytes error");
			jmse.setLinkedException(e);
			throw jmse;
		}
	}

	/**
	 * @see javax.jms.BytesMessage#writeBytes(byte[], int, int)
	 */
	public void writeBytes(byte[] value, int offset, int length)
			throws MessageNotWriteableException, javax.jms.JMSException {
		if (isConsumed && readOnly) {
			throw new MessageNotWriteableException(
					"Can't write to a consumed event");
		}
		try {
			// Only value[offset .. offset+length-1] is written; bad bounds are reported as a
			// JMSException by the catch below.
			dos.write(value, offset, length);
			dos.flush();
		} catch (Exception e) {
			JMSException jmse = new JMSException("write bytes error");
			jmse.setLinkedException(e);
			throw jmse;
		}
	}

	/**
	 * @see javax.jms.BytesMessage#writeObject(java.lang.Object)
	 */
	public void writeObject(Object value) throws MessageNotWriteableException,
			javax.jms.JMSException, MessageFormatException {
		// This check runs again inside each delegated write, but it also rejects unsupported types
		// early on a read-only message.
		if (isConsumed && readOnly) {
			throw new MessageNotWriteableException(
					"Can't write to a consumed event");
		}
		// The branches test disjoint types, so their order does not matter. A null value or any
		// other type falls through to the MessageFormatException. byte[] is written raw with no
		// length prefix, so a reader must know how many bytes to take.
		if (value instanceof Boolean)
			writeBoolean(((Boolean) value).booleanValue());
		else if (value instanceof Character)
			writeChar(((Character) value).charValue());
		else if (value instanceof Byte)
			writeByte(((Byte) value).byteValue());
		else if (value instanceof Integer)
			writeInt(((Integer) value).intValue());
		else if (value instanceof Long)
			writeLong(((Long) value).longValue());
		else if (value instanceof Float)
			writeFloat(((Float) value).floatValue());
		else if (value instanceof Short)
			writeShort(((Short) value).shortValue());
		else if (value instanceof Double)
			writeDouble(((Double) value).doubleValue());
		else if (value instanceof String)
			writeUTF((String) value);
		else if (value instanceof byte[])
			writeBytes((byte[]) value);
		else
			throw new MessageFormatException(
					"BytesMessage: Can only writeObject against base types");
	}

	/**
	 * @see javax.jms.BytesMessage#reset()
	 */
	public void reset() throws javax.jms.JMSException, MessageFormatException {
		try {
			// The written bytes are captured only on the first switch from write mode; calling
			// reset on a message already in read mode skips this block.
			if (!readOnly) {
				if (dos != null)
					dos.flush();
				if (baos != null) {
					// buffer becomes the complete body that prepareRead and getBodyLength use from
					// now on.
					buffer = baos.toByteArray();
					// The output stream is emptied before it is released, so no body bytes stay in
					// it after release.
					baos.reset();
					releaseOutputStream(baos);
					releaseDataStream(dos);
				}
			}
			// On a message that already has read streams, dis.reset() is what repositions reading
			// for another pass.
			if (bais != null && dis != null)
				dis.reset();
			// Clearing the write references keeps clearBody and releaseStreams from releasing
			// streams that were already given back above.
			baos = null;
			dos = null;
			// Setting both flags is what blocks further writes and lets the read methods through
			// prepareRead.
			readOnly = true;
			isConsumed = true;
		} catch (Exception e) {
			JMSException jmse = new JMSException("reset error");
			jmse.setLinkedException(e);
			throw jmse;
		}
	}

	/**
	 * Called at the start of every read method.
	 */
	private void prepareRead() throws MessageNotReadableException {
		if (!readOnly) {
			throw new MessageNotReadableException(
					"Read caused exception on write only message");
		}
		// Builds the read side lazily, the first time something is read after reset or on a
		// received message whose streams are missing.
		if( bais==null || dis==null) {
			// A message that is reset without ever being written has no buffer; an empty array
			// makes the first fixed-size read end in MessageEOFException.
			if( buffer==null) buffer = new byte[0];
			bais = allocateInputStream(buffer);
			dis = allocateDataInStream(bais);
		}
	}
	/**
	 * Release streams for re-use.
	 */
	protected void releaseStreams() {
		// Releases each of the four streams that is still set, after the superclass has released
		// its own; the fields themselves are not cleared here.
		super.releaseStreams();
		if (baos != null)
			releaseOutputStream(baos);
		if (dos != null)
			releaseDataStream(dos);
		if (bais != null)
			releaseInputStream(bais);
		if (dis != null)
			releaseDataStream(dis);
	}
}
