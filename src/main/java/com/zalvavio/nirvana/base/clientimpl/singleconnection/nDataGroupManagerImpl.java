/*
 * Keeps this client's picture of data groups in step with the server. Requests are sent through
 * the event processor and their replies are copied into local maps, while structural updates
 * pushed by the server go through a table of handlers indexed by action code. myKnownDataGroups
 * holds live groups by id, myKnownDeletedDataGroups holds groups this client deleted,
 * myRecoveringDataGroups holds groups during a reconnect, and myGroupMapping resolves channel ids
 * to names for delivery. initialise must run before processEvent, pauseStream or resumeStream,
 * because those use the pump it creates. Map access is guarded by the instance monitor, but many
 * listener callbacks run after it is released.
 */
package com.zalvavio.nirvana.base.clientimpl.singleconnection;

import com.zalvavio.nirvana.base.clientimpl.nDataGroupManager;
import com.zalvavio.nirvana.base.clientimpl.nDataGroupManagerHelper;
import com.zalvavio.nirvana.base.clientimpl.nEventProcessor;
import com.zalvavio.nirvana.base.events.nDataGroupAdmin;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nPublished;
import com.zalvavio.nirvana.base.events.nStreamStatusUpdate;
import com.zalvavio.nirvana.base.nConstants;
import com.zalvavio.nirvana.base.nDataGroupEventPump;
import com.zalvavio.nirvana.base.nExceptionEventProcessor;
import com.zalvavio.nirvana.base.nThreadManager;
import com.zalvavio.nirvana.client.nConflationAttributes;
import com.zalvavio.nirvana.client.nDataGroup;
import com.zalvavio.nirvana.client.nDataGroupDeletedException;
import com.zalvavio.nirvana.client.nDataGroupListener;
import com.zalvavio.nirvana.client.nDataStream;
import com.zalvavio.nirvana.client.nDataStreamListener;
import com.zalvavio.nirvana.client.nIllegalArgumentException;
import com.zalvavio.nirvana.client.nRequestTimedOutException;
import com.zalvavio.nirvana.client.nSecurityException;
import com.zalvavio.nirvana.client.nSession;
import com.zalvavio.nirvana.client.nSessionNotConnectedException;
import com.zalvavio.nirvana.client.nSessionPausedException;
import com.zalvavio.nirvana.client.nUnexpectedResponseException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * This is the client side nirvana implementation for managing data groups
 *
 */
