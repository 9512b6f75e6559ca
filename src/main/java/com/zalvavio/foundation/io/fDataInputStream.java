package com.zalvavio.foundation.io;

import java.io.DataInputStream;
import java.io.InputStream;

/**
 * A DataInputStream that can be moved to a new source, so one instance can be pooled and reused.
 */
public class fDataInputStream extends DataInputStream
{
	/**
	 * @param anIn the source
	 */
	public fDataInputStream(InputStream anIn)
	{
		// The source is DataInputStream's in field, which reset replaces.
		super(anIn);
	}

	/**
	 * @param anIn the new source
	 */
	public void reset(InputStream anIn)
	{
		in = anIn;
	}
}
