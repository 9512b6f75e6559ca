package com.zalvavio.nirvana.nJMS;

/**
 * The TopicConnectionFactoryFactory class is used to obtain an administered TopicConnectionFactory
 * object from a JNDI service
 * @see javax.jms.TopicConnectionFactory
 */
public class TopicConnectionFactoryFactory extends ConnectionFactoryFactory
{
}