public class nDataGroupManagerImpl implements nDataGroupManager
{
	/**
	 * Handles one kind of server status update; each instance sits in myUpdateHandlers at the slot
	 * equal to the action code it serves.
	 */
	private interface StreamUpdateHandler
	{
		void handleUpdate(nStreamStatusUpdate upd);
	}
	/**
	 * Copies the id and name pairs carried by the update into myGroupMapping, pairing the two
	 * arrays by index, so names must be at least as long as ids. A repeated id overwrites its
	 * earlier name.
	 */
	private final class GroupMappingHandler implements StreamUpdateHandler
	{
		@Override
		public void handleUpdate(nStreamStatusUpdate upd)
		{
			long[] ids = upd.getIDs();
			String[] names = upd.getNames();
			// Takes the outer instance's lock because get(), which reads this map, is synchronized
			// on the same object.
			synchronized(nDataGroupManagerImpl.this)
			{
				for(int i=0;i<ids.length;i++)
					myGroupMapping.put(ids[i], names[i]);
			}
		}
	}
	/**
	 * A group id of 0 means the default group. For any other id, an update for a group this client
	 * does not know is dropped. Otherwise the stream object already held by the default group is
	 * reused when one exists, so both groups share one instance, and a new stream is built only as
	 * a fallback.
	 */
	private final class SnoopStreamAddedHandler implements StreamUpdateHandler
	{
		@Override
		public void handleUpdate(nStreamStatusUpdate upd)
		{
			if (upd.getGroupID() != 0)
			{
				nDataGroup grp = getKnownDataGroup(upd.getGroupID());
				if (grp == null)
					return;

				nDataStream stream = null;
				if (myGlobal != null)
				{
					try 
					{
						// Any failure here, such as the default group being deleted, leaves stream
						// null and falls through to building a new one.
						stream = myGlobal.getSnoopStream(upd.getStreamId());
					} catch (Exception e)
					{
						//Intentionally don't fill this in
					}
				}
				if (stream == null)
					stream = myDataGroupManagerHelper.createStream(upd.getStreamId(), upd.getSubject());

				// For id 0 the stream is added to the default group only, and only once that group
				// has been obtained.
				myDataGroupManagerHelper.addToSnoop(grp, stream);

			} else
			{
				if (myGlobal != null)
				{
					nDataStream stream = myDataGroupManagerHelper.createStream(upd.getStreamId(), upd.getSubject());
					myDataGroupManagerHelper.addToSnoop(myGlobal, stream);
				}
			}
		}
	}
	/**
	 * Removes a stream from snoop lists. For a non-zero group id only that group is changed. For
	 * id 0 the stream is removed from the default group and from every known group whose snoop
	 * list holds it.
	 */
	private final class SnoopStreamDeletedHandler implements StreamUpdateHandler
	{
		@Override
		public void handleUpdate(nStreamStatusUpdate upd)
		{
			if (upd.getGroupID() != 0)
			{
				nDataGroup grp = getKnownDataGroup(upd.getGroupID());
				if (grp == null)
					return;
				try
				{
					nDataStream stream = grp.getSnoopStream(upd.getStreamId());
					// If the group no longer holds the stream, a new stream with the same id and
					// subject is built so the helper still gets a removal request.
					if (stream == null)
						stream = myDataGroupManagerHelper.createStream(upd.getStreamId(), upd.getSubject());

					myDataGroupManagerHelper.removeFromSnoopList(grp, stream);
				} catch (Exception e) {}//Intentionally empty
			} else
			{
				// Matching groups are collected while the lock is held and are changed only after
				// it is released, so the helper calls do not run inside the monitor.
				LinkedList<nDataGroup> groups = new LinkedList<nDataGroup>();//Groups whose snoop list holds the stream
				nDataStream stream = myDataGroupManagerHelper.createStream(upd.getStreamId(), upd.getSubject());
				synchronized(nDataGroupManagerImpl.this)
				{
					Iterator<nDataGroup> grp = myKnownDataGroups.values().iterator();
					while(grp.hasNext())
					{
						try
						{
							nDataGroup group = grp.next();
							// Groups that throw nDataGroupDeletedException are skipped and the
							// scan goes on to the next one.
							if(group.containsSnoop(upd.getStreamId()))
								groups.add(group);
						}catch(nDataGroupDeletedException e){}
					}
				}
				if (myGlobal != null)
				{
					myDataGroupManagerHelper.removeFromSnoopList(myGlobal, stream);
				}
				if(groups.size() > 0)
				{
					Iterator<nDataGroup> grp = groups.iterator();
					while(grp.hasNext())
					{
						nDataGroup group = grp.next();
						myDataGroupManagerHelper.removeFromSnoopList(group, stream);
					}
				}
			}

		}
	}
	/**
	 * Runs when the server reports a group deleted. A group that is still live is removed from the
	 * known map, and the groups containing it are collected. Otherwise the deleted map is checked,
	 * which holds groups this client deleted itself, and that entry is dropped; such a group has
	 * no parents collected. The group's own listener, the session-wide listener and the default
	 * group's listener are told in that order. The group is then detached from its parents and
	 * finally closed.
	 */
	private final class GroupDeletedHandler implements StreamUpdateHandler
	{
		@Override
		public void handleUpdate(nStreamStatusUpdate upd)
		{
			//Deleted group
			nDataGroup grp = null;
			LinkedList<nDataGroup> groups = new LinkedList<nDataGroup>();
			try
			{
				synchronized(nDataGroupManagerImpl.this)
				{
					grp = myKnownDataGroups.get(upd.getGroup().getID());
					if (grp != null)
					{
						myKnownDataGroups.remove(grp.getID());
						Iterator<nDataGroup> grpQ = myKnownDataGroups.values().iterator();
						// The group has already been removed, so it is not scanned as a candidate
						// parent of itself.
						addAnyGroupContainingGroup(grp, groups, grpQ);
					}
					if (grp == null)
					{
						grp = myKnownDeletedDataGroups.get(upd.getGroup().getID());
						if (grp != null)
						{
							myKnownDeletedDataGroups.remove(grp.getID());
						}
					}
				}
				if (grp != null)
				{
					if (myDataGroupManagerHelper.getListener(grp) != null)
					{
						myDataGroupManagerHelper.getListener(grp).deletedGroup(grp);
					}
					if (myGroupListener != null)
					{
						myGroupListener.deletedGroup(grp);
					}
					if (myGlobal != null )
					{
						if (myDataGroupManagerHelper.getListener(myGlobal) != null)
							myDataGroupManagerHelper.getListener(myGlobal).deletedGroup(grp);
					}
				}
				if(groups.size() > 0)
				{
					Iterator<nDataGroup> gQ = groups.iterator();
					while(gQ.hasNext())
					{
						nDataGroup p = gQ.next();
						// Parents are changed only after every listener has been notified.
						myDataGroupManagerHelper.removeFromGroup(p, grp);
					}
				}
			} catch (Exception e)
			{
			}
			// Outside the try, so the group is closed even when a listener or a removal threw.
			if (grp != null)
			{
				myDataGroupManagerHelper.closeGroup(grp);
			}
		}
	}
	/**
	 * The parent is looked up by id, but the child is matched by name against upd.getStreamId(),
	 * and the first match in insertion order wins. Nothing changes unless both are known and
	 * differ, so a group is never added to itself. Listener calls that find the parent deleted are
	 * ignored.
	 */
	private final class GroupInsertedHandler implements StreamUpdateHandler
	{
		@Override
		public void handleUpdate(nStreamStatusUpdate upd)
		{
			//Group inserted into a group
			nDataGroup child = null;
			nDataGroup parent = null;
			synchronized (nDataGroupManagerImpl.this)
			{
				parent=myKnownDataGroups.get(upd.getGroupID());
				Iterator<nDataGroup> myGroups = myKnownDataGroups.values().iterator();
				while(myGroups.hasNext() && child == null)
				{
					nDataGroup grp = myGroups.next();
					if (grp.getName().equals(upd.getStreamId()))
					{
						child = grp;
					}
				}
			}
			if (parent != null && child != null && child != parent)
			{
				myDataGroupManagerHelper.addToGroup(parent, child);
				if (myDataGroupManagerHelper.getListener(parent) != null)
				{
					try
					{
						// The size passed is the parent's size after the child was added.
						myDataGroupManagerHelper.getListener(parent).addedGroup(parent, child, parent.size());
					} catch (nDataGroupDeletedException e1)
					{
					}
				}
				if (myGroupListener != null)
				{
					try
					{
						myGroupListener.addedGroup(parent, child, parent.size());
					} catch (nDataGroupDeletedException e)
					{
					}
				}
			}	
		}
	}
	/**
	 * Looks the child up by name inside the parent, detaches it, and reports the parent's new size
	 * to the session-wide listener. If the parent is unknown or has no such child, nothing
	 * happens. A deleted-group exception at any step ends the handling silently.
	 */
	private final class GroupRemovedHandler implements StreamUpdateHandler
	{
		@Override
		public void handleUpdate(nStreamStatusUpdate upd)
		{
			// Removed child from group
			nDataGroup group = null;//From
			nDataGroup child = null;
			try
			{
				synchronized(nDataGroupManagerImpl.this)
				{
					group=myKnownDataGroups.get(upd.getGroupID());
					if (group != null)
						child = group.getGroup(upd.getStreamId());

				}
				if (child != null)
				{
					myDataGroupManagerHelper.removeFromGroup(group, child);
					if (myGroupListener != null)
						myGroupListener.removedGroup(group, child, group.size());
				}
			} catch (nDataGroupDeletedException e){}
			//Ignored, the group has been deleted
		}
	}
	/**
	 * Registers a group announced by the server, creating the local object from its description
	 * when its id is not yet known. When it is new, child and parent resolve to the same object,
	 * so only registration and the createdGroup notifications take effect. When it is already
	 * known, the loop over its member streams may switch child to a known nested group, and that
	 * group is then added to the parent.
	 */
	private final class GroupAddedHandler implements StreamUpdateHandler
	{
		@Override
		public void handleUpdate(nStreamStatusUpdate upd)
		{
			nDataGroup child = null;
			nDataGroup parent = null;

			com.zalvavio.nirvana.base.nDataGroup grp=upd.getGroup();
			synchronized (nDataGroupManagerImpl.this)
			{
				child = myKnownDataGroups.get(upd.getGroup().getID());
				if(child == null)
				{
					// Multicast and priority come from the server's description, not from any
					// local request.
					child = myDataGroupManagerHelper.createGroup(upd.getGroup(), nDataGroupManagerImpl.this, grp.isEnableMulticast(), upd.getGroup().getPriority());
					myKnownDataGroups.put(child.getID(), child);
				}else
				{
					Iterator<com.zalvavio.nirvana.base.nDataStream> itr = grp.values();
					while(itr.hasNext())
					{
						com.zalvavio.nirvana.base.nDataStream str = itr.next();

						try
						{
							if (child == null || child.getGroup(str.getName()) == null)
								child = myKnownDataGroups.get(((com.zalvavio.nirvana.base.nDataGroup)str).getID());
						} catch (nDataGroupDeletedException e){}
					}
				}
				parent = myKnownDataGroups.get(grp.getID());
			}
			if(child != null && parent != null)
			{
				// Guards against adding a group to itself.
				if (parent != child)
					myDataGroupManagerHelper.addToGroup(parent, child);
			}
			if(myGroupListener != null)
			{
				myGroupListener.createdGroup(child);
			}
			if(myGlobal != null)
			{
				if(myDataGroupManagerHelper.getListener(myGlobal) != null)
				{
					myDataGroupManagerHelper.getListener(myGlobal).createdGroup(child);
				}
			}			
		}
	}
	/**
	 * For a non-zero group id, the stream is added to a known group, reusing the default group's
	 * instance when it has one. The group's listener and the session-wide listener are then
	 * notified, and the change is passed up through the known groups. For id 0 the stream joins
	 * the default group, unless that group already holds a stream with this id.
	 */
	private final class StreamAddedHandler implements StreamUpdateHandler
	{
		@Override
		public void handleUpdate(nStreamStatusUpdate upd)
		{
			if (upd.getGroupID() != 0)
			{
				nDataGroup grp = getKnownDataGroup(upd.getGroupID());
				if (grp == null)
					return;

				nDataStream stream = null;
				if (myGlobal != null)
				{
					try 
					{
						stream = myGlobal.getStream(upd.getStreamId());
					} catch (Exception e)
					{
						//Intentionally don't fill this in
					}
				}
				if (stream == null)
					stream = myDataGroupManagerHelper.createStream(upd.getStreamId(), upd.getSubject());

				myDataGroupManagerHelper.addToStream(grp, stream);
				try
				{
					if (myDataGroupManagerHelper.getListener(grp) != null)
						myDataGroupManagerHelper.getListener(grp).addedStream(grp, stream, grp.size());
				} catch (nDataGroupDeletedException e1)
				{
					// A listener that finds the group deleted is logged, and the remaining
					// notifications still run.
					nConstants.logger.warn(e1);
				}
				try
				{
					if (myGroupListener != null)
					{
						myGroupListener.addedStream(grp, stream, grp.size());
					}
				} catch (nDataGroupDeletedException e)
				{
					nConstants.logger.warn(e);
				}

				synchronized (nDataGroupManagerImpl.this)
				{			
					// The iterator walks myKnownDataGroups, so it must stay under the lock. A
					// LinkedHashMap changed by another thread during iteration would throw
					// ConcurrentModificationException.
					ParentDataGroupNotifier.notifyStreamAdded(myKnownDataGroups.values().iterator(), grp, stream, upd.wasServerInduced(), myDataGroupManagerHelper);					
				}

			} else
			{
				if (myGlobal == null)
					return;

				//Group is global so stream is added to global group
				try
				{
					// Skips the duplicate: a stream the default group already holds is neither
					// added again nor announced again.
					if (myGlobal.contains(upd.getStreamId()))
						return;
				} catch (nDataGroupDeletedException e1){}
				nDataStream stream = myDataGroupManagerHelper.createStream(upd.getStreamId(), upd.getSubject());
				myDataGroupManagerHelper.addToStream(myGlobal, stream);
				try
				{
					if (myDataGroupManagerHelper.getListener(myGlobal) != null)
						myDataGroupManagerHelper.getListener(myGlobal).addedStream(myGlobal, stream, myGlobal.size());
				} catch (nDataGroupDeletedException e1)
				{
					nConstants.logger.warn(e1);
				}
				if (myGroupListener != null)
				{
					try
					{
						myGroupListener.addedStream(myGlobal, stream, myGlobal.size());
					} catch (nDataGroupDeletedException e)
					{ }
				}
			}			
		}

	}
	/**
	 * For a non-zero group id, the stream is removed from that group, and the removal is reported
	 * to the session-wide listener and up through the known groups. For id 0 the stream is removed
	 * from the default group and from every known group holding it. Each removal is reported to
	 * the session-wide listener with that group's size afterwards, and the server-induced flag is
	 * passed along.
	 */
	private final class StreamDeletedHandler implements StreamUpdateHandler
	{
		@Override
		public void handleUpdate(nStreamStatusUpdate upd)
		{
			if (upd.getGroupID() != 0)
			{
				nDataGroup grp = getKnownDataGroup(upd.getGroupID());
				if (grp == null)
					return;
				try
				{
					nDataStream stream = grp.getStream(upd.getStreamId());
					// A new stream carrying the same id is built when the group no longer holds
					// the stream, so the removal and the notifications still have an object to
					// refer to.
					if (stream == null)
						stream = myDataGroupManagerHelper.createStream(upd.getStreamId(), upd.getSubject());

					myDataGroupManagerHelper.removeFromGroup(grp, stream, upd.wasServerInduced());
					if (myGroupListener != null)
					{
						try
						{
							myGroupListener.deletedStream(grp, stream, grp.size(), upd.wasServerInduced());
						} catch (nDataGroupDeletedException e)
						{
						}
					}		
					synchronized (nDataGroupManagerImpl.this)
					{	
						ParentDataGroupNotifier.notifyStreamDeleted(myKnownDataGroups.values().iterator(), grp, stream, upd.wasServerInduced(), myDataGroupManagerHelper);			
					}
				} catch (nDataGroupDeletedException e) {}//Intentionally empty
			} else
			{
				// Groups holding the stream are found while the lock is held and are changed after
				// it is released. One stream object is shared by every removal and notification.
				LinkedList<nDataGroup> groups = new LinkedList<nDataGroup>();//Short cut to clearing the stream from all the groups and then only notifying the group listener
				nDataStream stream = myDataGroupManagerHelper.createStream(upd.getStreamId(), upd.getSubject());
				synchronized(nDataGroupManagerImpl.this)
				{
					Iterator<nDataGroup> grp = myKnownDataGroups.values().iterator();
					while(grp.hasNext())
					{
						try
						{
							nDataGroup group = grp.next();
							if(group.contains(upd.getStreamId()))
								groups.add(group);
						}catch(nDataGroupDeletedException e){}
					}
				}
				if (myGlobal != null)
				{
					myDataGroupManagerHelper.removeFromGroup(myGlobal, stream, upd.wasServerInduced());
					if (myGroupListener != null)
					{
						try
						{
							myGroupListener.deletedStream(myGlobal, stream, myGlobal.size(), upd.wasServerInduced());
						} catch (nDataGroupDeletedException e)
						{
						}
					}
				}
				if(groups.size() > 0)
				{
					Iterator<nDataGroup> grp = groups.iterator();
					while(grp.hasNext())
					{
						nDataGroup group = grp.next();
						myDataGroupManagerHelper.removeFromGroup(group, stream, upd.wasServerInduced());
						try
						{
							if (myGroupListener != null)
								myGroupListener.deletedStream(group, stream, group.size(), upd.wasServerInduced());
						}catch(Exception e)
						{
							// Any exception from the listener is logged and does not stop the loop
							// over the remaining groups.
							nConstants.logger.warn(e);
						}
					}
				}
			}			
		}
	}
	/**
	 * Indexed by nStreamStatusUpdate action code; empty slots are null.
	 */
	private final StreamUpdateHandler[] myUpdateHandlers;
	private final nSession mySession;
	private final nDataGroupManagerHelper myDataGroupManagerHelper;
	private final nEventProcessor myEventProcessor;
	/**
	 * Groups deleted by this client are kept here so the server's later deletion notice can still
	 * find them, notify listeners and close them.
	 */
	private final LinkedHashMap<Long,nDataGroup> myKnownDeletedDataGroups;
	/**
	 * Live groups by server id, in insertion order; name lookups scan this map, so the first group
	 * with a name wins.
	 */
	private final LinkedHashMap<Long, nDataGroup> myKnownDataGroups;
	/**
	 * Filled by reconnectDataGroups and emptied by handleServerReconnectDataGroup.
	 */
	private final LinkedHashMap<Long, nDataGroup> myRecoveringDataGroups;
	/**
	 * Channel id to group name, used to label events passed to the stream listener.
	 */
	private final LinkedHashMap<Long, String> myGroupMapping;
	private nDataStream myDataStream;
	private nDataGroupEventPump myDataGroupPump;
	/**
	 * The read-only default group, set by getDefaultDataGroup or by the first reply to
	 * getDataGroups.
	 */
	private nDataGroup myGlobal;
	/**
	 * Listener that hears about every group, set when getDataGroups is called with an empty name.
	 */
	private nDataGroupListener myGroupListener;
	private nDataStreamListener myStreamListener;
	private nMulticastPumpImpl myMulticastCallback;
	private boolean hasStreamListener;
	/**
	 * Volatile because processEvent and sendEventToListener read it without taking the lock.
	 */
	private volatile boolean isClosed;

