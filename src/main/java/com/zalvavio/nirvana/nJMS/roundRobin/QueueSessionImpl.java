/*
 * Builds queue senders that span every active underlying session and brings existing senders and
 * destinations onto sessions added later. Receivers are refused with a JMSException. addNewSession
 * registers a connection's session and then gives each session listener its counterpart on that
 * session.
 */
package com.zalvavio.nirvana.nJMS.roundRobin;

import java.util.LinkedHashMap;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.MessageProducer;
import javax.jms.Queue;
import javax.jms.QueueReceiver;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.Topic;

class QueueSessionImpl extends SessionImpl implements QueueSession {

	QueueSessionImpl(LinkedHashMap<Connection, Session> sessions,
			ConnectionImpl con) throws JMSException {
		super(sessions, con);
	}

	public QueueSender createSender(Queue queue) throws JMSException {
		if (Constants.canTrace()) {
			Constants.trace("[RR] Calling "
					+ this.getClass().getSimpleName() + ".createSender()");
		}
		// Keeps activeSessions' order; each session must be a QueueSession, and with no sessions
		// the sender wraps an empty map.
		LinkedHashMap<Session, MessageProducer> prods = new LinkedHashMap<Session, MessageProducer>();
		for (Session ses : activeSessions) {
			prods.put(ses, ((QueueSession) ses).createSender(queue));
		}
		return new QueueSenderImpl(prods, this);
	}

	public QueueReceiver createReceiver(Queue queue) throws JMSException {

		if (Constants.canTrace()) {
			Constants.trace("[RR] Calling "
					+ this.getClass().getSimpleName() + ".createReceiver()");
		}
		throw new JMSException("Not Supported in Round Robin mode.");
	}

	public QueueReceiver createReceiver(Queue queue, String messageSelector)
			throws JMSException {
		if (Constants.canTrace()) {
			Constants.trace("[RR] Calling "
					+ this.getClass().getSimpleName() + ".createReceiver()");
		}
		throw new JMSException("Not Supported in Round Robin mode.");
	}

	public void addNewSession(Connection con, Session ses) {
		synchronized (activeSessions) {
			conSessions.put(con, ses);
			activeSessions.add(ses);
			for (SessionListener list : sessionListeners) {
				// Topic and Queue listeners get a destination of the same name on the new session;
				// a failure is only traced, so the remaining listeners still run.
				if (list instanceof Topic) {
					try {
						list.addNewDestination(ses, ((Session) ses)
								.createTopic(((Topic) list).getTopicName()));
					} catch (JMSException e) {
						Constants
								.trace("[RR] Unable to create a topic on a newly established connection.");
						Constants.trace(e);
					}

				}
				else
				if (list instanceof Queue) {
					try {
						list.addNewDestination(ses, ((Session) ses)
								.createQueue(((Queue) list).getQueueName()));
					} catch (JMSException e) {
						Constants
								.trace("[RR] Unable to create a queue on a newly established connection.");
						Constants.trace(e);
					}

				}
			}
			// Producers are handled only after every destination listener; their destination is
			// cast to Queue.
			for (SessionListener list : sessionListeners) {
				if (list instanceof MessageProducer) {
					try {
						list.addNewMessageProducer(ses, ((QueueSession) ses)
						.createSender((Queue) ((MessageProducer) list).getDestination()));
					} catch (JMSException e) {
						Constants.trace("[RR] Unable to create a message producer on a newly established connection.");
						Constants.trace(e);
					}
				}
				// Inside the loop, so it runs once per listener and not at all with none.
				updateIndices();				
			}
		}
	}

}
