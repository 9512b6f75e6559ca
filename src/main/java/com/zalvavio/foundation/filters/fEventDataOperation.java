package com.zalvavio.foundation.filters;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * Reads the event's payload (big-endian): 1 length, 2 byte, 3 short, 4 int, 5 long, 6 float and
 * 7 double at an offset, 8 string (UTF-8) at an offset with a length, 9 the tag as a string.
 */
public class fEventDataOperation extends fOperation
{
	private final int myCode;
	private final Object myArg1;
	private final Object myArg2;

	/**
	 * @param aCode the function code, 1 to 9
	 * @param anArg1 the offset (codes 2 to 8), or null
	 * @param anArg2 the length (code 8), or null
	 */
	public fEventDataOperation(int aCode, Object anArg1, Object anArg2)
	{
		myCode = aCode;
		myArg1 = anArg1;
		myArg2 = anArg2;
	}

	@Override
	public Object evaluate(Object anEvent)
	{
		if (!(anEvent instanceof fFilterable))
		{
			return null;
		}
		// The tag is read before the payload is checked, so code 9 works even when there is no
		// payload.
		if (myCode == 9)
		{
			byte[] tag = ((fFilterable) anEvent).getTag();
			return (tag == null) ? null : new String(tag, StandardCharsets.UTF_8);
		}
		byte[] data = ((fFilterable) anEvent).getData();
		if (data == null)
		{
			return null;
		}
		if (myCode == 1)
		{
			return Long.valueOf(data.length);
		}
		Object off = fEventRule.resolve(anEvent, myArg1);
		Object len = fEventRule.resolve(anEvent, myArg2);
		// The offset must be integral for every code. The length is checked only for code 8.
		if (!fEventRule.isIntegral(off) || (myCode == 8 && !fEventRule.isIntegral(len)))
		{
			return null;
		}
		try
		{
			ByteBuffer buf = ByteBuffer.wrap(data);
			// The offset is narrowed to int. Absolute gets leave the buffer position alone and use
			// the default big-endian order.
			int pos = ((Number) off).intValue();
			switch (myCode)
			{
				case 2:
					// Signed: a byte 0xFF reads as -1.
					return Long.valueOf(buf.get(pos));
				case 3:
					return Long.valueOf(buf.getShort(pos));
				case 4:
					return Long.valueOf(buf.getInt(pos));
				case 5:
					return Long.valueOf(buf.getLong(pos));
				case 6:
					// The float is widened to Double, so it compares like the other floating
					// values.
					return Double.valueOf(buf.getFloat(pos));
				case 7:
					return Double.valueOf(buf.getDouble(pos));
				case 8:
					return new String(data, pos, ((Number) len).intValue(), StandardCharsets.UTF_8);
				default:
					return null;
			}
		}
		catch (IndexOutOfBoundsException e)
		{
			// A negative offset, an offset past the end, or a string length running past the end
			// gives null instead of failing.
			return null;
		}
	}
}
