/*
 * Tracks XA transactions for one connection, keyed by Xid, with the buffered outgoing messages and
 * the receiving session of each XAResource that takes part. addEvent and addXASession only record
 * work; nothing is sent to the server until prepare or a one-phase commit. Those two group the
 * buffered messages by destination into nTransaction objects kept per resource in
 * XAResourceNirvanaTX. Callers are expected to go startTx, addEvent/addXASession, endTx, then
 * either prepare followed by commit(false), commit(true) alone, or rollback. Of the state bytes,
 * only TX_PREPARED is ever tested, by commitTwoPhase and rollback.
 */
package com.zalvavio.nirvana.nJMS;

import com.zalvavio.nirvana.client.nBaseClientException;
import com.zalvavio.nirvana.client.nChannel;
import com.zalvavio.nirvana.client.nChannelAttributes;
import com.zalvavio.nirvana.client.nChannelNotFoundException;
import com.zalvavio.nirvana.client.nMaxBufferSizeExceededException;
import com.zalvavio.nirvana.client.nQueue;
import com.zalvavio.nirvana.client.nRequestTimedOutException;
import com.zalvavio.nirvana.client.nSecurityException;
import com.zalvavio.nirvana.client.nSessionNotConnectedException;
import com.zalvavio.nirvana.client.nSessionPausedException;
import com.zalvavio.nirvana.client.nTransaction;
import com.zalvavio.nirvana.client.nTransactionAlreadyAbortedException;
import com.zalvavio.nirvana.client.nTransactionAlreadyCommittedException;
import com.zalvavio.nirvana.client.nTransactionAttributes;
import com.zalvavio.nirvana.client.nTransactionFactory;
import com.zalvavio.nirvana.client.nTransactionNoSuchTXIDException;
import com.zalvavio.nirvana.client.nTransactionNotStartedException;
import com.zalvavio.nirvana.client.nUnexpectedResponseException;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.jms.Session;
import javax.jms.XASession;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

/**
 * The XAResourceManagerImpl class is used by the nJMS Client to implement XA 
 * Transaction functionality.
 */
public class XAResourceManagerImpl {
	/**
	 * Constant to represent an open Transaction state
	 */
	private static final byte TX_OPEN = 0x00;
	/**
	 * Constant to represent an ended Transaction state
	 */
	private static final byte TX_ENDED = TX_OPEN + 1;
	/**
	 * Constant to represent a suspended Transaction state
	 */
	private static final byte TX_SUSPENDED = TX_OPEN + 2;
	/**
	 * Constant to represent an prepared Transaction state
	 */
	private static final byte TX_PREPARED = TX_OPEN + 3;
	/**
	 * Constant to represent an committed Transaction state
	 */
	private static final byte TX_COMMITED = TX_OPEN + 4;
	/**
	 * Constant to represent an rolled back Transaction state
	 */
	private static final byte TX_ROLLEDBACK = TX_OPEN + 5;
	/**
	 * Holds the XAConnection that will be used during transactions
	 * @see com.zalvavio.nirvana.nJMS.XAConnectionImpl
	 */
	protected XAConnectionImpl myXAConnection = null;

	/**
	 * Xid to per-transaction record; filled by startTx and emptied by commit or rollback once no
	 * resource still holds entries, and looked up with an Object id through equals/hashCode.
	 */
	protected Hashtable<Xid, TX> XATransactions = new Hashtable<Xid, TX>();

	/**
	 * Per XAResource, destination path to the nTransaction carrying that resource's messages;
	 * keyed by resource only, so each resource holds one such map at a time, and commit and
	 * rollback drop it.
	 */
	protected Hashtable<XAResource, Hashtable<String, nTransaction>> XAResourceNirvanaTX = new Hashtable<XAResource, Hashtable<String, nTransaction>>();

	/**
	 * Constructor
	 * @param myXAConnection The XA connection used by this manager
	 */
	public XAResourceManagerImpl(XAConnectionImpl myXAConnection) {
		if (Constants.trace)
			Constants.logger.info("[TRACE] XAResouceManagerImpl - Constructor");
		this.myXAConnection=myXAConnection;
	}

