package com.zalvavio.nirvana.nJMS;

/**
 * The ExceptionListenerImpl interface allows a Java JMS Application to be
 * notified of a JMS exception.
 */
public interface ExceptionListenerImpl {
    /**
     * @param jmsException the exception raised
     */
    void onException(javax.jms.JMSException jmsException);
}
