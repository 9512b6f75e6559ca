/*
 * Holds a keyed event whose properties are watched, so that only the changed entries need
 * republishing. Listeners on the main properties and on each nested property set record every
 * added or deleted entry in myChangedProps, under a path built from "<>" separators. commitChanges
 * turns those paths back into nested properties, or copies the whole set, then clears the record
 * and publishes to a data group, through a new transaction, or straight to the channel.
 * getChangedEvent builds the same kind of event without publishing. The builders and the listeners
 * all lock on the instance, so recording and draining never interleave.
 */
package com.zalvavio.nirvana.client;

import com.zalvavio.foundation.base.fTimer;
import com.zalvavio.nirvana.base.clientimpl.nDataGroupManager;
import com.zalvavio.nirvana.base.events.nDataStreamPublish;
import com.zalvavio.nirvana.base.events.nPublished;
import com.zalvavio.nirvana.base.nHeader;

import java.util.Enumeration;
import java.util.Hashtable;

public class nRegisteredEvent
{
  private final nEventProperties myMainProps;
  /**
   * Maps a change path such as "<>price" or "<>a<>b" to the new value or to the deletion marker; a
   * later change to the same path replaces the earlier one.
   */
  private final Hashtable<String, Object> myChangedProps = new Hashtable();

  private final String myKeyName;
  private final Object myKeyValue;
  private final nChannel myChannel;
  private final nDataGroup myGroup;
  private final boolean isDataGroup;
  private final boolean isTransactional;
  private final nDataGroupManager myDataGroupManager;
  private byte[] myData;
  private String myTag;
  private long myLastUpdate;

  protected nRegisteredEvent(String key, Object value, nChannel channel, boolean trx)
  {
    this.myKeyName = key;
    this.myKeyValue = value;
    this.myMainProps = new nEventProperties();
    this.myChannel = channel;
    this.myGroup = null;
    this.isDataGroup = false;
    this.isTransactional = trx;
    // -1 means no change is pending since the last commit, and timeSinceLastChange then reports 0.
    this.myLastUpdate = -1L;
    this.myDataGroupManager = null;

    // The primary key goes in before any listener is registered, so it is never recorded as a
    // change.
    addToProperties(this.myMainProps, this.myKeyName, this.myKeyValue);
    registerListener(this.myMainProps, "");
  }

  protected nRegisteredEvent(nDataGroup grp, nDataGroupManager manager)
  {
    this.myMainProps = new nEventProperties();
    this.myKeyName = null;
    this.myKeyValue = null;
    this.myGroup = grp;
    this.myChannel = null;
    this.isDataGroup = true;
    this.isTransactional = false;
    this.myLastUpdate = -1L;
    this.myDataGroupManager = manager;

    // Data-group events have no primary key, so the listeners receive a null key name.
    registerListener(this.myMainProps, "");
  }

  public String getPrimaryKeyName()
  {
    return this.myKeyName;
  }

  public Object getPrimaryKeyValue()
  {
    return this.myKeyValue;
  }

  public String getTag()
  {
    return this.myTag;
  }

  public void setTag(String tag)
  {
    this.myTag = tag;
    // Setting the tag or the data stamps the time but adds nothing to myChangedProps, so
    // getChangeSize stays the same.
    this.myLastUpdate = fTimer.currentTimeMillis();
  }

  public nEventProperties getProperties()
  {
    return this.myMainProps;
  }

  public byte[] getData()
  {
    return this.myData;
  }

  public void setData(byte[] data)
  {
    this.myData = data;
    this.myLastUpdate = fTimer.currentTimeMillis();
  }

  public long timeSinceLastChange()
  {
    if (this.myLastUpdate != -1L) {
      return fTimer.currentTimeMillis() - this.myLastUpdate;
    }
    return 0L;
  }

  public int getChangeSize()
  {
    return this.myChangedProps.size();
  }

