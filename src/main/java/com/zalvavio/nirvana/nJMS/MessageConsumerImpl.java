/*
 * Adapts broker events to the JMS MessageConsumer contract for a queue, topic or durable
 * subscription, in one of two modes. In synchronous mode, receive pulls events through a
 * transactional queue reader or a channel iterator. Once setMessageListener installs a listener,
 * events are pushed into go(), which hands them to the listener while holding onMessageLock. Both
 * paths pass events through convertEvent, which builds the matching message class and flags
 * repeats from the myEIDmap history. Acknowledgement state (consumedCount, lastEvent,
 * lastCommitEid) is shared by the receive paths, the inner auto-ack tasks and close, which runs
 * under onMessageLock so that it cannot overlap a delivery that holds the lock.
 */
package com.zalvavio.nirvana.nJMS;

import com.zalvavio.foundation.base.fTimer;
import com.zalvavio.foundation.collections.SortedObject;
import com.zalvavio.foundation.collections.fast.Long2ObjectOpenAddressingHashMap;
import com.zalvavio.foundation.threads.fScheduledTask;
import com.zalvavio.foundation.threads.fThreadScheduler;
import com.zalvavio.foundation.utils.xmlHelper;
import com.zalvavio.nirvana.base.nHeader;
import com.zalvavio.nirvana.client.nChannel;
import com.zalvavio.nirvana.client.nChannelAlreadySubscribedException;
import com.zalvavio.nirvana.client.nChannelAttributes;
import com.zalvavio.nirvana.client.nChannelIterator;
import com.zalvavio.nirvana.client.nChannelNotFoundException;
import com.zalvavio.nirvana.client.nConstants;
import com.zalvavio.nirvana.client.nConsumeEvent;
import com.zalvavio.nirvana.client.nDurable;
import com.zalvavio.nirvana.client.nEventListener;
import com.zalvavio.nirvana.client.nEventProperties;
import com.zalvavio.nirvana.client.nEventPropertiesIterator;
import com.zalvavio.nirvana.client.nIllegalArgumentException;
import com.zalvavio.nirvana.client.nIllegalStateException;
import com.zalvavio.nirvana.client.nQueue;
import com.zalvavio.nirvana.client.nQueueAsyncTransactionReader;
import com.zalvavio.nirvana.client.nQueuePeekContext;
import com.zalvavio.nirvana.client.nQueueReaderContext;
import com.zalvavio.nirvana.client.nQueueSyncTransactionReader;
import com.zalvavio.nirvana.client.nRequestTimedOutException;
import com.zalvavio.nirvana.client.nSelectorParserException;
import com.zalvavio.nirvana.client.nSession;
import com.zalvavio.nirvana.client.nSessionFactory;
import com.zalvavio.nirvana.client.nSessionNotConnectedException;
import com.zalvavio.nirvana.client.nSessionPausedException;
import com.zalvavio.nirvana.client.nUnexpectedResponseException;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Map;
import java.util.Vector;

import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.Session;
import javax.jms.Topic;

public class MessageConsumerImpl implements nEventListener, MessageConsumer  {
	final SessionImpl mySession;
	protected DestinationImpl myDest = null;
	private boolean isBrowser = false;
	/**
	 * Holds converted messages when the consumer acts as a browser with no listener; go() appends
	 * to it and close clears it.
	 */
	private Vector<MessageImpl> events = null;
	private xmlHelper xh = null;
	protected int consumedCount = 0;
	protected volatile boolean closed = false;
	MessageListener myListener = null;
	String myMessageSelector = null;
	nQueue messageQ = null;
	/**
	 * Synchronous transactional reader used by receive on queues; receiveQueueEvent creates it
	 * lazily, and listenToQueue sets it to null when a listener takes over.
	 */
	nQueueSyncTransactionReader nqstr = null;
	/**
	 * Asynchronous transactional reader that feeds queue events to go(); it is also the monitor
	 * held while committing through it or destroying it.
	 */
	nQueueAsyncTransactionReader nqatr = null;
	nQueueReaderContext nqrc = null;
	nQueuePeekContext ctx = null;
	/**
	 * Channels for topic consumption; durable paths use only chan[0]. nci is the iterator
	 * synchronous topic receive reads from; it is closed when a push subscriber is added and
	 * reopened by resetMessageListener.
	 */
	nChannel[] chan = null;
	nChannelIterator nci = null;
	/**
	 * Id of the last event committed or acknowledged, with -1 for none, so subscriptions and
	 * iterators opened at lastCommitEid + 1 start at 0.
	 */
	long lastCommitEid = -1;
	protected boolean isTopicBased = false;
	protected boolean isQueueBased = false;
	protected boolean isDurable = false;
	protected boolean synchronous = true;
	protected boolean isSharedDurable = false;
	protected boolean isSerialDurable = false;
	protected nDurable durableName = null;


	/**
	 * History of seen event ids, keyed by id, that checkRedelivered uses to spot repeats; it is
	 * capped at the connection's redeliveredSize and cleared on close.
	 */
	protected final Long2ObjectOpenAddressingHashMap<myEIDObj> myEIDmap = new Long2ObjectOpenAddressingHashMap<myEIDObj>();

	/**
	 * Entry in myEIDmap holding its event id and how many times that id has been seen, starting at
	 * 1 for the first arrival. Comparisons and hashCode use only the id; hashCode narrows the long
	 * to int, so ids that differ only in their high 32 bits share a hash code.
	 */
	private class myEIDObj implements SortedObject{
		
		protected myEIDObj(long l){
			myeid = l;
		}
		private int deliveryCount = 1;
		private final long myeid;
		public boolean lessThan(long eid){
			if (myeid < eid){
				return true;
			}
			return false;
		}
		public boolean equals(long eid) {
			if (myeid == eid){
				return true;
			}
			return false;
		}
		public boolean lessThan(Object comparable) {
			myEIDObj peo = (myEIDObj) comparable;
			if (myeid < peo.myeid){
				return true;
			}
			return false;

		}

		@Override
		public boolean equals(Object comparable) {
			if (comparable == this){
				return true;
			}

			if (comparable instanceof myEIDObj){
				myEIDObj peo = (myEIDObj) comparable;
				if (myeid == peo.myeid){
					return true;
				}
			}


			return false;

		}
		@Override
		public int hashCode(){
			return (int)(myeid);
		}
		public int getDeliveryCount() {
			return deliveryCount;
		}
		public void setDeliveryCount(final int deliveryCount) {
			this.deliveryCount = deliveryCount;
		}
	}
	/**
	 * Guards delivery in go(), close and listener removal. go() waits on it in 100 ms slices,
	 * which releases it so other threads can enter, and notifies waiters when a delivery ends.
	 */
	protected final Object onMessageLock = new Object();
	protected final Object inAckLock = new Object();
	/**
	 * True while go() is inside a delivery; the finally block of go() clears it on every exit.
	 */
	protected boolean onMsg = false;
	protected boolean inAck = false;
	protected boolean hasListener = false;
	protected boolean isSubscribed = false;
	/**
	 * Most recent event delivered by either path; the auto-ack tasks and ackOutstandingEvents
	 * acknowledge up to it. lastAck starts at -1 for none.
	 */
	protected nConsumeEvent lastEvent = null;
	protected long lastAck = -1;
	protected long lastRollback = -1;