    /**
     * Commits a transaction
     * @param transactionId The id of the transaction
     * @param myId The XAResource that is associated with the current session
     * @param onePhase flag denoting the commit mode
     * @throws XAException
     * @throws JMSException
     */
	public void commit(Object transactionId, XAResource myId, boolean onePhase) throws XAException,
	    JMSException {
		if (Constants.trace)
			Constants.logger.info("[TRACE] XAResouceManagerImpl - Calling commit for " + transactionId.toString());
		TX currentTX = XATransactions.get(transactionId);
		if (currentTX == null) {
			throw new XAException(XAException.XAER_NOTA);
		}
		// May be null when this resource never called addEvent; commitOnePhase treats null as zero
		// messages.
		Vector outgoingMsgs = currentTX.outgoingMessages.get(myId);
		if (onePhase) {
			commitOnePhase(transactionId, myId, currentTX, outgoingMsgs);
		} else {
			commitTwoPhase(transactionId, myId, currentTX);
		}
		// Per-resource cleanup runs only after the chosen commit path returns; if it throws, the
		// entries stay so rollback can still find them.
		XAResourceNirvanaTX.remove(myId);
		currentTX.outgoingMessages.remove(myId);
		currentTX.receivingSessions.remove(myId);
		// The Xid is dropped once no resource has buffered messages left; a resource that only
		// received never added an outgoingMessages entry and does not hold it open. Example: A and
		// B both sent, committing A leaves size 1 and keeps the Xid, committing B leaves 0 and
		// removes it.
		if (currentTX.outgoingMessages.size() == 0) {
			XATransactions.remove(transactionId);
			currentTX.txState = TX_COMMITED;
		}
	}

