package com.zalvavio.foundation.drivers.shm;

import com.zalvavio.foundation.fConstants;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Closes SHM connections whose peer has gone: a daemon thread checks every driver at an
 * interval longer than the 60 second keep-alive, and closes a driver that has read nothing
 * since the previous check (the peer process has died or stopped).
 */
public final class SHMDriverTimeOutMonitor implements Runnable {
	/**
	 * 90 seconds is longer than the 60 second keep-alive, so a live peer reads at least once in
	 * every interval.
	 */
	private static final long sCheckInterval = 90000;
	/**
	 * Created eagerly, so the monitor thread starts when this class loads.
	 */
	private static final SHMDriverTimeOutMonitor sInstance = new SHMDriverTimeOutMonitor();
	private final Set<fSHMDriver> myDrivers = ConcurrentHashMap.newKeySet();

	private SHMDriverTimeOutMonitor() {
		Thread t = new Thread(this, "SHM Driver TimeOut Monitor");
		// A daemon thread, so the monitor never keeps the JVM running.
		t.setDaemon(true);
		t.start();
	}

	/** @return the single monitor */
	public static SHMDriverTimeOutMonitor getInstance() {
		return sInstance;
	}

	/**
	 * Starts watching a driver.
	 * @param aDriver the driver
	 */
	public void add(fSHMDriver aDriver) {
		myDrivers.add(aDriver);
	}

	/**
	 * Stops watching a driver.
	 * @param aDriver the driver
	 */
	public void remove(fSHMDriver aDriver) {
		myDrivers.remove(aDriver);
	}

	/** The monitor loop. */
	public void run() {
		while (true) {
			try {
				Thread.sleep(sCheckInterval);
			} catch (InterruptedException e) {
				// An interrupt ends the monitor for good.
				return;
			}
			// Iterating a ConcurrentHashMap key set never throws when drivers are added or removed
			// during the loop.
			for (fSHMDriver d : myDrivers) {
				if (d.hasTimedOut()) {
					fConstants.logger.warn("SHM> Closing connection " + d.getId() + ", nothing read for " + sCheckInterval / 1000 + " seconds");
					try {
						d.close();
					} catch (Throwable t) {
						// A driver whose close throws is dropped here, so it is not retried every
						// interval.
						myDrivers.remove(d);
					}
				}
			}
		}
	}
}
