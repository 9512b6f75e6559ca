package com.zalvavio.foundation.memory;

import com.zalvavio.foundation.drivers.shm.MemoryMap;
import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.system.memory.Constants;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;
import java.nio.MappedByteBuffer;

/**
 * Maps files into memory for the stores and releases the mappings at once on unmap, rather than
 * leaving them to the garbage collector.
 */
public final class fMappedMemoryManager {

	/**
	 * This is created eagerly, giving one manager per process.
	 */
	private static final fMappedMemoryManager sInstance = new fMappedMemoryManager();

	private fMappedMemoryManager() {
	}

	/** Returns the process-wide manager. */
	public static fMappedMemoryManager getInstance() {
		return sInstance;
	}

	/**
	 * Maps the first size bytes of the file read/write (the file grows to size if shorter).
	 * @throws UncheckedIOException when the file cannot be mapped
	 */
	public MappedByteBuffer map(String name, RandomAccessFile raf, int size) {
		try {
			Constants.debugMsg("Mapping " + name + " (" + size + " bytes)");
			// The size is an int, so one mapping covers at most Integer.MAX_VALUE bytes.
			return MemoryMap.map(raf.getChannel(), size);
		} catch (IOException e) {
			// The error is logged with the name and size, then rethrown unchecked so callers need
			// not declare IOException.
			fConstants.logger.error("Mapped memory: unable to map " + name + " (" + size + " bytes)");
			throw new UncheckedIOException(e);
		}
	}

	/** Releases the mapping of the named file; the buffer must not be used afterwards. */
	public void unmap(String name, RandomAccessFile raf, MappedByteBuffer buffer) {
		Constants.debugMsg("Unmapping " + name);
		// The channel must belong to the same file the buffer was mapped from.
		MemoryMap.unmap(raf.getChannel(), buffer);
	}
}
