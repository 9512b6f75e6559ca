package com.zalvavio.foundation.base;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;

import java.io.IOException;

/**
 * An object that writes itself to, and reads itself back from, the framework's event streams.
 * readExternal must read the fields in the order writeExternal wrote them.
 */
public interface fExternalable {

	/** Reads this object's state from the stream. */
	void readExternal(fEventInputStream in) throws IOException;

	/** Writes this object's state to the stream. */
	void writeExternal(fEventOutputStream out) throws IOException;
}
