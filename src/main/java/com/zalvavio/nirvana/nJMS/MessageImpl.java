/*
 * Implements the base JMS Message on a Header object (hdr), which holds the header fields and a
 * property dictionary, and adds header accessors, typed property access, client acknowledgement
 * and conversion into an nConsumeEvent for sending. Typed setters check the name with
 * checkProperty and then store into hdr's base dictionary. Typed getters fetch the raw object,
 * check the requested type with convert(Object,int) and coerce it with the matching convertTo
 * method. Static stream pools are shared by all instances and subclasses; callers hand streams
 * back through the matching release method so later allocations can reuse them. Outgoing messages
 * pass through convert(), which builds a new event from the properties, header and body; incoming
 * ones keep their event in evt for acknowledge().
 */
package com.zalvavio.nirvana.nJMS;

import com.zalvavio.foundation.base.fEventDictionary;
import com.zalvavio.foundation.base.fObjectIds;
import com.zalvavio.foundation.collections.fCircularBuffer;
import com.zalvavio.foundation.io.fByteArrayInputStream;
import com.zalvavio.foundation.io.fDataInputStream;
import com.zalvavio.foundation.io.fDataOutputStream;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.nirvana.base.events.nEventFactory;
import com.zalvavio.nirvana.client.nConsumeEvent;
import com.zalvavio.nirvana.client.nEventProperties;
import com.zalvavio.nirvana.client.nRequestTimedOutException;
import com.zalvavio.nirvana.client.nSessionNotConnectedException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.jms.Destination;
import javax.jms.Message;
import javax.jms.MessageNotWriteableException;
import javax.jms.MessageProducer;

public class MessageImpl implements Message {
   
    // streams & Data Inputs to be pooled  ---
    private static final fCircularBuffer<ByteArrayOutputStream> myOutStreamers = new fCircularBuffer<ByteArrayOutputStream>(20); 
    /**
     * Each pool is created with 20 and is read or written only inside a synchronized block on that
     * pool object, so callers on different threads can share them.
     */
    private static final fCircularBuffer<fByteArrayInputStream> myInStreamers = new fCircularBuffer<fByteArrayInputStream>(20);
    /**
     * This raw buffer is only used as the lock in releaseObjectStream; no allocate method takes
     * object streams from it.
     */
    private static final fCircularBuffer myOutObjectStreamers = new fCircularBuffer(20);
    private static final fCircularBuffer<fDataOutputStream> myOutDataStreamers = new fCircularBuffer<fDataOutputStream>(20); 
    private static final fCircularBuffer<fDataInputStream> myInDataStreamers = new fCircularBuffer<fDataInputStream>(20);    
    private static final fCircularBuffer<fEventOutputStream> myEventOutStreams = new fCircularBuffer<fEventOutputStream>(20); 
    private static final fCircularBuffer<fEventInputStream> myEventInStreams = new fCircularBuffer<fEventInputStream>(20);
    // -------------------------------------------
    public static final int DEFAULT_DELIVERY_MODE = 2;
    
    /**
     * Byte forms of the JMS header names, encoded by setupID; an entry is null if the encoding
     * step throws.
     */
    protected static final byte[] JMS_Timestamp = setupID("JMSTimestamp");
    protected static final byte[] JMS_MessageID = setupID("JMSMessageID");
    protected static final byte[] JMS_CorrelationID = setupID("JMSCorrelationID");
    protected static final byte[] JMS_ReplyTo = setupID("JMSReplyTo");
    protected static final byte[] JMS_Destination = setupID("JMSDestination");
    protected static final byte[] JMS_Redelivered = setupID("JMSRedelivered");
    protected static final byte[] JMS_Type = setupID("JMSType");
    protected static final byte[] JMS_Expiration = setupID("JMSExpiration");
    protected static final byte[] JMS_DeliveryMode = setupID("JMSDeliveryMode");
    protected static final byte[] JMS_Priority = setupID("JMSPriority");
    protected static final byte[] JMS_ReplyToType = setupID("JMSReplyToType");
    
    /**
     * String forms of the same header names; jmsKeys below lists the same eleven names.
     */
    protected static final String JMS_Timestamp_s = "JMSTimestamp";
    protected static final String JMS_MessageID_s = "JMSMessageID";
    protected static final String JMS_CorrelationID_s = "JMSCorrelationID";
    protected static final String JMS_ReplyTo_s = "JMSReplyTo";
    protected static final String JMS_Destination_s = "JMSDestination";
    protected static final String JMS_Redelivered_s = "JMSRedelivered";
    protected static final String JMS_Type_s = "JMSType";
    protected static final String JMS_Expiration_s = "JMSExpiration";
    protected static final String JMS_DeliveryMode_s = "JMSDeliveryMode";
    protected static final String JMS_Priority_s = "JMSPriority";
    protected static final String JMS_ReplyToType_s = "JMSReplyToType";
    
    /**
     * Byte forms of the JMSX property names, built with the same encoding as the header names
     * above.
     */
    protected static final byte[] JMSX_UserID = setupID("JMSXUserID");
    protected static final byte[] JMSX_AppID = setupID("JMSXAppID");
    protected static final byte[] JMSX_State = setupID("JMSXState");
    protected static final byte[] JMSX_ProducerTXID = setupID("JMSXProducerTXID");
    protected static final byte[] JMSX_ConsumerTXID = setupID("JMSXConsumerTXID");
    
    protected static final String JMS_Msg_Type_str = "JMSMsgType";
    
    protected static final String OPEN_BRACE = "(";
    protected static final String CLOSE_BRACE = ")";
    
    /**
     * Message kind codes passed to setMtype; clearBody chooses one from the runtime class so a
     * cleared message keeps its kind.
     */
    static final byte BaseMessageType = 0;
    static final byte MapMessageType = 1;
    static final byte BytesMessageType = 2;
    static final byte ObjectMessageType = 3;
    static final byte StreamMessageType = 4;
    static final byte TextMessageType = 5;
    
    // types available
    static final int type_byte = 0;
    /**
     * Target type codes for convert(Object,int), following type_byte = 0; they select which case
     * of each switch applies.
     */
    static final int type_int = 1;
    static final int type_short = 2;
    static final int type_long = 3;
    static final int type_boolean = 4;
    static final int type_char = 5;
    static final int type_string = 6;
    static final int type_byteArray = 7;
    static final int type_float = 8;
    static final int type_double = 9;
    
    /**
     * Selector keywords; setupReserved adds each in upper and lower case, so "NULL" and "null" are
     * rejected as property names while a mixed form such as "Null" is not in the list.
     */
    static final String rsvd_NULL = "NULL";
    static final String rsvd_TRUE = "TRUE";
    static final String rsvd_FALSE = "FALSE";
    static final String rsvd_NOT = "NOT";
    static final String rsvd_AND = "AND";
    static final String rsvd_OR = "OR";
    static final String rsvd_BETWEEN = "BETWEEN";
    static final String rsvd_LIKE = "LIKE";
    static final String rsvd_IN = "IN";
    static final String rsvd_IS = "IS";
    static final String rsvd_ESCAPE = "ESCAPE";
    
    static final String PERSISTENT = "PERSISTENT";
    static final String NON_PERSISTENT = "NON_PERSISTENT";

    /**
     * Declared before reservedIdentifiers on purpose: static initializers run in text order and
     * setupReserved reads impl, so moving this below would leave it null when the list is built.
     */
    protected static ConnectionMetaDataImpl impl = new ConnectionMetaDataImpl();
    
    
    /**
     * Set through setSession; acknowledge needs it and convert() reads the connection's subject
     * and client id through it, so both fail without a session.
     */
    protected SessionImpl mySession = null;
    /**
     * Consumer that delivered this message; acknowledge locks its inAckLock and updates its
     * last-ack fields.
     */
    protected MessageConsumerImpl consumer = null;
    
    
    /**
     * Event this message was received as; acknowledge acks or commits its event id.
     */
    protected nConsumeEvent evt = null;
    

