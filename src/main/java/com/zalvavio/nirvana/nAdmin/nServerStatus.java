package com.zalvavio.nirvana.nAdmin;

import com.zalvavio.foundation.base.fEventDictionary;
import com.zalvavio.foundation.base.fExternalable;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.nirvana.base.nChannelStatus;
import com.zalvavio.nirvana.base.nDataGroupStatus;

import java.io.IOException;
import java.util.Date;
import java.util.Vector;

/**
 * Class that represents the Server status  
 */
public class nServerStatus implements fExternalable
{
	/**
	 * Holds the scalar statistics under one-letter byte keys, so they are sent as a single
	 * dictionary.
	 */
	private fEventDictionary myData;
	private Vector myChannelStatus;
	private Vector myDataGroupsStatus;
	private Vector myConnectionStatus;
	private Vector myInterfaceStatus;

	/**
	 * These keys are part of the wire format; changing one breaks reading between sides that use
	 * different keys.
	 */
	private static final byte[] sTotMem = "a".getBytes();
	private static final byte[] sFreeMem = "b".getBytes();
	private static final byte[] sThreads = "c".getBytes();
	private static final byte[] sName = "d".getBytes();
	private static final byte[] sTotCon = "e".getBytes();
	private static final byte[] sTotPub = "f".getBytes();
	private static final byte[] sTotSub = "g".getBytes();
	private static final byte[] sDate = "h".getBytes();
	private static final byte[] sStart = "i".getBytes();
	private static final byte[] sAclCount = "j".getBytes();
	private static final byte[] sRealmCount = "k".getBytes();
	/**
	 * Used to store fEventDictionary of pool name to thread count
	 */
	private static final String sThreadPools = "l";

	/**
	 * Constructor for externalization
	 */
	public nServerStatus()
	{
	}

	/**
	 * Constructor with the server statistics
	 * @param channelStatus List of Channel status objects
	 * @param dataGroups List of Data Group status objects  
	 */
	public nServerStatus(Date startTime, String realmName, long _totalMemory, long _freeMemory, int _threads, long _totalConnections, 
			long _totalPublishes, long _totalSubscriptions, int aclCount, int realmCount, 
			Vector channelStatus, Vector dataGroups)
	{
		myData = new fEventDictionary();
		myData.put(sTotMem, _totalMemory);
		myData.put(sFreeMem, _freeMemory);
		myData.put(sThreads, _threads);
		myData.put(sName, realmName);
		myData.put(sTotCon, _totalConnections);
		myData.put(sTotPub, _totalPublishes);
		myData.put(sTotSub, _totalSubscriptions);
		Date current = new Date();
		// Stamped when this object is built, not when the statistics were gathered.
		myData.put(sDate, current.getTime());
		// A null startTime throws NullPointerException here.
		myData.put(sStart, startTime.getTime());
		myData.put(sAclCount, aclCount);
		myData.put(sRealmCount, realmCount);
		myChannelStatus = channelStatus;
		myDataGroupsStatus = dataGroups;
		// Both start empty so writeExternal can always write their sizes, even if the setters are
		// never called.
		myConnectionStatus = new Vector();
		myInterfaceStatus  = new Vector();
	}
	
	/**
	 * Set the interface status to keep stats on
	 * @param interfaceStatus list of nInterfaceStatus objects
	 */
	public void setInterfaceStatus(Vector interfaceStatus)
	{
		// Setting this to null makes writeExternal throw NullPointerException.
		myInterfaceStatus = interfaceStatus;
	}
	
	/**
	 * 
	 * Set the thread pool data as a <fEventDictionary> containing key as the pool name and count as the total no of threads in the pool
	 * @param threadPoolData <fEventDictionary> with thread pool info
	 */
	public void setThreadPoolData(fEventDictionary threadPoolData)
	{
		// Throws NullPointerException on an instance made with the no-argument constructor until
		// readExternal has run.
		myData.put(sThreadPools, threadPoolData);
	}
	
	/**
	 * get the thread pool data as a <fEventDictionary> containing key as the pool name and count as the total no of threads in the pool
	 * @return <fEventDictionary> with thread pool info
	 */
	public fEventDictionary getThreadPoolData()
	{
		// Returns null if the thread pool data was never set.
		return (fEventDictionary)myData.get(sThreadPools);
	}
	
	/**
	 * Set the connection status to keep stats on
	 * @param connectionStatus list of nConnectionStatus objects
	 */
	public void setConnectionStatus(Vector connectionStatus)
	{
		myConnectionStatus = connectionStatus;
	}
	
	/**
	 * Get the total memory
	 * @return totalMemory
	 */
	public long getTotalMemory()
	{
		return myData.getLong(sTotMem);
	}
	
	/**
	 * Get the free mem
	 * @return freeMemory
	 */
	public long getFreeMemory()
	{
		return myData.getLong(sFreeMem);
	}

