package com.zalvavio.foundation.drivers.shm;

import com.zalvavio.foundation.fConstants;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

/**
 * A file mapped read-write into memory (MappedByteBuffer), shared by every process that maps
 * the same file. Also holds the map/unmap helpers of the SHM pipes.
 */
public class MemoryMap {
	/**
	 * Filled by the static block below. Both stay null where the runtime has no such method, and
	 * unmap then does nothing.
	 */
	private static final Method sInvokeCleaner;
	private static final Object sUnsafe;
	static {
		Method m = null;
		Object u = null;
		try {
			// Any failure in this lookup is caught below, so the class still loads without
			// explicit unmapping.
			Class<?> c = Class.forName("sun.misc.Unsafe");
			Field f = c.getDeclaredField("theUnsafe");
			f.setAccessible(true);
			u = f.get(null);
			m = c.getMethod("invokeCleaner", ByteBuffer.class);
		} catch (Throwable t) {
			// no explicit unmap: the mapping goes when the buffer is garbage collected
		}
		// Assigned after the try so each final field gets exactly one assignment, whatever the
		// lookup threw.
		sInvokeCleaner = m;
		sUnsafe = u;
	}

	private final RandomAccessFile myFile;
	private final FileChannel myChannel;
	private final MappedByteBuffer myMap;
	private boolean isClosed;

	/**
	 * Maps a file, creating it, or growing it to the size, if needed.
	 * @param aPath the file
	 * @param aSize the number of bytes to map
	 * @throws IOException if the file can't be opened or mapped
	 */
	public MemoryMap(String aPath, int aSize) throws IOException {
		myFile = new RandomAccessFile(aPath, "rw");
		try {
			// The file only ever grows. A longer existing file keeps its length, and only its
			// first aSize bytes are mapped.
			if (myFile.length() < aSize) {
				myFile.setLength(aSize);
			}
			myChannel = myFile.getChannel();
			myMap = map(myChannel, aSize);
		} catch (IOException e) {
			myFile.close();
			throw e;
		}
	}

	/** @return the mapped buffer */
	public MappedByteBuffer getMap() {
		return myMap;
	}

	/** Forces the mapped bytes out to the file. */
	public void flush() {
		myMap.force();
	}

	/** Sets every mapped byte to zero. */
	public void clearAll() {
		for (int i = 0; i < myMap.capacity(); i++) {
			myMap.put(i, (byte) 0);
		}
		myMap.force();
	}

	/**
	 * Unmaps the buffer and closes the file.
	 * @throws IOException if the file can't be closed
	 */
	public synchronized void close() throws IOException {
		// The flag makes a second close do nothing. Being synchronized, two threads can't unmap
		// the same buffer twice.
		if (!isClosed) {
			isClosed = true;
			// Unmaps before closing the channel. myMap must not be read or written after this.
			unmap(myChannel, myMap);
			myChannel.close();
			myFile.close();
		}
	}

	/**
	 * Maps the first bytes of a file read-write.
	 * @param aChannel the file's channel
	 * @param aSize the number of bytes to map
	 * @return the mapped buffer
	 * @throws IOException if the mapping fails
	 */
	public static MappedByteBuffer map(FileChannel aChannel, long aSize) throws IOException {
		return aChannel.map(FileChannel.MapMode.READ_WRITE, 0L, aSize);
	}

	/**
	 * Releases a mapping at once instead of waiting for the garbage collector. The buffer must
	 * not be used afterwards.
	 * @param aChannel the file's channel (left open)
	 * @param aBuffer the mapped buffer
	 */
	public static void unmap(FileChannel aChannel, MappedByteBuffer aBuffer) {
		if (sInvokeCleaner == null || aBuffer == null) {
			return;
		}
		try {
			sInvokeCleaner.invoke(sUnsafe, aBuffer);
		} catch (Exception e) {
			// Failures are only logged, so close still goes on to close the channel and file.
			fConstants.logger.warn(e);
		}
	}
}