	/**
	 * Constructor
	 * @param eventProcessor The event processor used to write data out
	 * @param dataGroupManagerHelper The helper that hooks up our dataGroupManager to the correct implementation package
	 * @param session The session;
	 */
	nDataGroupManagerImpl(nEventProcessor eventProcessor, nDataGroupManagerHelper dataGroupManagerHelper, nSession session)
	{
		myKnownDataGroups = new LinkedHashMap<Long, nDataGroup>();
		myRecoveringDataGroups = new LinkedHashMap<Long, nDataGroup>();
		myGroupMapping = new LinkedHashMap<Long, String>();
		myKnownDeletedDataGroups = new LinkedHashMap<Long,nDataGroup>();
		myDataGroupManagerHelper = dataGroupManagerHelper;
		myEventProcessor = eventProcessor;				
		mySession = session;
		hasStreamListener = false;
		// Pre-seeds id 0, so events on the default group resolve to a name before any mapping
		// update arrives.
		myGroupMapping.put(0L, "global");
		isClosed=false;
		// 31 slots let action codes 0 to 30 index the table directly; a code with no handler is
		// logged by dataGroupStructureUpdate.
		myUpdateHandlers = new StreamUpdateHandler[31];
		for(int i=0;i<31;i++)
			myUpdateHandlers[i] = null;

		myUpdateHandlers[30] = new GroupMappingHandler();
		myUpdateHandlers[12] = new GroupRemovedHandler();
		myUpdateHandlers[14] = new GroupInsertedHandler();
		myUpdateHandlers[11] = new GroupAddedHandler();
		myUpdateHandlers[13] = new GroupRemovedHandler();
		myUpdateHandlers[12] = new GroupDeletedHandler();
		myUpdateHandlers[1] = new StreamAddedHandler();
		myUpdateHandlers[2] = new StreamDeletedHandler();
		myUpdateHandlers[3] = new SnoopStreamAddedHandler();
		myUpdateHandlers[4] = new SnoopStreamDeletedHandler();
	}