    /**
     * Commits a two-phase transaction
     * @param transactionId The id of the transaction
     * @param myId The XAResource that is associated with the current session
     * @param currentTX The transaction to commit
     * @throws XAException
     */
	private void commitTwoPhase(Object transactionId, XAResource myId, TX currentTX) throws XAException {
		// prepare sets TX_PREPARED only after it has published every message, so a second phase
		// without a successful prepare is a protocol error.
		if (currentTX.txState != TX_PREPARED) {
			throw new XAException(XAException.XAER_PROTO);
		}
		// Deadline from the resource timeout in seconds; a 30 second timeout gives now plus 30000
		// ms, which bounds both retry loops below.
		long commitTimeout = System.currentTimeMillis() + myId.getTransactionTimeout() * 1000;

		Hashtable nTXs;
		// Read under the table lock, matching the lock held where other methods create the map.
		synchronized (XAResourceNirvanaTX) {
			nTXs = XAResourceNirvanaTX.get(myId);
			if (nTXs == null) {
				throw new XAException(XAException.XAER_NOTA);
			}
		}
		if (Constants.trace)
			Constants.logger.info("[TRACE] XAResouceManagerImpl - twoPhase " + transactionId.toString()	+ " committing "	+ nTXs.size() + " events");
		// Each nTransaction is retried until it reports committed or the deadline passes.
		for (Enumeration e = nTXs.elements(); e.hasMoreElements();) {
			boolean committed = false;
			nTransaction trans = (nTransaction) e.nextElement();
			while (!committed) {
				// Checked on every pass, so transient failures that keep looping end as
				// XA_RBTIMEOUT rather than spinning forever.
				if (commitTimeout < System.currentTimeMillis()) {
					if (Constants.trace)
						Constants.logger.info(" [TRACE] XAResourceManagerImpl - twoPhase " + transactionId.toString()	+ " failed commit, reason: commit timed out");
					throw new XAException(XAException.XA_RBTIMEOUT);
				}

				// Connection problems while checking the state are retried; other failures fall through to commit
				try {
					// Asking first avoids a second commit when an earlier attempt reached the
					// server before the connection failed; continue returns to the loop test,
					// which then ends.
					if (trans.isCommitted()) {
						committed = true;
						continue;
					}
				} catch (nSessionNotConnectedException e1) {
					continue;
				} catch (nSessionPausedException e1) {
					continue;
				} catch (nRequestTimedOutException e1) {
					continue;
				} catch (Exception e1) {
				}

				// Empty catches for not-connected, timed-out, unexpected-response and paused leave
				// committed false, so the loop retries at once with no pause.
				try {
					trans.commit();
					committed = true;
				} catch (nSessionNotConnectedException e1) {
				} catch (nRequestTimedOutException e1) {
				} catch (nTransactionNotStartedException e1) {
					if (Constants.trace)
						Constants.logger.info(" [TRACE] XAResourceManagerImpl - twoPhase "+ transactionId.toString()	+ " failed commit, reason: transaction not started");
					XAException xaE = new XAException(XAException.XAER_PROTO);
					xaE.initCause(e1);
					throw xaE;
				} catch (nUnexpectedResponseException e1) {
				} catch (nSessionPausedException e1) {
				} catch (nChannelNotFoundException e1) {
					if (Constants.trace)
						Constants.logger.info(" [TRACE] XAResourceManagerImpl - twoPhase "+ transactionId.toString()	+ " failed commit, reason: channel not found");
					// A missing destination means the published messages cannot be committed,
					// reported as a heuristic rollback.
					XAException xaE = new XAException(XAException.XA_HEURRB);
					xaE.initCause(e1);
					throw xaE;
				} catch (nTransactionNoSuchTXIDException e1) {
					if (Constants.trace)
						Constants.logger.info(" [TRACE] XAResourceManagerImpl - twoPhase "+ transactionId.toString()	+ " failed commit, reason: no txid found");
					XAException xaE = new XAException(XAException.XAER_NOTA);
					xaE.initCause(e1);
					throw xaE;
				} catch (nSecurityException e1) {
					if (Constants.trace)
						Constants.logger.info(" [TRACE] XAResourceManagerImpl - twoPhase "+ transactionId.toString()	+ " failed commit, reason: security exception");
					XAException xaE = new XAException(XAException.XA_HEURRB);
					xaE.initCause(e1);
					throw xaE;
				} catch (nTransactionAlreadyCommittedException e1) {
					if (Constants.trace)
						Constants.logger.info(" [TRACE] XAResourceManagerImpl - twoPhase "+ transactionId.toString()	+ " failed commit, reason: tx already committed");
					// Already committed on the server is reported as a heuristic commit rather
					// than success.
					XAException xaE = new XAException(XAException.XA_HEURCOM);
					xaE.initCause(e1);
					throw xaE;
				} catch (nTransactionAlreadyAbortedException e1) {
					if (Constants.trace)
						Constants.logger.info(" [TRACE] XAResourceManagerImpl - twoPhase "+ transactionId.toString()	+ " failed commit, reason: tx already aborted");
					XAException xaE = new XAException(XAException.XA_HEURRB);
					xaE.initCause(e1);
					throw xaE;
				} catch (nMaxBufferSizeExceededException e1) {
					if (Constants.trace)
						Constants.logger.info(" [TRACE] XAResourceManagerImpl - twoPhase "+ transactionId.toString()	+ " failed commit, reason: tx already aborted");
					XAException xaE = new XAException(XAException.XA_HEURRB);
					xaE.initCause(e1);
					throw xaE;
				}
			}
		}
		// With all sends committed, the receiving session commits its consumed messages through
		// commitXA, the only commit an XASessionImpl permits.
		Session s = (Session) currentTX.receivingSessions.get(myId);
		boolean rsessionCommited = false;
		while (!rsessionCommited) {
			if (commitTimeout < System.currentTimeMillis()) {
				if (Constants.trace)
					Constants.logger.info(" [TRACE] XAResourceManagerImpl - twoPhase " + transactionId.toString()	+ " failed receive commit, reason: commit timed out");
				throw new XAException(XAException.XA_RBTIMEOUT);
			}
			try {
				((XASessionImpl) s).commitXA();
				rsessionCommited = true;
			} catch (javax.jms.IllegalStateException e1) {
				// Only a lost connection, recognised by the error code suffix, is retried until
				// the deadline; any other illegal state fails the resource.
				if (e1.getErrorCode().endsWith(nBaseClientException.sessionNotConnected)) {
					rsessionCommited = false;
				} else {
					Constants.logger.info(" [TRACE] XAResourceManagerImpl - twoPhase " + transactionId.toString()
							+ " failed commit, reason: illegal state exception");
					XAException xaE = new XAException(XAException.XAER_RMERR);
					xaE.initCause(e1);
					throw xaE;
				}
			} catch (Exception e1) {
				Constants.logger.info(" [TRACE] XAResourceManagerImpl - twoPhase " + transactionId.toString()
						+ " failed commit, reason: exception " + e1.getClass().toString());
				XAException xaE = new XAException(XAException.XAER_RMERR);
				xaE.initCause(e1);
				throw xaE;
			}

		}
		// Leaves the resource's map empty; commit removes it afterwards as well.
		nTXs.clear();
	}

