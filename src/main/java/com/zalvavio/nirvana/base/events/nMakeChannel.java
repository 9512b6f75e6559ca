package com.zalvavio.nirvana.base.events;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.nirvana.base.nChannelAttributes;
import com.zalvavio.nirvana.base.nIllegalArgumentException;
import com.zalvavio.nirvana.base.nStorePermission;

import java.io.IOException;
import java.util.ArrayList;

/**
 * <P>
 * Event requesting the creation of a channel with the given attributes.
 * </P>
 */
public class nMakeChannel extends nBaseUser
{
  /**
   * 
   * This interface is used in the serialisation and de-serialisation of the nMakeChannel event class based on the version of the underlying protocol in use.
   *
   */
  private interface nMakeChannelSerialization extends nEventSerialization<nMakeChannel>
  {}
  
  /**
   * Wire format for protocol versions 9 and 10: start EID, then mask, with no store permissions.
   */
  private static class Version4Protocol implements nMakeChannelSerialization
  {
    
    /**
     * Writes the event to the outputstream
     * 
     * @param out fEventOutputStream to write to
     * @param toWrite nMakeChannel to write
     * @exception IOException if there is a problem writing the event to the stream
     */
    @Override
    public void performWrite(fEventOutputStream out, nMakeChannel toWrite) throws IOException 
    {
      // Store permissions are not written in this format, so any set on the request are dropped at
      // these versions.
      out.writeLong(toWrite.myStartEID);
      out.writeLong(toWrite.myMask);
    }
    
    /**
     * Reads the event from the input stream
     * 
     * @param in fEventInputStream to read from
     * @param toRead nMakeChannel to read
     * @exception IOException if there is a problem reading the event off the stream
     */
    @Override
    public void performRead(fEventInputStream in, nMakeChannel toRead) throws IOException
    {
      toRead.myStartEID = in.readLong();
      toRead.myMask = in.readLong();
    }
  }
  
  private static class Version11Protocol implements nMakeChannelSerialization
  {
    
    /**
     * Writes the event to the outputstream
     * 
     * @param out fEventOutputStream to write to
     * @param toWrite nMakeChannel to write
     * @exception IOException if there is a problem writing the event to the stream
     */
    @Override
    public void performWrite(fEventOutputStream out, nMakeChannel toWrite) throws IOException 
    {
      out.writeLong(toWrite.myStartEID);
      out.writeLong(toWrite.myMask);
      // A null array is written as a zero count, so a reader cannot tell null from empty.
      int storePermissionsLength = ( (toWrite.storePermissions == null) ? 0 : toWrite.storePermissions.length);
      out.writeInt(storePermissionsLength);
      for (int i = 0; i < storePermissionsLength; i++)
      {
        // Each permission is written as subject, permission bits, then group flag. performRead
        // reads them back in this order.
        out.writeString(toWrite.storePermissions[i].getSubject());
        out.writeLong(toWrite.storePermissions[i].getPermissions());
        out.writeBoolean(toWrite.storePermissions[i].isGroup());
      }
    }
    
    /**
     * Reads the event from the input stream
     * 
     * @param in fEventInputStream to read from
     * @param toRead nMakeChannel to read
     * @exception IOException if there is a problem reading the event off the stream
     */
    @Override
    public void performRead(fEventInputStream in, nMakeChannel toRead) throws IOException
    {
      toRead.myStartEID = in.readLong();
      toRead.myMask = in.readLong();
      int storePermissionsCount = in.readInt();
      // A negative count can only come from a corrupt or mismatched stream. It is rejected before
      // any permission is read.
      if (storePermissionsCount < 0)
      {
        throw new IOException("Invalid store permission count: " + storePermissionsCount);
      }
      // With a zero count storePermissions keeps its prior value, which is null after the empty
      // constructor.
      if(storePermissionsCount != 0)
      {
        ArrayList<nStorePermission> permissionList = new ArrayList<nStorePermission>();
        for(int i = 0; i < storePermissionsCount; i++)
        {
          nStorePermission permission = null;
          try
          {
            String subject = in.readString();
            long permissions = in.readLong();
            boolean isGroup = in.readBoolean();
            permission = new nStorePermission(subject,permissions,isGroup,false);
          }
          catch (nIllegalArgumentException e)
          {
            throw new IOException("Invalid store permission", e);
          }
          permissionList.add(permission);
        }
        // The array is filled only after every entry has been read, so a failure partway leaves
        // the field as it was.
        toRead.storePermissions = permissionList.toArray(new nStorePermission[permissionList.size()]);
      }
    }
  }

  /** Serializers indexed by protocol version position */
  private static nMakeChannelSerialization[] serialization = new nMakeChannelSerialization[nEventFactory.getSupportedVersionCount()];

