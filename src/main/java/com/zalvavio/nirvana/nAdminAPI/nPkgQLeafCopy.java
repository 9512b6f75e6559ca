/*
 * Copies the events of a source queue into a newly created destination queue on a background
 * thread. Each constructor climbs from the leaf to its realm, looks up the source queue, creates
 * the destination with channel mode 101 and starts a thread on run. If block is set, the
 * constructor then waits on waitObject until run sets done in its finally block. run peeks the
 * source page by page and hands each event to go, which collects events into batches of ten.
 * processEvents publishes each batch in one transaction, reports progress to the command status
 * and may set abort, which stops the copy early.
 */
package com.zalvavio.nirvana.nAdminAPI;

import com.zalvavio.foundation.vm.VMHelper;
import com.zalvavio.nirvana.client.nBaseClientException;
import com.zalvavio.nirvana.client.nChannelAttributes;
import com.zalvavio.nirvana.client.nConsumeEvent;
import com.zalvavio.nirvana.client.nQueue;
import com.zalvavio.nirvana.client.nQueuePeekContext;
import com.zalvavio.nirvana.client.nQueueReaderContext;
import com.zalvavio.nirvana.client.nQueueSyncReader;
import com.zalvavio.nirvana.client.nTransaction;
import com.zalvavio.nirvana.client.nTransactionAttributes;
import com.zalvavio.nirvana.client.nTransactionFactory;

import java.util.Vector;

final class nPkgQLeafCopy implements Runnable {
	private final nLeafNode mySource;
	private nRealmNode toRealm = null;
	private nQueue srcQueue = null;
	private nQueue destQueue = null;
	/**
	 * Pending batch: go fills it and processEvents empties it after a successful publish.
	 */
	private final Vector events = new Vector();

	private nChannelAttributes attr = null;

	/**
	 * Copies TTL, max events, type and mode onto dest and returns dest. If a setter throws, the
	 * later ones are skipped and a partly filled dest is returned.
	 */
	private static nChannelAttributes setAttributes(nChannelAttributes source, nChannelAttributes dest) {
		try {
			dest.setTTL(source.getTTL());
			dest.setMaxEvents(source.getMaxEvents());
			dest.setType(source.getType());
			dest.setChannelMode(source.getChannelMode());
		} catch (nBaseClientException ignore) {
		}

		return dest;
	}