    /**
     * Commits a one-phase transaction
     * @param transactionId The id of the transaction
     * @param myId The XAResource that is associated with the current session
     * @param currentTX The transaction to commit
     * @throws XAException
     */
	private void commitOnePhase(Object transactionId, XAResource myId, TX currentTX, Vector outgoingMsgs) throws XAException {
		if (Constants.trace)
			Constants.logger.info("[TRACE] XAResouceManagerImpl - onePhase for " + transactionId.toString()
					+ " committing " + ((outgoingMsgs == null) ? "Empty(0)" : ("" + outgoingMsgs.size())) + " events");
		nTransaction nt;
		try {
			// Gets or creates this resource's destination map; a one-phase commit may arrive
			// without a prior prepare.
			Hashtable nTXs = XAResourceNirvanaTX.get(myId);
			if (nTXs == null) {
				synchronized (XAResourceNirvanaTX) {
					nTXs = new Hashtable<String, nTransaction>();
					XAResourceNirvanaTX.put(myId, nTXs);
				}
			}
			// Messages are grouped by destination path with dots turned into slashes, so
			// "orders.eu" becomes "orders/eu"; later messages to the same path reuse its
			// nTransaction.
			for (int i = 0; (outgoingMsgs != null) && i < outgoingMsgs.size(); i++) {
				MessageImpl msgi = (MessageImpl) outgoingMsgs.elementAt(i);
				String channel = msgi.hdr.getDestinationImpl().getRNAME().replace('.', '/');
				nt = (nTransaction) nTXs.get(channel);
				if (nt == null) {
					// Topics are looked up as channels and every other destination as a queue,
					// using the same attributes.
					nChannelAttributes attr = new nChannelAttributes(channel, 0, 0L, 3);
					nTransactionAttributes nAtt;
					if (msgi.hdr.getDestinationImpl() instanceof TopicImpl) {
						nChannel c = msgi.mySession.myCon.getNSession().findChannel(attr);
						nAtt = new nTransactionAttributes(c);
					} else {
						nQueue c = msgi.mySession.myCon.getNSession().findQueue(attr);
						nAtt = new nTransactionAttributes(c);
					}
					// Unlike prepare, the transaction is created with the single-argument factory.
					nt = nTransactionFactory.create(nAtt);
					nTXs.put(channel, nt);
				}
				nt.publish(msgi.convert());
			}
			// Emptying the buffer keeps the messages from being published again by a later prepare
			// or commit.
			if (outgoingMsgs != null) {
				outgoingMsgs.clear();
			}
			// Sends commit before the receiving session, the same order as the two-phase path.
			for (Enumeration e = nTXs.elements(); e.hasMoreElements();) {
				nt = (nTransaction) e.nextElement();
				nt.commit();
			}
			nTXs.clear();
			Session s = (Session) currentTX.receivingSessions.get(myId);
			((XASessionImpl)s).commitXA();
		} catch (Exception e) {
			if (Constants.trace)
				Constants.logger.info("[TRACE] XAResouceManagerImpl - Exception on onePhase commit " + e.getMessage());
			throw new XAException(XAException.XAER_RMERR);
		}
	}

