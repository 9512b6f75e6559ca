/*
 * Wraps an nHeader and gives it a JMS view: type, message ID, correlation, user and app IDs are
 * decoded lazily from the header's byte arrays into cached strings, and destination and reply-to
 * are held as DestinationImpl objects. Most setters write straight through to the nHeader, but the
 * destination and reply-to are copied into it only when getHeader is called, which also sets the
 * written flag. Property lookups go first to the nJmsEventProperties made by setProperties, reset
 * or getBaseDictionary, then fall back to fixed JMS header names. Reply-to types travel as codes 0
 * to 4.
 */
package com.zalvavio.nirvana.nJMS;

import com.zalvavio.foundation.base.fEventDictionary;
import com.zalvavio.foundation.utils.fStringByteConverter;
import com.zalvavio.foundation.utils.fSystemConfiguration;
import com.zalvavio.nirvana.base.nHeader;
import com.zalvavio.nirvana.client.nEventProperties;

import java.util.Arrays;

public class Header implements Cloneable {

	/**
	 * Read once at class load: when the stripJMSMessageIdPrefix system setting is true, message
	 * IDs are returned without a prefix; otherwise "ID:" is put in front by getMessageIdString.
	 */
	private static final String JMS_Msg_ID_PREFIX = Boolean.parseBoolean(fSystemConfiguration.getProperty("stripJMSMessageIdPrefix","false")) ? "" : "ID:";
	private String myCorrelationIdString;
	private String jmsMessageID;
	private String jmsType;
	private String myUserIdString;
	private String myAppIdString;
	private DestinationImpl jmsDestination = null;	
	protected DestinationImpl jmsReplyTo = null;
	protected MessageProducerImpl jmsProducer;
	/**
	 * Fixed values reported for JMSXState, JMSXConsumerTXID and JMSXProducerTXID by
	 * checkKnownNames; nothing changes them.
	 */
	private final int State = 2;
	private final long ConsumerTXID = 1l;
	private final long ProducerTXID = 1l;
	/**
	 * Becomes true the first time getHeader hands out the nHeader and is never reset here.
	 */
	private boolean hasWritten = false;
	protected nJmsEventProperties jmsProps;
	protected fEventDictionary baseDictionary;
	private nHeader myHeader;

	
	/**
	 * Constructs an uninitialised message that can be used to send.
	 */
	protected Header() {
		// Send-side defaults: reply type 0, which getDestination treats as no typed destination,
		// delivery mode 2, priority 4, and zero timestamp, TTL and expiration.
		myHeader = new nHeader();
		myHeader.setReplyType((byte) 0);
		myHeader.setDeliveryMode((byte) 2);
		myHeader.setPriority((byte) 4);
		myHeader.myTimestamp = 0;
		myHeader.myTTL = 0;
		myHeader.myExpiration = 0;
		myCorrelationIdString = null;
		jmsMessageID=null;
		jmsType = null;
		myUserIdString=null;
		myAppIdString=null;
		
	}

	/**
	 * Constructs a message based upon the header passed in
	 */
	protected Header(nHeader header, MessageConsumerImpl consumer) {
		myHeader = header;
		// The consumer's destination is taken only when the received header names one, so consumer
		// must be non-null in that case.
		if (myHeader.myDestination != null){
			jmsDestination = consumer.myDest;
		}
	}

	/**
	 * Constructs a message based upon the header passed in
	 */
	protected Header(nHeader header) {
		myHeader = header;
		
	}