	/**
	 * Sessions opened by createMultiplexedSession for this consumer, guarded by the list's own
	 * monitor and emptied by closeMultiplexedSessions.
	 */
	private final ArrayList<nSession> myMultiplexedSession = new ArrayList<nSession>();
	protected AutoAckTask autoAck = null;
	/**
	 * Delay in fTimer ticks that the auto-ack task uses both as the minimum gap between time-based
	 * acks and as its reschedule interval.
	 */
	private static long MAX_TIME_BEFORE_ACK = 100;

	public MessageConsumerImpl(SessionImpl ses){
		mySession = ses;
	}
	/**
	 * Push-delivery entry point for events from the channel subscription or the asynchronous queue
	 * reader this consumer registers as listener. Events with a negative id, and events that
	 * arrive after close, are dropped before the lock is taken.
	 */
	public void go(nConsumeEvent evt) {
		if (Constants.trace) Constants.logger.info("[TRACE] Calling " + getClass().toString() + ".go()");
		if (evt.getEventID() < 0){
			return;
		}
		if (closed) {
			if (Constants.debug) Constants.logger.info("Closed Consumer " + this + " received eid " + evt.getEventID() + " " + (evt.getProperties() != null? evt.getProperties().toString():"") + " from channel " + evt.getChannelName());
			return;
		}
		if (Constants.debug) Constants.logger.info("Consumer " + this + " received eid " + evt.getEventID() + " " + (evt.getProperties() != null? evt.getProperties().toString():"") + " from channel " + evt.getChannelName());
		try{
			synchronized(onMessageLock){
				onMsg = true;
				// A paused session drops the event; nothing is counted or acknowledged for it.
				if (mySession.myCon.getNSession().isPaused()) {
					onMsg = false;
					if (Constants.debug) Constants.logger.info("Consumer " + this + " received eid " + evt.getEventID() + " " + (evt.getProperties() != null? evt.getProperties().toString():"") + " from channel " + evt.getChannelName() + " Session is Paused!! so ignored!");
					return;
				}
				
				
				// Holds delivery until the connection is started or closing; each 100 ms wait
				// releases onMessageLock so close or listener changes can get in.
				while (!mySession.myCon.isStarted && !mySession.myCon.isClosing){
					try{
					onMessageLock.wait(100);
					}catch(Exception e){
						
					}
				}
				// With the connection started, it also waits until a listener is present, so an
				// event that arrives while the listener is cleared is held until one is set or the
				// connection stops.
				while (mySession.myCon != null && mySession.myCon.isStarted && myListener == null){
					try{
						onMessageLock.wait(100);
					}catch(Exception e){
					}

				}
				// Closing and closed are checked again because either can change while the lock
				// was released during the waits.
				if (mySession.myCon != null && mySession.myCon.isClosing) {
					onMsg = false;
					if (Constants.debug) Constants.logger.info("Consumer " + this + " received eid " + evt.getEventID() + " " + (evt.getProperties() != null? evt.getProperties().toString():"") + " from channel " + evt.getChannelName() + " Session is Closed!! so ignored!");
					return;
				}
				if (closed) {
					onMsg = false;
					if (Constants.debug) Constants.logger.info("Closed Consumer " + this + " received eid " + evt.getEventID() + " " + (evt.getProperties() != null? evt.getProperties().toString():"") + " from channel " + evt.getChannelName());
					return;
				}
				mySession.isActive = true;
				MessageImpl msg = convertEvent(evt);

				// Both branches do the same: keep the event for later acknowledgement and count it
				// toward the auto-ack threshold.
				if (isQueueBased){
					lastEvent = evt;
					consumedCount++;
				} else {
					consumedCount++;

					lastEvent = evt;
				}
				try{

					if (myListener != null){

						// With noLocal set, a message whose header app id equals this connection's
						// client id is not delivered, though it has already been counted above.
						if (mySession.noLocal) {
							if (msg.hdr.getAppId() == null || !msg.hdr.getAppId().equals(mySession.myCon.myClientID)) {
								mySession.gotMessage(msg);
								// Serialises onMessage calls on the same listener object across
								// threads.
								synchronized (myListener) {
									myListener.onMessage(msg);
								}
							}
						}
						else {
							mySession.gotMessage(msg);
							synchronized (myListener) {
								myListener.onMessage(msg);
							if (Constants.debug) Constants.logger.info("Consumer " + this + " delivered eid " + evt.getEventID() + " from channel " + evt.getChannelName());
							}
						}
					} else if (isBrowser) {
						// In browser mode without a listener, the converted message is kept for
						// later reading.
						events.addElement(msg);
					}
					// Outside a transaction and outside ack modes 2 and 0, durable topics and
					// queues acknowledge through the auto-ack task. Other non-transacted cases
					// outside mode 2 only record the id as committed.
					if (!mySession.isTransacted && isDurable && mySession.myackmode != 2 && mySession.myackmode != 0){
						autoAck.receivedEvent();
					} else if (isQueueBased && !mySession.isTransacted && mySession.myackmode != 2 && mySession.myackmode != 0){
						// The queue path acks only when an async reader exists, and holds that
						// reader's lock so the commit cannot interleave with the reader teardown
						// in close or resetMessageListener.
						if (nqatr != null){
							synchronized (nqatr){
								autoAck.receivedEvent();
							}
						}
					} else if (!mySession.isTransacted && mySession.myackmode != 2){
						lastCommitEid = evt.getEventID();
					}
				}catch(Exception e){
					// A failure in the listener or in the ack step is logged, and the event stays
					// counted.
					onMsg = false;
					onMessageLock.notify();
					if (Constants.debug) Constants.logger.info("Consumer " + this + " received eid " + evt.getEventID() + " " + (evt.getProperties() != null? evt.getProperties().toString():"") + " from channel " + evt.getChannelName() + " Failed!");
					Constants.logger.error(e);
				}
				onMsg = false;
				onMessageLock.notifyAll();
			}
		} catch (javax.jms.JMSException e) {
			// convertEvent throws JMSException for events it cannot turn into a message; such
			// events are logged and dropped.
			onMsg = false;
			synchronized(onMessageLock){
				onMessageLock.notifyAll();
			}
			Constants.logger.error(e);
		} catch (Exception e) {
			Constants.logger.error(e);
		}
		finally{
			// Clears onMsg and wakes waiters whichever way the delivery ended.
			onMsg = false;
			synchronized(onMessageLock){
				onMessageLock.notifyAll();
			}
		}
	}


