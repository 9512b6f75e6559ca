/*
 * Presents several underlying JMS sessions, one per connection, as a single Session and spreads
 * work across them in round-robin order. Message factories and acknowledge mode go to the first
 * active session captured at construction. Commit, rollback, recover, run and unsubscribe either
 * act on every active session or on the one chosen by an index. The activeSessions list holds the
 * usable sessions and also serves as the lock for the indices and the listener set. Connection
 * callbacks shrink or grow that list, and updateIndices keeps both counters in range. Producers
 * and destinations register as SessionListener so they can follow those changes.
 */
package com.zalvavio.nirvana.nJMS.roundRobin;

import com.zalvavio.nirvana.client.nChannel;
import com.zalvavio.nirvana.client.nChannelAttributes;
import com.zalvavio.nirvana.client.nQueue;
import com.zalvavio.nirvana.client.nSession;
import com.zalvavio.nirvana.client.nSessionAttributes;
import com.zalvavio.nirvana.client.nSessionFactory;
import com.zalvavio.nirvana.client.nSessionNotConnectedException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Set;

import javax.jms.BytesMessage;
import javax.jms.Connection;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.QueueBrowser;
import javax.jms.Session;
import javax.jms.StreamMessage;
import javax.jms.TemporaryQueue;
import javax.jms.TemporaryTopic;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicSubscriber;

@Deprecated
public class SessionImpl implements Session, ConnectionListener{

	/**
	 * Every session keyed by its connection, including suspended ones. The constructor stores the
	 * caller's map itself. close walks this map, and connectionActivated looks sessions up in it.
	 */
	final LinkedHashMap<Connection, Session> conSessions;

	/**
	 * Sessions currently usable, in round-robin order; positions from getNextIndex refer to this
	 * order. Its monitor guards index, transactedIndex and sessionListeners in every synchronized
	 * block of this class.
	 */
	final ArrayList<Session> activeSessions;

	private ConnectionImpl connection;

	/**
	 * Next position handed out by getNextIndex in non-transacted mode; advanced modulo the active
	 * count on each call.
	 */
	private int index;
	/**
	 * Position of the session that carries the current transaction. Only commit moves it forward.
	 */
	private int transactedIndex;

	/**
	 * Read once from the first session; getTransacted returns this cached value.
	 */
	private boolean transacted;

	/**
	 * Producers and destinations notified of session changes; being a HashSet, registering the
	 * same listener twice has no effect.
	 */
	final Set<SessionListener> sessionListeners;
	
	/**
	 * First active session at construction. It is never replaced, even after its connection is
	 * suspended.
	 */
	private final Session session;
	
	/**
	 * Requires at least one session in the map, otherwise get(0) throws IndexOutOfBoundsException
	 * before anything is registered.
	 */
	SessionImpl(LinkedHashMap<Connection, Session> sessions, ConnectionImpl connection) throws JMSException{
		super();
		this.conSessions = sessions;
		this.activeSessions = new ArrayList<Session>(sessions.values());
		this.connection = connection;
		this.session = activeSessions.get(0);
		
		this.transacted = session.getTransacted();
		// Starting offset comes from the connection; transactedIndex starts at the same position.
		this.index = connection.getNextSessionIndex();
		this.transactedIndex = this.index;
		// Registers for suspend, activate and new-session callbacks; close removes this
		// registration.
		connection.addConnectionListener(this);
		sessionListeners = new HashSet<SessionListener>();
	}

	/** {@inheritDoc} */
	@Override
	public BytesMessage createBytesMessage() throws JMSException {
	 if (Constants.canTrace()){
          Constants.trace("[RR] Calling " + this.getClass().getSimpleName()
                          + ".createBytesMessage()");
        }
	  // All message factory methods use the fixed first session, whichever sessions are active
	  // now.
	  return session.createBytesMessage();
	}

