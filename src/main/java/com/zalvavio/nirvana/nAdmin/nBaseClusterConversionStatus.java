package com.zalvavio.nirvana.nAdmin;

/**
 * The <code>nBaseClusterConversionStatus</code> is the basic interface for a callback to get status
 * updates about the cluster conversion
 */
public interface nBaseClusterConversionStatus {

	/**
	 * Called with a status text, the current and last numbers, and the count of converted
	 * channels.
	 */
	public void status(String status, long currentRNumber, long lastRnumber, int numConvertedChannels);
}
