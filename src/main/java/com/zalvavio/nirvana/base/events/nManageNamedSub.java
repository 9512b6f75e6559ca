/*
 * Carries a command about a named subscription, such as add, delete, get, unbind, rebuild or
 * clear, and serializes it in one of several wire layouts. Besides the command it holds the
 * subscription's flags, a start event id, an optional selector and an optional array of
 * nBaseNamedObject entries. performWrite and performRead first let the superclass handle its part,
 * then pick a layout object from the static serialization table by the stream factory's protocol
 * version. The table is filled once in the static initializer, and each layout writes and reads
 * the fields in one fixed order, so both ends must use the same version. Flag bits are packed into
 * one byte per event and, in the older layouts, one byte per list entry.
 */
package com.zalvavio.nirvana.base.events;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.nirvana.base.nBaseNamedObject;
import com.zalvavio.nirvana.base.nChannelAttributes;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class nManageNamedSub extends nCachedChannelAttributes 
{

	/**
	 * Bit masks for the packed flag byte. Each is a distinct power of two, so adding them gives
	 * the same result as OR-ing them, and all six together make 95, which fits in a signed byte.
	 * The value 32 is not used.
	 */
	private static final byte sIsClusterWide = 1;
	private static final byte sIsPriorityEnabled = 2;
	private static final byte sIsQueued = 4;
	private static final byte sIsShared = 8;
	private static final byte sHasSelector = 16;
	private static final byte sIsSerial = 64;
	
	

	/**
	 * Command codes held in myCommand and sent as a single byte. They run from 0 to 7.
	 */
	public static final int sAdd      = 0;
	public static final int sDel      = 1;
	public static final int sGet      = 2;
	public static final int sUnbind   = 3;
	public static final int sAddOrFail = 4;
	public static final int sRebuild =5;
	public static final int sClear   = 6;
	public static final int sDelNoCallback = 7;



	/**
	 * Holds one layout per supported version, indexed by nEventFactory.getVersionPosition. Any
	 * slot the static block does not fill stays null, and a read or write at that version then
	 * fails with NullPointerException.
	 */
	private static nManageNamedSubSerialization[] serialization = new nManageNamedSubSerialization[nEventFactory.getSupportedVersionCount()];
	
	static{
		// Versions 9 and 10 map to Version9Protocol, 11 maps to Version11Protocol, and 12 through
		// 15 map to Version12Protocol. For example, v=13 fails the <=10 and <=11 tests and falls
		// into the last branch.
		for (int v=9;v<=15;v++){
			if (v <= 8) {			
				serialization[nEventFactory.getVersionPosition(v)] = new Version3Protocol();
			}else if (v <=10){
				serialization[nEventFactory.getVersionPosition(v)] = new Version9Protocol();
			}else if (v <= 11){
				serialization[nEventFactory.getVersionPosition(v)] = new Version11Protocol();
			}else {
				serialization[nEventFactory.getVersionPosition(v)] = new Version12Protocol();
			}
		}	
	}

	/**
	 * Reads the entry count written by writeInt and rejects a negative value with IOException
	 * before any loop uses it. A count of zero is accepted and produces an empty array. Entries
	 * are appended to an ArrayList one at a time, so a large count does not allocate storage up
	 * front.
	 */
	private static int readListLength(fEventInputStream stream) throws IOException {
		int length = stream.readInt();
		if (length < 0) {
			throw new IOException("Invalid list length: " + length);
		}
		return length;
	}

	/**
	 * Binds the generic per-version read/write contract to this event type so that the table can
	 * hold every layout.
	 */
	private static interface nManageNamedSubSerialization extends nEventSerialization <nManageNamedSub> {	
	}	

	/**
	 * Newest layout. List entries are handed to nBaseNamedObject's own writeExternal and
	 * readExternal, and the event-level flag byte also carries the serial and has-selector bits,
	 * followed by the selector string when that bit is set.
	 */
	private static class Version12Protocol implements nManageNamedSubSerialization {		
		public Version12Protocol() {
			super();
		}

		public void performWrite(fEventOutputStream stream, nManageNamedSub event) throws IOException {
			stream.writeByte(event.myCommand);
			stream.writeString(event.myName);
			// Writes a fixed -1 into the slot that every reader skips, which keeps the field
			// positions aligned with the read side.
			stream.writeLong(-1);
			stream.writeLong(event.myUniqueId);
			stream.writeBoolean(event.isPersistent);

			// A boolean marks whether a list follows. A null list is sent as false alone, while an
			// empty array is sent as true with a count of 0, so the reader can tell the two apart.
			if (event.myList != null) {
				stream.writeBoolean(true);
				stream.writeInt(event.myList.length);
                                for (nBaseNamedObject _object : event.myList) {
                                    _object.writeExternal(stream);
                                }
			} else {
				stream.writeBoolean(false);
			}

			stream.writeLong(event.myStartEID);
			// Example: cluster-wide, shared and with a selector gives 1 + 8 + 16 = 25. The first
			// test assigns rather than adds, which gives the same result because flags starts at
			// 0.
			byte flags = 0;
			if (event.isClusterWide) {
				flags = sIsClusterWide;
			} 			
			if (event.isPriorityEnabled) {
				flags += sIsPriorityEnabled;
			} 
			if (event.isShared) {
				flags += sIsShared;
			} 
			if (event.isQueued) {
				flags += sIsQueued;
			} 
			if (event.isSerial) {
				flags += sIsSerial;
			} 
			if (event.mySelector!=null) {
				flags += sHasSelector;
			} 
			stream.writeByte(flags);
			// The selector string is written only when its bit was set above, so the reader knows
			// whether to consume it. An empty but non-null selector is still sent.
			if (event.mySelector!=null) {
				stream.writeString(event.mySelector);
			}
		}

		/**
		 * Reads the fields in exactly the order performWrite wrote them, so any change to one side
		 * must be mirrored on the other.
		 */
		public void performRead(fEventInputStream stream, nManageNamedSub event) throws IOException {
			event.myCommand = stream.readByte();
			event.myName = stream.readString();
			stream.readLong();// channel attribute id slot, value ignored
			event.myUniqueId = stream.readLong();
			event.isPersistent = stream.readBoolean();

			// When the marker is false, myList is left as it was, which is null on an instance
			// built with the no-argument constructor.
			if (stream.readBoolean()) {	
				int pLength = readListLength(stream);
				List<nBaseNamedObject> list = new ArrayList<nBaseNamedObject>();
				for (int i = 0;i< pLength;i++){
					nBaseNamedObject bno = new nBaseNamedObject();
					bno.readExternal(stream);
					list.add(bno);
				}
				event.myList = list.toArray(new nBaseNamedObject[list.size()]);
			}

			event.myStartEID = stream.readLong();
			byte flags = stream.readByte();
			event.isClusterWide = ((flags & sIsClusterWide) != 0) ? true : false;
			event.isPriorityEnabled = ((flags & sIsPriorityEnabled) != 0) ? true : false;
			event.isShared = ((flags & sIsShared) != 0) ? true : false;
			event.isQueued = ((flags & sIsQueued) != 0) ? true : false;
			event.isSerial = ((flags & sIsSerial) != 0) ? true : false;
			// Without the selector bit, mySelector is not touched and keeps whatever value the
			// instance already held.
			if ((flags & sHasSelector) != 0) {
				event.mySelector = stream.readString();
			}			
		}
	}		
	
	/**
	 * Layout that writes each list entry field by field, including a per-entry selector and
	 * length. Its event-level flag byte has no serial or selector bit, so isSerial and mySelector
	 * are not sent.
	 */
	private static class Version11Protocol implements nManageNamedSubSerialization {		
		public Version11Protocol() {
			super();
		}

		public void performWrite(fEventOutputStream stream, nManageNamedSub event) throws IOException {
			stream.writeByte(event.myCommand);
			stream.writeString(event.myName);
			stream.writeLong(-1);
			stream.writeLong(event.myUniqueId);
			stream.writeBoolean(event.isPersistent);

			if (event.myList != null) {
				stream.writeBoolean(true);
				stream.writeInt(event.myList.length);
				for (nBaseNamedObject _object : event.myList) {
					stream.writeString(_object.getName());
					stream.writeLong(_object.getEID());
					stream.writeLong(_object.getID());
					stream.writeBoolean(_object.isPersistent());

					byte flags = 0;
					if (_object.isClusterWide()) {
						flags = sIsClusterWide;
					} 			
					if (_object.isPriorityEnabled()) {
						flags += sIsPriorityEnabled;
					} 
					if (_object.isShared()) {
						flags += sIsShared;
					} 
					if (_object.isQueued()) {
						flags += sIsQueued;
					} 
					// The per-entry selector is sent only when it is non-null and non-empty. The
					// reader substitutes "" when the bit is absent, so a null selector comes back
					// as "".
					if (_object.getSelector()!=null && !_object.getSelector().isEmpty()) {
						flags += sHasSelector;
					} 
					stream.writeByte(flags);
					// The length is written before the optional selector, and performRead reads
					// them in the same order.
					stream.writeLong(_object.getLength());
					if (_object.getSelector()!=null && !_object.getSelector().isEmpty()) {
						stream.writeString(_object.getSelector());
					}

				}
			} else {
				stream.writeBoolean(false);
			}

			stream.writeLong(event.myStartEID);
			byte flags = 0;
			if (event.isClusterWide) {
				flags = sIsClusterWide;
			} 			
			if (event.isPriorityEnabled) {
				flags += sIsPriorityEnabled;
			} 
			if (event.isShared) {
				flags += sIsShared;
			} 
			if (event.isQueued) {
				flags += sIsQueued;
			} 
			stream.writeByte(flags);
		}

		public void performRead(fEventInputStream stream, nManageNamedSub event) throws IOException {
			event.myCommand = stream.readByte();
			event.myName = stream.readString();
			stream.readLong();// channel attribute id slot, value ignored
			event.myUniqueId = stream.readLong();
			event.isPersistent = stream.readBoolean();

			if (stream.readBoolean()) {	
				int pLength = readListLength(stream);
				List<nBaseNamedObject> list = new ArrayList<nBaseNamedObject>();
				for (int i = 0;i< pLength;i++){
					String name = stream.readString();
					long eid = stream.readLong();
					long channelId = stream.readLong();
					boolean isPersistent = stream.readBoolean();
					byte flags = stream.readByte();
					boolean clusterWide = ((flags & sIsClusterWide) != 0) ? true : false;
					boolean priority = ((flags & sIsPriorityEnabled) != 0) ? true : false;
					boolean shared = ((flags & sIsShared) != 0) ? true : false;
					boolean queued = ((flags & sIsQueued) != 0) ? true : false;
					boolean hasSelector = ((flags & sHasSelector) != 0) ? true : false;
					long length = stream.readLong();
					String selector = "";
					if (hasSelector){
						selector = stream.readString();
					}
					// Each rebuilt entry receives event.myUniqueId, read earlier in this method,
					// as a constructor argument, so the id must be read before the list. The final
					// argument is false for every entry decoded here.
					list.add(new nBaseNamedObject(name, eid, channelId, length, isPersistent, clusterWide, priority, shared, queued, event.myUniqueId,selector,false));
				}
				event.myList = list.toArray(new nBaseNamedObject[list.size()]);
			}

			event.myStartEID = stream.readLong();
			byte flags = stream.readByte();
			event.isClusterWide = ((flags & sIsClusterWide) != 0) ? true : false;
			event.isPriorityEnabled = ((flags & sIsPriorityEnabled) != 0) ? true : false;
			event.isShared = ((flags & sIsShared) != 0) ? true : false;
			event.isQueued = ((flags & sIsQueued) != 0) ? true : false;
		}
	}	

	/**
	 * This layout has no per-entry selector. The per-entry and event-level shared bits are
	 * written and decoded.
	 */
	private static class Version9Protocol implements nManageNamedSubSerialization {		
		public Version9Protocol() {
			super();
		}

		public void performWrite(fEventOutputStream stream, nManageNamedSub event) throws IOException {
			stream.writeByte(event.myCommand);
			stream.writeString(event.myName);
			stream.writeLong(-1);
			stream.writeLong(event.myUniqueId);
			stream.writeBoolean(event.isPersistent);

			if (event.myList != null) {
				stream.writeBoolean(true);
				stream.writeInt(event.myList.length);
				for (nBaseNamedObject _object : event.myList) {
					stream.writeString(_object.getName());
					stream.writeLong(_object.getEID());
					stream.writeLong(_object.getID());
					stream.writeBoolean(_object.isPersistent());

					byte flags = 0;
					if (_object.isClusterWide()) {
						flags = sIsClusterWide;
					} 			
					if (_object.isPriorityEnabled()) {
						flags += sIsPriorityEnabled;
					} 
					if (_object.isShared()) {
						flags += sIsShared;
					} 
					if (_object.isQueued()) {
						flags += sIsQueued;
					} 
					stream.writeByte(flags);
					// In this layout the length closes each entry, and no selector follows it.
					stream.writeLong(_object.getLength());
				}
			} else {
				stream.writeBoolean(false);
			}

			stream.writeLong(event.myStartEID);
			byte flags = 0;
			if (event.isClusterWide) {
				flags = sIsClusterWide;
			} 			
			if (event.isPriorityEnabled) {
				flags += sIsPriorityEnabled;
			} 
			if (event.isShared) {
				flags += sIsShared;
			} 
			if (event.isQueued) {
				flags += sIsQueued;
			} 
			stream.writeByte(flags);
		}

		public void performRead(fEventInputStream stream, nManageNamedSub event) throws IOException {
			event.myCommand = stream.readByte();
			event.myName = stream.readString();
			stream.readLong();// channel attribute id slot, value ignored
			event.myUniqueId = stream.readLong();
			event.isPersistent = stream.readBoolean();

			if (stream.readBoolean()) {	
				int pLength = readListLength(stream);
				List<nBaseNamedObject> list = new ArrayList<nBaseNamedObject>();
				for (int i = 0;i< pLength;i++){
					String name = stream.readString();
					long eid = stream.readLong();
					long channelId = stream.readLong();
					boolean isPersistent = stream.readBoolean();
					byte flags = stream.readByte();
					boolean clusterWide = ((flags & sIsClusterWide) != 0) ? true : false;
					boolean priority = ((flags & sIsPriorityEnabled) != 0) ? true : false;
					boolean shared = ((flags & sIsShared) != 0) ? true : false;
					boolean queued = ((flags & sIsQueued) != 0) ? true : false;
					long length = stream.readLong();
					// Every entry is given "" as its selector because this layout carries none.
					list.add(new nBaseNamedObject(name, eid, channelId, length, isPersistent, clusterWide, priority, shared, queued, event.myUniqueId,"",false));
				}
				event.myList = list.toArray(new nBaseNamedObject[list.size()]);
			}

			event.myStartEID = stream.readLong();
			byte flags = stream.readByte();
			event.isClusterWide = ((flags & sIsClusterWide) != 0) ? true : false;
			event.isPriorityEnabled = ((flags & sIsPriorityEnabled) != 0) ? true : false;
			event.isShared = ((flags & sIsShared) != 0) ? true : false;
			event.isQueued = ((flags & sIsQueued) != 0) ? true : false;
		}
	}	


	/**
	 * Oldest layout. Each entry carries only a name, two longs, a persistence flag and a flag
	 * byte, with no length or selector.
	 */
	private static class Version3Protocol implements nManageNamedSubSerialization {		
		public Version3Protocol() {
			super();
		}

		public void performWrite(fEventOutputStream stream, nManageNamedSub event) throws IOException {
			stream.writeByte(event.myCommand);
			stream.writeString(event.myName);
			stream.writeLong(-1);
			stream.writeLong(event.myUniqueId);
			stream.writeBoolean(event.isPersistent);

			if (event.myList != null) {
				stream.writeBoolean(true);
				stream.writeInt(event.myList.length);
				for (nBaseNamedObject _object : event.myList) {
					stream.writeString(_object.getName());
					stream.writeLong(_object.getEID());
					stream.writeLong(_object.getID());
					stream.writeBoolean(_object.isPersistent());

					byte flags = 0;
					if (_object.isClusterWide()) {
						flags = sIsClusterWide;
					} 			
					if (_object.isPriorityEnabled()) {
						flags += sIsPriorityEnabled;
					} 
					if (_object.isShared()) {
						flags += sIsShared;
					} 
					if (_object.isQueued()) {
						flags += sIsQueued;
					} 
					stream.writeByte(flags);
				}
			} else {
				stream.writeBoolean(false);
			}

			stream.writeLong(event.myStartEID);
			byte flags = 0;
			if (event.isClusterWide) {
				flags = sIsClusterWide;
			} 			
			if (event.isPriorityEnabled) {
				flags += sIsPriorityEnabled;
			} 
			if (event.isShared) {
				flags += sIsShared;
			} 
			if (event.isQueued) {
				flags += sIsQueued;
			} 
			stream.writeByte(flags);
		}

		public void performRead(fEventInputStream stream, nManageNamedSub event) throws IOException {
			event.myCommand = stream.readByte();
			event.myName = stream.readString();
			stream.readLong();// channel attribute id slot, value ignored
			event.myUniqueId = stream.readLong();
			event.isPersistent = stream.readBoolean();

			if (stream.readBoolean()) {	
				int pLength = readListLength(stream);
				List<nBaseNamedObject> list = new ArrayList<nBaseNamedObject>();
				for (int i = 0;i< pLength;i++){
					String name = stream.readString();
					long eid = stream.readLong();
					long channelId = stream.readLong();
					boolean isPersistent = stream.readBoolean();
					byte flags = stream.readByte();
					boolean clusterWide = ((flags & sIsClusterWide) != 0) ? true : false;
					boolean priority = ((flags & sIsPriorityEnabled) != 0) ? true : false;
					boolean queued = ((flags & sIsQueued) != 0) ? true : false;
					// Each decoded entry gets length 0, shared false and selector "", whatever the
					// writer held. The shared bit in the entry's flag byte is not read.
					list.add(new nBaseNamedObject(name, eid, channelId, 0, isPersistent, clusterWide, priority, false, queued, event.myUniqueId,"",false));
				}
				event.myList = list.toArray(new nBaseNamedObject[list.size()]);
			}

			event.myStartEID = stream.readLong();
			// The event-level shared bit is not decoded here either, so isShared keeps its prior
			// value.
			byte flags = stream.readByte();
			event.isClusterWide = ((flags & sIsClusterWide) != 0) ? true : false;
			event.isPriorityEnabled = ((flags & sIsPriorityEnabled) != 0) ? true : false;
			event.isQueued = ((flags & sIsQueued) != 0) ? true : false;
		}
	}


	
	protected String myName;
	protected byte myCommand;
	/**
	 * Exposed through getNameId and setNameId. The per-field decoders pass it into every
	 * nBaseNamedObject they build.
	 */
	protected long myUniqueId;
	/**
	 * Exposed through getEID. The shorter constructors set it to -1.
	 */
	protected long myStartEID;
	protected boolean isPersistent;
	protected boolean isClusterWide;
	protected boolean isPriorityEnabled = false;
	protected boolean isShared = false;
	protected boolean isQueued = false;
	protected boolean isSerial = false;
	protected String mySelector;
	/**
	 * Null means no list. getObject reads element 0, so it needs an array that is non-null and
	 * non-empty.
	 */
	protected nBaseNamedObject[] myList = null;

	/**
	 * Leaves every field at its default: name, selector and list are null, and all flags are
	 * false.
	 */
	public nManageNamedSub() {
		super(85);
	}

	public nManageNamedSub(nChannelAttributes chanAtts, byte command, String name) {
		// Delegates with a start id of -1 and every flag set to false.
		this(chanAtts, command, name, false, false, -1, false, false, false,false);
	}

	public nManageNamedSub(nChannelAttributes chanAtts, byte command, String name, boolean isPersistent) {
		this(chanAtts, command, name, isPersistent, false, -1, false, false, false,false);
	}

	public nManageNamedSub(nChannelAttributes chanAtts, byte command, String name, boolean isPersistent, boolean isClusterWide, long eid, boolean isPriorityEnabled, boolean isQueued, boolean isShared, boolean isSerial) {
		// The channel attribute id comes from chanAtts.getUniqueId(), so chanAtts must not be
		// null. myUniqueId and mySelector are left at their defaults.
		super(85, chanAtts.getUniqueId());
		myName = name;
		myCommand = command;
		this.isClusterWide = isClusterWide;
		this.isPersistent = isPersistent;
		myStartEID = eid;
		this.isPriorityEnabled = isPriorityEnabled;
		this.isShared = isShared;
		this.isQueued = isQueued;
		this.isSerial = isSerial;
	}

    /**
     * Copies every scalar field and the selector but not myList, so the copy's list is null.
     */
    public nManageNamedSub(nManageNamedSub other) {
        super(85, other.myChannelAttributeId);
        this.myName = other.myName;
        this.myCommand = other.myCommand;
        this.myUniqueId = other.myUniqueId;
        this.myStartEID = other.myStartEID;
        this.isPersistent = other.isPersistent;
        this.isClusterWide = other.isClusterWide;
        this.isPriorityEnabled = other.isPriorityEnabled;
        this.isShared = other.isShared;
        this.isQueued = other.isQueued;
        this.mySelector = other.mySelector;
        this.isSerial = other.isSerial;
    }
	
	/**
	 * Builds a rebuild command with an empty name and keeps the given string as the selector.
	 * Under Version12Protocol a non-null selector is sent along with the has-selector bit.
	 */
	public nManageNamedSub(long channelAttributeId, long allSubsId, String findMsg) {
		super(85, channelAttributeId);
		mySelector = findMsg;
		myUniqueId = allSubsId;
		myCommand = sRebuild;
		myName = "";
	}
	
	/**
	 * isQueued and isSerial are not parameters here and stay false.
	 */
	public nManageNamedSub(long channelAttributeId, byte command, String name, boolean isPersistent, boolean isClusterWide, long eid, boolean isPriorityEnabled, boolean isShared) {
		super(85, channelAttributeId);
		myName = name;
		myCommand = command;
		this.isClusterWide = isClusterWide;
		this.isPersistent = isPersistent;
		myStartEID = eid;
		this.isPriorityEnabled = isPriorityEnabled;
		this.isShared = isShared;
	}

	public String getSelector() {
		return mySelector;
	}

	public void setSelector(String mySelector) {
		this.mySelector = mySelector;
	}

	public String getName() {
		return myName;
	}

	public byte getCommand() {
		return myCommand;
	}

	public long getNameId() {
		return myUniqueId;
	}

	public boolean isPersistant() {
		return isPersistent;
	}

	public boolean isShared() {
		return isShared ;
	}
	public boolean isQueued() {
		return isQueued;
	}

	public boolean isPriorityEnabled() {
		return isPriorityEnabled;
	}

	public boolean isSerial() {
		return isSerial;
	}
	
	public void setNameId(long subId){
		myUniqueId = subId;
	}
	
	public void setList(nBaseNamedObject[] list){
		myList=list;
	}

	public boolean isClusterWide() {
		return isClusterWide;
	}

	/**
	 * Throws NullPointerException when myList is null and ArrayIndexOutOfBoundsException when it
	 * is empty.
	 */
	public nBaseNamedObject getObject() {
		return myList[0];
	}
	public long getEID() {
		return myStartEID;
	}

	public void setClusterWide(boolean isClusterWide) {
		this.isClusterWide = isClusterWide;
	}

	public nBaseNamedObject[] getList() {
		return myList;
	}

	/**
	 * Overwrites the channel attribute id that the constructor passed to the superclass.
	 */
	public void setChannelAttributesId(long channelAttributeId){
		myChannelAttributeId = channelAttributeId;
	}

	public String getEventName(){
		return "Named Sub Mgr";
	}

	/**
	 * Reads the superclass fields before this event's fields, mirroring performWrite. The layout
	 * is chosen from the version of the stream's factory, so both ends must agree on that version.
	 */
	protected void performRead(fEventInputStream stream) throws IOException {
		super.performRead(stream);
		serialization[nEventFactory.getVersionPosition(stream.getFactory().getVersion())].performRead(stream, this);
	}

	/**
	 * Writes the superclass part first, then this event's fields through the layout chosen for the
	 * output stream's version.
	 */
	protected void performWrite(fEventOutputStream stream) throws IOException {
		super.performWrite(stream);
		serialization[nEventFactory.getVersionPosition(stream.getFactory().getVersion())].performWrite(stream, this);
	}
}