    /**
     * readOnlyProperties makes checkProperty reject non-system property writes until
     * clearProperties resets it; clearBody resets readOnly.
     */
    protected boolean readOnly = false;
    protected boolean readOnlyProperties = false;
    
    /**
     * Header field names; propertyExists reports false for them even when the header holds a
     * value.
     */
    protected static Vector jmsKeys = setupKeys();  
    protected static Vector reservedIdentifiers = setupReserved();
    /**
     * Built by the no-argument and byte constructors; the nEventProperties constructor leaves it
     * null, so it must be assigned before any header or property method runs.
     */
    protected Header hdr = null;
  	
    /**
     * Body streams; baos is taken before buffer by getBuffer, and both streams go back to the
     * pools in releaseStreams.
     */
    protected ByteArrayOutputStream baos;    	
    protected fByteArrayInputStream bais;   
    protected transient fEventInputStream eis;
    protected transient fEventOutputStream eos;
    /**
     * Cached copies of JMSXGroupID and JMSXGroupSeq, filled only by setStringProperty and
     * setIntProperty; myGroupSeq stays -1 until a positive sequence is set.
     */
    protected String myGroupID = null;
    protected int myGroupSeq = -1;
    
    /**
     * isConsumed decides whether clearBody returns baos to the pool; isSent is set by getBuffer
     * and convert().
     */
    protected boolean isConsumed = false;
    protected boolean isSent = false;
    /**
     * True when the destination is not a DestinationImpl; getJMSDestination then returns
     * foreignDestObj instead of the header's destination.
     */
    private boolean foreignDest = false;
    private Destination foreignDestObj = null;
    
    /**
     * Builds the names checkProperty rejects: each selector keyword in upper and lower case, plus
     * the provider's JMSX names in both cases.
     */
    private static Vector setupReserved(){
    	Vector r = new Vector();
    	r.add(rsvd_NULL);
    	r.add(rsvd_NULL.toLowerCase());
    	r.add(rsvd_TRUE);
    	r.add(rsvd_TRUE.toLowerCase());
    	r.add(rsvd_FALSE);
    	r.add(rsvd_FALSE.toLowerCase());
    	r.add(rsvd_AND);
    	r.add(rsvd_AND.toLowerCase());
    	r.add(rsvd_NOT);
    	r.add(rsvd_NOT.toLowerCase());
    	r.add(rsvd_OR);
    	r.add(rsvd_OR.toLowerCase());
    	r.add(rsvd_IN);
    	r.add(rsvd_IN.toLowerCase());
    	r.add(rsvd_IS);
    	r.add(rsvd_IS.toLowerCase());
    	r.add(rsvd_LIKE);
    	r.add(rsvd_LIKE.toLowerCase());
    	r.add(rsvd_BETWEEN);
    	r.add(rsvd_BETWEEN.toLowerCase());
    	r.add(rsvd_ESCAPE);
    	r.add(rsvd_ESCAPE.toLowerCase());
    	// Any failure while listing the JMSX names is swallowed, leaving the vector with only the
    	// keywords added above.
    	try{
    	  for(Enumeration e = impl.getJMSXPropertyNames() ; e.hasMoreElements() ;) {
    		  String item = (String)e.nextElement();
    		  // JMSXGroupID and JMSXGroupSeq stay settable; the typed setters below force them to
    		  // a String and a positive int.
    		  if (!(item.equals("JMSXGroupID") || item.equals("JMSXGroupSeq"))) {
	    		  r.add(item.toLowerCase());
	      		  r.add(item);
    		  }
    	  }
    	}catch(Exception e){}
    	return r;
    }
    /**
     * Names checked by propertyExists so that header fields never report as properties.
     */
    private static Vector setupKeys(){
        Vector v = new Vector();
        v.add("JMSTimestamp");
        v.add("JMSMessageID");
        v.add("JMSCorrelationID");
        v.add("JMSReplyTo");
        v.add("JMSDestination");
        v.add("JMSRedelivered");
        v.add("JMSType");
        v.add("JMSExpiration");
        v.add("JMSDeliveryMode");
        v.add("JMSPriority");
        v.add("JMSReplyToType");
        return v;
    }
    
    /**
     * Encodes a name with the foundation string encoding; returns null instead of throwing when
     * the encoding fails, so callers must allow a null array.
     */
    protected static byte[] setupID(String s){
        try{
            return s.getBytes(fObjectIds.sc_StringEncoding);
        }catch(Exception e){
            return null;
        }
    }
    
    /**
     * Creates an empty header and marks it as the base message kind.
     */
    public MessageImpl(){
    	if (Constants.trace) Constants.logger.info("[TRACE] Constructing "+getClass().getSimpleName()+" ["+Thread.currentThread().getName()+"]");
    	hdr = new Header();
    	setMtype(BaseMessageType);
    }
    /**
     * mt is ignored; this delegates to the nEventProperties constructor, which creates no header.
     */
    protected MessageImpl(byte mt, nEventProperties p){
        this(p);
    }
    
    /**
     * Subclasses pass their kind code here so the new header records it from the start.
     */
    protected MessageImpl(byte mt){
    	if (Constants.trace) Constants.logger.info("[TRACE] Constructing "+getClass().getSimpleName()+" ["+Thread.currentThread().getName()+"]");
        hdr = new Header();
    	setMtype(mt);    	
    }
    
    /**
     * Creates no Header; hdr stays null until it is assigned.
     */
    protected MessageImpl(nEventProperties p){
    	if (Constants.trace) Constants.logger.info("[TRACE] Constructing "+getClass().getSimpleName()+" ["+Thread.currentThread().getName()+"]");
    }
    
    
    /**
     * Exceptions from the header are swallowed, so a failed kind update leaves the previous kind
     * in place without notice.
     */
    protected void setMtype(byte b){
      try{hdr.setMessageType(b);}catch(Exception e){}
    }
    
    protected void init(){
    }
    
    /**
     * Reuses a pooled stream when one is available, otherwise creates a new one; the pooled stream
     * is reset again here so no earlier content can leak into the new body.
     */
    protected static ByteArrayOutputStream allocateOutputStream(){
        ByteArrayOutputStream baos = null;
    	synchronized(myOutStreamers){
            if(myOutStreamers.size() > 0){
                baos = myOutStreamers.get();
                if(baos != null){
                    baos.reset();
                    return baos;
                }
            }
        }
        	return new ByteArrayOutputStream();
    }
    
    /**
     * Reuses a pooled stream by re-pointing it at b with reset(b); when the pool is empty or
     * yields null a new stream over b is created.
     */
    protected static fByteArrayInputStream allocateInputStream(byte[] b){
    	fByteArrayInputStream fbais  = null;
        synchronized(myInStreamers){
        	if(myInStreamers.size() > 0){
            	fbais = myInStreamers.get();
            	if(fbais != null){
                	fbais.reset(b);
            		return fbais;
            	}
        	}
        	return new fByteArrayInputStream(b);
        }
    }
    
    /**
     * A pooled stream is returned as is, because releaseEventStream already flushed it and emptied
     * its byte stream; a new one wraps a pooled byte stream from allocateOutputStream.
     */
    protected static fEventOutputStream allocateEventOutStream(){
        synchronized(myEventOutStreams){
            if(myEventOutStreams.size() > 0){
                fEventOutputStream fbais = myEventOutStreams.get();
                if(fbais != null){
                    return fbais;
                }
            }
        }
        return new fEventOutputStream(allocateOutputStream(), nEventFactory.getDefault(), true);
    }
    