	/**
	 * Initialise the data group manager
	 * @param tpManager The thread Pool manager to use
	 * @param theListener The session listener to callback
	 * @param multicast the multicast pump
	 */
	public void initialise(nThreadManager tpManager, nDataStreamListener theListener, nMulticastPumpImpl multicast)
	{
		// A null listener leaves hasStreamListener false.
		hasStreamListener = theListener != null;
		myStreamListener = theListener;
		// The pump is created only here, so calls that reach myDataGroupPump before initialise
		// would dereference null.
		myDataGroupPump = new nDataGroupEventPump(tpManager, multicast);
		myMulticastCallback = multicast;
	}

	void initialiseDataStream(String myName, String spaceSeperatedChannels)
	{
		// The session's own stream is built from the given name and the channel list.
		myDataStream = myDataGroupManagerHelper.createStream(myName, spaceSeperatedChannels);		
	}
	
	/**
	 * Sets the closed flag first, so later processEvent, sendEventToListener, pauseStream and
	 * resumeStream calls do nothing. Clearing the maps makes later id lookups return null, so
	 * status updates for those groups are dropped.
	 */
	public synchronized void close()
	{
		isClosed=true;
		if(myDataGroupPump != null)
		{
			myDataGroupPump.close();
		}
		myKnownDataGroups.clear();
		myRecoveringDataGroups.clear();
		myGroupMapping.clear();
		myKnownDeletedDataGroups.clear();
	}

	public void processEvent(nEvent e)
	{
		if(isClosed)
			return;
		// Events are queued on the pump, not handled on the caller's thread.
		myDataGroupPump.pushEvent(e);
	}

	void sendEventToListener(nPublished pub)
	{
		// The event's channel attributes id is resolved through myGroupMapping. An id with no
		// mapping is passed on as a null name.
		if(!isClosed)
			myDataGroupManagerHelper.deliverEvent(pub, get(pub.getChannelAttributesId()), myStreamListener);	
	}

	public void pauseStream()
	{
		if(isClosed)
			return;
		// Pausing an already paused pump, or resuming a running one, does nothing.
		if(!myDataGroupPump.isPaused())
		{
			myDataGroupPump.pause();
		}
	}

	public void resumeStream()
	{
		if(isClosed)
			return;
		if(myDataGroupPump.isPaused())
		{
			myDataGroupPump.resume();
		} 
	}

	/**
	 * Sends an update to the handler in the slot equal to its action code, running it on the
	 * caller's thread without holding the lock. For example, action 1 goes to StreamAddedHandler.
	 * A code in range with a null slot, such as 5, and a code out of range, such as 31 or -1, both
	 * lead only to a logged warning.
	 */
	void dataGroupStructureUpdate(nStreamStatusUpdate upd)
	{
		boolean handled = false;
		if(upd.getAction() >= 0 && upd.getAction() < myUpdateHandlers.length)
		{
			StreamUpdateHandler handler = myUpdateHandlers[upd.getAction()];	
			if (handler != null)
			{
				handled = true;
				handler.handleUpdate(upd);
			}
		}
		if (!handled)
		{
			nConstants.logger.warn("Stream Status Update received but no handler available to handle update");
		}
	}

	public synchronized String get(long id)
	{
		return myGroupMapping.get(id);
	}

	public synchronized nDataGroup getKnownDataGroup(long id)
	{
		return myKnownDataGroups.get(id);
	}

	/**
	 * Get group count
	 * @return the number of groups known to this client session
	 */
	public synchronized int getKnownGroupCount()
	{
		return myKnownDataGroups.size();
	}

