/*
 * Turns each Observable notification into a one-shot task on the shared thread scheduler. The
 * package constructor registers the instance as the realm's close listener. update creates a
 * private instance holding the observable and argument, which schedules itself with a delay of
 * 100L. execute later passes those values to serviceUpdate, which does nothing.
 */
package com.zalvavio.nirvana.nAdminAPI;

import com.zalvavio.foundation.threads.fScheduledTask;
import com.zalvavio.foundation.threads.fThreadScheduler;

import java.util.Observable;
import java.util.Observer;

final class nPkgServiceObserver extends fScheduledTask implements Observer, nPkgCloseListener {
	private Object myObj;
	private Observable myObs;
	private nRealmNode myRealm;

	nPkgServiceObserver(nRealmNode realm) {
		myRealm = realm;
		myRealm.addCloseListener(this);
	}

	/**
	 * Not registered as a close listener, so it keeps its realm even after the listener clears its
	 * own field.
	 */
	private nPkgServiceObserver(nRealmNode realm, Observable obs, Object obj) {
		myObj = obj;
		myObs = obs;
		myRealm = realm;
		fThreadScheduler.getInstance().addTask(this, 100L);
	}

	/**
	 * Clearing myRealm only affects instances created by later update calls.
	 */
	public void closed(nRealmNode node) {
		if (node.equals(myRealm)) {
			myRealm = null;
		}
	}

	public void update(Observable o, Object arg) {
		// schedules itself with the thread scheduler
		new nPkgServiceObserver(myRealm, o, arg);
	}

	public long reSchedule() {
		return -1;
	}

	public void execute() {
		try {
			serviceUpdate(myObs, myObj);
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	private void serviceUpdate(Observable o, Object a) {
		// service updates are currently not handled
	}
}
