package com.zalvavio.foundation.drivers.configuration;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;

import java.io.IOException;

/**
 * Loop driver settings. It adds no fields of its own, so all of its serialisation is handled by
 * the parent.
 */
public class fLoopConfig extends fBaseDriverConfig
{
	/**
	 * Constructor that just passes up chain
	 */
	public fLoopConfig()
	{
		// Uses the fixed name and protocol "loop", the wildcard address and port 0 for every
		// instance.
		super("loop", "loop", "0.0.0.0", 0);
	}

	/**
	 * Just uses super
	 */
	public void writeExternal(fEventOutputStream stream) throws IOException
	{
		super.writeExternal(stream);
	}

	/**
	 * Just uses super
	 */
	public void readExternal(fEventInputStream stream) throws IOException
	{
		super.readExternal(stream);
	}

	/**
	 * Just uses super
	 */
	public void readOrigExternal(fEventInputStream stream) throws IOException
	{
		super.readOrigExternal(stream);
	}
	
	/**
	 * Just uses super
	 */
	public void readOldExternal(fEventInputStream stream) throws IOException
	{
		super.readOldExternal(stream);
	}
}
