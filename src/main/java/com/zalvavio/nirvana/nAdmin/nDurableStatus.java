/*
 * Holds a channel id and a name id in a two-slot long array, plus an fStoreIndexStatus that tracks
 * event id, read and write positions, depth, size and attached client connections. Most accessors
 * forward to that index status. It extends Observable, and setChanged notifies observers only when
 * its flag goes from true to false; the flag starts true. Serialisation writes the array length as
 * a byte, then each long, then the index status, and readExternal reads them back in that order.
 */
package com.zalvavio.nirvana.nAdmin;

import com.zalvavio.foundation.base.fExternalable;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.store.index.fStoreIndexConnectionStatus;
import com.zalvavio.foundation.store.index.fStoreIndexStatus;

import java.io.IOException;
import java.util.Iterator;
import java.util.Observable;

/***
 * nDurableStatus provides status for a channel
 */
public class nDurableStatus extends Observable implements fExternalable {

	private static final byte sChannelId = 0;
	private static final byte sNameId = 1;
	/**
	 * Slots are indexed by sChannelId and sNameId; getUniqueID returns the name slot.
	 */
	private final long myLongData[] = new long[2];
	private final fStoreIndexStatus myIndexStatus = new fStoreIndexStatus();
	/**
	 * Starts true so that the first setChanged(false) fires a notification.
	 */
	private boolean hasChanged = true;

	public nDurableStatus() {
	}

	public nDurableStatus(long channelId, long myName) {
		myLongData[sChannelId] = channelId;
		myLongData[sNameId] = myName;
	}

	public String toString() {
		StringBuffer buffer = new StringBuffer("DurableStatus ChannelId:").append(myLongData[sChannelId]);
		buffer.append(" NameID:").append(myLongData[sNameId]);
		buffer.append(myIndexStatus.toString()).append("\n");
		return buffer.toString();
	}

	/**
	 * Removes all connections that are attached to this datastore
	 */
	public void clearConnections() {
		myIndexStatus.clearConnections();
	}

	public fStoreIndexConnectionStatus addConnection(String clientId, final boolean reset, final int windowSize) {
		return myIndexStatus.addConnection(clientId, reset, windowSize);
	}

	public fStoreIndexConnectionStatus getConnection(String clientId) {
		return myIndexStatus.getConnection(clientId);
	}

	/**
	 * Removes a client from this datastore. Returns new connection status (if
	 * one exists)
	 * 
	 * @param clientId
	 *            - client id to remove
	 * @return fStoreIndexConnectionStatus
	 */
	public fStoreIndexConnectionStatus removeConnection(final String clientId) {
		return myIndexStatus.removeConnection(clientId);
	}

	/**
	 * Returns an iterator over the connections attached to this datastore
	 * 
	 * @return iterator of connection statuses
	 */
	@SuppressWarnings("unchecked")
	public Iterator<fStoreIndexConnectionStatus> getConnectionIterator() {
		return myIndexStatus.getConnectionIterator();
	}

	public boolean containsConnection(String clientId) {
		// A client counts as attached exactly when the connection lookup returns non-null.
		fStoreIndexConnectionStatus con = myIndexStatus.getConnection(clientId);
		return (con != null);
	}

	public long getChannelId() {
		return myLongData[sChannelId];
	}

	public long getUniqueID() {
		return myLongData[sNameId];
	}

	public long getEventId() {
		return myIndexStatus.getEventId();
	}

	public long getLastRead() {
		return myIndexStatus.getLastRead();
	}

	public long getLastWrite() {
		return myIndexStatus.getLastWrite();
	}

	public long getDepth() {
		return myIndexStatus.getDepth();
	}

	public long getTransactionDepth() {
		return myIndexStatus.getTransactionDepth();
	}

	public long getStoreSize() {
		return myIndexStatus.getStoreSize();
	}

	public void setLastRead(long lastRead) {
		myIndexStatus.setLastRead(lastRead);
	}

	public void setLastWrite(long lastWrite) {
		myIndexStatus.setLastWrite(lastWrite);
	}

	public void setDepth(long depth) {
		myIndexStatus.setDepth(depth);
	}

	public void setTransactionDepth(long transactionDepth) {
		myIndexStatus.setTransactionDepth(transactionDepth);
	}

	public void setStoreSize(long storeSize) {
		myIndexStatus.setStoreSize(storeSize);
	}

	public void setEventId(long eventId) {
		myIndexStatus.setEventId(eventId);
	}

	public void readExternal(fEventInputStream dis) throws IOException {
		// The loop follows the written count, which must not exceed the two slots; writeExternal
		// writes the array length, 2.
		final byte size = dis.readByte();

		for (int i = 0; i < size; ++i) {
			myLongData[i] = dis.readLong();
		}

		myIndexStatus.readExternal(dis);
	}

	public void writeExternal(fEventOutputStream dos) throws IOException {
		dos.writeByte(((byte) myLongData.length));

		for (long l : myLongData) {
			dos.writeLong(l);
		}
		myIndexStatus.writeExternal(dos);
	}

	public int getSize() {
		return 1;
	}

	public boolean hasChanged() {
		return hasChanged;
	}

	public void setChanged(boolean hasChanged) {
		// Notifies only on a true-to-false transition: with the flag true, setChanged(false) fires
		// once, and later calls with false do nothing until the flag is set true again.
		if (this.hasChanged && !hasChanged) {
			// Observable's own setChanged must be called first, or notifyObservers does nothing.
			super.setChanged();
			super.notifyObservers();
		}
		this.hasChanged = hasChanged;
	}

	public fStoreIndexStatus getIndexStatus() {
		// Returns the field itself, so changes made through it affect this object.
		return myIndexStatus;
	}
}