	/**
	 * Get all known groups that contain the specified group
	 * @param grp The group the found group must contain
	 * @return The known groups that contain the specified group.
	 */
	public synchronized nDataGroup[] getGroupsContaining(nDataGroup grp)
	{
		LinkedList<nDataGroup> groups = new LinkedList<nDataGroup>();
		addAnyGroupContainingGroup(grp, groups, myKnownDataGroups.values().iterator());

		return (nDataGroup[])groups.toArray(new nDataGroup[groups.size()]);
	}

	/**
	 * Return multicast pump
	 * @return The multicast pump
	 */
	public nMulticastPumpImpl getMulticastCallback()
	{
		return myMulticastCallback;
	}

	/**
	 * Get the Global data group listener
	 * @return the global listener
	 */
	public nDataGroupListener getGroupListener()
	{
		return myGroupListener;
	}

	/**
	 * Get the session data stream
	 * @return Session data stream
	 */
	public nDataStream getSessionDataStream()
	{
		return myDataStream;
	}

	/**
	 * Get the session implementation
	 * @return The session implementation
	 */
	public nSession getSession()
	{
		return mySession;
	}
	
	/**
	 * Check if we have a stream listener
	 * @return True if the session has a stream listener
	 */
	boolean hasStreamListener()
	{
		return hasStreamListener;
	}
	/**
	 * Add a known group to the lookup (for stream monitoring)
	 * @param id Id of group
	 * @param grp Group to add
	 */
	public synchronized void putKnownDataGroup(long id, nDataGroup grp)
	{
		// A second call with the same id replaces the earlier group.
		myKnownDataGroups.put(id, grp);
	}
	/**
	 * Delete Data Groups
	 * @param names The Data Group names to delete
	 * @exception nIllegalArgumentException 
	 * @throws nRequestTimedOutException 
	 * @throws nSessionPausedException 
	 * @throws nSessionNotConnectedException 
	 * @throws nSecurityException 
	 * @throws nUnexpectedResponseException 
	 */
	public void deleteDataGroup(String[] names)
			throws nIllegalArgumentException, nRequestTimedOutException,
			nSessionPausedException, nSessionNotConnectedException,
			nSecurityException, nUnexpectedResponseException
	{
		// Every name is checked as the loop reaches it, and the first empty or null name throws.
		// Groups for names checked before it have been looked up but not deleted. Names that match
		// no group are skipped. The lock is held across the lookups and the batch delete,
		// including their server round trips; Java monitors are reentrant, so the nested
		// synchronized calls do not block.
		synchronized (this)
		{
			List<nDataGroup> dgs = new ArrayList<nDataGroup>();
			for (String name : names)
			{
				if (name == null || name.length() == 0)
					throw new nIllegalArgumentException("Please supply valid Data Group Names");

				// getDataGroup may ask the server, and that reply can register more groups in the
				// known map.
				nDataGroup grp = getDataGroup(name);
				if (grp != null)	
					dgs.add(grp);
			}
			// If no name matched, no delete request is sent.
			if (dgs.size() > 0)
			{
				nDataGroup[] g = new nDataGroup[dgs.size()];
				dgs.toArray(g);
				deleteDataGroup(g);
			}
		}
	}
	
	/**
	 * Delete a data group
	 * @param name Name of the group to delete
	 * @exception nIllegalArgumentException 
	 * @throws nRequestTimedOutException 
	 * @throws nSessionPausedException 
	 * @throws nSessionNotConnectedException 
	 * @throws nSecurityException 
	 * @throws nUnexpectedResponseException 
	 */
	public void deleteDataGroup(String name) throws nIllegalArgumentException,
			nRequestTimedOutException, nSessionPausedException,
			nSessionNotConnectedException, nSecurityException,
			nUnexpectedResponseException
	{
		// An unknown name returns quietly without contacting the server.
		if (name == null || name.length() == 0)
			throw new nIllegalArgumentException("Please supply a valid Data Group Name");

		nDataGroup grp = getDataGroup(name);
		if (grp != null)
			deleteDataGroup(grp);
	}


	/**
	 * Adds to groups each group from the iterator that contains the group passed as parent. Groups
	 * that throw a deleted-group exception are skipped. The iterator is over myKnownDataGroups, so
	 * callers must hold the lock.
	 */
	private void addAnyGroupContainingGroup(nDataGroup parent, List<nDataGroup> groups, Iterator<nDataGroup> grp)
	{
		while(grp.hasNext())
		{
			nDataGroup child = grp.next();
			try
			{
				if (child.contains(parent))
				{
					groups.add(child);
				}
			}catch(nDataGroupDeletedException e){}
		}
	}
	
	/**
	 * get a given data group by name
	 * @param name The data group name
	 * @return The requested data group by null if not found
	 * @throws nRequestTimedOutException
	 * @throws nSessionPausedException
	 * @throws nSessionNotConnectedException
	 * @throws nSecurityException
	 * @throws nUnexpectedResponseException
	 */
	private synchronized nDataGroup getDataGroup(String name) throws nRequestTimedOutException, nSessionPausedException, nSessionNotConnectedException, nSecurityException, nUnexpectedResponseException
	{
		// Searches the known groups by name first. Only on a miss does it ask the server through
		// getDataGroups(name, null) and return the first reply group whose name matches exactly.
		// That call also registers the returned groups locally and may set myGlobal.
		nDataGroup rc  = null;

		Iterator<nDataGroup> myGroups = myKnownDataGroups.values().iterator();
		while(myGroups.hasNext() && rc == null)
		{
			nDataGroup grp = myGroups.next();
			if (grp.getName().equals(name))
				rc = grp;
		}
		if (rc == null)
		{
			nDataGroup[] mygrp = getDataGroups(name, null);
			if (mygrp != null)
				for(int i=0;i!=mygrp.length;i++)
				{
					if (mygrp[i].getName().equals(name))		
						return mygrp[i];							
				}
		}
		return rc;
	}
	
	/**
	 * Local-only name lookup with no server call; returns the first match in insertion order, or
	 * null.
	 */
	private synchronized nDataGroup findGroup(String name)
	{
		Iterator<nDataGroup> myGroups = myKnownDataGroups.values().iterator();
		nDataGroup rc = null;
		while(myGroups.hasNext() && rc == null)
		{
			nDataGroup grp = myGroups.next();
			if (grp.getName().equals(name))
				rc = grp;
		}
		return rc;
	}
	
	/**
	 * Recover after a reconnect
	 * @param evt The existing Data Group recovery event
	 */
	public synchronized void handleServerReconnectDataGroup(nDataGroupAdmin evt)
	{
		try
		{
			if (evt.getGroup() != null && myRecoveringDataGroups.containsKey(evt.getGroup().getID()))
			{
				nDataGroup grp = myRecoveringDataGroups.get(evt.getGroup().getID());
				if (grp != null)
				{
					myKnownDataGroups.put(grp.getID(), grp);
					updateGroup(myGlobal, evt.getGroup());
				}
			}
			Collection<com.zalvavio.nirvana.base.nDataGroup> coll = evt.getGroups();
			if (coll != null)
			{
				Iterator<com.zalvavio.nirvana.base.nDataGroup> itr = coll.iterator();
				while(itr.hasNext())
				{
					com.zalvavio.nirvana.base.nDataGroup grp = itr.next();
					nDataGroup p = myRecoveringDataGroups.get(grp.getID());
					if (p != null)
					{
						myKnownDataGroups.put(p.getID(), p);
						updateGroup(p, grp);
					}
				}
			}
		}catch(nDataGroupDeletedException e){}
		myRecoveringDataGroups.clear();
	}

