/*
 * Tracks the queue readers open on each channel and uses a helper to send them transaction status
 * replies and reconnection notices. Every method runs under the map's own monitor. Helper calls
 * are made while that monitor is held, so a concurrent put or remove waits for them.
 */
package com.zalvavio.nirvana.base.clientimpl.singleconnection;

import com.zalvavio.foundation.collections.fast.Long2ObjectOpenAddressingHashMap;
import com.zalvavio.nirvana.base.clientimpl.nQueueReaderManager;
import com.zalvavio.nirvana.base.clientimpl.nQueueReaderManagerHelper;
import com.zalvavio.nirvana.base.events.nQueueTransactionStatus;
import com.zalvavio.nirvana.client.nQueueReader;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class nQueueReaderManagerImpl implements nQueueReaderManager
{
	private final Long2ObjectOpenAddressingHashMap<List<nQueueReader>>	  myQueueReaders;
	private final nQueueReaderManagerHelper myQueueHelper;
	
	public nQueueReaderManagerImpl(nQueueReaderManagerHelper queueHelper) {
		myQueueHelper = queueHelper;
		//Readers keyed by channel ID.
		myQueueReaders = new Long2ObjectOpenAddressingHashMap<List<nQueueReader>>();
	}
	
	@Override
	public void put(long channelID, nQueueReader reader) {
		synchronized(myQueueReaders)
		{
			List<nQueueReader> readers = myQueueReaders.get(channelID);
			if(readers == null)
			{
				readers = new ArrayList<nQueueReader>();
				myQueueReaders.put(channelID, readers);
			}
			// There is no duplicate check, so adding the same reader twice keeps two entries, and
			// each entry gets its own status call.
			readers.add(reader);
		}
	}

	@Override
	public void remove(long channelID, nQueueReader reader) {
		synchronized(myQueueReaders)
		{
			List<nQueueReader> readers = myQueueReaders.get(channelID);
			if(readers != null) {
				Iterator<nQueueReader> it = readers.iterator();
				while(it.hasNext())
				{
					// Readers are matched by identity, and only the first match is removed, so a
					// reader added twice needs two remove calls.
					if(it.next() == reader)
					{
						it.remove();
						break;
					}
				}
				// Dropping the emptied list keeps channels with no readers out of the map, so a
				// later put starts a fresh list.
				if(readers.isEmpty()) {
					myQueueReaders.remove(channelID);
				}
			}
		}
		
	}

	@Override
	public void handleStatusReply(nQueueTransactionStatus status) {
		synchronized(myQueueReaders)
		{
			//Pass the status to every reader of the channel.
			List<nQueueReader> readers = myQueueReaders.get(status.getChannelAttributesId());
			// A status for a channel with no registered readers is dropped.
			if(readers != null)
			{
				for(nQueueReader reader : readers)
				{
					myQueueHelper.handleStatus(reader, status);
				}
			}
		}
	}

	@Override
	public void reconnected() {
		synchronized(myQueueReaders)
		{
			// After a reconnection every reader is notified.
			Iterator<List<nQueueReader>> readers = myQueueReaders.values().iterator();
			while(readers.hasNext())
			{
				List<nQueueReader> queueReaders = readers.next();
				for(nQueueReader reader : queueReaders)
				{
					myQueueHelper.reconnected(reader);
				}
			}
		}
	}
}
