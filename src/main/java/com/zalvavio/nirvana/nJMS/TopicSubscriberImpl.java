/*
 * Topic subscriber that reports the noLocal flag held by its owning session and returns its
 * destination as a Topic.
 */
package com.zalvavio.nirvana.nJMS;

import javax.jms.Topic;
import javax.jms.TopicSubscriber;

public class TopicSubscriberImpl extends MessageConsumerImpl implements TopicSubscriber 
{
	public TopicSubscriberImpl(SessionImpl s)
	{
		super(s);
	}

	public boolean getNoLocal() throws javax.jms.JMSException
	{
		if(Constants.trace) Constants.logger.info("[TRACE] Calling "+ this.getClass().getSimpleName()+".getNoLocal()");

		// The flag is read from the session, so every subscriber of that session reports the same
		// value.
		return mySession.noLocal;
	}

	public Topic getTopic() throws javax.jms.JMSException
	{
		if(Constants.trace) Constants.logger.info("[TRACE] Calling "+ this.getClass().getSimpleName()+".getTopic()");


		if(myDest==null)
		{
			throw new javax.jms.JMSException("TopicSubscriber: topic not set");
		}
		// Throws ClassCastException if myDest is a destination that is not a Topic.
		return (Topic) myDest;
	}
}
