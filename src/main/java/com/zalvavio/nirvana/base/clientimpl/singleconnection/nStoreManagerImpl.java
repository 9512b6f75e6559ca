/*
 * Keeps one session's client-side stores, channels and queues alike, in a map keyed by unique id
 * and guarded by locking on that map. Lookups go by id, or by a linear name scan when the id is
 * -1; the createAndPut methods reuse a cached store only when kind, name and id all match,
 * otherwise build one through the helper. A displaced or removed store goes through
 * completeStoreLifecycle, which marks its channel list deleted and informs the state listener or
 * reports an exception. On reconnection cached stores are checked against the server's list,
 * vanished ones removed, the rest reconnected by priority.
 */
package com.zalvavio.nirvana.base.clientimpl.singleconnection;

import com.zalvavio.foundation.collections.fast.Long2ObjectOpenAddressingHashMap;
import com.zalvavio.foundation.utils.fStringByteConverter;
import com.zalvavio.nirvana.base.clientimpl.StoreManagerStateListener;
import com.zalvavio.nirvana.base.clientimpl.nExceptionListenerManager;
import com.zalvavio.nirvana.base.clientimpl.nQueueReaderManager;
import com.zalvavio.nirvana.base.clientimpl.nStoreManager;
import com.zalvavio.nirvana.base.clientimpl.nStoreManagerHelper;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nGetChannelList;
import com.zalvavio.nirvana.base.nChannelAttributes;
import com.zalvavio.nirvana.base.nClientChannelList;
import com.zalvavio.nirvana.base.nThreadManager;
import com.zalvavio.nirvana.client.nAbstractChannel;
import com.zalvavio.nirvana.client.nChannel;
import com.zalvavio.nirvana.client.nChannelImpl;
import com.zalvavio.nirvana.client.nConsumeEvent;
import com.zalvavio.nirvana.client.nIllegalArgumentException;
import com.zalvavio.nirvana.client.nIllegalChannelMode;
import com.zalvavio.nirvana.client.nQueue;
import com.zalvavio.nirvana.client.nSession;
import com.zalvavio.nirvana.client.nStoreDeletedException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