	/**
	 * Get the number of threads
	 * @return Threads
	 */
	public int getNoThreads()
	{
		return myData.getInt(sThreads);
	}
	
	/**
	 * Get the Realm name
	 * @return realmName
	 */
	public String getRealmName()
	{
		return myData.getString(sName);
	}
	
	/**
	 * Get the no of publishes to the server since it started
	 * @return totalPublishes
	 */
	public long getTotalPublishes()
	{
		return myData.getLong(sTotPub);
	}
	
	/**
	 * Get the number of subscriptions since the server started
	 * @return totalSubscriptions
	 */
	public long getTotalSubscriptions()
	{
		return myData.getLong(sTotSub);
	}
	
	/**
	 * Get the number of connections to the server since it started
	 * @return totalConnections
	 */
	public long getTotalConnections()
	{
		return myData.getLong(sTotCon);
	}
	
	/**
	 * Get the date at which the status object was created
	 * @return date
	 */
	public Date getDate()
	{
		return new Date(myData.getLong(sDate));
	}

	public Date getStartTime()
	{
		return new Date(myData.getLong(sStart));
	}

	public int getTotalRealms()
	{
		return myData.getInt(sRealmCount);
	}
	
	public int aclChangeNo()
	{
		return myData.getInt(sAclCount);
	}
	
	/**
	 * Get the list of interfaces 
	 * @return List of <nInterfaceStatus>
	 */
	public Vector getInterfaceStatus()
	{
		return myInterfaceStatus;
	}
	
	/**
	 * Get the Channel Status
	 * @return List of <nChannelStatus>
	 */
	public Vector getChannelStatus()
	{
		return myChannelStatus;
	}
	
	public Vector getDataGroupStatus()
	{
		return myDataGroupsStatus;
	}

	/**
	 * Get the connection status
	 * @return List of <nConnectionStatus>
	 */
	public Vector getConnectionStatus()
	{
		return myConnectionStatus;
	}

	/**
	 * @see com.zalvavio.foundation.base.fExternalable#readExternal(com.zalvavio.foundation.io.fEventInputStream)
	 */
	public void readExternal(fEventInputStream in) throws IOException
	{
		// The dictionary and all four lists are replaced, not appended to. The list order is
		// channels, connections, interfaces, data groups, and must match writeExternal.
		myData = new fEventDictionary();
		myData.readExternal(in);

		int s = in.readInt();
		myChannelStatus = new Vector();
		nChannelStatus cs;
		for(int i=0;i<s;i++)
		{
			cs = new nChannelStatus();
			cs.readExternal(in);
			myChannelStatus.addElement(cs);
		}

		s = in.readInt();
		myConnectionStatus = new Vector();
		nConnectionStatus con;
		for(int i=0;i<s;i++)
		{
			con = new nConnectionStatus();
			con.readExternal(in);
			myConnectionStatus.addElement(con);
		}
		
		s = in.readInt();
		myInterfaceStatus = new Vector();
		nInterfaceStatus ifs;
		for(int i=0;i<s;i++)
		{
			ifs = new nInterfaceStatus();
			ifs.readExternal(in);
			myInterfaceStatus.addElement(ifs);
		}
		
		s = in.readInt();
		myDataGroupsStatus = new Vector();
		nDataGroupStatus dgs;
		for(int i=0;i<s;i++)
		{
			dgs = new nDataGroupStatus();
			dgs.readExternal(in);
			myDataGroupsStatus.addElement(dgs);
		}
	}
	
	/**
	 * @see com.zalvavio.foundation.base.fExternalable#writeExternal(com.zalvavio.foundation.io.fEventOutputStream)
	 */
	public void writeExternal(fEventOutputStream out) throws IOException
	{
		myData.writeExternal(out);
		
		// Each element is cast to its expected status type, so a list holding anything else throws
		// ClassCastException partway through writing the stream.
		out.writeInt(myChannelStatus.size());
		for(int i=0;i<myChannelStatus.size();i++)
			((nChannelStatus)myChannelStatus.elementAt(i)).writeExternal(out);

		out.writeInt(myConnectionStatus.size());
		for(int i=0;i<myConnectionStatus.size();i++)
			((nConnectionStatus)myConnectionStatus.elementAt(i)).writeExternal(out);
		
		out.writeInt(myInterfaceStatus.size());
		for(int i=0;i<myInterfaceStatus.size();i++)
			((nInterfaceStatus)myInterfaceStatus.elementAt(i)).writeExternal(out);
		
		out.writeInt(myDataGroupsStatus.size());
		for(int i=0;i<myDataGroupsStatus.size();i++)
			((nDataGroupStatus)myDataGroupsStatus.elementAt(i)).writeExternal(out);
	}
	
	public int getSize()
	{
		// Always reports 0, whatever the content.
		return 0;
	}
}
