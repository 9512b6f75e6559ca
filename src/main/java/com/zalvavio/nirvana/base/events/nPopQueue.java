package com.zalvavio.nirvana.base.events;

import com.zalvavio.foundation.filters.fFilter;
import com.zalvavio.foundation.io.fBaseConnection;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.nirvana.base.nChannelAttributes;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Pop request for a queue. The same object carries the request (selector, timeout, window, batch
 * size) and the reply (a single event or a batch of events).
 */
public class nPopQueue extends nCachedChannelAttributes {

	private long myDeliveryId;
	private long myTimeout;
	private long readerUniqueID;
	private nPublished evt;
	private nPublished[] evts;
	private String mySelector;
	private fBaseConnection myCon;
	private fFilter myFilter = null;

	private long myAbsoluteTime;

	/**
	 * Kept in step with the sign of myWindowSize: a negative size read from the stream means an
	 * infinite window.
	 */
	private boolean infiniteWindow = false;
	private int myWindowSize = 0;
	private int myBatchSize = 1;
	private boolean maintainPriority;

	/**
	 * Per-protocol-version wire layout for this event, chosen by the stream factory's version.
	 */
	private interface nPopQueueSerialization extends nEventSerialization<nPopQueue> {
	}

	/**
	 * Layout for version 9 and later. It extends the version 3 layout with a batch size and an
	 * array of events, so the two must stay field-for-field aligned up to the delivery id.
	 */
	private static class Version9Protocol implements nPopQueueSerialization {
		@Override
		public void performRead(fEventInputStream stream, nPopQueue queue) throws IOException {
			queue.myTimeout = stream.readLong();
			boolean b = stream.readBoolean();
			// The event is only present when the preceding flag is true, so a null evt round-trips
			// as false.
			if (b) queue.evt = (nPublished) stream.readEvent();

			queue.mySelector = stream.readString();

			queue.myWindowSize = stream.readInt();
			// A negative window size on the wire means an infinite window, so the flag is derived
			// rather than sent.
			queue.infiniteWindow = (queue.myWindowSize < 0);

			queue.myDeliveryId = stream.readLong();

			queue.myBatchSize = stream.readInt();

			int counts = stream.readInt();
			// Reject a negative count before allocating. A zero count leaves evts untouched rather
			// than setting an empty array.
			if (counts < 0) {
				throw new IOException("Invalid event count: " + counts);
			}
			if (counts != 0) {
				List<nPublished> read = new ArrayList<nPublished>();
				for (int i = 0; i < counts; i++) {
					// Each batched event is built as event id 10 and read with readExternal,
					// without the event framing that readEvent uses for evt.
					nPublished pub = (nPublished) stream.getFactory().getEvent(10);
					pub.readExternal(stream);
					read.add(pub);
				}
				queue.evts = read.toArray(new nPublished[read.size()]);
			}
		}

		@Override
		public void performWrite(fEventOutputStream stream, nPopQueue queue) throws IOException {
			stream.writeLong(queue.myTimeout);
			if (queue.evt == null)
				stream.writeBoolean(false);
			else {
				stream.writeBoolean(true);
				stream.writeEvent(queue.evt);
			}
			stream.writeString(queue.mySelector);

			stream.writeInt(queue.myWindowSize);
			stream.writeLong(queue.myDeliveryId);

			stream.writeInt(queue.myBatchSize);

			// A null batch and an empty batch are both written as a count of 0, and both read back
			// without setting evts.
			if (queue.evts == null)
				stream.writeInt(0);
			else {
				stream.writeInt(queue.evts.length);
				for (int i = 0; i < queue.evts.length; i++)
					queue.evts[i].writeExternal(stream);
			}
		}
	}

	/**
	 * Layout for versions up to 8. It has no batch fields, so a read resets evts to null and the
	 * batch size to 1, and a write drops them.
	 */
	private static class Version3Protocol implements nPopQueueSerialization {

