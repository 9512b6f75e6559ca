/*
 * Reports fixed JMS connection metadata: JMS API version 1.1, provider name and version constants,
 * and the JMSX property names. Each getter logs only when tracing is on and returns a literal, and
 * the property-name list is filled once per instance in the constructor.
 */
package com.zalvavio.nirvana.nJMS;

import java.util.Enumeration;
import java.util.Vector;

import javax.jms.ConnectionMetaData;

public class ConnectionMetaDataImpl implements ConnectionMetaData
{
    protected static final String JMSXUserID = "JMSXUserID";
    protected static final String JMSXAppID = "JMSXAppID";
    protected static final String JMSXDeliveryCount = "JMSXDeliveryCount";
    protected static final String JMSXGroupID = "JMSXGroupID";
    protected static final String JMSXGroupSeq = "JMSXGroupSeq";
    protected static final String JMSXProducerTXID = "JMSXProducerTXID";
    protected static final String JMSXConsumerTXID = "JMSXConsumerTXID";
    protected static final String JMSXRcvTimestamp = "JMSXRcvTimestamp";
    protected static final String JMSXState = "JMSXState";

    
	/**
	 * Holds the JMSX names in the order the constructor adds them, which is the order
	 * getJMSXPropertyNames enumerates. This order differs from the declaration order, placing the
	 * producer transaction id before the group id.
	 */
	private Vector jmsxkeys = new Vector();

    public ConnectionMetaDataImpl()
    {
        if(Constants.trace) Constants.logger.info("[TRACE] Constructing " + this.getClass().getSimpleName());
        jmsxkeys.addElement(JMSXUserID);
        jmsxkeys.addElement(JMSXAppID);
        jmsxkeys.addElement(JMSXDeliveryCount);
        jmsxkeys.addElement(JMSXProducerTXID);
        jmsxkeys.addElement(JMSXGroupID);
        jmsxkeys.addElement(JMSXGroupSeq);
        jmsxkeys.addElement(JMSXConsumerTXID);
        jmsxkeys.addElement(JMSXRcvTimestamp);
        jmsxkeys.addElement(JMSXState);
        
    }
    /**
     * Major and minor together give 1 and 1, matching the "1.1" returned by getJMSVersion.
     */
    @Override
    public int getJMSMajorVersion() throws javax.jms.JMSException
	{        
		if(Constants.trace) Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".getJMSMajorVersion()");
		return 1;
    }

    @Override
    public int getJMSMinorVersion() throws javax.jms.JMSException
	{
		if(Constants.trace) Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".getJMSMinorVersion()");
		return 1;
    }

    @Override
    public String getJMSProviderName() throws javax.jms.JMSException 
	{
		if(Constants.trace) Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".getJMSProviderName()");
        return "Universal Messaging";
    }
    
    @Override
    public String getJMSVersion() throws javax.jms.JMSException
	{
		if(Constants.trace) Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".getJMSVersion()");
		return "1.1";
    }
    
    /**
     * The major and minor parts, 10 and 3, match the leading numbers of the getProviderVersion
     * string.
     */
    @Override
    public int getProviderMajorVersion() throws javax.jms.JMSException
	{
		if(Constants.trace) Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".getProviderMajorVersion()");
		return 10;
    }
    
    @Override
    public int getProviderMinorVersion() throws JMSException 
	{
        if(Constants.trace) Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".getProviderMinorVersion()");
		return 3;
    }
    
    @Override
    public String getProviderVersion() throws JMSException 
	{
        if(Constants.trace) Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".getProviderVersion()");
		return "10.3.0 Build 118207 February 14 2019";
    }
    
    /**
     * Each call returns a new Enumeration over the same vector, listing all nine names in
     * constructor order.
     */
    @Override
    public Enumeration getJMSXPropertyNames() throws javax.jms.JMSException
	{
		if(Constants.trace) Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".getJMSXPropertyNames()");
        return jmsxkeys.elements();
    }
}
