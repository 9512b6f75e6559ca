/*
 * Provides an XA topic session whose topic view is a new TopicSessionImpl built over the
 * connection and this session.
 */
package com.zalvavio.nirvana.nJMS;

import javax.jms.TopicSession;
import javax.jms.XATopicSession;

/**
 * An Implementation of an XA Topic Session
 */
public class XATopicSessionImpl extends XASessionImpl implements XATopicSession {

	public XATopicSessionImpl(XAConnectionImpl myCon) {
		super(myCon);
	}
	
	public TopicSession getTopicSession() throws javax.jms.JMSException {
		return new TopicSessionImpl(myCon,this);
	}
}