public class nStoreManagerImpl
  implements nStoreManager
{
  /**
   * List of stores, keyed on UniqueID
   */
  private final Long2ObjectOpenAddressingHashMap<nAbstractChannel> myStoreList;
  /**
   * Passed to every queue created here, and told to reconnect only after all stores have been
   * handled in connectionReconnected.
   */
  private final nQueueReaderManager myQueueReaderManager;
  private final nThreadManager myThreadManager;
  private final nSession mySession;
  private final nStoreManagerHelper myHelper;
  private final nExceptionListenerManager myExceptionListenerManager;
  /**
   * Supplies the event processor for the server check, the client id given to the state listener,
   * and the attribute deciding whether asynchronous listeners hear of a deletion.
   */
  private final ClientConnectionManagerImpl myConnectionManager;
  /**
   * One-entry cache for findAndUpdateListener; read without the lock and reset to null whenever a
   * store is removed or replaced.
   */
  private nAbstractChannel myLastPublish;
  /**
   * Passed to each channel built by createAndPutChannel, so a change affects only channels created
   * afterwards.
   */
  private boolean isMultiplexStores = false;

  /**
   * When set, store deletion is handed to this listener instead of the warning, exception and
   * synthetic-event path.
   */
  private StoreManagerStateListener storeManagerStateListener;

  nStoreManagerImpl(nSession aSession, nThreadManager aThreadManager, ClientConnectionManagerImpl aConnectionManager,
                    nQueueReaderManager aQRManager, nStoreManagerHelper aHelper,
                    nExceptionListenerManager aExceptionEventManager)
  {
    myExceptionListenerManager = aExceptionEventManager;
    myStoreList = new Long2ObjectOpenAddressingHashMap<nAbstractChannel>();
    myQueueReaderManager = aQRManager;
    myThreadManager = aThreadManager;
    myConnectionManager = aConnectionManager;
    mySession = aSession;
    myHelper = aHelper;
  }

  /**
   * 
   * @see com.zalvavio.nirvana.base.clientimpl.nStoreManager#close()
   */
  @Override
  public void close()
  {
    // Each store's channel list is marked deleted before the map is emptied; unlike remove,
    // neither the state listener nor the exception manager is told.
    synchronized(myStoreList)
    {
      for(final Iterator<nAbstractChannel> it = myStoreList.iterator(); it.hasNext();)
      {
        final nAbstractChannel l = it.next();
        nChannelImpl ch = myHelper.getBaseChannel(l);
        ch.getChannelList().setDeleted();
      }
      myStoreList.clear();
    }
  }

  /**
   * 
   * @see com.zalvavio.nirvana.base.clientimpl.nStoreManager#get(long)
   */
  @Override
  public nAbstractChannel get(final long aId)
  {
    synchronized(myStoreList)
    {
      return myStoreList.get(aId);
    }
  }

  /**
   * 
   * @see com.zalvavio.nirvana.base.clientimpl.nStoreManager#get(com.zalvavio.nirvana.base.nChannelAttributes)
   */
  @Override
  public nAbstractChannel get(final nChannelAttributes aCha)
  {
    // -1 means no unique id is known, so the name scan is used; otherwise the store under that id
    // is returned without checking its name.
    if(aCha.getUniqueId() != -1)
    {
      return get(aCha.getUniqueId());
    }
    return findStore(aCha.getName());

  }

  private nAbstractChannel findStore(final String aName)
  {
    synchronized(myStoreList)
    {
      // Linear scan; with several stores of one name the first in the map's iteration order wins,
      // and no match gives null.
      for(final Iterator<nAbstractChannel> it = myStoreList.iterator(); it.hasNext();)
      {
        final nAbstractChannel l = it.next();
        if(myHelper.getAttributes(l).getName().equals(aName))
        {
          return l;
        }
      }
    }
    return null;
  }

  /**
   * 
   * @see com.zalvavio.nirvana.base.clientimpl.nStoreManager#getStores()
   */
  @Override
  @SuppressWarnings("unchecked")
  public ArrayList<nAbstractChannel> getStores()
  {
    // Copies the values under the store-list lock, like the other readers.
    synchronized(myStoreList)
    {
      return new ArrayList<nAbstractChannel>(myStoreList.values());
    }
  }

  private void put(long aId, nAbstractChannel aChannel)
  {
    // Callers hold the store-list lock. The map returns the store previously held under this id,
    // so a replaced store is deleted through completeStoreLifecycle, while a fresh id yields null
    // and does nothing.
    completeStoreLifecycle(myStoreList.put(aId, aChannel));
  }

  /**
   * 
   * Remove by channel name
   * 
   * @see com.zalvavio.nirvana.base.clientimpl.nStoreManager#remove(com.zalvavio.nirvana.base.nChannelAttributes)
   */
  @Override
  public void remove(nChannelAttributes att)
  {
    nAbstractChannel l = null;
    synchronized(myStoreList)
    {
      // Ids are collected first and removed in a second pass, so the map is not changed while its
      // key set is being iterated.
      ArrayList<Long> myIds = new ArrayList<Long>();

      final Iterator<Long> it = myStoreList.keySet().iterator();
      while(it.hasNext())
      {
        final Long id = it.next();
        nAbstractChannel tmp = myStoreList.get(id);
        if(tmp != null && myHelper.getAttributes(tmp).getName().equals(att.getName()))
        {
          myIds.add(id);
        }
      }

      for(Long id : myIds)
      {
        l = myStoreList.remove(id);
      }
    }
    // Runs after the lock is released; when no name matched, l is null and nothing happens.
    completeStoreLifecycle(l);
  }

  private void completeStoreLifecycle(nAbstractChannel aChannel)
  {
    if(aChannel != null)
    {
      nChannelImpl ch = myHelper.getBaseChannel(aChannel);
      ch.getChannelList().setDeleted();
      // Resetting the last-publish cache stops findAndUpdateListener from returning the removed
      // store.
      clearLastUsedCache();

      if(storeManagerStateListener != null)
      {
        storeManagerStateListener.storeDestroyed(aChannel, myConnectionManager.getUniqueClientAllocatedID());
      }
      else
      {
        Constants.logger.warn("Deleting store "+ ch.getBaseChannelAttributes().getName() +" as it has been removed from the server");

        nStoreDeletedException se = new nStoreDeletedException(
                                                               "The store \""
                                                                   + ch.getBaseChannelAttributes().getName()
                                                                   + "\" has been deleted actions will need to be taken to recover from this serverside operation",
                                                                                                                                                                                 aChannel);
        myExceptionListenerManager.processException(se);
        // The synthetic event with id -2 is pushed through the deleted store's channel list so
        // asynchronous listeners also learn of the deletion.
        if(myConnectionManager.getAttributes().isAdviseAsynchronousEventListenersOfStoreDelete())
        {
          nConsumeEvent evt = new nConsumeEvent("CHANNEL DELETED", fStringByteConverter.convert("The channel has been deleted"));
          evt.setEventID(-2);

          ch.getChannelList().push(evt, null);
        }
      }
    }
  }

  public nChannelImpl getBaseChannelListFromCache(long aID)
  {
    nAbstractChannel ch = get(aID);
    // Null when no store is cached under this id.
    return ch != null ? myHelper.getBaseChannel(ch) : null;
  }
  

  @Override
  public void registerStateListener(StoreManagerStateListener storeManagerStateListener)
  {
    this.storeManagerStateListener = storeManagerStateListener;
  }

  @Override
  public nChannel getChannel(nChannelAttributes att) throws nIllegalChannelMode
  {
    if(att.getUniqueId() != -1)
    {
      return validateChannel(get(att.getUniqueId()));
    }
    else
    {
      return validateChannel(findStore(att.getName()));
    }
  }

  private nChannel validateChannel(nAbstractChannel c) throws nIllegalChannelMode
  {
    if(c != null)
    {
      // A missing store passes through as null, but a queue found under these attributes is an
      // error rather than a miss.
      if(myHelper.isQueue(c))
      {
        throw new nIllegalChannelMode("Store is a nQueue");
      }
      return (nChannel)c;
    }
    return null;
  }

  public nChannel createAndPutChannel(nChannelAttributes att) throws nIllegalArgumentException
  {
    synchronized(myStoreList)
    {
      nChannel returnChannel;
      nAbstractChannel c = get(att);
      // Reuse needs kind, name and id to match; e.g. with a queue cached under id 7, a channel
      // request for id 7 builds a channel, and put then deletes the queue through
      // completeStoreLifecycle.
      if(c != null && !myHelper.isQueue(c) 
              && myHelper.getAttributes(c).getName().equals(att.getName()) 
              && myHelper.getAttributes(c).getUniqueId() == att.getUniqueId())
      {
        returnChannel = (nChannel) c;
      }
      else
      {
        returnChannel = myHelper.createChannel(att, mySession, myThreadManager, myConnectionManager,isMultiplexStores());
        put(att.getUniqueId(), returnChannel);
      }
      return returnChannel;
    }
  }

  @Override
  public nQueue getQueue(nChannelAttributes att) throws nIllegalChannelMode
  {
    if(att.getUniqueId() != -1)
    {
      return validateQueue(get(att.getUniqueId()));
    }
    else
    {
      return validateQueue(findStore(att.getName()));
    }
  }

  private nQueue validateQueue(nAbstractChannel c) throws nIllegalChannelMode
  {
    if(c != null)
    {
      if(!myHelper.isQueue(c))
      {
        throw new nIllegalChannelMode("Store is a nChannel");
      }
      return (nQueue)c;
    }
    return null;
  }

  public nQueue createAndPutQueue(nChannelAttributes att) throws nIllegalArgumentException
  {
    synchronized(myStoreList)
    {
      nQueue returnQueue;
      nAbstractChannel c = get(att);
      // Mirrors createAndPutChannel but requires a queue; queues are built with the queue reader
      // manager and without the multiplex flag.
      if(c != null && myHelper.isQueue(c) 
              && myHelper.getAttributes(c).getName().equals(att.getName()) 
              && myHelper.getAttributes(c).getUniqueId() == att.getUniqueId())
      {
        returnQueue = (nQueue) c;
      }
      else
      {
        returnQueue = myHelper.createQueue(att, mySession, myThreadManager, myQueueReaderManager, myConnectionManager);
        put(att.getUniqueId(), returnQueue);
      }
      return returnQueue;
    }
  }

  void connectionDisconnected()
  {
    nClientChannelList l;
    synchronized(myStoreList)
    {
      for(Iterator<nAbstractChannel> it = myStoreList.iterator(); it.hasNext();)
      {
        l = myHelper.getBaseChannel(it.next()).getChannelList();
        // Lists with neither subscribers nor listeners are skipped, so they are not told of the
        // disconnection.
        if(!l.hasSubscribers() && !l.hasListeners()) continue;
        l.disconnected();
      }
    }
  }

  @SuppressWarnings("unchecked")
  void connectionReconnected()
  {
    // Starts as every cached store; entries the server confirms are struck out, leaving those to
    // remove.
    final ArrayList<nChannelAttributes> toDelete = new ArrayList<nChannelAttributes>();
    synchronized(myStoreList)
    {
      for(nAbstractChannel c : myStoreList.values())
      {
        toDelete.add(myHelper.getAttributes(c));
      }
    }
    try
    {
      final nEvent getCh = new nGetChannelList(toDelete);
      final nEvent ret = myConnectionManager.getEventProcessor().writeEvent(getCh);
      // A reply of any other type confirms nothing, so every cached store is then removed.
      if(ret instanceof nGetChannelList)
      {
        for(nChannelAttributes att : ((nGetChannelList)ret).getChannelList())
        {
          for(Iterator<nChannelAttributes> it = toDelete.iterator(); it.hasNext();)
          {
            nChannelAttributes a = it.next();
            // A store survives only if the server lists the same name with the same unique id.
            if(a.getName().equals(att.getName()) && a.getUniqueId() == att.getUniqueId())
            {
              it.remove();
            }
          }
        }
      }
      for(nChannelAttributes att : toDelete)
      {
        // Removal is by name, so every cached store with that name goes.
        remove(att);
      }
    }
    catch(final Exception e)
    {
      // A failed check is logged and no store is removed; reconnection still goes ahead.
      Constants.logger.fatal("Failed to validate stores current state", e);
    }

    final Collection<nAbstractChannel> cpy;
    synchronized(myStoreList)
    {
      // The reconnect passes work on a copy, so the lock is not held while stores reconnect.
      cpy = new ArrayList<nAbstractChannel>(myStoreList.values());
    }

    // Reconnect stores in priority order, highest first
    for(int i = 9; i >= 0; i--)
    {
      nClientChannelList l;
      for(Iterator<nAbstractChannel> it = cpy.iterator(); it.hasNext();)
      {
        l = myHelper.getBaseChannel(it.next()).getChannelList();
        // Stores with nobody attached are dropped from the copy without reconnecting.
        if(!l.hasSubscribers() && !l.hasListeners())
        {
          it.remove();
          continue;
        }
        // A store without Priority metadata counts as 4; only priorities 0 to 9 meet a pass, so a
        // value outside that range is never reconnected here. E.g. priorities 7, default 4 and 2
        // reconnect in that order.
        int pri = 4;
        if(l.getAttributes().getMetaData().containsKey("Priority"))
        {
          pri = l.getAttributes().getMetaData().getInt("Priority");
        }
        if(pri == i)
        {
          // Reconnected stores leave the copy, so later passes scan fewer entries.
          l.reconnect();
          it.remove();
        }
      }
    }
    // Queue readers resume only after every store has had its chance to reconnect.
    myQueueReaderManager.reconnected();
  }

  /**
   * Memory allocation free index. Will save looking up stores from the store hashmap.
   * 
   * @param aID unique id of the store
   * @return The base channel of the store with the given unique id
   */
  public nChannelImpl findAndUpdateListener(long aID)
  {
    // Read once into a local so a concurrent clearLastUsedCache cannot null it between the check
    // and the use.
    final nAbstractChannel c = myLastPublish;
    if(c != null)
    {
      if(myHelper.getAttributes(c).getUniqueId() == aID)
      {
        return myHelper.getBaseChannel(c);
      }
    }
    // On a miss the map lookup becomes the new cached entry, null included.
    final nAbstractChannel ch = get(aID);
    myLastPublish = ch;
    return myHelper.getBaseChannel(ch);
  }

  public void clearLastUsedCache()
  {
    myLastPublish = null;
  }

  @Override
  public void setMultiplexStoreFlag(boolean muxFlag)
  {
    this.isMultiplexStores = muxFlag;   
  }

  @Override
  public boolean isMultiplexStores()
  {
    return isMultiplexStores;
  }

  public nAbstractChannel getPrimaryOrSharedQueue(long storeUniqueId, long muxStoreUniqueId)
  {
    // The primary id is tried first with get's own locking; only when it is missing is the shared
    // store looked up, under the lock.
    nAbstractChannel ch = get(storeUniqueId);
    
    if (ch == null) 
    {
      synchronized(myStoreList)
      {
        ch = get(muxStoreUniqueId);

        if (ch != null) 
        {
          // Register the shared store under the primary id so later lookups find it directly
          put(storeUniqueId, ch); 
        }
      }
    }
    return ch;
  }

}
