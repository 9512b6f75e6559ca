package com.zalvavio.nirvana.nAdminAPI;

import com.zalvavio.foundation.drivers.configuration.fDriverConfig;
import com.zalvavio.foundation.drivers.configuration.fHTTPConfig;
import com.zalvavio.foundation.drivers.configuration.fHTTPSConfig;
import com.zalvavio.foundation.drivers.configuration.fRDMAConfig;
import com.zalvavio.foundation.drivers.configuration.fSSLConfig;
import com.zalvavio.foundation.drivers.configuration.fSharedMemoryConfig;
import com.zalvavio.foundation.drivers.configuration.fSocketConfig;
import com.zalvavio.nirvana.nAdmin.nDriverStatus;

import java.util.Observable;

/**
 * Status for the listening interfaces on the node
 */
public class nInterfaceStatus extends Observable
{
	/**
	 * Driver is stopped
	 */
	public static final int s_stopped=0;
	
	/**
	 * Driver is listening
	 */
	public static final int s_started=1;
	
	/**
	 * Driver is in error state
	 */
	public static final int s_error=3;
	
	private nInterface myConfig;
	private int myStatus;
	private String myErrMsg;
	private long myTx;
	private long myRx;
	private long myConn;
	private long myAuthTime;
	private long myFailedConn;
	private long myExhaustedTime;
	private int myIdleThreads;
	private int myExhausted;
	private int myReadBW;
	private int myWriteBW;
	/**
	 * Stays -1 until setTotalReads is first called, so getTotalReads returns -1 rather than 0 when
	 * no read count has been reported yet.
	 */
	private long myTotalReads = -1;
	private long myTotalWrites= -1;
	
	protected long myLastUpdate;

	/**
	 * Get the interface status
	 * @return the interface status
	 */
	public int getStatus()
	{
		return myStatus;
	}
	
	/**
	 * Get the driver configuration
	 * @return the driver configuration
	 */
	public nInterface getInterface()
	{
		return myConfig;
	}
	
	/**
	 * Get the total time spent authenticating 
	 * @return the total authentication time
	 */
	public long getTotalAuthenticationTime()
	{
		return myAuthTime;
	}
	
	/**
	 * Get the latest error message associated with this driver
	 * @return the latest error message associated with this driver
	 */
	public String getErrorMessage()
	{
		return myErrMsg;
	}
	
	/**
	 * Get the time spent waiting for a thread if pool is exhausted
	 * @return the time spent waiting for a thread if pool is exhausted
	 */
	public long getWaitTime()
	{
		return myExhaustedTime;
	}
	
	/**
	 * Get the no of times the pool was exhausted.
	 * @return the pool exhaused count
	 */
	public long getPoolExhaused()
	{
		return myExhausted;
	}

	
	/**
	 * Get the no of connections
	 * @return the total connections
	 */
	public long getTotalConnections()
	{
		return myConn;
	}
	
	/**
	 * Get the current thread pool idle count
	 * @return current thread pool idle count
	 */
	public int getCurrentIdleCount()
	{
		return myIdleThreads;
	}
	
	
	/**
	 * Get the no of failed connections attempts
	 * @return the total failed connections
	 */
	public long getTotalFailedConnections()
	{
		return myFailedConn;
	}
	
	/**
	 * Get the tx bytes
	 * @return the tx bytes
	 */
	public long getTxBytes()
	{
		return myTx;
	}

	/**
	 * Get the rx bytes
	 * @return the rx bytes
	 */
	public long getRxBytes()
	{
		return myRx;
	}

	/**
	 * Get the current read bandwidth
	 * @return the approximate read bandwidth
	 */
	public int getReadBandWidth()
	{
		return myReadBW;
	}
	
	/**
	 * Get the current write bandwidth
	 * @return the approximate write bandwidth
	 */
	public int getWriteBandWidth()
	{
		return myWriteBW;
	}

	
	/**
	 * Get the total reads
	 * @return the total number of reads
	 */
	public long getTotalReads()
	{
		return myTotalReads;
	}
	
	/**
	 * Get the total number of writes
	 * @return the total number of writes
	 */
	public long getTotalWrites()
	{
		return myTotalWrites;
	}
	
