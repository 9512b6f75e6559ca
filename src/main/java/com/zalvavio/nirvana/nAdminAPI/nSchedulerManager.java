package com.zalvavio.nirvana.nAdminAPI;

import com.zalvavio.foundation.scheduler.parser.grammer.ParseException;
import com.zalvavio.foundation.scheduler.parser.grammer.fScheduler;
import com.zalvavio.foundation.utils.fStringByteConverter;
import com.zalvavio.nirvana.client.nBaseClientException;
import com.zalvavio.nirvana.nAdmin.nAdminSession;
import com.zalvavio.nirvana.nAdmin.nSchedulerConfiguration;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Schedule manager provides access to all the schedulers within the Nirvana
 * realm
 * 
 * 
 */
public class nSchedulerManager extends nContainer implements nPkgCloseListener
{
	private Hashtable myHelp;

	protected nRealmNode myRealmNode;

	private Vector<String> myOriginalTriggers;

	private Vector<String> myOriginalTasks;

	/**
	 * This method forms part of the implementation of the nPkgCloseListener
	 * interface. The node calls this method if the node is closed.
	 */
	public void closed(nRealmNode close)
	{
		// Drops the references only when the closed node is this manager's realm node; afterwards
		// delete and add fail on the null myRealmNode.
		if (close.equals(myRealmNode))
		{
			myRealmNode = null;
			myParent = null;
		}
	}
	
	public void delete(nScheduler s) throws nBaseClientException
	{
		nAdminSession sess = (nAdminSession) this.myRealmNode.getSession();
		sess.delScheduler(s.getName(), s.isClusterWide());
	}

	/**
	 * Add a new scheduler
	 * 
	 * @param source
	 *            The source of the scheduler
	 * @param dest
	 *            The subject that the scheduler wakes up to process
	 * @param clusterwide
	 *            Whether the scheduler will run on all cluster nodes
	 * @throws nBaseClientException
	 * @throws nSchedulerParseException
	 */
	public void add(String source, String dest, boolean clusterwide) throws nBaseClientException, nSchedulerParseException
	{
		try
		{
			nSchedulerParseException e;
			// A parse failure found here is thrown, then caught below and rethrown as a new
			// exception holding only its message, so the token details are lost.
			if ((e = isValid(source)) != null)
				throw e;
			nAdminSession sess = (nAdminSession) this.myRealmNode.getSession();
			sess.addScheduler(source, dest, clusterwide);
		} catch (Throwable e)
		{
			e.printStackTrace();
			nConstants.logger.error("nSchedulerManager.add : exception generated added new schedule : " + e.getMessage());
			nConstants.logger.error(e);
			throw new nSchedulerParseException(e.getMessage());
		}
	}

	/**
	 * Gets help associated with the scheduler parser
	 * @return Scheduler help
	 */
	public Hashtable getHelp()
	{
		return myHelp;
	}

	/**
	 * Validate a schedulers source - if no exceptions are thrown the scheduler
	 * should be parsable, otherwise an nSchedulerParseException will be thrown
	 * @param source The scheduler source
	 * @throws nSchedulerParseException
	 */
	public void validate(String source) throws nSchedulerParseException
	{
		
		// The source is converted twice because the parser's construction and its validation each
		// consume their own stream.
		fScheduler parser = constructScheduler(convertToStream(source));
		ParseException e = parser.validate(convertToStream(source));
		if (e != null)
			throw new nSchedulerParseException(e.currentToken, e.expectedTokenSequences, e.tokenImage);
		try
		{
			// evaluate runs only after validate passes, catching errors that syntax checking alone
			// does not.
			parser.evaluate();
		} catch (ParseException pe)
		{
			throw new nSchedulerParseException(pe.currentToken, pe
					.expectedTokenSequences, pe.tokenImage);

		}		
	}
	
	/**
	 * Gets an array of the available scheduler tasks
	 * @return Tasknames
	 */
	public String[] getTaskNames()
	{
		String[] tasks = new String[myOriginalTasks.size()];
		for (int t=0; t<myOriginalTasks.size(); t++)
		{
			tasks[t] = (String)myOriginalTasks.elementAt(t);
		}
		return tasks;
	}
	