	/**
	 * Idempotent teardown run under onMessageLock, so it cannot run while go() holds the lock. It
	 * returns early without further cleanup when the connection is null or closed. When the
	 * session is paused, it only unregisters the consumer, and only outside a transaction.
	 */
	public void close() throws javax.jms.JMSException {
		if (Constants.trace) Constants.logger.info("[TRACE] Calling " + getClass().getSimpleName() + ".close()");
		synchronized(onMessageLock){
			if (closed){
				return;
			}
			closed = true;
			// Drops the auto-ack task reference; no scheduler cancellation is made here, and go()
			// returns once it sees closed.
			autoAck = null;
			
			try{
				ConnectionImpl con = mySession.myCon;
				nSession nses = con == null ? null : con.getNSession();
				if ((con == null) || (con.isClosed)){
					return;
				}
				
				if (nses != null && nses.isPaused()) {
					if (!mySession.isTransacted) {
						mySession.removeConsumer(this);
					}
					return;
				}

				// Push subscriptions are removed only when a listener is set; the synchronous
				// iterator is closed either way, and errors from that close are ignored.
				if (chan != null){
				
				if (myListener != null){
					for (nChannel ch : chan) {
					if (ch.isSubscribed()){
						ch.removeSubscriber(this, true);
					}
					}
					hasListener = false;
				}
				try{
					nci.close();
				}catch(Exception e){}
				}
			}catch(Exception e){
				javax.jms.JMSException ex = new javax.jms.JMSException(e.toString());
				ex.initCause(e);
				throw ex;
			}
			try{
				// Outside a transaction the sync reader is rolled back, unless the reader is
				// closed or the queue's store object is no longer valid.
				if ((nqstr != null) && (!nqstr.isClosed()) && (!messageQ.isStoreObjectInvalid())){
					if (!mySession.isTransacted) {
						nqstr.rollback();
					}
				}

				// Readers are destroyed here only if resetMessageListener earlier closed them
				// locally. This step, the multiplexed-session cleanup and the unregistering below
				// are skipped for a transacted consumer that has delivered an event.
				if (!mySession.isTransacted || lastEvent == null) {
					if (nqatr != null){
						synchronized(nqatr){
							if (nqatr.isClosedLocally()){
								nQueue.destroyReader(nqatr);
							}
						}
					}
					if (nqstr != null){
						synchronized(nqstr){
							if (nqstr.isClosedLocally()){
								nQueue.destroyReader(nqstr);
							}
						}
					}
				}
			}catch(Exception e){
				javax.jms.JMSException ex = new javax.jms.JMSException(e.toString());
				ex.initCause(e);
				throw ex;
			}


			// A durable consumer acknowledges what it has consumed, then moves its named
			// subscription into namedObjectMap and removes it from the session's durable set.
			if (isDurable) {
				ackOutstandingEvents();

				nChannel savedDurable = mySession.getNamedSub(durableName.getName());
				if (savedDurable != null) {
					mySession.namedObjectMap.put(durableName.getName(), savedDurable);
				}
				mySession.durons.remove(durableName);
			}
			if (!mySession.isTransacted || lastEvent == null) {
				try {
					closeMultiplexedSessions();
				}
				catch (nIllegalArgumentException e) {
					javax.jms.JMSException ex = new javax.jms.JMSException(e.toString());
					ex.initCause(e);
					throw ex;
				}
				finally {
					mySession.removeConsumer(this);
				}
			}

			if (myListener != null){
				resetMessageListener();
			} 

			myEIDmap.clear();

			// Detaches the destination from the session; any destination that is not a Topic is
			// cast to QueueImpl.
			if (myDest instanceof Topic){
				TopicImpl ti = (TopicImpl)myDest;
				ti.mySession = null;
			} else {
				QueueImpl qi = (QueueImpl)myDest;
				qi.mySession = null;
			}
			if (events != null){
				events.clear();
			}
		}
	}


	/**
	 * Opens an extra nSession for this consumer. When multiplexing is on and horizontal
	 * scalability is off, this is a multiplexed session over the connection's own session;
	 * otherwise it is a fresh session opened with the connection's credentials. The local
	 * mySession shadows the field. The new session is threaded, initialised and recorded for
	 * closeMultiplexedSessions; on failure it is closed with errors ignored, and the original
	 * exception is rethrown.
	 */
	protected nSession createMultiplexedSession(ConnectionImpl con) throws Exception {
		nSession mySession = null;
		try {
			if (con.multiplex && (!con.getNSession().getAttributes().isHorizontalScalabilityEnabled())) {
				mySession = nSessionFactory.createMultiplexed(con.getNSession());
			}
			else {
				mySession = nSessionFactory.create(con.createSessionAttributes(), con.getUsername(), con.userPassword);
			}
			mySession.enableThreading();
			mySession.init();
			synchronized(myMultiplexedSession) {
				myMultiplexedSession.add(mySession);
			}
			return mySession;
		}
		catch (Exception e) {
			try { nSessionFactory.close(mySession); } catch (Exception ig) {}
			throw e;
		}
	}

	/**
	 * Closes each recorded session, clears the list even if some closes fail, and then throws the
	 * first nIllegalArgumentException collected; any other exception type leaves the loop at once,
	 * before the clear.
	 */
	protected void closeMultiplexedSessions() throws nIllegalArgumentException {
		synchronized(myMultiplexedSession) {
			if (myMultiplexedSession.size() > 0) {
				ArrayList<Exception> errors = new ArrayList<Exception>();
				for (nSession es : myMultiplexedSession) {
					try {
						nSessionFactory.close(es);
					}
					catch (nIllegalArgumentException e) {
						errors.add(e);
					}
				}
				myMultiplexedSession.clear();
				if (errors.size() > 0) {
					throw (nIllegalArgumentException) errors.get(0);
				}
			}
		}
	}

	/**
	 * Acknowledges up to lastEvent in AUTO_ACKNOWLEDGE mode when the count is non-zero, and in
	 * DUPS_OK_ACKNOWLEDGE mode regardless of the count. For example, consumedCount 3 with
	 * lastEvent id 57 acks 57, sets lastAck and lastCommitEid to 57 and resets the count; failures
	 * are ignored.
	 */
	protected void ackOutstandingEvents() {

		if ((consumedCount != 0 && mySession.myackmode == Session.AUTO_ACKNOWLEDGE) || mySession.myackmode == Session.DUPS_OK_ACKNOWLEDGE) {
			try{
				if (lastEvent != null){
					lastEvent.ack();
					lastAck = lastEvent.getEventID();
					lastCommitEid = lastAck;
					consumedCount = 0;
				}
			}catch(Exception e){}
		}

	}

	public MessageListener getMessageListener() throws javax.jms.JMSException {
		if (Constants.trace) Constants.logger.info("[TRACE] Calling " + getClass().getSimpleName() + ".getMessageListener()");
		return myListener;
	}

	public String getMessageSelector() throws javax.jms.JMSException {
		if (Constants.trace) Constants.logger.info("[TRACE] Calling " + getClass().getSimpleName() + ".getMessageSelector()");
		return myMessageSelector;
	}

	/**
	 * Blocking receive built from timed polls of one sixth of the client's event wait, with a
	 * one-second pause after each empty poll. It returns null once the session, connection or
	 * consumer closes or the underlying session disconnects; an interrupt is swallowed and polling
	 * continues.
	 */
	public Message receive() throws javax.jms.JMSException {
		if (Constants.trace) Constants.logger.info("[TRACE] Calling " + getClass().getSimpleName() + ".receive()");
		Message msg = null;
		while (msg == null){
			ConnectionImpl con = mySession.myCon;
			nSession nses = con == null ? null : con.getNSession();
			if (mySession.isClosed || (con == null) || (con.isClosed) || (nses == null) || !nses.isConnected() || closed){
				break;
			}

			msg = receive(nConstants.getEVENTWAIT()/6);
			if (msg == null){
				try{
					Thread.sleep(1000);
				} catch(InterruptedException ei){


				}
			}

		}
		return msg;
	}


