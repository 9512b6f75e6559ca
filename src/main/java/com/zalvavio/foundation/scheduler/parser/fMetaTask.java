package com.zalvavio.foundation.scheduler.parser;

import java.util.LinkedList;
import java.util.Queue;
import java.util.Vector;

/**
 * A task call parsed from a scheduler source: the realm task name and its parameters, the task
 * function first and then the arguments.
 */
public class fMetaTask
{
	private final String myName;
	private final Vector<String> myParameters;

	/**
	 * @param aName       the realm task name
	 * @param aParameters the function followed by the arguments
	 */
	public fMetaTask(String aName, Vector<String> aParameters)
	{
		myName = aName;
		// The list is kept as passed, not copied.
		myParameters = aParameters;
	}

	/**
	 * @return the realm task name
	 */
	public String getName()
	{
		return myName;
	}

	/**
	 * Appends the parameters, in order, to a queue.
	 *
	 * @param aQueue the queue to fill, or null for a new one
	 * @return the queue
	 */
	public Queue<String> getParameters(Queue<String> aQueue)
	{
		// A given queue keeps its contents, and the parameters are appended after them.
		Queue<String> q = (aQueue == null) ? new LinkedList<String>() : aQueue;
		q.addAll(myParameters);
		return q;
	}
}
