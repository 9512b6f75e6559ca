/*
 * Gives position-based access to the keys and events of the sorted vector returned by the
 * manager's getIndex(). For a fMultiFileStoreManager, an inner listener is registered that adds
 * holders to that same vector and removes them as the store changes, so positions can shift
 * between calls. close() removes the listener again, so callers should call it when finished.
 */
package com.zalvavio.foundation.persist;

import com.zalvavio.foundation.base.fBaseObject;
import com.zalvavio.foundation.collections.SortedObject;
import com.zalvavio.foundation.collections.SortedVector;
import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.io.fBaseEvent;
import com.zalvavio.foundation.persist.event.fBaseEventHolder;

public class fEventIterator extends fBaseObject {
	private final fEventManager mgr;
	private final StoreListener listener;
	private final SortedVector myVector;
    @SuppressWarnings("rawtypes")
	public fEventIterator(fEventManager mgr) {
		this.mgr = mgr;
		// Keeps the reference returned by getIndex(); size, keyAt, elementAt and indexOf all read
		// from this one vector.
		myVector = this.mgr.getIndex();
		// Only multi-file managers get a listener; for any other manager the listener stays null,
		// which close() checks.
		if(this.mgr instanceof fMultiFileStoreManager) {
			this.listener = new StoreListener();
			((fMultiFileStoreManager)this.mgr).addListener(listener);
		} else {
			this.listener = null;
		}
	}
	public int size() {
		if(mgr instanceof fMultiFileStoreManager) {
			mgr.getSize();
		}
		return myVector.size();
		
	}
	
	public long keyAt(final int x) {
		return ((fBaseEventHolder) myVector.elementAt(x)).getKey();
	}
	@SuppressWarnings("rawtypes")
	public fBaseEvent elementAt(final int x) {
		// The element is expected to be an fBaseEventHolder; the cast fails otherwise.
		final SortedObject data = myVector.elementAt(x);
		final long key = ((fBaseEventHolder) data).getKey();
		fBaseEvent ev = ((fBaseEventHolder) data).getEvent();
		// A holder without an event makes the manager load it by key.
		if (ev == null) {
		    ev = mgr.getEvent(key);
		    // the holder does not keep the loaded event
		    ((fBaseEventHolder)data).setEvent(null);
		}
		return ev;
	}
	
	/**
	 * Uses findNextNearest for the key; any exception is logged and turned into -1.
	 */
	public int indexOf(final long key) {
		try {
			return myVector.findNextNearest(key);
		}catch(Exception e){
			fConstants.logger.error(e);
			return -1;
		}
	}
	
	public void close() {
		if(listener != null && mgr instanceof fMultiFileStoreManager) {
			((fMultiFileStoreManager)mgr).delListener(listener);
		}
	}
	
	private final class StoreListener implements
			fMultiFileStoreListener {

		@Override
		public void addEvent(fBaseEventHolder baseEventHolder) {
			// Exceptions from adding to the vector are swallowed, so a failed add leaves no trace
			// here.
			try {
				myVector.add(baseEventHolder);
			}catch(Exception e){}			
		}

		@Override
		public void delEvent(long key) {
			myVector.remove(key);			
		}
		
	}; 

}
