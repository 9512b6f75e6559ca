package com.zalvavio.nirvana.nJMS.roundRobin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageProducer;
import javax.jms.Session;

/**
 * Round robin producer that spreads sends over one wrapped producer per underlying session,
 * picking the producer by the session's shared counter modulo the number of active producers.
 */
@Deprecated
public class MessageProducerImpl implements MessageProducer, SessionListener
{
	/** The ordered collection of active message producers */
	final ArrayList<MessageProducer> activeProducers;
	/** The collection of message producers for each session */
	private final LinkedHashMap<Session, MessageProducer> sessProducers;

	/**
	 * Supplies the rotating counter and the suspend and activate callbacks for this producer.
	 */
	private final SessionImpl session;

	private final boolean transacted;

	/* helper for transactions, holds messages until producer commit is called */
	private LinkedList<Message> messages;

	/**
	 * Cached defaults used by the no-argument send overloads and by transacted sends, so they do
	 * not depend on which wrapped producer answers.
	 */
	private long ttl;
	private int deliveryMode;
	private int priority;
	Destination destination;

	/**
	 * The map must hold at least one producer; the first one seeds the cached ttl, delivery mode,
	 * priority and destination, and an empty map fails on get(0).
	 */
	protected MessageProducerImpl(LinkedHashMap<Session, MessageProducer> sessProducers, SessionImpl session)
			throws JMSException
	{
		if (Constants.canTrace())
			Constants.trace("[RR] Calling " + getClass().getSimpleName() + ".Constructor()");
		this.sessProducers = sessProducers;
		this.session = session;
		// Registered before the active list is built so suspend and activate events reach this
		// producer.
		session.addSessionListener(this);
		activeProducers = new ArrayList<MessageProducer>(sessProducers.values());

		ttl = activeProducers.get(0).getTimeToLive();
		deliveryMode = activeProducers.get(0).getDeliveryMode();
		priority = activeProducers.get(0).getPriority();
		destination = activeProducers.get(0).getDestination();

		transacted = session.getTransacted();
		// The buffer exists only for transacted sessions; send paths reach it only when transacted
		// is true.
		if (transacted)
			messages = new LinkedList<Message>();
	}

	/**
	 * Set the disbleMessageID setting for this producer from the JMS Spec This just calls down to
	 * each of the wrapped producers
	 */
	public void setDisableMessageID(boolean disableMessageID) throws JMSException
	{
		if (Constants.canTrace())
			Constants.trace("[RR] Calling " + getClass().getSimpleName() + ".setDisableMessageID(): "
					+ disableMessageID);
		for (MessageProducer mp : sessProducers.values())
			mp.setDisableMessageID(disableMessageID);
	}

	/**
	 * Get the disableMessageID setting for this producer. This just calls down to the first of the
	 * wrapped producers
	 */
	public boolean getDisableMessageID() throws JMSException
	{
		if (Constants.canTrace())
			Constants.trace("[RR] Calling " + getClass().getSimpleName() + ".getDisableMessageID()");
		// Reads the first producer in map insertion order, which may be a suspended one.
		return sessProducers.values().iterator().next().getDisableMessageID();
	}

	/**
	 * Set the disableMessageTimestamp setting for this producer. This just calls down to each of
	 * the wrapped producers
	 */
	public void setDisableMessageTimestamp(boolean disableMessageTimestamp) throws JMSException
	{
		if (Constants.canTrace())
			Constants.trace("[RR] Calling " + getClass().getSimpleName() + ".setDisableMessageTimestamp(): "
					+ disableMessageTimestamp);
		for (MessageProducer mp : sessProducers.values())
			mp.setDisableMessageTimestamp(disableMessageTimestamp);
	}

	/**
	 * Get the MessageTimestamp setting for this producer. This just calls down to the first of the
	 * wrapped producers
	 */
	public boolean getDisableMessageTimestamp() throws JMSException
	{
		if (Constants.canTrace())
			Constants.trace("[RR] Calling " + getClass().getSimpleName() + ".getDisableMessageTimestamp()");
		return sessProducers.values().iterator().next().getDisableMessageTimestamp();
	}

	/**
	 * Set the deliveryMode setting for this producer. This just saves the value and calls down to
	 * each of the wrapped producers.
	 */
	public void setDeliveryMode(int deliveryMode) throws JMSException
	{
		if (Constants.canTrace())
			Constants.trace("[RR] Calling " + getClass().getSimpleName() + ".setDeliveryMode(): " + deliveryMode);
		this.deliveryMode = deliveryMode;
		for (MessageProducer mp : sessProducers.values())
			mp.setDeliveryMode(deliveryMode);
	}

	/**
	 * Get the DeliveryMode for this producer. This just returns the value held by this object.
	 */
	public int getDeliveryMode() throws JMSException
	{
		if (Constants.canTrace())
			Constants.trace("[RR] Calling " + getClass().getSimpleName() + ".getDeliveryMode()");
		return this.deliveryMode;
	}

