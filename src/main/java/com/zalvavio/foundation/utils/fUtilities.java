package com.zalvavio.foundation.utils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Small numeric and native-memory helpers.
 */
public final class fUtilities {

	/**
	 * Reached through reflection, so the class loads on a VM without sun.misc.Unsafe. The fields
	 * are then left null and -1.
	 */
	private static final Object sUnsafe;
	private static final Method sGetLong;
	private static final long sAddressOffset;

	static {
		Object unsafe = null;
		Method getLong = null;
		// -1 means no address access; getMemoryAddress checks for it.
		long offset = -1;
		try {
			Class<?> c = Class.forName("sun.misc.Unsafe");
			Field f = c.getDeclaredField("theUnsafe");
			f.setAccessible(true);
			unsafe = f.get(null);
			getLong = c.getMethod("getLong", Object.class, long.class);
			// Buffer.address holds the native memory address of a direct buffer.
			offset = (Long) c.getMethod("objectFieldOffset", Field.class).invoke(unsafe, Buffer.class.getDeclaredField("address"));
		} catch (ReflectiveOperationException | RuntimeException e) {
			// no access to buffer addresses on this VM
		}
		sUnsafe = unsafe;
		sGetLong = getLong;
		sAddressOffset = offset;
	}

	private fUtilities() {
	}

	/** Returns the smallest power of two that is at least value (1 for values below 2). */
	public static int findNextPowerOfTwo(int value) {
		// 5 gives highestOneBit(4) << 1 = 8, and 8 gives highestOneBit(7) << 1 = 8. Inputs up to 1
		// << 30 give a power of two that fits in an int.
		return value <= 1 ? 1 : Integer.highestOneBit(value - 1) << 1;
	}

	/**
	 * Returns the native address of a direct buffer's memory.
	 * @throws IllegalArgumentException for a heap buffer
	 * @throws UnsupportedOperationException when the VM gives no access to buffer addresses
	 */
	public static long getMemoryAddress(ByteBuffer buffer) {
		// A heap buffer is backed by a Java array and has no fixed native address.
		if (!buffer.isDirect()) {
			throw new IllegalArgumentException("Not a direct buffer");
		}
		if (sAddressOffset < 0) {
			throw new UnsupportedOperationException("Buffer addresses are not accessible on this VM");
		}
		try {
			return (Long) sGetLong.invoke(sUnsafe, buffer, sAddressOffset);
		} catch (ReflectiveOperationException e) {
			throw new UnsupportedOperationException("Buffer address not readable", e);
		}
	}
}
