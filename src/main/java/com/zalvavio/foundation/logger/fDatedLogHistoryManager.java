package com.zalvavio.foundation.logger;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

/**
 * A log history manager that rolls the log file to "name_yyyyMMdd_HHmmss_SSS" and keeps at most
 * fLogger.sRolledLogFileDepth dated files, deleting the oldest.
 */
public class fDatedLogHistoryManager extends fLogHistoryManager
{
	/**
	 * The stamp has a fixed width, so the listing below can match dated files by name length.
	 */
	private static final String sPattern = "yyyyMMdd_HHmmss_SSS";

	/**
	 * Class constructor
	 */
	public fDatedLogHistoryManager()
	{
		super();
	}

	/**
	 * Moves the log file to its dated name and deletes dated files beyond the depth
	 * @param algfna the name of the log file
	 * @throws IOException if the file can not be moved
	 */
	@Override
	public void manageHistory(String algfna) throws IOException
	{
		moveLog(algfna, algfna + "_" + new SimpleDateFormat(sPattern).format(new Date()));

		File log = new File(algfna).getAbsoluteFile();
		final String prefix = log.getName() + "_";
		// Only the prefix plus exactly the stamp's length counts, so "name.old" and other suffixes
		// are left alone; listFiles gives null if the directory can't be listed.
		File[] dated = log.getParentFile().listFiles((dir, name) -> name.startsWith(prefix) && name.length() == prefix.length() + sPattern.length());
		if (dated == null)
		{
			return;
		}
		// The stamp sorts by time, so the oldest files come first
		Arrays.sort(dated);
		// This keeps the newest sRolledLogFileDepth files, and at least one; e.g. 7 dated files
		// with depth 5 delete the 2 oldest.
		for (int i = 0; i < dated.length - Math.max(1, fLogger.sRolledLogFileDepth); i++)
		{
			dated[i].delete();
		}
	}
}