		@Override
		public void performRead(fEventInputStream stream, nPopQueue queue) throws IOException {
			queue.myTimeout = stream.readLong();
			boolean b = stream.readBoolean();
			if (b) queue.evt = (nPublished) stream.readEvent();

			queue.mySelector = stream.readString();

			queue.myWindowSize = stream.readInt();
			queue.infiniteWindow = (queue.myWindowSize < 0);

			queue.myDeliveryId = stream.readLong();

			queue.evts = null;
			queue.myBatchSize = 1;
		}

		@Override
		public void performWrite(fEventOutputStream stream, nPopQueue queue) throws IOException {
			stream.writeLong(queue.myTimeout);
			if (queue.evt == null)
				stream.writeBoolean(false);
			else {
				stream.writeBoolean(true);
				stream.writeEvent(queue.evt);
			}
			stream.writeString(queue.mySelector);

			stream.writeInt(queue.myWindowSize);
			stream.writeLong(queue.myDeliveryId);
		}

	}

	/**
	 * Indexed by nEventFactory.getVersionPosition. Only slots filled by the static block have a
	 * handler, and a missing one fails at performRead or performWrite.
	 */
	private static nPopQueueSerialization[] serialization = new nPopQueueSerialization[nEventFactory.getSupportedVersionCount()];

	static {
		// This loop only covers versions 9 to 15, so the i <= 8 branch never runs here and
		// Version3Protocol is not registered by it.
		for (int i = 9; i <= 15; i++) {
			if (i <= 8) {
				serialization[nEventFactory.getVersionPosition(i)] = new Version3Protocol();
			}
			else {
				serialization[nEventFactory.getVersionPosition(i)] = new Version9Protocol();
			}
		}
	}

	/**
	 * Constructs a nPopQueue event
	 */
	public nPopQueue() {
		// 33 is this event's type id and is used by every constructor.
		super(33);
	}

	/**
	 * Constructs a nPopQueue event
	 * 
	 * @param attr
	 *            the channel attributes associated with this event.
	 * @param aSelector
	 *            the selector used to filter events.
	 */
	public nPopQueue(nChannelAttributes attr, String aSelector) {
		super(33, attr.getUniqueId());
		this.mySelector = aSelector;
		this.evt = null;
	}

	/**
	 * Constructs a nPopQueue event
	 * 
	 * @param attr
	 *            the ID of channel attributes associated with this event.
	 * @param aSelector
	 *            the selector used to filter events.
	 */
	public nPopQueue(long attr, String aSelector) {
		super(33, attr);
		this.mySelector = aSelector;
		this.evt = null;
		// -1 is the reader id when none is given. The constructor taking nChannelAttributes and a
		// selector leaves it at 0.
		this.readerUniqueID = -1;
	}

	public nPopQueue(nChannelAttributes attr, String aSelector, long nReaderUID) {
		this(attr.getUniqueId(), aSelector, nReaderUID);
	}

	public nPopQueue(long attr, String aSelector, long nReaderUID) {
		super(33, attr);
		this.mySelector = aSelector;
		this.evt = null;
		this.readerUniqueID = nReaderUID;
	}

	/**
	 * returns the connection associated with this event.
	 * 
	 * @return the connection associated with this event.
	 */
	public fBaseConnection getConnection() {
		return myCon;
	}

	/**
	 * Associates a connection to this event
	 * 
	 * @param con
	 *            the connection to associate with this event.
	 */
	public void setConnection(fBaseConnection con) {
		myCon = con;
	}

	/**
	 * Returns the event timeout.
	 * 
	 * @return the event timeout.
	 */
	public long getTimeout() {
		return myTimeout;
	}

	/**
	 * Returns the event selector.
	 * 
	 * @return the event selector.
	 */
	public String getSelector() {
		return mySelector;
	}

	/**
	 * Sets the filter associated with this event.
	 * 
	 * @param aFilter
	 *            the filter to associate with this event.
	 */
	public void setFilter(fFilter aFilter) {
		myFilter = aFilter;
	}

	/**
	 * Returns the filter associated with this event.
	 * 
	 * @return the filter associated with this event.
	 */
	public fFilter getFilter() {
		return myFilter;
	}

	/**
	 * The timeout of this event
	 * 
	 * @param timeout
	 */
	public void setTimeout(long timeout) {
		myTimeout = timeout;
	}