	@Override
	public nDataGroup getDefaultDataGroup(nDataGroupListener datagroupListener, boolean isSessionListener) throws  nRequestTimedOutException, nSessionPausedException,
		nSessionNotConnectedException,
		nSecurityException,
		nUnexpectedResponseException
	{
		// Uses request action 3. The listener flag is true only when this is a session listener
		// and a listener is given. Without the session flag, a default group that already has a
		// listener is returned at once with no server call.
		nDataGroupAdmin adm = null;
		if (isSessionListener)
		{
			if (datagroupListener != null)
				adm = new nDataGroupAdmin(3,true);
			else
				adm = new nDataGroupAdmin(3,false);	
		} else
		{
			if (myGlobal != null && myDataGroupManagerHelper.getListener(myGlobal) != null)
				return myGlobal;
			adm = new nDataGroupAdmin(3,false);			
		}
		nEvent event = writeEvent(adm);
		if (event instanceof nDataGroupAdmin)
		{	
			synchronized(nDataGroupManagerImpl.this)
			{
				nDataGroupAdmin adminEvent = (nDataGroupAdmin) event;
				// Every successful reply builds a new default group object, which replaces any
				// earlier one.
				myGlobal =  myDataGroupManagerHelper.createGroup(adminEvent.getGroup(), nDataGroupManagerImpl.this, null, adminEvent.getGroup().getPriority()); 
				myDataGroupManagerHelper.setReadOnly(myGlobal);
				if (datagroupListener != null)
				{
					try
					{
						myDataGroupManagerHelper.setListener(myGlobal, datagroupListener);
					} catch (nDataGroupDeletedException e)
					{
						//Not possible as we've just created this group
					}
				}
				return myGlobal;
			}
		}
		else
		{
			// A security error in the reply is thrown. Any other reply that is not an admin event
			// goes to the unexpected-response check, and null is returned if that check does not
			// throw.
			nExceptionEventProcessor.checkSecurityException(event);	
			nExceptionEventProcessor.checkUnexpectedExceptionEvent(event,"getDefaultDataGroup : " + event.getClass().getName());	
			return null;
		}
	}

	@Override
	public void sendServerAddDataGroupListener(nDataGroup grp, nDataGroupListener dataGroupListener) throws nUnexpectedResponseException, nSecurityException, nDataGroupDeletedException, nSessionNotConnectedException, nSessionPausedException, nRequestTimedOutException
	{
		// A read-only group is re-registered through the default-group request, action 3. Other
		// groups use action 24 by name, with listener registration on.
		nDataGroupAdmin adm =null;
		if(grp.isReadOnly())
			adm = new nDataGroupAdmin(3,true);
		else
		{
			adm = new nDataGroupAdmin(24, grp.getName());
			adm.setRegisterListener(true);
		}
		nEvent event = writeEvent(adm);
		// The request is sent before the lock is taken, and the lock is held only to apply the
		// reply.
		synchronized(this)
		{
			if (event instanceof nDataGroupAdmin)
			{
				if (grp.isReadOnly())			
					return; //Do Nothing as we are getting the default data group
				com.zalvavio.nirvana.base.nDataGroup rcvG = ((nDataGroupAdmin)event).getGroup(); 
				if (rcvG== null)
				{
					throw new nDataGroupDeletedException();
				}
				long id = rcvG.getID();
				// The group must still be known locally; a missing reply group or an unknown id is
				// reported as deleted.
				nDataGroup g = myKnownDataGroups.get(id);
				if(g == null)
					throw new nDataGroupDeletedException();

				// Streams are refreshed from the server's reply before the listener is attached.
				myDataGroupManagerHelper.initialiseStreams(g, rcvG);

				g.addListener(dataGroupListener);
			}
			else
			{
				nExceptionEventProcessor.checkSecurityException(event);	
				nExceptionEventProcessor.checkUnexpectedExceptionEvent(event,"addListener: " + event.getClass().getName());	
			}
		}
	}

	/**
	 * A group already known by name is returned without contacting the server. Its listener is
	 * replaced if it already has one, and added otherwise; conflation, multicast, delete and
	 * priority settings are ignored in that case. A new group is requested with action 0.
	 */
	@Override
	public nDataGroup findOrCreateGroup(String name, nDataGroupListener dataGroupListener, nConflationAttributes conflationAttributes, boolean enableMulticast, boolean deleteReplacedEvents, int priority) throws nSecurityException,
			nUnexpectedResponseException, nSessionNotConnectedException,
			nSessionPausedException, nRequestTimedOutException
	{
		nDataGroup g = findGroup(name);
		if (g != null)
		{
			if (dataGroupListener != null)
			{
				try
				{
					if (myDataGroupManagerHelper.getListener(g) != null)
						myDataGroupManagerHelper.setListener(g, dataGroupListener);
					else
						g.addListener(dataGroupListener);
				} catch (nDataGroupDeletedException e)
				{ } //Should never happen as we just get this group from the map	
			}
			return g;
		}
		nDataGroupAdmin adm = new nDataGroupAdmin(0, name);
		// The server is asked to register a listener when a session-wide listener exists or one is
		// passed in.
		if (myGroupListener == null)
		{
			if (dataGroupListener != null)
				adm.setRegisterListener(true);
			else
				adm.setRegisterListener(false);
		} else
			adm.setRegisterListener(true);
		if (conflationAttributes != null)
		{
			adm.setConflationInterval(conflationAttributes.getInterval());
			// Conflation action 1 turns on merge; any other action leaves merge off and sends only
			// the interval.
			if (conflationAttributes.getAction() == 1)
				adm.setConflationMerge(true);
		}
		adm.setEnableMulticast(enableMulticast);
		adm.setDeleteReplacedEvents(deleteReplacedEvents);
		adm.setPriority(priority);
		nEvent event = writeEvent(adm);
		synchronized(this)
		{
			if (event instanceof nDataGroupAdmin)
			{	
				com.zalvavio.nirvana.base.nDataGroup rcvG = ((nDataGroupAdmin)event).getGroup();
				// The reply can name a group this session already knows, for example one added by
				// a concurrent update. The existing object is then kept and its streams refreshed
				// instead of building a duplicate.
				g = myKnownDataGroups.get(rcvG.getID());
				if (g == null)
				{
					g = myDataGroupManagerHelper.createGroup(rcvG, this, rcvG.isEnableMulticast(), rcvG.getPriority());
					myKnownDataGroups.put(g.getID(), g);
				} else
				{
					myDataGroupManagerHelper.initialiseStreams(g, rcvG);
				}

				try
				{
					if (dataGroupListener != null)
						myDataGroupManagerHelper.setListener(g, dataGroupListener);
				} catch (nDataGroupDeletedException e)
				{
					// Not expected, the group is known to this session
				}
				return g;
			}
			else
			{
				nExceptionEventProcessor.checkSecurityException(event);	
				nExceptionEventProcessor.checkUnexpectedExceptionEvent(event,"createDataGroup : " + event.getClass().getName());	
				return null;
			}
		}
	}

