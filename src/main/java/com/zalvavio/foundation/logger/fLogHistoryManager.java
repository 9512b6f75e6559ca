package com.zalvavio.foundation.logger;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * The basic log history manager: when the log rolls, the current file becomes "name.old",
 * replacing the previous one, so one old file is kept.
 */
public class fLogHistoryManager
{
	/**
	 * Class constructor
	 */
	public fLogHistoryManager()
	{
	}

	/**
	 * Called while the log file is closed, before a new file of the same name is opened
	 * @param algfna the name of the log file
	 * @throws IOException if the file can not be moved
	 */
	public void manageHistory(String algfna) throws IOException
	{
		// Any earlier .old file is replaced, so only one old file is kept.
		moveLog(algfna, algfna + ".old");
	}

	/**
	 * Moves the log file aFrom to aTo, replacing aTo; does nothing if aFrom does not exist
	 * @param aFrom the current name
	 * @param aTo the new name
	 * @throws IOException if the move fails
	 */
	protected static void moveLog(String aFrom, String aTo) throws IOException
	{
		File from = new File(aFrom);
		// A missing log file is skipped rather than treated as an error.
		if (from.exists())
		{
			// Without REPLACE_EXISTING the move would fail whenever the target already exists.
			Files.move(from.toPath(), new File(aTo).toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
	}
}
