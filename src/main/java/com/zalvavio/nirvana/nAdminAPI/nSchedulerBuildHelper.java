/*
 * Holds scheduler source text beside a parser built once from it and the manager's task and
 * trigger name lists, so callers can classify names and check the text for parse errors.
 */
package com.zalvavio.nirvana.nAdminAPI;

import com.zalvavio.foundation.scheduler.parser.grammer.ParseException;
import com.zalvavio.foundation.scheduler.parser.grammer.fScheduler;

import java.io.StringReader;

public class nSchedulerBuildHelper
{
	public static final int sKeyWord = 0;
	public static final int sTrigger = 1;
	public static final int sTask = 2;
	public static final int sDeclaredTask = 3;
	public static final int sDeclaredTrigger = 4;
	public static final int sUnknown = -1;
	private String mySource;
	private fScheduler mySchedulerParser;
	private nSchedulerManager myManager;

	public nSchedulerBuildHelper(String source, nSchedulerManager mgr)
	{
		mySource = source;
		myManager = mgr;
		mySchedulerParser = new fScheduler(new StringReader(source), myManager.getOriginalTasks(),myManager.getOriginalTriggers());
	}

	public String getSource()
	{
		return mySource;
	}

	/**
	 * Only the stored text changes; isValid reads it through a fresh reader, but the parser stays
	 * the one built in the constructor.
	 */
	public void setSource(String source)
	{
		mySource = source;
	}

	public int getItemType(String name)
	{
		return mySchedulerParser.getItemType(name);
	}

	/**
	 * Validates the current source
	 * @return true if the source is valid, otherwise an nSchedulerParseException is thrown
	 */
	public boolean isValid() throws nSchedulerParseException
	{
		// validate returns the parse error instead of throwing it, so null means the text parsed.
		ParseException e = mySchedulerParser.validate(new StringReader(mySource));
		if (e != null)
			throw new nSchedulerParseException(e.currentToken, e.expectedTokenSequences, e.tokenImage);
		return true;
	}
}