    /**
     * Holds this pool's lock while allocateInputStream takes the input pool's lock, so the lock
     * order here is event-input pool first, then byte-input pool.
     */
    protected static fEventInputStream allocateEventInStream(byte[] bytes){
        synchronized(myEventInStreams){
            if(myEventInStreams.size() > 0){
                fEventInputStream fbais = myEventInStreams.get();
                if(fbais != null){
                    // A pooled stream is reused only if it reads from an fByteArrayInputStream,
                    // since only that kind can be re-pointed at the new bytes; other pooled
                    // streams are dropped.
                    if (fbais.getPrimitiveInputStream() instanceof fByteArrayInputStream){
                        fByteArrayInputStream dis = (fByteArrayInputStream) fbais.getPrimitiveInputStream();
                        dis.reset(bytes);
                        return fbais;
                    }
                }
            }
            // Built over a pooled byte stream holding bytes; the other two arguments are passed
            // through unchanged.
            return new fEventInputStream(allocateInputStream(bytes), 100000000, true);
        }
    }
    
    /**
     * Always builds a new stream; the ObjectOutputStream constructor writes the serialization
     * header into baos at once. Returns null if that write fails.
     */
    protected static ObjectOutputStream allocateObjectOutStream(ByteArrayOutputStream baos){     
        ObjectOutputStream oos = null;         
        try{           
        	return new ObjectOutputStream(baos);       
        }catch(IOException ioe){} 
        return oos;
    }

    /**
     * Always builds a new nObjectInputStream, whose constructor reads the serialization header
     * from bais; returns null when that read fails, for example on an empty or non-serialized
     * body.
     */
    protected static ObjectInputStream allocateObjectInStream(fByteArrayInputStream bais){ 
        ObjectInputStream ois = null;        
        try{            
            return new nObjectInputStream(bais);           
        }catch(IOException ioe){} 
        
        return ois;
    }
    /**
     * Reuses a pooled data stream by redirecting it to baos, otherwise wraps baos in a new one;
     * any exception yields null rather than being thrown.
     */
    protected static fDataOutputStream allocateDataOutStream(ByteArrayOutputStream baos){ 
    	fDataOutputStream fos = null;
    	try{
        	synchronized(myOutDataStreamers){
            	if(myOutDataStreamers.size() > 0){
                	fos = myOutDataStreamers.get();
                	if(fos != null){
                    	fos.reset(baos);
                    	return fos;
                	}
            	}
            	return new fDataOutputStream(baos);
        	}
    	}catch(Exception e){}
        return null;
    
    }

    /**
     * Input-side counterpart of allocateDataOutStream: a pooled stream is redirected to bais, and
     * any exception yields null.
     */
    protected static fDataInputStream allocateDataInStream(fByteArrayInputStream bais){ 
    	fDataInputStream fis = null;
        try{
        	synchronized(myInDataStreamers){
            	if(myInDataStreamers.size() > 0){
                	fis = myInDataStreamers.get();
                	if(fis != null){
                    	fis.reset(bais);
                    	return fis;
                	}
            	}
            	return new fDataInputStream(bais);
        	}
        }catch(Exception e){}
        return null;
    }
    
    /**
     * Flushes and empties the stream before pooling it so the next holder starts at size zero;
     * exceptions, including a null src, are swallowed.
     */
    protected static void releaseOutputStream(ByteArrayOutputStream src) {
        
    	synchronized(myOutStreamers){
    		try{
    			src.flush();
    			src.reset();
                myOutStreamers.put(src);
    		}catch(Exception e){}
    	}
    }
    
    /**
     * reset(null) detaches the byte array before pooling, so the pool holds no reference to the
     * released body.
     */
    protected static void releaseInputStream(fByteArrayInputStream src) {
        
    	synchronized(myInStreamers){
    		try{
        		src.reset(null);
                myInStreamers.put(src);
    		}catch(Exception e){}
    	}
    }
    /**
     * Flushes pending bytes and empties the underlying byte stream when it is a
     * ByteArrayOutputStream, which lets allocateEventOutStream hand the stream out again without a
     * reset.
     */
    protected static void releaseEventStream(fEventOutputStream src) {
        
        synchronized(myEventOutStreams){
            try{
                src.flush();
                final OutputStream primitiveOutputStream = src.getPrimitiveOutputStream();
                if (primitiveOutputStream instanceof ByteArrayOutputStream){
                    ((ByteArrayOutputStream)primitiveOutputStream).reset();
                }
                myEventOutStreams.put(src);
            }catch(Exception e){}
        }
    }
    /**
     * Pooled without a reset; allocateEventInStream re-points its byte source before reuse.
     */
    protected static void releaseEventStream(fEventInputStream src) {
        
        synchronized(myEventInStreams){
            try{
                myEventInStreams.put(src);
            }catch(Exception e){}
        }
    }
    
    /**
     * Only flushes pending bytes into the target stream; the stream itself is not put into any
     * pool.
     */
    protected static void releaseObjectStream(ObjectOutputStream src) {

    	synchronized(myOutObjectStreamers){
    		try{
    			src.flush();
    		}catch(Exception e){}
    	}
    }
    
    protected static void releaseObjectStream(ObjectInputStream src) {
    	// Nothing to flush or place back into the Pool 
    }
    
    /**
     * Data streams are pooled as is; the allocate methods redirect them with reset before reuse.
     */
    protected static void releaseDataStream(fDataInputStream src) {
    	synchronized(myInDataStreamers){
    		try{
    			myInDataStreamers.put(src);
    		}catch(Exception e){}
    	}
    }
    
    protected static void releaseDataStream(fDataOutputStream src) {
    	synchronized(myOutDataStreamers){
    		try{
    			myOutDataStreamers.put(src);
    		}catch(Exception e){}
    	}
    }
    
    
    
    
    /**
     * Reports "ID:unknown" when the header holds no id string, so callers never receive null here.
     */
    public String getJMSMessageID() throws javax.jms.JMSException {
    	if (hdr.getMessageIdString() == null) return "ID:unknown";
		return hdr.getMessageIdString();
    }
    
    public void setJMSMessageID(String id) throws javax.jms.JMSException {
		try {
			hdr.setMessageId(id);
		} catch  (Exception e) {
            javax.jms.JMSException le = new javax.jms.JMSException("Message: Error setting message id ");
            le.setLinkedException(e);
            throw le;
		}
    }
    
    /**
     * The header uses -2 for a timestamp that was never set; that case throws instead of
     * returning.
     */
    public long getJMSTimestamp() throws javax.jms.JMSException {
        if (hdr.getTimestamp() == -2) throw new javax.jms.JMSException("Message: TimeStamp not set");
        return hdr.getTimestamp();
    }


    public void setJMSTimestamp(long timestamp) throws javax.jms.JMSException {
        if (Constants.trace) Constants.logger.info("[TRACE] Calling "+getClass().getSimpleName()+".setJMSTimestamp()");
        hdr.setTimestamp(timestamp);
    }
    
    /**
     * Stored in the header; convert() copies it onto the outgoing event with setTTL.
     */
    protected void setTTL(long timestamp) throws javax.jms.JMSException {
        hdr.setTTL(timestamp);
    }

    protected void setRedeliveryCount(int retries) throws javax.jms.JMSException {
        hdr.setRedeliveryCount(retries);
    }


    /**
     * The cast means only MessageProducerImpl producers are accepted; the producer's destination
     * fills the header only when no destination is set yet, so an explicit destination wins.
     */
    protected void setProducer(MessageProducer prod) throws javax.jms.JMSException {
        hdr.setProducer((MessageProducerImpl)prod);
        if (hdr.getDestinationImpl()==null) hdr.setDestination((DestinationImpl)prod.getDestination());
    }