	/**
	 * Precondition for a timed receive. It fails at once if the session or connection is closed or
	 * the session is paused, then polls every 100 ms for the connection to start. The wait counts
	 * sleeps, not clock time: with timeout 250 it sleeps three times (counts 100, 200, 300) and
	 * then gives up. On success it adds the calling thread's name to mySubscriberThreads, which
	 * the receive helpers remove again.
	 */
	private boolean checkState(long timeout){
		nSession nses = mySession.myCon == null ? null : mySession.myCon.getNSession();
		if (mySession.isClosed || (mySession.myCon == null) || (mySession.myCon.isClosed) || (nses != null && nses.isPaused())){
			return false;
		}
		long waitinterval = 100;
		long count = 0;
		while ((mySession.myCon != null) && !mySession.myCon.isStarted && !mySession.myCon.isClosing){
			try{
				Thread.sleep(waitinterval);
			}catch(Exception e){}
			count += waitinterval;
			if (count >= timeout) return false;
		}
		synchronized(mySession){
			mySession.mySubscriberThreads.addElement(Thread.currentThread().getName());
		}

		return true;
	}

	/**
	 * Finishes a synchronous queue pop. A popped event is converted and, in AUTO or DUPS_OK mode
	 * outside a transaction, committed on the sync reader at once; in other modes it is left
	 * uncommitted here.
	 */
	private Message processQueueAcknowledgement(nConsumeEvent evt, long timeout, long stTime) throws Exception {
		if (evt != null){
			if (Constants.debug) Constants.logger.info("Consumed event " + evt.getEventID() + " " + (evt.getProperties() != null?evt.getProperties().getInt("messageNo"):""));
			mySession.isActive = true;
			MessageImpl msg = convertEvent(evt);
			try{
			msg.setJMSDestination(myDest);
			}catch(Exception e){}
			if ((mySession.myackmode == Session.AUTO_ACKNOWLEDGE || mySession.myackmode == Session.DUPS_OK_ACKNOWLEDGE) && !mySession.isTransacted){
				nqstr.commit(evt.getEventID());
			}
			
			mySession.gotMessage(msg);

			lastEvent = evt;
			return msg;
		} else {
			// With no event, the time left is timeout minus elapsed ticks; for example, timeout
			// 5000 started at tick 1000 and now at 1800 leaves 4200. If the session is paused, it
			// waits in 100 ms steps for up to that long and, if the session has resumed, rolls the
			// sync reader back; null is returned either way.
			long ticks = fTimer.getTicks();
			long timeWaited = ticks - stTime;
			long maxWait = timeout - timeWaited;
			if (Constants.debug) Constants.logger.info("The consumed event is null. Waiting maxWait = " + maxWait + " timeWaited = " + timeWaited);
			if (mySession == null || mySession.isClosed || (mySession.myCon == null) || (mySession.myCon.isClosed)){
				return null;
			}

			if (mySession.myCon.getNSession() != null && mySession.myCon.getNSession().isPaused()){
				long count = 0;
				while (mySession.myCon.getNSession().isPaused() && count < maxWait){
					try{
						Thread.sleep(100);
						count += 100;
					}catch(Exception e){}
				}
				if (Constants.debug) Constants.logger.info("Waiting has exceeded maxWait and the nSession.isPaused = " + mySession.myCon.getNSession().isPaused());
				if (!mySession.myCon.getNSession().isPaused()){
					nqstr.rollback();
				}
			}
		}

		return null;
	}

	/**
	 * Pops one event from the synchronous transactional reader, creating the reader on first use
	 * or after it has closed, and applies the selector if one is set. A disconnected session is
	 * waited out for the rest of the timeout, while a paused one returns at once; both give null.
	 */
	private Message receiveQueueEvent(long timeout, long stTime) throws Exception {
		if (nqstr == null || nqstr.isClosed()){
			this.nqstr = this.messageQ.createTransactionalReader(this.nqrc);
		}

		nConsumeEvent evt = null;
		try{
			if (myMessageSelector != null){
				evt = nqstr.pop(timeout, myMessageSelector);
			} else {
				evt = nqstr.pop(timeout);
			}
			if (Constants.trace) {
				StringBuilder sb = new StringBuilder();
				sb.append("The received queue event is ");
				if (evt != null) {
					sb.append(evt);
					sb.append(" with eventId = ");
					sb.append(evt.getEventID());
				}
				else {
					sb.append("null");
				}
				Constants.logger.info(sb.toString());				
			}
			// Events with a negative id are not delivered, matching go().
			if (evt !=null && evt.getEventID() < 0){
				return null;
			}
		}catch(nSessionNotConnectedException enic){
			Constants.logger.warn(enic);
			try{
				// A negative remaining time makes sleep throw, and the empty catch absorbs that.
				Thread.sleep(timeout - (fTimer.getTicks() - stTime));
			}catch(Exception e){}
			if (mySession != null){
				mySession.mySubscriberThreads.removeElement(Thread.currentThread().getName());
			}
			return null;
		}catch(nSessionPausedException enic){
			Constants.logger.warn(enic);
			if (mySession != null){
				mySession.mySubscriberThreads.removeElement(Thread.currentThread().getName());
			}
			return null;
		}
		if (mySession != null){
			mySession.mySubscriberThreads.removeElement(Thread.currentThread().getName());
		}
		return processQueueAcknowledgement(evt,timeout,stTime);
	}

	/**
	 * Finishes a synchronous topic read. In a transaction it bumps the session's consumer count. A
	 * durable consumer outside a transaction and outside modes 2 and 0 acks the event at once and
	 * logs disconnect or pause failures; a non-durable AUTO or DUPS_OK consumer only records the
	 * id. The recorded id is where a later iterator or subscription starts.
	 */
	private Message processTopicAcknowledgement(nConsumeEvent evt, long timeout, long stTime) throws Exception {
		if (evt != null){
			if (Constants.debug) Constants.logger.info("Process topic ack - Consumed event " + evt.getEventID() + " " + (evt.getProperties() != null?evt.getProperties().getInt("messageNo"):""));
			if (mySession.isTransacted) {
				mySession.consumerCount++;
			}

			if (!mySession.isTransacted && isDurable && mySession.myackmode != 2 && mySession.myackmode != 0){
				try{
					evt.ack();
				} catch(nSessionNotConnectedException e){
					Constants.logger.warn(e);
				} catch (nSessionPausedException e){
					Constants.logger.warn(e);
				}
				lastCommitEid = evt.getEventID();
			} else if (!isDurable && (mySession.myackmode == Session.AUTO_ACKNOWLEDGE || mySession.myackmode == Session.DUPS_OK_ACKNOWLEDGE) && !mySession.isTransacted){
				lastCommitEid = evt.getEventID();
			}
			MessageImpl msg = convertEvent(evt);
			try{
			msg.setJMSDestination(myDest);
			}catch(Exception e){}

			// With noLocal set, an event published under this connection's client id is dropped
			// and null is returned, after any ack above has already happened.
			if (!mySession.noLocal) {
				mySession.gotMessage(msg);
				lastEvent = evt;
				return msg;
			}
			else {
				if (msg.hdr.getAppId() == null || !msg.hdr.getAppId().equals(mySession.myCon.myClientID)) {
					mySession.gotMessage(msg);
					lastEvent = evt;
					return msg;
				}
			}
		} else {
			// No event: if the session is paused, it waits in 100 ms steps for the time left or
			// until the consumer closes, then returns null.
			long timeWaited = fTimer.getTicks() - stTime;
			long maxWait = timeout - timeWaited;
			SessionImpl ses = mySession;
			if (closed || ((ses == null) || (ses.isClosed))){
				return null;
			}
			ConnectionImpl con = ses.myCon;
			if ((con != null) && !con.isClosed){

				nSession nsess = con.getNSession();

				if ((nsess != null) && nsess.isPaused()){

					long count = 0;
					while (closed == false && nsess != null && (nsess.isPaused()) && count < maxWait){
						try{
							Thread.sleep(100);
							count += 100;
						}catch(Exception e){}
					}
				}
			}
		}
		return null;
	}
	/**
	 * Reads one event from the channel iterator and maps failures. A pause, a request timeout, or
	 * an unexpected response with any other cause yields null. A disconnect sleeps out the
	 * remaining time and rethrows only if the session is still down. A missing channel is
	 * rethrown, an unexpected response caused by an illegal state rethrows that cause, and a bad
	 * selector is logged and gives null.
	 */
	private Message receiveTopicEvent(long timeout, long stTime) throws Exception {
		nConsumeEvent evt = null;
		try {
			evt = nci.getNext(timeout);
			if (Constants.trace) {
				StringBuilder sb = new StringBuilder();
				sb.append("nChannelIterator.getNext event is ");
				if (evt != null) {
					sb.append(evt);
					sb.append(" with eventId = ");
					sb.append(evt.getEventID());
				}
				else {
					sb.append("null");
				}
				Constants.logger.info(sb.toString());				
			}
			if (evt != null && evt.getEventID() < 0){
				return null;
			}
		} catch (nSessionPausedException e){

		}catch(nSessionNotConnectedException e){
			if (!closed){
				try{
					Thread.sleep(timeout - (fTimer.getTicks() - stTime));
				}catch(Exception ex){}
			}
			nSession n = null;
			if (!closed && mySession != null && mySession.myCon != null) {
				n = mySession.myCon.getNSession();
			}
			if ((n == null) || (!n.isConnected())){
				throw e;
			}

		}catch(nChannelNotFoundException e){
			if (mySession != null){
				mySession.mySubscriberThreads.removeElement(Thread.currentThread().getName());
			}
			throw e;
		}
		catch(nRequestTimedOutException e) {}
		catch(nUnexpectedResponseException e) {
			if (e.getCause() instanceof nIllegalStateException) {
				throw (nIllegalStateException)e.getCause();
			}
		}
		catch (nSelectorParserException e) {
			Constants.logger.warn(e);
			if (mySession != null){
				mySession.mySubscriberThreads.removeElement(Thread.currentThread().getName());
			}
			return null;
		}
		if (mySession != null){
			mySession.mySubscriberThreads.removeElement(Thread.currentThread().getName());
		}
		return processTopicAcknowledgement(evt, timeout, stTime);
	}

