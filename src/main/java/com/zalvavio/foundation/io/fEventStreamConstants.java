package com.zalvavio.foundation.io;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * The number codec shared by fEventOutputStream and fEventInputStream.<br>
 * Native form: the low aSize bytes of the value, most significant byte first.<br>
 * Compressed form: the value zig-zag mapped (so small negative values stay small) and written
 * 7 bits a byte, least significant group first; the top bit of a byte says another byte follows.
 * A long takes at most 10 bytes.
 */
public final class fEventStreamConstants
{
	/** Largest size of a compressed value in bytes */
	public static final int MAX_COMPRESSED_SIZE = 10;

	private fEventStreamConstants()
	{
	}

	/**
	 * Encodes aValue in compressed form into aBuf (at least 10 bytes)
	 * @param aValue value to encode
	 * @param aBuf buffer to encode into, from offset 0
	 * @return the number of bytes used
	 */
	public static int encodeCompressed(long aValue, byte[] aBuf)
	{
		// Zig-zag maps 0 to 0, -1 to 1, 1 to 2 and -2 to 3, so values near zero need one byte.
		long zig = (aValue << 1) ^ (aValue >> 63);
		int pos = 0;
		// Seven bits per byte. For example, 300 zig-zags to 600, written as 0xD8 0x04.
		while((zig & ~0x7FL) != 0)
		{
			aBuf[pos++] = (byte)((zig & 0x7F) | 0x80);
			// An unsigned shift, so an all-ones zig from Long.MIN_VALUE still ends after 10 bytes.
			zig >>>= 7;
		}
		aBuf[pos++] = (byte)zig;
		return pos;
	}

	/**
	 * Decodes a compressed value, pulling one byte at a time from anIn
	 * @param aTmp one byte scratch buffer (its whole length is read each step)
	 * @param anIn stream to read from
	 * @return the decoded value
	 * @throws IOException if the stream ends or the encoding is longer than 10 bytes
	 */
	public static long decodeCompressed(byte[] aTmp, InputStream anIn) throws IOException
	{
		long zig = 0;
		// Ten groups of 7 bits cover 64 bits. A tenth byte with its top bit set is rejected as
		// corrupt.
		for(int shift = 0; shift < 70; shift += 7)
		{
			int read;
			do
			{
				// A read of zero bytes is retried rather than taken as end of stream.
				read = anIn.read(aTmp);
			} while(read == 0);
			if(read < 0)
			{
				throw new EOFException("Stream ended inside a compressed value");
			}
			int b = aTmp[0] & 0xFF;
			zig |= ((long)(b & 0x7F)) << shift;
			if((b & 0x80) == 0)
			{
				// Undoes the zig-zag: 3 gives -2 and 2 gives 1.
				return (zig >>> 1) ^ -(zig & 1);
			}
		}
		throw new IOException("Corrupt compressed value: more than " + MAX_COMPRESSED_SIZE + " bytes");
	}

	/**
	 * Encodes the low aSize bytes of aValue, most significant first, into aBuf
	 * @param aValue value to encode
	 * @param aSize number of bytes (1 to 8)
	 * @param aBuf buffer to encode into, from offset 0
	 */
	public static void encodeNative(long aValue, int aSize, byte[] aBuf)
	{
		for(int i = aSize - 1; i >= 0; i--)
		{
			// Bytes above aSize are dropped: 300 with aSize 1 gives 0x2C.
			aBuf[i] = (byte)aValue;
			aValue >>= 8;
		}
	}

	/**
	 * Decodes aSize bytes, most significant first, sign extending the result
	 * @param aSize number of bytes (1 to 8)
	 * @param aBuf buffer holding the bytes from offset 0
	 * @return the decoded value
	 */
	public static long decodeNative(int aSize, byte[] aBuf)
	{
		// The first byte keeps its sign, so 0xFF with aSize 1 decodes to -1.
		long value = aBuf[0];
		for(int i = 1; i < aSize; i++)
		{
			value = (value << 8) | (aBuf[i] & 0xFF);
		}
		return value;
	}
}
