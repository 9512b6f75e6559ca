package com.zalvavio.nirvana.nJMS;

import com.zalvavio.nirvana.client.nQueue;

import javax.jms.JMSException;
import javax.jms.Queue;

/**
 * JMS Queue backed by a nQueue client handle held in chan.
 */
public class QueueImpl extends DestinationImpl implements Queue {

	SessionImpl mySession = null;
	protected nQueue chan = null;

	public QueueImpl() {
		super();
		if(Constants.trace) Constants.logger.info("[TRACE] Constructing " + getClass().getSimpleName());
	}

	public QueueImpl(String rname) {
		super(rname);
		// Dots in the name are turned into slashes, so "a.b.c" becomes "a/b/c"; only this
		// constructor does this.
		myRNAME= myRNAME.replace('.', '/');
		if(Constants.trace) Constants.logger.info("[TRACE] Constructing " + getClass().getSimpleName());
	}

	public QueueImpl(byte b[]) {
		super(b);
		if(Constants.trace) Constants.logger.info("[TRACE] Constructing " + getClass().getSimpleName());
	}

	/**
	 * Gets the name of this queue.
	 * Provider-specific implementation of Queue interface 
	 * returns a: String, containing the queue name
	 * @exception JMSException if the JMS provider fails to get the name of this queue because of some internal call
	 */
	public String getQueueName() throws JMSException {
		if(Constants.trace) Constants.logger.info("[TRACE] Calling " + getClass().getSimpleName() + 
			".getQueueName()");
		// The queue name is whatever toString gives.
		return this.toString();
	}

	/**
	 * Needs chan to be set first, otherwise this throws NullPointerException.
	 */
	public long getAttributesId() {
		return chan.getQueueAttributes().getUniqueId();
	}
}
