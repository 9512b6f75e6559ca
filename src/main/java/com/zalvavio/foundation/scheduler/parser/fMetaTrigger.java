package com.zalvavio.foundation.scheduler.parser;

import java.util.Vector;

/**
 * A trigger parsed from a scheduler source with the tasks run when it fires ("then") and, for a
 * condition, when it does not hold ("else").
 */
public class fMetaTrigger extends fMetaTask
{
	private final boolean isCalendar;
	/**
	 * Both lists start empty and are filled through the getters. A trigger without else tasks
	 * keeps an empty list, never null.
	 */
	private final Vector<fMetaTask> myTasks = new Vector<fMetaTask>();
	private final Vector<fMetaTask> myElseTasks = new Vector<fMetaTask>();

	/**
	 * @param aName       the realm trigger name
	 * @param aParameters calendar fields (minutes, hour, day, month or days) or the condition parts
	 * @param aCalendar   true for a calendar (every) trigger
	 */
	public fMetaTrigger(String aName, Vector<String> aParameters, boolean aCalendar)
	{
		// The superclass stores the parameters, so getParameters yields the calendar fields or the
		// condition parts.
		super(aName, aParameters);
		isCalendar = aCalendar;
	}

	/**
	 * @return true for a calendar trigger
	 */
	public boolean isCalendar()
	{
		return isCalendar;
	}

	/**
	 * @return the tasks run when the trigger fires
	 */
	public Vector<fMetaTask> getTasks()
	{
		return myTasks;
	}

	/**
	 * @return the tasks run when the condition does not hold
	 */
	public Vector<fMetaTask> getElseTasks()
	{
		return myElseTasks;
	}
}
