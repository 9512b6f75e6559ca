package com.zalvavio.foundation.base;

import com.zalvavio.foundation.fConstants;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * File helpers shared by the framework. Opening a file is retried, with the application's file
 * retry count and timeout, while the process is out of file descriptors; IO failures are reported
 * to the application (disk full, descriptors exhausted).
 */
public final class fFile {

	/**
	 * Paths that are currently mapped; used only to explain in the log why a delete failed.
	 */
	private static final Set<String> sMappedFiles = ConcurrentHashMap.newKeySet();

	private fFile() {
	}

	/**
	 * Lets every kind of stream share the same retry loop.
	 */
	private interface Opener<T> {
		T open() throws FileNotFoundException;
	}

	/** Runs the opener, retrying while descriptors are exhausted. */
	private static <T> T retry(Opener<T> opener) throws FileNotFoundException {
		fBaseApplication app = fBaseApplication.getApplication();
		// At least one attempt, even when the retry count is zero or negative.
		int attempts = Math.max(1, app.getFileRetryCount());
		for (int i = 1; ; i++) {
			try {
				return opener.open();
			} catch (FileNotFoundException e) {
				// Only descriptor exhaustion is worth waiting for; a missing file or denied access
				// fails at once. The last failure is reported to the application before it is
				// thrown.
				if (i >= attempts || !isDescriptorError(e)) {
					checkException(e);
					throw e;
				}
				// Gives other parts of the process time to close files before the next try.
				sleep(app.getFileTimeout());
			}
		}
	}

	private static boolean isDescriptorError(IOException e) {
		String msg = e.getMessage();
		// Matched on the message text, since the platform reports this as a plain
		// FileNotFoundException; lower-casing accepts any spelling case.
		return msg != null && msg.toLowerCase().contains("too many open files");
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			// Restores the interrupt flag so callers can still see it; the retry loop itself goes
			// on.
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * Reports a fatal environment failure to the application: descriptors exhausted or disk full.
	 * Other exceptions are left to the caller.
	 */
	public static void checkException(IOException e) {
		String msg = e.getMessage();
		// Without a message the failure cannot be classified, so nothing is reported.
		if (msg == null) {
			return;
		}
		String lower = msg.toLowerCase();
		if (isDescriptorError(e)) {
			fBaseApplication.getApplication().fileDescriptorError(msg);
		} else if (lower.contains("no space left") || lower.contains("not enough space") || lower.contains("disk full")) {
			fBaseApplication.getApplication().diskSpaceError(msg);
		}
	}

	/** Opens a file for reading. */
	public static FileInputStream openFileInputStream(String name) throws FileNotFoundException {
		return retry(() -> new FileInputStream(name));
	}

	/** Opens a file for reading. */
	public static FileInputStream openFileInputStream(File file) throws FileNotFoundException {
		return retry(() -> new FileInputStream(file));
	}

	/** Opens (truncating) a file for writing. */
	public static FileOutputStream openFileOutputStream(String name) throws FileNotFoundException {
		return retry(() -> new FileOutputStream(name));
	}

	/** Opens (truncating) a file for writing. */
	public static FileOutputStream openFileOutputStream(File file) throws FileNotFoundException {
		return openFileOutputStream(file, false);
	}

	/** Opens a file for writing, appending when append is true. */
	public static FileOutputStream openFileOutputStream(File file, boolean append) throws FileNotFoundException {
		return retry(() -> new FileOutputStream(file, append));
	}

	/** Opens a random access file with the given mode ("r", "rw", ...). */
	public static RandomAccessFile openRandomAccessFile(File file, String mode) throws FileNotFoundException {
		return retry(() -> new RandomAccessFile(file, mode));
	}

	/** Returns true when the named file exists. */
	public static boolean exists(String name) {
		return name != null && exists(new File(name));
	}

	/** Returns true when the file exists. */
	public static boolean exists(File file) {
		return file != null && file.exists();
	}

	/**
	 * Deletes a file, retrying with the application's retry count and timeout (a file still
	 * held or mapped can need a moment). Returns true when the file is gone.
	 */
	public static boolean delete(File file) {
		fBaseApplication app = fBaseApplication.getApplication();
		int attempts = Math.max(1, app.getFileRetryCount());
		for (int i = 1; ; i++) {
			// A file that is already absent counts as deleted, so deleting twice still returns
			// true.
			if (file.delete() || !file.exists()) {
				return true;
			}
			if (i >= attempts) {
				fConstants.logger.warn("File: unable to delete " + file.getPath() + (sMappedFiles.contains(file.getPath()) ? " (still mapped)" : ""));
				return false;
			}
			sleep(app.getFileTimeout());
		}
	}

	/**
	 * Renames a file, trying up to retries times with delay ms between tries. When overwrite is
	 * true an existing target is deleted first. Returns true on success.
	 */
	public static boolean rename(File from, File to, boolean overwrite, int retries, long delay) {
		// Deleting uses the application's retry count and timeout, not the retries and delay
		// passed in.
		if (overwrite && to.exists()) {
			delete(to);
		}
		for (int i = 1; ; i++) {
			if (from.renameTo(to)) {
				return true;
			}
			// At least one try, even when retries is zero or negative.
			if (i >= Math.max(1, retries)) {
				fConstants.logger.warn("File: unable to rename " + from.getPath() + " to " + to.getPath());
				return false;
			}
			sleep(delay);
		}
	}

	/** Records that the named file is now memory mapped. */
	public static void mappingFile(String name) {
		sMappedFiles.add(name);
	}

	/** Records that the named file is no longer memory mapped. */
	public static void unmappingFile(String name) {
		sMappedFiles.remove(name);
	}
}
