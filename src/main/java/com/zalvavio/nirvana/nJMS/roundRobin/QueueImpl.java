/*
 * A round robin queue that keeps one underlying Queue per session. getDestinationImpl returns the
 * queue at an index into activeQueues, and the session listener callbacks and addNewDestination
 * shrink or grow that list. getReference builds its Reference from a non round robin QueueImpl
 * with the same name.
 */
package com.zalvavio.nirvana.nJMS.roundRobin;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MessageProducer;
import javax.jms.Queue;
import javax.jms.Session;
import javax.naming.NamingException;
import javax.naming.Reference;

@Deprecated
public class QueueImpl extends DestinationImpl implements Queue
{

	private ArrayList<Queue> activeQueues;
	private LinkedHashMap<Session, Queue> sessQueues;

	protected QueueImpl(String name, LinkedHashMap<Session, Queue> sessQueues)
	{
		super(name);
		if (Constants.canTrace())
			Constants.trace("[RR] Calling " + getClass().getSimpleName() + ".Constructor()");
		this.sessQueues = sessQueues;
		// activeQueues starts as a copy of the map values in insertion order; initialize replaces
		// both the map and this list.
		activeQueues = new ArrayList<Queue>(sessQueues.values());
	}

	protected void initialize(LinkedHashMap<Session, Queue> sessQueues)
	{
		if (Constants.canTrace())
			Constants.trace("[RR] Initializing destination: " + name);
		this.sessQueues = sessQueues;
		activeQueues = new ArrayList<Queue>(sessQueues.values());
		initialized = true;
	}

	public String getQueueName() throws JMSException
	{
		if (Constants.canTrace())
			Constants.trace("[RR] Calling " + getClass().getSimpleName() + ".getQueueName()");
		return name;
	}

	protected Destination getDestinationImpl(int id) throws JMSException
	{
		// Callers such as the round robin producer pass an index reduced modulo their own active
		// list size. An index past this list's size makes ArrayList throw
		// IndexOutOfBoundsException.
		if (activeQueues == null || activeQueues.isEmpty())
		{
			Constants.trace("[RR] Called getDestinationImpl when destination not initialized id:" + id);
			throw new JMSException("Destination has not been initialized properly");
		}

		return activeQueues.get(id);
	}

	public void sessionSuspended(Session session)
	{
		Queue q = sessQueues.get(session);
		// A session missing from sessQueues gives null here, and removing null changes nothing
		// unless the list holds a null.
		activeQueues.remove(q);
	}

	public void sessionActivated(Session session)
	{
		Queue q = sessQueues.get(session);
		// Reactivated queues go to the end of the list. For example, [A,B,C] with A suspended and
		// then reactivated becomes [B,C,A], so index 0 now maps to B.
		activeQueues.add(q);
	}

	public void addNewMessageProducer(Session session, MessageProducer producer)
	{
		// do nothing
	}

	/**
	 * Only Queue instances are accepted, and each one is both mapped to its session and made
	 * active.
	 */
	public void addNewDestination(Session session, Destination destination) throws JMSException
	{
		if (destination instanceof Queue)
		{
			sessQueues.put(session, (Queue) destination);
			activeQueues.add((Queue) destination);
		}
		else
			throw new JMSException("Invalid destination provided:" + destination.getClass());
	}

	public Reference getReference() throws NamingException
	{
		if (Constants.canTrace())
			Constants.trace("[RR] Calling " + getClass().getSimpleName() + ".getReference()");
		try
		{
			final com.zalvavio.nirvana.nJMS.QueueImpl factory = new com.zalvavio.nirvana.nJMS.QueueImpl(this.name);
			return factory.getReference();
		}
		catch (Exception e)
		{
			if (Constants.canTrace())
				Constants.trace(e);
			// Any failure is rethrown as a NamingException that keeps the original as its root
			// cause.
			final NamingException ne = new NamingException(e.getMessage());
			ne.setRootCause(e);
			throw ne;
		}
	}
}