	/** {@inheritDoc} */
	@Override
	public MapMessage createMapMessage() throws JMSException {
	 if (Constants.canTrace()){
          Constants.trace("[RR] Calling " + this.getClass().getSimpleName()
                          + ".createMapMessage()");
        }
	  
	  return session.createMapMessage();
	}

	/** {@inheritDoc} */
	@Override
	public Message createMessage() throws JMSException {
	if (Constants.canTrace()){
          Constants.trace("[RR] Calling " + this.getClass().getSimpleName()
                          + ".createMessage()");
        }
	  
	  return session.createMessage();
	}

	/** {@inheritDoc} */
	@Override
	public ObjectMessage createObjectMessage() throws JMSException {
	 if (Constants.canTrace()){
          Constants.trace("[RR] Calling " + this.getClass().getSimpleName()
                          + ".createObjectMessage()");
        }
	  return session.createObjectMessage();
	}

	/** {@inheritDoc} */
	@Override
	public ObjectMessage createObjectMessage(Serializable object)
		throws JMSException {
	if (Constants.canTrace()){
          Constants.trace("[RR] Calling " + this.getClass().getSimpleName()
                          + ".createObjectMessage()");
        }
	  return session.createObjectMessage(object);
	}

	/** {@inheritDoc} */
	@Override
	public StreamMessage createStreamMessage() throws JMSException {
	 if (Constants.canTrace()){
          Constants.trace("[RR] Calling " + this.getClass().getSimpleName()
                          + ".createStreamMessage()");
        }
	  return session.createStreamMessage();
	}

	/** {@inheritDoc} */
	@Override
	public TextMessage createTextMessage() throws JMSException {
	 if (Constants.canTrace()){
          Constants.trace("[RR] Calling " + this.getClass().getSimpleName()
                          + ".createTextMessage()");
        }
	  return session.createTextMessage();
	}

	/** {@inheritDoc} */
	@Override
	public TextMessage createTextMessage(String text) throws JMSException {
	 if (Constants.canTrace()){
          Constants.trace("[RR] Calling " + this.getClass().getSimpleName()
                          + ".createTextMessage()");
        }
	  return session.createTextMessage(text);
	}

	/** {@inheritDoc} */
	@Override
	public boolean getTransacted() throws JMSException {
	 if (Constants.canTrace()){
          Constants.trace("[RR] Calling " + this.getClass().getSimpleName()
                          + ".getTransacted()");
        }
	  return transacted;
	}

	/** {@inheritDoc} */
	@Override
	public int getAcknowledgeMode() throws JMSException {
	 if (Constants.canTrace()){
          Constants.trace("[RR] Calling " + this.getClass().getSimpleName()
                          + ".getAcknowledgeMode()");
        }
	  // Acknowledge mode is taken from the first session only.
	  return session.getAcknowledgeMode();
	}

	/** {@inheritDoc} */
	@Override
	public void commit() throws JMSException {
	 if (Constants.canTrace()){
          Constants.trace("[RR] Calling " + this.getClass().getSimpleName()
                          + ".commit()");
        }
			// The lock keeps the index advance atomic with getNextIndex and with sessions being
			// added or removed.
			synchronized (this.activeSessions) {
			  if (this.activeSessions.isEmpty()){
			      throw new JMSException("Unable to commit transactions when the session is not connected to any nodes");
			  }
				// Listeners are told to commit first. Only the session at transactedIndex is then
				// committed, because getNextIndex routed every transacted send there. The finally
				// block advances the index even if that commit throws. Example: with 3 active
				// sessions and transactedIndex 2, session 2 commits and the index becomes (2+1)%3
				// = 0.
				if (transacted){
					for (SessionListener l : sessionListeners){
						l.commit();
					}
					try {
						this.activeSessions.get(transactedIndex).commit();
					} finally {
						this.transactedIndex = (transactedIndex + 1) % this.activeSessions.size();
					}
				} else {
					// Non-transacted mode calls commit on every active session in order; the first
					// exception stops the loop.
					for (Session ses : this.activeSessions){
						ses.commit();
					}
				}
			}
	}

