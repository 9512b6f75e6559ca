/*
 * Admin event of type 44 that requests maintenance either of one named channel or of audit data,
 * depending on which constructor is used. Each of those two constructors leaves the other field
 * null or false.
 */
package com.zalvavio.nirvana.nAdmin.events;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;

import java.io.IOException;

public class nChannelMaintenance extends nEventAdmin
{
	private String myChannelName;
	private boolean myAuditMaint;

	public nChannelMaintenance()
	{
		super(44);
	}

	public nChannelMaintenance(String aChannelName)
	{
		this();
		myChannelName = aChannelName;
		myAuditMaint = false;
	}

	public nChannelMaintenance(boolean aAuditMaint)
	{
		this();
		myChannelName = null;
		myAuditMaint = aAuditMaint;
	}

	public boolean maintainAudit()
	{
		return myAuditMaint;
	}

	public String getChannelName()
	{
		return myChannelName;
	}

	/**
	 * The name is written without a presence flag, so a null name from the boolean constructor is
	 * encoded by writeString itself. performRead reads both fields back in the same order.
	 */
	protected void performWrite(fEventOutputStream aOutput) throws IOException
	{
		aOutput.writeString(myChannelName);
		aOutput.writeBoolean(myAuditMaint);
	}

	protected void performRead(fEventInputStream aInput) throws IOException
	{
		myChannelName = aInput.readString();
		myAuditMaint = aInput.readBoolean();
	}

	public String getEventName()
	{
		return "Channel Maintainance";
	}
}
