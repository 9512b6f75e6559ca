/*
 * Carries a batch of ACL entries together with an add, modify or delete command, a scope bit set
 * and a list of node names. These are serialised after whatever nSynchronousAdmin writes.
 * setChannels, setQueues and setRealm test bits of the scope byte. performRead checks the counts
 * it reads and rejects a message that has neither nodes nor the realm bit.
 */
package com.zalvavio.nirvana.nAdmin.events;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.security.fAclEntry;
import com.zalvavio.foundation.security.fAclGroup;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class nACLEntryRequests extends nSynchronousAdmin
{
	public static final byte sAdd = 0;
	public static final byte sMod = 1;
	public static final byte sDel = 2;
	
	/**
	 * Bit values for myTypeFlag. Channels and queues can combine, while realm stands alone.
	 */
	private static final byte sChannels = 1;
	private static final byte sQueues = 2;
	private static final byte sRealm = 8;
	
	private byte myCommand;
	private byte myTypeFlag;
	private fAclEntry myEntries[];
	private String[] myNodes;

	public nACLEntryRequests(byte aCommand, fAclEntry[] aEntries, String[] aNodes,
			boolean aChannelFlag, boolean aQueueFlag, boolean aRealmFlag)
	{
		super(49);
		myCommand = aCommand;
		myEntries = aEntries;
		myNodes = aNodes;
		// Channels sets 1 and queues adds 2, so both together give 3 and queues alone gives 2.
		// Realm then overwrites the result with 8, so realm plus channels keeps only the realm
		// bit.
		if (aChannelFlag)
			myTypeFlag = sChannels;

		if (aQueueFlag)
			myTypeFlag += sQueues;
		
		if (aRealmFlag)
			myTypeFlag = sRealm;
	}

	/**
	 * Used by nAdminEventFactory for type 49 before performRead fills the fields. myNodes stays
	 * null until then.
	 */
	public nACLEntryRequests()
	{
		super(49);
		myEntries = new fAclEntry[0];
	}

	public boolean setChannels()
	{
		return (myTypeFlag & sChannels) != 0;
	}

	public boolean setQueues()
	{
		return (myTypeFlag & sQueues) != 0;
	}
	
	public boolean setRealm()
	{
		return (myTypeFlag & sRealm) != 0;
	}

	public fAclEntry[] getEntries()
	{
		return myEntries;
	}

	public byte getCommand()
	{
		return myCommand;
	}
	
	public String[] getNodes()
	{
		return myNodes;
	}

	protected void performRead(fEventInputStream aInput) throws IOException
	{
		super.performRead(aInput);
		myCommand = aInput.readByte();
		myTypeFlag = aInput.readByte();
		int count = aInput.readInt();
		// A negative count cannot be a length and is rejected before anything is allocated.
		if (count < 0) throw new IOException("Invalid event detected");
		// The initial capacity is capped at 1024 so a large declared count does not preallocate a
		// huge list. The list grows only as entries are actually read.
		List<fAclEntry> entries = new ArrayList<fAclEntry>(Math.min(count, 1024));
		for (int i = 0; i < count; i++) {
			fAclEntry entry = new fAclEntry();
			entry.readExternal(aInput);
			entries.add(entry);
		}
		myEntries = entries.toArray(new fAclEntry[entries.size()]);
		// The node count is read as unsigned 16-bit, so up to 65535 matches what performWrite
		// wrote. A count of zero leaves myNodes null.
		int mn = aInput.readShort() & 0xFFFF;
		if (mn != 0) {
			myNodes = new String[mn];
			for (int i = 0; i < myNodes.length; i++) {
				myNodes[i] = aInput.readString();
			}
		}
		// A message without nodes is accepted only when the realm bit is set.
		if (myNodes == null && !setRealm() )throw new IOException("Invalid event detected");
	}

	public String getEventName()
	{
		return "nACLEntryRequests";
	}


	protected void performWrite(fEventOutputStream aOutput) throws IOException
	{
		super.performWrite(aOutput);
		aOutput.writeByte(myCommand);
		aOutput.writeByte(myTypeFlag);
		aOutput.writeInt(myEntries.length);
		for (int i = 0; i < myEntries.length; i++) {
			// A group subject is rebuilt as an fAclGroup with the same name and privileges before
			// it is written. The new entry is stored back into myEntries, which is the array that
			// was handed to the constructor.
			if (myEntries[i].getSubject().isGroup())
				myEntries[i] = new fAclEntry(new fAclGroup(myEntries[i]
						.getSubject().getName()), myEntries[i].getPriv());
			myEntries[i].writeExternal(aOutput);
		}
		// A null node array is written as count 0, which performRead turns back into null.
		if (myNodes == null) {
			aOutput.writeShort((short) 0);
		} else {
			aOutput.writeShort((short) myNodes.length);
			for (int i = 0; i < myNodes.length; i++) {
				aOutput.writeString(myNodes[i]);
			}
		}
	}
}
