/*
 * Announces a change to a connection: state add (0), del (1) or close (2), with the connection id
 * and a name. Add events also carry the subject, selector, protocol, five client attributes and
 * two flags. The add constructors fill every field; the delete and close constructors set only the
 * id and name, leaving the subject, selector, protocol and attributes null and both flags false.
 * performWrite and performRead share a fixed order: state, id, selector, name, a presence boolean
 * followed by the subject, protocol, attribute count and strings, then the two flags.
 */
package com.zalvavio.nirvana.base.events;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.security.fSubject;
import com.zalvavio.nirvana.base.nChannelAttributes;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class nConnectionUpdate extends nCachedChannelAttributes
{
  public static final int add = 0;

  public static final int del = 1;
  public static final int close = 2;

  protected String myId;
  protected fSubject mySubject;
  protected String mySelector;
  protected String myProtocol;
  protected int myState;
  protected String myName;
  protected boolean isMulticastEnabled = false;
  protected boolean requirePriorityConnection = false;

  /**
   * Slot indexes into myAttributes; the five attribute getters read these positions.
   */
  private static final int sJavaVersion = 0;
  private static final int sOSVersion = 1;
  private static final int sOSName = 2;
  private static final int sBuildName = 3;
  private static final int sBuildDate = 4;

  /**
   * Null on delete and close events, and after a reader on a fresh instance receives a count of 0.
   * In either case the attribute getters throw NullPointerException.
   */
  protected String[] myAttributes;

  public nConnectionUpdate()
  {
    super(76);
  }

  public nConnectionUpdate(nChannelAttributes attr,
                           String protocol,
                           String id,
                           fSubject sub,
                           String sel)
  {
    // Shortest add form: every attribute and the name are empty strings, and both flags are false.
    this(attr, protocol, id, sub, sel, "", "", "", "", "",  "", false, false);
  }

  public nConnectionUpdate(nChannelAttributes attr,
      String protocol,
      String id,
      fSubject sub,
      String sel,
      String javaVersion,
      String OSVersion,
      String OSName,
      String buildName,
      String buildDate, boolean isMulticastEnabled, boolean requirePriorityConnection)
{
    // Delegates with uniqueId set to "", so getName returns an empty string.
    this(attr, protocol, id, sub, sel, "", javaVersion, OSVersion, OSName, buildName, buildDate, isMulticastEnabled, requirePriorityConnection);
}
  public nConnectionUpdate(nChannelAttributes attr,
                           String protocol,
                           String id,
                           fSubject sub,
                           String sel,
                           String uniqueId,
                           String javaVersion,
                           String OSVersion,
                           String OSName,
                           String buildName,
                           String buildDate, boolean isMulticastEnabled, boolean requirePriorityConnection)
  {
    // attr must not be null, because its unique id is read here.
    super(76, attr.getUniqueId());

    myState = 0; //add
    mySubject = sub;
    myId = id;
    mySelector = sel;
    myProtocol = protocol;
    myName = uniqueId;

    // Add events always store exactly five attributes, so the writer sends a count of 5 for them.
    myAttributes = new String[5];
    myAttributes[sJavaVersion] = javaVersion;
    myAttributes[sOSVersion] = OSVersion;
    myAttributes[sOSName] = OSName;
    myAttributes[sBuildName] = buildName;
    myAttributes[sBuildDate] = buildDate;

    this.isMulticastEnabled = isMulticastEnabled;
    this.requirePriorityConnection = requirePriorityConnection;
  }

  public nConnectionUpdate(nChannelAttributes attr, String id, boolean doclose)
    {
        this(attr, id, "", doclose);
    }

  public nConnectionUpdate(nChannelAttributes attr, String id,
      String uniqueId, boolean doclose)
  {
      super(76, attr.getUniqueId());

      // doclose true gives state 2 (close); false gives state 1 (del).
      if (doclose)
      {
        myState = 2; //close
      }
      else
      {
        myState = 1; //del
      }

      myId = id;

      //other fields are not set
      mySubject = null;
      mySelector = null;
      myProtocol = null;
      myAttributes = null;

      myName = uniqueId;
  }

  public String getConnectionId()
  {
    return myId;
  }

  public fSubject getSubject()
  {
    return mySubject;
  }

  public boolean isSynchronous()
  {
    return false;
  }

  public String getSelector()
  {
    return mySelector;
  }

  public int getState()
  {
    return myState;
  }

  public String getProtocol()
  {
    return myProtocol;
  }

  public String getName() {
      return myName;
  }

  public String getJavaVersion()
  {
    return myAttributes[sJavaVersion];
  }

  public String getOSVersion()
  {
    return myAttributes[sOSVersion];
  }

  public String getOSName()
  {
    return myAttributes[sOSName];
  }

  public String getBuildName()
  {
    return myAttributes[sBuildName];
  }
  
  public String getBuildDate()
  {
    return myAttributes[sBuildDate];
  }

  public boolean isMulticastEnabled() {
    return isMulticastEnabled;
  }

  @Deprecated
  public boolean requirePriorityConnection() {
    return requirePriorityConnection;
  }
  
  public String getEventName()
  {
    return "Connection Update";
  }

  protected void performRead(fEventInputStream in) throws IOException
  {
    super.performRead(in);

    myState = in.readInt();
    myId = in.readString();
    mySelector = in.readString();
    myName = in.readString();
    // The boolean says whether a subject follows. When it is false, mySubject keeps its prior
    // value, which is null on a fresh instance.
    if (in.readBoolean())
    {
      mySubject = new fSubject();
      mySubject.readExternal(in);
    }
    myProtocol = in.readString();

    //read the rest of the connection info
    int mySize = in.readInt();
    // A negative count is rejected. Any non-negative count is accepted, so a peer sending 3
    // strings leaves getBuildName and getBuildDate out of bounds.
    if (mySize < 0) {
      throw new IOException("Invalid attribute count " + mySize);
    }
    if (mySize != 0) {
      List<String> attributes = new ArrayList<String>();
      for (int i = 0; i < mySize; i++)
      {
        attributes.add(in.readString());
      }
      myAttributes = attributes.toArray(new String[attributes.size()]);
    }
    
    isMulticastEnabled = in.readBoolean();
    requirePriorityConnection = in.readBoolean();
  }

  protected void performWrite(fEventOutputStream out) throws IOException
  {
    super.performWrite(out);

    out.writeInt(myState);
    out.writeString(myId);
    out.writeString(mySelector);
    out.writeString(myName);

    if (mySubject != null)
    {
      out.writeBoolean(true);
      mySubject.writeExternal(out);
    }
    else
    {
      out.writeBoolean(false);
    }

    out.writeString(myProtocol);

    //write the rest of the connection info
    if (myAttributes == null)
    {
      // Null attributes are written as count 0, which the reader skips.
      out.writeInt(0);
    }
    else
    {
        out.writeInt(myAttributes.length);
        for (int i = 0; i < myAttributes.length; i++)
        {
          out.writeString(myAttributes[i]);
        }
    }
    
    // Both flags come last in each direction, after the attribute strings.
    out.writeBoolean(isMulticastEnabled);
    out.writeBoolean(requirePriorityConnection);

  }

}
