/*
 * Topic wrapper that maps each underlying session to the topic created on it and keeps a separate
 * list of the topics whose sessions are active. getDestinationImpl returns the topic at a position
 * in that list, and TopicPublisherImpl reads its producer list with the same position. Session
 * suspend and activate callbacks remove and re-append topics, and addNewDestination adds the topic
 * for a session that joins later. JNDI references are built from a plain driver topic with the
 * same name.
 */
package com.zalvavio.nirvana.nJMS.roundRobin;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.Topic;
import javax.naming.NamingException;
import javax.naming.Reference;

/**
 *
 * @deprecated Round-Robining within a JMS driver is no longer supported.
 *
 * Destination implementation, provides a dummy wrapper around active destinations
 * allowing round robin messaging to take place
 *
 *
 */
@Deprecated
public class TopicImpl extends DestinationImpl implements Topic {

    /**
     * Topics of the active sessions; the publisher uses the same index into this list and into its
     * producer list.
     */
    private ArrayList<javax.jms.Topic> activeTopics;
    /**
     * All known sessions and their topics; suspension leaves entries here, so reactivation can
     * find the topic again.
     */
    private LinkedHashMap<javax.jms.Session,javax.jms.Topic> sessTopics;

    protected TopicImpl(String name, LinkedHashMap<javax.jms.Session,javax.jms.Topic> sessTopics){
        super( name);
        if(Constants.canTrace())Constants.trace("[RR]"+" Calling "+this.getClass().getSimpleName()+".Constructor()");
        this.sessTopics = sessTopics;
        // At construction, every mapped topic counts as active.
        activeTopics = new ArrayList<>(sessTopics.values());
    }

    /**
     * Replaces both structures, rebuilding the active list from every entry in the new map, and
     * marks the destination initialized.
     */
    protected void initialize(LinkedHashMap<javax.jms.Session,javax.jms.Topic> sessTopics){
        if(Constants.canTrace())Constants.trace("[RR]"+" Initializing destination: "+name);
        this.sessTopics = sessTopics;
        activeTopics = new ArrayList<>(sessTopics.values());
        initialized = true;
    }

    @Override
    protected Destination getDestinationImpl(int id) throws JMSException {
        // Null or empty means either not yet set up or every session suspended; both cases throw.
        if(activeTopics == null || activeTopics.isEmpty()){
            Constants.trace("[RR] Called getDestinationImpl when destination not initialized id:"+id);
            throw new JMSException("Destination has not been initialized properly");
        }
        // For example, with two active topics only ids 0 and 1 are valid; a larger id throws
        // IndexOutOfBoundsException from ArrayList.
        return activeTopics.get(id);
    }

 	public String getTopicName() throws JMSException {
		if(Constants.canTrace())Constants.trace("[RR]"+" Calling "+this.getClass().getSimpleName()+".getTopicName()");
		return name;
	}



	@Override
	public void sessionSuspended(javax.jms.Session session) {
		if(Constants.canTrace())Constants.trace("[RR]"+" Calling "+this.getClass().getSimpleName()+".sessionSuspended()");
		Topic top = sessTopics.get(session);
		// A session that is not in the map yields null here.
		activeTopics.remove(top);
	}

	@Override
	public void sessionActivated(javax.jms.Session session) {
		if(Constants.canTrace())Constants.trace("[RR]"+" Calling "+this.getClass().getSimpleName()+".sessionActivated()");
		Topic top = sessTopics.get(session);
		// Appends at the end, so positions shift: from [A,B,C], suspending A gives [B,C], and
		// reactivating it gives [B,C,A].
		activeTopics.add(top);
	}

	/**
	 * A topic holds no producers, so this listener callback is ignored.
	 */
	public void addNewMessageProducer(javax.jms.Session session, MessageProducer producer) {
		// Do Nothing
	}

	public void addNewDestination(javax.jms.Session session, Destination dest) throws JMSException {
		// Only Topic destinations are accepted; any other type throws with its class name.
		if(dest instanceof Topic){
			sessTopics.put(session, (Topic) dest);
 			activeTopics.add((Topic) dest);
		}else{
			throw new JMSException("Invalid destination provided:"+dest.getClass());
		}
	}

	public Reference getReference() throws NamingException {
		if(Constants.canTrace())Constants.trace("[RR]"+" Calling "+this.getClass().getSimpleName()+".getReference()");
		try {
			// Any exception is rethrown as a NamingException with the original as its root cause.
			return new com.zalvavio.nirvana.nJMS.TopicImpl(name).getReference();
		} catch (Exception e) {
			if(Constants.canTrace())Constants.trace(e);
			NamingException e2 = new NamingException(e.getMessage());
			e2.setRootCause(e);
			throw e2;
		}
 	}
}
