package com.zalvavio.nirvana.base.events;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Publishes one or many events to data streams by name or data groups by id. On the wire this is a
 * flag byte followed by the chosen writer's payload.
 */
public class nDataStreamPublish extends nSynchronous
{

	/**
	 * Bits of myMap, written as one byte after the base event. sStream selects stream names over
	 * group ids. sOneToOne marks one event to one group.
	 */
	private static final byte sStream = 0x01;
	
	private static final byte sSync = 0x02;
	
	private static final byte sRegistered = 0x04;
	
	private static final byte sToAll = 0x08;
	
	private static final byte sOneToOne = 0x10;
	
	/**
	 * Writers hold no state, so one shared instance of each serves every event and every clone.
	 */
	private static final EventWriter DefaultWriter = new DefaultDataStreamWriter();
	
	private static final EventWriter DataGroupWithEvent = new DataGroupSingleEventWriter();
	
	private static final EventWriter DataGroupsWithEvent = new DataGroupsSingleEventWriter();
	
	private static final EventWriter DataGroupWithManyEvent = new DataGroupMultipleEventWriter();
	
	private static final EventWriter DataGroupsWithManyEvent = new DataGroupsMultipleEventWriter();
	
	private static final EventWriter DataStreamWithEvent = new DataStreamSingleEventWriter();
	
	private static final EventWriter DataStreamsWithEvent = new DataStreamsSingleEventWriter();
	
	private static final EventWriter DataStreamWithManyEvent = new DataStreamMultipleEventWriter();
	
	private static final EventWriter DataStreamsWithManyEvent = new DataStreamsMultipleEventWriter();
	
	private static final nPublished[] sEmptyEvents = new nPublished[0];
	
	
	private long[] myDataGroups;
	
	private String[] myStreams;
	
	private byte myMap;
	
	private nPublished myEvent;
	
	private nPublished[] myEvents;
	
	/**
	 * Used for reading and cloning. Fields stay unset until performRead or getClone fills them.
	 */
	nDataStreamPublish(){
		super(91);
		setSynchronous(false);
		myWriter = DefaultWriter;
	}
	
	private EventWriter myWriter;
	
	/**
	 * Create an event for publishing to a series of data streams
 	 *
	 *
	 * @param anEvent The event to publish
	 * @param aDataStreamName The data streams to publish the event to
	 * @param aAll If true publish the event to all data groups of a matching data stream
	 * @param aRegistrationFlag If true register interest in the data stream as well
	 * @param aSyncFlag If true publish synchronously
	 */
	public nDataStreamPublish(nPublished anEvent, String[] aDataStreamName, boolean aAll, boolean aRegistrationFlag, boolean aSyncFlag) {
		this();
		myEvent = anEvent;
		myStreams = aDataStreamName;
		// The empty array keeps getEvents non-null while myEvent carries the single event.
		myEvents = sEmptyEvents;
		myMap = sStream;
		if (aAll) myMap |= sToAll;
		if (aRegistrationFlag) myMap |= sRegistered;
		if (aSyncFlag) myMap |= sSync;
		isSync = aSyncFlag;
		// The writer is chosen by target count. A single target writes a literal count of 1, while
		// an empty array falls to the multi-target writer and writes 0.
		if (myStreams.length == 1) myWriter = DataStreamWithEvent;
		else myWriter = DataStreamsWithEvent;
	}
	
	/**
	 * Create an event for publishing to a series of data streams
	 *
	 *
	 * @param anEvents The events to publish
	 * @param aDataStreamName The data streams to publish the event to
	 * @param aAll If true publish the event to all data groups of a matching data stream
	 * @param aRegistrationFlag If true register interest in the data stream as well
	 * @param aSyncFlag If true publish synchronously
	 */
	public nDataStreamPublish(nPublished[] anEvents, String[] aDataStreamName, boolean aAll, boolean aRegistrationFlag, boolean aSyncFlag) {
		this();
		myEvents = anEvents;
		myStreams = aDataStreamName;
		myMap = sStream;
		if (aAll) myMap |= sToAll;
		if (aRegistrationFlag) myMap |= sRegistered;
		if (aSyncFlag) myMap |= sSync;
		isSync = aSyncFlag;
		if (myStreams.length == 1) myWriter = DataStreamWithManyEvent;
		else myWriter = DataStreamsWithManyEvent;
	}
	
	
	/**
	 * Create an event for publishing to a list of data groups
	 *
	 *
	 * @param anEvents The events to publish
	 * @param aDataGroups The data groups to publish the event to
	 * @param aAll If true publish the event to all data groups of a matching data stream
	 * @param aRegistrationFlag If true register interest in the data stream as well
	 * @param aSyncFlag If true publish synchronously
	 */
	public nDataStreamPublish(nPublished[] anEvents, long[] aDataGroups, boolean aAll, boolean aRegistrationFlag, boolean aSyncFlag) {
		this();
		myEvents = anEvents;
		myDataGroups = aDataGroups;
		// Without sStream the targets are group ids.
		myMap = 0x0;
		if (aAll) myMap |= sToAll;
		if (aRegistrationFlag) myMap |= sRegistered;
		if (aSyncFlag) myMap |= sSync;
		isSync = aSyncFlag;
		if (myDataGroups.length == 1) myWriter = DataGroupWithManyEvent;
		else myWriter = DataGroupsWithManyEvent;
	}
	
