package com.zalvavio.nirvana.nJMS;

import javax.jms.Session;
import javax.jms.TransactionRolledBackException;
import javax.jms.XASession;
import javax.transaction.xa.XAResource;

/**
 * This class implements an XA Session
 */
public class XASessionImpl extends SessionImpl implements XASession {
	
	public XASessionImpl(XAConnectionImpl myCon) {
		super(myCon);
		if (Constants.trace)
			Constants.logger.info("[TRACE] XAsessionImpl - constructor");
		// Always transacted with acknowledge mode 0, so delivery is settled by commitXA or
		// abortXA.
		isTransacted = true;
		myackmode = 0;
		myResource = new XAResourceImpl(this);
	}

	/**
     * This operation can only be done on "normal" Sessions.
     * @throws javax.jms.TransactionRolledBackException
     * @throws javax.jms.JMSException
     * @throws javax.jms.IllegalStateException
	 */
	public void commit() throws javax.jms.JMSException, TransactionRolledBackException, javax.jms.IllegalStateException {
		// Plain commit is refused; the transaction manager drives completion through the XA
		// resource.
		if (Constants.trace)
			Constants.logger.info("[TRACE] XAsessionImpl - commit (incorrect usage)"); //$NON-NLS-1$
		throw new javax.jms.IllegalStateException("Cannot commit an XASession");
	}
	/**
	 * This will not commit an XA transaction it will commit the underlying message delivery events.
	 */
	public void commitXA() throws javax.jms.JMSException, TransactionRolledBackException, javax.jms.IllegalStateException {
		if (Constants.trace)
			Constants.logger.info("[TRACE] XAsessionImpl - XAcommit"); //$NON-NLS-1$
		super.commit();
	}
	
	public Session getSession() throws javax.jms.JMSException {
		return this;
	}
	
	public XAResource getXAResource() {
		if (Constants.trace)
			Constants.logger.info("[TRACE] XAsessionImpl - getXAResource"); //$NON-NLS-1$
		return myResource;
	}
	
	/**
     * This operation can only be done on "normal" Sessions.
     * @throws javax.jms.JMSException
     * @throws javax.jms.IllegalStateException
	 */
	public void rollback() throws javax.jms.JMSException, javax.jms.IllegalStateException {
		if (Constants.trace)
			Constants.logger.info("[TRACE] XAsessionImpl - rollback (incorrect usage)"); //$NON-NLS-1$
		throw new javax.jms.IllegalStateException("Cannot rollback an XASession");
	}

	/**
	 * Rolls back received messages through the plain session rollback, which rollback() blocks for
	 * callers.
	 */
	public void abortXA() throws javax.jms.JMSException, TransactionRolledBackException, javax.jms.IllegalStateException {
		if (Constants.trace)
			Constants.logger.info("[TRACE] XAsessionImpl - abortXA"); //$NON-NLS-1$
		super.rollback();
	}
}