	public Header getClone() {
		try {
			// Object.clone copies fields shallowly, so the copy shares the properties,
			// destinations and producer; only the nHeader is cloned so header edits on the copy
			// stay separate. On any failure the stack trace is printed and null is returned.
			Header me = (Header) this.clone();
			me.myHeader = myHeader.getClone();
			return me;
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Returns the nHeader
	 * 
	 * @return nHeader
	 */
	protected nHeader getHeader() {
		// Destination and reply-to are held as objects and only encoded into the nHeader here, so
		// callers must use this method, not the raw field, when they need the header ready to
		// send.
		if (jmsDestination != null){
			myHeader.setDestination(jmsDestination.getRNAMEArray());
		}		
		if (jmsReplyTo != null){
			myHeader.setReplyToName(jmsReplyTo.getRNAMEArray());		
			myHeader.setReplyType((byte)getDestinationType(jmsReplyTo));
		}
		hasWritten = true;
		return myHeader;
	}

	protected fEventDictionary getBaseDictionary() {
		// Creates the property holder on first use; until then, or until setProperties or reset
		// runs, getJMSProperites returns null.
		if (baseDictionary == null) {
			jmsProps = new nJmsEventProperties();
			baseDictionary = jmsProps.getLowerDictionary();
		}
		return baseDictionary;
	}

	protected nJmsEventProperties getJMSProperites() {
		return jmsProps;
	}

	protected boolean hasWritten() {
		return hasWritten;
	}

	protected void setMessageType(byte type)  {
		myHeader.setMessageType(type);
	}

	protected byte getMessageType() {
		return myHeader.getMessageType();
	}

	public Object getObject(String name) {
		Object o = null;
		// User properties win: a property stored under a name such as JMSTimestamp hides the
		// header value of the same name.
		if (jmsProps!=null){
			o=jmsProps.get(name);
		}         
		if (o == null) {
			// check for special/known cases
			o = checkKnownNames(name);
		} 

		return o;
	}

	protected void setProperties(nEventProperties props) {
		if (props == null) {
			return;
		}
		// A null argument leaves any existing properties untouched instead of clearing them.
		jmsProps = new nJmsEventProperties(props);
		baseDictionary = jmsProps.getLowerDictionary();
	}

	protected void setProducer(MessageProducerImpl producer) {
		jmsProducer = producer;
	}

	protected Object checkKnownNames(String name) {
		if (name.equals("JMSTimestamp")) {
			return myHeader.myTimestamp;
		} else if (name.equals("JMSMessageID")) {
			return getMessageIdString();
		} else if (name.equals("JMSCorrelationID")) {
			if (myHeader.myCorrelationId != null) {
				return new String( myHeader.myCorrelationId);
			} else {
				return null;
			}
		} else if (name.equals("JMSReplyTo")) {
			return jmsReplyTo;
		} else if (name.equals("JMSRedelivered")) {
			return myHeader.isRedelivered();
		} else if (name.equals("JMSType")) {
			return jmsType;
		} else if (name.equals("JMSExpiration")) {
			return myHeader.myExpiration;
		} else if (name.equals("JMSDeliveryMode")) {
			return (int) myHeader.getDeliveryMode();
		} else if (name.equals("JMSPriority")) {
			return (int) myHeader.getPriority();
		} else if (name.equals("JMSReplyToType")) {
			return (int) myHeader.getReplyType();
		} else if (name.equals("JMSXUserID")) {
			return fStringByteConverter.convert(myHeader.myUserId);
		} else if (name.equals("JMSXAppID")) {
			return fStringByteConverter.convert(myHeader.myApplicationId);
		} else if (name.equals("JMSXState")) {
			return State;
		} else if (name.equals("JMSXProducerTXID")) {
			return String.valueOf(ProducerTXID);
		} else if (name.equals("JMSXConsumerTXID")) {
			return String.valueOf(ConsumerTXID);
		}
		else if (name.equals("JMSXDeliveryCount")) {
			// The count reported is redeliveries plus one; for example a stored count of 2 gives
			// 3, and 0 or any negative count gives 1.
			if (myHeader.getRedeliveredCount() > 0) {
				return myHeader.getRedeliveredCount()+1;
			} else {
				return 1;
			}
		}
		else {
			return null;
		}

	}

	protected void setDeliveryMode(int mode) throws javax.jms.JMSException {

		// An unchanged mode returns before validation; otherwise only 1 and 2 are accepted and
		// anything else throws.
		if (myHeader.getDeliveryMode() == mode) {
			return;
		}
		if (mode > 2) {
			throw new javax.jms.JMSException("Message: Illegal Delivery mode");
		} else if (mode < 1) {
			throw new javax.jms.JMSException("Message: Illegal Delivery mode");
		}

		myHeader.setDeliveryMode((byte) mode);
	}

	public void setExpiration(long expiration) {
		if (expiration == myHeader.myExpiration) {
			return;
		}
		myHeader.setExpiration(expiration);
	}

	public byte getDeliveryMode() {
		return myHeader.getDeliveryMode();
	}

	public long getTimestamp() {
		return myHeader.myTimestamp;
	}

	public void setTimestamp(long timestamp) {
		myHeader.myTimestamp = timestamp;
	}

	public void setTTL(long ttl) {
		myHeader.myTTL = ttl;
	}

	public long getExpiration() {
		return myHeader.myExpiration;
	}

	public byte getReplyType() {
		return myHeader.getReplyType();
	}

	public void setReplyType(byte replyType) {
		myHeader.setReplyType(replyType);
	}
	
	public void setDeliveryMode(byte deliveryMode) {
		myHeader.setDeliveryMode(deliveryMode);
	}
	
	public byte getPriority() {
		return myHeader.getPriority();
	}

	public void setPriority(byte priority) {
		myHeader.setPriority(priority);
	}
	
	protected void setType(String type) {
		if (type==null){
			jmsType=null;
			myHeader.setType(null);
			return;
		}		
		// Skips the write when the new type equals the cached string; otherwise the string is
		// stored and encoded with the platform's default charset.
		if (jmsType != null) {
			if (type.equals(jmsType)) {
				return;
			}
		}
		jmsType = type;
		myHeader.setType(jmsType.getBytes());
	}


	public String getTypeString() {
		if (jmsType == null){
			// Decodes the header bytes once and keeps the string, which later calls return without
			// decoding again.
			if (myHeader.myType != null){
				jmsType = new String(myHeader.myType);
			}
		}
		return jmsType;
	}
	
	protected void setDestination(DestinationImpl dest) {
		if (jmsDestination == null) {
			jmsDestination = dest;
		} else {
			if (dest == null) {
				jmsDestination = dest; // i.e null
			} else {
				// The new object replaces the old one only when the encoded names differ; with
				// equal names the first object is kept, and a null argument clears the
				// destination.
				if (!Arrays.equals(dest.getRNAMEArray(), jmsDestination.getRNAMEArray())) {
					jmsDestination = dest;
				}
			}
		}
	}

	protected DestinationImpl getDestinationImpl() {
		return jmsDestination;
	}

	public long getTTL() {
		return myHeader.myTTL;
	}

	protected boolean isRedelivered() {
		return myHeader.isRedelivered();
	}

	protected void setRedeliveryCount(int redeliveryCount) {
		if (redeliveryCount == myHeader.getRedeliveredCount()) {
			return;
		}		
		myHeader.setRedeliveredCount(redeliveryCount);
	}

	protected void setRedelivered(boolean redelivered) {
		if (myHeader.isRedelivered() == redelivered) {
			return;
		}
		myHeader.setRedelivered(redelivered);
	}

	protected int getRediliveryCount() {
		return myHeader.getRedeliveredCount();		
	}

	protected void reset() {
		jmsProps = new nJmsEventProperties();
		baseDictionary = jmsProps.getLowerDictionary();
	}

	protected String getAppId() {
		if (myAppIdString == null) {
			if (myHeader.myApplicationId != null) {
				myAppIdString = new String(myHeader.myApplicationId);
			} 			
		}
		return myAppIdString;
	}

	protected String getUserIdString() {
		if (myUserIdString == null) {
			if (myHeader.myUserId != null) {
				myUserIdString = new String(myHeader.myUserId);
			} 			
		} 
		return myUserIdString;
	}

	protected void setCorrelationId(String correlationId) {
		myCorrelationIdString = null;
		if (correlationId != null){
			// Encoded with the platform's default charset; the cached string is cleared first so
			// getCorrelationIdString decodes the new bytes.
			myHeader.myCorrelationId = correlationId.getBytes();		
		}
		else{
			myHeader.myCorrelationId = null;		
		}
	}

	public String getCorrelationIdString() {
		if (myHeader.myCorrelationId != null) {
			// Both setters clear the cache, so it always follows the stored bytes.
			if (myCorrelationIdString == null) {
				myCorrelationIdString = new String(myHeader.myCorrelationId);
			}			
		} 
		return myCorrelationIdString;
	}

	protected void setCorrelationIdAsBytes(byte[] ca) {
		myCorrelationIdString = null;
		if (ca != null){
			// The array is copied so later changes by the caller do not alter the header, but
			// getCorrelationIdAsBytes returns the stored array itself.
			myHeader.myCorrelationId = ca.clone();
		}
		else{
			myHeader.myCorrelationId = null;
		}
	}

	protected byte[] getCorrelationIdAsBytes() {
		return myHeader.myCorrelationId;
	}

	protected void setReplyTo(DestinationImpl replyTo) {
		
		if (replyTo != null){
			if (jmsReplyTo == null) {
				this.jmsReplyTo = replyTo;
			} else {
				// As with the destination, an equal name keeps the existing object, but the name
				// and type are still rewritten into the header below.
				if (!replyTo.getRNAME().equals(jmsReplyTo.getRNAME())) {
					this.jmsReplyTo = replyTo;
				}
			}
			myHeader.setReplyToName(this.jmsReplyTo.getRNAMEArray());
			myHeader.setReplyType((byte)getDestinationType(replyTo));
		}
		else{
			myHeader.setReplyToName(null);
			// getDestinationType(null) matches no instanceof test and returns 0, so clearing the
			// reply-to also sets reply type 0.
			myHeader.setReplyType((byte)getDestinationType(replyTo));
			jmsReplyTo = null;
		}
		

	}

	/**
	 * Unlike the byte overload, this one rejects values outside 0 to 9 with a JMSException.
	 */
	protected void setPriority(int priority) throws javax.jms.JMSException {
		// valid priorities are 0-9 (9 highest)
		if (priority < 0) {
			throw new javax.jms.JMSException("Message: JMSPriority invalid");
		} else if (priority > 9) {
			throw new javax.jms.JMSException("Message: JMSPriority invalid");
		} 		
		myHeader.setPriority((byte)priority);	
	}

	protected DestinationImpl getReplyTo() {
		if (myHeader.myReplyToName != null) {
			// When the header holds a name, a fresh destination is built from it and its reply
			// type on every call, replacing any object set earlier.
			jmsReplyTo = getDestination(new String(myHeader.myReplyToName), myHeader.getReplyType());
		}
		return jmsReplyTo;

	}

	protected void setMessageId(String messageID) {
		boolean setMsgID = true;
		// A producer with disableMessageID set makes this a no-op; with IDs enabled a non-null
		// messageID is required since it is encoded with getBytes.
		if (jmsProducer != null) {
			setMsgID = !(jmsProducer.disableMessageID);
		}
		if(setMsgID) {
			if (this.jmsMessageID != null) {
				if (this.jmsMessageID.equals(messageID)) {
					return;
				}
			}
			this.jmsMessageID = messageID;
			myHeader.setMessageId(this.jmsMessageID.getBytes());
		}
	} 

	protected String getMessageIdString() {
		boolean setMsgID = true;
		if (jmsProducer != null) {
			setMsgID = !(jmsProducer.disableMessageID);
		}
		if(setMsgID) {
			if (jmsMessageID == null) {
				// The header bytes are decoded only when nothing is cached, so an ID set through
				// setMessageId takes precedence.
				if (myHeader.myMessageId != null) {
					jmsMessageID = new String(myHeader.myMessageId);
				}
			}			
		}
		else {
			// With IDs disabled the cached value is dropped, so the result is null.
			jmsMessageID = null;
		}
		// Prefixes only when missing, avoiding a doubled prefix; a null ID gives null.
		if (jmsMessageID == null) {
			return null;
		}
		// For example, with the default prefix a stored "abc" is returned as "ID:abc", while
		// "ID:abc" is returned unchanged.
		if(jmsMessageID.startsWith(JMS_Msg_ID_PREFIX)) {
			return jmsMessageID;
		}
		return JMS_Msg_ID_PREFIX + jmsMessageID;
	}

	public void setUserID(byte[] id) {
		
		if (id != null){
			myHeader.setUserId(id);
		}
		else{
			myHeader.setUserId(null);
		}
	}

	public void setAppID(byte[] applicationId) {
		
		if (applicationId != null){
			myHeader.setApplicationId(applicationId);
		}
		else{
			myHeader.setApplicationId(null);
		}
		
	}	
	
	
	private DestinationImpl getDestination(String name, int type) {
		DestinationImpl dest = null;
		// Inverse of getDestinationType: 1 topic, 2 queue, 3 temporary queue, 4 temporary topic.
		switch (type) {
		case 1: {
			dest = new TopicImpl(name);
			break;
		}
		case 2: {
			dest = new QueueImpl(name);
			break;
		}
		case 3: {
			dest = new TemporaryQueueImpl(name);
			break;
		}
		case 4: {
			dest = new TemporaryTopicImpl(name);
			break;
		}
		default:
			// This Destination type is "None" or of an unknown type
			dest = new DestinationImpl(name);
			break;
		}
		return dest;
	}
	
	private int getDestinationType(DestinationImpl impl) {
		// Temporary types are tested before plain ones, so an object that is an instance of both
		// still gets 3 or 4.
		if(impl instanceof TemporaryQueueImpl) {
			return 3;
		}
		if(impl instanceof TemporaryTopicImpl) {
			return 4;
		}
		if(impl instanceof QueueImpl) {
			return 2;
		}
		if(impl instanceof TopicImpl) {
			return 1;
		}		
		return 0;
	}
}