  public void commitChanges()
    throws nSecurityException, nSessionPausedException, nIllegalArgumentException, nSessionNotConnectedException, nTransactionException, nRequestTimedOutException, nChannelNotFoundException, nUnexpectedResponseException, nMaxBufferSizeExceededException
  {
    commitChanges(false);
  }

  public synchronized void commitChanges(boolean useMainProperties)
    throws nSecurityException, nSessionPausedException, nIllegalArgumentException, nSessionNotConnectedException, nTransactionException, nRequestTimedOutException, nChannelNotFoundException, nUnexpectedResponseException, nMaxBufferSizeExceededException
  {
    nEventProperties props = new nEventProperties();

    // In delta mode the primary key is copied in first, so the event carries it alongside only the
    // changed entries; with useMainProperties the whole property set is copied instead.
    if (!useMainProperties)
    {
      if (this.myKeyName != null)
      {
        addToProperties(props, this.myKeyName, this.myKeyValue);
      }
      Enumeration e = this.myChangedProps.keys();
      while (e.hasMoreElements())
      {
        String key = (String)e.nextElement();
        Object value = this.myChangedProps.get(key);
        processChanges(props, key, value);
      }
    }
    else
    {
      props.copy(this.myMainProps);
    }
    // Pending changes are dropped here, before the publish below runs.
    this.myChangedProps.clear();
    this.myLastUpdate = -1L;

    nConsumeEvent theEvent = nConsumeEventFactory.create(this.myTag, props, this.myData, 0L, true);
    if (theEvent.getHeader() == null)
    {
      theEvent.setHeader(new nHeader());
    }
    // A delta is flagged as mergeable and a full copy is not; both are marked as registered
    // events.
    theEvent.getHeader().setAllowMerge(!useMainProperties);
    theEvent.getHeader().setRegistered(true);
    if (this.isDataGroup)
    {
      // The event becomes a publish request wrapped in a data stream publish addressed only to
      // this group's id.
      nPublished ntfyEvent = nConsumeEventConverter.nConsumeEventToPublishRequest(theEvent, null, -1L, this.myGroup.getSession().myConnectionManager);

      nDataStreamPublish dgnEvent = new nDataStreamPublish(ntfyEvent, new long[] { this.myGroup.getID() }, true, true, false);

      this.myDataGroupManager.writeEvent(dgnEvent);
    }
    else if (this.isTransactional)
    {
      // Each transactional commit creates a fresh transaction on the channel, publishes the single
      // event and commits it.
      nTransaction trx = nTransactionFactory.create(new nTransactionAttributes(this.myChannel));
      trx.publish(theEvent);
      trx.commit();
    }
    else
    {
      this.myChannel.publish(theEvent);
    }
  }

  /**
   * Builds the same event as commitChanges, but without adding the primary key and without
   * publishing it.
   */
  synchronized nConsumeEvent getChangedEvent(boolean useMainProperties)
    throws nSecurityException, nSessionPausedException, nIllegalArgumentException, nSessionNotConnectedException, nRequestTimedOutException, nUnexpectedResponseException
  {
    nEventProperties props = new nEventProperties();

    if (!useMainProperties)
    {
      Enumeration e = this.myChangedProps.keys();
      while (e.hasMoreElements())
      {
        String key = (String)e.nextElement();
        Object value = this.myChangedProps.get(key);
        processChanges(props, key, value);
      }
    }
    else
    {
      props.copy(this.myMainProps);
    }
    this.myChangedProps.clear();
    this.myLastUpdate = -1L;

    nConsumeEvent theEvent = nConsumeEventFactory.create(this.myTag, props, this.myData, 0L, true);
    if (theEvent.getHeader() == null)
    {
      theEvent.setHeader(new nHeader());
    }
    theEvent.getHeader().setAllowMerge(!useMainProperties);
    theEvent.getHeader().setRegistered(true);
    return theEvent;
  }

  protected nDataGroup getDataGroup() {
    return this.myGroup;
  }

  protected boolean isDataGroup() {
    return this.isDataGroup;
  }

