/*
 * Exposes a shared durable whose events live in a hidden queue, identified by the queue id given
 * at construction. Single-event and range removal always fail, while removeAll and query removal
 * purge that backing queue. getHiddenQueue finds the queue through the connection's store manager,
 * or else by scanning channels under a fixed root. The nested viewer registers with the parent
 * durable, reads the queue in peeked batches buffered in a list, and unregisters on close.
 */
package com.zalvavio.nirvana.client;

import com.zalvavio.nirvana.base.nExceptionFactory;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class nSharedDurableQueued extends nSharedDurable{
	private final long myQueueId;
	/**
	 * Size passed to each viewer's peek context, bounding the batches the viewer requests from its
	 * queue reader.
	 */
	private static final int READER_WINDOW_SIZE = 100;
	
	nSharedDurableQueued(nChannel parent, String name, 
			long eventtype, long lastEventId, boolean storeon, boolean ro, long queueId, long length, String creator) {
	    super(parent, name, eventtype, lastEventId, storeon, ro, length, creator);
	    myQueueId = queueId;
	}
	@Override
	public boolean isQueued()
	{
		return true;
	}
	
	@Override
	@Deprecated
	public long getSharedNamedObjectOutstandingEvents()
	{
		// Returns the length handed to the constructor, which the superclass constructor stores.
		return myLength;
	}
	@Override
	public nDurableViewer createViewer() throws nSessionPausedException, nRequestTimedOutException, nUnknownRemoteRealmException,
											    nIllegalArgumentException, nSessionNotConnectedException, nIllegalChannelMode, nUnexpectedResponseException,
											    nChannelNotFoundException, nSecurityException
	{
		return new nSharedDurableQueuedViewer(this);
	}

	@Override
	public void remove(long id) throws nIllegalStateException {
		// Only removeAll and remove(query) change the store, and both purge the whole backing
		// queue or a query's matches.
		throw new nIllegalStateException("Removal of events not permitted on this type of durable");
	}

	@Override
	public void remove(long start, long end) throws nIllegalStateException {
		throw new nIllegalStateException("Removal of events not permitted on this type of durable");
	}

	@Override
	public void removeAll() throws nIllegalStateException {
		// The try also catches the locate-failure exception thrown inside it, so every failure
		// reaches the caller as "Unable to purge events" with the original exception as its cause.
		try{
			nQueue q = getHiddenQueue();
			if(q == null)
			{
				throw new nIllegalStateException("Unable to locate backing queue");
			}
			q.purge();
		}catch(Exception e){
			nIllegalStateException ex = new nIllegalStateException("Unable to purge events");
			ex.initCause(e);
			throw ex;
		}
		
	}

	@Override
	public void remove(String query) throws nIllegalStateException {
		try{
			nQueue q = getHiddenQueue();
			if(q == null)
			{
				throw new nIllegalStateException("Unable to locate backing queue");
			}
			// The query string is passed unchanged to the queue purge, and failures are wrapped
			// just as in removeAll.
			q.purge(query);
		}catch(Exception e){
			nIllegalStateException ex = new nIllegalStateException("Unable to purge events");
			ex.initCause(e);
			throw ex;
		}		
	}
	
	/**
	 * Attempts to return the hidden queue that backs durable queued objects
	 * 
	 * @return the hidden queue
	 * @throws nSessionNotConnectedException 
	 * @throws nChannelNotFoundException 
	 * @throws nIllegalChannelMode 
	 * @throws nUnknownRemoteRealmException 
	 * @throws nIllegalArgumentException 
	 * @throws nRequestTimedOutException 
	 * @throws nUnexpectedResponseException 
	 * @throws nSecurityException 
	 * @throws nSessionPausedException 
	 */
	private nQueue getHiddenQueue() throws nSessionNotConnectedException, nSessionPausedException, nSecurityException, nUnexpectedResponseException, nRequestTimedOutException, nIllegalArgumentException, nUnknownRemoteRealmException, nIllegalChannelMode, nChannelNotFoundException{
		nQueue q = null;
		// The store manager is checked first by queue id, and a hit counts only if that channel is
		// a queue.
		nAbstractChannel c = myChannel.getConnectionManager().getStoreManager().get(myQueueId);
		if(c != null && c.isQueue()){
			q = (nQueue)c;
		}
		if(q == null){
			
			
			// Fallback: list the channels under this root and take the one whose unique id
			// matches, returning findQueue's result directly. If none matches, null is returned.
			String channelRoot = "/namedsubqueues";
			for(nChannelAttributes ca : myChannel.getSession().getChannels(channelRoot)){
				if(ca.getUniqueId() == myQueueId){
					nSession session = myChannel.getSession();
					nQueue que = session.findQueue(ca);
					return que;
				}

			}
		}
		return q;
	}
	
	private static class nSharedDurableQueuedViewer extends nDurableViewer
	{
		private nQueueReader myReader;
		private nQueuePeekContext myPeekContext;
		private final List<nConsumeEvent> myList;
		private final nQueue myUnderlyingQueue;
		private boolean isClosed = false;
		
		private nSharedDurableQueuedViewer(nSharedDurableQueued parent) throws nSessionNotConnectedException, nSessionPausedException, nSecurityException, nUnexpectedResponseException, nRequestTimedOutException, nIllegalArgumentException, nUnknownRemoteRealmException, nIllegalChannelMode, nChannelNotFoundException
		{
			super(parent);
			myList = new LinkedList<nConsumeEvent>();
			
			final com.zalvavio.nirvana.base.nChannelAttributes attr = new com.zalvavio.nirvana.base.nChannelAttributes();
			attr.setUniqueId(parent.myQueueId);
			myUnderlyingQueue = parent.getHiddenQueue();
			
			// If no queue was found, myReader stays null, so next() always returns null and
			// close() skips closing a reader.
			if(myUnderlyingQueue != null)
			{
				nQueueReaderContext ctx = new nQueueReaderContext();
				myReader = myUnderlyingQueue.createReader(ctx);
				myPeekContext = new nQueuePeekContext(READER_WINDOW_SIZE);
			}
			// Registration with the parent, undone by viewerDeleted in close().
			myDurable.viewerAdded(this);
		}
		
		@Override
		public synchronized void close() throws nSessionPausedException, nSessionNotConnectedException, nUnexpectedResponseException, nRequestTimedOutException
		{
			// Repeat calls do nothing, so viewerDeleted and the reader close run once.
			if(isClosed){return;}
			isClosed = true;
			// Unregister from the parent durable
			myDurable.viewerDeleted(this);
			myList.clear();
			if(myReader != null)
			{
				myReader.close();
			}
		}
		@Override
		public synchronized nConsumeEvent next() throws nChannelNotFoundException, nSecurityException, nIllegalStateException, nSessionNotConnectedException, nIllegalArgumentException, nRequestTimedOutException, nSessionPausedException, nUnexpectedResponseException
		{
			if(!isClosed){
				// Peeks only when the buffer is empty. For example, if a peek yields 3 events, the
				// next three calls drain them in order and the fourth peeks again.
				if(myList.size() == 0 && myReader != null)
				{
					nConsumeEvent e[] = myReader.peek(myPeekContext);
					if((e != null) && (e.length > 0))
					{
						Collections.addAll(myList, e);
					}
				}
				
				nConsumeEvent event = null;
				if(myList.size() > 0)
				{
					event = myList.remove(0);
				}
				// Null means no event is available at this moment.
				return event;
			}else{
				// Once closed, next() throws rather than returning null.
				throw (nIllegalStateException)nExceptionFactory.getException(29, "Durable Viewer was closed.");
			}
		}
	}
}
