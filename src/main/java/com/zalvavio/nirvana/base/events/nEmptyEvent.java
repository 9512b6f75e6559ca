/*
 * An event that carries only its id and a fixed name; it has no body, so its frame on the wire is
 * just the zero int that nEvent appends.
 */
package com.zalvavio.nirvana.base.events;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;

import java.io.IOException;

public class nEmptyEvent extends nEvent {

	public nEmptyEvent(int anId)
	{
		super(anId);
	}

	public String getEventName()
	{
		return "Unknown Event";
	}

	/**
	 * Writes no bytes, so writeExternal emits only its trailing zero int.
	 */
	protected void performWrite(fEventOutputStream anOutput) throws IOException
	{

	}

	/**
	 * Reads no bytes; readExternal then expects the zero trailer next.
	 */
	protected void performRead(fEventInputStream anInput) throws IOException
	{

	}

}
