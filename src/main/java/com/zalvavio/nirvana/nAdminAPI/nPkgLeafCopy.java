/*
 * Copies a channel's events into a new channel created on a target realm. Each constructor finds
 * the source channel through the nearest realm ancestor and prepares the destination attributes.
 * If the source holds events, it subscribes from event id 0, and go receives each event. go
 * creates the destination on the first event, starting at that event's id, and publishes events in
 * transactions of 10. When ids skip, it publishes one-byte placeholder events and purges that id
 * range from the destination. Copying ends when the last known id arrives or the command status
 * asks to abort. The subscriber is then removed and waitForComplete is released. An empty source
 * gets its destination created at once.
 */
package com.zalvavio.nirvana.nAdminAPI;

import com.zalvavio.nirvana.client.nBaseClientException;
import com.zalvavio.nirvana.client.nChannel;
import com.zalvavio.nirvana.client.nChannelAttributes;
import com.zalvavio.nirvana.client.nConsumeEvent;
import com.zalvavio.nirvana.client.nEventListener;
import com.zalvavio.nirvana.client.nTransaction;
import com.zalvavio.nirvana.client.nTransactionAttributes;
import com.zalvavio.nirvana.client.nTransactionFactory;

import java.util.Observable;
import java.util.Observer;
import java.util.Vector;

final class nPkgLeafCopy implements nEventListener, Observer
{
	/**
	 * Stays -1 until the first event arrives, which tells go to create the destination channel.
	 */
	private long lastEid = -1;

	private long currentEid = 0;

	/**
	 * Event id at which go flushes its buffer and stops the copy.
	 */
	private long lastKnownChanEid = 0;

	/**
	 * Number of ids skipped between the previous and current event.
	 */
	private long missedEvents = 0;

	private final nCommandStatus myCommandStatus;
	
	/**
	 * Buffers up to 10 received events before they are published; only touched inside the
	 * synchronized go.
	 */
	private final Vector events = new Vector();

	private nRealmNode toRealm = null;

	private nChannel srcChannel = null;

	private nChannel destChannel = null;

	private nChannelAttributes attr = null;

	private nTransactionAttributes TXAttrib = null;

	private nTransaction tx = null;

	private nChannelAttributes newAttr = null;

	private int totalPublished = 0;
	
	/**
	 * Number of events seen by go, used for the progress percentage.
	 */
	private long totalHandled = 0;

	private boolean abort = true;
	
	private final nLeafNode mySource;

	/**
	 * waitForComplete waits on this lock until go sets complete.
	 */
	private final Object waitObject = new Object();

	private boolean complete = false;

	private nACL acl = null;

	/**
	 * Constructor used to perform copy of an channel,queue or subqueue to a new channel
	 * 
	 * @param toRealm
	 *            Realm to create the channel on
	 * @param aSource
	 *            Source channel
	 * @param dest_channelname
	 *            Destination channel name
	 * @param waitForCopy
	 *            if true will wait for copy to complete before returning
	 */
	public nPkgLeafCopy(nRealmNode toRealm, nLeafNode aSource,  String dest_channelname, boolean waitForCopy, nACL acl, nCommandStatus commandStatus)
	{
		myCommandStatus = commandStatus;
		mySource = aSource;
		try
		{
			this.toRealm = toRealm;
			this.acl = acl;
			nNode aNode = mySource.getParent();
			
			// Climbs the parent chain to the realm node, because the session used to find the
			// source channel belongs to the realm.
			while ( !(aNode instanceof nRealmNode))
			{
				aNode = aNode.getParent();
			}
			
			srcChannel = ((nRealmNode) aNode).getSession().findChannel(mySource.getAttributes());
			attr = mySource.getAttributes();
			newAttr = new nChannelAttributes();
			// The new attributes copy TTL, max events, type and mode from the source; only the
			// name differs.
			newAttr = setAttributes(attr, newAttr);
			newAttr.setName(dest_channelname);
			lastKnownChanEid = srcChannel.getLastEID();
			
			if (mySource.myCurrentNumberOfEvents > 0)
			{
				// The event with the last id may have been purged or expired, so a copy that
				// subscribes ends at the last stored id, the last one it can be given.
				lastKnownChanEid = srcChannel.getLastStoredEID();
				// Subscribing from id 0 delivers every stored event to go.
				srcChannel.addSubscriber(this, 0);
				if (waitForCopy)
				{
					// Blocks the caller until go sets complete after the last event, a failed
					// channel creation, or an abort.
					waitForComplete();
				}
			}
			else
			{
				// An empty source gets its destination at once, starting at the last id, e.g.
				// createChannel(..., 41, ...) when the last id is 41, or at 0 when the id is
				// negative.
				if (lastKnownChanEid > -1)
				{
					destChannel = (nChannel) this.toRealm.createChannel(newAttr, lastKnownChanEid, acl).getBase();
				}
				else
				{
					destChannel = (nChannel) this.toRealm.createChannel(newAttr, 0, acl).getBase();
				}
			}
		}
		catch (Exception e)
		{
			// Failures are printed and not rethrown, so the object can remain without a source or
			// destination channel.
			e.printStackTrace();
		}
	}