  private void processChanges(nEventProperties props, String key, Object value)
  {
    // Trace for "<>a<>b": stripping gives "a<>b" and idx is 1 with '>' next, so a nested set under
    // "a" is created or reused. The rest, "<>b", then recurses, is stripped to "b" and stored
    // there.
    if (key.startsWith("<>")) {
      key = key.substring(2);
    }
    if ((key.contains("<")) && (key.contains(">")))
    {
      int idx = key.indexOf("<");
      if (idx != -1) {
        if (key.charAt(idx + 1) == '>')
        {
          String newKey = key.substring(0, idx);

          Object newProps = props.get(newKey);
          if (newProps == null)
          {
            nEventProperties theNext = new nEventProperties();
            props.put(newKey, theNext);
            processChanges(theNext, key.substring(idx), value);
          }
          else if ((newProps instanceof nEventProperties))
          {
            // When the entry under the prefix exists but is not a property set, neither branch
            // runs and the change is dropped.
            processChanges((nEventProperties)newProps, key.substring(idx), value);
          }
        }
      }
    }
    else
      addToProperties(props, key, value);
  }

  private void registerListener(nEventProperties props, String prefix)
  {
    // Nested sets get the path prefix + "<>" + key and array elements get prefix + "<" + i + ">" +
    // key, so each listener reports changes under its full path from the root.
    props.registerListener(new UpdateListener(prefix, this.myKeyName, this));

    Enumeration e = props.getKeysAsStrings();
    while (e.hasMoreElements())
    {
      String key = (String)e.nextElement();
      Object obj = props.get(key);

      if ((obj instanceof nEventProperties))
      {
        registerListener((nEventProperties)obj, prefix + "<>" + key);
      }
      else if ((obj instanceof nEventProperties[]))
      {
        nEventProperties[] propArray = (nEventProperties[])obj;
        for (int i = 0; i < propArray.length; i++)
          registerListener(propArray[i], prefix + "<" + i + ">" + key);
      }
    }
  }

  private void addToProperties(nEventProperties props, String key, Object value)
  {
    // Property sets go through put, while other values are written directly into the dictionary.
    if ((value instanceof nEventProperties))
      props.put(key, (nEventProperties)value);
    else
      props.myDictionary.put(key, value);
  }

  private static class UpdateListener
    implements nEventPropertyChangeListener
  {
    private final String myPath;
    private final String myKey;
    private final nRegisteredEvent myEvent;

    UpdateListener(String path, String key, nRegisteredEvent parent)
    {
      this.myPath = path;
      this.myKey = key;
      this.myEvent = parent;
    }

    public void added(String key, Object obj, Object old)
    {
      // An unchanged value is ignored, so it leaves no record and no new timestamp.
      if (!obj.equals(old))
      {
        synchronized (this.myEvent)
        {
          this.myEvent.myChangedProps.remove(this.myPath + "<>" + key);

          this.myEvent.myChangedProps.put(this.myPath + "<>" + key, obj);

          // A newly added property set gets its own listener with the extended path, so changes
          // inside it are recorded too.
          if ((obj instanceof nEventProperties)) {
            ((nEventProperties)obj).registerListener(new nRegisteredEvent.UpdateListener(this.myPath + "<>" + key, this.myEvent.myKeyName, this.myEvent));
          }

          this.myEvent.myLastUpdate = fTimer.currentTimeMillis();
        }
      }
    }

    public void deleted(String key)
    {
      synchronized (this.myEvent)
      {
        // Deleting the primary key is never recorded.
        if (key.equals(this.myKey))
        {
          return;
        }
        this.myEvent.myChangedProps.remove(this.myPath + "<>" + key);

        // A deletion is stored as a marker string in place of a value, and processChanges later
        // writes it like any other value.
        this.myEvent.myChangedProps.put(this.myPath + "<>" + key, "<NRVUPD_KEY_DELETED>");

        this.myEvent.myLastUpdate = fTimer.currentTimeMillis();
      }
    }
  }
}
