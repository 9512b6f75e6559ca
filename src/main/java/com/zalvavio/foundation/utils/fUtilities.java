package com.zalvavio.foundation.utils;

import java.lang.reflect.Field;
import java.nio.Buffer;
import java.nio.ByteBuffer;

import sun.misc.Unsafe;

/**
 * Small numeric and native-memory helpers.
 */
public final class fUtilities {

	private static final Unsafe sUnsafe;
	private static final long sAddressOffset;

	static {
		Unsafe unsafe = null;
		long offset = -1;
		try {
			Field f = Unsafe.class.getDeclaredField("theUnsafe");
			f.setAccessible(true);
			unsafe = (Unsafe) f.get(null);
			offset = unsafe.objectFieldOffset(Buffer.class.getDeclaredField("address"));
		} catch (ReflectiveOperationException | RuntimeException e) {
			// no access to buffer addresses on this VM
		}
		sUnsafe = unsafe;
		sAddressOffset = offset;
	}

	private fUtilities() {
	}

	/** Returns the smallest power of two that is at least value (1 for values below 2). */
	public static int findNextPowerOfTwo(int value) {
		return value <= 1 ? 1 : Integer.highestOneBit(value - 1) << 1;
	}

	/**
	 * Returns the native address of a direct buffer's memory.
	 * @throws IllegalArgumentException for a heap buffer
	 * @throws UnsupportedOperationException when the VM gives no access to buffer addresses
	 */
	public static long getMemoryAddress(ByteBuffer buffer) {
		if (!buffer.isDirect()) {
			throw new IllegalArgumentException("Not a direct buffer");
		}
		if (sAddressOffset < 0) {
			throw new UnsupportedOperationException("Buffer addresses are not accessible on this VM");
		}
		return sUnsafe.getLong(buffer, sAddressOffset);
	}
}
