/*
 * Implements a JMS Session on top of the nirvana client session held by the connection. It builds
 * messages, producers, consumers, browsers, durable subscribers and temporary or named
 * destinations, and resolves each destination to an nChannel or nQueue, usually after turning dots
 * in the name into slashes. Each producer and consumer it creates goes into the producers or
 * consumers list. Commit, rollback, recover, close and CleanupTask walk those lists to settle
 * transactions, acknowledgements and readers. Client-acknowledge bookkeeping flows from
 * gotMessage, which records received messages newest first, to the acknowledgeUnAcked methods,
 * which ack older events once per channel or queue and trim the record. close marks the session
 * closed, closes queue readers, then topic iterators and durable state, and for transacted
 * sessions schedules a one-shot CleanupTask.
 */
package com.zalvavio.nirvana.nJMS;

import com.zalvavio.foundation.collections.fast.Long2ObjectOpenAddressingHashMap;
import com.zalvavio.foundation.filters.MessageFilter;
import com.zalvavio.foundation.threads.fScheduledTask;
import com.zalvavio.foundation.threads.fThreadScheduler;
import com.zalvavio.nirvana.base.nExceptionFactory;
import com.zalvavio.nirvana.base.nRuntime;
import com.zalvavio.nirvana.client.nBaseClientException;
import com.zalvavio.nirvana.client.nChannel;
import com.zalvavio.nirvana.client.nChannelAlreadyExistsException;
import com.zalvavio.nirvana.client.nChannelAttributes;
import com.zalvavio.nirvana.client.nChannelNotFoundException;
import com.zalvavio.nirvana.client.nConstants;
import com.zalvavio.nirvana.client.nDurable;
import com.zalvavio.nirvana.client.nDurableAttributes;
import com.zalvavio.nirvana.client.nDurableManager;
import com.zalvavio.nirvana.client.nIllegalArgumentException;
import com.zalvavio.nirvana.client.nIllegalChannelMode;
import com.zalvavio.nirvana.client.nIllegalStateException;
import com.zalvavio.nirvana.client.nNameAlreadyBoundException;
import com.zalvavio.nirvana.client.nNameDoesNotExistException;
import com.zalvavio.nirvana.client.nNamedObject;
import com.zalvavio.nirvana.client.nQueue;
import com.zalvavio.nirvana.client.nQueueReaderContext;
import com.zalvavio.nirvana.client.nRequestTimedOutException;
import com.zalvavio.nirvana.client.nSecurityException;
import com.zalvavio.nirvana.client.nSelectorParserException;
import com.zalvavio.nirvana.client.nSession;
import com.zalvavio.nirvana.client.nSessionNotConnectedException;
import com.zalvavio.nirvana.client.nSessionPausedException;
import com.zalvavio.nirvana.client.nStoreProperties;
import com.zalvavio.nirvana.client.nTransactionAlreadyCommittedException;
import com.zalvavio.nirvana.client.nTransactionIncompleteException;
import com.zalvavio.nirvana.client.nTransactionNotStartedException;
import com.zalvavio.nirvana.client.nUnexpectedResponseException;
import com.zalvavio.nirvana.client.nUnknownTransactionIdException;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import javax.jms.BytesMessage;
import javax.jms.Destination;
import javax.jms.InvalidDestinationException;
import javax.jms.InvalidSelectorException;
import javax.jms.JMSSecurityException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.QueueBrowser;
import javax.jms.QueueReceiver;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.StreamMessage;
import javax.jms.TemporaryQueue;
import javax.jms.TemporaryTopic;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;
import javax.jms.XAQueueSession;
import javax.jms.XASession;
import javax.jms.XATopicSession;

/**
 * Represents an JMS session, all destination objects are created from the session.
 * Also uses to create Message Objects.
 */
public class SessionImpl implements Session
{
	/**
	 * Message listener set for this session
	 */
	private javax.jms.MessageListener listener = null;
	/**
	 * Flag to determin is this session transacted
	 */
	protected boolean isTransacted = false;
	/**
	 * Vector of Message Producers belonging to this session
	 */
	protected final Vector<MessageProducer> producers = new Vector<MessageProducer>();
	/**
	 * Vector of Message Consumers belonging to this session
	 */
	protected final CopyOnWriteArrayList<MessageConsumerImpl> consumers = new CopyOnWriteArrayList<MessageConsumerImpl>();
	/**
	 * Reference to the current connection
	 */
	protected ConnectionImpl myCon = null;
	/**
	 * Flag to determin if this session has been closed
	 */
	protected boolean isClosed = false;
	/**
	 * Named subscriptions for this session and their channels
	 */
	protected final Hashtable<nNamedObject, nChannel> durons = new Hashtable<nNamedObject, nChannel>();

	/**
	 * Only declared and initialised in the code shown; no method here reads or changes it.
	 */
	protected int consumerCount = 0;
	/**
	 * Vector of Subscriber Threads
	 */
	protected final Vector<String> mySubscriberThreads = new Vector<String>();

	/**
	 * Read together with isClosed: getTransacted and the end of doCommit throw only when the
	 * session is closed and this is false. doCommit resets it to false after settling all
	 * producers and consumers.
	 */
	protected boolean isActive = false;
	/**
	 * If this is true and NoLocal has been passed as true then no messages published on the same connection will be recieved. 
	 */
	protected boolean noLocal = false;
	/**
	 * Vector of unacked events, cleared due to calling acknowledge on Message
	 */
	protected Vector<MessageImpl> unAckedEvents = null;
	/**
	 * Max size of the unAckedEvents vector, used in acknowledging all un-acked topic events
	 */
	protected int maxUnAckedSize = 1000;

	/**
	 * getAcknowledgeMode reports SESSION_TRANSACTED instead of this value when isTransacted is
	 * set. gotMessage records events only when this equals CLIENT_ACKNOWLEDGE. The close paths
	 * flush batched acks only when it equals AUTO_ACKNOWLEDGE.
	 */
	protected int myackmode = Session.AUTO_ACKNOWLEDGE;
	/**
	 * Some async topic consumers might use the same nci object.
	 * When a user ack's a message it will auto ack all messages below that message
	 * to ensure only higher messages will be sent for that topic. But if the same
	 * nci is used by multiple topic consumers the other consumers may be left out
	 * in the cold with messages they haven't recieved.
	 * This vector stores all of the channels that have been ack's up to
	 * so that client acks across multiple consumers on the same iterator can be handled
	 */
	protected final Vector<String> ackedTopics = new Vector<String>();
	/**
	 * Similar to ackedTopics but for queues
	 */
	protected final Vector<String> ackedQueues = new Vector<String>();
	/**
	 * If this a XASession and a XAResource has been created then this will be a reference to the resource
	 */
	protected XAResourceImpl myResource;
	/**
	 * The id of the xa transaction currently running on this session
	 */
	protected Object currentXATxId;
	
	/**
	 * Static, so one counter is shared by every session in the JVM. getAndIncrement hands out 0,
	 * 1, 2 and so on, and the temporary topic and queue names use it as their last eight hex
	 * digits. Two temporaries made on the same connection therefore never get the same name.
	 */
	private static AtomicInteger tempinstance = new AtomicInteger(0);
	/**
	 * Fallback lookup for removeNamedSubByExactName when durons has no entry with the requested
	 * name. closeTopics clears it, and a successful removal drops the name from it.
	 */
	protected final Hashtable<String,nChannel> namedObjectMap = new Hashtable<String,nChannel>();

	/**
	 * Written by connectionConsumerSetMessage and read by run. Being volatile, the reference
	 * written there is visible to whichever thread later executes run.
	 */
	private volatile Message connectionConsumerMessage;
	/**
	 * run releases a reservation on this object in its finally block, so
	 * connectionConsumerSetMessage must have set it before run is invoked.
	 */
	private ConnectionConsumerImpl.SessionCloseSynchronizer sessionCloseSynchronizer;
	
	/**
	 * Empty Constructor for the session object
	 */
	public SessionImpl()
	{
		super();
		// Logging happens only when Constants.trace is on. With this constructor myCon stays null,
		// so createProducer and createConsumer throw until a connection is assigned.
		if (Constants.trace) Constants.logger.info("[TRACE] Constructing " +  this.getClass().getSimpleName());
	}
	/**
	 * Constructs a SessionImpl object with a connection
	 * @param aCon Current connection object
	 */
	public SessionImpl(ConnectionImpl aCon)
	{
		super();
		if (Constants.trace) Constants.logger.info("[TRACE] Constructing " + this.getClass().getSimpleName());
		// The connection supplies the nirvana session used for every channel and queue lookup. It
		// also supplies settings such as autoAckCount, windowSize, retryCommit and the client ID.
		myCon = aCon;
	}
	/**
	 * Class used internally to perform any cleanup work when close is called
	 *
	 */
	public class CleanupTask extends fScheduledTask
	{
		/**
		 * Clean up task does not repeat hence -1 
		 */
		@Override
		public long reSchedule() { return -1; }
		/**
		 * Task execution, loops through producers / consumers and does cleanup
		 */
		@Override
		public synchronized void execute()
		{
			// Runs once on the scheduler thread after close. Because it is an inner class, it
			// works directly on this session's producers and consumers lists.
			if (Constants.trace) Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + " execute");

			// Producer cleanup applies only to transacted sessions, matching cleanupClosedObjects,
			// which schedules this task only in that case.
			if( isTransacted)
			{
				for( int i=0;i<producers.size();i++)
				{
					// The cast assumes every element of producers is a MessageProducerImpl.
					// createProducer adds only such objects or their subclasses.
					MessageProducerImpl mpi = (MessageProducerImpl) producers.elementAt(i);
					if (mpi.needsCleanup)
					{
						// A failure in cleanupTX is ignored on purpose so that the producer is
						// still dropped from the list below.
						try{mpi.cleanupTX();  }catch (Exception anEx){}
						producers.remove(i);
						// Stepping the index back after the removal keeps the element that slid
						// into slot i from being skipped. For example, with [p0, p1, p2] and p0
						// removed at i=0, i becomes -1 and the loop then reads the former p1 at
						// index 0.
						i--;
						// Stops once every producer has been removed, so no further elementAt call
						// is made on an empty list.
						if (producers.size()==0){break;}
					}
				}
			}

