package com.zalvavio.nirvana.nJMS;

import javax.jms.InvalidDestinationException;
import javax.jms.InvalidSelectorException;
import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueBrowser;
import javax.jms.QueueReceiver;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.TransactionRolledBackException;

/**
 * Queue session that can hand work to a shared parent session instead of using its own.
 */
public class QueueSessionImpl extends SessionImpl implements QueueSession {

	/* Rather than open a new session for each list consumer use the main consumer session */
	private SessionImpl qs = null;

	/**
	 * Builds a <em>NIRVANA QueueSession</em> from a client of a 
	 * <I>queue</I> connection. 
	 */
	public QueueSessionImpl() {
		super();
		if(Constants.trace) Constants.logger.info("[TRACE] Constructing " + getClass().getSimpleName());
	}

	protected QueueSessionImpl(ConnectionImpl aConn) {
		super(aConn);
		if(Constants.trace) Constants.logger.info("[TRACE] Constructing " + getClass().getSimpleName());
	}

	/**
	 * Takes on the parent's transaction state. A transacted parent forces SESSION_TRANSACTED;
	 * otherwise the parent's acknowledge mode is copied. b must not be null.
	 */
	protected QueueSessionImpl(ConnectionImpl aConn, SessionImpl b) {
		super(aConn);
		if(Constants.trace) Constants.logger.info("[TRACE] Constructing " + getClass().getSimpleName());
		qs=b;
		isTransacted = b.isTransacted;
		myackmode = isTransacted ? Session.SESSION_TRANSACTED:b.myackmode;
	}

	/**
	 * creates a <CODE>QueueBrowser</CODE> object to peek at the messages on the specified queue.
	 * @param queue					the queue to access
	 * @exception JMSException 		if the JMS provider fails to create a queue browser due to some internal error
	 * @exception InvalidDestinationException 			if an invalid destination is specified
	 */
	public QueueBrowser createBrowser(Queue queue) throws JMSException, InvalidDestinationException {
		if(Constants.trace) Constants.logger.info("[TRACE] Calling " + getClass().getSimpleName() + 
			".createBrowser()");
		return createBrowser(queue, null);
	}

	/**
	 * creates a <CODE>QueueBrowser</CODE> object to peek at the messages on the specified queue using a message selector.
	 * @param queue 							the queue to access
	 * @param messageSelector 					only messages with properties matching the message selector expression are delivered
	 * @exception JMSException 					if the JMS provider fails to create a queue browser due to some internal error
	 * @exception InvalidDestinationException 	if an invalid destination is specified
	 * @exception InvalidSelectorException 		if the message selector is invalid
	 */
	public QueueBrowser createBrowser(Queue queue, String messageSelector) throws JMSException, InvalidDestinationException, InvalidSelectorException {
		if(Constants.trace) Constants.logger.info("[TRACE] Calling " + getClass().getSimpleName() + 
			".createBrowser()");
		// With a parent session, browsers are created there and share its transaction and
		// acknowledgement.
		return (qs==null?super.createBrowser(queue, messageSelector):qs.createBrowser(queue, messageSelector));
	}

	/** 
	 * creates a receiver to receive messages to the specified queue.
	 * @param queue 							the queue to access
	 * @exception JMSException 					if the JMS provider fails to create a queue receiver due to some internal error
	 * @exception InvalidDestinationException 	if an invalid destination is specified
	 */
	public QueueReceiver createReceiver(Queue queue) throws JMSException, InvalidDestinationException {
		if(Constants.trace) Constants.logger.info("[TRACE] Calling " + getClass().getSimpleName() + 
			".createReceiver()");
		// The cast assumes createConsumer returns a QueueReceiver for a Queue destination.
		return (QueueReceiver) (qs==null?super.createConsumer(queue):qs.createConsumer(queue));
	}

	/** 
	 * Creates a QueueReceiver object to receive messages to the specified queue using a message selector.
	 * <P> 
	 * A client can use a QueueReceiver instance to receive specific messages by specifying message selectors.
	 * @param queue 							the queue to access
	 * @param messageSelector 					only messages with properties matching the message selector expression are delivered
	 * @exception JMSException 					if the JMS provider fails to create a queue receiver due to some internal error
	 * @exception InvalidDestinationException 	if an invalid destination is specified
	 * @exception InvalidSelectorException 		if the message selector is invalid
	 */
	public QueueReceiver createReceiver(Queue queue, String messageSelector) throws JMSException, InvalidDestinationException, InvalidSelectorException {
		if(Constants.trace) Constants.logger.info("[TRACE] Calling " + getClass().getSimpleName() + 
			".createReceiver()");
		// The selector is passed unchanged; invalid selectors are rejected by whichever session
		// creates the consumer.
		return (QueueReceiver) (qs==null?super.createConsumer(queue,messageSelector):qs.createConsumer(queue,messageSelector));
	}

	/**
	 * Creates a sender to send messages to the specified queue.
	 * @param queue 							the queue to access
	 * @exception JMSException 					if the JMS provider fails to create a queue sender due to some internal error
	 * @exception InvalidDestinationException 	if an invalid destination is specified
	 */
	public QueueSender createSender(Queue queue) throws JMSException, InvalidDestinationException {
		if(Constants.trace) Constants.logger.info("[TRACE] Calling " + getClass().getSimpleName() + 
			".createSender()");
		// The cast assumes createProducer returns a QueueSender.
		return (QueueSender) (qs==null?super.createProducer(queue):qs.createProducer(queue));
	}

	/**
	 * commit the transaction.
	 * Commits all messages done in this transaction.
	 */
	public void commit() throws JMSException, TransactionRolledBackException, javax.jms.IllegalStateException {
		if(Constants.trace) Constants.logger.info("[TRACE] Calling " + getClass().getSimpleName() + 
			".commit()");
		// Commits only this session's own transaction, even when a parent session was given.
		super.commit();
	}
}