    /**
     * Ends the current transaction
     * @param transactionId The id of the transaction
     * @throws XAException
     */
	public void endTx(Object transactionId, boolean xa) throws XAException {
		if (Constants.trace)
			Constants.logger.info("[TRACE] XAResouceManagerImpl - Calling endTx for " + transactionId.toString());
		TX currentTX = XATransactions.get(transactionId);
		if (currentTX == null)
			throw new XAException(XAException.XAER_NOTA);
		// Only the state byte changes; buffered messages and sessions stay in place for prepare or
		// commit.
		currentTX.txState = TX_ENDED;
	}

    /**
     * Joins a transaction
     * @param xid The id of the transaction
     * @return Object
     * @throws XAException
     */
	public Object joinTx(Xid xid) throws XAException {
		if (Constants.trace)
			Constants.logger.info("[TRACE] XAResouceManagerImpl - Calling joinTX for " + xid.toString());
		// Joining only checks that the Xid is known and hands it back as the transaction handle.
		if (!XATransactions.containsKey(xid))
			throw new XAException(XAException.XAER_NOTA);
		return xid;
	}

    /**
     * Prepares the transaction
     * @param transactionId The id of the transaction
     * @param myId The XAResource that is associated with the current session
     * @throws XAException.
     */
	public int prepare(Object transactionId, XAResource myId) throws XAException, JMSException {
		if (Constants.trace)
			Constants.logger.info("[TRACE] XAResouceManagerImpl - Calling prepare for " + transactionId.toString());
		// Refuses to prepare over a disconnected session, before any message is published.
		if (!myXAConnection.myNsession.isConnected()) {
			if (Constants.trace)
				Constants.logger.info("[TRACE] XAResouceManagerImpl - prepare for " + transactionId.toString()	+ " was not able to complete; reason: session is not connected");
			throw new XAException("The connection is closed.");
		}
		TX currentTX = XATransactions.get(transactionId);
		if (currentTX == null) {
			if (Constants.trace)
				Constants.logger.info("[TRACE] XAResouceManagerImpl - prepare for " + transactionId.toString()	+ " was not able to completel reason: no transaction found");
			throw new XAException(XAException.XAER_NOTA);
		}
		Vector outgoingMsgs = currentTX.outgoingMessages.get(myId);
		nTransaction nt;
		// Gets or creates the per-resource map, so commitTwoPhase later finds the same
		// nTransactions.
		Hashtable nTXs = XAResourceNirvanaTX.get(myId);
		if (nTXs == null) {
			synchronized (XAResourceNirvanaTX) {
				nTXs = new Hashtable<String, nTransaction>();
				XAResourceNirvanaTX.put(myId, nTXs);
			}
		}
		try {
			// Same grouping by destination path as the one-phase commit.
			for (int i = 0; (outgoingMsgs != null) && i < outgoingMsgs.size(); i++) {
				
				MessageImpl msgi = (MessageImpl) outgoingMsgs.elementAt(i);
				String channel = msgi.hdr.getDestinationImpl().getRNAME().replace('.', '/');
				nt = (nTransaction) nTXs.get(channel);
				if (nt == null) {
					nChannelAttributes attr = new nChannelAttributes(	channel, 0, 0L,	3);
					nTransactionAttributes nAtt;
					if (msgi.hdr.getDestinationImpl() instanceof TopicImpl) {
						nChannel c = msgi.mySession.myCon.getNSession().findChannel(attr);
						nAtt = new nTransactionAttributes(c);
					} else {
						nQueue c = msgi.mySession.myCon.getNSession().findQueue(attr);
						nAtt = new nTransactionAttributes(c);
					}
					// Created with the two-argument factory, unlike the one-phase path.
					nt = nTransactionFactory.create(nAtt, true);
					nTXs.put(channel, nt);
				}
				nt.publish(msgi.convert());
				// A server round trip confirms the session is still usable for this transaction
				try {
					msgi.mySession.myCon.myNsession.getServerTime();
				} catch (Exception e) {
					if (Constants.trace)
						Constants.logger.info("[TRACE] XAResouceManagerImpl - prepare for " + transactionId.toString()
								+ " failed as the transaction has not started");
					// Wrapped so the outer catch reports it, like every other failure here, as
					// XAER_RMERR with the cause attached.
					nTransactionNotStartedException e1 = new nTransactionNotStartedException("Transaction " + transactionId.toString());
					e1.initCause(e);
					throw e1;
				}			
			}
			// Cleared so the second phase, which commits only the nTransactions, has nothing left
			// to republish.
			if (outgoingMsgs != null) {
				outgoingMsgs.clear();
			}
		} catch (Exception e) {
			if (Constants.trace)
				Constants.logger.info("[TRACE] XAResouceManagerImpl - Exception on twoPhase prepare " + e.getMessage());
			// On failure the state is not set to TX_PREPARED, so commit(false) fails with
			// XAER_PROTO and rollback takes its unprepared branch.
			XAException x = new XAException(XAException.XAER_RMERR);
			x.initCause(e);
			throw x;
		}
		// Reached only after every buffered message was published and each server round trip
		// succeeded.
		currentTX.txState = TX_PREPARED;
	    return XAResource.XA_OK;
	}