	public boolean isProducerEvent()
	{
		return true;
	}

	/**
	 * Create an event for publishing to a data group
	 *
	 *
	 * @param anEvent The event to publish
	 * @param aDataGroup The dataGroup to publish the event to
	 * @param aAllFlag If true publish the event to all data groups
	 * @param aRegistrationFlag If true register interest in the data stream as well
	 * @param aSyncFlag If true publish synchronously
	 */
	public nDataStreamPublish(nPublished anEvent, long[] aDataGroup, boolean aAllFlag, boolean aRegistrationFlag, boolean aSyncFlag) {
		this();
		myEvents = sEmptyEvents;
		myEvent = anEvent;
		myDataGroups = aDataGroup;
		myMap = 0x0;
		if (aAllFlag) myMap |= sToAll;
		if (aRegistrationFlag) myMap |= sRegistered;
		if (aSyncFlag) myMap |= sSync;
		isSync = aSyncFlag;
		// Only this form sets sOneToOne: one event to exactly one group.
		if (myDataGroups.length == 1) {
			myWriter = DataGroupWithEvent;
			myMap |= sOneToOne;
		}
		else myWriter = DataGroupsWithEvent;
	}
	
	public nPublished[] getEvents() {
		return myEvents;
	}

	public nPublished getEvent() {
		return myEvent;
	}

	/**
	 * Gets the data stream name that this event is to be published on
	 *
	 * @return the data stream name
	 */
	public String[] getStreams()
	{
		return myStreams;
	}
	
	/**
	 * Gets the dataGroup id that this event is to be published on.
	 *
	 * 
	 * @return the dataGroup id
	 */
	public long[] getGroups() {
		return myDataGroups;
	}

	/**
	 * Return true if this event is to be published to a data stream.
	 *
	 *
	 * @return true if this event is to be published to a data stream, false if
	 *         the event is to be published to a dataGroup
	 */
	public boolean isStreams() {
		return (myMap & sStream) != 0;
	}

	/**
	 * Return true if this producer is to register a subscription when publishing.
	 *
	 *
	 * @return true if this producer is to register
	 */
	public boolean isRegistered() {
		return (myMap & sRegistered) != 0;
	}

	/**
	 * Returns true if the event is to be published on all groups
	 *
	 *
	 * @return true if the event is to be published on all groups
	 */
	public boolean publishToAllGroups() {
		return (myMap & sToAll) != 0;
	}

	public nEvent getClone()
	{
		nDataStreamPublish aClone = new nDataStreamPublish();
		// Target arrays are copied with clone(), so later changes to this event's arrays do not
		// reach the clone.
		if (myStreams != null) aClone.myStreams = (String[]) myStreams.clone();
		if (myDataGroups != null) aClone.myDataGroups = (long[]) myDataGroups.clone();
		// A null or empty events array means the single-event form, so myEvent is cloned instead.
		if (myEvents != null && myEvents.length != 0) {
			aClone.myEvents = new nPublished[myEvents.length];
			for (int i =0;i<aClone.myEvents.length;i++) {
				aClone.myEvents[i] = completeClone(myEvents[i]);
				aClone.myEvents[i].setId(9);
			}
				
			
		}
		else {
			aClone.myEvent = completeClone(myEvent);
			aClone.myEvent.setId(9);
		}
		aClone.myId = myId;
		aClone.myMap = myMap;
		aClone.isSync = isSync;
		aClone.myWriter = myWriter;
		return aClone;
	}
	
	private nPublished completeClone(nPublished anEvent) {
		if (anEvent == null) return null;
		return (nPublished) anEvent.getClone();
	}
	

	/**
	 * Returns the event name
	 *
	 *
	 * @return the event name
	 */
	public String getEventName()
	{
		return "Data Stream Publish";
	}
	
	/**
	 * Writes the payload after the flag byte: event count, each event, target count, each target.
	 * The layout must stay in step with performRead.
	 */
	public interface EventWriter {
		public void write(nDataStreamPublish anEvent,fEventOutputStream anOutput) throws IOException;
	}
	