	/** {@inheritDoc} */
	@Override
	public void rollback() throws JMSException {
	 if (Constants.canTrace()){
          Constants.trace("[RR] Calling " + this.getClass().getSimpleName()
                          + ".rollback()");
        }
		// Like commit this runs under the lock with an empty check, but transactedIndex
		// is not advanced, so the next transaction stays on the same session.
		synchronized (this.activeSessions) {
			if (this.activeSessions.isEmpty()){
				throw new JMSException("Unable to rollback transactions when the session is not connected to any nodes");
			}
			if (transacted){
				// Only the transaction's session rolls back; unlike commit, listeners are not
				// notified.
				this.activeSessions.get(transactedIndex).rollback();
			} else {
				for (Session ses : this.activeSessions){
					ses.rollback();
				}
			}
		}
	}

	/** {@inheritDoc} */
	@Override
	public void close() throws JMSException {
	 if (Constants.canTrace()){
          Constants.trace("[RR] Calling " + this.getClass().getSimpleName()
                          + ".close()");
        }
	  // Deregistered first, so connection callbacks no longer change this object while its
	  // sessions close.
	  connection.removeConnectionListener(this);
		// Iterates conSessions rather than activeSessions, so suspended sessions are closed too.
		// Null entries are skipped and each close failure is swallowed so the rest still close.
		// The maps and listener set are left as they are.
		for (Session session : this.conSessions.values()){
			try {
				if (session != null){
					session.close();
				}
			} catch (JMSException e) {
			}
		}
	}

	/** {@inheritDoc} */
	@Override
	public void recover() throws JMSException {
	 if (Constants.canTrace()){
          Constants.trace("[RR] Calling " + this.getClass().getSimpleName()
                          + ".recover()");
        }
		// Recover runs on each active session in list order without taking the lock; an exception
		// from one stops the rest.
		for (Session session: this.activeSessions){
			session.recover();
		}
	}

	/** {@inheritDoc} */
	@Override
	public MessageListener getMessageListener() throws JMSException {
	 if (Constants.canTrace()){
          Constants.trace("[RR] Calling " + this.getClass().getSimpleName()
                          + ".getMessageListener()");
        }
	  throw new JMSException("Not Supported in Round Robin mode.");
	}

	/** {@inheritDoc}*/
	@Override
	public void setMessageListener(MessageListener listener) throws JMSException {
	 if (Constants.canTrace()){
          Constants.trace("[RR] Calling " + this.getClass().getSimpleName()
                          + ".setMessageListener()");
        }
		throw new JMSException("Not Supported in Round Robin mode.");
	}

	/** {@inheritDoc} */
	@Override
	public void run() {
	 if (Constants.canTrace()){
          Constants.trace("[RR] Calling " + this.getClass().getSimpleName()
                          + ".run()");
        }
	  
		// Each active session's run is called in turn on the calling thread.
		for (Session session : this.activeSessions){
			session.run();
		}
	}

	/** {@inheritDoc} */
  @Override
	public MessageProducer createProducer(Destination destination) throws JMSException {

    if (Constants.canTrace()){
      Constants.trace("[RR] Calling " + this.getClass().getSimpleName()
          + ".createProducer()");
    }    
    // Three paths: round-robin destinations supply their own per-session destinations; the
    // provider's own topic or queue classes are copied by name for each session; a null
    // destination yields unidentified producers. With no active sessions the loop never runs, so
    // even an unsupported destination yields a producer with an empty map instead of an exception.
    LinkedHashMap<Session, MessageProducer> producers;
    if (destination instanceof DestinationImpl){       
      producers  = createProducerForRRDestination((DestinationImpl) destination);
    } else {  
      producers = new LinkedHashMap<Session, MessageProducer>();
      for (Session session: this.activeSessions){
        if (destination instanceof com.zalvavio.nirvana.nJMS.TopicImpl){
          com.zalvavio.nirvana.nJMS.TopicImpl t2 = new com.zalvavio.nirvana.nJMS.TopicImpl(((com.zalvavio.nirvana.nJMS.TopicImpl) destination).getTopicName());
          producers.put(session, session.createProducer(t2));
        } else if (destination instanceof com.zalvavio.nirvana.nJMS.QueueImpl) {
          com.zalvavio.nirvana.nJMS.QueueImpl q2 = new com.zalvavio.nirvana.nJMS.QueueImpl(((com.zalvavio.nirvana.nJMS.QueueImpl) destination).getQueueName());
          producers.put(session, session.createProducer(q2));
        } else if (destination == null){
          producers.put(session, session.createProducer(null));
        } else {
          if (Constants.canTrace()){
            Constants.trace("[RR] crate message producer got a not supported destination: " + destination.getClass().getCanonicalName());
          }
          throw new JMSException("State not supported, expected Topic or Queue");
        }
      }
    }   
    // The wrapper gets the producers keyed by session, in active-session order, plus this session.
    return new MessageProducerImpl(producers, this);
	}
	
