package com.zalvavio.nirvana.nJMS;

import javax.jms.QueueSession;
import javax.jms.XAQueueSession;

/**
 * XA session that can also expose a QueueSession view of itself.
 */
public class XAQueueSessionImpl extends XASessionImpl implements XAQueueSession {

    /**
     * Class constructor
     * 
     * @param connection The <code>XAConnection</code> that this session is to be part of
     */
    public XAQueueSessionImpl(XAConnectionImpl connection) {
        super(connection);
    }

    /**
     * This returns a <code>QeueSession</code> that is linked with this Session.
     * 
     * @returns a <code>QeueSession</code> that is linked with this Session.
     */
    public QueueSession getQueueSession() throws javax.jms.JMSException {
        // A new QueueSessionImpl is created on each call, each one linked to this XA session.
        return new QueueSessionImpl(myCon, this);
    }
}
