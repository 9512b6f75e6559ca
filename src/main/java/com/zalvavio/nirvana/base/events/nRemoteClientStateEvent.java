/*
 * Carries a remote client's state as a long plus a dictionary of extra data, serialised as event
 * type 69 only for stream versions 9 and above. performRead and performWrite must keep the same
 * order: the state long first, then the dictionary.
 */
package com.zalvavio.nirvana.base.events;

import com.zalvavio.foundation.base.fEventDictionary;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;

import java.io.IOException;

public class nRemoteClientStateEvent extends nEvent {

  /**
   * These are suggested values for setState, which accepts any long; nothing here checks the state
   * against them.
   */
  public static final int CONNECTED = 1;
  public static final int DISCONNECTED = 2;

  private long myState;
  private final fEventDictionary myData;

  public nRemoteClientStateEvent() {
    super(69);
    myData = new fEventDictionary();
  }

  public void setState(long aState)
  {
      this.myState = aState;
  }

  public long getState()
  {
      return this.myState;
  }

  public fEventDictionary getDictionary()
  {
      return this.myData;
  }

  public String getEventName() {
    return "Remote Client State";
  }

  @Override
  public void performRead(fEventInputStream aStream) throws IOException
  {
      myState = aStream.readLong();
      myData.readExternal(aStream);
  }

  @Override
  public void performWrite(fEventOutputStream aStream) throws IOException
  {
      aStream.writeLong(myState);
      myData.writeExternal(aStream);
  }

  @Override
  protected boolean isSupported(int aVersion) {
    return aVersion >= 9;
  }

}