	/**
	 * Set the priority for this producer. This just saves the value and calls down to each of the
	 * wrapped producers.
	 */
	public void setPriority(int priority) throws JMSException
	{
		if (Constants.canTrace())
			Constants.trace("[RR] Calling " + getClass().getSimpleName() + ".setPriority(): " + priority);
		this.priority = priority;
		for (MessageProducer mp : sessProducers.values())
			mp.setPriority(priority);
	}

	/** Get the priority for this producer. This just returns the value held by this object */
	public int getPriority() throws JMSException
	{
		if (Constants.canTrace())
			Constants.trace("[RR] Calling " + getClass().getSimpleName() + ".getPriority()");
		return this.priority;
	}

	/**
	 * Set the ttl for this producer. This just saves the value and calls down to each of the
	 * wrapped producers.
	 */
	public void setTimeToLive(long ttl) throws JMSException
	{
		if (Constants.canTrace())
			Constants.trace("[RR] Calling " + getClass().getSimpleName() + ".setTimeToLive(): " + ttl);
		this.ttl = ttl;
		for (MessageProducer mp : sessProducers.values())
			mp.setTimeToLive(ttl);
	}

	/** Get the ttl for this producer. This just returns the value held by this object */
	public long getTimeToLive() throws JMSException
	{
		if (Constants.canTrace())
			Constants.trace("[RR] Calling " + getClass().getSimpleName() + ".getTimeToLive()");
		return this.ttl;
	}

	public javax.jms.Destination getDestination() throws JMSException
	{
		if (Constants.canTrace())
			Constants.trace("[RR] Calling " + getClass().getSimpleName() + ".getDestination()");
		return destination;
	}

	/** Close this MessageProducer. This just calls down to each of the wrapped producers. */
	public void close() throws JMSException
	{
		if (Constants.canTrace())
			Constants.trace("[RR] Calling " + getClass().getSimpleName() + ".close()");
		// Every wrapped producer is closed, suspended or not, and a failure on one does not stop
		// the others from closing.
		for (MessageProducer mp : sessProducers.values())
		{
			try
			{
				mp.close();
			}
			catch (JMSException treatAsClosed)
			{

			}
		}
		// Removed last so no session event arrives for producers already closed.
		session.removeSessionListener(this);
	}

	public void send(Message message) throws JMSException
	{
		// Transacted sends are only buffered here and go out at commit, all through one producer.
		if (transacted)
			addMessageToTransaction(destination, message, deliveryMode, priority, ttl);
		else
		{
			// Choosing the index and sending under the same lock keeps the list from shrinking
			// between the two, which would make the index out of range.
			synchronized (this.activeProducers)
			{
				int index = getNextIndex();
				if (Constants.canTrace())
					Constants.trace("[RR] Calling " + getClass().getSimpleName() + ".send(Message) - index:" + index);
				activeProducers.get(index).send(message);
			}
		}
	}

	public void send(Message message, int deliveryMode, int priority, long ttl) throws JMSException
	{
		if (transacted)
			addMessageToTransaction(destination, message, deliveryMode, priority, ttl);
		else
		{
			synchronized (this.activeProducers)
			{
				int index = getNextIndex();
				if (Constants.canTrace())
					Constants.trace("[RR] Calling " + getClass().getSimpleName()
							+ ".send(message, deliveryMode, priority, ttl) - index:" + index);
				activeProducers.get(index).send(message, deliveryMode, priority, ttl);
			}
		}
	}

	/**
	 * Here the index is taken even for transacted sends, but a round robin destination is buffered
	 * unresolved and resolved at commit with the commit index.
	 */
	public void send(Destination destination, Message message) throws JMSException
	{
		synchronized (this.activeProducers)
		{
			int index = getNextIndex();
			if (Constants.canTrace())
				Constants.trace("[RR] Calling " + getClass().getSimpleName() + ".send(Destination, Message) - index:"
						+ index);
			// Example: with three active producers and a session counter of 7, index 1 is used for
			// both the producer and the destination.
			if (transacted)
			{
				addMessageToTransaction(destination, message, deliveryMode, priority, ttl);
			}
			else
			{
				if (destination instanceof DestinationImpl)
					activeProducers.get(index).send(((DestinationImpl) destination).getDestinationImpl(index), message);
				else
					activeProducers.get(index).send(destination, message);
			}
		}
	}

	public void send(Destination destination, Message message, int deliveryMode, int priority, long ttl)
			throws JMSException
	{
		// As in the two argument overload, a round robin destination is buffered unresolved and
		// resolved at commit with the commit index.
		if (transacted)
			addMessageToTransaction(destination, message, deliveryMode, priority, ttl);
		else
		{
			synchronized (this.activeProducers)
			{
				int i = this.getNextIndex();
				if (Constants.canTrace())
					Constants.trace("[RR] Calling "
							+ getClass().getSimpleName()
							+ ".send(Destination, Message, deliveryMode, priority, ttl) - index:" + i);
				if (destination instanceof DestinationImpl)
				{
					Destination d = ((DestinationImpl) destination).getDestinationImpl(i);
					activeProducers.get(i).send(d, message, deliveryMode, priority, ttl);
				}
				else
					activeProducers.get(i).send(destination, message, deliveryMode, priority, ttl);
			}
		}
	}