	private LinkedHashMap<Session, MessageProducer> createProducerForRRDestination(DestinationImpl destination) throws JMSException { 
	  
	  if (Constants.canTrace()){
	    Constants.trace("[RR] crating message producer for a RR Destination: "+destination.toString());
	  }
	  // An uninitialized destination is built from the current active sessions so its per-session
	  // list matches the order used below.
	  if (!destination.isInitialized()){
	    if (destination instanceof TopicImpl){
	      LinkedHashMap<Session, Topic> t2 = createTopicsInActiveSessions(((TopicImpl) destination).getTopicName());
	      ((TopicImpl)destination).initialize(t2);
	    }
	    if (destination instanceof QueueImpl){
	      LinkedHashMap<Session, Queue> t2 = createQueuesInActiveSessions(((QueueImpl) destination).getQueueName());
	      ((QueueImpl)destination).initialize(t2);
	    }
	  }
	  // The realm check runs once per destination. The flag is set only when the check succeeds,
	  // so a failed check is repeated on the next producer.
	  if (!destination.isVerifiedConsistency()){
	    checkDestinationConsistency(destination);
	  }
	  LinkedHashMap<Session, MessageProducer> producers = new LinkedHashMap<Session, MessageProducer>();
    // Producer i uses the destination's i-th entry, which only lines up if that entry was built in
    // the same activeSessions order. A destination that is neither kind gives an empty map.
    if (destination instanceof TopicImpl){
      for (int i=0; i < activeSessions.size(); i++){      
        producers.put(activeSessions.get(i), activeSessions.get(i).createProducer(destination.getDestinationImpl(i)));
      }
    } else if (destination instanceof QueueImpl) {
      for (int i=0; i < activeSessions.size(); i++){      
        producers.put(activeSessions.get(i), activeSessions.get(i).createProducer(destination.getDestinationImpl(i)));
      }
    }
	  return producers;
	}
	

	
/**
 * Opens a separate temporary nSession to each realm URL in each connection group of the factory
 * URL, using the connection's credentials. It looks up the named channel or queue there and
 * compares every realm's attributes with the first one found. Realms that cannot be reached or
 * searched are skipped silently. All temporary sessions are closed in the finally block.
 */
private void checkDestinationConsistency(DestinationImpl dest) throws JMSException{
    
    if (Constants.canTrace()){
      Constants.trace("[RR] checkDestinationConsistency: "+dest.toString());
    }
    ArrayList<nSession> sessionsTocheck = new ArrayList<nSession>();
    ArrayList<nChannel> baseChannels = new ArrayList<nChannel>();
    ArrayList<nQueue> baseQueues = new ArrayList<nQueue>();
   
    nChannelAttributes attrs;
    try {
        // Attributes are built from the destination name; any failure is rethrown with only its
        // message.
        attrs = new nChannelAttributes(dest.name);
    } catch (Exception e){
      throw new JMSException(e.getMessage());
    }
    try{
      String url = connection.connectionFactory.getUrl();
      for (String group: Constants.getConnectionGroupsFromUrl(url)){
        nSessionAttributes ses = new nSessionAttributes(group);
        int connections = ses.getNumberOfConnections();
        for (int i=0; i < connections; i++){          
          try {
            String realmURL = ses.getConnectionDetail(i);
            nSessionAttributes sessAtts = new nSessionAttributes(realmURL);
            nSession session = nSessionFactory.create(sessAtts,connection.user,connection.password);
            session.init();
            sessionsTocheck.add(session);
            // The destination's JMS type decides whether a channel or a queue is looked up.
            if (dest instanceof Topic){
              baseChannels.add(session.findChannel(attrs));
            } else {
              baseQueues.add(session.findQueue(attrs));
            }
          }catch (Exception e){
            //Couldn't connect to this one
          }
        }
      }
      
      // If no realm was reachable the list is empty, and the comparison's remove(0) throws. That
      // exception is caught below like any other.
      if (dest instanceof Topic){
        compareChannels(baseChannels);
      } else {
        compareQueues(baseQueues);
      }
    }catch (Exception e){
      if (Constants.canTrace()){
        Constants.trace("[RR] checkDestinationConsistency: "+dest.toString()+" exception:" + e.getMessage());
        Constants.trace(e);
      }
      JMSException jmsE = new JMSException(connection.connectionFactory.getUrl()+": Exception while checking destination consistency:"+e.getMessage());
      jmsE.setLinkedException(e);
      throw jmsE;
    } finally {
      for (nSession cleanMe: sessionsTocheck){
        try {
          nSessionFactory.close(cleanMe);
        }catch (Exception e){
          //Nothing to do here we are closing
        }
      }
    }
    // Reached only when no exception escaped, so the destination is marked verified only after a
    // full successful comparison.
    dest.setVerifiedConsistency(true);
  }
  
