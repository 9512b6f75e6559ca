package com.zalvavio.foundation.utils;

/**
 * Optional native helpers for the shared-memory transport, bound to the JNI library
 * "nativeaccess" when it is on java.library.path. Callers check isAvailable and use their own Java
 * paths when the library is absent.
 */
public final class NativeAccess {

	/**
	 * Fixed at class load. Calling a native method when this is false throws UnsatisfiedLinkError.
	 */
	private static final boolean sAvailable;

	static {
		boolean loaded = false;
		try {
			// Tried once, when the class is loaded. A restricted loader throws SecurityException,
			// which is treated like a missing library.
			System.loadLibrary("nativeaccess");
			loaded = true;
		} catch (UnsatisfiedLinkError | SecurityException e) {
			// library not installed: the Java paths are used
		}
		sAvailable = loaded;
	}

	private NativeAccess() {
	}

	/** True when the native library was loaded. */
	public static boolean isAvailable() {
		return sAvailable;
	}

	/** Executes the CPU's spin-wait hint. */
	public static native void pause();

	/**
	 * Spins up to spinCount times while the long at the native address equals testValue and
	 * returns the last value read (which may still equal testValue).
	 */
	public static native long spinWhileEqual(long address, long testValue, long spinCount);
}