    /**
     * Resumes a previously suspended transaction
     * @param xid The id of the transaction
     * @return Object
     * @throws XAException
     */
	public Object resumeTx(Xid xid) throws XAException {
		if (Constants.trace)
			Constants.logger.info("[TRACE] XAResouceManagerImpl - Calling resumeTX for " + xid.toString());
		if (!XATransactions.containsKey(xid))
			throw new XAException(XAException.XAER_NOTA);
		return xid;
	}

    /**
     * Rollback a transaction
     * @param transactionId The id of the transaction
     * @param myId The XAResource that is associated with the current session
     * @throws XAException
     */
	public void rollback(Object transactionId, XAResource myId) throws XAException, JMSException {
		if (Constants.trace)
			Constants.logger.info("[TRACE] XAResouceManagerImpl - Calling rollback for " + transactionId.toString()); //$NON-NLS-1$
		// The entry stays until every resource in this transaction has rolled back.
		TX currentTX = XATransactions.get(transactionId);
		if (currentTX == null) {
			if (Constants.trace)
				Constants.logger.info("[TRACE] XAResouceManagerImpl - rollback for " + transactionId.toString()	+ " failed, no transaction found");
			throw new XAException(XAException.XAER_NOTA);
		}
		try {
			// Before prepare nothing was published for this resource, so only the consumed
			// messages are rolled back; the buffer is discarded by the removals below.
			if (currentTX.txState != TX_PREPARED) {
				XASessionImpl s = (XASessionImpl) currentTX.receivingSessions.get(myId);
				s.abortXA();
			} else {
				Hashtable nTXs = XAResourceNirvanaTX.get(myId);
				if (nTXs == null) {
					synchronized (XAResourceNirvanaTX) {
						nTXs = new Hashtable<String, nTransaction>();
						XAResourceNirvanaTX.put(myId, nTXs);
					}
				}				
				// After prepare every nTransaction is aborted before the receiving session rolls
				// back.
				for (Enumeration e = nTXs.elements(); e.hasMoreElements();) {
					nTransaction nt = (nTransaction) e.nextElement();
					nt.abort();
				}
				nTXs.clear();
				XASessionImpl s = (XASessionImpl) currentTX.receivingSessions.get(myId);
				s.abortXA();
			}
		} catch (Exception e) {
			if (Constants.trace)
				Constants.logger.info("[TRACE] XAResouceManagerImpl - Calling rollback for " + transactionId.toString());
			// Errors are logged and not rethrown, so the per-resource cleanup below still runs.
			Constants.logger.warn("XAResouceManagerImpl - rollback caused exception " + transactionId.toString());
		}
		XAResourceNirvanaTX.remove(myId);
		currentTX.outgoingMessages.remove(myId);
		currentTX.receivingSessions.remove(myId);
		// Unlike commit, removal needs both maps empty: no session left for any resource and no
		// buffered messages either.
		if (currentTX.receivingSessions.size() == 0) {
			currentTX.txState = TX_ROLLEDBACK;
			if (currentTX.outgoingMessages.size() == 0) {
				XATransactions.remove(transactionId);
			}
		}
	}

