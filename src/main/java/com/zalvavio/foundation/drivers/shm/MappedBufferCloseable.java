package com.zalvavio.foundation.drivers.shm;

import java.io.Closeable;
import java.io.IOException;

/**
 * A memory-mapped resource whose close only marks it closed; the mapping itself is released
 * later, by FileCareTaker, through closeMappedResource, once no thread can still be using it.
 */
public interface MappedBufferCloseable extends Closeable {
	/**
	 * Unmaps the buffer and closes its file.
	 * @throws IOException if the file can't be closed
	 */
	void closeMappedResource() throws IOException;
}
