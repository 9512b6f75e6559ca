/*
 * Lets callers listen for server status through an existing channel. Each addSubscriber overload
 * leads to the three-argument form, which wraps the listener in an nEventMapping, registers the
 * mapping with the channel list and sends a subscribe event. Each consumed event is turned into an
 * nServerStatus by the mapping. Fragmented payloads are buffered until the last fragment arrives,
 * and only complete statuses reach the listener. myListenerList holds the mappings so that
 * removeSubscriber can find the one built for a given listener.
 */
package com.zalvavio.nirvana.nAdmin;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.nirvana.base.events.nUserSubscribe;
import com.zalvavio.nirvana.base.nClientChannelList;
import com.zalvavio.nirvana.client.nBaseClientException;
import com.zalvavio.nirvana.client.nChannel;
import com.zalvavio.nirvana.client.nConsumeEvent;
import com.zalvavio.nirvana.client.nEventListener;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

/**
 * Class providing status channel functionality - 
 * lets the user listen to server status events posted to the status channel
 *
 */
public class nStatusChannel extends nChannel
{
	/**
	 * One mapping per addSubscriber call; the same listener added twice has two entries.
	 */
	private ArrayList<nEventMapping> myListenerList = new ArrayList<nEventMapping>();
	
	public nStatusChannel(nChannel channel)
	{
		super(channel);
	}

	public void addSubscriber(nStatusListener listener) throws nBaseClientException
	{
		addSubscriber(listener, null);
	}
	
	public void addSubscriber(nStatusListener listener, long startingSequence) throws nBaseClientException
	{
		addSubscriber(listener, null, startingSequence);
	}
	
	public void addSubscriber(nStatusListener listener, String selector) throws nBaseClientException
	{
		addSubscriber(listener, selector, 0);	
	}
	
	public void removeSubscriber(nStatusListener listener) throws nBaseClientException
	{
		for(int i=0;i<myListenerList.size();i++)
		{
			nEventMapping mapping = ((nEventMapping)myListenerList.get(i));
			// Matches by reference, and only the first matching mapping is removed.
			if(listener == mapping.getStatusListener())
			{
				super.removeSubscriber(mapping);
				myListenerList.remove(i);
				return;
			}
		}
	}
	
	public void addSubscriber(nStatusListener listener, String selector, long startingSequence) throws nBaseClientException
	{
		nClientChannelList subscribeManager = getChannelList();
		nEventMapping m = new nEventMapping(listener);
		myListenerList.add(m);
		subscribeManager.addSub(m, null);
		nUserSubscribe subscribeEvent = new nUserSubscribe(getBaseAttributes(), startingSequence, selector, -1, -1, false);
		// A reply that is not an nUserSubscribe drops the mapping from myListenerList, but the
		// registration made with addSub stays.
		Object ev = getBaseChannel().writeEvent(subscribeEvent);
		if(!(ev instanceof nUserSubscribe))
		{
			myListenerList.remove(m);
		}
	}
	
	public nServerStatus getFullStatus()
	{
		return null;
	}
	
	protected class nEventMapping implements nEventListener
	{
		private nStatusListener myListener;
		private ByteArrayOutputStream baos;

		protected nEventMapping(nStatusListener l)
		{
			myListener = l;
		}
		
		protected nStatusListener getStatusListener()
		{
			return myListener;
		}
		
		protected nServerStatus convert(nConsumeEvent ev) throws Exception
		{
			boolean fullReceived = false;
			if(ev.getProperties().containsKey("nirvanaStatusFragment"))
			{
				int frag = ev.getProperties().getInt("nirvanaStatusFragment");
				// Fragment 0 starts a new buffer; a later fragment that arrives with no buffer in
				// place is ignored.
				if(frag == 0)
					baos = new ByteArrayOutputStream();

				if(baos == null)
					return null;
				
				baos.write(ev.getEventData());
				// For example, with nirvanaStatusTotal 3, fragments 0 and 1 return null and
				// fragment 2 completes the data.
				if (ev.getProperties().getInt("nirvanaStatusFragment") + 1 != ev.getProperties().getInt("nirvanaStatusTotal"))
					return null;
				
				fullReceived = true;
			}
			ByteArrayInputStream bais;
			if(!fullReceived)
				bais = new ByteArrayInputStream(ev.getEventData());
			else
			{
				baos.flush();
				byte[] data = baos.toByteArray();
				bais = new ByteArrayInputStream(data);
				// Clearing the buffer means the next fragmented status must start again at
				// fragment 0.
				baos.reset();
				baos = null;
			}
			fEventInputStream eis = new fEventInputStream(bais);
			nServerStatus myStatus = new nServerStatus();
			myStatus.readExternal(eis);
			return myStatus;
		}
	
		public void go(nConsumeEvent ev)
		{
			try
			{
				nServerStatus myStatus = convert(ev);
					// check for a full received status, if it has fragments this will be null until the last one is received
				if(myStatus != null)
					myListener.go ( myStatus );
			}
			catch(Throwable t)
			{
				// Any failure during decoding or in the listener is logged rather than passed back
				// to the caller.
				nConstants.logger.fatal(t);
			}
		}
	}
	
}