    /**
     * Starts a new transaction
     * @param xid The id of the transaction
     * @return Object
     * @throws XAException
     */
	public Object startTx(Xid xid) throws XAException {
		if (Constants.trace)
			Constants.logger.info("[TRACE] XAResouceManagerImpl - Calling startTx for " + xid.toString());
		// A known Xid is refused with XAER_DUPID; a new record starts as TX_OPEN with empty maps.
		if (XATransactions.containsKey(xid)) {
			throw new XAException(XAException.XAER_DUPID);
		}
		XATransactions.put(xid, new TX());
		return xid;
	}
	
    /**
     * Suspends a previously started transaction
     * @param xid The id of the transaction
     * @return Object
     * @throws XAException
     */
	public Object suspendTx(Xid xid) throws XAException {
		if (Constants.trace)
			Constants.logger.info("[TRACE] XAResouceManagerImpl - Calling suspendTx for " + xid.toString());
		if (!XATransactions.containsKey(xid))
			throw new XAException(XAException.XAER_NOTA);
		// Marks the state only; buffered work stays until resumeTx, commit or rollback.
		XATransactions.get(xid).txState = TX_SUSPENDED;
		return xid;
	}	

    
    /**
     * Buffers a message for this resource in send order; it reaches the server only at prepare or
     * a one-phase commit. An unknown Xid raises JMSException.
     */
    public void addEvent(Object transactionId, XAResource myId, MessageImpl message) throws JMSException {
    	if (Constants.trace)
			Constants.logger.info("[TRACE] XAResouceManagerImpl - Calling addEvent for " + transactionId.toString() + " - msg: " + message.toString());
		TX currentTX = XATransactions.get(transactionId);
		if (currentTX == null) {
			throw new JMSException("Invalid transaction id.");
		}

		Vector outgoingMsgs = currentTX.outgoingMessages.get(myId);
		// Created on the first message, which is why commit and prepare must handle a missing
		// buffer.
		if (outgoingMsgs == null) {
			outgoingMsgs = new Vector();
			currentTX.outgoingMessages.put(myId, outgoingMsgs);
		}

		outgoingMsgs.add(message);
    }    

    /**
     * Records the session whose consumed messages commit and rollback finish with commitXA or
     * abortXA.
     */
    public void addXASession(Object transactionId, XAResource myId, XASession session) throws JMSException {    	
    	if (Constants.trace)
			Constants.logger.info("[TRACE] XAResouceManagerImpl - Calling addXASession for " + transactionId.toString());
		TX currentTX = XATransactions.get(transactionId);
		if (currentTX == null) {
			throw new JMSException("Invalid transaction id.");
		}

		// The first session registered for a resource is kept; later ones for the same resource
		// are ignored.
		if (!currentTX.receivingSessions.containsKey(myId)) {
			currentTX.receivingSessions.put(myId, session);
		}
    } 

	/**
	 * Per-Xid record of state and per-resource work, with package-visible fields read and changed
	 * directly by the manager.
	 */
	public static class TX {
		byte txState = TX_OPEN;

		/**
		 * Messages each resource sent in this transaction, not yet published.
		 */
		Hashtable<XAResource, Vector<MessageImpl>> outgoingMessages = new Hashtable<XAResource, Vector<MessageImpl>>();

		/**
		 * One session per resource, used to commit or roll back what it consumed.
		 */
		Hashtable<XAResource, XASession> receivingSessions = new Hashtable<XAResource, XASession>();
	}
}
