/*
 * Audit event of type 78 carrying a long key, an optional event dictionary and two flags read
 * through addListener and replay. performWrite emits the key, then a presence boolean followed by
 * the dictionary when there is one, then the two flags. performRead consumes them in that same
 * order.
 */
package com.zalvavio.nirvana.nAdmin.events;

import com.zalvavio.foundation.base.fEventDictionary;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;

import java.io.IOException;

public class nAuditEvent extends nEventAdmin
{
	/**
	 * Returned by addListener. The boolean constructors store their assertAddListener argument
	 * here.
	 */
	private boolean request;
	private long myKey = 0;
	private boolean replay = false;
	
	public nAuditEvent() {
		super(78);
	}
	
	public nAuditEvent(boolean assertAddListener) {
		super(78);
		request = assertAddListener;
		replay = false;
	}
	
	public nAuditEvent(boolean assertAddListener, boolean replay) {
		super(78);
		this.request = assertAddListener;
		this.replay = replay;
	}	
	
	/**
	 * Builds the event from a dictionary alone, with request left false.
	 */
	public nAuditEvent(fEventDictionary dict){
		super(78);
		setDictionary(dict);
		replay = false;
	}
	
	public long getKey()
	{
		return myKey;
	}
	
	public void setKey(long aKey)
	{
		myKey = aKey;
	}

	public boolean addListener()
	{
		return request;
	}
	
	public boolean replay()
	{
		return replay;
	}

	public void performRead(fEventInputStream aInput) throws IOException
	{
		// Neither performRead nor performWrite calls a superclass method, so the wire form holds
		// only these fields.
		setKey(aInput.readLong());
		boolean readHeader = aInput.readBoolean();
		// When the presence flag is false myDictionary is not touched, so a reused instance keeps
		// whatever dictionary it already had.
		if (readHeader) {
			myDictionary = new fEventDictionary();
			myDictionary.readExternal(aInput);
		}
		request = aInput.readBoolean();
		replay = aInput.readBoolean();
	}
	
	public String getEventName()
	{
		return "Audit Event";
	}

	public void performWrite(fEventOutputStream aOutput) throws IOException
	{
		aOutput.writeLong(getKey());
		if (myDictionary == null) {
			aOutput.writeBoolean(false);
		} else {
			aOutput.writeBoolean(true); 
			myDictionary.writeExternal(aOutput);
		}
		aOutput.writeBoolean(request);
		aOutput.writeBoolean(replay);
	}
}
