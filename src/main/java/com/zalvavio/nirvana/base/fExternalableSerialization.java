package com.zalvavio.nirvana.base;

import com.zalvavio.foundation.base.fExternalable;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;

import java.io.IOException;

/**
 * Pairs the read and write of one fExternalable type for one protocol version; what writeExternal
 * writes, readExternal must read back in the same order.
 *
 * @param <T> the type serialised
 */
public interface fExternalableSerialization<T extends fExternalable>
{
	/**
	 * Reads the fields of target from the stream
	 *
	 * @param in the stream to read
	 * @param target the object to fill
	 * @throws IOException if the stream fails
	 */
	void readExternal(fEventInputStream in, T target) throws IOException;

	/**
	 * Writes the fields of target to the stream
	 *
	 * @param out the stream to write
	 * @param target the object to write
	 * @throws IOException if the stream fails
	 */
	void writeExternal(fEventOutputStream out, T target) throws IOException;
}