  /**
   * Removes the first queue as the baseline, which changes the caller's list. Each remaining queue
   * is compared to it. A single realm means no comparisons, and an empty list throws
   * IndexOutOfBoundsException.
   */
  private void compareQueues(final ArrayList<nQueue> baseattrs) throws JMSException, nSessionNotConnectedException{
      nQueue q1 = baseattrs.remove(0);
      nChannelAttributes qatts1 = q1.getQueueAttributes();
      for (nQueue someQ: baseattrs){
        compareChannelAttributes(qatts1, someQ.getQueueAttributes(), " Check realms: "+q1.getSession().getServerRealmName() + " and "+someQ.getSession().getServerRealmName());
      }
    }

  private void compareChannels(final ArrayList<nChannel> baseChannels) throws JMSException, nSessionNotConnectedException{
    // Same baseline scheme as compareQueues, applied to channels.
    nChannel f = baseChannels.remove(0);
    nChannelAttributes attr1 = f.getChannelAttributes();
    for (nChannel ch: baseChannels){
      compareChannelAttributes(attr1, ch.getChannelAttributes(), " Check realms: "+f.getSession().getServerRealmName() + " and "+ch.getSession().getServerRealmName());
    }
  }

  /**
   * Compares a fixed set of attributes in order and throws on the first difference. The realm pair
   * text is appended to the message.
   */
  private void compareChannelAttributes(final nChannelAttributes attr1,final nChannelAttributes attr2, final String realmErrorPart) throws JMSException{
   
    //Lets just check read buffer size, some of the important rest
    if (attr1.getProperties().getReadBufferSize() != attr2.getProperties().getReadBufferSize()){
      throw new JMSException("Read Buffer Size of destinations does not match."+realmErrorPart);
    }
    // After buffer size: TTL, capacity, type, JMS engine, merge engine and honor-capacity flag,
    // each checked for exact equality.
    if (attr1.getTTL() != attr2.getTTL()){
      throw new JMSException("TTL of destinations does not match."+realmErrorPart);    
    }
    if (attr1.getMaxEvents() != attr2.getMaxEvents()){
      throw new JMSException("Capacity of destinations does not match."+realmErrorPart);    
    }
    if (attr1.getType() != attr2.getType()){
      throw new JMSException("Type of destinations does not match."+realmErrorPart);
    }
    if (attr1.isJMSEngine() != attr2.isJMSEngine()){
      throw new JMSException("JMS Engine property of destinations does not match."+realmErrorPart);
    }
    if (attr1.isMergeEngine() != attr2.isMergeEngine()){
      throw new JMSException("Merge Engine property of destinations does not match."+realmErrorPart);
    }
    
    if (attr1.getProperties().getHonorCapacityWhenFull() != attr2.getProperties().getHonorCapacityWhenFull()){
      throw new JMSException("Honor capacity property of destinations does not match."+realmErrorPart);    
    }
  }
	