	/**
	 * This is an absolute time for the request to timeout
	 * 
	 * @param aTime
	 *            the absolute time
	 */
	public void setAbsoluteTime(long aTime) {
		myAbsoluteTime = aTime;
	}

	/**
	 * The absolute time when this request will timeout
	 * 
	 * @return the absolute time when this request will timeout
	 */
	public long getAbsoluteTime() {
		return myAbsoluteTime;
	}

	/**
	 * Returns the delivery id for this event.
	 * 
	 * @return the delivery id for this event.
	 */
	public long getDeliveryId() {
		return myDeliveryId;
	}

	/**
	 * Sets the delivery id for this event.
	 * 
	 * @param aId
	 *            the delivery id for this event.
	 */
	public void setDeliveryId(long aId) {
		myDeliveryId = aId;
	}

	/**
	 * Sets the nPublished event.
	 * 
	 * @param pub
	 *            the nPublished event.
	 */
	public void setEvent(nPublished pub) {
		evt = pub;
	}

	/**
	 * Returns the batch of nPublished events.
	 * 
	 * @return the batch of nPublished events.
	 */
	public nPublished[] getEvents() {
		return evts;
	}

	/**
	 * Sets the batch of nPublished events.
	 * 
	 * @param evts
	 *            the batch of nPublished events.
	 */
	public void setEvents(nPublished[] evts) {
		this.evts = evts;
	}

	/**
	 * Returns the nPublished event.
	 * 
	 * @return the nPublished event.
	 */
	public nPublished getEvent() {
		return evt;
	}

	/**
	 * Returns the window size for this event.
	 * 
	 * @return the window size for this event.
	 */
	public int getWindowSize() {
		return myWindowSize;
	}

	/**
	 * Sets the window size for this event.
	 * 
	 * @param aSize
	 *            the window size for this event.
	 */
	public void setWindowSize(int aSize) {
		myWindowSize = aSize;
	}

	public long getReaderUniqueID() {
		return readerUniqueID;
	}

	/**
	 * Flipping the flag negates the stored size, keeping the sign rule the reader uses. For
	 * example, 10 with infinite set becomes -10, and clearing it gives 10 again. A size of 0
	 * cannot carry the flag.
	 */
	public void setIsInfiniteWindow(boolean isInfinite) {
		if (infiniteWindow != isInfinite) {
			infiniteWindow = isInfinite;
			// an infinite window is marked on the wire by a negative window size
			myWindowSize = -myWindowSize;
		}
	}

	public boolean isInfiniteWindow() {
		return infiniteWindow;
	}

	/**
	 * Return maintain priority flag
	 * 
	 */
	public boolean isMaintainPriority() {
		return maintainPriority;
	}

	/**
	 * Sets maintain priority flag
	 * 
	 * @param b
	 */
	public void setMaintainPriority(boolean b) {
		maintainPriority = b;
	}

	/**
	 * Returns the batch size for this event.
	 * 
	 * @return the batch size for this event.
	 */
	public int getBatchSize() {
		return myBatchSize;
	}

	/**
	 * Sets the batch size for this event.
	 * 
	 * @param batchSize
	 *            the batch size for this event.
	 */
	public void setBatchSize(int batchSize) {
		this.myBatchSize = batchSize;
	}

    @Override
    public String getEventName() {
        return "Queue Pop";
    }

    /**
     * Does this event contain nPublished events
     * @return true if this event contains nPublished events
     */
    public boolean hasEvents(){
    	// Only null is checked, so an empty evts array still counts as having events.
    	if (this.evt ==null && this.evts == null){
    		return false;
    	}
    	return true;
    }
    
	@Override
	protected void performRead(fEventInputStream stream) throws IOException {
		super.performRead(stream);

		// The subclass layout is picked by the stream's protocol version, after the superclass
		// fields are read.
		serialization[nEventFactory.getVersionPosition(stream.getFactory().getVersion())].performRead(stream, this);
	}

	@Override
	protected void performWrite(fEventOutputStream stream) throws IOException {
		super.performWrite(stream);

		// Must choose the same version slot as performRead so both sides agree on the layout.
		serialization[nEventFactory.getVersionPosition(stream.getFactory().getVersion())].performWrite(stream, this);
	}

}
