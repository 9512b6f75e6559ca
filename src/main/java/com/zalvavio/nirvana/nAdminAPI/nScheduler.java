package com.zalvavio.nirvana.nAdminAPI;

import com.zalvavio.foundation.scheduler.parser.fMetaNamespace;
import com.zalvavio.foundation.scheduler.parser.fMetaTask;
import com.zalvavio.foundation.scheduler.parser.fMetaTrigger;
import com.zalvavio.foundation.scheduler.parser.grammer.fScheduler;

import java.util.Vector;

/**
 * nScheduler represents a scheduled task
 * 
 */
public class nScheduler extends nNode implements nRemovable
{
	private String mySource;
	private String mySubject;
	private boolean isClusterWide;
	private fScheduler scheduler;
	private fMetaNamespace myNamespace;
	private Vector<nTrigger> myTriggers = new Vector<nTrigger>();
	private Vector<nTask> myInitialTasks = new Vector<nTask>();

	@Override
	@SuppressWarnings("deprecation")
	public boolean isMatch(Object obj)
	{
		if (obj instanceof nScheduler)
		{
			nScheduler sched = (nScheduler) obj;
			// Matching is by name alone, so two schedulers with different source but the same name
			// match, and a plain String name matches too.
			if (getName().equals(sched.getName()))
			{
				return true;
			}
		} else if (obj instanceof String)
		{
			if (getName().equals(obj))
			{
				return true;
			}
		}
		return false;
	}

	@Override
	@Deprecated
	public boolean equals(Object obj)
	{
		// equals delegates to isMatch, so it also returns true for a String; hashCode is not
		// overridden to agree with it.
		return isMatch(obj);
	}
	
	/**
	 * Gets the scheduler source
	 * 
	 * @return The source as a string
	 */
	public String getSource()
	{
		return mySource;
	}

	/**
	 * The subject that the scheduler wakes up to process
	 *  
	 * @return The subject name
	 */
	public String getSubject()
	{
		return mySubject;
	}

	/**
	 * Tests whether the scheduler is set to run on all cluster nodes or not
	 * 
	 * @return True if the scheduler is set to run on all cluster nodes
	 */
	public boolean isClusterWide()
	{
		return isClusterWide;
	}

	/**
	 * nRemovable interface - allows the deletion of an administered
	 * component
	 * 
	 * @link nRemovable#remove
	 */
	public void remove(boolean test) throws nUnsupportedRemoveException, nNodeException
	{
		// Any failure in the manager's delete, including a session error, is reported as
		// nUnsupportedRemoveException carrying only the message. The test flag is not used.
		try
		{
			((nSchedulerManager) myParent).delete(this);
		} catch (Exception e)
		{
			throw new nUnsupportedRemoveException(e.getMessage());
		}
	}

	/**
	 * Get the schedulers event triggers
	 * 
	 * @return The scheduler event triggers
	 */
	public Vector getTriggers()
	{
		return myTriggers;
	}

	/**
	 * If the scheduler has any initial tasks defined then this will return them
	 * 
	 * @return The scheduler initial tasks
	 */
	public Vector getInitialTasks()
	{
		return myInitialTasks;
	}
	

	/**
	 * Class constructor
	 * 
	 * @param parent
	 *            Parent of the scheduler
	 * @param name
	 *            The scheduler name
	 * @param source
	 *            The source of the scheduler
	 * @param subject
	 *            The subject that the scheduler will wake up when it has data
	 * @param clusterwide
	 *            Whether the scheduler is clusterwide or not
	 */
	protected nScheduler(nSchedulerManager parent, String name, String source, String subject, boolean clusterwide)
	{
		super(name, parent);
		mySource = source;
		mySubject = subject;
		isClusterWide = clusterwide;
		try
		{
			scheduler = parent.constructScheduler(source);
			scheduler.evaluate();
		} catch (Exception e)
		{
			nConstants.logger.error("nScheduler() exception generated constructing scheduler : " + e.getMessage());
			nConstants.logger.error(e);
			return;
		}
		// If constructing or evaluating the scheduler failed above, the constructor has already
		// returned and the scheduler has no triggers or initial tasks. Only the first
		// namespace is read.
		myNamespace = (fMetaNamespace) scheduler.getNameSpace().elementAt(0);
		for (int t = 0; t < myNamespace.getTrigger().size(); t++)
		{
			fMetaTrigger trig = (fMetaTrigger) myNamespace.getTrigger().elementAt(t);
			myTriggers.add(new nTrigger(trig));
		}
		
		for (int d = 0; d < myNamespace.getInitialTasks().size(); d++)
		{
			fMetaTask task = (fMetaTask) myNamespace.getInitialTasks().elementAt(d);
			// Initial tasks are wrapped with false, unlike triggers, which take only the parsed
			// trigger.
			myInitialTasks.add(new nTask(task, false));
		}
	}
}