	@Override
	public void deleteDataGroup(nDataGroup grp) throws nRequestTimedOutException, nSessionPausedException, nSessionNotConnectedException, nSecurityException, nUnexpectedResponseException 
	{
		// The read-only default group cannot be deleted, and a closed group counts as already
		// deleted.
		if(grp.isReadOnly())
			throw new nSecurityException("You cannot delete the default group");

		if(grp.isClosed())	
			return;//Already deleted
		nDataGroupAdmin adm = new nDataGroupAdmin(2, grp.getName());
		nEvent event = writeEvent(adm);
		synchronized(nDataGroupManagerImpl.this)
		{
			if (event instanceof nDataGroupAdmin)
			{
				try
				{		
					myKnownDataGroups.remove(grp.getID());
					// Moved to the deleted map rather than dropped, so the server's later delete
					// notice can still find it.
					myKnownDeletedDataGroups.put(grp.getID(), grp);
					myDataGroupManagerHelper.closeGroup(grp);
				}catch(Exception e)
				{
					nConstants.logger.warn(e);
				}
			}
			else
			{
				nExceptionEventProcessor.checkSecurityException(event);	
				nExceptionEventProcessor.checkUnexpectedExceptionEvent(event,"deleteDataGroup : " + event.getClass().getName());	
			}
		}
	}

	@Override
	public nDataGroup[] createDataGroups(String[] groups, nConflationAttributes attrs, boolean enableMulticast) throws nIllegalArgumentException,nRequestTimedOutException, 
	nSessionPausedException,
	nSessionNotConnectedException,
	nSecurityException, 
	nUnexpectedResponseException
	{
		// Returns the local groups without a server call when every requested name is already
		// known. The loop stops at the first unknown name; for ["a","b","c"] with only "b"
		// unknown, one group is collected, 1 is not 3, and all three names go to the server. An
		// empty name after that first miss is not checked here. An empty input array gives 0 == 0
		// and returns an empty array.
		ArrayList<nDataGroup> existingDataGroups = new ArrayList<nDataGroup>();
		LinkedHashMap<String, nDataGroup> deleteMap = new LinkedHashMap<String, nDataGroup>();
		synchronized(this) //first we need to check, that we require no server communication at all
		{
			Collection<nDataGroup> dGroups = myKnownDataGroups.values();
			Iterator<nDataGroup> itr = dGroups.iterator();
			while (itr.hasNext())
			{
				nDataGroup tmpGroup = (nDataGroup)itr.next();
				// Keyed by name, so when two known groups share a name the later one in insertion
				// order wins.
				deleteMap.put(tmpGroup.getName(), tmpGroup);
			}
		}
		for (String groupName : groups)
		{
			if (groupName == null || groupName.length() == 0)
				throw new nIllegalArgumentException("Please supply a valid Data Group Name");

			nDataGroup group = (nDataGroup)deleteMap.get(groupName);
			if (group != null)
				existingDataGroups.add(group);
			else
				break;
		}
		if (existingDataGroups.size() == groups.length)
			return (nDataGroup[])existingDataGroups.toArray(new nDataGroup[groups.length]);

		//Now we send the call across the wire
		nDataGroupAdmin adm = new nDataGroupAdmin(4, groups);
		adm.setEnableMulticast(enableMulticast);
		if (myGroupListener != null)
			adm.setRegisterListener(true);
		else
			adm.setRegisterListener(false);

		if (attrs != null)
		{
			adm.setConflationInterval(attrs.getInterval());
			if (attrs.getAction() == 1)
				adm.setConflationMerge(true);
		}

		nEvent event = writeEvent(adm);
		synchronized(this)
		{
			if (event instanceof nDataGroupAdmin)
			{	
				// Results follow the server's order, and known objects are reused so callers
				// holding a group keep the same instance.
				Iterator<com.zalvavio.nirvana.base.nDataGroup> nGroups = ((nDataGroupAdmin) event).getGroups().iterator();
				ArrayList<nDataGroup> results = new ArrayList<nDataGroup>();
				while(nGroups.hasNext())
				{
					com.zalvavio.nirvana.base.nDataGroup grp = nGroups.next();
					nDataGroup ndgrp = myKnownDataGroups.get(grp.getID());
					if (ndgrp == null)
					{
						ndgrp = myDataGroupManagerHelper.createGroup(grp, this, grp.isEnableMulticast(), grp.getPriority());
						myKnownDataGroups.put(ndgrp.getID(), ndgrp);
					}
					results.add(ndgrp);
				}
				return (nDataGroup[])results.toArray(new nDataGroup[results.size()]);
			}
			else
			{
				nExceptionEventProcessor.checkSecurityException(event);	
				nExceptionEventProcessor.checkUnexpectedExceptionEvent(event,"createDataGroups : " + event.getClass().getName());	
				return null;
			}
		}
	}

	@Override
	public void deleteDataGroup(nDataGroup[] grp) throws nRequestTimedOutException, nSessionPausedException, nSessionNotConnectedException, nSecurityException, nUnexpectedResponseException
	{
		// An empty array returns at once. Otherwise all names go in one action 6 request, and on
		// success every group is moved to the deleted map and closed.
		if(grp.length == 0)
			return;
		String[] anArray = new String[grp.length];
		for (int i=0;i<grp.length;i++)
		{
			anArray[i] = grp[i].getName();
		}
		nDataGroupAdmin adm = new nDataGroupAdmin(6, anArray);
		nEvent event = writeEvent(adm);
		synchronized(this)
		{
			if (event instanceof nDataGroupAdmin)
			{
				for (int i=0;i<grp.length;i++)
				{
					nDataGroup group = grp[i];
					myKnownDataGroups.remove(group.getID());
					myKnownDeletedDataGroups.put(group.getID(), group);
					myDataGroupManagerHelper.closeGroup(group);					
				}
			}
			else
			{
				nExceptionEventProcessor.checkSecurityException(event);	
				nExceptionEventProcessor.checkUnexpectedExceptionEvent(event,"deleteDataGroup : " + event.getClass().getName());	
			}
		}
	}

