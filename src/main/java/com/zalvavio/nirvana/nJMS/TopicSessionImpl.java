/*
 * Topic session that may wrap another SessionImpl held in ts. When ts is set, subscriber and
 * publisher creation is routed to ts, and otherwise it goes to this instance's own inherited
 * session. unsubscribe and commit always run on this instance's superclass, even when ts is set.
 * The wrapping constructor copies the transacted flag from ts and derives the acknowledge mode
 * from it.
 */
package com.zalvavio.nirvana.nJMS;

import javax.jms.InvalidDestinationException;
import javax.jms.InvalidSelectorException;
import javax.jms.Topic;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;
import javax.jms.TransactionRolledBackException;

public class TopicSessionImpl extends SessionImpl implements TopicSession
{
	/**
	 * Delegate session; null means this session serves requests itself.
	 */
	private SessionImpl ts = null;

	public TopicSessionImpl()
	{
		if(Constants.trace) Constants.logger.info("[TRACE] Constructing "+ this.getClass().getSimpleName());
	}

	protected TopicSessionImpl(ConnectionImpl c)
	{
		super(c);
		if(Constants.trace) Constants.logger.info("[TRACE] Constructing "+ this.getClass().getSimpleName());

	}

	/**
	 * ts must not be null, because it is read at once.
	 */
	protected TopicSessionImpl(ConnectionImpl c, SessionImpl ts)
	{
		super(c);
		if(Constants.trace) Constants.logger.info("[TRACE] Constructing "+ this.getClass().getSimpleName());
		this.ts = ts;
		isTransacted = ts.isTransacted;
		// For example, a transacted ts yields SESSION_TRANSACTED, while a non-transacted ts with
		// AUTO_ACKNOWLEDGE passes AUTO_ACKNOWLEDGE through.
		myackmode = (isTransacted ? javax.jms.Session.SESSION_TRANSACTED : ts.myackmode);
	}

	public TopicSubscriber createDurableSubscriber(Topic topic, String name,
			String      selector, boolean     noLocal)  throws javax.jms.JMSException,
	InvalidDestinationException,
	InvalidSelectorException
	{
		if(Constants.trace) Constants.logger.info("[TRACE] Calling "+ this.getClass().getSimpleName()+".createDurableSubscriber()");
		if(ts==null)
		{
			// This form does not check for a null topic here, so that case is handled by whichever
			// session receives the call.
			return super.createDurableSubscriber(topic, name, selector, noLocal);
		}
		else
		{
			return ts.createDurableSubscriber(topic, name, selector, noLocal);
		}
	}

	public TopicSubscriber createDurableSubscriber(Topic topic, String name)
	throws javax.jms.JMSException, InvalidDestinationException
	{
		if(Constants.trace) Constants.logger.info("[TRACE] Calling "+ this.getClass().getSimpleName()+".createDurableSubscriber()");
		// A null topic is rejected before any routing, so neither this session nor ts sees it.
		if(topic==null)
		{
			throw new InvalidDestinationException("Topic null is an invalid destination");
		}
		if(ts==null)
		{
			return super.createDurableSubscriber(topic, name);
		}
		else
		{
			return ts.createDurableSubscriber(topic, name);
		}
	} 

	public TopicPublisher createPublisher(Topic topic) throws javax.jms.JMSException,
	InvalidDestinationException
	{
		if(Constants.trace) Constants.logger.info("[TRACE] Calling "+ this.getClass().getSimpleName()+".createPublisher()");
		if(ts==null)
		{
			// The cast needs the inherited createProducer to return a TopicPublisher; any other
			// producer type throws ClassCastException.
			return (TopicPublisher) super.createProducer(topic);
		}
		else
		{
			return (TopicPublisher) ts.createProducer(topic);
		}

	}

	public TopicSubscriber createSubscriber(Topic topic) throws javax.jms.JMSException,
	InvalidDestinationException
	{
		if(Constants.trace) Constants.logger.info("[TRACE] Calling "+ this.getClass().getSimpleName()+".createSubscriber()");
		if(ts==null)
		{
			// As with publishers, the consumer returned must be a TopicSubscriber for the cast to
			// succeed.
			return (TopicSubscriber) super.createConsumer(topic);
		}
		else
		{
			return (TopicSubscriber) ts.createConsumer(topic);
		}
	}

	public TopicSubscriber createSubscriber(Topic topic, String selector,
			boolean     noLocal)  throws javax.jms.JMSException,
	InvalidDestinationException,
	InvalidSelectorException
	{
		if(Constants.trace) Constants.logger.info("[TRACE] Calling "+ this.getClass().getSimpleName()+".createSubscriber()");
		if(ts==null)
		{
			return (TopicSubscriber) super.createConsumer(topic, selector, noLocal);
		}
		else
		{
			return (TopicSubscriber) ts.createConsumer(topic, selector, noLocal);
		}
	}

	public void unsubscribe(String name) throws javax.jms.JMSException
	{
		if(Constants.trace) Constants.logger.info("[TRACE] Calling "+ this.getClass().getSimpleName()+".unsubscribe()");
		// This is not routed to ts, so a durable subscription created through ts is removed
		// through this session's own superclass.
		super.unsubscribe(name);
	}

	public void commit() throws javax.jms.JMSException, TransactionRolledBackException,
	javax.jms.IllegalStateException
	{
		if(Constants.trace) Constants.logger.info("[TRACE] Calling "+ this.getClass().getSimpleName()+".commit()");
		// Commits this instance's transaction, not that of ts.
		super.commit();
	}
}
