package com.zalvavio.foundation.scheduler.parser;

import java.util.Vector;

/**
 * A scheduler block of a source: its name, initial tasks and triggers.
 */
public class fMetaNamespace
{
	private final String myName;
	/**
	 * The getters hand out these lists themselves, not copies, so they are filled through the
	 * getters.
	 */
	private final Vector<fMetaTrigger> myTriggers = new Vector<fMetaTrigger>();
	private final Vector<fMetaTask> myInitialTasks = new Vector<fMetaTask>();

	/**
	 * @param aName the scheduler name
	 */
	public fMetaNamespace(String aName)
	{
		myName = aName;
	}

	/**
	 * @return the scheduler name
	 */
	public String getName()
	{
		return myName;
	}

	/**
	 * @return the triggers, in source order
	 */
	public Vector<fMetaTrigger> getTrigger()
	{
		// Returns all triggers despite the singular name.
		return myTriggers;
	}

	/**
	 * @return the tasks run once when the scheduler starts
	 */
	public Vector<fMetaTask> getInitialTasks()
	{
		return myInitialTasks;
	}
}
