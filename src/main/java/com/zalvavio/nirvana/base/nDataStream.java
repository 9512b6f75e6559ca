/*
 * Holds one stream's name, subject, optional realm name, usage count, last message id, disconnect
 * and reconnect times, snoop and admin flags and an attached user object. The disconnect and
 * reconnect times exclude each other: setting one resets the other to -1, so isDisconnected
 * reports true only after a disconnect with no later reconnect. Only the name, subject, realm name
 * and the two flags are serialised; usage, times, last message and user object stay local.
 */
package com.zalvavio.nirvana.base;

import com.zalvavio.foundation.base.fExternalable;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;

import java.io.IOException;

public class nDataStream implements fExternalable
{
	protected String     myName;

	protected String     mySubject;
    
    protected String     myRealmName;

	private int          myUsage;

	private long         myLastMsg;

	/**
	 * -1 marks that no time has been recorded; isDisconnected relies on this marker.
	 */
	private long         myDisconnectTime = -1;

	private long         myReconnectTime = -1;

	private boolean      isSnoop = false;
	
	/**
	 * transient only keeps this out of Java serialisation; writeExternal still carries it as flag
	 * bit 4.
	 */
	private transient boolean isAdmin = false;

	private Object	     myUserObject ;
	
	
	/**
	 * Construct an empty instance to be read in
	 */
	public nDataStream()
	{
		super();
	}

	/**
	 * The realm name stays null here, so writeExternal sets no realm bit and writes no realm
	 * string.
	 */
	public nDataStream(String name, String subject)
	{
		myName = name;
		mySubject = subject;
		myLastMsg = -1;
		myUsage = 0;
	}
 
	public nDataStream (String strName, String strSubject, String strRealmName)
	{
		myName = strName;
		mySubject = strSubject;
		myRealmName = strRealmName;
		myLastMsg = -1;
		myUsage = 0;
	}
    
    /**
     * Copies every field except isAdmin, so the copy always starts as non-admin.
     */
    public nDataStream (nDataStream theCorral)
    {
        this (theCorral.getName(), theCorral.getSubject(), theCorral.getRealmName());
        
        myUsage = theCorral.myUsage;
        myLastMsg = theCorral.myLastMsg;
        myDisconnectTime = theCorral.myDisconnectTime;
        myReconnectTime = theCorral.myReconnectTime;
        
        isSnoop = theCorral.isSnoop;
        myUserObject = theCorral.myUserObject;
    }

	public void close()
	{
		myUserObject = null;
	}
	
	public void setAdmin(boolean b)
	{
		isAdmin =b;
	}
	
	public boolean isAdmin()
	{
		return isAdmin;
	}
	
    public String getRealmName()
    {
        return myRealmName;
    }

    public void setRealmName(String strRealmName)
    {
        myRealmName = strRealmName;
    }

	public void incrementUsage()
	{
		myUsage ++;
	}

	public void decrementUsage()
	{
		myUsage --;
	}

	public boolean isInSync()
	{
		return false;
	}

	public void setInSync( boolean fSync )
	{
		
	}

	public String getName()
	{
		return myName;
	}
	
	public String getSubject()
	{
		return mySubject;
	}

	public long getLastMsg()
	{
		return myLastMsg;
	}

	public void setLastMsg( long nLastMsg )
	{
		myLastMsg = nLastMsg;
	}

	public Object getUserObject()
	{
		return myUserObject ;
	}
	
	public void setUserObject( Object o )
	{
		
	    myUserObject = o ;
	}

	/**
	 * Clearing the reconnect time makes isDisconnected true as long as disconnectTime is not -1.
	 */
	public void setDisconnectTime( long disconnectTime )
	{
		myDisconnectTime = disconnectTime;
		myReconnectTime = -1;
	}

	public long getDisconnectTime()
	{
		return myDisconnectTime;
	}

	/**
	 * Clearing the disconnect time makes isDisconnected false regardless of the value passed.
	 */
	public void setReconnectTime( long reconnectTime )
	{
		myReconnectTime = reconnectTime;
		myDisconnectTime = -1;
	}

	public long getReconnectTime()
	{
		return myReconnectTime;
	}

	public boolean isDisconnected()
	{
		// For example, disconnect at 500 then reconnect at 900 leaves disconnect -1 and reconnect
		// 900, so this returns false.
		return ( myDisconnectTime != -1 && myReconnectTime == -1 );
	}

	public boolean isSnoop() 
	{
		return isSnoop;
	}

	public void setSnoop(boolean snoop) 
	{
		this.isSnoop = snoop;
	}

	 /**
     * Called to write the contents of the class to the provided output stream.
     */
	@Override
	public void writeExternal(fEventOutputStream os) throws IOException 
	{
        os.writeString(myName);
        os.writeString(mySubject);
        // flags: 1 = realm name follows, 2 = snoop, 4 = admin
        byte b = 0;
        if (myRealmName != null)
        {
            b+=1;
        }
        if (isSnoop)
            b+= 2;
        if (isAdmin)
            b+= 4;
        
        os.writeByte(b);
        // The realm string follows the flag byte, so a reader has to test bit 1 before reading it.
        if (myRealmName != null)
        {
            os.writeString(myRealmName);
        }

	}

	/**
	 * This is called to read the context of the class from the provided input stream.
	 * 
	 */
	@Override
	public void readExternal(fEventInputStream is) throws IOException
	{
        myName = is.readString();
        mySubject = is.readString();
        // Fields are read in exactly the order writeExternal wrote them: name, subject, flag byte,
        // then the optional realm.
        byte b = is.readByte();
        if ((b & 1) != 0)
        {
            myRealmName = is.readString();
        }
        else
        {
            // Set explicitly so that reusing an instance does not keep a realm name from an
            // earlier read.
            myRealmName = null;
        }
        if ((b & 2) != 0)
          isSnoop = true;
        else
          isSnoop = false;
        if ((b & 4) != 0)
        	isAdmin = true;
          else
        	 isAdmin = false;
	}


}
