package com.zalvavio.nirvana.nJMS;

import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueReceiver;

/**
 * Queue-typed view over MessageConsumerImpl.
 */
public class QueueReceiverImpl extends MessageConsumerImpl implements QueueReceiver {

	public QueueReceiverImpl(SessionImpl s) {
		super(s);
		if(Constants.trace) Constants.logger.info("[TRACE] Constructing " + getClass().getSimpleName());

	}

	/**
	 * Gets the queue associated with this queue receiver.
	 * returns a: the Queue associated with this queue
	 * @exception JMSException 	if the JMS provider fails to get the queue for this queue receiver due to some internal error
	 */
	public Queue getQueue() throws JMSException {
		if(Constants.trace) Constants.logger.info("[TRACE] Calling " + getClass().getSimpleName() + 
			".getQueue()");
		// A null destination is reported as a JMSException instead of returning null.
		if(myDest==null) {
			throw new JMSException("QueueReceiver: no queue available");
		}
		// Assumes the consumer's destination is a Queue; any other type throws ClassCastException.
		return (Queue) myDest;
	}
}
