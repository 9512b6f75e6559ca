package com.zalvavio.nirvana.nJMS;

import javax.jms.ConnectionConsumer;
import javax.jms.InvalidSelectorException;
import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueSession;
import javax.jms.ServerSessionPool;

/**
 * Queue-flavoured connection; both methods only add tracing and delegate to ConnectionImpl.
 */
public class QueueConnectionImpl extends ConnectionImpl implements QueueConnection {

	public QueueConnectionImpl(String userId, String password) throws JMSException {
		super(userId, password);
		if(Constants.trace) Constants.logger.info("[TRACE] Constructing " + getClass().getSimpleName());
	}

	/**
	 * The destination given here is the one the connection will use; the factory passes its own.
	 */
	public QueueConnectionImpl(String userId, String password, DestinationImpl n) throws JMSException {
		super(userId, password, n);
		if(Constants.trace) Constants.logger.info("[TRACE] Constructing " + getClass().getSimpleName());
	}

	/**
	 * Creates a <CODE>QueueSession</CODE> object.
	 * @param transacted 					indicates whether the session is transacted
	 * @param acknowledgeMode  				indicates whether the consumer or the client will acknowledge any messages it receives
	 * @exception JMSException 				if the JMS provider fails to create a queue session due to some internal error
	 */
	public QueueSession createQueueSession(boolean transacted, int acknowledgeMode) throws JMSException {
		if(Constants.trace) Constants.logger.info("[TRACE] Calling " + getClass().getSimpleName() + 
			".createQueueSession()");
		// Transaction and acknowledge handling are left entirely to ConnectionImpl.
		return super.createQueueSession(transacted, acknowledgeMode);
	}

	/**
	 * Creates a connection consumer.
	 * @param queue 						the queue to access
     * @param messageSelector				only messages with properties matching the message selector expression are delivered
     * @param pool							the server session pool to associate with this connection consumer
     * @param maxMessages					the maximum number of messages that can be assigned to a server session at one time
     * @exception JMSException 				if the JMS provider fails to create a connection consumer due to some internal error
     * @exception InvalidSelectorException 	if the message selector is invalid
	 */
	public ConnectionConsumer createConnectionConsumer(Queue queue, String messageSelector, ServerSessionPool pool, int maxMessages) throws JMSException, InvalidSelectorException {
		if(Constants.trace) Constants.logger.info("[TRACE] Calling " + getClass().getSimpleName() + 
			".createConnectionConsumer()");
		// Selector validation and the maxMessages limit are handled by the superclass.
		return super.createConnectionConsumer(queue, messageSelector, pool, maxMessages);
	}

}