	/**
	 * This setter and the counter setters below only mark the object as changed. Observers are
	 * told on the next notifyObservers call, for example from setErrorMessage or setInterface.
	 */
	protected void setStatus(int aStatus)
	{
		myStatus = aStatus;
		setChanged();
	}
	
	/**
	 * This notifies observers at once, so it also delivers any changes still pending from the
	 * other setters.
	 */
	protected void setErrorMessage(String aErrMsg)
	{
		myErrMsg = aErrMsg;
		setChanged();
		notifyObservers();
	}
	
	/**
	 * Wraps the driver config in the matching interface type. The first instanceof test that
	 * matches wins, so if a config is an instance of several of these types, the earlier test
	 * decides. If none match, myConfig keeps its previous value, which is null when called from
	 * the constructor.
	 */
	protected void setInterface(fDriverConfig aConfig, nInterfaceManager aConnMgr) throws nAdminIllegalArgumentException
	{
		if (aConfig instanceof fSSLConfig) 	myConfig = new nSSLInterface((fSSLConfig)aConfig, aConnMgr);
		else if(aConfig instanceof fHTTPSConfig) myConfig = new nHTTPSInterface((fHTTPSConfig)aConfig, aConnMgr);	
		else if (aConfig instanceof fSocketConfig) myConfig = new nSocketInterface((fSocketConfig)aConfig, aConnMgr);
		else if (aConfig instanceof fHTTPConfig) myConfig = new nHTTPInterface((fHTTPConfig)aConfig, aConnMgr);
		else if (aConfig instanceof fSharedMemoryConfig) myConfig = new nSharedMemoryInterface((fSharedMemoryConfig)aConfig, aConnMgr);
		else if(aConfig instanceof fRDMAConfig) myConfig = new nRDMAInterface((fRDMAConfig)aConfig, aConnMgr);

		// An exception thrown by an observer is logged and not rethrown, so a failing observer
		// cannot abort the interface update.
		try
		{
			setChanged();
			notifyObservers();
		}
		catch (Exception e)
		{
			nConstants.logger.fatal(e);
		}
	}
	
	/**
	 * Status and error message are copied directly, without notifying. setInterface then notifies,
	 * but no observer can have been added during construction.
	 */
	protected nInterfaceStatus(nDriverStatus aStatus, nInterfaceManager aConnMgr) throws nAdminIllegalArgumentException
	{
		myStatus = aStatus.getStatus();
		myErrMsg = aStatus.getErrorMessage();
		setInterface(aStatus.getConfig(), aConnMgr);
	}
	
	protected void setConnCount(long aConn)
	{
		myConn = aConn;
		setChanged();
	}
	
	protected void setAuthTime(long aTime)
	{
		myAuthTime = aTime;
		setChanged();
	}
	
	protected void setFailedConn(long aFailed)
	{
		myFailedConn = aFailed;
		setChanged();
	}
	
	protected void setExhaustedTime(long aTime)
	{
		myExhaustedTime = aTime;
		setChanged();
	}
	
	protected void setExhaustedCount(int aCount)
	{
		myExhausted = aCount;
		setChanged();
	}
	
	protected void setIdleThreads(int aCount)
	{
		myIdleThreads = aCount;
		setChanged();
	}
	
	protected void setTxBytes(long aTx)
	{
		myTx = aTx;
		setChanged();
	}
	
	
	protected void setRxBytes(long aRx)
	{
		myRx = aRx;
		setChanged();
	}
	
	protected void setReadBW(int aBW)
	{
		myReadBW = aBW;
		setChanged();
	}

	protected void setWriteBW(int aBW)
	{
		myWriteBW = aBW;
		setChanged();
	}

	protected void setTotalReads(long aBW)
	{
		myTotalReads = aBW;
		setChanged();
	}
	
	protected void setTotalWrites(long aBW)
	{
		myTotalWrites = aBW;
		setChanged();
	}
	
	public String toString()
	{
		// Delegates to the interface config, so this needs setInterface to have set myConfig.
		return myConfig.toString();
	}
}