	/** {@inheritDoc} */
	@Override
	public Queue createQueue(String queueName) throws JMSException {
	  if (Constants.canTrace()){
          Constants.trace("[RR] Calling " + this.getClass().getSimpleName()
                          + ".createQueue() : "+queueName);
        }
	  // Creates one provider queue per active session, in list order. The wrapper is registered as
	  // a listener so later sessions get their own queue.
	  LinkedHashMap<Session, Queue> queues = createQueuesInActiveSessions(queueName);
	  QueueImpl queue = new QueueImpl(queueName, queues);
      this.addSessionListener(queue);
	  return queue;
	}

	private LinkedHashMap<Session, Queue> createQueuesInActiveSessions(
			String queueName) throws JMSException {
		// The insertion order matches activeSessions, which producer creation relies on when
		// indexing by position. With no active sessions the map is empty.
		LinkedHashMap<Session, Queue> queues = new LinkedHashMap<Session, Queue>();
		for (Session session : this.activeSessions){
		  queues.put(session, session.createQueue(queueName));
		}
		return queues;
	}

	/** {@inheritDoc} */
	@Override
	public Topic createTopic(String topicName) throws JMSException {
	 if (Constants.canTrace()){
          Constants.trace("[RR] Calling " + this.getClass().getSimpleName()
                          + ".createTopic() : "+topicName);
      }
		// Same scheme as createQueue, for topics.
		LinkedHashMap<Session, Topic> topics = createTopicsInActiveSessions(topicName);
		TopicImpl topic = new TopicImpl(topicName, topics);
        this.addSessionListener(topic);
        return topic;
	}

	private LinkedHashMap<Session, Topic> createTopicsInActiveSessions(
			String topicName) throws JMSException {
		LinkedHashMap<Session, Topic> topics = new LinkedHashMap<Session, Topic>();
		for (Session session : this.activeSessions){
		  topics.put(session, session.createTopic(topicName));
		}
		return topics;
	}

	/** {@inheritDoc} */
	@Override
	public void unsubscribe(String name) throws JMSException {
	 if (Constants.canTrace()){
          Constants.trace("[RR] Calling " + this.getClass().getSimpleName()
                          + ".unsubscribe()");
      }
		// Unsubscribes the name on each active session; the first failure stops the loop.
		for (Session session : this.activeSessions){
			session.unsubscribe(name);
		}
	}

	/** {@inheritDoc} */
	@Override
	public MessageConsumer createConsumer(Destination destination) throws JMSException {
	 if (Constants.canTrace()){
          Constants.trace("[RR] Calling " + this.getClass().getSimpleName()
                          + ".createConsumer() : "+destination.toString());
      }
		// Consumers, durable subscribers, browsers, temporary destinations and message listeners
		// are all rejected.
		throw new JMSException("Not Supported in Round Robin mode.");
	}

	/** {@inheritDoc} */
	@Override
	public MessageConsumer createConsumer(Destination destination, String messageSelector)
		throws JMSException {
	 if (Constants.canTrace()){
          Constants.trace("[RR] Calling " + this.getClass().getSimpleName()
                          + ".createConsumer() : "+destination.toString());
      }
		throw new JMSException("Not Supported in Round Robin mode.");
	}

