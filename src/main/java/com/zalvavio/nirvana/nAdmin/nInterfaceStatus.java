package com.zalvavio.nirvana.nAdmin;

import com.zalvavio.foundation.base.fEventDictionary;
import com.zalvavio.foundation.base.fExternalable;
import com.zalvavio.foundation.base.fStringEntry;
import com.zalvavio.foundation.drivers.fConnectionDetails;
import com.zalvavio.foundation.drivers.fServerDriver;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;

import java.io.IOException;

/**
 * Represents the state of an interface published by the broker
 */
public class nInterfaceStatus implements fExternalable {

	/**
	 * All fields live in one dictionary under one-letter keys, so serialization writes just the
	 * dictionary.
	 */
	protected fEventDictionary myData;

	/**
	 * These key letters are part of the wire format. Renaming one means peers can no longer find
	 * that field.
	 */
	private static final byte[] sName = "a".getBytes();
	private static final byte[] sStatus = "b".getBytes();
	private static final byte[] sRx = "c".getBytes();
	private static final byte[] sTx = "d".getBytes();
	private static final byte[] sTotCon = "e".getBytes();
	private static final byte[] sAuthTime = "f".getBytes();
	private static final byte[] sFailed = "g".getBytes();
	private static final byte[] sExhTime = "h".getBytes();
	private static final byte[] sIdleCount = "i".getBytes();
	private static final byte[] sExhCount = "j".getBytes();

	private static final byte[] sReadTotal = "m".getBytes();
	private static final byte[] sWriteTotal = "n".getBytes();
	private static final byte[] sCurrentVended = "o".getBytes();

	/**
	 * Value stored for bandwidth totals that were not collected.
	 */
	public static final long BANDWITH_TOTAL_UNINITIALIZED = -1;

	public nInterfaceStatus() {
	}

	public nInterfaceStatus(String name, int status, long inBytes, long outBytes, fServerDriver actualDriver) {
		myData = new fEventDictionary();
		myData.put(sName, name);
		myData.put(sStatus, status);
		myData.put(sRx, inBytes);
		myData.put(sTx, outBytes);
		// Without a driver, only the name, status and byte counts are stored. The driver-derived
		// keys are then absent, which is why most getters guard their lookups.
		if (actualDriver != null) {
			myData.put(sTotCon, actualDriver.getTotalConnections());
			myData.put(sAuthTime, actualDriver.getAuthTime());
			myData.put(sFailed, actualDriver.getTotalFailedConnections());
			myData.put(sExhTime, actualDriver.getZeroThreadTime());
			myData.put(sIdleCount, actualDriver.getThreadIdleCount());
			myData.put(sExhCount, actualDriver.getZeroThreadCount());
			myData.put(sCurrentVended, actualDriver.getCurrentConnections());

			// Both totals are stored as BANDWITH_TOTAL_UNINITIALIZED when the driver has no usage
			// data or bandwidth monitoring is off.
			if (actualDriver.getUsage() != null && fConnectionDetails.sAllowBandwidthMonitoring) {
				myData.put(sReadTotal, actualDriver.getUsage().getReadTotal());
				myData.put(sWriteTotal, actualDriver.getUsage().getWriteTotal());
			}
			else {
				myData.put(sReadTotal, BANDWITH_TOTAL_UNINITIALIZED);
				myData.put(sWriteTotal, BANDWITH_TOTAL_UNINITIALIZED);
			}
		}
	}

	public String getName() {
		return myData.getString(sName);
	}

	/**
	 * Gets the current number of connections
	 * 
	 * @return current number of connections
	 */
	public int getCurrentVended() {
		// Like most getters here, a failed lookup yields 0.
		try {
			return myData.getInt(sCurrentVended);
		}
		catch (Exception e) {
			return 0;
		}
	}

	/**
	 * Gets the total read bytes if available in the associated protocol,
	 * otherwise returns BANDWITH_TOTAL_UNINITIALIZED.
	 * 
	 * @return total read bytes
	 */
	public long getReadTotal() {
		// containsKey takes the String form of the key, so the byte key is wrapped to obtain it.
		fStringEntry entry = new fStringEntry(sReadTotal);
		if (myData.containsKey(entry.getString())) {
			return myData.getLong(sReadTotal); // available
		}
		else {
			return BANDWITH_TOTAL_UNINITIALIZED; // not available
		}
	}

	/**
	 * Gets the total write bytes if available in the associated protocol,
	 * otherwise returns BANDWITH_TOTAL_UNINITIALIZED.
	 * 
	 * @return total written bytes
	 */
	public long getWriteTotal() {
		fStringEntry entry = new fStringEntry(sWriteTotal);
		if (myData.containsKey(entry.getString())) {
			return myData.getLong(sWriteTotal); // available
		}
		else {
			return BANDWITH_TOTAL_UNINITIALIZED; // not available
		}
	}

	public int getStatus() {
		return myData.getInt(sStatus);
	}

	/**
	 * Gets the total time in ms that threads have been exhausted if thread
	 * exhaustion monitoring is on
	 * 
	 * @return The total time in ms that threads have been exhausted
	 */
	public long getExhaustedTime() {
		// Any exception from the lookup yields 0 instead of propagating; the same rule holds for
		// the getters below.
		try {
			return myData.getLong(sExhTime);
		}
		catch (Exception e) {
			return 0L;
		}
	}

	/**
	 * Gets the current number of idle threads if thread exhaustion monitoring
	 * is on
	 * 
	 * @return The current number of idle threads
	 */
	public int getIdleThreads() {
		try {
			return myData.getInt(sIdleCount);
		}
		catch (Exception e) {
			return 0;
		}
	}

	/**
	 * Gets the number of times that threads have been exhausted if thread
	 * exhaustion monitoring is on
	 * 
	 * @return The number of times that threads have been exhausted
	 */
	public int getExhaustedCount() {
		try {
			return myData.getInt(sExhCount);
		}
		catch (Exception e) {
			return 0;
		}
	}

	public long getByteTX() {
		try {
			return myData.getLong(sTx);
		}
		catch (Exception e) {
			return 0L;
		}
	}

	public long getByteRX() {
		try {
			return myData.getLong(sRx);
		}
		catch (Exception e) {
			return 0L;
		}
	}

	/**
	 * @return the total number of connections vended
	 */
	public long getTotalConnections() {
		try {
			return myData.getLong(sTotCon);
		}
		catch (Exception e) {
			return 0L;
		}
	}

	/**
	 * @return the total time (ms) spent authenticating connections
	 */
	public long getAuthTime() {
		try {
			return myData.getLong(sAuthTime);
		}
		catch (Exception e) {
			return 0L;
		}
	}

	/**
	 * @return the total number of failed connections
	 */
	public long getFailedConnections() {
		try {
			return myData.getLong(sFailed);
		}
		catch (Exception e) {
			return 0L;
		}
	}

	public void readExternal(fEventInputStream dis) throws IOException {
		// A fresh dictionary replaces any previous contents before reading.
		myData = new fEventDictionary();
		myData.readExternal(dis);
	}

	/**
	 * myData is null on a default-constructed instance until readExternal has run.
	 */
	public void writeExternal(fEventOutputStream dos) throws IOException {
		myData.writeExternal(dos);
	}
}
