package com.zalvavio.nirvana.nJMS;

/**
 *  The Factory for XA TopicConnectionFactory objects
 */

public class XATopicConnectionFactoryFactory extends XAConnectionFactoryFactory {
}