	/** {@inheritDoc} */
	@Override
	public MessageConsumer createConsumer(Destination destination, String messageSelector,
										  boolean noLocal) throws JMSException {
	 if (Constants.canTrace()){
          Constants.trace("[RR] Calling " + this.getClass().getSimpleName()
                          + ".createConsumer() : "+destination.toString());
      }
		throw new JMSException("Not Supported in Round Robin mode.");
	}

	/** {@inheritDoc} */
	@Override
	public TopicSubscriber createDurableSubscriber(Topic topic, String name)
		throws JMSException {
	 if (Constants.canTrace()){
          Constants.trace("[RR] Calling " + this.getClass().getSimpleName()
                          + ".createDurableSubscriber() : "+topic.toString());
      }
		throw new JMSException("Not Supported in Round Robin mode.");
	}

	/** {@inheritDoc} */
	@Override
	public TopicSubscriber createDurableSubscriber(Topic topic, String name,
												   String messageSelector, boolean noLocal)
		throws JMSException {
	 if (Constants.canTrace()){
          Constants.trace("[RR] Calling " + this.getClass().getSimpleName()
                          + ".createDurableSubscriber() : "+topic.toString());
      }
		throw new JMSException("Not Supported in Round Robin mode.");
	}

	/** {@inheritDoc} */
	@Override
	public QueueBrowser createBrowser(Queue queue) throws JMSException {
	 if (Constants.canTrace()){
          Constants.trace("[RR] Calling " + this.getClass().getSimpleName()
                          + ".createBrowser() : "+queue.toString());
      }
		throw new JMSException("Not Supported in Round Robin mode.");
	}

	/** {@inheritDoc} */
	@Override
	public QueueBrowser createBrowser(Queue queue, String messageSelector)
		throws JMSException {
	 if (Constants.canTrace()){
          Constants.trace("[RR] Calling " + this.getClass().getSimpleName()
                          + ".createBrowser() : "+queue.toString());
      }
		throw new JMSException("Not Supported in Round Robin mode.");
	}

	/** {@inheritDoc}*/
	@Override
	public TemporaryQueue createTemporaryQueue() throws JMSException {
	 if (Constants.canTrace()){
          Constants.trace("[RR] Calling " + this.getClass().getSimpleName()
                          + ".createTemporaryQueue()");
     }
		throw new JMSException("Not Supported in Round Robin mode.");
	}

	/** {@inheritDoc}*/
	@Override
	public TemporaryTopic createTemporaryTopic() throws JMSException {
	 if (Constants.canTrace()){
          Constants.trace("[RR] Calling " + this.getClass().getSimpleName()
                          + ".createTemporaryTopic()");
      }
		throw new JMSException("Not Supported in Round Robin mode.");
	}

	/**
	 * Returns the position of the session to use for the next send. With no active sessions it
	 * throws. In transacted mode it returns transactedIndex without moving it, so a whole
	 * transaction stays on one session until commit. Otherwise it post-increments: with 3 sessions
	 * and index 2, it returns 2 and index becomes 0.
	 */
	int getNextIndex() throws JMSException {
	  synchronized (this.activeSessions) {
        if (this.activeSessions.isEmpty()){
            throw new JMSException("Session is not currently connected to any realms.");
        }
        if (this.transacted){
            return this.transactedIndex;
        }
        int current = index;
        this.index = (this.index + 1) % this.activeSessions.size();
        return current;
      }
	}

  @Override
  public void connectionSuspended(Connection connection) {  
   if (Constants.canTrace()){
          Constants.trace("[RR] Calling " + this.getClass().getSimpleName()
                          + ".connectionSuspended()");
     }
    synchronized (this.activeSessions){
      // The session is found via conSessions. For an unknown connection the result is null,
      // nothing is removed, and listeners are still called with null.
      Session session = conSessions.get(connection);
      activeSessions.remove(session);
      
      for (SessionListener sessListener : sessionListeners){
        sessListener.sessionSuspended(session);
      }
      
      // Removing a session shifts later positions, so both indices are reduced modulo the new
      // size. Example: with index 2 and three sessions, one removal gives 2 % 2 = 0.
      this.updateIndices();
    }  
  }