    public byte[] getJMSCorrelationIDAsBytes() throws javax.jms.JMSException {
        if (Constants.trace) Constants.logger.info("[TRACE] Calling "+getClass().getSimpleName()+".getJMSCorrelationIDAsBytes()");
        return hdr.getCorrelationIdAsBytes();
    }

    
    public void setJMSCorrelationIDAsBytes(byte[] cid) throws javax.jms.JMSException {
        if (Constants.trace) Constants.logger.info("[TRACE] Calling "+getClass().getSimpleName()+".setJMSCorrelationIDAsBytes()");
        hdr.setCorrelationIdAsBytes(cid);
    }

    
    public void setJMSCorrelationID(String cid) throws javax.jms.JMSException {
        if (Constants.trace) Constants.logger.info("[TRACE] Calling "+getClass().getSimpleName()+".setJMSCorrelationID()");
        hdr.setCorrelationId(cid);
    }
    

    public String getJMSCorrelationID() throws javax.jms.JMSException {
        if (Constants.trace) Constants.logger.info("[TRACE] Calling "+getClass().getSimpleName()+".getJMSCorrelationID()");
        return hdr.getCorrelationIdString();
    }

    public Destination getJMSReplyTo() throws javax.jms.JMSException {
        if (Constants.trace) Constants.logger.info("[TRACE] Calling "+getClass().getSimpleName()+".getJMSReplyTo()");
        return hdr.getReplyTo();

    }

    
    /**
     * The cast means only DestinationImpl reply destinations are accepted; another Destination
     * type raises ClassCastException.
     */
    public void setJMSReplyTo(Destination replyTo) throws javax.jms.JMSException {
        if (Constants.trace) Constants.logger.info("[TRACE] Calling "+getClass().getSimpleName()+".setJMSReplyTo()");
        hdr.setReplyTo((DestinationImpl)replyTo);
    }

    
    // foreign destinations are kept in an instance variable rather than in the header
    public Destination getJMSDestination() throws JMSException {
    		if (!foreignDest) {
    			return hdr.getDestinationImpl();
    		}else{
    			return foreignDestObj;
    		}
    }
    
    /**
     * A DestinationImpl goes into the header and clears the foreign flag; any other Destination is
     * kept only in foreignDestObj, leaving the header's destination as it was.
     */
    public void setJMSDestination(Destination destination) throws javax.jms.JMSException {
    		if (destination instanceof DestinationImpl){
            // Raw Destinations set directly
			foreignDestObj = null;
			foreignDest = false;
    			hdr.setDestination((DestinationImpl)destination);
    		}else{
    			foreignDestObj = destination;
    			foreignDest = true;
    		}
    }


    /**
     * Only 1 and 2 pass; for example a header holding 0 or 3 makes this throw. convert() relies on
     * this check and treats 2 as persistent.
     */
    public int getJMSDeliveryMode() throws javax.jms.JMSException {
    	if (hdr.getDeliveryMode() < 1) {
            throw new javax.jms.JMSException("Message: Delivery mode invalid");
        }
        if (hdr.getDeliveryMode() > 2) {
            throw new javax.jms.JMSException("Message: Delivery mode invalid");
        }
        return hdr.getDeliveryMode();

    }


    public void setJMSDeliveryMode(int deliveryMode) throws javax.jms.JMSException {
        hdr.setDeliveryMode(deliveryMode);
    }

    protected void setJMSDeliveryMode(int deliveryMode, boolean reset) throws javax.jms.JMSException {
        if (reset){
            setJMSDeliveryMode(deliveryMode);
        }else{
            setJMSDeliveryMode(deliveryMode);
        }
    }

    public boolean getJMSRedelivered() throws javax.jms.JMSException {
        if (Constants.trace) Constants.logger.info("[TRACE] Calling "+getClass().getSimpleName()+".getJMSRedelivered()");

        return (hdr.isRedelivered());

    }


    public void setJMSRedelivered(boolean redelivered) throws javax.jms.JMSException {
        if (Constants.trace) Constants.logger.info("[TRACE] Calling "+getClass().getSimpleName()+".setJMSRedelivered()");

        hdr.setRedelivered(redelivered);
    }


    public String getJMSType() throws javax.jms.JMSException {
        if (Constants.trace) Constants.logger.info("[TRACE] Calling "+getClass().getSimpleName()+".getJMSType()");
        return hdr.getTypeString();
    }

    public void setJMSType(String type) throws javax.jms.JMSException {
        if (Constants.trace) Constants.logger.info("[TRACE] Calling "+getClass().getSimpleName()+".setJMSType()");
        hdr.setType(type);
    }

    /**
     * A negative expiration in the header throws; zero and positive values are returned unchanged.
     */
    public long getJMSExpiration() throws javax.jms.JMSException {
        if (hdr.getExpiration() < 0) throw new javax.jms.JMSException("Message: JMSExpiration is incorrect");
        return hdr.getExpiration();
    }


    public void setJMSExpiration(long expiration) throws javax.jms.JMSException {
        if (Constants.trace) Constants.logger.info("[TRACE] Calling "+getClass().getSimpleName()+".setJMSExpiration()");
        hdr.setExpiration(expiration);
    }
    
    
    /**
     * Values of -2 and above are returned, so -1 and -2 pass; -3 or lower throws.
     */
    public int getJMSPriority() throws javax.jms.JMSException {
        if (hdr.getPriority() < -2) throw new javax.jms.JMSException("Message: JMSPriority is invalid");
        return hdr.getPriority();
    }


    public void setJMSPriority(int priority) throws javax.jms.JMSException {
        hdr.setPriority(priority);
    }

    /**
     * Makes the properties writable again and delegates the clearing to hdr.reset().
     */
    public void clearProperties() throws javax.jms.JMSException {
        if (Constants.trace) Constants.logger.info("[TRACE] Calling "+getClass().getSimpleName()+".clearProperties()");
        readOnlyProperties = false;
        hdr.reset();
    }

    
    /**
     * Header field names such as "JMSPriority" always give false; other names count if the header
     * recognises them through checkKnownNames or the base dictionary holds them.
     */
    public boolean propertyExists(String name) throws javax.jms.JMSException {
        if (Constants.trace) Constants.logger.info("[TRACE] Calling "+getClass().getSimpleName()+".propertyExists()");
        if (jmsKeys.contains(name)) return false;
        

		Object o = hdr.checkKnownNames(name);
		if (o != null){
			return true;
		}else{
            	    if (hdr.getBaseDictionary()!=null) return hdr.getBaseDictionary().containsKey(name);
                        return false;
    		
		}       
    }

   
    /**
     * With no such property, convert(null, ...) returns false without throwing and
     * convertToBoolean(null) gives false, so a missing property reads as false.
     */
    public boolean getBooleanProperty(String name) throws javax.jms.JMSException {
        if (Constants.trace) Constants.logger.info("[TRACE] Calling "+getClass().getSimpleName()+".getBooleanProperty()");

        Object b = hdr.getObject(name);
        convert(b, type_boolean);
        return convertToBoolean(b);
    }

    
    /**
     * A missing value throws NumberFormatException before conversion; the short, int and long
     * getters below do the same.
     */
    public byte getByteProperty(String name) throws javax.jms.JMSException {
        if (Constants.trace) Constants.logger.info("[TRACE] Calling "+getClass().getSimpleName()+".getByteProperty()");

        Object b = hdr.getObject(name);
        if (b==null) throw new NumberFormatException("Cannot convert null to primitive type");
        convert(b, type_byte);
        return convertToByte(b);

    }

    
    public short getShortProperty(String name) throws javax.jms.JMSException {
        if (Constants.trace) Constants.logger.info("[TRACE] Calling "+getClass().getSimpleName()+".getShortProperty()");
        Object b = hdr.getObject(name);
        if (b==null) throw new NumberFormatException("Cannot convert null to primitive type");

        convert(b, type_short);
        return convertToShort(b);
    }


