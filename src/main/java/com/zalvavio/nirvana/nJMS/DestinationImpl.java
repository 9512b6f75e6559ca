/*
 * Represents a JMS destination by its resource name, held as a String, a byte array or both, and
 * converts lazily between the two forms. getReference lets the destination be bound in JNDI:
 * topics and queues get references naming their own factories, while any other destination gets a
 * bare Destination reference carrying the name as a string address.
 */
package com.zalvavio.nirvana.nJMS;

import java.io.Serializable;

import javax.jms.Destination;
import javax.jms.Queue;
import javax.jms.Topic;
import javax.naming.Context;
import javax.naming.Reference;
import javax.naming.Referenceable;
import javax.naming.StringRefAddr;

public class DestinationImpl implements Referenceable, Serializable, Destination {    
	protected String myRNAME = null;
    protected byte[] myRNAMEArray = null;
    /**
     * Transient, so the context is not serialised with the destination and is null after
     * deserialisation.
     */
    protected transient Context ctx = null;

    protected static final int BasicType = 0;
    protected static final int TopicType = 1;
    protected static final int QueueType = 2;
    protected static final int TemporaryQueueType = 3;
    protected static final int TemporaryTopicType = 4;

    public DestinationImpl()
    {
        if(Constants.trace) Constants.logger.info("[TRACE] Constructing " + this.getClass().getSimpleName());
    }
    
    public DestinationImpl(String rname)
    {
        if(Constants.trace) Constants.logger.info("[TRACE] Constructing " + this.getClass().getSimpleName());
        myRNAME = rname;
    }
    
    public DestinationImpl(byte[] rname)
    {
        if(Constants.trace) Constants.logger.info("[TRACE] Constructing " + this.getClass().getSimpleName());
        myRNAMEArray = rname;
    }

    @Override
    public Reference getReference()
    {
        if(Constants.trace) Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".getReference()");
        Reference ref = null;
        
        try
        {          
            // The instanceof checks test the runtime class, so a subclass implementing Topic or
            // Queue gets the matching factory in its reference.
            if(this instanceof Topic)
            {
                return new Reference(Topic.class.getName(), new StringRefAddr("Topic", getRNAME()), TopicFactory.class.getName(), null);
            }
            else if(this instanceof Queue)
            {
                return new Reference(Queue.class.getName(), new StringRefAddr("Queue", getRNAME()), QueueFactory.class.getName(), null);
            }
            else
            {
                // Built without a factory class, with the name added afterwards as a Destination
                // address.
                Reference dReference = new Reference(Destination.class.getName());
                dReference.add(new StringRefAddr("Destination", getRNAME()));
                return dReference;
            }

        } 
        catch (Exception e) 
        {
            e.printStackTrace();
        }
        return ref;
    }
    
    public String getRNAME()
    {
        // Decodes the bytes with the platform default charset on first use and caches the result
        // in myRNAME.
        if(myRNAME == null)
        {
            myRNAME = new String(myRNAMEArray);
        }
        return myRNAME;
    }
    
    public void setRNAME(String rname)
    {
        if(Constants.trace) Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".setRNAME()");
        myRNAME = rname;
        // Clears the byte form so getRNAMEArray re-encodes the new name instead of returning the
        // old bytes.
        myRNAMEArray = null;
    }

    /**
     * Returns only the stored string without decoding the bytes, so it is null for a destination
     * built from bytes until getRNAME has run.
     */
    protected String getRNAMEs()
    {
        return myRNAME;
    }
    protected byte[] getRNAMEArray()
    {
        if(myRNAMEArray == null)
        {
            // Encodes with the platform default charset, matching the decoding in getRNAME.
            myRNAMEArray = myRNAME.getBytes();
        }
        return myRNAMEArray;
    }
    public String toString()
    {
        return getRNAME();
    }

    public long getAttributesId()
    {
        return -1;
    }
}
