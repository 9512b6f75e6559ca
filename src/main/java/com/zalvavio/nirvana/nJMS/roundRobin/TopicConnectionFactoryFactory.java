package com.zalvavio.nirvana.nJMS.roundRobin;

import javax.jms.ConnectionFactory;
import javax.jms.JMSException;
import javax.naming.RefAddr;
import javax.naming.Reference;

/**
 * Object factory giving topic connection factories for round robin mode from a naming Reference.
 */
@Deprecated
public class TopicConnectionFactoryFactory extends ConnectionFactoryFactory{

	public TopicConnectionFactoryFactory(){
        if (Constants.canTrace()){
            Constants.trace("[RR] Constructing " + this.getClass().getSimpleName());
        }
    }

	/**
	 * @param ref Reference
	 * @return RefAddr
	 */
	protected RefAddr getRefAddr(Reference ref)
	{
		// Reads the address stored under the "TopicConnectionFactory" key; null when the reference
		// has none.
		return ref.get("TopicConnectionFactory");
	}

	/**
	 * @param name String
	 * @param connAddr RefAddr 
	 * @return ConnectionFactory
	 * @throws JMSException Thrown if problems occure creating the connection factory
	 */
	protected ConnectionFactory createConnectionFactory(String name, RefAddr connAddr)
		throws JMSException
	{
		if (Constants.canTrace()) {
            Constants.trace("[RR] createConnectionFactory "+this.getClass().getSimpleName());
        }
		return new TopicConnectionFactoryImpl(name, connAddr);
	}

}
