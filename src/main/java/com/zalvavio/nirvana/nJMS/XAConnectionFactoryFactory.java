package com.zalvavio.nirvana.nJMS;

/**
 * The XAConnectionFactoryFactory class is used to obtain an administered XAConnectionFactory
 * object from a JNDI service
 * @see javax.jms.XAConnectionFactory
 */
public class XAConnectionFactoryFactory  extends ConnectionFactoryFactory
{
}
