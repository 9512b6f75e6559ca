package com.zalvavio.foundation.logger;

import java.util.List;

/**
 * Used by fFixedLogStream when it rolls the file: collects the roll listeners' lines and writes them.
 */
public interface fLogRollHandler
{
	/**
	 * @param logEntriesBatched the lines to write, one list per listener
	 */
	public void writeToLog(List<List<String>> logEntriesBatched);

	/** @return each roll listener's closing lines */
	public List<List<String>> collectLogClosing();

	/** @return each roll listener's opening lines */
	public List<List<String>> collectLogOpening();
}
