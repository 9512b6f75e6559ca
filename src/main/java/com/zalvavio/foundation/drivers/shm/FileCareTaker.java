package com.zalvavio.foundation.drivers.shm;

import com.zalvavio.foundation.drivers.fDriver;
import com.zalvavio.foundation.fConstants;

import java.io.File;
import java.util.concurrent.DelayQueue;
import java.util.concurrent.Delayed;
import java.util.concurrent.TimeUnit;

/**
 * Releases SHM resources a little after they are given up, on a daemon thread: a closed pipe
 * is unmapped once no thread can still be inside it, and the two files of a closed connection
 * are deleted, retrying while the peer still holds them.
 */
public final class FileCareTaker implements Runnable {
	/**
	 * Each attempt waits one second, so files are retried for about 30 seconds before giving up.
	 */
	private static final long sGraceMillis = 1000;
	private static final int sMaxAttempts = 30;
	private static final FileCareTaker sInstance = new FileCareTaker();

	private final DelayQueue<Job> myJobs = new DelayQueue<>();

	private FileCareTaker() {
		// A daemon thread started when the class loads, so it never keeps the process alive.
		Thread t = new Thread(this, "SHM File CareTaker");
		t.setDaemon(true);
		t.start();
	}

	/** @return the single caretaker */
	public static FileCareTaker getsInstance() {
		return sInstance;
	}

	/**
	 * Unmaps a closed pipe after the grace period.
	 * @param aResource the closed pipe
	 */
	public void pushForDelete(MappedBufferCloseable aResource) {
		myJobs.add(new Job(aResource, null, 1));
	}

	/**
	 * Deletes the files of a closed connection after the grace period.
	 * @param aBaseName the connection's base file name, without the _srv_in/_srv_out suffix
	 */
	public void pushForDelete(String aBaseName) {
		myJobs.add(new Job(null, aBaseName, 1));
	}

	/** The caretaker loop. */
	public void run() {
		while (true) {
			Job job;
			try {
				job = myJobs.take();
			} catch (InterruptedException e) {
				return;
			}
			if (job.myResource != null) {
				try {
					job.myResource.closeMappedResource();
				} catch (Throwable t) {
					fConstants.logger.warn(t);
				}
			} else if (!delete(job.myBaseName + fSHMDriver.IN_EXT) | !delete(job.myBaseName + fSHMDriver.OUT_EXT)) {
				if (job.myAttempt < sMaxAttempts) {
					myJobs.add(new Job(null, job.myBaseName, job.myAttempt + 1));
				} else {
					fConstants.logger.warn("SHM> Unable to delete connection files " + job.myBaseName);
				}
			}
		}
	}

	private static boolean delete(String aName) {
		File f = new File(aName);
		// A missing file counts as deleted, so a retry after partial success only handles the file
		// still left.
		boolean gone = !f.exists() || f.delete();
		if (gone && SHMConstants.sDebug) {
			fDriver.log("SHM> Deleted " + aName);
		}
		return gone;
	}

	private static final class Job implements Delayed {
		private final MappedBufferCloseable myResource;
		private final String myBaseName;
		private final int myAttempt;
		private final long myDue;

		Job(MappedBufferCloseable aResource, String aBaseName, int anAttempt) {
			myResource = aResource;
			myBaseName = aBaseName;
			myAttempt = anAttempt;
			// The due time is fixed when the job is made, so each retry waits a full grace period.
			myDue = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(sGraceMillis);
		}

		public long getDelay(TimeUnit aUnit) {
			return aUnit.convert(myDue - System.nanoTime(), TimeUnit.NANOSECONDS);
		}

		public int compareTo(Delayed o) {
			return Long.compare(getDelay(TimeUnit.NANOSECONDS), o.getDelay(TimeUnit.NANOSECONDS));
		}
	}
}