	/**
	 * Timed receive. A timeout of 0 delegates to the blocking receive(). After checkState, it
	 * dispatches by consumer kind; a consumer that is neither queue nor topic based gets null.
	 */
	public Message receive(long timeout) throws javax.jms.JMSException {
		if (Constants.trace) Constants.logger.info("[TRACE] Calling " + getClass().getSimpleName() + ".receive(" + timeout + ")");
		if (timeout == 0){
			return receive();
		}
		if (closed) throw new javax.jms.IllegalStateException("Consumer already closed");
		if (!checkState(timeout)) {
			return null;
		}
		try {
			long ticks = fTimer.getTicks();
			if (isQueueBased){
				return receiveQueueEvent(timeout, ticks);
			} else if (isTopicBased){
				return receiveTopicEvent(timeout, ticks);
			}
		} catch (Exception e) {
			// While the session, connection and consumer are all open and connected, disconnect
			// and timeout errors give null, and any other error surfaces as a JMSException with
			// its cause attached. Once any of them is closed or disconnected, errors are swallowed
			// and null is returned.
			Constants.logger.warn(e);
			SessionImpl ses = mySession;
			if (ses == null) {
				return null;
			}
			mySession.mySubscriberThreads.removeElement(Thread.currentThread().getName());
			ConnectionImpl con = mySession.myCon;
			nSession ns = con == null ? null : con.getNSession();
			if (!ses.isClosed && (con != null) && (!con.isClosed) && (ns != null) && ns.isConnected() && !closed) {
				if ((e instanceof nSessionNotConnectedException) || (e instanceof nRequestTimedOutException)) {
					return null;
				}
				else {
					if (e instanceof javax.jms.JMSException) {
						throw (javax.jms.JMSException)e;
					} else {
						javax.jms.JMSException ex = new javax.jms.JMSException("Error while receiving message - " + e);
						ex.initCause(e);
						throw ex;
					}
					
				}
			}



		}
		return null;
	}

	public Message receiveNoWait() throws javax.jms.JMSException {
		if (Constants.trace) Constants.logger.info("[TRACE] Calling " + getClass().getSimpleName() + ".receiveNoWait()");
		// Uses a timeout of 1 because receive(0) would block.
		return receive(1);
	}


	/**
	 * Marks the consumer as a browser and wraps the queue, selector and sync reader in an
	 * enumeration.
	 */
	protected Enumeration addBrowser() throws Exception {
		isBrowser = true;
		return new nQueueEnumeration(this.messageQ, this.myMessageSelector, this.nqstr, this);
	}

	/**
	 * A null listener is removed under onMessageLock, which is allowed even after close. Replacing
	 * an existing listener only swaps the reference and keeps the current subscription. The first
	 * listener switches the consumer to asynchronous mode, creates the auto-ack task for durable
	 * topics or queues in AUTO or DUPS_OK outside a transaction, and then subscribes.
	 */
	public void setMessageListener(MessageListener list)
	throws javax.jms.JMSException {
		if (Constants.trace) Constants.logger.info("[TRACE] Calling " + getClass().getSimpleName() + ".setMessageListener()");
		if (list != null && closed) throw new javax.jms.IllegalStateException("Consumer already closed");
		if (list == null){
			synchronized(onMessageLock){
				resetMessageListener();
			}
			return;
		}
		if (myListener != null){
			myListener = list;
			hasListener = true;
			return;
		}
		synchronous = false;
		myListener = list;
		hasListener = true;
		if (isTopicBased){

			if (isDurable && (mySession.myackmode == Session.AUTO_ACKNOWLEDGE || mySession.myackmode == Session.DUPS_OK_ACKNOWLEDGE) && !mySession.isTransacted) {
				autoAck = new DurableAutoAckTask();
			}

			subscribeToTopic();
		}
		if (isQueueBased){
			if ((mySession.myackmode == Session.AUTO_ACKNOWLEDGE || mySession.myackmode == Session.DUPS_OK_ACKNOWLEDGE) && !mySession.isTransacted){
				autoAck = new AutoAckTask();
			}
			if (Constants.debug) Constants.logger.info("Listening to queue : " + this.messageQ.getName() + " last ack " + lastAck);
			listenToQueue();
		}
	}
	/**
	 * Acts only once the connection is started. A durable consumer closes the sync iterator first
	 * and attaches to chan[0] under its durable name. Other consumers subscribe on every channel
	 * starting just after lastCommitEid, so with lastCommitEid 41 delivery starts at event 42, and
	 * then close the iterator.
	 */
	private void subscribeToTopic() throws javax.jms.JMSException{
		if (mySession.myCon.isStarted) {
			boolean ok = false;
			int exceptions = 0;
			while ((!isSubscribed ) && (ok == false)){
				try{
					// Serialise with pause/resume of the underlying session while subscribing
					synchronized (mySession.myCon.getNSession())
					{
						if (isDurable){
							nci.close();
							this.chan[0].addSubscriber(this, durableName, myMessageSelector, false);						
						} else {
							for (nChannel ch : chan) {
								ch.addSubscriber(this, myMessageSelector, lastCommitEid + 1);
							}
							nci.close();
						}
					}
					// Registers with the session only once, so resubscribing does not add
					// duplicates.
					if (!mySession.consumers.contains(this)) {
						mySession.consumers.add(this);
					}
					ok = true;
					isSubscribed = true;
				}catch(nChannelAlreadySubscribedException enase){
					exceptions++;
					ok=true;
					try {
						if (mySession.myCon.multiplex) {
							doMultiplexedTopicConsumer();
						}
						else {
							// Only multiplexed connections can recover by subscribing on a separate session
							throw enase;
						}
					}
					catch (Exception e) {
						javax.jms.JMSException ex = new javax.jms.JMSException("Unexpected exception from multiplexed session on channel " + chan[0].getName() + " Exception " + e.toString());
						ex.initCause(e);
						throw ex;
					}
				}catch(Exception e){
					javax.jms.JMSException ex = new javax.jms.JMSException(e.toString());
					ex.initCause(e);
					throw ex;
				}
			}

		}
	}
	