  @Override
  public void connectionActivated(Connection connection) {
   if (Constants.canTrace()){
          Constants.trace("[RR] Calling " + this.getClass().getSimpleName()
                          + ".connectionActivated()");
      }
    // An unknown connection is only traced, and the active list is unchanged.
    Session ses = conSessions.get(connection);
    if (ses != null){
      synchronized (this.activeSessions){
        // A reactivated session is appended at the end, so the round-robin order can differ from
        // construction order.
        activeSessions.add(ses);     
        for (SessionListener sessListener : sessionListeners){
          sessListener.sessionActivated(ses);
        }
        this.updateIndices();
      }
    } else {
      if (Constants.canTrace()){
        Constants.trace("[RR] connectionActivated, but could not find the session for this connection.");
      }
    }
  }

  @Override
  public void addNewSession(Connection connection, Session session) {
    synchronized(activeSessions){
      // The session is recorded in both collections before any listener runs, then each listener
      // gets a matching object on the new session.
      conSessions.put(connection, session);
      activeSessions.add(session);
      for (SessionListener sessListener: sessionListeners){
        //MessageProducer
        if (sessListener instanceof MessageProducer){
          try {
            // Producers get a new producer for their own destination. A failure is traced and only
            // that listener is skipped.
            MessageProducer newProducer = session.createProducer(((MessageProducer) sessListener).getDestination());
            sessListener.addNewMessageProducer(session, newProducer);
          } catch (JMSException e) {
            Constants.trace("[RR] Unable to create a message producer on a newly established connection.");
            Constants.trace(e);
          }
        } else if (sessListener instanceof Destination){
          // Topic and Queue are tested independently, so a listener that is both receives two new
          // destinations.
          if (sessListener instanceof Topic){
            try {
              Topic newTopic = session.createTopic(((Topic) sessListener).getTopicName());
              sessListener.addNewDestination(session, newTopic);
            } catch ( JMSException e) {
              Constants.trace("[RR] Unable to create a topic on a newly established connection.");
              Constants.trace(e);
            }
          }
          if (sessListener instanceof Queue){
            try {
              Queue newQueue = session.createQueue(((Queue) sessListener).getQueueName());
              sessListener.addNewDestination(session, newQueue);
            } catch (JMSException e) {
              Constants.trace("[RR] Unable to create a queue on a newly established connection.");
              Constants.trace(e);
            }
          }
        }
      }
      // Called under the same lock, which is re-entrant.
      this.updateIndices();
    }
  }
  
  /**
   * Keeps both counters within 0 to size-1 after a change in membership. On an empty list both
   * reset to 0; otherwise each is reduced modulo the new size.
   */
  void updateIndices(){
    if (Constants.canTrace()){
      Constants.trace("[RR] Calling " + this.getClass().getSimpleName()
                      + ".updateIndices()");
    }
    synchronized (activeSessions) {
      if (this.activeSessions.isEmpty()){
        this.index = 0;
        this.transactedIndex = 0;
      } else {
        this.index = this.index % this.activeSessions.size();
        this.transactedIndex = this.transactedIndex % this.activeSessions.size();
      }
    }
    // This trace reads the fields after the lock has been released.
    if (Constants.canTrace()){
      Constants.trace("[RR] index update to:"+index + " size:"+activeSessions.size()+" transacted:"+transacted);
    }
  }

  /**
   * Guarded by the same monitor the callbacks and commit hold while iterating, so the set never
   * changes during those loops.
   */
  void addSessionListener(SessionListener destination) {
    synchronized (this.activeSessions){
      this.sessionListeners.add(destination);
    }
  }
  
  void removeSessionListener(SessionListener listener){
    synchronized (this.activeSessions){
      this.sessionListeners.remove(listener);
    }
  }
}
