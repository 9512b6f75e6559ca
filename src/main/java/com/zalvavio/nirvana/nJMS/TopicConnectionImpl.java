/*
 * Topic connection that adds trace logging and otherwise passes every call unchanged to
 * ConnectionImpl. It can be built with or without a destination. Session and connection-consumer
 * creation, including durable consumers, come entirely from the superclass.
 */
package com.zalvavio.nirvana.nJMS;

import javax.jms.ConnectionConsumer;
import javax.jms.ServerSessionPool;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicSession;

public class TopicConnectionImpl extends ConnectionImpl implements TopicConnection 
{

	/**
	 * Variant without a destination; the topic factory in this package uses the three-argument
	 * form instead.
	 */
	public TopicConnectionImpl(String userName,String password) throws javax.jms.JMSException
	{
		super(userName, password);
		if(Constants.trace) Constants.logger.info("[TRACE] Constructing "+ this.getClass().getSimpleName());
	}

	public TopicConnectionImpl(String userName,String password, DestinationImpl dest) throws javax.jms.JMSException
	{
		super(userName,password,dest);
		if(Constants.trace) Constants.logger.info("[TRACE] Constructing "+ this.getClass().getSimpleName());
	}


	public ConnectionConsumer createConnectionConsumer(Topic topic, String selector,
			ServerSessionPool   sessionPool,
			int          maxMessages)  throws javax.jms.JMSException
	{
		if(Constants.trace) Constants.logger.info("[TRACE] Calling "+ this.getClass().getSimpleName()+".createConnectionConsumer()");

		// The selector, session pool and maxMessages are passed through without checks, so any
		// validation is left to ConnectionImpl.
		return super.createConnectionConsumer(topic, selector, sessionPool, maxMessages);
	}

	public ConnectionConsumer createDurableConnectionConsumer(Topic topic,
			String subscriptionName,
			String messageSelector,
			ServerSessionPool sessionPool,
			int maxMessages ) throws javax.jms.JMSException
	{
		if(Constants.trace) Constants.logger.info("[TRACE] Calling "+ this.getClass().getSimpleName()+".createDurableConnectionConsumer()");

		return super.createDurableConnectionConsumer( topic, subscriptionName, messageSelector,
				sessionPool, maxMessages);
	} 


	public TopicSession createTopicSession(boolean transacted, int acknowledgeMode) throws javax.jms.JMSException
	{
		if(Constants.trace) Constants.logger.info("[TRACE] Calling "+ this.getClass().getSimpleName()+".createTopicSession()");
		// The superclass already returns a TopicSession, so no cast is needed here.
		TopicSession ses = super.createTopicSession(transacted, acknowledgeMode);
		return ses;
	}

}