	/**
	 * Subscribes through a new session. The channel name is the destination string with dots
	 * turned into slashes, so a.b.c becomes a/b/c. chan is replaced by that single channel, and a
	 * durable consumer re-fetches its durable by name from the new channel's manager before
	 * attaching.
	 */
	protected void doMultiplexedTopicConsumer() throws Exception {
		nSession mSession = createMultiplexedSession(mySession.myCon);
		nChannelAttributes cAttr = new nChannelAttributes();
		cAttr.setName(myDest.toString().replace('.', '/'));
		cAttr.setType(3);
		chan = new nChannel[1];
		chan[0] = mySession.getChannel(cAttr, mSession);
		synchronized(mSession){
			if (isDurable){
				nci.close();
				durableName = chan[0].getDurableManager().get(durableName.getName());
				chan[0].addSubscriber(this, durableName, myMessageSelector, false);
			} else {
				chan[0].addSubscriber(this, myMessageSelector, lastCommitEid + 1);
				nci.close();
			}
		}
	}

	/**
	 * Starts push delivery from a queue once the connection is started. The reader context takes
	 * the connection's window settings, this consumer as listener, and the selector. The sync
	 * reader reference is dropped, and a new async reader is made only if none exists or the old
	 * one was closed locally. An nIllegalArgumentException falls back to a multiplexed session,
	 * which ends the loop either way.
	 */
	protected void listenToQueue() throws javax.jms.JMSException{
		if (mySession.myCon.isStarted) {
			boolean ok = false;
			int exceptions = 0;
			while ((!isSubscribed) && (ok == false) && (exceptions <= 1)){
				try{
					if (nqrc == null) {
						nqrc = new nQueueReaderContext();
					}
					nqrc.setWindow(mySession.myCon.windowSize); 
					nqrc.setInfiniteWindow(mySession.myCon.isInfiniteWindow);
					nqrc.setListener(this);
					if (myMessageSelector != null)
						nqrc.setSelector(myMessageSelector);
					nqstr = null;
					if (nqatr == null || nqatr.isClosedLocally()){
						synchronized(onMessageLock){
						nqatr = messageQ.createAsyncTransactionalReader(nqrc);
						isSubscribed = true;
						}
					}
					ok = true;
				} catch(nIllegalArgumentException iae){
					exceptions++;
					try{
						doMultiplexedQueueConsumer();
						ok = true;
					} catch(Exception e){
						javax.jms.JMSException ex = new javax.jms.JMSException("Unexpected exception from multiplexed session on channel " + chan[0].getName() + " Exception " + e.toString());
						ex.initCause(e);
						throw ex;
					}
				}catch(Exception e){
					javax.jms.JMSException ex = new javax.jms.JMSException(e.toString());
					ex.initCause(e);
					throw ex;
				}
			}
		}
	}

/**
 * Re-binds messageQ to the same queue name on a new session and opens the async reader there under
 * onMessageLock, as listenToQueue does.
 */
private void doMultiplexedQueueConsumer() throws Exception {
	nSession mSession = createMultiplexedSession(mySession.myCon);
	nChannelAttributes cAttr = new nChannelAttributes();
	cAttr.setName(myDest.toString().replace('.', '/'));
	messageQ = mySession.getQueue(cAttr, mSession);
	synchronized(onMessageLock){
	nqatr = messageQ.createAsyncTransactionalReader(nqrc);
	}
}

/**
 * Same re-binding for synchronous use; no reader is opened here, and receiveQueueEvent creates one
 * on its first pop.
 */
protected void doMultiplexedQueueReceiver() throws Exception {
	nSession mSession = createMultiplexedSession(mySession.myCon);
	nChannelAttributes cAttr = new nChannelAttributes();
	cAttr.setName(myDest.toString().replace('.', '/'));
	messageQ = mySession.getQueue(cAttr, mSession);
}

/**
 * Detaches push delivery and restores a synchronous path; both callers hold onMessageLock. Topic
 * subscriptions are removed if a listener was active. For a queue reader with consumed events, a
 * non-transacted AUTO or DUPS_OK session commits pending events and destroys the reader fully;
 * other sessions destroy it only locally and keep it, leaving close to finish it. A reader with
 * nothing consumed is destroyed fully. Errors are logged, not thrown.
 */
protected void resetMessageListener() throws javax.jms.JMSException {
	myListener = null;
	try{
		if (this.chan != null && this.hasListener){
			for (nChannel ch : this.chan) {
			if (ch.isSubscribed()){
				ch.removeSubscriber(this, true);
			}
			}
			isSubscribed = false;
		}
		if (messageQ != null){

			if (!synchronous){
				if (nqatr != null){
					synchronized(nqatr){
						if (nqatr.hasConsumedEvents()){
							boolean remotewait = true;
							if (!mySession.isTransacted
									&& (mySession.getAcknowledgeMode() == Session.AUTO_ACKNOWLEDGE || mySession.getAcknowledgeMode() == Session.DUPS_OK_ACKNOWLEDGE)) {
								if (consumedCount != 0) {
									nqatr.commit();
									consumedCount = 0;
									if (lastEvent != null) {
										lastCommitEid = lastEvent.getEventID();
										lastAck = lastCommitEid;
									}
									consumedCount = 0;
								}
								remotewait = false;

							}
							if (remotewait) {
								if (Constants.debug) Constants.logger.info("Setting message listener to null : " + this.messageQ.getName() + " last ack " + lastAck);
								nQueue.destroyReaderLocally(nqatr);
							}
							else {
								nQueue.destroyReader(nqatr);
								nqatr = null;
							}
						} else {
							nQueue.destroyReader(nqatr);
							nqatr= null;
						}
					}
				}
			} else {
				if (nqstr != null){
					synchronized(nqstr){
						if (nqstr.hasConsumedEvents()){
							nQueue.destroyReaderLocally(nqstr);
						} else {
							nQueue.destroyReader(nqstr);
							nqstr= null;

						}
					}
				}
			}
		}
		else if (!closed) {
			// For a topic consumer that is not closed, reopens the sync iterator from just after
			// lastCommitEid; it is transactional when the session is transacted and not
			// CLIENT_ACKNOWLEDGE.
			boolean tx = false;
			if (mySession.isTransacted && mySession.getAcknowledgeMode() != Session.CLIENT_ACKNOWLEDGE) {
				tx = true;
			}
			if (nci != null) {
				nci.close();
			}
			nci = this.chan[0].createIterator(myMessageSelector, lastCommitEid + 1, tx);
		}
		isSubscribed = false;
	}catch(Exception e){
		Constants.logger.error(e);
	}
}

/**
 * An event counts as a JMS message when its properties carry JMSMsgType.
 */
private boolean isJMSMsg(nEventProperties ep){
	return ep.containsKey("JMSMsgType");
}


/**
 * Builds a read-only received message from an event. The type comes from the header, else from the
 * JMSMsgType property, else it is -1. An event with neither content nor a DOM yields no message
 * and therefore a JMSException. The message is then tied to this consumer, session and event,
 * checked for redelivery, and given its properties, expiration and delivery mode.
 */
protected MessageImpl convertEvent(nConsumeEvent evt) throws javax.jms.JMSException {
	MessageImpl msg = null;
	byte[] content = evt.getEventData();
	nHeader hdr = evt.getHeader();
	nEventProperties ep = evt.getProperties();
	byte type = -1;
	if (hdr != null){
		type = hdr.getMessageType();
	} else {
		if (ep != null && isJMSMsg(ep)){
			type = ep.getByte("JMSMsgType");
		}
	}
	if ((content != null) || (evt.isDom())){
		// Types 0 to 5 select the matching message class; any other value goes to the default
		// handling.
		switch(type){

		case 0:
			msg = new MessageImpl(ep);
			msg.hdr = new Header(hdr, this);
			break;
		case 1:
			msg = new MapMessageImpl(ep);
			msg.hdr = new Header(hdr, this);
			break;
		case 2:
			msg = new BytesMessageImpl(ep);
			msg.hdr = new Header(hdr, this);
			break;
		case 3:
			msg = new ObjectMessageImpl(ep);
			msg.hdr = new Header(hdr, this);
			break;
		case 4:
			msg = new StreamMessageImpl(ep);
			msg.hdr = new Header(hdr, this);
			break;
		case 5:
			msg = new TextMessageImpl(ep);
			msg.hdr = new Header(hdr, this);
			break;
		default:
			// An end-of-channel marker with no properties and no data leaves msg null, which ends
			// in the exception below.
			if (evt.isEndOfChannel() && ep == null && evt.getEventData() == null) break;
			if (evt.isDom()){ //DOM was sent.
				if (evt.getDocument() != null) {
					// The DOM becomes a text message holding the encoded XML; the helper is
					// created once and then reused with each new document.
					if (xh == null) {
						xh = new xmlHelper(evt.getDocument());
					}
					else {
						xh.setDoc(evt.getDocument());
					}
					byte[] encodedDOM = xh.encode();
					String xmlS = new String(encodedDOM);

					msg = new TextMessageImpl(ep);
					msg.hdr = new Header(hdr, this);
					((TextMessageImpl)msg).setText(xmlS);
				}
			} else {
				// Any other event becomes a bytes message; a failure here is printed and leaves
				// msg null.
				try {
					msg = handleUnknownMessage(evt, hdr, ep);
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		}
	}
	if (msg == null){
		throw new javax.jms.JMSException("An event which could not be converted to a JMS message has been received.");
	}
	msg.readOnly = true;
	msg.readOnlyProperties = true;
	msg.isConsumed = true;
	msg.consumer = this;
	msg.evt = evt;
	msg.setBuffer(content);
	if (msg.mySession == null){
		msg.mySession = mySession;
	}
	this.checkRedelivered(evt, msg);

	msg.hdr.setProperties(ep);
	// The TTL is copied into the expiration only when it is negative.
	if (evt.getTTL() < 0) {
		msg.setJMSExpiration(evt.getTTL());
	}
	// Without a header, the delivery mode follows the event's persistence flag.
	if (hdr == null) {
		if (evt.isPersistant()) {
			msg.setJMSDeliveryMode(Message.DEFAULT_DELIVERY_MODE);
		} else {
			msg.setJMSDeliveryMode(DeliveryMode.NON_PERSISTENT);
		}
	}else {
		msg.setJMSDeliveryMode(hdr.getDeliveryMode());
	}
	// Text messages are initialised after the buffer and header are set.
	if (msg instanceof TextMessageImpl){
		msg.init();
	}

	return msg;
}


/**
 * Wraps an event of unknown type as a bytes message of type 2. It copies each property whose value
 * is a boxed int, long, boolean, short, float, double or byte, or a String, and skips any other
 * value. The message id is the event id as a string, and the timestamp comes from the nrvpub.time
 * property; failures in setting these are ignored.
 */
private  MessageImpl handleUnknownMessage(nConsumeEvent evt, nHeader hdr, nEventProperties ep) throws javax.jms.JMSException{
	
	BytesMessageImpl bmi = new BytesMessageImpl(ep);
	bmi.setMtype((byte) 2);
	bmi.hdr = new Header(hdr, this);

	if (ep != null) {
		final nEventPropertiesIterator it = ep.getEntrySet();
		while (it.hasNext()) {
			Map.Entry entry = (Map.Entry)it.next();
			Object val = entry.getValue();
			String key = entry.getKey().toString();
			if (val instanceof Integer) {
				bmi.setIntProperty(key, ((Integer)val).intValue());
			}
			else if (val instanceof Long) {
				bmi.setLongProperty(key, ((Long)val).longValue());
			}
			else if (val instanceof Boolean) {
				bmi.setBooleanProperty(key, ((Boolean)val).booleanValue());
			}
			else if (val instanceof Short) {
				bmi.setShortProperty(key, ((Short)val).shortValue());
			}
			else if (val instanceof Float) {
				bmi.setFloatProperty(key, ((Float)val).floatValue());
			}
			else if (val instanceof Double) {
				bmi.setDoubleProperty(key, ((Double)val).doubleValue());
			}
			else if (val instanceof String) {
				bmi.setStringProperty(key, (String)val);
			}
			else if (val instanceof Byte) {
				bmi.setByteProperty(key, ((Byte)val).byteValue());
			}
		}
	}
	try{
		bmi.setJMSMessageID(evt.getEventID()+"");
		if (evt.getProperties() != null){
			bmi.setJMSTimestamp(evt.getProperties().getLong("nrvpub.time"));
		}
	}catch(Exception e){}

	return bmi;
}

/**
 * Tracks repeat deliveries for transacted, CLIENT_ACKNOWLEDGE and AUTO_ACKNOWLEDGE sessions. For
 * topics, an unseen id is recorded with count 1, and a repeat bumps the count and marks the
 * message redelivered with the count it had: the second arrival of id 42 gets redelivery count 1,
 * the third gets 2. For queues the id is only recorded, never flagged. Errors are logged at debug
 * level.
 */
private void checkRedelivered(nConsumeEvent evt, MessageImpl msg)
{
	try
	{
			if (mySession != null)
			{
			if (mySession.isTransacted || mySession.myackmode == Session.CLIENT_ACKNOWLEDGE || mySession.myackmode == Session.AUTO_ACKNOWLEDGE)
			{
				if (!isQueueBased)
				{
					myEIDObj eo = myEIDmap.get(evt.getEventID());

					if (eo == null)
					{
						eo = new myEIDObj(evt.getEventID());
						myEIDmap.put(evt.getEventID(), eo);

						// The keys removed are the first delta that the map's key iterator yields;
						// for example, a cap of 1000 and a size of 1001 drops one key, picked by
						// iteration order.
						if(myEIDmap.size() > mySession.myCon.redeliveredSize)
						{
							// Trim the tracked ids back to the configured size
							int delta = myEIDmap.size() - mySession.myCon.redeliveredSize;

							ArrayList<Long> list = new ArrayList<Long>();

							Long2ObjectOpenAddressingHashMap.KeyIterator it = myEIDmap.keySet().iterator();
							for(int i = 0; i < delta; i++)
							{
								list.add((Long) it.next());
							}
							for (Long key : list)
							{
								myEIDmap.remove(key);
							}
						}	
					}
					else
					{
						int dedeliveryCount = eo.getDeliveryCount();
						eo.setDeliveryCount(dedeliveryCount +1);
						msg.setJMSRedelivered(true);
						msg.setRedeliveryCount(dedeliveryCount);
					}
				}
				else
				{
					myEIDObj eo = (myEIDObj) myEIDmap.get(evt.getEventID());

					if (eo == null)
					{
						eo = new myEIDObj(evt.getEventID());
						myEIDmap.put(evt.getEventID(), eo);

						if(myEIDmap.size() > mySession.myCon.redeliveredSize)
						{
							int delta = myEIDmap.size() - mySession.myCon.redeliveredSize;

							ArrayList<Long> list = new ArrayList<Long>();

							Long2ObjectOpenAddressingHashMap.KeyIterator it = myEIDmap.keySet().iterator();
							for(int i = 0; i < delta; i++)
							{
								list.add((Long) it.next());
							}
							for (Long key : list)
							{
								myEIDmap.remove(key);
							}
						}	
					}

				}
			}
		}
	}
	catch( Exception e)
	{
		Constants.logger.debug(e);
	}
}


/**
 * Auto-ack task for durable topic listeners. It acknowledges through lastEvent.ack() instead of
 * committing on the queue reader, and records the id and time as the base class does.
 */
private final class DurableAutoAckTask extends AutoAckTask {

	private DurableAutoAckTask() {
		super();
	}

	public synchronized void doAutoAck(){
		if (Constants.trace) Constants.logger.info("[TRACE] Calling " + getClass().getSimpleName() + ".doAutoAck()");		
		try{
			if (consumedCount > 0){
				lastEvent.ack();

				lastCommitEid = lastEvent.getEventID();

				consumedCount = 0;
				lastAckTime = fTimer.getTicks();
				if (Constants.debug) Constants.logger.info("Task : Consumer acked eid " + lastEvent.getEventID());
			}
		}catch(Throwable e){}
	}
}

/**
 * Batches acknowledgements for listeners. go() calls receivedEvent after each delivery, and the
 * task acks once autoAckCount events are pending, at the first pending event when no ack has
 * happened yet, or after minWaitBeforeAck ticks since the last ack; otherwise it adds itself to
 * the scheduler to try again.
 */
public class AutoAckTask extends fScheduledTask {

	protected long lastAckTime = -1;
	private long minWaitBeforeAck = MAX_TIME_BEFORE_ACK;
	private boolean isAdded = false;
	/**
	 * With the session open, clears isAdded so executeNow can schedule again, and returns -1 when
	 * nothing is pending or the 100-tick wait otherwise; a closed or null session gives -1.
	 */
	public long reSchedule() {
		if (Constants.trace) Constants.logger.info("[TRACE] Calling " + getClass().getSimpleName() + ".reSchedule()");		
		if ((mySession != null) && (!mySession.isClosed)){
			if (consumedCount == 0){
				if (Constants.debug) Constants.logger.info("Reschedule set to false as no events consumed " + lastEvent.getEventID());
				isAdded = false;
				return -1;
			}
			isAdded = false;
			if (Constants.debug) Constants.logger.info("Reschedule set to true last eid " + lastEvent.getEventID());
			return minWaitBeforeAck;
		}
		return -1;
	}
	/**
	 * Commits everything up to lastEvent on the async reader and resets the pending count. It does
	 * nothing if the reader is closed, and any failure is swallowed, so the count is kept for a
	 * later try.
	 */
	public synchronized void doAutoAck(){
		if (Constants.trace) Constants.logger.info("[TRACE] Calling " + getClass().getSimpleName() + ".doAutoAck()");
		try {
			if (nqatr.isClosed()) {
				return;
			}
			if (consumedCount > 0) {
				nqatr.commit(lastEvent.getEventID());

				lastCommitEid = lastEvent.getEventID();

				consumedCount = 0;
				lastAckTime = fTimer.getTicks();
				if (Constants.debug) Constants.logger.info("Task : Consumer acked eid " + lastEvent.getEventID());
			}
		} catch (Throwable e) {
		}
	}
	/**
	 * Scheduled run using the same ack rule as executeNow, but without re-adding itself.
	 */
	public synchronized void execute() {
		if (Constants.trace) Constants.logger.info("[TRACE] Calling " + getClass().getSimpleName() + ".execute()");
		if (mySession == null) return;
		if (consumedCount >= mySession.myCon.autoAckCount){
			if (Constants.debug) Constants.logger.info("Task Execute consumer ack on eid " + lastEvent.getEventID());
			doAutoAck();
		} else {
			if (consumedCount > 0){
				if (lastAckTime == -1){
					if (Constants.debug) Constants.logger.info("Task Execute (lastack == -1) consumer ack on eid " + lastEvent.getEventID());
					doAutoAck();
				} else {
					if ((fTimer.getTicks() - lastAckTime) >= minWaitBeforeAck){
						if (Constants.debug) Constants.logger.info("Task Execute (time elapsed) consumer ack on eid " + lastEvent.getEventID());
						doAutoAck();
					} else {
						if (Constants.debug) Constants.logger.info("Task Execute not acking consumer on eid " + lastEvent.getEventID());
					}
				}
			}
		}
	}


	/**
	 * Example with autoAckCount 10: at 10 pending it acks, and at 3 pending with no ack yet it
	 * also acks. At 3 pending only 50 ticks after the last ack it does not, and adds itself to the
	 * scheduler with a 100-tick delay if it is not already added.
	 */
	public synchronized void executeNow() throws Exception {
		if (Constants.trace) Constants.logger.info("[TRACE] Calling " + getClass().getSimpleName() + ".executeNow()");
		if (consumedCount >= mySession.myCon.autoAckCount){
			if (Constants.debug) Constants.logger.info("Task ExecuteNow consumer ack on eid " + lastEvent.getEventID());
			doAutoAck();
		} else {
			if (consumedCount > 0){
				if (lastAckTime == -1){
					if (Constants.debug) Constants.logger.info("Task ExecuteNow (lastack == -1) consumer ack on eid " + lastEvent.getEventID());
					doAutoAck();
				} else {
					if ((fTimer.getTicks() - lastAckTime) >= minWaitBeforeAck){
						if (Constants.debug) Constants.logger.info("Task ExecuteNow (time elapsed) consumer ack on eid " + lastEvent.getEventID());
						doAutoAck();
					}
					if (!isAdded) {
						if (Constants.debug) Constants.logger.info("Task ExecuteNow re-adding scheduled ack task");
						fThreadScheduler.getInstance().addTask(autoAck, MAX_TIME_BEFORE_ACK);
						isAdded = true;
					}
				}
			}
		}
	}

	/**
	 * Called from go() after each delivered event, while go() holds onMessageLock.
	 */
	public synchronized void receivedEvent() throws Exception {
		if (Constants.trace) Constants.logger.info("[TRACE] Calling " + getClass().getSimpleName() + ".receivedEvent()");
		executeNow();
	}


}

}
