/*
 * Topic publisher whose publish overloads each log a trace line and forward to the matching send
 * overload of MessageProducerImpl. There are forms for a single message or an array of messages.
 * Each can use the producer's own destination or an explicit topic, and can take the default
 * delivery settings or an explicit delivery mode, priority and time to live.
 */
package com.zalvavio.nirvana.nJMS;

import javax.jms.InvalidDestinationException;
import javax.jms.Message;
import javax.jms.MessageFormatException;
import javax.jms.Topic;
import javax.jms.TopicPublisher;

/**
 * This is a concrete class used to implement a TopicPublisher.
 * @see javax.jms.TopicPublisher
 * 
 */

public class TopicPublisherImpl extends MessageProducerImpl 
implements TopicPublisher 
{

	/**
	 * Never assigned in this class; getTopic reports an error for as long as it stays null.
	 */
	TopicImpl myTopic = null;

	public Topic getTopic() throws javax.jms.JMSException
	{
		if(myTopic==null)
		{
			// The topic is reported missing as an exception rather than by returning null.
			throw new javax.jms.JMSException("TopicPublisher: Topic not set");
		}
		return myTopic;
	}

	public void publish(Message message) throws javax.jms.JMSException, InvalidDestinationException, MessageFormatException
	{
		if(Constants.trace) Constants.logger.info("[TRACE] Calling "+ this.getClass().getSimpleName()+".publish()");
		// Uses the producer's own destination and whatever default delivery mode, priority and
		// time to live MessageProducerImpl holds.
		super.send(message);
	}

	public void publish(Message message, int deliveryMode, int priority, long timeToLive)
	throws javax.jms.JMSException, InvalidDestinationException, MessageFormatException
	{
		if(Constants.trace) Constants.logger.info("[TRACE] Calling "+ this.getClass().getSimpleName()+".publish()");
		super.send(message, deliveryMode, priority, timeToLive);
	}

	public void publish(Topic topic, Message message)
	throws javax.jms.JMSException, InvalidDestinationException, MessageFormatException
	{
		if(Constants.trace) Constants.logger.info("[TRACE] Calling "+ this.getClass().getSimpleName()+".publish()");
		// The explicit topic goes to send, so this call can publish to a topic other than the one
		// given at creation.
		super.send(topic, message);
	}

	public void publish(Topic topic, Message message,
			int      deliveryMode,
			int      priority,
			long     timeToLive)  throws javax.jms.JMSException, InvalidDestinationException, MessageFormatException
	{
		if(Constants.trace) Constants.logger.info("[TRACE] Calling "+ this.getClass().getSimpleName()+".publish()");
		super.send(topic, message, deliveryMode, priority, timeToLive);
	}

	
	/**
	 * The array is handed to send in one call, and it is up to the superclass how the batch is
	 * delivered.
	 */
	public void publish(Message[] messages) throws javax.jms.JMSException
	{
		if(Constants.trace) Constants.logger.info("[TRACE] Calling "+ this.getClass().getSimpleName()+".publish()");
		super.send(messages);
	}

	public void publish(Message[] messages,int deliveryMode,int priority, long timeToLive) throws javax.jms.JMSException
	{
		if(Constants.trace) Constants.logger.info("[TRACE] Calling "+ this.getClass().getSimpleName()+".publish()");
		super.send(messages,deliveryMode,priority,timeToLive);
	}
	

	/**
	 * Combines a batch with an explicit topic while keeping the default delivery settings.
	 */
	public void publish(Topic topic, Message[] messages) throws javax.jms.JMSException
	{
		
		
		if(Constants.trace) Constants.logger.info("[TRACE] Calling "+ this.getClass().getSimpleName()+".publish()");

		super.send(topic,messages);
	}
	
	public void publish(Topic topic, Message[] messages,int deliveryMode,int priority, long timeToLive) throws javax.jms.JMSException
	{
		if(Constants.trace) Constants.logger.info("[TRACE] Calling "+ this.getClass().getSimpleName()+".publish()");

		super.send(topic,messages,deliveryMode,priority,timeToLive);
	}
	
	
}
