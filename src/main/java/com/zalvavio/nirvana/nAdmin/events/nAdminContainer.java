/*
 * Wraps another nEvent as an admin event of type 100 so it can travel as one and be unwrapped by
 * the handler for that type.
 */
package com.zalvavio.nirvana.nAdmin.events;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.nirvana.base.events.nEvent;

import java.io.IOException;

public class nAdminContainer extends nEventAdmin
{
	private nEvent myEvent = null;
	
	public nAdminContainer(nEvent aEvent) {
		super(100);
		myEvent = aEvent;
	}
	
	/**
	 * Package-private constructor used by nAdminEventFactory. myEvent stays null until performRead
	 * runs.
	 */
	nAdminContainer() {
		super(100);
	}
	
	public nEvent getEvent(){
		return myEvent;
	}
	
	public String getEventName()
	{
		return "Admin Container";
	}
	
	protected void performRead(fEventInputStream aInput) throws IOException
	{
		// Reading assumes the inner event is preceded by its int type. The stream's factory builds
		// an empty instance for that type, which then reads its own fields.
		int eventType = aInput.readInt();
		myEvent = (nEvent) aInput.getFactory().getEvent(eventType);		
		myEvent.readExternal(aInput);
	}

	protected void performWrite(fEventOutputStream aOutput) throws IOException
	{
		aOutput.writeEvent(myEvent);
	}

}