	/**
	 * Constructor used to perform copy of an channel,queue or subqueue to a new channel based
	 * on a passed in set of attributes
	 * 
	 * @param toRealm
	 *            Realm to create the channel on
	 * @param aSource
	 *            Source channel
	 * @param dest_channelname
	 *            Destination channel name
	 * @param newAttributes
	 *            Attributes for the new channel
	 * @param waitForCopy
	 *            if true will wait for copy to complete before returning
	 */
	public nPkgLeafCopy(nRealmNode toRealm, nLeafNode aSource,  String dest_channelname, nChannelAttributes newAttributes, boolean waitForCopy, nACL acl, nCommandStatus commandStatus)
    {
        myCommandStatus = commandStatus;
        mySource = aSource;
        try
        {
            this.toRealm = toRealm;
            this.acl = acl;
            nNode aNode = mySource.getParent();
            
            while ( !(aNode instanceof nRealmNode))
            {
                aNode = aNode.getParent();
            }
            
            srcChannel = ((nRealmNode) aNode).getSession().findChannel(mySource.getAttributes());
            // The name is set on the caller's attributes object, which then becomes the
            // destination's attributes.
            newAttributes.setName(dest_channelname);
            newAttr = newAttributes;
        	// Unlike the other constructor, the last stored id is used both as the stop point and
        	// as the start id for an empty source.
        	lastKnownChanEid = srcChannel.getLastStoredEID();
			
			if (mySource.myCurrentNumberOfEvents > 0)
			{
				srcChannel.addSubscriber(this, 0);
				if (waitForCopy)
				{
					waitForComplete();
				}
			}
			else
			{
				if (lastKnownChanEid > -1)
				{
					destChannel = (nChannel) this.toRealm.createChannel(newAttributes, lastKnownChanEid, acl).getBase();
				}
				else
				{
					destChannel = (nChannel) this.toRealm.createChannel(newAttributes, 0, acl).getBase();
				}
			}
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

	/**
	 * Copies four settings into newAttr and returns that same object; a failing setter stops the
	 * copy, and the later settings keep their defaults.
	 */
	private static nChannelAttributes setAttributes(nChannelAttributes source, nChannelAttributes newAttr)
	{
		try
		{
			newAttr.setTTL(source.getTTL());
			newAttr.setMaxEvents(source.getMaxEvents());
			newAttr.setType(source.getType());
			newAttr.setChannelMode(source.getChannelMode());
		}
		catch (nBaseClientException e)
		{
		}
		return newAttr;
	}

	/**
	 * Callback for when node delete
	 */
	public void update(Observable o, Object arg)
	{
		// On notification, the source is marked updated and this observer unregisters itself, so
		// it reacts only once.
		try
		{
			mySource.hasUpdated();
			mySource.deleteObserver(this);
		}
		catch (Exception e)
		{
		}
	}

	private void waitForComplete()
	{
		synchronized (waitObject)
		{
			try
			{
				// Rechecks complete after each wakeup; an interrupt ends the wait early because
				// the exception is swallowed.
				while (!complete)
				{
					waitObject.wait();
				}
			}
			catch (Exception e)
			{
			}
		}
	}

	public synchronized void go(nConsumeEvent evt)
	{
		this.currentEid = evt.getEventID();

		// The first event creates the destination starting at that event's id; if creation fails,
		// the subscription is dropped and waiters are released so the constructor can return.
		if (lastEid == -1)
		{
			try
			{
				destChannel = (nChannel) toRealm.createChannel(newAttr, currentEid, acl).getBase();
			}
			catch (Exception e)
			{
				e.printStackTrace();
				try
				{
					srcChannel.removeSubscriber(this);
				}
				catch (Exception ex)
				{
				}
				synchronized (waitObject)
				{
					complete = true;
					waitObject.notifyAll();
				}
				return;
			}
			missedEvents = 0;
		}
		else if (currentEid - lastEid > 1)
		{
			if ( events.size() > 0)
			{
		        nConstants.logger.info("Missed events, publishing "+events.size()+" events to channel, eid "+((nConsumeEvent)events.elementAt(0)).getEventID()+" to "+((nConsumeEvent)events.elementAt(events.size()-1)).getEventID());
				totalPublished+=events.size();
				publishEvents(events);
				events.removeAllElements();
			}
			this.missedEvents = (currentEid - (lastEid+1));
		}
			
		// The missed ids are filled with placeholder events, and then lastEid+1 to currentEid-1 (6
		// to 8 in the example) is purged from the destination.
		if (missedEvents > 0)
		{
			if (events.size() > 0)
			{
				try
				{
					nConstants.logger.info("Missed events, publishing "+events.size()+" events to channel, eid "+(destChannel.getLastEID()+1)+" to "+(destChannel.getLastEID()+missedEvents));
				}
				catch (Exception ex)
				{
				}
				totalPublished+=events.size();
				publishEvents(events);
				events.removeAllElements();
			}
			
			try
			{
				nConstants.logger.info("Missed events, publishing "+missedEvents+" events to channel, eid "+(destChannel.getLastEID()+1)+" to "+(destChannel.getLastEID()+missedEvents));
				totalPublished+=missedEvents;
				publishPurgedEvents(missedEvents);
				nConstants.logger.info("Purging "+missedEvents+" events from channel, eid "+(lastEid+1)+" to "+(destChannel.getLastEID()));
			}
			catch (Exception e)
			{
			}
			purgeEvents(lastEid + 1, currentEid - 1);
			missedEvents = 0;
		}

		events.addElement(evt);
		// Flushes every 10 events or when the last known id arrives; with ids 0 to 25 this
		// publishes at 9, 19, and at 25 with 6 events.
		if ((events.size() == 10) || (currentEid == lastKnownChanEid))
		{
			try
			{
				nConstants.logger.info("Publishing "+events.size()+" events to channel, eid "+(destChannel.getLastEID()+1)+" to "+(destChannel.getLastEID()+events.size()));
			}
			catch (Exception ex)
			{
			}
			totalPublished+=events.size();
			publishEvents(events);
			events.removeAllElements();
			// Completion is checked only after a flush, so the subscriber is removed just after
			// the event matching lastKnownChanEid is published.
			if (currentEid >= lastKnownChanEid)
			{
				try
				{
					nConstants.logger.info("Finished copying channel, removing subscriber");
					srcChannel.removeSubscriber(this);
					synchronized (waitObject)
					{
						complete = true;
						try
						{
							waitObject.notifyAll();
						}
						catch (Exception exx)
						{
						}
					}
				}
				catch (Exception e)
				{
				}
			}
		}
		lastEid = currentEid;
		totalHandled++;
		// Progress percentage, e.g. 50 handled of 200 events gives 25; the constructors subscribe
		// only when the event count is above zero.
		long perc = (totalHandled * 100) / mySource.myCurrentNumberOfEvents;
		
		if ( myCommandStatus != null )
		{
			// A false result from status is treated as an abort: the subscriber is removed and
			// waiters are released.
			abort = !myCommandStatus.status((int)perc, evt.getEventID());
			if (abort)
			{
				try
				{
					nConstants.logger.info("Aborting copy channel, removing subscriber");
					srcChannel.removeSubscriber(this);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}

				synchronized (waitObject)
				{
					complete = true;
					try
					{
						waitObject.notifyAll();
					}
					catch (Exception exx)
					{
					}
				}
			}
		}
	}

	/**
	 * Publish the events to the destination channel
	 */
	private void publishEvents(Vector events)
	{
		try
		{
			// All buffered events go to the destination in one transaction; errors are swallowed.
			TXAttrib = new nTransactionAttributes(destChannel);
			tx = nTransactionFactory.create(TXAttrib);
			tx.publish(events);
			tx.commit();
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Purge a range of events
	 */
	private void purgeEvents(long start, long end)
	{
		try
		{
			// Errors from the purge are ignored.
			destChannel.purgeEvents(start, end);
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Publish a range of "blank" events to the destination channel
	 */
	private void publishPurgedEvents(long numberOfEvents)
	{
		try
		{
			TXAttrib = new nTransactionAttributes(destChannel);
			byte buff[] = new byte[1];
			// Every placeholder shares the same one-byte payload.
			for (int i = 0; i < 1; i++)
			{
				buff[i] = (byte) ((i % 90) + 32);
			}
			int nos = 10;
			Vector evts = new Vector();
			// Batches of at most 10: for 23 missed ids, nos is 10, batchCnt 2 and remains 3, so
			// two transactions of 10 are sent, then setSize trims the vector to 3 for a third.
			if (numberOfEvents <= 10)
			{
				nos = (int) numberOfEvents;
			}
			for (int i = 0; i < nos; i++)
			{
				evts.addElement(new nConsumeEvent("TX-"+i, buff));
			}
			int batchCnt = (int) (numberOfEvents / nos);
			int remains = (int) (numberOfEvents - (batchCnt * nos));
			
			for ( ; batchCnt != 0 ; batchCnt--)
			{
				tx = nTransactionFactory.create(TXAttrib);
				tx.publish(evts);
				tx.commit();
			}
			
			if ( remains > 0 )
			{
				tx = nTransactionFactory.create(TXAttrib);
				evts.setSize(remains);
				tx.publish(evts);
				tx.commit();
			}
		}
		catch (Exception e)
		{
		}
	}
}