	public void send(Message[] message) throws JMSException
	{
		send(destination, message, deliveryMode, priority, ttl);
	}

	public void send(Message[] message, int deliveryMode, int priority, long ttl) throws JMSException
	{
		send(destination, message, deliveryMode, priority, ttl);
	}

	public void send(Destination destination, Message[] message) throws JMSException
	{
		send(destination, message, deliveryMode, priority, ttl);
	}

	/**
	 * Array sends need the concrete nJMS producer, since the cast assumes every wrapped producer
	 * is of that type.
	 */
	public void send(Destination destination, Message[] message, int deliveryMode, int priority, long ttl)
			throws JMSException
	{
		if (transacted)
			addMessageToTransaction(destination, message, deliveryMode, priority, ttl);
		else
		{
			synchronized (this.activeProducers)
			{
				int i = this.getNextIndex();
				if (Constants.canTrace())
					Constants.trace("[RR] Calling "
							+ getClass().getSimpleName()
							+ ".send(Destination, Message, deliveryMode, priority, ttl) - index:" + i);
				if (destination instanceof DestinationImpl)
				{
					Destination d = ((DestinationImpl) destination).getDestinationImpl(i);
					((com.zalvavio.nirvana.nJMS.MessageProducerImpl) activeProducers.get(i)).send(d, message,
							deliveryMode, priority, ttl);
				}
				else
					((com.zalvavio.nirvana.nJMS.MessageProducerImpl) activeProducers.get(i)).send(destination, message,
							deliveryMode, priority, ttl);
			}
		}
	}

	/**
	 * The ttl is carried in JMSTimestamp until commit, where it is read back as the ttl argument;
	 * a timestamp set by the caller on a buffered message is overwritten.
	 */
	private void addMessageToTransaction(Destination destination, Message message, int deliveryMode, int priority,
			long ttl) throws JMSException
	{
		message.setJMSDeliveryMode(deliveryMode);
		message.setJMSPriority(priority);
		message.setJMSDestination(destination);
		// the ttl is carried in the timestamp field until commit
		message.setJMSTimestamp(ttl);
		messages.add(message);
	}

	private void addMessageToTransaction(Destination destination, Message[] message, int deliveryMode, int priority,
			long ttl) throws JMSException
	{
		for (int i = 0; i < message.length; i++)
		{
			addMessageToTransaction(destination, message[i], deliveryMode, priority, ttl);
		}
	}

	/**
	 * All buffered messages go through a single producer chosen once, so the whole batch reaches
	 * one realm.
	 */
	public void commit() throws JMSException
	{
		synchronized (this.activeProducers)
		{
			// With no active producers this throws and the buffer is kept for a later commit.
			int index = getNextIndex();
			if (Constants.canTrace())
				Constants.trace("[RR] Calling " + getClass().getSimpleName() + ".commit() - index:" + index);
			final MessageProducer mp = activeProducers.get(index);
			for (Message message : messages)
			{
				Destination destination = message.getJMSDestination();
				if (destination instanceof DestinationImpl)
				{
					mp.send(((DestinationImpl) destination).getDestinationImpl(index), message,
							message.getJMSDeliveryMode(), message.getJMSPriority(), message.getJMSTimestamp());
				}
				else
				{
					mp.send(message.getJMSDestination(), message, message.getJMSDeliveryMode(),
							message.getJMSPriority(), message.getJMSTimestamp());
				}
			}
			// The buffer is cleared only after every send succeeded; if one throws, the messages
			// already sent stay in the buffer and go again on the next commit.
			messages.clear();
		}
	}

	/**
	 * The new producer joins both the full map and the active list, so it is used for rotation at
	 * once.
	 */
	public void addNewMessageProducer(Session session, MessageProducer producer)
	{
		synchronized (activeProducers)
		{
			sessProducers.put(session, producer);
			activeProducers.add(producer);
		}
	}

	public void addNewDestination(Session session, Destination destination) throws JMSException
	{

	}

	/**
	 * Example: session counter 10 and 4 active producers gives index 2; the range is 0 to size
	 * minus 1.
	 */
	int getNextIndex() throws JMSException
	{
		synchronized (activeProducers)
		{
			if (activeProducers.isEmpty())
				throw new JMSException("Session is not currently connected to any realms.");
			return session.getNextIndex() % activeProducers.size();
		}
	}

	/**
	 * The producer stays in the map so it can be put back by sessionActivated.
	 */
	public void sessionSuspended(Session session)
	{
		synchronized (activeProducers)
		{
			MessageProducer mp = sessProducers.get(session);
			activeProducers.remove(mp);
		}
	}

	/**
	 * Appended at the end, so active list order can differ from map order after a suspend and
	 * activate cycle.
	 */
	public void sessionActivated(Session session)
	{
		synchronized (activeProducers)
		{
			MessageProducer mp = sessProducers.get(session);
			activeProducers.add(mp);
		}
	}
}
