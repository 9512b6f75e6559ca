/*
 * Wraps one producer per underlying session behind a single QueueSender, forwarding each send to
 * the producer at the index getNextIndex() returns. Every send locks activeProducers, so the index
 * choice and the send happen together. A QueueImpl target is resolved with the same index through
 * getDestinationImpl, which keeps producer and destination paired. Any other Queue is passed
 * through unchanged.
 */
package com.zalvavio.nirvana.nJMS.roundRobin;

import java.util.LinkedHashMap;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageProducer;
import javax.jms.Queue;
import javax.jms.QueueSender;
import javax.jms.Session;

@Deprecated
public class QueueSenderImpl extends MessageProducerImpl implements
		QueueSender {

	/**
	 * Hands the session-to-producer map and owning session to MessageProducerImpl, which supplies
	 * activeProducers, destination and getNextIndex used below.
	 */
	QueueSenderImpl(LinkedHashMap<Session, MessageProducer> prods,
			SessionImpl ses) throws JMSException {
		super(prods, ses);
		if (Constants.canTrace()) {
			Constants.trace("[RR] Calling "
					+ this.getClass().getSimpleName() + ".constructor()");
		}
	}

	public Queue getQueue() throws JMSException {
		if (Constants.canTrace()) {
			Constants.trace("[RR] Calling "
					+ this.getClass().getSimpleName() + ".getQueue()");
		}
		// A destination that is not a Queue makes this cast throw ClassCastException.
		return (Queue) this.destination;
	}

	public void send(Queue queue, Message message) throws JMSException {

		synchronized (activeProducers) {
			if (Constants.canTrace()) {
				Constants.trace("[RR] Calling "
						+ this.getClass().getSimpleName()
						+ ".send(queue, message)");
			}
			if (queue instanceof QueueImpl) {
				// i is read once and used for both producer and destination, so the producer at
				// index 2 gets the destination at index 2.
				int i = getNextIndex();
				activeProducers.get(i).send(
						((QueueImpl) queue).getDestinationImpl(i), message);

			} else {
				// The chosen producer must be a QueueSender, or this cast throws
				// ClassCastException.
				QueueSender tmp = (QueueSender) activeProducers
						.get(getNextIndex());
				tmp.send(queue, message);
			}
		}
	}

	public void send(Queue queue, Message message, int deliveryMode, int priority, long timeToLive)
			throws JMSException {
		synchronized (activeProducers) {
			if (Constants.canTrace()) {
				Constants.trace("[RR] Calling "
						+ this.getClass().getSimpleName()
						+ ".send(queue, message, i, i1, l)");

			}
			if (queue instanceof QueueImpl) {
				int i = getNextIndex();
				activeProducers.get(i).send(
						((QueueImpl) queue).getDestinationImpl(i), message, deliveryMode,
						priority, timeToLive);

			} else {
				QueueSender tmp = (QueueSender) activeProducers
						.get(getNextIndex());
				tmp.send(queue, message, deliveryMode, priority, timeToLive);
			}
		}
	}

	public void send(Queue queue, Message[] messages) throws JMSException {
		synchronized (activeProducers) {
			if (Constants.canTrace()) {
				Constants.trace("[RR] Calling "
						+ this.getClass().getSimpleName()
						+ ".send(queue, messages)");
			}
			// Message[] sends are not in the standard QueueSender interface, so the producer is
			// cast to the nJMS QueueSenderImpl; any other producer type throws ClassCastException.
			if (queue instanceof QueueImpl) {
				int i = getNextIndex();
				((com.zalvavio.nirvana.nJMS.QueueSenderImpl) activeProducers
						.get(i)).send(((QueueImpl) queue).getDestinationImpl(i),
						messages);
			} else {
				((com.zalvavio.nirvana.nJMS.QueueSenderImpl) activeProducers
						.get(getNextIndex())).send(queue, messages);
			}
		}
	}

	public void send(Queue queue, Message[] messages, int deliveryMode, int priority, long timeToLive)
			throws JMSException {
		synchronized (activeProducers) {
			if (Constants.canTrace()) {

				Constants
						.trace("[RR] Calling "
								+ this.getClass().getSimpleName()
								+ ".send(queue, message, deliveryMode,  priority, timeToLive)");
			}

			// The whole array goes through the one producer picked by this single index.
			if (queue instanceof QueueImpl) {
				int i = getNextIndex();
				((com.zalvavio.nirvana.nJMS.QueueSenderImpl) activeProducers
						.get(i)).send(((QueueImpl) queue).getDestinationImpl(i),
						messages, deliveryMode, priority, timeToLive);
			} else {
				((com.zalvavio.nirvana.nJMS.QueueSenderImpl) activeProducers
						.get(getNextIndex())).send(queue, messages, deliveryMode, priority, timeToLive);
			}
		}
	}

}
