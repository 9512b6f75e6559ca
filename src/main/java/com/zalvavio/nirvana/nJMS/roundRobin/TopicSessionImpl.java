/*
 * Topic session wrapper over one underlying session per connection. createPublisher makes a
 * publisher on every active session and wraps them in a TopicPublisherImpl; subscribers are not
 * supported. addNewSession runs when a connection comes online. It records the session, then
 * creates a matching topic or queue on it for each destination listener and a publisher for each
 * producer listener, so existing wrapper objects gain a member on the new connection.
 */
package com.zalvavio.nirvana.nJMS.roundRobin;

import java.util.LinkedHashMap;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.MessageProducer;
import javax.jms.Queue;
import javax.jms.Session;
import javax.jms.Topic;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;

class TopicSessionImpl extends SessionImpl implements TopicSession {

	TopicSessionImpl(LinkedHashMap<javax.jms.Connection,Session> sessions, ConnectionImpl connectionImpl) throws JMSException {
		super(sessions,connectionImpl);
	}

	public TopicPublisher createPublisher(Topic topic) throws JMSException {
		if(Constants.canTrace()){Constants.trace("[RR] Calling "+getClass().getSimpleName()+".createPublisher()");}
		TopicPublisherImpl publisher;
		LinkedHashMap<Session, MessageProducer> lhm = new LinkedHashMap<>();
		// Producers are added in activeSessions order, which becomes the publisher's producer
		// order.
		for (Session ses: activeSessions) {
			lhm.put(ses,((TopicSession)ses).createPublisher(topic));
		}
		publisher = new TopicPublisherImpl(lhm, this);
		return publisher;
	}

	public TopicSubscriber createSubscriber(Topic topic) throws JMSException {
		if(Constants.canTrace()){Constants.trace("[RR] Calling "+getClass().getSimpleName()+".createSubscriber()");}
		// Always throws, as does the three-argument form.
		throw new JMSException("Not Supported in Round Robin mode.");
	}

	public TopicSubscriber createSubscriber(Topic arg0, String arg1, boolean arg2) throws JMSException {
		if(Constants.canTrace()){Constants.trace("[RR] Calling "+getClass().getSimpleName()+".createSubscriber()");}
		throw new JMSException("Not Supported in Round Robin mode.");
	}

	/**
	 * Both listener passes run under the activeSessions lock: destination listeners first, then
	 * producer listeners.
	 */
	@Override
	public void addNewSession(javax.jms.Connection con, javax.jms.Session ses) {
		synchronized(activeSessions){
			conSessions.put(con,ses);
			activeSessions.add(ses);
			for(SessionListener sl:sessionListeners){
				if(sl instanceof Topic ){
					try {
						// The topic is recreated by name on the new session; a TopicImpl listener
						// stores it and appends it to its active topics.
						sl.addNewDestination(ses,ses.createTopic(((Topic)sl).getTopicName()));
					} catch (JMSException e) {
						Constants.trace("[RR] Unable to create a topic on a newly established connection.");
						Constants.trace(e);
					}
				}else if(sl instanceof Queue){
					try {
						sl.addNewDestination(ses,ses.createQueue(((Queue)sl).getQueueName()));
					} catch (JMSException e) {
						Constants.trace("[RR] Unable to create a queue on a newly established connection.");
						Constants.trace(e);
					}
				}
			}
			for(SessionListener sl:sessionListeners){
				if(sl instanceof MessageProducer ){
					try {
						// Each producer listener gets a publisher on the new session for its
						// current destination; a failure is traced and skipped.
						sl.addNewMessageProducer(ses, ((TopicSession)ses).createPublisher((Topic) ((MessageProducer)sl).getDestination()));
					} catch (JMSException e) {
						Constants.trace("[RR] Unable to create a message producer on a newly established connection.");
						Constants.trace(e);
					}
				}
				// Called once for every listener in this pass, including listeners that are not
				// producers.
				updateIndices();
 			}
		}
	}
}