	/**
	 * Writes the same counts as the general layout, so performRead can read it with or without
	 * sOneToOne.
	 */
	public static final class DataGroupSingleEventWriter implements EventWriter {

		public void write(nDataStreamPublish anEvent, fEventOutputStream anOutput) throws IOException
		{
			anOutput.writeInt(1); // One event
			anEvent.myEvent.setId(9);
			anEvent.myEvent.writeExternal(anOutput);
			anOutput.writeInt(1); // 1 dataGroup
			anOutput.writeLong(anEvent.myDataGroups[0]);
		}
	}
	
	public static final class DataGroupsSingleEventWriter implements EventWriter {

		public void write(nDataStreamPublish anEvent, fEventOutputStream anOutput) throws IOException
		{
			anOutput.writeInt(1); // One event
			anEvent.myEvent.setId(9);
			anEvent.myEvent.writeExternal(anOutput);
			anOutput.writeInt(anEvent.myDataGroups.length); // x dataGroups
			for (int i=0;i<anEvent.myDataGroups.length;i++) anOutput.writeLong(anEvent.myDataGroups[i]);
		}
	}
	public static final class DataGroupMultipleEventWriter implements EventWriter {

		public void write(nDataStreamPublish anEvent, fEventOutputStream anOutput) throws IOException
		{
			anOutput.writeInt(anEvent.myEvents.length); // many event
			for (int i =0; i< anEvent.myEvents.length;i++) {
				anEvent.myEvents[i].setId(9);
				anEvent.myEvents[i].writeExternal(anOutput);
			}
			anOutput.writeInt(1); // 1 dataGroup
			anOutput.writeLong(anEvent.myDataGroups[0]);
		}
	}
	
	public static final class DataGroupsMultipleEventWriter implements EventWriter {

		public void write(nDataStreamPublish anEvent, fEventOutputStream anOutput) throws IOException
		{
			anOutput.writeInt(anEvent.myEvents.length); // many event
			for (int i =0; i< anEvent.myEvents.length;i++) {
				anEvent.myEvents[i].setId(9);
				anEvent.myEvents[i].writeExternal(anOutput);
			}
			anOutput.writeInt(anEvent.myDataGroups.length); // x dataGroup
			for (int i = 0; i < anEvent.myDataGroups.length;i++) {
				anOutput.writeLong(anEvent.myDataGroups[i]);
			}
		}
	}
	
	public static final class DataStreamSingleEventWriter implements EventWriter {

		public void write(nDataStreamPublish anEvent, fEventOutputStream anOutput) throws IOException
		{
			anOutput.writeInt(1); // One event
			anEvent.myEvent.setId(9);
			anEvent.myEvent.writeExternal(anOutput);
			anOutput.writeInt(1); // 1 stream
			anOutput.writeString(anEvent.myStreams[0]);
		}
	}
	
	public static final class DataStreamsSingleEventWriter implements EventWriter {

		public void write(nDataStreamPublish anEvent, fEventOutputStream anOutput) throws IOException
		{
			anOutput.writeInt(1); // One event
			anEvent.myEvent.setId(9);
			anEvent.myEvent.writeExternal(anOutput);
			anOutput.writeInt(anEvent.myStreams.length); // x streams
			for (int i=0;i<anEvent.myStreams.length;i++) anOutput.writeString(anEvent.myStreams[i]);
		}
	}

	public static final class DataStreamMultipleEventWriter implements EventWriter {

		public void write(nDataStreamPublish anEvent, fEventOutputStream anOutput) throws IOException
		{
			anOutput.writeInt(anEvent.myEvents.length); // many event
			for (int i =0; i< anEvent.myEvents.length;i++) {
				anEvent.myEvents[i].setId(9);
				anEvent.myEvents[i].writeExternal(anOutput);
			}
			anOutput.writeInt(1); // 1 stream
			anOutput.writeString(anEvent.myStreams[0]);
		}
	}	
	

	public static final class DataStreamsMultipleEventWriter implements EventWriter {

		public void write(nDataStreamPublish anEvent, fEventOutputStream anOutput) throws IOException
		{
			anOutput.writeInt(anEvent.myEvents.length); // many event
			for (int i =0; i< anEvent.myEvents.length;i++) {
				anEvent.myEvents[i].setId(9);
				anEvent.myEvents[i].writeExternal(anOutput);
			}
			anOutput.writeInt(anEvent.myStreams.length); // x stream
			for (int i = 0; i < anEvent.myStreams.length;i++) {
				anOutput.writeString(anEvent.myStreams[i]);
			}
		}
	}
	