    public int getIntProperty(String name) throws javax.jms.JMSException {
        if (Constants.trace) Constants.logger.info("[TRACE] Calling "+getClass().getSimpleName()+".getIntProperty()");
        Object b = hdr.getObject(name);
        if (b==null) throw new NumberFormatException("Cannot convert null to primitive type");

        convert(b, type_int);
        return convertToInt(b);
    }


    public long getLongProperty(String name) throws javax.jms.JMSException {
        if (Constants.trace) Constants.logger.info("[TRACE] Calling "+getClass().getSimpleName()+".getLongProperty()");
        Object b = hdr.getObject(name);
        if (b==null) throw new NumberFormatException("Cannot convert null to primitive type");

        convert(b, type_long);
        return convertToLong(b);
    }


    /**
     * A missing value makes convertToFloat return null, and unboxing that null to float throws
     * NullPointerException; getDoubleProperty behaves the same way.
     */
    public float getFloatProperty(String name) throws javax.jms.JMSException {
        if (Constants.trace) Constants.logger.info("[TRACE] Calling "+getClass().getSimpleName()+".getFloatProperty()");
        Object b = hdr.getObject(name);
        convert(b, type_float);
        return convertToFloat(b);
    }


    public double getDoubleProperty(String name) throws javax.jms.JMSException {
        if (Constants.trace) Constants.logger.info("[TRACE] Calling "+getClass().getSimpleName()+".getDoubleProperty()");
        Object b = hdr.getObject(name);
        convert(b, type_double);
        return convertToDouble(b);
    }


    /**
     * A missing property returns null before any conversion.
     */
    public String getStringProperty(String name) throws javax.jms.JMSException {
        if (Constants.trace) Constants.logger.info("[TRACE] Calling "+getClass().getSimpleName()+".getStringProperty()");
        Object b = hdr.getObject(name);
        if (b==null) return null;

        convert(b, type_string);
        return convertToString(b);
    }


    /**
     * Returns the stored object without type checks; a stored null returns null.
     */
    public Object getObjectProperty(String name) throws javax.jms.JMSException {
        if (Constants.trace) Constants.logger.info("[TRACE] Calling "+getClass().getSimpleName()+".getObjectProperty()");
        return hdr.getObject(name);
    }


    /**
     * Skips names starting with "nrv", "JMS" or "nJMS", so all JMSX names are hidden too; for
     * example "JMSXGroupID" is dropped while "color" is listed.
     */
    public Enumeration getPropertyNames() throws javax.jms.JMSException {
        if (Constants.trace) Constants.logger.info("[TRACE] Calling "+getClass().getSimpleName()+".getPropertyNames()");

        Enumeration en = hdr.getBaseDictionary().getKeysAsStrings();
        Vector v = new Vector();
            while (en.hasMoreElements()){
            String s = (String)en.nextElement();
            if (s.startsWith("nrv")) continue;
            if (s.startsWith("JMS")) continue;
            if (s.startsWith("JMSX")) continue;
            if (s.startsWith("nJMS")) continue;
            v.addElement(s);
        }
        return v.elements();
        
    }

    
    /**
     * Each typed setter checks the name with checkProperty first, then rejects the two group names
     * unless the value's type matches the one that name requires.
     */
    public void setBooleanProperty(String name, boolean value) throws javax.jms.JMSException {
        if (Constants.trace) Constants.logger.info("[TRACE] Calling "+getClass().getSimpleName()+".setBooleanProperty()");
        checkProperty(name);
		if (name.equals("JMSXGroupID")) {
			throw new javax.jms.MessageFormatException("JMSXGroupID should be a string");
		}else if (name.equals("JMSXGroupSeq")) {
	          throw new javax.jms.MessageFormatException("JMSXGroupSeq should be a integer");
		} else{
        	hdr.getBaseDictionary().put(name, value);
		}
    }


    public void setByteProperty(String name, byte value) throws javax.jms.JMSException {
        if (Constants.trace) Constants.logger.info("[TRACE] Calling "+getClass().getSimpleName()+".setByteProperty()");

        checkProperty(name);
		if (name.equals("JMSXGroupID")) {
			throw new javax.jms.MessageFormatException("JMSXGroupID should be a string");
		}else if (name.equals("JMSXGroupSeq")) {
	          throw new javax.jms.MessageFormatException("JMSXGroupSeq should be a integer");
		} else{
		    hdr.getBaseDictionary().put(name, value);
		}
    }


    public void setShortProperty(String name, short value) throws javax.jms.JMSException {
        if (Constants.trace) Constants.logger.info("[TRACE] Calling "+getClass().getSimpleName()+".setShortProperty()");
        
        checkProperty(name);
		if (name.equals("JMSXGroupID")) {
			throw new javax.jms.MessageFormatException("JMSXGroupID should be a string");
		}else if (name.equals("JMSXGroupSeq")) {
	          throw new javax.jms.MessageFormatException("JMSXGroupSeq should be a integer");
		} else{
	  	       hdr.getBaseDictionary().put(name, value);
		}
    }


    /**
     * JMSXGroupSeq must be positive: 1 is stored and cached in myGroupSeq, while 0 or -5 throws
     * and leaves the stored value unchanged.
     */
    public void setIntProperty(String name, int value) throws javax.jms.JMSException {
        if (Constants.trace) Constants.logger.info("[TRACE] Calling "+getClass().getSimpleName()+".setIntProperty()");
        
        checkProperty(name);
		if (name.equals("JMSXGroupID")) {
			throw new javax.jms.MessageFormatException("JMSXGroupID should be a string");
		}else if (name.equals("JMSXGroupSeq")) {
			if (value > 0) {
				this.myGroupSeq = value;
	    	        hdr.getBaseDictionary().put(name, value);
			}else{
				throw new JMSException("Invalid JMSXGroupSeq value "+value); 
			}
		} else{
	        	hdr.getBaseDictionary().put(name, value);
		}    
    }


    public void setLongProperty(String name, long value) throws javax.jms.JMSException {
        if (Constants.trace) Constants.logger.info("[TRACE] Calling "+getClass().getSimpleName()+".setLongProperty()");

        checkProperty(name);
		if (name.equals("JMSXGroupID")) {
			throw new javax.jms.MessageFormatException("JMSXGroupID should be a string");
		}else if (name.equals("JMSXGroupSeq")) {
          throw new javax.jms.MessageFormatException("JMSXGroupSeq should be a integer");
		} else{
		    hdr.getBaseDictionary().put(name, value);
		}
    }


    public void setFloatProperty(String name, float value) throws javax.jms.JMSException {
        if (Constants.trace) Constants.logger.info("[TRACE] Calling "+getClass().getSimpleName()+".setFloatProperty()");
        
        checkProperty(name);
		if (name.equals("JMSXGroupID")) {
			throw new javax.jms.MessageFormatException("JMSXGroupID should be a string");
		}else if (name.equals("JMSXGroupSeq")) {
	          throw new javax.jms.MessageFormatException("JMSXGroupSeq should be a integer");
		} else{
		    hdr.getBaseDictionary().put(name, value);
		}
    }


    public void setDoubleProperty(String name, double value) throws javax.jms.JMSException {
        if (Constants.trace) Constants.logger.info("[TRACE] Calling "+getClass().getSimpleName()+".setDoubleProperty()");
        
        checkProperty(name);
		if (name.equals("JMSXGroupID")) {
			throw new javax.jms.MessageFormatException("JMSXGroupID should be a string");
		}else if (name.equals("JMSXGroupSeq")) {
	          throw new javax.jms.MessageFormatException("JMSXGroupSeq should be a integer");
		} else{
		    hdr.getBaseDictionary().put(name, value);
		}
    }


