/*
 * Topic publisher that sends each publish call through one of several underlying producers, one
 * per session, chosen by the inherited getNextIndex. Every overload except publish(Message[])
 * picks the index and sends while holding the activeProducers lock. When the target is a
 * round-robin TopicImpl, one index selects both the producer and the TopicImpl's underlying topic
 * at the same position, so both lists must stay in matching order. Any other Topic is passed
 * unchanged to the chosen producer. The overloads that take arrays with a topic or delivery
 * options cast the producer to the driver's own publisher to reach its array methods.
 */
package com.zalvavio.nirvana.nJMS.roundRobin;

import java.util.LinkedHashMap;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.Topic;
import javax.jms.TopicPublisher;

/**
 * @deprecated Round-Robining within a JMS driver is no longer supported.
 */
@Deprecated
public class TopicPublisherImpl extends MessageProducerImpl implements TopicPublisher {

	/**
	 * Takes one producer per session, in the session order of the map.
	 */
	TopicPublisherImpl(LinkedHashMap<Session,javax.jms.MessageProducer> producers,
			SessionImpl sessionImpl) throws JMSException {
		super(producers,sessionImpl);
		if(Constants.canTrace())Constants.trace("[RR]"+" Calling "+this.getClass().getSimpleName()+".constructor()");
	}

	public Topic getTopic() throws JMSException {
		if(Constants.canTrace())Constants.trace("[RR]"+" Calling "+this.getClass().getSimpleName()+".getTopic()");
        // Returns the inherited destination; a value that is not a Topic throws
        // ClassCastException.
        return (Topic)destination;
	}

	public void publish(Message message) throws JMSException {
		TopicPublisher tpub;
		synchronized(activeProducers){
			if(Constants.canTrace())Constants.trace("[RR]"+" Calling "+this.getClass().getSimpleName()+".publish()");
			// The index is drawn and used inside the lock, so another thread cannot change the
			// producer list between the choice and the send.
			tpub = (TopicPublisher)activeProducers.get(this.getNextIndex());
			tpub.publish(message);
 		}
	}

	public void publish(Message message, int deliveryMode, int priority,
			long timeToLive) throws JMSException {
		TopicPublisher tpub;
		synchronized(activeProducers){
			if(Constants.canTrace())Constants.trace("[RR]"+" Calling "+this.getClass().getSimpleName()+".publish()");
	    	tpub = (TopicPublisher) activeProducers.get(getNextIndex());
	    	tpub.publish(message,deliveryMode,priority,timeToLive);
	 	}
	}

	public void publish(Topic topic, Message message) throws JMSException {
		TopicPublisher tpub;
		synchronized(activeProducers){
			if(Constants.canTrace())Constants.trace("[RR]"+" Calling "+this.getClass().getSimpleName()+".publish()");
			if(topic instanceof TopicImpl){
		    	// One index serves both lookups, pairing the producer at position i with the
		    	// wrapper's active topic at position i.
		    	int index = getNextIndex();
				MessageProducer mp =  activeProducers.get(index);
				// If the wrapper has no active topics, getDestinationImpl throws JMSException
				// before anything is sent.
				mp.send(((TopicImpl)topic).getDestinationImpl(index),message);
			}else{
				// A topic that is not a wrapper goes unchanged to the chosen producer.
				tpub = (TopicPublisher) activeProducers.get(getNextIndex());
 		    	tpub.publish(topic,message);
			}
		}
	}

	public void publish(Topic topic, Message message, int deliveryMode,
			int priority, long timeToLive) throws JMSException {
		TopicPublisher tpub;
		synchronized(activeProducers){
			if(Constants.canTrace())Constants.trace("[RR]"+" Calling "+this.getClass().getSimpleName()+".publish()");
			if(topic instanceof TopicImpl){
		    	int id = getNextIndex();
		    	// The underlying topic is resolved first, so a wrapper with no active topics fails
		    	// before a producer is chosen.
		    	Topic to = (Topic) ((TopicImpl)topic).getDestinationImpl(id);
		    	tpub = (TopicPublisher) activeProducers.get(id);
 		    	tpub.publish(to,message,deliveryMode,priority,timeToLive);
			}else{
				tpub = (TopicPublisher)activeProducers.get(getNextIndex());
				tpub.publish(topic,message,deliveryMode,priority,timeToLive);
			}
		}
	}

	public void publish(Message[] message) throws JMSException {
		if(Constants.canTrace())Constants.trace("[TRACE] Calling "+this.getClass().getSimpleName()+".publish()");
		// Hands the array to the inherited send without taking the lock here.
		super.send(message);
    }

    public void publish(Message[] message, int deliveryMode, int priority,
			long timeToLive) throws JMSException {
		com.zalvavio.nirvana.nJMS.TopicPublisherImpl tpub;
		synchronized(activeProducers){
			if(Constants.canTrace())
				Constants.trace("[RR] Calling "+this.getClass().getSimpleName()+".publish()");
			// The cast to the driver's own publisher is what gives access to array publishing with
			// delivery options; any other producer type throws ClassCastException.
			tpub = (com.zalvavio.nirvana.nJMS.TopicPublisherImpl)activeProducers.get(getNextIndex());
			tpub.publish(message,deliveryMode,priority,timeToLive);
		}
	}

	public void publish(Topic topic, Message[] message) throws JMSException {
		com.zalvavio.nirvana.nJMS.TopicPublisherImpl tpub;
		synchronized(activeProducers){
			if(Constants.canTrace())
				Constants.trace("[RR] Calling "+this.getClass().getSimpleName()+".publish()");
			if(topic instanceof TopicImpl){
		    	int index = getNextIndex();
				tpub = (com.zalvavio.nirvana.nJMS.TopicPublisherImpl)activeProducers.get(index);
				// Sends to the resolved underlying topic with the driver publisher at the same
				// index.
				tpub.send(((TopicImpl)topic).getDestinationImpl(index),message);
			}else{
				tpub = (com.zalvavio.nirvana.nJMS.TopicPublisherImpl)activeProducers.get(getNextIndex());
 		    	tpub.publish(topic,message);
			}
		}
	}

	public void publish(Topic topic, Message[] message, int deliveryMode,
			int priority, long timeToLive) throws JMSException {
		com.zalvavio.nirvana.nJMS.TopicPublisherImpl tpub;
		synchronized(activeProducers){
			if(Constants.canTrace())Constants.trace("[RR] Calling "+this.getClass().getSimpleName()+".publish()");
			if(topic instanceof TopicImpl){
		    	int id = getNextIndex();
		    	Topic to = (Topic) ((TopicImpl)topic).getDestinationImpl(id);
		    	// The same index picks the producer and the topic, as in the single-message form.
		    	tpub = (com.zalvavio.nirvana.nJMS.TopicPublisherImpl) activeProducers.get(id);
 		    	tpub.publish(to,message,deliveryMode,priority,timeToLive);
			}else{
				tpub = (com.zalvavio.nirvana.nJMS.TopicPublisherImpl)activeProducers.get(getNextIndex());
				tpub.publish(topic,message,deliveryMode,priority,timeToLive);
			}
		}
	}

}