	/**
	 * Used when no constructor chose a writer, as after performRead. It picks the layout from
	 * myEvents and the sStream bit at write time.
	 */
	public static final class DefaultDataStreamWriter implements EventWriter {

		public void write(nDataStreamPublish anEvent, fEventOutputStream anOutput) throws IOException
		{
			if (anEvent.myEvents != null) {
				anOutput.writeInt(anEvent.myEvents.length); // many event
				for (int i =0; i< anEvent.myEvents.length;i++) {
					anEvent.myEvents[i].setId(9);
					anEvent.myEvents[i].writeExternal(anOutput);
				}
				
			}
			else {
				anOutput.writeInt(1); // One event
				anEvent.myEvent.setId(9);
				anEvent.myEvent.writeExternal(anOutput);

			}
			if ((anEvent.myMap & sStream) != 0) { // Publishing to data stream(s)
				anOutput.writeInt(anEvent.myStreams.length);
				for (int i=0;i<anEvent.myStreams.length;i++) anOutput.writeString(anEvent.myStreams[i]);
			} else {
				anOutput.writeInt(anEvent.myDataGroups.length);
				for (int i=0;i<anEvent.myDataGroups.length;i++) anOutput.writeLong(anEvent.myDataGroups[i]);				
			}			
		}
	}
	
	
	/**
	 * The flag byte must come before the payload because performRead chooses the layout from that
	 * byte alone.
	 */
	protected void performWrite(fEventOutputStream anOutput) throws IOException
	{
		super.performWrite(anOutput);
		anOutput.writeByte(myMap);
		myWriter.write(this,anOutput);
	}

	protected void performRead(fEventInputStream anInput) throws IOException
	{
		super.performRead(anInput);
		myMap = anInput.readByte();
		// isSync is not written separately, so it is restored from the flag byte.
		isSync = (myMap & sSync) != 0;
		// One-to-one payloads still carry two counts of 1. They are read and discarded here.
		if ( (myMap & sOneToOne) != 0) {
			anInput.readInt();
			myEvent = (nPublished) anInput.getFactory().getEvent(9);
			myEvent.setIsDDD(true);
			myEvent.readExternal(anInput);
			// Events are built from factory type 9 and relabelled 10 after reading. The writers
			// set the id back to 9 before writing.
			myEvent.setId(10);
			anInput.readInt();
			myDataGroups = new long[1];
			myDataGroups[0] = anInput.readLong();
		}
		else {
			int aCount = anInput.readInt();
			// A count above one fills myEvents. Otherwise exactly one event is read into myEvent.
			if (aCount>1) {
				List<nPublished> aEvents = new ArrayList<nPublished>();
				for (int i =0;i<aCount;i++) {
					nPublished aEvent = (nPublished) anInput.getFactory().getEvent(9);
					aEvent.setIsDDD(true);
					aEvent.readExternal(anInput);
					aEvent.setId(10);
					aEvents.add(aEvent);
				}
				myEvents = aEvents.toArray(new nPublished[aEvents.size()]);
			}
			else
			{
				myEvent = (nPublished) anInput.getFactory().getEvent(9);
				myEvent.setIsDDD(true);
				myEvent.readExternal(anInput);
				myEvent.setId(10);
			}
			if ((myMap & sStream) != 0) {
				aCount = anInput.readInt();
				// Negative counts fail here, before any string is read.
				checkCount(aCount);
				List<String> aStreams = new ArrayList<String>();
				for (int i=0;i<aCount;i++) aStreams.add(anInput.readString());
				myStreams = aStreams.toArray(new String[aStreams.size()]);
			}
			else {
				aCount = anInput.readInt();
				myDataGroups = readLongs(anInput, aCount);
			}
		}

	}

	private static void checkCount(int aCount) throws IOException
	{
		if (aCount < 0) throw new IOException("Invalid element count " + aCount);
	}

	/**
	 * Reads aCount longs. A negative count is rejected, and no more than 16 slots are allocated
	 * before data arrives.
	 */
	private static long[] readLongs(fEventInputStream anInput, int aCount) throws IOException
	{
		checkCount(aCount);
		long[] aValues = new long[Math.min(aCount, 16)];
		for (int i = 0; i < aCount; i++) {
			// Grow by doubling, capped at aCount. For aCount 40 the array goes 16, 32, then 40, so
			// memory follows the longs actually read rather than the count declared on the stream.
			if (i == aValues.length) aValues = Arrays.copyOf(aValues, (int) Math.min((long) aCount, aValues.length * 2L));
			aValues[i] = anInput.readLong();
		}
		return aValues;
	}
}
