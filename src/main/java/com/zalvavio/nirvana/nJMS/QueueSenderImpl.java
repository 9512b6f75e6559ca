package com.zalvavio.nirvana.nJMS;

import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageFormatException;
import javax.jms.Queue;
import javax.jms.QueueSender;

/**
 * Queue-typed producer. Every send overload adds tracing and delegates unchanged to
 * MessageProducerImpl.
 */
public class QueueSenderImpl extends MessageProducerImpl implements QueueSender {

	/**
	 * Read only by getQueue here; it is separate from the superclass destination, and this class
	 * never sets it.
	 */
	QueueImpl myQueue = null;

	public QueueSenderImpl() {
		super();
		if(Constants.trace) Constants.logger.info("[TRACE] Constructing " + getClass().getSimpleName());
	}

	/**
	 * gets the queue associated with this queue sender.
	 * returns a: this queue sender's queue
	 * @exception JMSException 	if the JMS provider fails to get the queue for this queue sender	due to some internal error
	 */
	public Queue getQueue() throws JMSException {
		if(Constants.trace) Constants.logger.info("[TRACE] Calling " + getClass().getSimpleName() + 
			".getQueue()");
		// An unset queue is reported as a JMSException rather than returned as null.
		if(myQueue==null) {
			throw new JMSException("QueueSender: queue not set");
		}
		return (Queue) myQueue;
	}

	/** 
	 * sends a message to the queue.
	 * @param message				the message to send
	 * @exception JMSException 		if the JMS provider fails to send the message due to some internal error
	 * @exception InvalidDestinationException 	if the destination is invalid
	 * @exception MessageFormatException 		if an invalid message is specified
	 */
	public void send(Message message) throws JMSException, InvalidDestinationException, MessageFormatException{
		if(Constants.trace) Constants.logger.info("[TRACE] Calling " + getClass().getSimpleName() + 
			".send()");
		// Uses the producer's default delivery mode, priority and time to live.
		super.send(message);
	}

	/**
	 * sends a message to the queue, specifying delivery mode, priority, and time to live.
	 */
	public void send(Message message, int deliveryMode, int priority, long timeToLive) throws JMSException, InvalidDestinationException, MessageFormatException {
		if(Constants.trace) Constants.logger.info("[TRACE] Calling " + getClass().getSimpleName() + 
			".send()");
		super.send(message, deliveryMode, priority, timeToLive);
	}

	/**
	 * sends a message to a queue for an unidentified message producer. Implements the <CODE>send</CODE> method
	 * specified in <CODE>QueueSender</CODE>.
	 * Typically, a message producer is assigned a queue or topic at creation time; however, the JMS API also supports
	 * unidentified message producers, which require that the queue be supplied every time a message is sent.
	 *  This method is for sending a message to the queue for an unidentified message producer.
	 */
	public void send(Queue queue, Message msg) throws JMSException, InvalidDestinationException, MessageFormatException {
		if(Constants.trace) Constants.logger.info("[TRACE] Calling " + getClass().getSimpleName() + 
			".send()");
		// For producers without a fixed destination; the queue must be supplied on every call.
		super.send(queue, msg);
	}

	/**
	 * sends a message to a queue for an unidentified message producer, 
	 * specifying delivery mode, priority and time to live; implements the <CODE>send</CODE> method
	 * specified in <CODE>QueueSender</CODE>.
	 * Typically, a message producer is assigned a queue or topic at creation time; however, the JMS API also supports
	 * unidentified message producers, which require that the queue be supplied every time a message is sent.
	 * This method is for sending a message to the queue for an unidentified message producer,
	 * specifying delivery mode, priority and time to live.
	 * @exception JMSException if the JMS provider fails to send the message due to some internal error
	 * @see Queue
	 */
	public void send (Queue queue, Message msg, int deliveryMode, int priority, long timeToLive) throws JMSException {
		if(Constants.trace) Constants.logger.info("[TRACE] Calling " + getClass().getSimpleName() + 
			".send()");
		super.send(queue, msg, deliveryMode, priority, timeToLive);
	}

	/**
	 * sends a group of messages to a queue for an unidentified message producer.
	 */
	public void send(Queue queue, Message[] messages) throws JMSException {
		if(Constants.trace) Constants.logger.info("[TRACE] Calling " + getClass().getSimpleName() + 
			".send()");
		// Batch send; empty-array and per-message failure handling are decided by the superclass.
		super.send(queue, messages);
	}

	/**
	 * sends a group of messages to a queue for an unidentified message producer, 
	 * specifying delivery mode, priority and time to live.
	 */
	public void send(Queue queue, Message[] messages, int deliveryMode, int priority, long timeToLive) throws JMSException {
		if(Constants.trace) Constants.logger.info("[TRACE] Calling " + getClass().getSimpleName() + 
			".send()");
		super.send(queue, messages, deliveryMode, priority, timeToLive);
	}
}
