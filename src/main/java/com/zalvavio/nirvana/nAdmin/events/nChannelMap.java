/*
 * Admin event of type 57 that requests channels, optionally one named channel, and carries back a
 * list of nSecureChannel entries. It overrides readExternal and writeExternal directly, calling
 * the superclass versions first. Each optional part is written as a presence boolean followed by
 * its data.
 */
package com.zalvavio.nirvana.nAdmin.events;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.nirvana.nAdmin.nSecureChannel;

import java.io.IOException;
import java.util.Vector;

public class nChannelMap extends nSynchronousAdmin
{
	private Vector myChannelList;
	/**
	 * Used only as a scratch variable inside writeExternal, where it is left holding the last
	 * channel written.
	 */
	private nSecureChannel myChannel;
	private String channelName = null;

	public nChannelMap()
	{
		super(57);
		myChannelList = new Vector();
	}

	public nChannelMap(String aChannelName)
	{
		super(57);
		myChannelList = new Vector();
		channelName = aChannelName;
	}

	public void addChannel(nSecureChannel aChannel)
	{
		if (myChannelList == null)
			myChannelList = new Vector();

		myChannelList.addElement(aChannel);
	}

	public Vector getChannels()
	{
		return myChannelList;
	}

	public String getRequestChannel()
	{
		return channelName;
	}

	public void readExternal(fEventInputStream aInput) throws IOException
	{
		super.readExternal(aInput);
		// When the flag is false the existing list is kept, which for an instance from the
		// no-argument constructor is an empty Vector.
		if (aInput.readBoolean()) {
			myChannelList = new Vector();
			// The count is not range-checked. A negative value just skips the loop and leaves the
			// list empty.
			int count = aInput.readInt();
			for (int i = 0; i < count; i++) {
				nSecureChannel r = new nSecureChannel();
				r.readExternal(aInput);
				myChannelList.addElement(r);
			}
		}

		// A false flag sets channelName to null, so a request without a channel name round-trips
		// as null.
		boolean b = aInput.readBoolean();

		if (b) {
			channelName = aInput.readString();
		} else {
			channelName = null;
		}

	}

	public void writeExternal(fEventOutputStream aOutput) throws IOException
	{
		super.writeExternal(aOutput);
		if (myChannelList != null) {
			aOutput.writeBoolean(true);
			aOutput.writeInt(myChannelList.size());
			for (int i = 0; i < myChannelList.size(); i++) {
				// Every element is cast to nSecureChannel, so any other object added through the
				// Vector returned by getChannels makes this cast throw.
				myChannel = (nSecureChannel) myChannelList.elementAt(i);
				myChannel.writeExternal(aOutput);
			}
		} else {
			aOutput.writeBoolean(false);
		}

		if (channelName != null) {
			aOutput.writeBoolean(true);
			aOutput.writeString(channelName);
		} else {
			aOutput.writeBoolean(false);
		}
	}

	public String getEventName()
	{
		return "Channel List";
	}
}