	@Override
	public nDataGroup[] getDataGroups(String name, nDataGroupListener datagroupListener) throws nRequestTimedOutException, 
	nSessionPausedException,
	nSessionNotConnectedException,
	nSecurityException, 
	nUnexpectedResponseException
	{
		// Action 5; the flag asks the server to register a listener only when one is supplied.
		nDataGroupAdmin adm = new nDataGroupAdmin(5, datagroupListener != null);
		adm.setName(name);
		nEvent event = writeEvent(adm);
		synchronized(this)
		{
			if (event instanceof nDataGroupAdmin)
			{
				nDataGroupAdmin adminEvent = (nDataGroupAdmin) event;

				nConflationAttributes attrs = null;
				if (adminEvent.hasConflation())
				{
					int action = 0;
					if (adminEvent.getConflationMerge())
						action = 1;
					try
					{
						// If the server's interval is rejected by the constructor, attrs stays
						// null and the group is created without conflation.
						attrs = new nConflationAttributes(action, adminEvent.getConflationInterval());
					} catch (nIllegalArgumentException ex)
					{ }
				}

				// The reply's main group becomes a new read-only group object on every call, but
				// it becomes myGlobal only when no default group exists yet.
				nDataGroup grp = myDataGroupManagerHelper.createGroup(adminEvent.getGroup(), this, attrs, adminEvent.getGroup().getPriority());
				// Only an empty or null name with a non-null listener sets the session-wide
				// listener; a null listener keeps the existing one.
				if (name == null || name.length() == 0)
				{
					//Global data group listener
					if (datagroupListener != null)
						myGroupListener = datagroupListener;
				}
				if (myGlobal == null)
					myGlobal = grp;	
				myDataGroupManagerHelper.setReadOnly(grp);
				Collection<com.zalvavio.nirvana.base.nDataGroup> coll = ((nDataGroupAdmin) event).getGroups();
				// A reply without a group list gives an empty array, not null.
				nDataGroup[] rc = new nDataGroup[coll == null ? 0 : coll.size()];
				if (coll != null)
				{
					int pos=0;
					for(com.zalvavio.nirvana.base.nDataGroup g : coll)
					{
						nDataGroup par = myKnownDataGroups.get(g.getID());
						if (par == null)
						{
							par = myDataGroupManagerHelper.createGroup(g, this, g.isEnableMulticast(), g.getPriority());
							myKnownDataGroups.put(par.getID(), par);
						}else if (myDataGroupManagerHelper.getListener(par) == null)
						{
							// A known group is refreshed from the reply only when it has no
							// listener yet.
							myDataGroupManagerHelper.initialiseStreams(par, g);
						}
						rc[pos] = par;

						try
						{
							// Each returned group is given this call's listener, when one is
							// supplied.
							if (datagroupListener != null)
								myDataGroupManagerHelper.setListener(par, datagroupListener);
						} catch (nDataGroupDeletedException e){}
						pos++;
					}
				}
				return rc;
			}
			else
			{
				nExceptionEventProcessor.checkSecurityException(event);	
				nExceptionEventProcessor.checkUnexpectedExceptionEvent(event,"getDataGroups : " + event.getClass().getName());	
				return null;
			}
		}
	}

	/**
	 * reconnect all the data groups
	 * @throws nSessionNotConnectedException 
	 * @throws nSessionPausedException
	 * @throws nRequestTimedOutException
	 */
	synchronized void reconnectDataGroups() throws nSessionNotConnectedException, nSessionPausedException, nRequestTimedOutException
	{
		// Reasks the server for the groups this client listens to, sending the names of groups
		// with a listener in one asynchronous action 7 request. Every known group, listened to or
		// not, then moves into the recovering map and the known map is emptied. Until
		// handleServerReconnectDataGroup runs, id lookups return null and status updates for those
		// groups are dropped.
		Iterator<nDataGroup> itr= myKnownDataGroups.values().iterator();
		ArrayList<String> groups = new ArrayList<String>();
		while(itr.hasNext())
		{
			nDataGroup g = itr.next();
			if (myDataGroupManagerHelper.getListener(g) != null)
			{
				groups.add(g.getName());
			}
		}
		String[] a = (String[]) groups.toArray(new String[groups.size()]);
		nDataGroupAdmin admin = new nDataGroupAdmin(7, a);
		admin.setRegisterListener(myGlobal != null && myDataGroupManagerHelper.getListener(myGlobal) != null);
		admin.setGroupRegistration(myGroupListener != null);
		// Asynchronous, so the reply is ignored here; the recovery event is handled later by
		// handleServerReconnectDataGroup.
		admin.setSynchronous(false);
		writeEvent(admin);
		myRecoveringDataGroups.clear();
		myRecoveringDataGroups.putAll(myKnownDataGroups);
		myKnownDataGroups.clear();
	}

	@Override
	public nEvent writeEvent(nEvent event) throws nSessionNotConnectedException, nSessionPausedException, nRequestTimedOutException
	{
		// All requests go through this one call, which returns the server's reply event or throws
		// on connection, pause or timeout failures.
		return myEventProcessor.writeEvent(event);
	}
	
	private void updateGroup(nDataGroup toUpdate, com.zalvavio.nirvana.base.nDataGroup params) throws nDataGroupDeletedException
	{
		// Makes toUpdate's streams match the server's list: missing streams are added and
		// announced to the group's listener, and local streams absent from the list are removed.
		// For example, local {a,b} and server {b,c} add c and then remove a. Null arguments, or a
		// null stream list, leave the group unchanged.
		if (toUpdate == null || params == null)
			return;
		
		nDataGroupListener groupListener = myDataGroupManagerHelper.getListener(toUpdate);
		
		com.zalvavio.nirvana.base.nDataStream[] strmArray = params.getStreams();
		if (strmArray != null)
		{
			ArrayList<com.zalvavio.nirvana.base.nDataStream> toAdd = new ArrayList<com.zalvavio.nirvana.base.nDataStream>();
			for(com.zalvavio.nirvana.base.nDataStream paramStream : strmArray)
			{
				if (!toUpdate.contains(paramStream.getName()))
				{
					toAdd.add(paramStream);
				}
			}
			for(com.zalvavio.nirvana.base.nDataStream strm : toAdd)
			{
				nDataStream stream = myDataGroupManagerHelper.createStream(strm.getName(), strm.getSubject());
				myDataGroupManagerHelper.addToStream(toUpdate, stream);
				if(groupListener != null)
					groupListener.addedStream(toUpdate, stream, toUpdate.size());
			}
			// Runs after the additions, so the new streams are scanned too; they always match and
			// are kept.
			Iterator<nDataStream> existing = toUpdate.getStreams();
			ArrayList<nDataStream> streamsToDelete = new ArrayList<nDataStream>();
			while(existing.hasNext())
			{
				boolean found = false;
				nDataStream stream = existing.next();
				// Linear scan by name, stopping at the first match.
				for(com.zalvavio.nirvana.base.nDataStream paramStream : strmArray)
				{
					if (stream.getName().equals(paramStream.getName()))
						found = true;
					if (found)
						break;
				}
				if (!found)
					streamsToDelete.add(stream);
			}
			for(nDataStream stream : streamsToDelete)
			{
				// Removals are passed false, so they are not marked as server-induced.
				myDataGroupManagerHelper.removeFromGroup(toUpdate, stream, false);
			}				
		}
	}
}