    /**
     * Any JMSXGroupID value, null included, is cached in myGroupID and also stored in the
     * dictionary.
     */
    public void setStringProperty(String name, String value) throws javax.jms.JMSException {
        if (Constants.trace) Constants.logger.info("[TRACE] Calling "+getClass().getSimpleName()+".setStringProperty()");
        
        checkProperty(name);
		if (name.equals("JMSXGroupSeq")) {
			throw new javax.jms.MessageFormatException("JMSXGroupSeq should be a integer");
		}else if (name.equals("JMSXGroupID")) {
			myGroupID = value;
	        hdr.getBaseDictionary().put(name, value);    		  
		} else{
	        hdr.getBaseDictionary().put(name, value);    
		}
    }


    /**
     * The group names are routed to the typed setters so their checks apply; other values are
     * stored with the dictionary overload for their wrapper type, and any other type, Character
     * included, throws "Illegal Object type".
     */
    public void setObjectProperty(String name, Object value) throws javax.jms.JMSException { 
        if (Constants.trace) Constants.logger.info("[TRACE] Calling "+getClass().getSimpleName()+".setObjectProperty()");
        
        checkProperty(name);
		if (name.equals("JMSXGroupID")) {
			if (value instanceof String) {
				setStringProperty(name, (String)value);
			}else{
				throw new javax.jms.MessageFormatException("JMSXGroupID should be a string");
			}
		}else if (name.equals("JMSXGroupSeq")) {
			if (value instanceof Integer) {
				setIntProperty(name, ((Integer)value).intValue());
		    }else{
		          throw new javax.jms.MessageFormatException("JMSXGroupSeq should be a integer");
		    }
		} else{
	
	        if (value instanceof Boolean) {
	            Boolean b = (Boolean) value;
	            hdr.getBaseDictionary().put(name, b.booleanValue());
	
	        } else if (value instanceof Byte) {
	            Byte b = (Byte) value;
	            hdr.getBaseDictionary().put(name, b.byteValue());
	
	        } else if (value instanceof Short) {
	            Short s = (Short) value;
	            hdr.getBaseDictionary().put(name, s.shortValue());
	
	        } else if (value instanceof Float) {
	            Float f = (Float) value;
	            hdr.getBaseDictionary().put(name, f.floatValue());
	
	        } else if (value instanceof Long) {
	            Long l = (Long) value;
	            hdr.getBaseDictionary().put(name, l.longValue());
	
	        } else if (value instanceof Integer) {
	            Integer i = (Integer)value;
	            hdr.getBaseDictionary().put(name, i.intValue());
	
	        } else if (value instanceof Double) {
	            Double d =( Double)value;
	            hdr.getBaseDictionary().put(name, d.doubleValue());
	
	        } else if (value instanceof String) {
	            String s = (String) value;
	            hdr.getBaseDictionary().put(name, s);
	
	        } else if (value instanceof byte[]) {
	            byte[] b = (byte[]) value;
	            hdr.getBaseDictionary().put(name, b);
	        }else if (value == null) {
	            hdr.getBaseDictionary().put(name, (String)null);
	        }else {
	            throw new javax.jms.MessageFormatException("Illegal Object type");
	        }
		}
    }
    protected nConsumeEvent convert() throws JMSException {

        try{
        	
	        // Set up the user and app id for the header
        	hdr.setUserID(mySession.myCon.subject);
        	hdr.setAppID(mySession.myCon.clientId);
            nEventProperties propsTemp=null;

                // Transfer properties to new NV types
            nEventProperties props=null;
            // When the base dictionary has entries, a new dictionary is filled from it with
            // copy(..., true) and wrapped, so later changes to this message's dictionary object do
            // not reach the event; otherwise the header's JMS properties object is used.
            if(hdr.baseDictionary != null && hdr.baseDictionary.getSize() > 0){
                fEventDictionary dict = new fEventDictionary();
                dict.copy(hdr.baseDictionary, true);
                props = new nEventProperties(dict);
            }else{
                props = hdr.getJMSProperites();
            }

            nConsumeEvent event;
        	// After hasWritten reports true, the properties are wrapped once more in new
        	// nEventProperties(props, true) before the event is built with the body from
        	// getBuffer.
        	if(hdr.hasWritten() && props != null) {
                propsTemp=new nEventProperties(props, true);
        		event = new nConsumeEvent(propsTemp, getBuffer());
        	}else{
        		event = new nConsumeEvent(props, getBuffer());
        	}

            // getJMSDeliveryMode throws for any mode other than 1 or 2; that exception is caught
            // below and rethrown as "Error while publishing" with the cause linked.
            if(getJMSDeliveryMode() == 2) {
                event.setPersistant(true);
            }else{
                event.setPersistant(false);
            }
            event.setTTL(hdr.getTTL());
        	// The header object is shared with the event only when the producer disables message
        	// ids and no reply-to is set; every other case gives the event a clone.
        	if (hdr.jmsProducer.disableMessageID && hdr.getReplyTo()==null) {
        		event.setHeader(hdr.getHeader());
        	}else{
        		event.setHeader(hdr.getHeader().getClone());
        	}
    		isSent = true;
            	return event;
        }catch(Exception ex){
            JMSException jb = new JMSException("Error while publishing");
            jb.setLinkedException(ex);
            throw jb;
        }
    }
    
