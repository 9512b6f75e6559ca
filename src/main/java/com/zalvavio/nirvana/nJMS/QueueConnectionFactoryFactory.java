package com.zalvavio.nirvana.nJMS;

/**
 * Administered factory class for the JMS QueueConnectionFactory object.
 */
public class QueueConnectionFactoryFactory extends ConnectionFactoryFactory
{

  /**
   * All behaviour comes from ConnectionFactoryFactory; this type only gives it a queue-specific
   * name.
   */
  public QueueConnectionFactoryFactory()
  {
  }

}