	/**
	 * Gets an array of the available scheduler triggers
	 * @return Triggernames
	 */
	public String[] getTriggerNames()
	{
		String[] triggers = new String[myOriginalTriggers.size()];
		for (int t=0; t<myOriginalTriggers.size(); t++)
		{
			triggers[t] = (String)myOriginalTriggers.elementAt(t);
		}
		return triggers;
	}
	
	/**
	 * Checks whether a scheduler is valid or not - if the scheduler is valid
	 * then null is returned otherwise the nSchedulerParseException is returned
	 * 
	 * @param source
	 *            The scheduler to check
	 * @return nSchedulerParseException if the scheduler is invalid otherwise
	 *         null
	 */
	private nSchedulerParseException isValid(String source)
	{
		try
		{
			fScheduler parser = constructScheduler(convertToStream(source));
			ParseException e = parser.validate(convertToStream(source));
			if (e == null)
				return null;
			return new nSchedulerParseException(e.currentToken, e.expectedTokenSequences, e.tokenImage);
		}catch(nSchedulerParseException e)
		{
			// A failure to construct the parser counts as valid here, so add goes on to send the
			// source to the session.
			return null;
		}
	}
	
	/**
	 * Constructs a scheduler instance
	 * 
	 * @param in Input stream
	 * @return The scheduler with the appropriate loaded parser
	 * @throws nSchedulerParseException If the parser could not be constructed
	 */
	protected fScheduler constructScheduler(InputStream in) throws nSchedulerParseException
	{
		return new fScheduler(in, myOriginalTasks, myOriginalTriggers);
	}

	/**
	 * Constructs a scheduler instance
	 * 
	 * @param source
	 *            The scheduler source
	 * @return The scheduler with the appropriate loaded parser
	 * @throws nSchedulerParseException
	 *             If the parser could not be constructed
	 */
	protected fScheduler constructScheduler(String source) throws nSchedulerParseException
	{
		return constructScheduler(convertToStream(source));
	}

	/**
	 * Converts a string to an input stream
	 * 
	 * @param s
	 *            The string
	 * @return An inputstream, or null if the conversion failed
	 */
	protected InputStream convertToStream(String s)
	{
		ByteArrayInputStream bais = null;
		try
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			baos.write(fStringByteConverter.convert(s));
			baos.flush();
			bais = new ByteArrayInputStream(baos.toByteArray());
			baos.close();
		} catch (Exception e)
		{
		}
		// Returns null if the conversion throws, which the parser then receives as its input.
		return bais;
	}

	/**
	 * Gets the names of the available scheduler triggers
	 * @return The trigger names
	 */
	protected Vector getOriginalTriggers()
	{
		return myOriginalTriggers;
	}
	
	/**
	 * Gets the names of the available scheduler tasks
	 * @return The task names
	 */
	protected Vector getOriginalTasks()
	{
		return myOriginalTasks;
	}

	/*
	 * Class constructor
	 * @param parent The realm node
	 */
	protected nSchedulerManager( nRealmNode parent) throws Exception
	{
		super("Scheduler", parent);
		myRealmNode = parent;
		myRealmNode.addCloseListener(this);
		// When the realm node is not connected, the task and trigger lists and help stay null, so
		// getTaskNames and getTriggerNames throw.
		if (myRealmNode.isConnected())
		{
			nAdminSession s = (nAdminSession) myRealmNode.getSession();
			nSchedulerConfiguration cnf = s.getSchedulerConfig();
			myOriginalTasks = cnf.getTasks();
			myOriginalTriggers = cnf.getTriggers();
			myHelp = cnf.getHelp();
			Hashtable currentList = cnf.getCurrent();
			Enumeration e = currentList.keys();
			while (e.hasMoreElements())
			{
				String name = (String) e.nextElement();
				String[] details = (String[])currentList.get(name);
				// Each entry's details array is read as subject at 0, source at 1 and the
				// clusterwide flag at 2 as text, so "true" in any case gives true.
				nScheduler sched = new nScheduler(this, name, details[1], details[0], Boolean.valueOf(details[2]));
				this.addNode(sched);
			}
		}
	}
}