    /**
     * For client-acknowledge sessions this acknowledges evt through whichever channel the consumer
     * holds, then asks the session to handle its other unacknowledged events; other modes return
     * after the state checks.
     */
    public void acknowledge() throws javax.jms.JMSException, javax.jms.IllegalStateException {

        if (Constants.trace) Constants.logger.info("[TRACE] Calling "+getClass().getSimpleName()+".acknowledge()");

    	// The session, session state and connection state are checked in that order, so a null
    	// session is reported before closed states.
    	if (mySession == null) {
           throw new javax.jms.IllegalStateException("Session Null ");
        }
        if (mySession.isClosed) {
        	throw new javax.jms.IllegalStateException ("Session Closed ");
        }
        if (mySession.myCon.isClosed) {
        	throw new javax.jms.IllegalStateException ("Connection Closed ");
        }

        // only CLIENT_ACKNOWLEDGE sessions ack explicitly
        if(mySession.myackmode != 2) return;
    
        // The consumer's inAck flag is raised while this lock is held and lowered in the finally
        // block, whatever the outcome.
        synchronized(consumer.inAckLock){
          try{ 
        	consumer.inAck = true;
            if (consumer.isTopicBased){
            	// A synchronous topic consumer without auto-ack acks through consumer.nci and
            	// records lastAck from consumer.lastEvent; other topic consumers ack evt directly.
            	if (consumer.synchronous && !consumer.nci.isAutoAck()) {
            		consumer.nci.ack(evt.getEventID(), consumer.isSharedDurable || consumer.isSerialDurable, !mySession.myCon.enableSingleSharedDurableAck);
            		consumer.lastAck = consumer.lastEvent.getEventID();
            		if (Constants.debug) Constants.logger.info(consumer+" Iterator acked event "+consumer.lastAck);
            	}else{
            		evt.ack(mySession.myCon.syncTopicAcks,!mySession.myCon.enableSingleSharedDurableAck);
            		if (Constants.debug) Constants.logger.info(consumer+" Iterator acked event "+consumer.lastAck);
                if (Constants.debug) Constants.logger.info(consumer+" Durable acked event "+consumer.lastAck);
            	}
            	// lastCommitEid is set before the session call so it already holds this event's id
            	// when the session processes its other unacknowledged topic events.
            	consumer.lastCommitEid = evt.getEventID();
            	mySession.acknowledgeUnAckedTopicEvents(this);
             }else{
            	// The queue transaction reader nqatr is preferred when present; nqstr is used only
            	// when nqatr is null, and with neither the commit is skipped but lastEvent is
            	// still updated.
            	if (consumer.nqatr !=null){
            		consumer.nqatr.commit(evt.getEventID(), ! mySession.myCon.enableSingleQueueAck);
            		consumer.lastAck = evt.getEventID();
            		// A successful commit clears any recorded rollback by setting lastRollback to
            		// -1.
            		consumer.lastRollback = -1;
            		if (Constants.debug) Constants.logger.info("Consumer "+consumer+" ack'd eid "+evt.getEventID()+" from channel "+evt.getChannelName());
            	}else
            	if (consumer.nqstr != null ) {
            		consumer.nqstr.commit(evt.getEventID(), ! mySession.myCon.enableSingleQueueAck);
            		consumer.lastAck = evt.getEventID();
            	}
            	consumer.lastEvent = evt;
            	mySession.acknowledgeUnAckedQueueEvents(this);
             }
          } catch(nSessionNotConnectedException nsnce) {
	        // Not-connected and timeout failures become IllegalStateException; any other exception
	        // becomes a JMSException that keeps only its message text.
	        throw new javax.jms.IllegalStateException(nsnce.getMessage());           
          } catch (nRequestTimedOutException rtoe) {
        	throw new javax.jms.IllegalStateException(rtoe.getMessage());
          } catch (Exception e) {
        	throw new JMSException(e.getMessage()); 
          } finally {
        	// notify wakes one thread waiting on inAckLock after inAck is lowered.
        	consumer.inAck = false;
        	consumer.inAckLock.notify();
          }
        }
    }

    
    /**
     * Drops the body and makes it writable again; the message kind is restored from the runtime
     * class, so for example a TextMessageImpl keeps TextMessageType.
     */
    public void clearBody() throws javax.jms.JMSException, javax.jms.MessageNotWriteableException {
        if (Constants.trace) Constants.logger.info("[TRACE] Calling "+getClass().getSimpleName()+".clearBody()");
    	// consumed messages hand their output stream back to the pool
    	try{
    		// Only consumed messages return their output stream to the pool; baos is set to null
    		// afterwards so getBuffer falls back to buffer.
    		if (isConsumed && baos!=null) {
    			releaseOutputStream(baos);
    			baos = null;
    		}
    	}catch(Exception e){}
        buffer = null;
        if (this instanceof MapMessageImpl){
            setMtype(MapMessageType);
        } else if (this instanceof BytesMessageImpl){
            setMtype(BytesMessageType);
        } else if (this instanceof ObjectMessageImpl){
            setMtype(ObjectMessageType);
        } else if (this instanceof TextMessageImpl){
            setMtype(TextMessageType);
        } else if (this instanceof StreamMessageImpl){
            setMtype(StreamMessageType);
        } else {
            setMtype(BaseMessageType);
        }
        readOnly = false;
    }
    
	  protected void setBuffer(byte[] b){
		  buffer = b;
	  }

	  /**
	   * Copies the tail of b from start: a 10-byte array with start 4 gives a 6-byte buffer
	   * holding b[4..9]. A start greater than b.length makes the array size negative and throws.
	   */
	  protected void setBuffer(byte[] b, int start){
	        buffer = new byte[b.length - start]; 
	        System.arraycopy(b, start, buffer, 0, b.length - start);
	  }
	  /**
	   * Returns a fresh copy of baos's contents when baos exists, otherwise the buffer array
	   * itself; either way the message is marked as sent.
	   */
	  protected byte[] getBuffer(){
		  isSent = true;
	    if (baos !=null){return baos.toByteArray();}
	    else return buffer;
	  }
    
	  /**
	   * Body bytes used when baos is null; set by setBuffer and cleared by clearBody.
	   */
	  transient byte[] buffer;
	  
	  protected void setSession(SessionImpl ses){
		  mySession = ses;
	  }
	  
	/**
	 * The output event stream goes back alone; an input event stream also sends baos and bais back
	 * to their pools.
	 */
	protected void releaseStreams() {
		if (eos!=null) {			
			releaseEventStream(eos);
		}
		if (eis!=null) {
			releaseOutputStream(baos);
			releaseInputStream(bais);
			releaseEventStream(eis);
		}
	}

	
	/**
	 * Checks whether a value of the given object's type may be read as the requested type.
	 */
	protected boolean convert(Object b, int type) throws javax.jms.MessageFormatException {
		
		// Null and types not listed here match no branch and return false without throwing,
		// leaving the convertTo method to decide the result; an allowed pair returns true and a
		// disallowed pair throws MessageFormatException.
		if (b instanceof Boolean) {
			switch (type) {
				case type_boolean:
				case type_string:
		        break;
				default:
					throw new javax.jms.MessageFormatException("Illegal Object type conversion");
			}
	    } else if (b instanceof Byte) { // can be read as byte, int, short, long or string
			switch (type) {
				case type_byte:
				case type_int:
				case type_short:
				case type_long:					
				case type_string:
		        break;
				default:
					throw new javax.jms.MessageFormatException("Illegal Object type conversion");
			}        
	    } else if (b instanceof Short) { // can store short inside long int short or string
			switch (type) {
				case type_short:
				case type_int:
				case type_long:					
				case type_string:
		        break;
				default:
					throw new javax.jms.MessageFormatException("Illegal Object type conversion");
			}
	    } else if (b instanceof Float) { // can store in float ,double , or as string
			switch (type) {
				case type_string:
				case type_float:
				case type_double:
		        break;
				default:
					throw new javax.jms.MessageFormatException("Illegal Object type conversion");
			}
	    } else if (b instanceof Long) { // can store into string or long
			switch (type) {
				case type_string:
				case type_long:
		        break;
				default:
					throw new javax.jms.MessageFormatException("Illegal Object type conversion");
			}
	    } else if (b instanceof Integer) { // can store into int long or string
			switch (type) {
				case type_int:
				case type_long:
				case type_string:
		        break;
				default:
					throw new javax.jms.MessageFormatException("Illegal Object type conversion");
			}
	    } else if (b instanceof Double) { // can store into double string
			switch (type) {
				case type_string:
				case type_double:
		        break;
				default:
					throw new javax.jms.MessageFormatException("Illegal Object type conversion");
			}
	    } else if (b instanceof Character) {
			switch (type) {
				case type_char:
				case type_string:
		        break;
				default:
					throw new javax.jms.MessageFormatException("Illegal Object type conversion");
			}
	    } else if (b instanceof String) {  // a string can be read as any primitive except char
			switch (type) {
				case type_string:
				case type_boolean:
				case type_byte:
				case type_float:
				case type_double:
				case type_short:
				case type_int:
				case type_long:
		        break;
				default:
					throw new javax.jms.MessageFormatException("Illegal Object type conversion");
			}
	    } else if (b instanceof byte[]) {
			switch (type) {
				case type_byteArray:
		        break;
				default:
					throw new javax.jms.MessageFormatException("Illegal Object type conversion");
			}
	    }else return false;
		return true;
	}
		
