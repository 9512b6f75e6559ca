package com.zalvavio.foundation.io;

import java.io.DataOutputStream;
import java.io.OutputStream;

/**
 * A DataOutputStream that can be moved to a new target, so one instance can be pooled and reused.
 */
public class fDataOutputStream extends DataOutputStream
{
	/**
	 * @param anOut the target
	 */
	public fDataOutputStream(OutputStream anOut)
	{
		super(anOut);
	}

	/**
	 * Writes to anOut from now on and restarts the written count
	 * @param anOut the new target
	 */
	public void reset(OutputStream anOut)
	{
		out = anOut;
		// written is what size() returns. Clearing it makes size() count only bytes sent to the
		// new target.
		written = 0;
	}
}
