/*
 * Binds one JMS session to the XAResource contract that a transaction manager drives. Each call is
 * forwarded to the resource manager held by the session's connection, passing this resource along
 * with the Xid. start obtains a transaction id from that manager, stores it on the session as the
 * current XA transaction and registers the session. end detaches the Xid and suspends or ends the
 * branch; prepare, commit and rollback follow, and a successful commit clears the session's
 * current id. The calls that change transaction state are synchronized, so on one resource they
 * run one at a time.
 */
package com.zalvavio.nirvana.nJMS;

import javax.jms.XASession;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

public class XAResourceImpl implements XAResource {
    /**
     * Held in milliseconds; the default 300000 is 300 seconds, the value getTransactionTimeout
     * reports.
     */
    private int transactionTimeout = 300000;
    /**
     * Every forwarded call reaches the resource manager through this session's connection, and
     * isSameRM compares through it.
     */
    protected SessionImpl mySession = null;

    /**
     * Construct an XAResourceImpl
     * 
     * @param ms The <code>SessionImpl</code> to be linked with
     */
    public XAResourceImpl(SessionImpl ms) {
        if (Constants.trace) {
            Constants.logger.info("[TRACE] XAResouceImpl - Constructor");
        }
        mySession = ms;
    }

    /**
     * Add an event to this XAResource
     * 
     * @param crn The channel to which this event is destined for
     * @param ev The event object
     * @throws Exception if there is an error adding the event
     */
    public synchronized void addEvent(Object crn, MessageImpl ev) throws Exception {
        if (Constants.trace) {
            Constants.logger.info("[TRACE] XAResouceImpl - Calling addEvent for " + crn.toString() + " - msg: " + ev.toString());
        }

        // The manager receives the channel, this resource and the event; a failure is traced and
        // rethrown unchanged.
        try {
            mySession.myCon.myResourceMgr.addEvent(crn, this, ev);
        } catch (Exception e) {
            if (Constants.trace) {
                Constants.logger.info("[TRACE] XAResouceImpl - addEvent failed for " + crn.toString());
            }
            throw (e);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.transaction.xa.XAResource#commit(javax.transaction.xa.Xid, boolean)
     */
    public synchronized void commit(Xid xid, boolean onePhase) throws XAException {
        if (Constants.trace) {
            Constants.logger.info("[TRACE] XAResouceImpl - Calling commit for " + xid.toString());
        }

        try {
            mySession.myCon.myResourceMgr.commit(xid, this, onePhase);
            // The session's current XA transaction id is cleared only after the manager's commit
            // succeeds. On a JMSException it stays set, and the XAException text carries the
            // global transaction id bytes turned into a String with the platform charset.
            mySession.setCurrentXATxId(null);
        } catch (javax.jms.JMSException e) {
            if (Constants.trace) {
                Constants.logger.info("[TRACE] XAResouceImpl - commit failed for " + xid.toString());
            }
            throw new XAException("Commit error..." + new String(xid.getGlobalTransactionId()));
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.transaction.xa.XAResource#end(javax.transaction.xa.Xid, int)
     */
    public synchronized void end(Xid xid, int flag) throws XAException {
        if (Constants.trace) {
            Constants.logger.info("[TRACE] XAResouceImpl - Calling end() for " + xid.toString() + "flag = " + flag);
        }

        // A branch cannot be ended once the connection's myNsession has lost its connection.
        if (!mySession.myCon.myNsession.isConnected()) {
            throw new XAException("The connection is closed.");
        }

        // Each handled flag first detaches the Xid from the session, ignoring a JMSException from
        // that step. TMSUSPEND then suspends the branch for a later start with TMRESUME, TMSUCCESS
        // ends it with true and TMFAIL ends it with false. Any other flag does nothing beyond the
        // connection check.
        switch (flag) {
        case XAResource.TMSUSPEND:
            try {
                mySession.unsetXid(xid);
            } catch (javax.jms.JMSException e) {
            }
            mySession.myCon.myResourceMgr.suspendTx(xid);
            break;
        case XAResource.TMSUCCESS:
            try {
                mySession.unsetXid(xid);
            } catch (javax.jms.JMSException e) {
            }
            mySession.myCon.myResourceMgr.endTx(xid, true);
            break;
        case XAResource.TMFAIL:
            try {
                mySession.unsetXid(xid);
            } catch (javax.jms.JMSException e) {
            }
            mySession.myCon.myResourceMgr.endTx(xid, false);
            break;
        }

    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.transaction.xa.XAResource#forget(javax.transaction.xa.Xid)
     */
    public void forget(Xid xid) throws XAException {
    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.transaction.xa.XAResource#getTransactionTimeout()
     */
    public int getTransactionTimeout() throws XAException {
        // Converts the stored milliseconds to seconds, e.g. 300000 gives 300.
        return transactionTimeout / 1000;
    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.transaction.xa.XAResource#isSameRM(javax.transaction.xa.XAResource)
     */
    public boolean isSameRM(XAResource arg0) throws XAException {
        // A resource of another class is never reported as sharing the manager.
        if (!(arg0 instanceof XAResourceImpl)) {
            return false;
        }

        // Reference comparison: two resources match when their sessions' connections hold the same
        // manager object, and each XAConnectionImpl constructor makes a new one.
        return (((XAResourceImpl) arg0).mySession.myCon.myResourceMgr == mySession.myCon.myResourceMgr);
    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.transaction.xa.XAResource#prepare(javax.transaction.xa.Xid)
     */
    public synchronized int prepare(Xid xid) throws XAException {

        if (Constants.trace) {
            Constants.logger.info("[TRACE] XAResouceImpl - Calling prepare() for " + xid.toString());
        }

        try {
            // The manager's prepare vote is returned unchanged; a JMSException becomes an
            // XAException naming the global transaction id.
            return mySession.myCon.myResourceMgr.prepare(xid, this);
        } catch (javax.jms.JMSException e) {
            if (Constants.trace) {
                Constants.logger.info("[TRACE] XAResouceImpl - prepare() failed for " + xid.toString());
            }
            throw new XAException("Prepare failed " + new String(xid.getGlobalTransactionId()));
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.transaction.xa.XAResource#recover(int)
     */
    public javax.transaction.xa.Xid[] recover(int arg0) throws XAException {
        return new javax.transaction.xa.Xid[0];
    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.transaction.xa.XAResource#rollback(javax.transaction.xa.Xid)
     */
    public synchronized void rollback(Xid xid) throws XAException {
        try {
            if (Constants.trace) {
                Constants.logger.info("[TRACE] XAResouceImpl - Calling rollback() for " + xid.toString());
            }
            // A JMSException from the manager's rollback is traced and turned into an XAException
            // naming the global transaction id.
            mySession.myCon.myResourceMgr.rollback(xid, this);
        } catch (javax.jms.JMSException e) {
            if (Constants.trace) {
                Constants.logger.info("[TRACE] XAResouceImpl - rollback() failed for " + xid.toString());
            }
            throw new XAException("Rollback failed for " + new String(xid.getGlobalTransactionId()));
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.transaction.xa.XAResource#setTransactionTimeout(int)
     */
    public boolean setTransactionTimeout(int arg0) throws XAException {
        // Zero restores the 300000 ms default; any other value is taken as seconds, e.g. 60
        // becomes 60000. Values above 2147483 overflow the int product. The method always reports
        // true.
        if (arg0 == 0) {
            transactionTimeout = 300000;
        } else {
            transactionTimeout = arg0 * 1000;
        }
        return true;
    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.transaction.xa.XAResource#start(javax.transaction.xa.Xid, int)
     */
    public synchronized void start(Xid xid, int flag) throws XAException {

        if (Constants.trace) {
            Constants.logger.info("[TRACE] XAResouceImpl - Calling start() for " + xid.toString() + " flag = " + flag);
        }

        // TMNOFLAGS starts a new transaction, TMRESUME resumes a suspended one and TMJOIN joins an
        // existing one. The id the manager returns becomes the session's current XA transaction.
        // Any other flag leaves that id as it was but still registers the session below.
        switch (flag) {
        case XAResource.TMNOFLAGS:
            mySession.setCurrentXATxId(mySession.myCon.myResourceMgr.startTx(xid));
            break;
        case XAResource.TMRESUME:
            mySession.setCurrentXATxId(mySession.myCon.myResourceMgr.resumeTx(xid));
            break;
        case XAResource.TMJOIN:
            mySession.setCurrentXATxId(mySession.myCon.myResourceMgr.joinTx(xid));
            break;
        }

        // register the XA session with the resource manager
        try {
            // A registration failure is traced and reported to the caller as an XAException.
            mySession.myCon.myResourceMgr.addXASession(xid, this, (XASession) mySession);
        } catch (Exception e) {
            if (Constants.trace) {
                Constants.logger.info("[TRACE] XAResouceImpl - Exception adding XA session");
            }
            XAException xae = new XAException("Start failed " + new String(xid.getGlobalTransactionId()));
            // Chaining the cause keeps the registration error available to the caller.
            xae.initCause(e);
            throw xae;
        }
    }

}