	/**
	 * Wrappers use their own toString, so true gives "true" and a Float 1.5 gives "1.5"; null or
	 * an unlisted type yields null.
	 */
	protected String convertToString(Object b){
		
		if (b instanceof Boolean) {
			return b.toString();		
	    } else if (b instanceof Byte) { 
	    	return b.toString();		
	    } else if (b instanceof Short) { 
	    	return b.toString();		
	    } else if (b instanceof Float) { 
	    	return b.toString();		
	    } else if (b instanceof Long) { 
	    	return b.toString();		
	    } else if (b instanceof Integer) { 
	    	return b.toString();		
	    } else if (b instanceof Double) { 
	    	return b.toString();		
	    } else if (b instanceof Character) { 
	    	return b.toString();		
	    } else if (b instanceof String) {  
	    	return (String)b;
	    } else if (b instanceof byte[]) {
	    	// The byte array is decoded with the platform default charset.
	    	return new String((byte[])b);
	    }else return null;
	}
	
	/**
	 * Returns null for unlisted types; a String is parsed, so "12" gives 12 and "abc" throws
	 * NumberFormatException.
	 */
	protected Short convertToShort(Object b){
		
		if (b instanceof Short) {
			return (Short)b;		
	    } else if (b instanceof Byte) { 
	    	return ((Byte)b).shortValue();		
	    } else if (b instanceof Long) { 
	    	return ((Long)b).shortValue();		
	    } else if (b instanceof Integer) { 
	    	return ((Integer)b).shortValue();		
	    }else if (b instanceof String) { 
	    	return new Short((String)b);
	    }else return null;
	}
	
	/**
	 * Numeric wrappers are narrowed with byteValue; a String is parsed as a byte, so "300" throws
	 * NumberFormatException because it is out of range.
	 */
	protected Byte convertToByte(Object b){
		
		if (b instanceof Short) {
			return ((Short)b).byteValue();		
	    } else if (b instanceof Long) {
	    	return ((Long)b).byteValue();		
	    } else if (b instanceof Integer) { 
	    	return ((Integer)b).byteValue();		
	    } else if (b instanceof Byte) { 
	    	return (Byte)b;		
        }else if (b instanceof String) {
	    	return new Byte((String)b);
	    }else return null;
	}
	
	/**
	 * A String is parsed as an int, so "42" gives 42; Byte and Short widen, and null or an
	 * unlisted type gives null.
	 */
	protected Integer convertToInt(Object b){
		
	    if (b instanceof Long) { 
	    	return ((Long)b).intValue();		
	    } else if (b instanceof Byte) {
	    	return ((Byte)b).intValue();		
	    } else if (b instanceof Short) { 
	    	return ((Short)b).intValue();		
			} else if (b instanceof Integer) {
				return (Integer)b;
			}else if (b instanceof String) {  
	    	return new Integer((String)b);
	    }else return null;
	}
	
	/**
	 * Byte, Short and Integer widen to long; a String is parsed, so "9" gives 9L.
	 */
	protected Long convertToLong(Object b) throws javax.jms.MessageFormatException{
		
	    if (b instanceof Long) { 
	    	return (Long)b;		
	    } else if (b instanceof Byte) {
	    	return ((Byte)b).longValue();		
	    } else if (b instanceof Integer) { 
	    	return ((Integer)b).longValue();		
	    } else if (b instanceof Short) { 
	    	return ((Short)b).longValue();		
			}else if (b instanceof String) {
	    	return new Long((String)b);
	    }else return null;
	}
	
	/**
	 * Stored Float and Double values are returned even when NaN or infinite; only parsed Strings
	 * are checked.
	 */
	protected Float convertToFloat(Object b){
		
	    if (b instanceof Float) { 
	    	return (Float)b;		
	    } else if (b instanceof Double) {
	    	return ((Double)b).floatValue();		
	    }else if (b instanceof String) {
	    	Float f = new Float ((String)b);
	    	// Parsed strings must be finite numbers: "1e40" exceeds the float range and parses to
	    	// Infinity, so it throws, and "NaN" throws as well.
	    	if(f.isNaN()) throw new NumberFormatException("Value is Not a Number NaN");
	    	if(f.isInfinite()) throw new NumberFormatException("Value is infinite");
	    	return f;
	    }else return null;
	}
	
	/**
	 * Same rules as convertToFloat at double precision: "1e400" parses to Infinity and throws.
	 */
	protected Double convertToDouble(Object b) throws javax.jms.MessageFormatException{
		
	    if (b instanceof Double) { 
	    	return (Double)b;		
	    }else if (b instanceof Float) { // widening
	    	return ((Float)b).doubleValue();		
	    }else if (b instanceof String) {
	    	Double d = new Double ((String)b);
	    	if(d.isNaN()) throw new NumberFormatException("Value is Not a Number NaN");
	    	if(d.isInfinite()) throw new NumberFormatException("Value is infinite");
	    	return d;
	    }else return null;
	}
	
	/**
	 * Strings follow Boolean.valueOf, so "TRUE" and "true" give true while "yes" gives false; null
	 * or any other type gives false.
	 */
	protected Boolean convertToBoolean(Object b){
		
		if (b instanceof Boolean) { 
	    	return (Boolean)b;
		}else if(b instanceof String) {
			return Boolean.valueOf((String)b);
	    }else return false;
	}
	
	/**
	 * Only a stored Character converts; anything else gives null.
	 */
	protected Character convertToChar(Object b){
		
		if (b instanceof Character) { 
	    	return (Character)b;
	    }else return null;
	}
	
	/**
	 * A String is encoded with the platform default charset.
	 */
	protected byte[] convertToByteArray(Object b){
		
		if (b instanceof byte[]) { 
	    	return (byte[])b;		
	    }else if (b instanceof String) { 
	    	return ((String)b).getBytes();		
		}else return null;
	}

	/**
	 * Application calls use system = false, so the read-only properties flag applies.
	 */
	protected void checkProperty(String name) throws  JMSException, MessageNotWriteableException {
		checkProperty(name,false);
	}
	
	/**
	 * Rejects names that are null or empty, consist only of digits with an optional leading sign,
	 * contain a dot or an apostrophe, or appear in reservedIdentifiers; system callers skip only
	 * the read-only check.
	 */
	protected void checkProperty(String name, boolean system) throws  JMSException, MessageNotWriteableException {		
		if (readOnlyProperties & !system) throw new MessageNotWriteableException("Message is Read Only");
		if(name == null || name.equals("")) throw new IllegalArgumentException("Invalid property name : "+name);
    		
		// digit stays true while every character is a digit, with a '+' or '-' allowed only at
		// index 0: "123" and "-5" stay numeric and are rejected, while "a1" passes this test.
		boolean digit = true;
	    boolean illegal = false;
	    char[] chars = name.toCharArray();
	    for(int i = 0; i < chars.length; i++){
	         if (digit){
	             if (! Character.isDigit(chars[i])){
	                if (i==0 && (chars[i] == '+' || chars[i] == '-')){
	                }else digit = false;
	             }
	         }
	         // The character (char)0x27 is the single quote; a dot or quote anywhere marks the
	         // name illegal even when the digit test passes.
	         if(chars[i] == '.' || chars[i] == (char)0x27) illegal = true;
	    }       
	        
	    if(illegal || digit || reservedIdentifiers.contains(name)) throw new JMSException("Invalid property name : "+name);
	}
	/**
	 * Object input stream used by allocateObjectInStream that resolves classes through the current
	 * thread's context class loader first.
	 */
	private final static class nObjectInputStream extends ObjectInputStream{
		public nObjectInputStream( InputStream in ) throws IOException{
			super(in);
		}
		public Class resolveClass( ObjectStreamClass desc ) throws IOException, ClassNotFoundException{
			Class clazz=null;
			try{
				// If the context loader throws, including when it is null, the default
				// ObjectInputStream lookup is used instead.
				clazz=Thread.currentThread().getContextClassLoader().loadClass(desc.getName());
			}
			catch(Exception e)
			{
				clazz=super.resolveClass(desc);
			}
			return clazz;
		}
	}
}
