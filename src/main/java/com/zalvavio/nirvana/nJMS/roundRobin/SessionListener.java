/*
 * Callbacks through which SessionImpl tells registered producers and destinations about suspended,
 * reactivated or added sessions, commits, and objects created for new sessions.
 */
package com.zalvavio.nirvana.nJMS.roundRobin;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MessageProducer;
import javax.jms.Session;

interface SessionListener {
  public void sessionSuspended(Session s);
  public void sessionActivated(Session s);
  public void commit() throws JMSException;
  public void addNewMessageProducer(Session s, MessageProducer producer);
  public void addNewDestination(Session s, Destination dest) throws JMSException;
}
