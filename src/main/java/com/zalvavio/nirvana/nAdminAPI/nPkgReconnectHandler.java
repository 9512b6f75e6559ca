/*
 * Handles session disconnect and reconnect events for one realm node, and registers itself as that
 * realm's close listener. Events are ignored until start clears closed, and for good once closed
 * reports this realm. A disconnect sends update notices, drops every connection from the realm's
 * listener and from the leaf nodes using it, then calls handleDisconnect. A reconnect refreshes
 * the realm and its interfaces and zones, then starts a cluster refresh and a namespace check on
 * their own threads.
 */
package com.zalvavio.nirvana.nAdminAPI;

import com.zalvavio.foundation.vm.VMHelper;
import com.zalvavio.nirvana.client.nIllegalArgumentException;
import com.zalvavio.nirvana.client.nReconnectHandler;
import com.zalvavio.nirvana.client.nSession;
import com.zalvavio.nirvana.client.nSessionFactory;

import java.util.Enumeration;
import java.util.Hashtable;

final class nPkgReconnectHandler implements nReconnectHandler, nPkgCloseListener {
	/**
	 * Starts true, so callbacks that arrive before start are ignored.
	 */
	private boolean closed = true;
	private nRealmNode myRealm;

	public nPkgReconnectHandler(nRealmNode realm) {
		myRealm = realm;
		myRealm.addCloseListener(this);
	}

	public synchronized void start() {
		closed = false;
	}

	public synchronized void closed(nRealmNode node) {
		if (node.equals(myRealm)) {
			closed = true;
			myRealm.delCloseListener(this);
			myRealm = null;
		}
	}

	/**
	 * Always asks for another reconnect attempt.
	 */
	public boolean tryAgain(nSession session) {
		return true;
	}

	public synchronized void disconnected(nSession session) {
		if (closed) {
			return;
		}

		// After closed(), myRealm is null; the closed check above returns first, so this
		// dereference is never reached with null.
		if (myRealm.isClosed) {
			return;
		}

		myRealm.triggerUpdates("update", false);

		if (myRealm.isConnected()) {
			myRealm.triggerUpdates(null, false);
			myRealm.myNoOfRealms = 0;
		}

		Enumeration connections = myRealm.myConnections.elements();
		while (connections.hasMoreElements()) {
			nConnectionDetails det = (nConnectionDetails) connections.nextElement();
			try {
				myRealm.myListener.delConnection(det.getId(), det.myData.wasClosedByClient);
				Enumeration users = det.myData.myUsers.keys();
				while (users.hasMoreElements()) {
					Object obj = users.nextElement();
					if (obj instanceof nLeafNode) {
						nLeafNode node = (nLeafNode) obj;
						try {
							node.myListener.delConnection(det.getId());
						} catch (Throwable ignore) {
						}
					}
				}

				// Each connection's user table is replaced after its leaf listeners have been
				// told.
				det.myData.myUsers = new Hashtable();
			} catch (Throwable ignore) {
			}
		}

		myRealm.myConnections = new Hashtable();
		myRealm.handleDisconnect();
	}

	public synchronized void reconnected(nSession session) {
		// Closes the reconnected session when the realm is gone or closed. This check runs before
		// the closed flag, so such a session is closed rather than left open.
		if (myRealm == null || myRealm.isClosed) {

			try {
				nSessionFactory.close(session);
			} catch (nIllegalArgumentException e) {

			}
			return;
		}

		if (closed) {
			return;
		}

		if (myRealm.isConnected()) {
			myRealm.triggerUpdates("update", false);
		}

		myRealm.handleReconnect();
		try {
			myRealm.getInterfaceManager().reloadInterfaces();
			myRealm.getZoneManager().reconnected();
		} catch (Exception e) {
			nConstants.logger.error(e);
		}

		// starts itself as a daemon thread
		new nClusterRefresh();

		VMHelper.allocateThread(new nPkgValidateNamespace(myRealm)).start();
	}

	/**
	 * A daemon thread that starts from its own constructor. Any failure in processCluster is
	 * dropped.
	 */
	private class nClusterRefresh extends Thread {
		public nClusterRefresh() {
			this.setDaemon(true);
			start();
		}

		public void run() {
			try {
				myRealm.processCluster();
			} catch (Exception e) {

			}
		}
	}
}
