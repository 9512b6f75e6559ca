/*
 * Checks that values written by fEventOutputStream read back equal and in order through
 * fEventInputStream, in both native and compressed modes. The values cover primitives, strings,
 * arrays and whole dictionaries. Boundary longs exercise every width of the compressed codec. The
 * codec helpers are also checked directly for byte counts and byte order. Rollback must push a
 * value back so that it is the next one read.
 */
package com.zalvavio.foundation.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zalvavio.foundation.base.fEventDictionary;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.junit.Test;

/**
 * Everything fEventOutputStream writes reads back equal through fEventInputStream, with and
 * without binary compression.
 */
public class EventStreamTest
{
	/**
	 * 63/-64 and 64/-65 straddle the one-byte compressed limit shown below, 127/128 the byte
	 * range, and the int and long extremes the widest cases; the last entry is a 40-bit value.
	 */
	private static final long[] LONGS = { 0, 1, -1, 63, -64, 64, -65, 127, 128, 300, -300, Integer.MAX_VALUE,
			Integer.MIN_VALUE, Long.MAX_VALUE, Long.MIN_VALUE, 0x123456789AL };

	private static fEventInputStream reader(ByteArrayOutputStream aBytes, boolean aCompressed)
	{
		// The reader must be given the same compression flag the writer used, or the bytes decode
		// differently.
		return new fEventInputStream(new ByteArrayInputStream(aBytes.toByteArray()), 10000, aCompressed);
	}

	private static void roundTripPrimitives(boolean aCompressed) throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		fEventOutputStream out = new fEventOutputStream(bytes, aCompressed);
		for (long l : LONGS)
		{
			out.writeLong(l);
			out.writeInt((int) l);
			out.writeShort((short) l);
			out.writeByte((byte) l);
			// Dividing gives fractional values in every width, and each long is also narrowed into
			// each smaller type.
			out.writeFloat(l / 3.0f);
			out.writeDouble(l / 7.0);
		}
		out.writeBoolean(true);
		out.writeBoolean(false);
		out.writeFloat(Float.NaN);
		out.writeDouble(-0.0);
		out.writeString("h\u00e9llo \u20ac");
		out.writeByteArray(new byte[] { 1, -2, 3 });
		out.writeLongArray(LONGS);
		out.flush();
		// The stream's own count must match the bytes it actually flushed.
		assertEquals(bytes.size(), out.getByteCount());

		fEventInputStream in = reader(bytes, aCompressed);
		for (long l : LONGS)
		{
			assertEquals(l, in.readLong());
			assertEquals((int) l, in.readInt());
			assertEquals((short) l, in.readShort());
			assertEquals((byte) l, in.readByte());
			// Comparing bit patterns makes NaN and -0.0 exact, which a delta comparison cannot do.
			assertEquals(Float.floatToIntBits(l / 3.0f), Float.floatToIntBits(in.readFloat()));
			assertEquals(Double.doubleToLongBits(l / 7.0), Double.doubleToLongBits(in.readDouble()));
		}
		assertTrue(in.readBoolean());
		assertEquals(false, in.readBoolean());
		assertTrue(Float.isNaN(in.readFloat()));
		assertEquals(Double.doubleToLongBits(-0.0), Double.doubleToLongBits(in.readDouble()));
		assertEquals("h\u00e9llo \u20ac", in.readString());
		assertArrayEquals(new byte[] { 1, -2, 3 }, in.readByteArray());
		assertArrayEquals(LONGS, in.readLongArray());
		// Nothing left over shows the reader consumed exactly what the writer produced.
		assertEquals(0, in.available());
	}

	@Test
	public void primitivesRoundTripNativeAndCompressed() throws IOException
	{
		roundTripPrimitives(false);
		roundTripPrimitives(true);
	}

	@Test
	public void codecSizesAndRollback() throws IOException
	{
		byte[] buf = new byte[10];
		// small magnitudes take one byte, the widest values ten
		assertEquals(1, fEventStreamConstants.encodeCompressed(-64, buf));
		// 64 is one past the one-byte range and takes two bytes, while Long.MIN_VALUE takes ten.
		assertEquals(2, fEventStreamConstants.encodeCompressed(64, buf));
		assertEquals(10, fEventStreamConstants.encodeCompressed(Long.MIN_VALUE, buf));
		// The most significant byte is written first, so 0x01020304 becomes 1, 2, 3, 4.
		fEventStreamConstants.encodeNative(0x01020304, 4, buf);
		assertArrayEquals(new byte[] { 1, 2, 3, 4 }, java.util.Arrays.copyOf(buf, 4));
		// FF FE read as a signed 2-byte value is 0xFFFE, which is -2.
		assertEquals(-2, fEventStreamConstants.decodeNative(2, new byte[] { (byte) 0xFF, (byte) 0xFE }));

		// a value pushed back is the next one read, in both encodings
		for (boolean compressed : new boolean[] { false, true })
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			fEventOutputStream out = new fEventOutputStream(bytes, compressed);
			out.writeInt(-5000);
			fEventInputStream in = reader(bytes, compressed);
			// 77 is pushed back ahead of the -5000 already in the stream, so it is read first.
			in.rollback(77);
			assertEquals(77, in.readInt());
			assertEquals(-5000, in.readInt());
		}
	}

	@Test
	public void dictionaryRoundTrip() throws IOException
	{
		fEventDictionary nested = new fEventDictionary();
		nested.put("inner", "value");
		fEventDictionary dict = new fEventDictionary();
		dict.put("string", "text");
		dict.put("long", Long.MIN_VALUE);
		dict.put("int", -12345);
		dict.put("short", (short) 300);
		dict.put("byte", (byte) -7);
		dict.put("bool", true);
		dict.put("char", 'x');
		dict.put("float", 1.5f);
		dict.put("double", -2.25);
		dict.put("bytes", new byte[] { 9, 8, 7 });
		dict.put("longs", new long[] { 1, -1, Long.MAX_VALUE });
		dict.put("dict", nested);
		// Characters above 127 check that char arrays are not narrowed to ASCII.
		char[] chars = { 'a', '\u00e9', '\u00ff' };
		dict.put("chars", chars);

		for (boolean compressed : new boolean[] { false, true })
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			fEventOutputStream out = new fEventOutputStream(bytes, compressed);
			dict.writeExternal(out);
			out.flush();
			fEventDictionary back = new fEventDictionary();
			back.readExternal(reader(bytes, compressed));
			assertEquals("value", back.getDictionary("dict").getString("inner"));
			assertEquals(dict.getKeySet().size(), back.getKeySet().size());
			// The comparison runs both ways so that neither dictionary can hold an entry the other
			// lacks.
			assertTrue(dict.compareTo(back));
			assertTrue(back.compareTo(dict));
			assertEquals(Long.MIN_VALUE, back.getLong("long"));
			assertEquals(-2.25, back.getDouble("double"), 0.0);
			assertArrayEquals(new long[] { 1, -1, Long.MAX_VALUE }, back.getLongArray("longs"));
			assertArrayEquals(chars, back.getCharArray("chars"));
		}
	}
}
