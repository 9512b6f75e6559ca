package com.zalvavio.nirvana.nJMS;

import java.util.Enumeration;

import javax.jms.Queue;
import javax.jms.QueueBrowser;

/**
 * QueueBrowser object is a simple object that is used to browse messages on a Queue.
 * Since the messages are only browsed and not removed from the queue, there is no question
 * of commiting a receive under a transaction.
 * <P>
 * When the getEnumeration() call is invoked on the QueueBrowser, an Enumeration is
 * returned that allows the caller to iterate over the messages in the browser's view of the queue.
 */
public class QueueBrowserImpl implements QueueBrowser
{

    /**
     * Both fields are assigned by package code after construction. getQueue and getEnumeration
     * need myQueueRec set first; close works without it.
     */
    QueueReceiverImpl myQueueRec;
    String messageSelector;

    public QueueBrowserImpl()
    {
        myQueueRec = null;
        messageSelector = null;
        if (Constants.trace) Constants.logger.info("[TRACE] Constructing " + this.getClass().getSimpleName());

    }

  
  /**
   * Get the QueueBrowser's message selector expression.
   *
   * @return This QueueBrowser's message selector.
   *
   * @throws javax.jms.JMSException If no message selector is defined.
   */
    public java.lang.String getMessageSelector() throws javax.jms.JMSException
    {
        if (Constants.trace) Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".getMessageSelector()");
        // A browser without a selector throws here instead of returning null.
        if (messageSelector == null) throw new javax.jms.JMSException("QueueBrowser: Message Selector not defined");
        return messageSelector;
    }

  /**
   * Get the queue associated with this queue browser.
   *
   * @return This browser's Queue
   *
   * @throws javax.jms.JMSException If no queue is available.
   */
    public javax.jms.Queue getQueue() throws javax.jms.JMSException
    {
        if (Constants.trace) Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".getQueue()");
        // The receiver's destination is returned cast to Queue.
        if (myQueueRec.myDest == null)
            throw new javax.jms.JMSException("Queue: No queue available");
        else
            return (Queue)myQueueRec.myDest;
    }

  /**
   * Closes the underlying receiver, if any.
   */
    public void close() throws javax.jms.JMSException
    {
        if (Constants.trace) Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".close()");
        if (myQueueRec!=null) myQueueRec.close();

    }


  /**
   * Get an enumeration that will be used to scan the queue's messages.
   *
   * @return enumeration that will be used to scan the queue's messages.
   *
   * @throws JMSException If no queue is available or the browser cannot be added.
   */
    public Enumeration getEnumeration() throws JMSException
    {
        if (Constants.trace) Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".getEnumeration()");
        // With a queue present, browsing is handed to the receiver. Any failure is rethrown as a
        // JMSException that carries only the original message text.
        if (myQueueRec.messageQ == null)
            throw new JMSException("Queue: No Queue available");
        else {
            try {
                return myQueueRec.addBrowser();
            } catch (Exception e) {
                e.printStackTrace();
                throw new JMSException(e.getMessage());
            }
        }

    }
}