	public nPkgQLeafCopy(nLeafNode source, String dest, boolean block, nACL acl, nCommandStatus status) {
		this.myCommandStatus = status;
		this.mySource = source;

		try {

			nNode node = mySource.getParent();
			// Stops at the nearest enclosing realm node, whose session is used to find the source
			// queue.
			while (!(node instanceof nRealmNode)) {
				node = node.getParent();
			}

			nRealmNode src = (nRealmNode) node;

			srcQueue = src.getSession().findQueue(mySource.getAttributes());
			attr = mySource.getAttributes();

			nChannelAttributes sq = new nChannelAttributes();

			sq = setAttributes(attr, sq);

			// Set after setAttributes, so it overrides the mode copied from the source.
			sq.setChannelMode(101);
			sq.setName(dest);

			// In this constructor the destination is created on the same realm as the source.
			destQueue = (nQueue) src.createQueue(sq, acl).getBase();

			// An exception in any earlier step is only printed, so no thread starts and
			// waitForComplete is never reached even when block is set.
			myThread = VMHelper.allocateThread(this);
			myThread.start();

			if (block) {
				waitForComplete();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private nTransaction tx = null;
	private nTransactionAttributes TXAttrib = null;

	/**
	 * Creates the destination on another realm using the caller's attribs. That object is renamed
	 * and its mode is overwritten in place, so the caller sees the change.
	 */
	public nPkgQLeafCopy(nRealmNode dest, nLeafNode source, String destName, nChannelAttributes attribs, boolean block,
			nACL acl, nCommandStatus status) {
		this.myCommandStatus = status;
		this.mySource = source;
		try {

			this.toRealm = dest;

			nNode node = mySource.getParent();
			while (!(node instanceof nRealmNode)) {
				node = node.getParent();
			}

			nRealmNode src = (nRealmNode) node;

			srcQueue = src.getSession().findQueue(mySource.getAttributes());
			attr = mySource.getAttributes();

			nChannelAttributes at = attribs;
			at.setName(destName);
			at.setChannelMode(101);

			destQueue = (nQueue) toRealm.createQueue(at, acl).getBase();

			myThread = VMHelper.allocateThread(this);
			myThread.start();

			if (block) {
				waitForComplete();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private final Object waitObject = new Object();
	/**
	 * Set only in run's finally while holding waitObject; waitForComplete loops until it is true.
	 */
	private boolean done = false;
	private Thread myThread = null;

	public void run() {
		try {
			nQueueSyncReader reader = srcQueue.createReader(new nQueueReaderContext());

			nQueuePeekContext context = nQueueSyncReader.createContext(5);
			nConsumeEvent[] evts = reader.peek(context);
			// If the first peek returns null, nothing is copied and no further pages are read.
			if (evts != null) {
				for (int i = 0; i < evts.length; i++) {
					// Checked before every event. Returning here skips the final processEvents, so
					// events still buffered are not published.
					if (abort) {
						synchronized (waitObject) {
							try {
								waitObject.notifyAll();
							} catch (Exception e) {
							}
							return;
						}
					}
					this.go(evts[i]);
				}

				while (context.hasMore() && !abort) {
					evts = reader.peek(context);

					if (evts != null) {
						for (int i = 0; i < evts.length; i++) {
							if (abort) {
								synchronized (waitObject) {
									try {
										waitObject.notifyAll();
									} catch (Exception e) {
									}
									return;
								}
							}
							this.go(evts[i]);
						}
					}
				}
				// Flushes the last partial batch. With 23 events, go publishes 10 and 10, and this
				// call publishes the remaining 3.
				processEvents();

				try {
					nConstants.logger.info("Finished copying queue");
					synchronized (waitObject) {
						try {
							waitObject.notifyAll();
						} catch (Exception e) {
						}
						return;
					}
				} catch (Exception e2) {
				}

			} else {
				synchronized (waitObject) {
					try {
						waitObject.notifyAll();
					} catch (Exception e2) {
					}
					return;
				}
			}
		} catch (nBaseClientException e) {
			// A failed publish lands here and ends the copy without logging.
			return;
		} finally {
			// Runs on every return path, so a blocked constructor always wakes.
			synchronized (waitObject) {
				done = true;
				waitObject.notifyAll();
			}
		}
	}

	/**
	 * The loop matters because the earlier notifyAll calls run while done is still false; the
	 * waiter goes back to waiting until finally sets done.
	 */
	private void waitForComplete() {
		synchronized (waitObject) {
			try {
				while (!done) {
					waitObject.wait();
				}
			} catch (Exception e) {
			}
		}
	}

	public synchronized void go(nConsumeEvent e) throws nBaseClientException {
		events.addElement(e);

		// Adding the tenth event triggers a flush, so no batch exceeds ten events.
		if (events.size() >= 10) {

			processEvents();
		}
	}

	private void processEvents() throws nBaseClientException {
		int evtSize = events.size();

		if (evtSize == 0) {
			return;
		}

		// The ID of the last event in the batch is reported as the progress position.
		nConsumeEvent c = (nConsumeEvent) events.lastElement();
		nConstants.logger.info("Publishing " + events.size() + " events to queue");

		publishEvents(events);

		events.removeAllElements();
		totalHandled += evtSize;

		int perc = 0;
		try {
			// Percentage of the cumulative count against the source's current event count, e.g. 30
			// of 120 gives 25. Any exception leaves perc at 0.
			perc = (int) (totalHandled * 100 / mySource.myCurrentNumberOfEvents);
		} catch (Exception e) {
		}
		if (myCommandStatus != null) {

			// If status returns false, abort is set; run checks it before each event and each
			// page.
			abort = !myCommandStatus.status(perc, c.getEventID());
		}

	}

	/**
	 * Uses a fresh transaction per batch. A failure ends the copy in run, before processEvents
	 * clears the batch or counts it as handled.
	 */
	private void publishEvents(Vector evts) throws nBaseClientException {
		TXAttrib = new nTransactionAttributes(destQueue);
		tx = nTransactionFactory.create(TXAttrib);

		// The loop bound reads the events field while elements come from evts; at the only call
		// these are the same vector.
		for (int i = 0; i < events.size(); i++) {

			tx.push((nConsumeEvent) evts.elementAt(i));
		}

		tx.commit();
	}

	private final nCommandStatus myCommandStatus;

	private long totalHandled = 0;
	private boolean abort = false;

}
