package com.zalvavio.nirvana.nAdmin;

/**
 * Interface used when getting status info from a nirvana server
 */
public interface nStatusListener
{
	/**
	 * This method is called to pass the nServerStatus back on receipt from the server
	 * @param status The nServerStatus object built on the reception of the status channel data
	 */
	public void go(nServerStatus status);
}