  /**
   * Maps each protocol version to its serializer by position. Versions 9 and 10 use the format
   * without permissions, and 11 to 15 use the format with them. The slot for any other version
   * stays null.
   */
  static
  {
    for (int i = 9; i <= 15; i++)
    {
      if(i <= 10)
      {
        serialization[nEventFactory.getVersionPosition(i)] = new Version4Protocol();
      }
      else
      {
        serialization[nEventFactory.getVersionPosition(i)] = new Version11Protocol();
      }
    }
  }
  
  /** Starting EID */
  protected long myStartEID;
  
  /** Selectable event mask */
  protected long myMask;

  /** Store permissions */
  protected nStorePermission[] storePermissions;
  
  /**
   * Empty constructor.
   */
  public nMakeChannel() 
  {
    super(1);
    // -1 marks the start EID and mask as not supplied.
    myStartEID = -1;
    myMask = -1;
  }

  /**
   * Creates a make channel request with the specified channel attributes.
   * 
   * @param channelAttributes the attributes of the channel
   */
  public nMakeChannel(nChannelAttributes channelAttributes) 
  {
    this(channelAttributes, -1, -1);
  }
  
  /**
   * Creates a make channel request with the specified channel attributes and initial eid.
   * 
   * @param channelAttributes the attributes of the channel
   * @param intialEID the initial eid
   */
  public nMakeChannel(nChannelAttributes channelAttributes, long intialEID) 
  {
    this(channelAttributes, intialEID, -1);
  }
  
  /**
   * Creates a make channel request with the specified channel attributes, initial eid and mask.
   * 
   * @param channelAttributes the attributes of the channel
   * @param intialEID the initial eid
   * @param mask the selectable event mask 
   */
  public nMakeChannel(nChannelAttributes channelAttributes, long intialEID, long mask) 
  {
    this(channelAttributes, intialEID, mask, null);
  }
  
  /**
   * Creates a make channel request with the specified channel attributes and store permissions.
   * 
   * @param channelAttributes the attributes of the channel
   * @param storePermissions store permissions
   */
  public nMakeChannel(nChannelAttributes channelAttributes,  nStorePermission[] storePermissions)
  {
    this(channelAttributes, -1, -1, storePermissions);
  }
  
  /**
   * Creates a make channel request with the specified channel attributes, initial eid and store permissions.
   * 
   * @param channelAttributes the attributes of the channel
   * @param intialEID the initial eid
   * @param storePermissions store permissions
   */
  public nMakeChannel(nChannelAttributes channelAttributes, long intialEID,  nStorePermission[] storePermissions)
  {
    this(channelAttributes, intialEID, -1, storePermissions);
  }
  
  /**
   * Creates a make channel request with the specified channel attributes, initial eid, mask and store permissions.
   * 
   * @param channelAttributes the attributes of the channel
   * @param intialEID the initial eid
   * @param mask the selectable event mask 
   * @param storePermissions store permissions
   */
  public nMakeChannel(nChannelAttributes channelAttributes, long intialEID, long mask,  nStorePermission[] storePermissions)
  {
    super(1, channelAttributes);
    myStartEID = intialEID;
    myMask = mask;
    this.storePermissions = storePermissions;
  }
  
  /**
   * Gets the initial eid
   * 
   * @return the initial eid
   */
  public long getInitialEID() 
  {
    return myStartEID;
  }

  /**
   * Get the mask
   * 
   * @return the selectable event mask
   */
  public long getMask()
  {
    return myMask;
  }

  /**
   * Get the store permissions
   * @return the store permissions, may be null
   */
  public nStorePermission[] getPermissions()
  {
    return storePermissions;
  }
  
  /**
   * Is permission set available in event for store permission check
   * @return true if at least one store permission is set
   */
  public boolean isPermissionSetAvailable()
  {
    // False for both a null and an empty array.
    if (storePermissions != null && storePermissions.length > 0)
      return true;
    return false;
  }
  
  /**
   * Returns the name of this event.
   * 
   * @return the event name as String
   */
  @Override
  public String getEventName() 
  {
    return "Make Channel";
  }

  /**
   * Reads the event from the input stream
   * 
   * @param in fEventInputStream to read from
   * @exception IOException if there is a problem reading the event off the stream
   */
  @Override
  protected void performRead(fEventInputStream in) throws IOException 
  {
    // Base event fields come first on the wire, so super must be read before the version-specific
    // fields.
    super.performRead(in);
    // The serializer is chosen by the stream's protocol version, so reader and writer must agree
    // on that version for the fields to line up.
    serialization[nEventFactory.getVersionPosition(in.getFactory().getVersion())].performRead(in, this);
  }
  
  /**
   * Writes the event to the outputstream
   * 
   * @param out fEventOutputStream to write to
   * @exception IOException if there is a problem writing the event to the stream
   */
  @Override
  protected void performWrite(fEventOutputStream out) throws IOException 
  {
    // Written in the same order as performRead: base fields, then the version-specific fields.
    super.performWrite(out);
    serialization[nEventFactory.getVersionPosition(out.getFactory().getVersion())].performWrite(out, this);
  }
}
