package com.zalvavio.foundation.security;

import com.zalvavio.foundation.base.fTimer;
import com.zalvavio.foundation.drivers.fDriver;

/**
 * A connection waiting to authenticate, as kept by fDriverConnectionMonitor: the driver, the
 * remote host it is counted under and the time it was (re)started, after which the monitor's
 * timeout closes it.
 */
public class fDriverMonitorEntry
{
	/** The monitored driver; subclasses may swap it for a driver wrapping it */
	protected fDriver myDriver;
	private final String myHostName;
	/**
	 * Volatile because refresh and the monitor's timeout check may run on different threads.
	 */
	private volatile long myTime;

	/**
	 * @param driver the connection to monitor; its id is "host:port"
	 */
	public fDriverMonitorEntry(fDriver driver)
	{
		myDriver = driver;
		String id = driver.getId();
		int idx = (id == null) ? -1 : id.lastIndexOf(':');
		myHostName = (id == null) ? "unknown" : (idx > 0 ? id.substring(0, idx) : id);
		myTime = fTimer.getTicks();
	}

	/**
	 * @return the monitored driver
	 */
	public fDriver getDriver()
	{
		return myDriver;
	}

	/**
	 * @return the remote host the connection counts under
	 */
	public String getHostName()
	{
		return myHostName;
	}

	/**
	 * @return the tick when monitoring started or was last refreshed
	 */
	public long getTime()
	{
		return myTime;
	}

	/**
	 * Restarts the timeout, e.g. when a kept-alive connection starts a new request.
	 */
	public void refresh()
	{
		myTime = fTimer.getTicks();
	}

	@Override
	public String toString()
	{
		return "Monitored connection " + myDriver.getId() + " from " + myHostName;
	}
}