			// consumers is a CopyOnWriteArrayList, so this loop walks a snapshot and is not
			// disturbed by the clear that follows or by concurrent removeConsumer calls.
			for (MessageConsumerImpl tmpCon : consumers)
			{
				try
				{
					tmpCon.closeMultiplexedSessions();
				}
				catch(nIllegalArgumentException mqe)
				{
					// An nIllegalArgumentException from closing multiplexed sessions is only
					// logged under trace, and the loop continues with the next consumer.
					if (Constants.trace) Constants.logger.info("[TRACE] " + this.getClass().getSimpleName() + " Exception while trying to clean stale sessions:" + mqe.toString());
				}finally
				{
					// The finally block makes sure a consumer's queue is removed from the
					// connection's receivers even when closing its multiplexed sessions fails.
					if (tmpCon.messageQ != null)
						myCon.removeReceiver(tmpCon.messageQ);
				}
			}
			// After the loop the session holds no consumers, so a later commit or recover on this
			// session finds none.
			consumers.clear();
		}
	}
	
	/**
	 * Removes one consumer and, only if it was actually present and is bound to a queue,
	 * unregisters that queue from the connection. Removing the same consumer a second time does
	 * nothing, because remove returns false.
	 */
	public void removeConsumer (MessageConsumerImpl c)
	{
		if (consumers.remove(c) && c.messageQ != null)
		{
			myCon.removeReceiver(c.messageQ);
		}
	}
	
	/**
	 * Returns the next value of the JVM-wide counter. It is used to make temporary destination
	 * names unique.
	 */
	protected int getInstance()
	{
		return tempinstance.getAndIncrement();
	}
	
	/**
	 * Shuts down every consumer's topic-side state unless the nirvana session is paused. It then
	 * clears the durable maps, releases blocked receivers and detaches the session from the
	 * connection whatever the pause state. JMSExceptions pass through unchanged, and any other
	 * exception is wrapped in a JMSException with the original as cause.
	 */
	private void closeTopics () throws javax.jms.JMSException
	{
		try
		{
			boolean isPaused = false;
			// Both the connection and its nirvana session may be absent, for example after
			// closeQueues has cleared myCon. In that case the session is treated as not paused.
			if (myCon != null && myCon.getNSession() != null)
			{
				isPaused = myCon.getNSession().isPaused();
			}
			if (!isPaused )
			{
				for (MessageConsumerImpl tmpCon : consumers)
				{	
					// The loop visits every consumer, queue consumers included. It flushes any
					// batched auto-acknowledge before iterators are closed.
					if (myackmode == Session.AUTO_ACKNOWLEDGE)
					{
						//We must ack all remaining events of a batched auto acknowledge
						if (tmpCon.chan != null && !tmpCon.synchronous && 
								tmpCon.lastEvent != null)
						{
							// A batch is pending when autoAckCount is above one and fewer events
							// than the batch size have been consumed. With autoAckCount 10 and
							// consumedCount 3, lastEvent.ack() is sent. With autoAckCount 1
							// nothing is sent here.
							if (myCon.autoAckCount >1 &&
								tmpCon.consumedCount < myCon.autoAckCount)
							{
								tmpCon.lastEvent.ack();
							}
						}
					}
					if (tmpCon.nci != null)
					{
						if(myCon != null)
						{
							// A durable consumer's iterator is rolled back before it is closed.
							// Not-connected and channel-not-found errors mean the iterator no
							// longer exists and are ignored. An nUnexpectedResponseException is
							// rethrown unless its cause is an nIllegalStateException.
							if (tmpCon.durableName != null)
							{
								try
								{
									tmpCon.nci.rollback();
								}
								catch (nSessionNotConnectedException nse)
								{
									//This nci object is no longer valid
								}
								catch (nChannelNotFoundException nse)
								{
									//This nci object is no longer valid
								}
								catch (nUnexpectedResponseException tre)
								{
									if( !(tre.getCause() instanceof nIllegalStateException) )
									{
										throw tre;	
									}
								}
							}
							
							tmpCon.nci.close();
						}
					}
					// Each consumer is closed and its multiplexed sessions released after its
					// iterator. close also reaches these two calls through closeQueues, which runs
					// first.
					tmpCon.close();
					tmpCon.closeMultiplexedSessions();
				}
			}

			// Both maps are cleared even when the consumer loop was skipped for a paused session.
			// Later unsubscribe calls on this session then find no durable.
			durons.clear();
			namedObjectMap.clear();

			// Receivers still waiting for a message are released before the session is taken off
			// the connection.
			unblockSubscriberThreads();
			// Detaches this session from the connection's nsession collection. It is skipped when
			// closeQueues has already cleared myCon.
			if (myCon != null)
				myCon.nsession.remove(this);

		}
		catch ( javax.jms.JMSException aj)
		{
			throw aj;
		}
		catch ( Exception te)
		{
			javax.jms.JMSException ajms = new javax.jms.JMSException(te.toString());
			ajms.initCause(te);
			throw ajms;
		}
	}
	
	/**
	 * Releases queue readers for each consumer, or takes a short path when the connection itself
	 * is already closed. The same exception wrapping as closeTopics applies.
	 */
	private void closeQueues() throws javax.jms.JMSException
	{
		// When the connection is already closed, no reader work is attempted. The session is
		// marked closed, removed from the connection and its myCon reference cleared, and close
		// still runs closeTopics afterwards with myCon null.
		if (myCon != null && myCon.isClosed)
		{
			isClosed = true;
			myCon.nsession.remove(this);
			myCon = null;
			return;
		}
		try
		{
			// Threads blocked in a receive are released before their readers are destroyed below.
			unblockSubscriberThreads();

			Iterator<MessageConsumerImpl> iter = consumers.iterator();
			// The pause check is repeated before each consumer. If the session becomes paused
			// mid-way, the remaining consumers are left untouched here.
			while (iter.hasNext() && !myCon.getNSession().isPaused())
			{
				MessageConsumerImpl tmpCon = iter.next();
				// Flushes a pending auto-acknowledge batch for async queue consumers by committing
				// their transactional reader. This happens only while the queue store is still
				// valid and a reader exists. The batch rule is the same as in closeTopics:
				// autoAckCount above one and consumedCount below it.
				if (myackmode == Session.AUTO_ACKNOWLEDGE)
				{
					//We must ack all remaining events of a batched auto acknowledge
					if (tmpCon.messageQ != null && !tmpCon.synchronous &&
							tmpCon.lastEvent != null)
					{
						if (myCon.autoAckCount >1 &&
								tmpCon.consumedCount < myCon.autoAckCount && 
								!tmpCon.messageQ.isStoreObjectInvalid() &&
								tmpCon.nqatr != null)
							tmpCon.nqatr.commit();
					}
				}
				// Exactly one reader kind is released per consumer: the synchronous reader if
				// present, otherwise the async transactional one.
				if (tmpCon.messageQ != null)
				{
					if (tmpCon.nqstr != null)
						nQueue.destroyReader(tmpCon.nqstr);
					else if (tmpCon.nqatr != null)
					{
						// The async reader rolls back its uncommitted events before it is
						// destroyed. The rollback is skipped when the queue's store object is
						// already invalid.
						if (!tmpCon.messageQ.isStoreObjectInvalid())
							tmpCon.nqatr.rollback();
						nQueue.destroyReader(tmpCon.nqatr);	
					}
				}
				tmpCon.close();
				tmpCon.closeMultiplexedSessions();
			}

			if (myCon != null)
				myCon.nsession.remove(this);

		}
		catch ( javax.jms.JMSException aj)
		{
			throw aj;
		}
		catch ( Exception te)
		{
			javax.jms.JMSException ajms = new javax.jms.JMSException(te.toString());
			ajms.initCause(te);
			throw ajms;
		}
	}
	/**
	 * Closes the session
	 */
	@Override
	public void close() throws javax.jms.JMSException, javax.jms.IllegalStateException
	{
		if (Constants.trace) Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".close()");
		if (isClosed) return;
		isClosed = true;
		// The order is fixed: queue readers first, then topic iterators and durable maps, then the
		// delayed cleanup task. closeQueues may clear myCon, and the later steps allow for that.
		closeQueues();
		closeTopics();
		cleanupClosedObjects();
	}
	/**
	 * Unblocks threads currently blocked waiting for a message to arrive
	 * when the session is being closed
	 */
	private void unblockSubscriberThreads()
	{
		// The Vector is copied to an array first, so names added or removed during the loop do not
		// affect this pass.
		Object[] os = mySubscriberThreads.toArray();
		for (int i=0; i!=os.length; i++)
		{
			String threadName = (String) os[i];
			myCon.getNSession().unblockThread(threadName);
	 	}
	}

	/**
	 * Commits with optional retry. When retry is true, doCommit is repeated until it succeeds.
	 * TransactionRolledBackException and JMSSecurityException are rethrown at once. Any other
	 * failure is rethrown if the session is not transacted, is closed, or the failure wraps a
	 * security exception; otherwise the method waits and tries again. When retry is false,
	 * doCommit runs exactly once.
	 */
	protected void commitSession(boolean retry)	throws javax.jms.JMSException,
	javax.jms.TransactionRolledBackException, javax.jms.IllegalStateException
	{
		while (retry)
		{
			try
			{
				doCommit();
				break;
			}
			catch (javax.jms.TransactionRolledBackException javax)
			{
				// A rolled-back transaction cannot succeed on retry, so it goes straight back to
				// the caller.
				throw javax;
			}
			catch (JMSSecurityException jse)
			{
				throw jse;
			}
			catch (Throwable JMSe)
			{
				// doCommit hands a security failure on wrapped in a JMSException
				if (!isTransacted || isClosed || JMSe.getCause() instanceof JMSSecurityException)
				{
					throw JMSe;
				}
				try
				{
					// The wait between attempts is twice the access wait limit, for example 2000
					// ms when the limit is 1000. An interrupt only cuts the current wait short;
					// the loop then retries.
					Thread.sleep(nConstants.getAccessWaitLimit()*2);
				}
				catch (InterruptedException ie)
				{
				}
			}
		}
		// Reached with retry still true only after the break. The extra doCommit therefore runs
		// only in the non-retry case.
		if (!retry)
			doCommit();
	}


	/**
	 * Commits this session, acknowledges all used messages and commits pending sends
	 */
	@Override
	public void commit() throws javax.jms.JMSException, javax.jms.TransactionRolledBackException, javax.jms.IllegalStateException
	{
		if (Constants.trace) Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".commit()");
		commitSession(myCon.retryCommit);
	}

	/**
	 * Settles a local transaction in two phases. First each producer's pending sends are committed
	 * on the server, with recovery when the previous commit's outcome was unknown. Then each
	 * consumer's received events are acknowledged or committed up to its last event. Consumers
	 * found closed are detached at the end, and isActive is cleared.
	 */
	public void doCommit() throws javax.jms.JMSException, javax.jms.TransactionRolledBackException, javax.jms.IllegalStateException
	{
		if (Constants.trace) Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".doCommit()");
		// Checked before anything else, so a non-transacted session fails here without touching
		// producers or consumers.
		if( !isTransacted)
		{
			throw new javax.jms.IllegalStateException("Not a transacted session");
		}
		try
		{
			// Producers are walked by index. Each producer is locked while its commit state is
			// inspected and changed, so two threads cannot commit the same producer together.
			for( int i=0;i<producers.size();i++)
			{
				MessageProducerImpl mpi = (MessageProducerImpl) producers.elementAt(i);
				synchronized (mpi)
				{
					// Producers with nothing pending are skipped without any server call.
					if( !mpi.anyThingToCommit()) {continue;}
					boolean alreadyCommitted = false;
					boolean aborted = false;
					// The connection is checked for each producer that has work. Losing it
					// mid-loop stops the commit with the sessionNotConnected error code.
					if( !myCon.getNSession().isConnected())
					{
						nBaseClientException nex = new nSessionNotConnectedException();
						throw new javax.jms.JMSException(nex.getMessage(), nBaseClientException.sessionNotConnected);
					}
					// lastCommitFailed means the previous commit's outcome is unknown, so the
					// server is first asked whether it was committed. Connection, pause and
					// timeout errors become JMSExceptions carrying their codes. Incomplete or
					// unknown transaction ids leave alreadyCommitted false. Any other error
					// becomes an IllegalStateException labelled Transaction Error(1).
					if( mpi.lastCommitFailed )
					{
						try{alreadyCommitted = mpi.wasCommitted(true); }
						catch (nSessionNotConnectedException e)
						{
							throw new javax.jms.JMSException(e.getMessage(), e.getErrorCode()); 
						}
						catch (nSessionPausedException e)
						{
							throw new javax.jms.JMSException(e.getMessage(), e.getErrorCode());
						}
						catch (nRequestTimedOutException e)
						{
							throw new javax.jms.JMSException(e.getMessage(), e.getErrorCode());
						}
						catch (nTransactionIncompleteException nse) {}
						catch (nUnknownTransactionIdException e)    {}
						catch (Exception e)
						{
							javax.jms.IllegalStateException jmse = new javax.jms.IllegalStateException("Transaction Error(1) : " + e.toString());
							jmse.initCause(e);
							throw jmse;
						}

						// When the earlier attempt did commit, the producer's local state is
						// tidied, the flag cleared and the commit is not sent again.
						if ( alreadyCommitted) 
						{
							mpi.tidyTX();
							mpi.lastCommitFailed = false;
							continue;
						}
						// wasAborted returns -1 when the transaction was not aborted. Any
						// exception from it is treated as not aborted.
						try {aborted = mpi.wasAborted(true) != -1 ;}
						catch (Exception anEx ){}
					}
					if( aborted )
					{
						// wasAborted is called a second time to obtain the value placed in the
						// exception text. The producer is tidied and its flag cleared before the
						// exception is thrown.
						long l = mpi.wasAborted(true);
						mpi.tidyTX();
						mpi.lastCommitFailed = false;
						throw new javax.jms.TransactionRolledBackException("Transaction Rolled Back : " + l);

					}
					if (!alreadyCommitted)
					{
						try
						{
							mpi.commit();
							// This empty check has no effect; the outcome of the commit is
							// confirmed by wasCommitted(false) below.
							if (mpi.lastCommitFailed) {}
						}
						catch (nTransactionAlreadyCommittedException e)
						{
							// Already committed on the server: the local state is tidied and the
							// next producer is handled. lastCommitFailed is not changed on this
							// path.
							mpi.tidyTX();
							continue;
						}
						catch (nUnexpectedResponseException e)
						{
							// The response text decides the mapping. Text containing "Channel is
							// full" becomes the factory exception built with code 9, and anything
							// else the one built with code 26.
							if (e.getMessage() != null && e.getMessage().contains("Channel is full"))
								throw nExceptionFactory.getException(9, "Channel is full");
							else
								throw nExceptionFactory.getException(26, "Unexpected Message " + e.getMessage());
						}
						catch (nSecurityException e)
						{
							throw new JMSSecurityException(e.getMessage());
						}
						catch(Exception e)
						{
							// After an unexplained failure the server is asked once more whether
							// the commit landed. If it did, the producer is tidied and skipped.
							// Otherwise lastCommitFailed is set, so the next doCommit starts with
							// that query, and Transaction Error(2) is thrown.
							try
							{
								alreadyCommitted = mpi.wasCommitted(true);
								if ( alreadyCommitted) 
								{
									mpi.tidyTX();
									mpi.lastCommitFailed = false;
									continue;
								}
							}
							catch(Exception e1){ }

							if ( !alreadyCommitted) 
							{
								mpi.lastCommitFailed = true;
								javax.jms.JMSException jmse = new javax.jms.JMSException("Transaction Error(2) : " + e.toString());
								jmse.initCause(e);
								throw jmse;
							}

						}
						try
						{
							// A commit that returned normally is confirmed here. If the server
							// does not report it as committed, the flag is set for the next
							// attempt and no exception is thrown. If it does, the flag is cleared
							// and the producer tidied.
							if( !mpi.wasCommitted(false))
							{
								mpi.lastCommitFailed = true;
							}
							else
							{
								if( mpi.lastCommitFailed )
								{
									mpi.lastCommitFailed = false;
								}
								mpi.tidyTX();
							}

						}
						catch (Exception e)
						{
							throw e;
						}
					}
				}
			}
		}
		catch (nTransactionNotStartedException e)
		{
			// nTransactionNotStartedException is reported to the caller as a rolled-back
			// transaction, keeping its error code.
			throw new javax.jms.TransactionRolledBackException(e.getMessage(),e.getErrorCode());
		}
		catch (nBaseClientException e)
		{
			throw new javax.jms.JMSException(e.getMessage(), e.getErrorCode());
		}
		catch (Exception e)
		{
			// Exceptions not matched above reach this catch, including the JMSExceptions and
			// TransactionRolledBackException built earlier in this try. Each is rethrown as a
			// JMSException labelled Transaction Error(4) with the original as cause.
			javax.jms.JMSException jmse = new javax.jms.JMSException("Transaction Error(4) : " + e.toString());
			jmse.initCause(e);
			throw jmse;
		}
		// Closed consumers are collected here and detached only after every consumer's
		// acknowledgements have been handled.
		Vector<MessageConsumerImpl> consumersToRemove = new Vector<MessageConsumerImpl>();
		for (MessageConsumerImpl tmpCon : consumers)
		{
			if (tmpCon.closed)
			{
				consumersToRemove.add(tmpCon);
			}
			// Topic consumers: the event-id map is cleared and the last received event is
			// acknowledged when it differs from lastAck and either the store is valid or the
			// consumer is open. For example, with lastAck 41 and lastEvent id 42, event 42 is
			// acked. Setting lastEvent to null afterwards means a second commit sends nothing for
			// it.
			if (tmpCon.isTopicBased)
			{
				tmpCon.myEIDmap.clear();
				if( tmpCon.lastEvent != null)
				{
					try
					{
						if( tmpCon.lastAck != tmpCon.lastEvent.getEventID() 
								&& (!tmpCon.chan[0].isStoreObjectInvalid() || !tmpCon.closed))
						{
							// A synchronous consumer whose iterator does not auto-ack acks through
							// the iterator by event id and records that id as lastAck. Other
							// consumers ack the event itself, using the connection's syncTopicAcks
							// setting.
							if( tmpCon.synchronous && !tmpCon.nci.isAutoAck())
							{
								tmpCon.nci.ack( tmpCon.lastEvent.getEventID());
								tmpCon.lastAck = tmpCon.lastEvent.getEventID();
								if (Constants.debug) Constants.logger.info(tmpCon + " Iterator acked event " + tmpCon.lastAck);
							}
							else
							{
								tmpCon.lastEvent.ack(myCon.syncTopicAcks);
								if (Constants.debug) Constants.logger.info(tmpCon + " Iterator acked event " + tmpCon.lastAck);
								if (Constants.debug) Constants.logger.info(tmpCon + " Durable acked event " + tmpCon.lastAck);
							}
							tmpCon.lastEvent = null;
						}
					}
					catch (nBaseClientException e)
					{
						throw new javax.jms.JMSException(e.getMessage(), e.getErrorCode());
					}
					catch( javax.jms.IllegalStateException jmsse)
					{
						throw jmsse;
					}
					catch (Exception e)
					{
						javax.jms.IllegalStateException jmse = new javax.jms.IllegalStateException("Session commit error : " + e.toString());
						jmse.initCause(e);
						throw jmse;
					}
				}
			}
			else if (!tmpCon.synchronous)
			{
				// Async queue consumers commit their transactional reader up to the last event's
				// id, which also becomes lastAck, but only when the reader has consumed events. A
				// reader closed locally is then destroyed and its consumer closed.
				try
				{
					if (tmpCon.nqatr != null)
					{
						if (tmpCon.nqatr.hasConsumedEvents() && 
							(!tmpCon.messageQ.isStoreObjectInvalid() || !tmpCon.closed) &&
							tmpCon.lastEvent != null)
						{
							tmpCon.lastAck = tmpCon.lastEvent.getEventID();
							tmpCon.nqatr.commit( tmpCon.lastAck);
							tmpCon.lastEvent = null;
						}
						if (tmpCon.nqatr != null && tmpCon.nqatr.isClosedLocally())
						{
							nQueue.destroyReader( tmpCon.nqatr);
							tmpCon.close();
						}
					}
				}
				catch (nIllegalStateException nise)
				{
					// For queue commits, an nIllegalStateException is reported as a rolled-back
					// transaction. Not-connected and timed-out requests become
					// IllegalStateExceptions. Other client errors keep their code in a
					// JMSException, and anything else is labelled Transaction Error(5).
					throw new javax.jms.TransactionRolledBackException(nise.getMessage(), nise.getErrorCode());
				}
				catch (nSessionNotConnectedException e)
				{
					throw new javax.jms.IllegalStateException("Session commit error, not connected to server", e.getErrorCode());
				}
				catch (nRequestTimedOutException e)
				{
					throw new javax.jms.IllegalStateException("Session commit error, commit request timed out", e.getErrorCode());
				}
				catch (nBaseClientException e)
				{
					throw new javax.jms.JMSException(e.getMessage(), e.getErrorCode());
				}
				catch( Exception e)
				{
					javax.jms.JMSException jex = new javax.jms.JMSException("Transaction Error(5) : " + e.toString());
					jex.initCause(e);
					throw jex;
				}
			}
			else
			{
				try
				{
					// Synchronous queue consumers commit through their synchronous reader, under
					// the same store-valid-or-open rule. lastAck is updated only when a last event
					// exists.
					if (tmpCon.nqstr != null && tmpCon.nqstr.hasConsumedEvents() &&
							(!tmpCon.messageQ.isStoreObjectInvalid() || !tmpCon.closed))
					{
						if (tmpCon.lastEvent != null)
						{
							tmpCon.lastAck = tmpCon.lastEvent.getEventID();
							tmpCon.nqstr.commit( tmpCon.lastAck);
							if (Constants.debug) Constants.logger.info(tmpCon + " Consumer acked event " + tmpCon.lastAck);
							tmpCon.lastEvent = null;
						}
					}
					// A reader closed locally is destroyed once its events have been committed

					if(tmpCon != null && tmpCon.nqstr != null && tmpCon.nqstr.isClosedLocally())
					{
						nQueue.destroyReader( tmpCon.nqstr);
						tmpCon.close();
					}
				}
				catch ( nIllegalStateException nise )
				{
					throw new javax.jms.TransactionRolledBackException(nise.getMessage(), nise.getErrorCode());
				}

				catch( nSessionNotConnectedException e)
				{
					throw new javax.jms.IllegalStateException("Session commit error, not connected to server", e.getErrorCode());
				}
				catch ( nRequestTimedOutException e)
				{
					throw new javax.jms.IllegalStateException("Session commit error, commit request timed out", e.getErrorCode());
				}
				catch (nBaseClientException e)
				{
					throw new javax.jms.JMSException(e.getMessage(), e.getErrorCode());
				}
				catch( Exception e)
				{
					javax.jms.JMSException jex = new javax.jms.JMSException("Transaction Error(6) : " + e.toString());
					jex.initCause(e);
					throw jex;
				}

			}

		}
		// Each stale consumer has its multiplexed sessions closed, and the finally block removes
		// it from the session even if that fails. The failure is then reported as a JMSException.
		for (int i=0; i< consumersToRemove.size(); i++)
		{
			MessageConsumerImpl tmpCon = (MessageConsumerImpl)consumersToRemove.elementAt(i);
			try
			{
				tmpCon.closeMultiplexedSessions();
			}
			catch (nIllegalArgumentException e)
			{
				javax.jms.JMSException jmse = new javax.jms.JMSException("Error while closing stale multiplexed sessions : " + e.toString());
				jmse.initCause(e);
				throw jmse;
			}
			finally
			{
				removeConsumer(tmpCon);
			}
		}
		consumersToRemove.removeAllElements();
		// On a closed, inactive session all the commit work above has already run when this
		// exception is raised.
		if (isClosed && !isActive)
		{
			throw new javax.jms.IllegalStateException("Session has been closed");
		}
		isActive = false;
	}
	/**
	 * Creates an empty BytesMessage,
	 * @return Created BytesMessageImpl object
	 * @throws javax.jms.JMSException
	 */
	@Override
	public BytesMessage createBytesMessage() throws javax.jms.JMSException
	{
		if (Constants.trace) Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".createBytesMessage()");
		if( isClosed ) throw new javax.jms.IllegalStateException("Session Already Closed");
		try
		{
			BytesMessageImpl m = new BytesMessageImpl();
			m.setSession(this);
			return m;
		}
		catch ( Exception te)
		{
			javax.jms.JMSException ajms = new javax.jms.JMSException("Session: can't create bytesmessage " + te.toString());
			ajms.initCause(te);
			throw ajms;
		}
	}
	/**
	 * Sets a message listener for this session
	 * @param aMessageListener MessageListener instance
	 */
	@Override
	public void setMessageListener(MessageListener aMessageListener) throws javax.jms.JMSException
	{
		if (Constants.trace) Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".setMessageListener()");
		if( isClosed ) throw new javax.jms.IllegalStateException("Session Already Closed");
		listener = aMessageListener;
	}
	/**
	 * Gets the MessageListener object set by the user
	 * @return MessageListener set by the user
	 */
	@Override
	public MessageListener getMessageListener() throws javax.jms.JMSException
	{
		if (Constants.trace) Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".getMessageListener()");
		if( isClosed ) throw new javax.jms.IllegalStateException("Session Already Closed");

		if (listener == null)
		{
			throw new javax.jms.JMSException("Session: MessageListener not set");
		}
		return listener;
	}
	/**
	 * Creates and empty MapMessage object
	 * @return Created MessageMapImpl object
	 * @throws javax.jms.JMSException
	 */
	@Override
	public MapMessage createMapMessage() throws javax.jms.JMSException
	{
		if (Constants.trace) Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".createMapMessage()");
		if( isClosed ) throw new javax.jms.IllegalStateException("Session Already Closed");
		try
		{
			MapMessageImpl m = new MapMessageImpl();
			m.setSession(this);
			return m;
		}
		catch ( Exception te)
		{
			javax.jms.JMSException ajms = new javax.jms.JMSException("Session: can't create mapmessage ");
			ajms.initCause(te);
			throw ajms;
		}
	}
	
	/**
	 * Must be called before run. It sets the single message and synchronizer that the next run
	 * call uses, replacing any earlier pair.
	 */
	void connectionConsumerSetMessage (Message connectionConsumerMessage, ConnectionConsumerImpl.SessionCloseSynchronizer sessionCloseSynchronizer)
	{
		this.sessionCloseSynchronizer = sessionCloseSynchronizer;
		this.connectionConsumerMessage = connectionConsumerMessage;
	}
	
	@Override
	public void run()
	{
		try
		{
			if (Constants.trace) Constants.logger.info("[TRACE] ConnectionConsumer Message ID : " + connectionConsumerMessage.getJMSMessageID() + ", EID : " + ((MessageImpl)connectionConsumerMessage).evt.getEventID() + " in run method");
			getMessageListener().onMessage(connectionConsumerMessage);
			if (Constants.trace) Constants.logger.info("[TRACE] ConnectionConsumer Message ID : " + connectionConsumerMessage.getJMSMessageID() + ", EID : " + ((MessageImpl)connectionConsumerMessage).evt.getEventID() + " processed, going to acknowledge");
			connectionConsumerMessage.acknowledge();
			if (Constants.trace) Constants.logger.info("[TRACE] ConnectionConsumer Message ID : " + connectionConsumerMessage.getJMSMessageID() + ", EID : " + ((MessageImpl)connectionConsumerMessage).evt.getEventID() + " acknowledged");
		}
		catch(Exception threadEx)
		{
			throw new RuntimeException(threadEx);
		}
		finally
		{
			sessionCloseSynchronizer.releaseReservation();
		}
	}

	@Override
	public void rollback() throws javax.jms.JMSException, javax.jms.IllegalStateException
	{
		if (Constants.trace) Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".rollback()");
		if( isClosed ) throw new javax.jms.IllegalStateException("Session Already Closed");
		if( !isTransacted) throw new javax.jms.IllegalStateException("Not a transacted session");
		try
		{
			MessageProducerImpl mpi;
			// tidyTX is applied to each producer whether or not it has pending work.
			for( Enumeration<MessageProducer> e = producers.elements();
			e.hasMoreElements();)
			{
				mpi = (MessageProducerImpl) e.nextElement();
				mpi.tidyTX();
			}
		}
		catch ( javax.jms.JMSException aj)
		{
			throw aj;
		}
		catch ( Exception te)
		{
			javax.jms.JMSException ajms = new javax.jms.JMSException(te.toString());
			ajms.initCause(te);
			throw ajms;
		}
		for(MessageConsumerImpl tmpCon: consumers)
		{
			// Each consumer is rewound while holding its onMessageLock.
			synchronized (tmpCon.onMessageLock)
			{

			if( tmpCon.isDurable  )
			{
				// For a durable consumer the whole session is recovered through recoverTxSession,
				// which resubscribes every topic consumer. With several durable consumers this
				// happens once per durable consumer.
				recoverTxSession();
			}
			else
			{
				// Non-durable consumers lose their last received event and lastAck becomes -1, so
				// the next commit has nothing to acknowledge for them.
				tmpCon.lastEvent = null;
				tmpCon.lastAck = -1;
				if( tmpCon.isTopicBased)
				{
					// Listener-driven topic consumers are unsubscribed if subscribed and
					// resubscribed from lastCommitEid, with their selector when they have one. An
					// error whose message names the channel as obsolete is ignored.
					if( tmpCon.myListener != null)
					{
						if (tmpCon.myMessageSelector != null)
						{
							try
							{
								if( tmpCon.chan[0].isSubscribed())
								{
									tmpCon.chan[0].removeSubscriber(tmpCon,true);
								}
								tmpCon.chan[0].addSubscriber( tmpCon, tmpCon.myMessageSelector, tmpCon.lastCommitEid);
							}
							catch (Exception t)
							{
								if( t.getMessage() == null || !(t.getMessage().contains(ChannelHelper.sChannelObsoleteMessage)))
								{
									throw new javax.jms.JMSException(t.getMessage());
								}
								else
								{
									//Tried to subscribe on a topic that has been removed
								}
							}
						}
						else
						{
							try
							{
								if( tmpCon.chan[0].isSubscribed())
								{
									tmpCon.chan[0].removeSubscriber(tmpCon,true);
								}
								tmpCon.chan[0].addSubscriber( tmpCon,tmpCon.lastCommitEid);
							}
							catch (Exception t)
							{
								if( t.getMessage() == null || !(t.getMessage().contains(ChannelHelper.sChannelObsoleteMessage)))
								{
									javax.jms.JMSException ajms = new javax.jms.JMSException(t.toString());
									ajms.initCause(t);
									throw ajms;
								}
								else
								{
									//Tried to subscribe on a topic that has been removed
								}
							}
						}

					}
					else
					{
						// rollback throws earlier for non-transacted sessions, so autoAck is
						// always false on this path. The old iterator is closed and a new one
						// created from lastCommitEid.
						boolean autoAck = (!isTransacted && (tmpCon.mySession.getAcknowledgeMode() != Session.CLIENT_ACKNOWLEDGE));
						if( tmpCon.nci != null )
						{
							tmpCon.nci.close();
						}
						try
						{
							if (tmpCon.myMessageSelector != null)
							{
								if( !tmpCon.isDurable)
								{
									tmpCon.nci = tmpCon.chan[0].createIterator(
											tmpCon.myMessageSelector, tmpCon.lastCommitEid, autoAck );
								}
							}
							else
							{
								tmpCon.nci = tmpCon.chan[0].createIterator( 
										tmpCon.lastCommitEid, autoAck );
							}
						}
						catch (Exception t)
						{
							if( t.getMessage() == null || !(t.getMessage().contains(ChannelHelper.sChannelObsoleteMessage)))
							{
								javax.jms.JMSException ajms = new javax.jms.JMSException(t.toString());
								ajms.initCause(t);
								throw ajms;
							}
							else
							{
								//Tried to iterate on a topic that has been removed
							}
						}
					}
				}
				else if( tmpCon.isQueueBased)
				{
					tmpCon.lastEvent = null;
					tmpCon.lastAck = -1;
					if( tmpCon.myListener != null)
					{
						try
						{

							if( tmpCon.nqatr != null)
							{
								if( tmpCon.nqatr.hasConsumedEvents())
								{
									tmpCon.nqatr.rollback();
								}
							}
							else
							{
								if( tmpCon.nqstr != null && tmpCon.nqstr.hasConsumedEvents())
								{
									tmpCon.nqstr.rollback();
								}
							}
						}
						catch (Exception t)
						{
							if( t.getMessage() == null || !(t.getMessage().contains(ChannelHelper.sQueueObsoleteMessage)))
							{
								javax.jms.JMSException ajms = new javax.jms.JMSException(t.toString());
								ajms.initCause(t);
								throw ajms;
							}
							else
							{
								//Tried to roll back on a queue that has been removed
							}
						}
					}
					else
					{
						try
						{
							if( tmpCon.nqstr != null)
							{
								if( tmpCon.nqstr.hasConsumedEvents())
								{
									tmpCon.nqstr.rollback();
								}
							}
							else
							{
								if( tmpCon.nqatr != null && tmpCon.nqatr.hasConsumedEvents())
								{
									tmpCon.nqatr.rollback();
								}
							}
						}
						catch (Exception t)
						{
							if( t.getMessage() == null || !(t.getMessage().contains(ChannelHelper.sQueueObsoleteMessage)))
							{
								javax.jms.JMSException ajms = new javax.jms.JMSException(t.toString());
								ajms.initCause(t);
								throw ajms;
							}
							else
							{
								//Tried to roll back on a queue that has been removed
							}
						}
					}
				}
			}
			}
		}
	}

	@Override
	public void recover() throws javax.jms.JMSException, javax.jms.IllegalStateException
	{
		if (Constants.trace) Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".recover()");
		if( isClosed ) throw new javax.jms.IllegalStateException("Session Already Closed");
		if( isTransacted) 
			throw new javax.jms.IllegalStateException("Cant recover in a transacted session");
		if (ackedTopics != null)
		{
			ackedTopics.clear();
		}
		if( ackedQueues != null)
		{
			ackedQueues.clear();
		}
		if (unAckedEvents != null)
		{
			unAckedEvents.clear();
		}
		for (MessageConsumerImpl tmpCon:consumers)
		{
			synchronized (tmpCon.onMessageLock)
			{
			// A consumer counts as a queue consumer here when it has no topic channel and is not
			// topic based.
			if( tmpCon.chan == null && !tmpCon.isTopicBased)
				recoverQueue(tmpCon);
			else
				recoverTopic(tmpCon);
			}
		}
	}

	/**
	 * Resets the topic acknowledgement record and the unacked list, then resubscribes each topic
	 * consumer through recoverTopic. Queue consumers are skipped and ackedQueues is left as is.
	 */
	public void recoverTxSession() throws javax.jms.JMSException, javax.jms.IllegalStateException
	{
		if (Constants.trace) Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".recoverTxSession()");
		if( isClosed ) throw new javax.jms.IllegalStateException("Session Already Closed");
		if (ackedTopics != null)
		{
			ackedTopics.clear();
		}
		if (unAckedEvents != null)
		{
			unAckedEvents.clear();
		}
		for (MessageConsumerImpl tmpCon:consumers)
		{
			if( tmpCon.chan == null && !tmpCon.isTopicBased)
				continue;
			else
				recoverTopic(tmpCon);
		}
	}

	/**
	 * Synchronized on the session. Async consumers are resubscribed, and synchronous ones get a
	 * fresh iterator. Obsolete-channel errors are ignored and other failures become JMSExceptions.
	 */
	synchronized public void recoverTopic(MessageConsumerImpl tmpCon) throws javax.jms.JMSException, javax.jms.IllegalStateException
	{
		if (Constants.trace) Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".recoverTopic()");
		try
		{
			if( !tmpCon.synchronous)
			{
				if( tmpCon.chan[0].isSubscribed())
				{
					tmpCon.chan[0].removeSubscriber(tmpCon,true);
				}
				tmpCon.lastEvent = null;
				if( tmpCon.isDurable)
				{
					// A durable async consumer resubscribes by durable name, so the resume point
					// is taken from the durable rather than from lastCommitEid.
					tmpCon.chan[0].addSubscriber(tmpCon,tmpCon.durableName,tmpCon.myMessageSelector, false);
					tmpCon.isSubscribed = true;
				}
				else
				{
					// A non-durable async consumer resumes just after its last committed event.
					// For example, lastCommitEid 41 gives a subscription from event 42.
					tmpCon.chan[0].addSubscriber( tmpCon,tmpCon.myMessageSelector, tmpCon.lastCommitEid+1);
					tmpCon.isSubscribed = true;
				}
			}
			else
			{
				tmpCon.lastEvent = null;
				if( tmpCon.nci != null)
				{
					tmpCon.nci.close();
				}

				if( tmpCon.isDurable)
				{
					// In a transacted session autoAck is always false. Otherwise it is true unless
					// the session uses client acknowledge.
					boolean autoAck = ((isTransacted) ? false : (tmpCon.mySession.getAcknowledgeMode() != Session.CLIENT_ACKNOWLEDGE));
					if( autoAck)
					{
						tmpCon.nci = tmpCon.chan[0].createIterator( tmpCon.durableName, tmpCon.myMessageSelector );
					}
					else if ( tmpCon.durableName.isShared())
					{
						// Shared and serial durables, when not auto-acking, get an iterator
						// bounded by the window size from getAndValidateWindowSize. The choice
						// here follows the durable object's own flags.
						tmpCon.nci = tmpCon.chan[0].createIterator( tmpCon.durableName, tmpCon.myMessageSelector, getAndValidateWindowSize(tmpCon));
					}
					else if ( tmpCon.durableName.isSerial())
					{
						tmpCon.nci = tmpCon.chan[0].createIterator( tmpCon.durableName, tmpCon.myMessageSelector, getAndValidateWindowSize(tmpCon));
					}
					else
					{
						tmpCon.nci = tmpCon.chan[0].createIterator( tmpCon.durableName, tmpCon.myMessageSelector );
					}
				}
				else
				{
					boolean autoAck = ((isTransacted) ? false : (tmpCon.mySession.getAcknowledgeMode() != Session.CLIENT_ACKNOWLEDGE));
					// A non-durable synchronous consumer restarts its iterator just after
					// lastCommitEid, with the same autoAck rule.
					tmpCon.nci = tmpCon.chan[0].createIterator(tmpCon.myMessageSelector, 
							tmpCon.lastCommitEid+1, 
							autoAck );
				}
			}
		}
		catch (javax.jms.JMSException jms)
		{
			throw jms;
		}
		catch (Exception t)
		{
			if( t.getMessage() == null || !(t.getMessage().contains(ChannelHelper.sChannelObsoleteMessage)))
			{
				javax.jms.JMSException ajms = new javax.jms.JMSException(t.toString());
				ajms.initCause(t);
				throw ajms;
			}
			else
			{
				//Tried to subscribe on a topic that has been removed
			}
		}
	}

	/**
	 * This is called when consumer.recover() is called. If the consumer is synchronous
	 * it rolls back any messages delivered since the last commit. If it is async it rolls
	 * back to the last acknowledged event, unless a rollback is already pending, or creates
	 * the async reader if there is none yet.
	 * 
	 * @param tmpCon
	 * @throws javax.jms.JMSException
	 * @throws javax.jms.IllegalStateException
	 */
	synchronized public void recoverQueue(MessageConsumerImpl tmpCon) throws javax.jms.JMSException, javax.jms.IllegalStateException
	{
		if (Constants.trace) Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".recoverQueue()");
		try
		{  
			// Synchronous consumer: roll back messages since the last commit
			if( tmpCon.synchronous)
			{
				
				if (tmpCon.nqstr != null)
				{
					//Rollback any messages delivered since last commit
					if( myackmode == Session.CLIENT_ACKNOWLEDGE || tmpCon.nqstr.hasConsumedEvents())
					{
						tmpCon.nqstr.rollback();
					}
				}
			}
			// Async consumer: roll back to the last acknowledged event if no rollback is pending
			else
			{
				if( tmpCon.nqatr != null )
				{
					// The async reader is rolled back only while lastRollback is -1. The rollback
					// goes to lastAck, which is then recorded. For example, lastAck 17 gives
					// rollback(17) and lastRollback 17, and further recovers do nothing until
					// lastRollback is -1 again.
					if( tmpCon.lastRollback == -1)
					{
						tmpCon.lastRollback = tmpCon.lastAck;
						tmpCon.nqatr.rollback(tmpCon.lastAck);
						if (Constants.debug) Constants.logger.info("Queue " + tmpCon.messageQ.getName() + " Rolled back to " + tmpCon.lastAck);
					}
				}
				else
				{
					//Create the async reader
					tmpCon.nqatr = tmpCon.messageQ.createAsyncTransactionalReader(tmpCon.nqrc);
				}
			}
			// Every branch that completes ends with no pending last event, so a following commit
			// acknowledges nothing old.
			tmpCon.lastEvent = null;
		}
		catch (Exception t)
		{
			javax.jms.JMSException ajms = new javax.jms.JMSException(t.toString());
			ajms.initCause(t);
			throw ajms;
		}
	}

	@Override
	public boolean getTransacted() throws javax.jms.JMSException
	{
		if (Constants.trace) Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".getTransacted()");
		if( isClosed && !isActive) throw new javax.jms.IllegalStateException("Session has been closed");
		return isTransacted;
	}

	@Override
	public Message createMessage() throws javax.jms.JMSException
	{
		if (Constants.trace) Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".createMessage()");
		if( isClosed ) throw new javax.jms.IllegalStateException("Session Already Closed");
		try
		{
			MessageImpl m = new MessageImpl();
			m.setSession(this);
			return m;
		}
		catch ( Exception te)
		{
			javax.jms.JMSException ajms = new javax.jms.JMSException("Session: can't create message ");
			ajms.initCause(te);
			throw ajms;
		}
	}

	@Override
	public ObjectMessage createObjectMessage() throws javax.jms.JMSException
	{
		if (Constants.trace) Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".createObjectMessage()");
		if( isClosed ) throw new javax.jms.IllegalStateException("Session Already Closed");
		try
		{
			ObjectMessageImpl m = new ObjectMessageImpl();
			m.setSession(this);
			return m;
		}
		catch ( Exception te)
		{
			javax.jms.JMSException ajms = new javax.jms.JMSException("Session: can't create objectmessage ");
			ajms.initCause(te);
			throw ajms;
		}
	}

	@Override
	public ObjectMessage createObjectMessage(Serializable o) throws javax.jms.JMSException
	{
		if (Constants.trace) Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".createObjectMessage()");
		if( isClosed ) throw new javax.jms.IllegalStateException("Session Already Closed");
		try
		{
			ObjectMessageImpl m = new ObjectMessageImpl();
			m.setSession(this);
			m.setObject(o);
			return m;
		}
		catch ( Exception te)
		{
			javax.jms.JMSException ajms = new javax.jms.JMSException("Session: can't create objectmessage ");
			ajms.initCause(te);
			throw ajms;
		}
	}

	@Override
	public StreamMessage createStreamMessage() throws javax.jms.JMSException
	{
		if (Constants.trace) Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".createStreamMessage()");
		if( isClosed ) throw new javax.jms.IllegalStateException("Session Already Closed");
		try
		{
			StreamMessageImpl m = new StreamMessageImpl();
			m.setSession(this);
			return m;
		}
		catch ( Exception te)
		{
			javax.jms.JMSException ajms = new javax.jms.JMSException("Session: can't create streammessage ");
			ajms.initCause(te);
			throw ajms;
		}
	}

	@Override
	public TextMessage createTextMessage() throws javax.jms.JMSException
	{
		if (Constants.trace) Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".createTextMessage()");
		if( isClosed ) throw new javax.jms.IllegalStateException("Session Already Closed");
		try
		{
			TextMessageImpl m = new TextMessageImpl();
			m.setSession(this);
			return m;
		}
		catch ( Exception te)
		{
			javax.jms.JMSException ajms = new javax.jms.JMSException("Session: can't create textmessage ");
			ajms.initCause(te);
			throw ajms;
		}
	}

	/**
	 * Not part of the Session interface. It behaves like createTextMessage(String), using the
	 * buffer's current contents.
	 */
	public TextMessage createTextMessage(StringBuffer aString) throws javax.jms.JMSException
	{
		if (Constants.trace) Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".createTextMessage()");
		if( isClosed ) throw new javax.jms.IllegalStateException("Session Already Closed");
		try
		{
			TextMessageImpl m = new TextMessageImpl();
			m.setSession(this);
			m.setText(aString.toString());
			return m;
		}
		catch ( Exception te)
		{
			javax.jms.JMSException ajms = new javax.jms.JMSException("Session: can't create textmessage ");
			ajms.initCause(te);
			throw ajms;
		}
	}

	@Override
	public TextMessage createTextMessage(String aString) throws javax.jms.JMSException
	{
		if (Constants.trace) Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".createTextMessage()");
		if( isClosed ) throw new javax.jms.IllegalStateException("Session Already Closed");
		try
		{
			TextMessageImpl m = new TextMessageImpl();
			m.setText(aString);
			m.setSession(this);
			return m;
		}
		catch ( Exception te)
		{
			javax.jms.JMSException ajms = new javax.jms.JMSException("Session: can't create textmessage ");
			ajms.initCause(te);
			throw ajms;
		}
	}
	/**
	 * Schedules a CleanupTask for transacted sessions
	 * @throws javax.jms.JMSException
	 */
	private void cleanupClosedObjects()	throws javax.jms.JMSException
	{
		// Only transacted sessions schedule the task. It runs once after the nConstants event-wait
		// delay, because CleanupTask.reSchedule returns -1.
		if( !isTransacted ) return;
		fThreadScheduler.getInstance().addTask(new CleanupTask(), nConstants.getEVENTWAIT());
	}
	/**
	 * Creates a MessageProducer with the specified destination
	 */
	@Override
	public MessageProducer createProducer(Destination dest) throws javax.jms.JMSException, InvalidDestinationException
	{
		if (Constants.trace) Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".createProducer()");
		if( isClosed ) throw new javax.jms.IllegalStateException("Session Already Closed");
		if (myCon == null)
		{
			throw new JMSException("Session: Connection not established");
		}
		MessageProducerImpl mpi = null;
		try
		{
            QueueSenderImpl qsi = null;
            if (dest instanceof QueueImpl)
			{
				qsi = new QueueSenderImpl();
				qsi.mySession = this;
				QueueImpl q = (QueueImpl) dest;
				// The destination's cached channel is replaced when it is missing or its session
				// is no longer connected. The name's dots become slashes, so "orders.new" is
				// looked up as "orders/new".
				if (q.chan == null || !q.chan.getSession().isConnected())
				{
					q.chan = myCon.getNSession().findQueue(new nChannelAttributes(q.getQueueName().replace('.', '/'), 0, 0L, 3));
				}
				qsi.messageQ = q.chan;
				qsi.myDest = q;
				qsi.setHelper(q);
				mpi= qsi;
				producers.add( qsi);
			}
				else	if (dest instanceof TopicImpl)
				{
					TopicPublisherImpl tpi = new TopicPublisherImpl();
					tpi.mySession = this;
					TopicImpl tx = (TopicImpl) dest;
					if (tx.chan == null || !tx.chan.getSession().isConnected())
					{
						tx.chan = myCon.getNSession().findChannel(new nChannelAttributes(tx.getTopicName().replace('.', '/'), 0, 0L, 3));
					}
					tpi.myChannel = tx.chan;
					tpi.myDest = tx;
					tpi.setHelper(tx);
					mpi = tpi;
					producers.add( tpi);
				}
				else if (dest == null)
				{
					// An unbound producer gets an empty helpers map. Topic session kinds are
					// tested before queue kinds, and any other session gets a plain
					// MessageProducerImpl.
					if (this instanceof TopicSession || 
							this instanceof XATopicSession)
					{
						TopicPublisherImpl tpi = new TopicPublisherImpl();
						tpi.mySession = this;
						mpi = tpi;
						tpi.helpers = new Long2ObjectOpenAddressingHashMap<>();
						producers.add(tpi);
					}
					else if (this instanceof QueueSession || 
							this instanceof XAQueueSession)
					{
						qsi = new QueueSenderImpl();
						qsi.mySession = this;
						mpi = qsi;
						qsi.helpers = new Long2ObjectOpenAddressingHashMap<>();
						producers.add(qsi);
					}
					else
					{
						mpi = new MessageProducerImpl();
						mpi.mySession = this;
						mpi.helpers = new Long2ObjectOpenAddressingHashMap<>();
						producers.add( mpi);
					}
				}
				else
				{
					nChannelAttributes attr = new nChannelAttributes();
					attr.setName(dest.toString().replace('.', '/'));
					nChannel c;
					try
					{
						// A destination of unknown type is first tried as a topic.
						// nIllegalChannelMode from that lookup sends it down the queue path.
						c = myCon.getNSession().findChannel(attr);
						TopicPublisherImpl tpi = new TopicPublisherImpl();
						tpi.mySession = this;
						TopicImpl tx = new TopicImpl(dest.toString());
						tpi.myChannel = c;
						tpi.myDest = tx;
						tpi.setHelper(tx);
						mpi = tpi;
						producers.add( tpi);
					}
					catch (nIllegalChannelMode mode)
					{
						//We will try queues and see if that works
						qsi = new QueueSenderImpl();
						qsi.mySession = this;
						QueueImpl q = new QueueImpl(dest.toString());
						qsi.messageQ = myCon.getNSession().findQueue(new nChannelAttributes(q.getQueueName().replace('.', '/'), 0, 0L, 3));
						qsi.myDest = q;
						qsi.setHelper(q);
						mpi = qsi;
						producers.add( qsi);
					}
				}
			return	mpi;
		}
		catch ( javax.jms.JMSException aj)
		{
			throw aj;
		}
		catch ( Exception te)
		{
			javax.jms.JMSException ajms = new javax.jms.JMSException(te.toString());
			ajms.initCause(te);
			throw ajms;
		}
	}
	/**
	 * Creates a QueueSender with the specified destination
	 */
	public QueueSender createSender(Queue queue) throws javax.jms.JMSException, InvalidDestinationException
	{
		if (Constants.trace) Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".createSender()");
		// Delegates to createProducer and casts the result to QueueSender.
		return (QueueSender)createProducer(queue);
	}
	/**
	 * Unsubscribes a durable subscriber
	 */
	@Override
	public void unsubscribe(String name) throws javax.jms.JMSException, InvalidDestinationException
	{
		// Removes a durable subscription by name. Queue sessions are rejected, and a null name
		// does nothing. InvalidDestinationException and JMSException pass through; anything else
		// is wrapped as "Unknown exception".
		if (Constants.trace) Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".unsubscribe()");
		if( isClosed ) throw new javax.jms.IllegalStateException("Session Already Closed");
		if (this instanceof QueueSessionImpl)
		{
			throw new javax.jms.IllegalStateException("The session is not Queue based");
		}
		try
		{
			if (name != null)
			{
				removeNamedSub(name);
			}
		}
		catch ( InvalidDestinationException  ivde )
		{
			throw ivde;
		}
		catch ( javax.jms.JMSException aj)
		{
			throw aj;
		}
		catch ( Exception te)
		{
			javax.jms.JMSException ajms = new javax.jms.JMSException("Unknown exception " + te.toString());
			ajms.initCause(te);
			throw ajms;
		}
	}
	/**
	 * Creates a new temporary topic; the channel on the back end
	 * is created with auto delete set
	 */
	public TemporaryTopic createTemporaryTopic() throws javax.jms.JMSException
	{
		// Builds a uniquely named auto-delete channel. Queue sessions are rejected. The channel is
		// looked up first and created only when not found. If creation is refused for security
		// reasons, it is retried with clustering turned off.
		if (Constants.trace) Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".createTemporaryTopic()");
		if( isClosed ) throw new javax.jms.IllegalStateException("Session Already Closed");
		if (this instanceof QueueSessionImpl)
		{
			throw new javax.jms.IllegalStateException("Session is not topic based");
		}
		TemporaryTopicImpl q = null;
		nChannelAttributes attrs  = new nChannelAttributes();
		try
		{
			// The name is sixteen hex digits of the connection id followed by eight of the
			// instance counter. For id 31 and counter 2 the result is
			// "temp/topic000000000000001f00000002".
			String aName = String.format("%016x%08x", myCon.getNSession().getSessionConnectionId(), getInstance());
			q = new TemporaryTopicImpl("temp/topic" + aName);
			q.mySession = this;

			attrs.setName(q.toString().replace('.', '/'));
			attrs.setType(3);
			attrs.setClusterWide(nRuntime.sEnableClustering);
			attrs.getProperties().setPerformAutomaticMaintenance(Constants.enableAutoMaintenance());
			attrs.useJMSEngine(myCon.useJMSEngine);
			attrs.setAutoDelete(true);

			q.chan = myCon.getNSession().findChannel(attrs);
		}
		catch (nChannelNotFoundException e)
		{
			try
			{
				q.chan = myCon.getNSession().createChannel(attrs);
			}
			catch (nSecurityException e1)
			{
				try 
				{
					attrs.setClusterWide(false);
					q.chan = myCon.getNSession().createChannel(attrs);
				}
				catch (Exception tex)
				{
					javax.jms.JMSException jmse =  new javax.jms.JMSException("Session: can't create topic - " + tex);
					jmse.initCause(tex);
					throw jmse;
				}
			}
			catch(Exception aE1)
			{
				javax.jms.JMSException jmse =  new javax.jms.JMSException("Session: can't create topic - " + aE1);
				jmse.initCause(aE1);
				throw jmse;
			}
		}
		catch ( Exception aE)
		{
			javax.jms.JMSException jmse = new javax.jms.JMSException("Session: can't create topic - " + aE);
			jmse.initCause(aE);
			throw jmse;
		}
		return q;
	}
	/**
	 * Creates a new temporary queue; the queue on the back end
	 * is created with auto delete set
	 */
	public TemporaryQueue createTemporaryQueue() throws javax.jms.JMSException
	{
		// Mirrors createTemporaryTopic with a queue: topic sessions are rejected, the same name
		// scheme is used with a "temp/queue" prefix, and the attributes are the same apart from
		// the JMS engine flag, which is not set here.
		if (Constants.trace) Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".createTemporaryQueue()");
		if( isClosed ) throw new javax.jms.IllegalStateException("Session Already Closed");
		if (this instanceof TopicSessionImpl)
		{
			throw new javax.jms.IllegalStateException("Session is not queue based");
		}
		TemporaryQueueImpl q = null;
		nChannelAttributes attrs = new nChannelAttributes();
		try
		{
			String aName = String.format("%016x%08x", myCon.getNSession().getSessionConnectionId(), getInstance());
			q = new TemporaryQueueImpl("temp/queue" + aName);
			q.mySession = this;

			attrs.setName(q.toString().replace('.', '/'));
			attrs.setType(3);
			attrs.setClusterWide(nRuntime.sEnableClustering);
			attrs.getProperties().setPerformAutomaticMaintenance(Constants.enableAutoMaintenance());
			attrs.setAutoDelete(true);
			q.chan = myCon.getNSession().findQueue(attrs);
		}
		catch (nChannelNotFoundException e)
		{
			try
			{
				q.chan = myCon.getNSession().createQueue(attrs);
			}
			catch (nSecurityException e1)
			{
				try
				{
					attrs.setClusterWide(false);
					q.chan = myCon.getNSession().createQueue(attrs);
				}
				catch(Exception aE3)
				{
					javax.jms.JMSException jmse =  new javax.jms.JMSException("Session: can't create queue - " + aE3);
					jmse.initCause(aE3);
					throw jmse;
				}
			}catch(Exception aE2)
			{
				javax.jms.JMSException jmse =  new javax.jms.JMSException("Session: can't create queue - " + aE2);
				jmse.initCause(aE2);
				throw jmse;
			}
		}
		catch (Exception aEx)	
		{
			javax.jms.JMSException jmse =  new javax.jms.JMSException("Session: can't create queue - " + aEx);
			jmse.initCause(aEx);
			throw jmse;
		}
		return q;
	}
	
	/**
	 * Creates a QueueBrowser
	 */
	public QueueBrowser createBrowser(Queue aQueue) throws javax.jms.JMSException, InvalidDestinationException
	{
		if (Constants.trace) Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".createBrowser()");
		// Delegates with a null selector, so the browser sees every message.
		return createBrowser(aQueue,null);
	}
	/**
	 * Creates a durable TopicSubscriber
	 */
	@Override
	public TopicSubscriber createDurableSubscriber(Topic aTopic, String durableName,
			String messageSelector, boolean noLocal) throws javax.jms.JMSException, InvalidDestinationException, InvalidSelectorException
	{
		// Validates and rewrites the selector, resolves or creates the durable under the
		// connection's naming rules and registers it in durons. It then opens an iterator that
		// matches the acknowledge mode. A missing channel becomes InvalidDestinationException.
		if (Constants.trace) Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".createDurableSubscriber()");
		if( isClosed ) throw new javax.jms.IllegalStateException("Session Already Closed");
		if (this instanceof QueueSessionImpl)
		{
			throw new javax.jms.IllegalStateException("Session is not topic based");
		}
		if (myCon == null)
		{
			throw new javax.jms.JMSException("Session: Connection not established");
		}
		// The noLocal flag is stored on the session itself, so each create call overwrites the
		// value left by the previous one.
		this.noLocal = noLocal;
		String filter;
		try
		{
			// The selector is given the no-local clause when requested, parsed to reject invalid
			// syntax, and its first occurrence of the JMS timestamp name is replaced by
			// nrvpub.time. Any throwable here becomes an InvalidSelectorException.
			filter = getNoLocalFilter( this.noLocal, messageSelector);
			if( filter == null)
			{
				//Nothing to do
			}
			else
			{
				String jmsTimeStamp = new String( MessageImpl.JMS_Timestamp);
				int indexOfTimeStamp = filter.indexOf( jmsTimeStamp);
				//Parse the filter to validate it
				new MessageFilter( filter).createFilter();
				// The JMS time stamp is replaced with the publisher time stamp nrvpub.time
				String newFilter;
				if( indexOfTimeStamp != -1)
				{
					newFilter = filter.substring(0, indexOfTimeStamp) + "nrvpub.time"
							+ filter.substring( indexOfTimeStamp + jmsTimeStamp.length());
					filter = newFilter;
				}

			}
		}
		catch (Throwable throwable)
		{
			InvalidSelectorException inSel = new InvalidSelectorException(throwable.toString());
			inSel.initCause(throwable);
			throw inSel;
		}
		try
		{
			nChannel[] tmpChan = getChannel(aTopic.toString());
			TopicSubscriberImpl tmpCon = new TopicSubscriberImpl(this);
			tmpCon.isTopicBased = true;
			tmpCon.chan = tmpChan;
			tmpCon.isDurable = true;
			tmpCon.myMessageSelector = filter;
			tmpCon.isSharedDurable = myCon.getEnableSharedDurable();
			tmpCon.isSerialDurable = myCon.getEnableSerialDurable();
			nDurableManager dm = tmpChan[0].getDurableManager();
			boolean isClusteredChannel = tmpChan[0].getChannelAttributes().isClusterWide();
			//if the clientID was set manually and durableName does not start with clientID then prefer the name clientID##name
			if (myCon.clientIDManuallySet && !durableName.startsWith(myCon.getClientID()+"##"))
			{
				try
				{
					//first try to use cient id for durable creation
					tmpCon.durableName = getAndValidateDurable(myCon.getClientID()+"##"+durableName, dm);
				} catch (nNameDoesNotExistException e)
				{//durable does not exist, we will work with it
					try
					{
						//but first try normal name in case name already exists there
						tmpCon.durableName = getAndValidateDurable(durableName, dm);
					} catch (nNameDoesNotExistException e01)
					{
						//neither exists, create one with new naming style
						tmpCon.durableName = createDurable(myCon.getClientID()+"##"+durableName, dm, isClusteredChannel);
					}
				}
			} else
			{
				try
				{
					//first try to use durable name that was provided
					tmpCon.durableName = getAndValidateDurable(durableName, dm);
				} catch (nNameDoesNotExistException e)
				{
					//durable not found, we create a new one for the provided name
					tmpCon.durableName = createDurable(durableName, dm, isClusteredChannel);
				}
			}
			// Fails with "Duplicate durable name" when another open session already uses this name
			// on the same channel, unless shared or serial durables are enabled.
			addNamedSub( tmpCon.durableName, tmpChan[0] );
			tmpCon.myDest = (TopicImpl) aTopic;
			// Auto acknowledge unless the session is transacted or in client acknowledge mode
			if( ((tmpCon.mySession.isTransacted) ? false : (tmpCon.mySession.myackmode != Session.CLIENT_ACKNOWLEDGE)))
			{
				tmpCon.nci = tmpChan[0].createIterator( tmpCon.durableName, filter);
			}
			// We are transacted or in client Ack
			else
			{
				if( tmpCon.isSharedDurable)
				{
					tmpCon.nci = tmpChan[0].createIterator( tmpCon.durableName, filter, getAndValidateWindowSize(tmpCon));
				}
				else if ( tmpCon.isSerialDurable)
				{
					tmpCon.nci = tmpChan[0].createIterator( tmpCon.durableName, filter, getAndValidateWindowSize(tmpCon));
				}
				else
				{
					tmpCon.nci = tmpChan[0].createIterator( tmpCon.durableName, filter);	
				}
			}

			consumers.add( tmpCon);
			return tmpCon;
		}
		catch (nChannelNotFoundException e)
		{
			throw new InvalidDestinationException(e.getMessage());
		}
		catch ( javax.jms.JMSException aj)
		{
			throw aj;
		}
		catch ( Exception aE)
		{
			javax.jms.JMSException jmse =  new javax.jms.JMSException("Error creating topic subscriber : " + aE);
			jmse.initCause(aE);
			throw jmse;
		}
	}
	
	//if connectionfactory infinite flag is true, we use max window size for the consumer/iterator, for queue based
	//shared durables we use a window size of 0, otherwise use the window size set in connectionfactory
	private int getAndValidateWindowSize(MessageConsumerImpl tmpCon)
	{
		// Uses the connection's windowSize unless the infinite-window flag is set. In that case
		// the result is Integer.MAX_VALUE, or 0 for a consumer that is both shared durable and
		// queue based. For example, windowSize 50 without the flag gives 50.
		int windowSize = tmpCon.mySession.myCon.windowSize;
		if (tmpCon.mySession.myCon.isInfiniteWindow)
		{
			windowSize = Integer.MAX_VALUE;
			// if we are doing queue based shared durable, set window size to 0
			if (tmpCon.isSharedDurable && tmpCon.isQueueBased)
			{
				windowSize = 0;
			}
		}
		return windowSize;
	}

	private nDurable getAndValidateDurable(String durableName, nDurableManager dm)
			throws nChannelNotFoundException, nSessionPausedException,
			nSessionNotConnectedException, nUnexpectedResponseException,
			nSecurityException, nRequestTimedOutException,
			nIllegalArgumentException, nNameDoesNotExistException,
			nNameAlreadyBoundException
	{
		// Callers treat the nNameDoesNotExistException that this lookup throws for an absent name
		// as a signal to create the durable.
		nDurable ret = dm.get(durableName);
		// An existing durable must match the connection's mode. Shared mode needs a shared durable
		// and serial mode a serial one. Otherwise it must be neither shared nor serial and have
		// the same priority flag as the connection. A mismatch throws nNameAlreadyBoundException.
		if (myCon.getEnableSharedDurable())
		{
			if (ret.isShared())
			{
				return ret;
			} else
			{
				throw new nNameAlreadyBoundException("Expect to get shared durable, while unshared durable with same name already exists.");
			}
		}else if (myCon.getEnableSerialDurable())
		{
			if (ret.isSerial())
			{
				return ret;
			} else
			{
				throw new nNameAlreadyBoundException("Expect to get serial durable, while non-serial durable with same name already exists.");
			}
		}else
		{
			if(!ret.isShared())
			{
				if (ret.isSerial())
				{
					throw new nNameAlreadyBoundException("Expect to get non serial durable, while serial durable with same name already exists.");
				}
				if (myCon.getEnableDurablePriority() == ret.isPriorityEnabled())
				{
					return ret;
				} else
				{
					throw new nNameAlreadyBoundException("An unshared durable cannot be created as a durable with different priority flag already exists with that name.");
				}
			} else {
				throw new nNameAlreadyBoundException("Expect to get unshared durable, while shared durable with same name already exists.");
			}
		}
	}

	private nDurable createDurable(String durableName, nDurableManager dm, boolean isClusteredChannel)
			throws nIllegalArgumentException, nChannelNotFoundException,
			nRequestTimedOutException, nSessionPausedException,
			nSessionNotConnectedException, nSecurityException,
			nNameAlreadyBoundException, nUnexpectedResponseException,
			nSelectorParserException
	{
		// The durable type comes from the connection. The durable is always persistent and is
		// clustered exactly when its channel is cluster-wide.
		final nDurableAttributes dml = nDurableAttributes.create(myCon.getDurableType(), durableName);
		dml.setPersistent(true); 
		dml.setClustered(isClusteredChannel);
		return dm.add( dml);
	}
	/**
	 * Creates a durable TopicSubscriber
	 */
	public TopicSubscriber createDurableSubscriber(Topic aTopic, String durableName)
	throws javax.jms.JMSException, InvalidDestinationException
	{
		if (Constants.trace) Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".createDurableSubscriber()");
		// Delegates with no selector and noLocal false.
		return createDurableSubscriber(aTopic,durableName,null,false);
	}

	public TopicPublisher createPublisher(Topic topic) throws javax.jms.JMSException, InvalidDestinationException
	{
		// Delegates to createProducer and casts the result to TopicPublisher.
		return (TopicPublisher)this.createProducer(topic);
	}

	public TopicSubscriber createSubscriber(Topic aTopic) throws javax.jms.JMSException, InvalidDestinationException
	{
		// Delegates to createConsumer and casts the result to TopicSubscriber.
		return (TopicSubscriber)this.createConsumer(aTopic);
	}

	public TopicSubscriber createSubscriber(Topic aTopic, String filter, boolean noLocalSubscriber) throws javax.jms.JMSException, InvalidDestinationException, InvalidSelectorException
	{
		// Delegates to createConsumer and casts the result to TopicSubscriber, passing
		// noLocalSubscriber as createConsumer's noLocal flag.
		return (TopicSubscriber)this.createConsumer(aTopic,filter,noLocalSubscriber);
	}

	/**
	 * Acknowledges and removes all events belonging to a topic from
	 * the unAckedQueueEvents vector. This is because when a message is 
	 * acked it auto acks all preceding messages for a particular topic
	 * @param aE -- The event that has been acked
	 */
	protected synchronized void acknowledgeUnAckedTopicEvents(MessageImpl aE)
	{
		// unAckedEvents holds the newest event at index 0, so entries after the acked event are
		// older.
		int index = unAckedEvents.indexOf(aE);
		int size = unAckedEvents.size();
		// The acked event's channel is recorded first, so older events from that same channel are
		// not acked again below. Channels stay recorded until recover or recoverTxSession clears
		// the list.
		if( ackedTopics.indexOf( aE.evt.getChannelName()) == -1)
		{
			ackedTopics.add(aE.evt.getChannelName());
		}
		// Each older event whose channel is not yet recorded is acked, its consumer's
		// lastCommitEid set to its id, and its channel recorded. At most one older event per
		// channel is acked. An exception is printed and the loop moves on.
		for( int i = index + 1;i<size;i++)
		{
			try
			{
				// If we have not acked any messages with this channel name
				// then ack all messages with this channel name for sessions that are
				// using the same NCI.
				MessageImpl tmpE = (MessageImpl)unAckedEvents.elementAt(i);
				if( !ackedTopics.contains(tmpE.evt.getChannelName()))
				{
					tmpE.evt.ack(myCon.syncTopicAcks);
					
					tmpE.consumer.lastCommitEid = tmpE.evt.getEventID();
					ackedTopics.add( tmpE.evt.getChannelName());
				}
				
			}
			catch (Exception t)
			{
				t.printStackTrace( );
				continue;
			}
		}
		Vector<MessageImpl> tmpList = new Vector<MessageImpl>();
		// Keep only the events received after the acknowledged one
		for( int i = index-1;i>=0;i--)
		{
			tmpList.insertElementAt(unAckedEvents.elementAt(i),0);
		}
		unAckedEvents = tmpList;
	}
	
	@Override
	public javax.jms.Topic createTopic(String name) throws javax.jms.JMSException
	{
		// With autoCreateResource the channel is created or found through createTopicResource.
		// Otherwise the name is looked up unchanged, without dot replacement, and a missing
		// channel leaves the topic without one; createProducer resolves a missing channel later.
		if( isClosed ) throw new javax.jms.IllegalStateException("Session Already Closed");
		if (this instanceof QueueSessionImpl)
		{
			throw new javax.jms.IllegalStateException("Session is not topic based");
		}
		
		if (myCon.autoCreateResource)
		{
			return createTopicResource(name);
		}
		
		TopicImpl topic = new TopicImpl(name);
		topic.mySession = this;
		try
		{
			nChannel c = null;
			nChannelAttributes attr = new nChannelAttributes(name);
			c = myCon.getNSession().findChannel(attr);
			topic.chan = c;
		}
		catch (nChannelNotFoundException nce)
		{
			//The channel does not exist, the topic is returned without one
		}
		catch (Exception t)
		{
			javax.jms.JMSException ex =  new javax.jms.JMSException("Session: can't create queue " +t );
			ex.initCause(t);
			throw ex;
		}

		return topic;
	}
	
	/**
	 * Creates the channel with the connection's capacity and sync settings. Capacity is honoured
	 * when full only for a positive storeCapacity. If it already exists or the server answers
	 * unexpectedly, the existing channel is looked up instead. A security refusal triggers one
	 * non-clustered create attempt, which in turn falls back to a lookup if the channel exists.
	 */
	private Topic createTopicResource(String topicName) throws javax.jms.JMSException
	{
		TopicImpl topic = null;
		nChannelAttributes attr = new nChannelAttributes();
		try
		{
			topic = new TopicImpl(topicName);
			topic.mySession = this;

			attr.setName(topicName.replace('.', '/'));
			attr.setType(3);
			attr.setClusterWide(nRuntime.sEnableClustering);
			attr.getProperties().setPerformAutomaticMaintenance(Constants.enableAutoMaintenance());
			attr.useJMSEngine(myCon.useJMSEngine);
			attr.setMaxEvents(myCon.storeCapacity);
			if (myCon.storeCapacity > 0)
			{
				attr.getProperties().setHonorCapacityWhenFull(true);
			}
			
			// With syncWrites on, every write is synced, using the connection's batch size and
			// batch time.
			if (myCon.syncWrites)
			{
				nStoreProperties props = attr.getProperties();
				props.setSyncOnEachWrite(true);
				props.setSyncMaxBatchSize(myCon.syncBatchSize);
				props.setSyncBatchTime(myCon.syncTime);	
			}

			topic.chan = myCon.getNSession().createChannel(attr);
		}
		catch (nSecurityException e)
		{
			try 
			{
				attr.setClusterWide(false);
				topic.chan = myCon.getNSession().createChannel(attr);
			} catch (nChannelAlreadyExistsException e1)
			{
				try
				{
					topic.chan = myCon.getNSession().findChannel(attr);
				} catch (Exception e2)
				{
					throw new javax.jms.JMSException("Session: can't create topic " +e2.getMessage());
				}
			} catch (Exception e1)
			{
				throw new javax.jms.JMSException("Session: can't create topic " +e.getMessage());
			}	 
		}
		catch ( nChannelAlreadyExistsException e)
		{
			try
			{
				topic.chan = myCon.getNSession().findChannel(attr);
			} catch (Exception e1)
			{
				throw new javax.jms.JMSException("Session: can't create topic " + e1.getMessage());
			}
		} catch (nUnexpectedResponseException e)
		{
			try
			{
				topic.chan = myCon.getNSession().findChannel(attr);
			} catch (Exception e1)
			{
				throw new javax.jms.JMSException("Session: can't create topic " + e1.getMessage());
			}
		}
		catch (Exception ae)
		{	
			javax.jms.JMSException ex =  new javax.jms.JMSException("Session: can't create topic " + ae.getMessage());
			ex.initCause(ae);
			throw ex;	
		}
		return topic;
	}
	@Override
	public Queue createQueue(String name) throws javax.jms.JMSException
	{
		// Same flow as createTopic for queues. Topic sessions are rejected, myRNAME keeps the name
		// as given, and without auto-create a missing queue leaves chan null.
		if( isClosed ) throw new javax.jms.IllegalStateException("Session Already Closed");
		if (this instanceof TopicSessionImpl)
		{
			throw new javax.jms.IllegalStateException("Session is not queue based");
		}
		if (myCon.autoCreateResource)
		{
			return createQueueResource(name);
		}
		
		QueueImpl queue = new QueueImpl(name);
		queue.myRNAME = name;
		queue.mySession = this;
		try
		{
			nQueue c = null;
			nChannelAttributes attr = new nChannelAttributes(name);
			c = myCon.getNSession().findQueue(attr);
			queue.chan = c;
		}
		catch (nChannelNotFoundException e)
		{
			//The queue does not exist, it is returned without a channel
		}
		catch (Exception t)
		{
			javax.jms.JMSException ex =  new javax.jms.JMSException("Session: can't create queue " + t);
			ex.initCause(t);
			throw ex;
		}
		return queue;
	}
	
	/**
	 * Mirrors createTopicResource for queues: the same capacity, sync and fallback rules apply,
	 * but the JMS engine flag is not set.
	 */
	private Queue createQueueResource(String myRNAME) throws javax.jms.JMSException
	{
		QueueImpl queue = null;
		nChannelAttributes attr = new nChannelAttributes();
		try
		{
			attr.setName(myRNAME.replace('.', '/'));
			queue = new QueueImpl(myRNAME);
			queue.myRNAME = myRNAME;
			queue.mySession = this;
			
			attr.setClusterWide(nRuntime.sEnableClustering);
			attr.setType(3);
			attr.getProperties().setPerformAutomaticMaintenance(Constants.enableAutoMaintenance());
			
			attr.setMaxEvents(myCon.storeCapacity);
			if (myCon.storeCapacity > 0)
			{
				attr.getProperties().setHonorCapacityWhenFull(true);
			}
			
			if (myCon.syncWrites)
			{
				nStoreProperties props = attr.getProperties();
				props.setSyncOnEachWrite(true);
				props.setSyncMaxBatchSize(myCon.syncBatchSize);
				props.setSyncBatchTime(myCon.syncTime);
			}
			
			queue.chan = myCon.getNSession().createQueue(attr);
		} catch (nSecurityException e)
		{
			try
			{
				attr.setClusterWide(false);
				queue.chan = myCon.getNSession().createQueue(attr);
			} catch (nChannelAlreadyExistsException e1)
			{
				try
				{
					queue.chan = myCon.getNSession().findQueue(attr);
				} catch (Exception e2)
				{
					throw new javax.jms.JMSException("Session: can't create queue " + e2.getMessage());
				}
			} catch (Exception e1)
			{
				throw new javax.jms.JMSException("Session: can't create queue " + e.getMessage());
			}	 
		}
		catch ( nChannelAlreadyExistsException e)
		{
			try
			{
				queue.chan = myCon.getNSession().findQueue(attr);
			} catch (Exception e1)
			{
				throw new javax.jms.JMSException("Session: can't create queue " + e1.getMessage());
			}
		} catch (nUnexpectedResponseException e)
		{
			try
			{
				queue.chan = myCon.getNSession().findQueue(attr);
			} catch (Exception e1)
			{
				throw new javax.jms.JMSException("Session: can't create queue " + e.getMessage());
			}
		}
		catch (Exception ae)
		{	
			throw new javax.jms.JMSException("Session: can't create queue " + ae.getMessage());
		}
		return queue;
	}

	/**
	 * Creates a MessageConsumer with the destination and filter passed in
	 */
	@Override
	public MessageConsumer createConsumer(Destination aDest, String filter) throws javax.jms.JMSException
	{
		// Delegates with noLocal false.
		return createConsumer(aDest,filter, false);
	}

	/**
	 * Builds the consumer for a topic, a queue or an unknown destination, after applying the
	 * noLocal clause, validating the selector and applying the timestamp rewrite. Every consumer
	 * made here is added to consumers, and queue consumers are also registered with the
	 * connection.
	 */
	public MessageConsumer createConsumer(Destination aDest, String filter, boolean localFlag)
	throws javax.jms.JMSException
	{
		if( isClosed ) throw new javax.jms.IllegalStateException("Session Already Closed");
		if (aDest == null)
		{
			throw new InvalidDestinationException("null Destination");
		}
		if (myCon == null)
		{
			throw new JMSException("Session: Connection not established");
		}
		// Like createDurableSubscriber, this overwrites the session-wide noLocal flag on every
		// call.
		this.noLocal = localFlag;
		String nFilter;
		try
		{
			nFilter = getNoLocalFilter( this.noLocal, filter);
			if( nFilter == null)
			{
				//Nothing to do
			}
			else
			{
				String jmsTimeStamp = new String( MessageImpl.JMS_Timestamp);
				int indexOfTimeStamp = nFilter.indexOf( jmsTimeStamp);
				//Parse the filter to validate it
				new MessageFilter( nFilter).createFilter();
				// The JMS time stamp is replaced with the publisher time stamp nrvpub.time
				String newFilter;
				if( indexOfTimeStamp != -1)
				{
					newFilter = nFilter.substring(0, indexOfTimeStamp) + "nrvpub.time"
							+ nFilter.substring( indexOfTimeStamp + jmsTimeStamp.length());
					nFilter = newFilter;
				}

			}
		}
		catch (Throwable t)
		{
			InvalidSelectorException inSel = new InvalidSelectorException(t.toString());
			inSel.initCause(t);
			throw inSel;
		}
		
		try
		{
			if( aDest instanceof TopicImpl)
			{
				TopicImpl t = (TopicImpl)aDest;
				TopicSubscriberImpl tmpCon = new TopicSubscriberImpl(this);
				tmpCon.isTopicBased = true;
				tmpCon.myMessageSelector = nFilter;
				tmpCon.chan = getChannel(t.toString().replace('.', '/'));

				// Start from the latest event on the channel
				tmpCon.lastCommitEid = tmpCon.chan[0].getLastEID();

				// Auto acknowledge unless transacted or in client Ack
				boolean autoAck = ((isTransacted) ? false : (tmpCon.mySession.getAcknowledgeMode() != Session.CLIENT_ACKNOWLEDGE));
				tmpCon.nci = tmpCon.chan[0].createIterator(
						nFilter,
						tmpCon.lastCommitEid+1,
						autoAck);
				tmpCon.myDest=t;
				consumers.add( tmpCon);
				return tmpCon;
			}
			else if( aDest instanceof QueueImpl)
			{
				QueueImpl t = (QueueImpl) aDest;
				MessageConsumerImpl tmpCon = new QueueReceiverImpl(this);
				nChannelAttributes attrs = new nChannelAttributes();
				attrs.setName(t.getQueueName().replace('.', '/'));
				attrs.setType(3);
				nQueue nq = getQueue(attrs);
				tmpCon.myDest=t;
				// If the connection already has a receiver for this queue, the consumer is
				// multiplexed and messageQ is not set here. Otherwise it is bound to the queue
				// directly.
				if( myCon.hasReceiver( nq ))
				{
					tmpCon.doMultiplexedQueueReceiver();
				}
				else
				{
					tmpCon.messageQ = nq;
				}
				tmpCon.isQueueBased = true;
				tmpCon.myMessageSelector = nFilter;
				// The reader context carries the rewritten selector and the connection's window
				// settings. It is used when a reader is created later, as in recoverQueue.
				tmpCon.nqrc = new nQueueReaderContext();
				tmpCon.nqrc.setSelector(nFilter);
				tmpCon.nqrc.setWindow(myCon.windowSize);
				tmpCon.nqrc.setInfiniteWindow(myCon.isInfiniteWindow);
				consumers.add(tmpCon);
				myCon.addReceiver(tmpCon, tmpCon.messageQ);
				return tmpCon;
			}
			else
			{
				nChannelAttributes attr = new nChannelAttributes();
				attr.setName(aDest.toString().replace('.', '/'));
				try
				{
					// On this path lastCommitEid is not set from getLastEID, so the iterator
					// starts one past lastCommitEid's initial value.
					nChannel[] chan = getChannel(attr.getName());
					TopicImpl t = new TopicImpl(aDest.toString());
					MessageConsumerImpl tmpCon = new TopicSubscriberImpl(this);
					tmpCon.isTopicBased = true;
					tmpCon.myMessageSelector = nFilter;
					tmpCon.chan = chan;
					// Auto acknowledge unless transacted or in client Ack
					boolean autoAck = ((isTransacted) ? false : (tmpCon.mySession.getAcknowledgeMode() != Session.CLIENT_ACKNOWLEDGE));
					tmpCon.nci = tmpCon.chan[0].createIterator(
							nFilter,
							tmpCon.lastCommitEid+1,
							autoAck);
					tmpCon.myDest=t;
					consumers.add( tmpCon);
					return tmpCon;
				}
				catch (nIllegalChannelMode mode)
				{
					//We will try queues and see if that works
					QueueImpl t = new QueueImpl(aDest.toString());
					MessageConsumerImpl tmpCon = new QueueReceiverImpl(this);
					
					nChannelAttributes attrs = new nChannelAttributes();
					attrs.setName(t.getQueueName().replace('.', '/'));
					attrs.setType(3);
					nQueue nq = getQueue(attrs);
					tmpCon.myDest=t;
					if( myCon.hasReceiver( nq ))
					{
						tmpCon.doMultiplexedQueueReceiver();
					}
					else
					{
						tmpCon.messageQ = nq;
					}
					tmpCon.isQueueBased = true;
					tmpCon.myMessageSelector = nFilter;
					tmpCon.nqrc = new nQueueReaderContext();
					tmpCon.nqrc.setSelector(nFilter);
					tmpCon.nqrc.setWindow(myCon.windowSize);
					tmpCon.nqrc.setInfiniteWindow(myCon.isInfiniteWindow);
					consumers.add(tmpCon);
					myCon.addReceiver(tmpCon, tmpCon.messageQ);
					return tmpCon;
				}
			}
		}
		catch (nChannelNotFoundException e)
		{
			throw new InvalidDestinationException(e.getMessage());
		}
		catch ( javax.jms.JMSException aj)
		{
			throw aj;
		}
		catch ( Exception aE)
		{
			javax.jms.JMSException jmse =  new javax.jms.JMSException(aE.toString());
			jmse.initCause(aE);
			throw jmse;
		}
	}
	
	/**
	 * Returns the filter unchanged unless noLocal is requested. Otherwise it excludes messages
	 * whose JMSXAppID equals this connection's client ID, keeping those with no app id. For client
	 * ID "c1" and filter "a>1" the result is "(a>1) AND (JMSXAppID<>'c1' OR JMSXAppID IS NULL)".
	 */
	private String getNoLocalFilter(boolean localNoLocal , String filter) throws javax.jms.JMSException
	{
		if (!localNoLocal)
			return filter;
		
		String noLocalFilter = "JMSXAppID<>'" + myCon.getClientID() +"' OR JMSXAppID IS NULL";
		if (filter == null)
		{
			filter = noLocalFilter;
		} else
		{
			filter = "(" + filter + ") AND (" + noLocalFilter + ")";
		}
		
		return filter;
	}

	/**
	 * Creates a MessageConsumer with the destination passed in
	 */
	public MessageConsumer createConsumer(Destination aDest)
	throws javax.jms.JMSException
	{
		// Delegates with no selector and noLocal false.
		return createConsumer(aDest,null,false);
	}

	/**
	 * Creates a QueueReceiver with the queue and filter passed in
	 */
	public QueueReceiver createReceiver(Queue queue, String messageSelector) throws javax.jms.JMSException,
	InvalidDestinationException, InvalidSelectorException
	{
		// Delegates to createConsumer and casts the result to QueueReceiver.
		return (QueueReceiver)createConsumer(queue,messageSelector);
	}

	/**
	 * Creates a QueueReceiver with the queue passed in
	 */
	public QueueReceiver createReceiver(Queue queue) throws javax.jms.JMSException, InvalidDestinationException
	{
		// Delegates to createConsumer and casts the result to QueueReceiver.
		return (QueueReceiver)createConsumer(queue);
	}

	/**
	 * Returns a queue browser with input queue and filter as passed in
	 */
	public QueueBrowser createBrowser(Queue queue, String messageSelector)
	throws javax.jms.JMSException, InvalidDestinationException,
	InvalidSelectorException
	{
		// The selector gets the same validation and timestamp rewrite as consumers, without the
		// noLocal clause. The queue is looked up by its name without dot replacement. The
		// browser's receiver is not added to consumers, so commit, recover and close do not visit
		// it.
		if( isClosed ) throw new javax.jms.IllegalStateException("Session Already Closed");
		if (this instanceof TopicSessionImpl)
		{
			throw new javax.jms.IllegalStateException("Session is not queue based");
		}
		if( queue == null ) throw new InvalidDestinationException("Null Queue");
		try
		{
			if( messageSelector != null)
			{
				String jmsTimeStamp = new String( MessageImpl.JMS_Timestamp);
				int indexOfTimeStamp = messageSelector.indexOf( jmsTimeStamp);
				//Parse the filter to validate it
				new MessageFilter(messageSelector).createFilter();
				// The JMS time stamp is replaced with the publisher time stamp nrvpub.time
				String newFilter;
				if( indexOfTimeStamp != -1)
				{
					newFilter = messageSelector.substring(0, indexOfTimeStamp) + "nrvpub.time"
							+ messageSelector.substring( indexOfTimeStamp + jmsTimeStamp.length());
					messageSelector = newFilter;
				}
			}
		}
		catch (Throwable t)
		{
			InvalidSelectorException inSel = new InvalidSelectorException(t.toString());
			inSel.initCause(t);
			throw inSel;
		}
		try
		{
			QueueReceiverImpl tmpRec = new QueueReceiverImpl(this);
			tmpRec.messageQ = myCon.getNSession().findQueue(new nChannelAttributes(queue.getQueueName(),0,0L,3));
			tmpRec.myMessageSelector=messageSelector;
			tmpRec.myDest = (QueueImpl) queue;
			QueueBrowserImpl qb = new QueueBrowserImpl();
			qb.myQueueRec = tmpRec;
			qb.messageSelector=messageSelector;
			return qb;
		}
		catch ( javax.jms.JMSException aj)
		{
			throw aj;
		}
		catch ( Exception aE)
		{
			javax.jms.JMSException jmse =  new javax.jms.JMSException(aE.toString());
			jmse.initCause(aE);
			throw jmse;
		}
	}

	@Override
	public int getAcknowledgeMode() throws javax.jms.JMSException
	{
		// A transacted session reports SESSION_TRANSACTED whatever mode was stored.
		if( isClosed ) throw new javax.jms.IllegalStateException("Session Already Closed");
		if (isTransacted) return Session.SESSION_TRANSACTED;
		return myackmode;
	}

	/**
	 * Returns the channel with the param chname
	 * @param chname - Name of the channel
	 * @return - The channel found
	 */
	protected nChannel[] getChannel(String chname) throws Exception
	{

		/*
		 If it ends with a * then they are specifying all channels within a directory
		 */
		if (chname.endsWith("/*"))
		{
			if (!chname.startsWith("/"))
			{
				chname = "/" + chname;
			}

			String tmpInt = chname.substring(0, chname.length()-1);
			nChannelAttributes[] attr = myCon.getNSession().getChannels(tmpInt);
			nChannel[] chans = new nChannel [attr.length];
			for (int i=0; i<chans.length;i++)
			{
				chans[i] = myCon.getNSession().findChannel(attr[i]);
			}
			return chans;
		}
		else
		{
			nChannel[] list = new nChannel[1];
			nChannelAttributes attrs = new nChannelAttributes();
			attrs.setName(chname.replace('.', '/'));
			list[0] = myCon.getNSession().findChannel(attrs);
			return list;
		}
	}

	protected nChannel getChannel(nChannelAttributes attr, nSession ses) throws Exception
	{
		// Looks the channel up on the given nirvana session rather than the connection's.
		nChannel channel = ses.findChannel(attr);
		return channel;
	}

	protected nQueue getQueue(nChannelAttributes attr) throws Exception
	{
		// Looks the queue up on the connection's nirvana session, unlike the overload below, which
		// takes the session explicitly.
		nQueue q = myCon.getNSession().findQueue(attr);
		return q;
	}
	protected nQueue getQueue(nChannelAttributes attr, nSession ses) throws Exception
	{
		nQueue q = ses.findQueue(attr);
		return q;
	}

	/**
	 * Called by consumers when a message is received, we store the event in a vector
	 * so we can call acknowledge on all un-acked messages when acknowledge is called
	 * on a event.
	 *
	 */
	protected synchronized void gotMessage(MessageImpl aE)
	{
		if( myackmode != Session.CLIENT_ACKNOWLEDGE) return;

		if (unAckedEvents == null)
		{
			maxUnAckedSize = myCon.unAckedSize;
			unAckedEvents = new Vector<MessageImpl>(maxUnAckedSize);
		}
		if( unAckedEvents.size() == maxUnAckedSize)
		{
			try
			{
				unAckedEvents.remove( maxUnAckedSize -1 );
			}
			catch (Exception anEx){}
		}
		unAckedEvents.insertElementAt(aE, 0);

	}

	/**
	 * Add a named subscription
	 */
	protected void addNamedSub( nNamedObject obobj, nChannel ch ) throws Exception
	{
		final SessionImpl[] sessionsArray = myCon.getSessionsArray();

		for (SessionImpl tmpS : sessionsArray)
		{
			if( tmpS.isClosed) continue;
			Enumeration<nNamedObject>  subs = tmpS.durons.keys();
			while( subs.hasMoreElements())
			{
				nNamedObject ontmp = (nNamedObject) subs.nextElement();
				// Unless shared or serial durables are enabled, a durable name
				// must be unique per channel across the open sessions
				if( !myCon.getEnableSharedDurable() && !myCon.getEnableSerialDurable())
				{
					nChannel tmpC = (nChannel) tmpS.durons.get(ontmp);
					if( ch.getName().equals(tmpC.getName()) && ontmp.getName().equals( obobj.getName()))
					{
						throw new JMSException("Duplicate durable name : " + obobj + " for channel " + ch.getName());
					}
				}
			}
		}
		if( durons.get(obobj) == null)
		{
			durons.put(obobj,ch);
		}
	}
	/**
	 * Get the channel associated with the named object
	 */
	protected nChannel getNamedSub(String st)
	{
		Enumeration<nNamedObject> e = durons.keys();
		while( e.hasMoreElements())
		{
			nNamedObject ontmp = e.nextElement();
			if( ontmp.getName().equals( st))
			{
				return durons.get(ontmp);
			}
		}
		return null;
	}
	/**
	 * Get the named object with the given name
	 */
	protected nNamedObject getNamedObject(String st)
	{
		Enumeration<nNamedObject> e = durons.keys();
		while( e.hasMoreElements())
		{
			nNamedObject ontmp = e.nextElement();
			if( ontmp.getName().equals( st))
			{
				return ontmp;
			}
		}
		return null;
	}
	/**
	 * Remove a named subscription
	 */
	protected void removeNamedSub( String st ) throws Exception
	{
		if (myCon.clientIDManuallySet && !st.startsWith(myCon.getClientID()+"##"))
		{
			String durableName = myCon.getClientID()+"##"+st;
			try
			{
				removeNamedSubByExactName(durableName);
			} catch (InvalidDestinationException e)
			{
				Constants.logger.warn("Exception while removing durable, will retry with the simple durable name("+st+"), Ex: "+e.getMessage());
				removeNamedSubByExactName(st);
			}
		} else
		{
			removeNamedSubByExactName(st);
		}
	}
	
	/**
	 * durons is searched first and namedObjectMap second. The found channel deletes the named
	 * object, and the name is dropped from both maps. If neither map knows the name,
	 * InvalidDestinationException is thrown with the nUserNotSubscribed code.
	 */
	private void removeNamedSubByExactName( String st ) throws Exception
	{
		nChannel c = null;
		nNamedObject obobj = null;
		Enumeration<nNamedObject> e = durons.keys();
		while( e.hasMoreElements())
		{
			obobj = (nNamedObject) e.nextElement();
			if( obobj.getName().equals( st))
			{
				c = durons.get(obobj);
				break;
			}
			// Resetting on a miss means obobj is non-null after the loop only when a matching key
			// was found.
			obobj = null;
		}
		if( c == null)
		{
			c = namedObjectMap.get(st);
		}

		if( c != null)
		{
			c.delNamedObject( st);
			namedObjectMap.remove(st);
			if( obobj != null)
			{
				durons.remove( obobj);
			}
		}
		else
		{
			throw new InvalidDestinationException("Subscription " + st + " currently not active",nBaseClientException.nUserNotSubscribed);
		}
	}
	/**
	 * Remove all named subscription
	 */
	protected void removeAllNamedSubs() throws Exception
	{
		// Hashtable's keys() Enumeration is not fail-fast, so removing entries during the walk
		// does not throw. An exception from delNamedObject stops the loop with the remaining
		// entries kept.
		Enumeration<nNamedObject> e = durons.keys();
		while( e.hasMoreElements())
		{
			nNamedObject obobj = (nNamedObject) e.nextElement();
			nChannel c = durons.get(obobj);
			c.delNamedObject( obobj.getName());
			durons.remove(obobj);
		}
	}
	/**
	 * Checks whether a named subscription with the given name exists
	 */
	protected boolean containsNamedSub( String st )
	{
		Enumeration<nNamedObject> e = durons.keys();
		while( e.hasMoreElements())
		{
			nNamedObject nob = (nNamedObject) e.nextElement();
			if( nob.getName().equals(st))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Unsets the transaction with the given xid
	 * 
	 * @param xid
	 */
	protected void unsetXid(Object xid) throws JMSException
	{
		if( xid == null) throw new JMSException("xid is null");
		if( xid.equals(currentXATxId))
		{
			currentXATxId  = null;
		}
	}


	/**
	 * Sets the current transaction ID for the session
	 * 
	 * @param xid
	 */
	protected void setCurrentXATxId(Object xid)
	{
		currentXATxId = xid;
	}

	/**
	 * Called by producers when a message is sent, we store the event for later commit
	 */
	protected boolean XASend(MessageImpl msg) throws JMSException
	{
		if( this instanceof XASession)
		{
			if( currentXATxId == null) return false;
			myCon.myResourceMgr.addEvent(currentXATxId, myResource, msg);
			return true;
		}
		return false;
	}
	
	/**
	 * Called by producers when a batch of messages is sent, we store the event for later commit
	 */
	protected boolean XASend(MessageImpl msg[]) throws JMSException
	{
		if( this instanceof XASession)
		{
			if( currentXATxId == null) return false;
			for( int i=0;i<msg.length;i++)
				myCon.myResourceMgr.addEvent(currentXATxId, myResource, msg[i]);
			return true;
		}
		return false;
	}

	/**
	 * Called when a message is received, we store the event for later commit
	 */
	protected boolean XAReceive(MessageImpl msg) throws JMSException
	{
		if( this instanceof XASession)
		{
			if( currentXATxId == null) return false;
			myCon.myResourceMgr.addEvent(currentXATxId, myResource, msg);
			return true;
		}
		return false;
	}

	/**
	 * Acknowledges and removes all events belonging to a queue up to
	 * the current event from the unAckedQueueEvents vector. This is
	 * because when a message is  acked it auto acks all preceding
	 * messages
	 * @param aE -- The event that has been acked
	 */
	protected synchronized void acknowledgeUnAckedQueueEvents(MessageImpl aE)
	{
		if( unAckedEvents == null) return;
		
		int index = unAckedEvents.indexOf(aE);
		int size = unAckedEvents.size();
		// The key is the event's channel name, except for synchronous consumers, which use their
		// queue's name.
		String tmpStr = aE.evt.getChannelName();
		
		if( aE.consumer.synchronous)
			tmpStr = aE.consumer.messageQ.getName();
		
		// The acked event's key is always appended, so the same key can appear more than once in
		// ackedQueues.
		ackedQueues.add( tmpStr);
        
		for( int i = index+1;i<size;i++)
		{
			try
			{
				MessageImpl tmpE = (MessageImpl)unAckedEvents.elementAt(i);
				tmpStr = tmpE.evt.getChannelName();
				if( tmpE.consumer.synchronous)
				{
					tmpStr = tmpE.consumer.messageQ.getName();
				}
				// A synchronous consumer commits through its synchronous reader, and an async one
				// through its transactional reader when present. lastCommitEid is updated and the
				// key recorded in either case. Failures are printed and the loop continues.
				if( !ackedQueues.contains(tmpStr))
				{
					if( tmpE.consumer.synchronous)
						tmpE.consumer.nqstr.commit( tmpE.evt.getEventID());
					else if (tmpE.consumer.nqatr != null)
						tmpE.consumer.nqatr.commit( tmpE.evt.getEventID());
					tmpE.consumer.lastCommitEid = tmpE.evt.getEventID();
					ackedQueues.add( tmpStr);
				}
			}
			catch (Exception t)
			{
				t.printStackTrace( );
			}
		}
		Vector<MessageImpl> tmpList = new Vector<MessageImpl>();
		// Keep only the events received after the acknowledged one
		for( int i = index-1;i>=0;i--)
		{
			tmpList.insertElementAt(unAckedEvents.elementAt(i),0);
		}
		unAckedEvents = tmpList;
	}
}
