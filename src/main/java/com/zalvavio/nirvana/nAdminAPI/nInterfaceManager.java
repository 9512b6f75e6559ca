/*
 * Keeps a client-side copy of a realm's driver interfaces and multicast configurations in two maps
 * keyed by lower-cased name, filled from the realm session by loadInterfaces when the manager is
 * built. The public add, delete, modify, start and stop methods check their argument and forward
 * the request to the realm session. The protected fDriverConfig overloads apply server-side
 * changes to the maps and notify observers. update refreshes traffic counters and bandwidth from
 * status snapshots. A status of 3 starts a Reload thread that re-reads one named interface after a
 * one-second pause.
 */
package com.zalvavio.nirvana.nAdminAPI;

import com.zalvavio.foundation.drivers.configuration.fDriverConfig;
import com.zalvavio.foundation.drivers.configuration.fLoopConfig;
import com.zalvavio.foundation.drivers.configuration.fMulticastConfig;
import com.zalvavio.nirvana.client.nBaseClientException;
import com.zalvavio.nirvana.client.nRequestTimedOutException;
import com.zalvavio.nirvana.client.nSecurityException;
import com.zalvavio.nirvana.client.nSessionNotConnectedException;
import com.zalvavio.nirvana.client.nSessionPausedException;
import com.zalvavio.nirvana.client.nUnexpectedResponseException;
import com.zalvavio.nirvana.nAdmin.nAdminSession;
import com.zalvavio.nirvana.nAdmin.nDriverStatus;
import com.zalvavio.nirvana.nAdmin.nMulticastStatus;
import com.zalvavio.nirvana.nAdmin.nPluginDetails;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Observable;
import java.util.Vector;

public class nInterfaceManager extends Observable implements nPkgCloseListener
{
	protected nRealmNode myRealm;
	/**
	 * Maps a lower-cased interface name to its nInterfaceStatus; loadInterfaces(null) replaces the
	 * whole map, and its insertion order is the order getInterfaces returns.
	 */
	private LinkedHashMap myInterfaces;
	/**
	 * Maps a lower-cased multicast name to its nMulticastConfiguration; update clears each entry's
	 * instance map and refills it from status snapshots.
	 */
	protected LinkedHashMap myMulticastConfigurations;
	
	protected nMulticastManager myMulticastManager;
	
	private Vector myConfiguredPlugins;
	
	/**
	 * Reconnect wait budget, in the units that modInterface counts; defaults to 120000 and may be
	 * replaced in the constructor from the realm's configuration group.
	 */
	protected long timeout = 2* 60 * 1000L;
	
	private static final String GRP_NAME = "ClientTimeoutValues";
	
	private static final String GRP_VALUE = "EventTimeout";
	
	/**
	 * Only a close of this manager's own realm clears the reference; a close of any other realm is
	 * ignored.
	 */
	public void closed(nRealmNode myRealm)
	{
		if (myRealm.equals(this.myRealm)) {
			this.myRealm = null;
		}
	}

	/**
	 * Returns the vector built by loadInterfaces, which stays null when realm updates are disabled
	 * because loadInterfaces returns before creating it.
	 */
	public Vector getPluginConfiguration()
	{
		return myConfiguredPlugins;
	}
	
	/**
	 * Null interfaces and virtual connections are rejected before anything is sent; the local map
	 * is not changed here but by the protected addInterface overload.
	 */
	public void addInterface(nInterface i) throws nRequestTimedOutException, nSessionNotConnectedException, nSessionPausedException, nUnexpectedResponseException, nAdminIllegalArgumentException, nAdminSecurityException {
		if(i==null) {
			throw new nAdminIllegalArgumentException("New interface can not be a null object");
		}
		
		if(myRealm.mySession.isConnectionVirtual()) {
			throw new nAdminSecurityException("Illegal operation on a virtual realm");
		}
		
		fDriverConfig xi = i.convert();
		myRealm.mySession.addInterface(xi);
		// Copies the name held by the converted config back onto the caller's interface object, so
		// the object carries the name the session used.
		i.setName(xi.getName());
		i.setManager(this);
	}

	public void delInterface(nInterface i) throws nRequestTimedOutException, nSessionNotConnectedException, nSessionPausedException, nUnexpectedResponseException, nAdminIllegalArgumentException, nAdminSecurityException {
		if(i==null) {
			throw new nAdminIllegalArgumentException("Interface object to delete was passed as null");
		}
		if(myRealm.mySession.isConnectionVirtual()) {
			throw new nAdminSecurityException("Illegal operation on a virtual realm");
		}


		// The local map is not touched here; removal happens through the protected
		// delInterface(fDriverConfig).
		myRealm.mySession.delInterface(i.convert());
	}

	public void modInterface(nInterface i) throws nRequestTimedOutException, nSessionNotConnectedException, nSessionPausedException, nUnexpectedResponseException, nAdminIllegalArgumentException{
		if(i==null) {
			throw new nAdminIllegalArgumentException("Interface object to modify was passed as null");
		}
		
		// Both buffer sizes must be positive; zero or a negative value is rejected before any
		// session call.
		if (i.getRecvBufferSize()<=0 || i.getSendBufferSize() <= 0) {
			throw new nAdminIllegalArgumentException("Interface buffer size is too low.");
		}
		
		try {
			myRealm.mySession.modInterface(i.convert());
		}
		catch (nSessionNotConnectedException e) 
		{
			// A disconnect during the call does not fail at once: the loop below polls the session
			// until it reconnects or the wait budget runs out.
			nConstants.logger.error("nInterfaceManager.modInterface() : got disconnected from interface [" + i.getName() + "]. Waiting to reconnect....");
			boolean reconnected=false;
			
			long totalWaitTime=0;
			
			while(!reconnected) 
			{
				try
				{
					Thread.sleep(500);
				} catch (Exception ex) {
					// An interrupted sleep ends the wait with reconnected still false, so the
					// original exception is rethrown.
					break;
				}
				
				// Each 500 ms sleep adds 1000 to the total, so with the default 120000 the loop
				// stops after 120 rounds, about 60 seconds of sleeping.
				totalWaitTime+=1000;
				if (totalWaitTime >= this.timeout)
					break;
				
				reconnected=myRealm.mySession.isConnected();
			}
			
			if (reconnected) 
			{
				// The change may have reached the server before the link dropped, so success is
				// judged by comparing the server's current config with the requested one.
				nConstants.logger.error("nInterfaceManager.modInterface() : got reconnected to interface [" + i.getName() + "]");
				//Realm session has succesfully reconnected, check for interface update
				if (!interfaceHasUpdated(i.convert()))
					throw new nUnexpectedResponseException("Attempt to modify interface was unsuccessful.");
			}
			else
			{
				nConstants.logger.error("nInterfaceManager.modInterface() : failed to reconnect to interface [" + i.getName() + "] after waiting for " + totalWaitTime);
				// Rethrows the original disconnect exception after the wait runs out.
				throw e;
			}
		}		
	}
	
	
	/**
	 * Scans the session's interface list for the first status whose config has the same name and
	 * returns the deep comparison with it; no match or a client exception yields false.
	 */
	private boolean interfaceHasUpdated(fDriverConfig _iXCmp) 
	{
		try {
			Vector chanList = myRealm.mySession.getInterfaces(); 
	        Iterator chans = chanList.iterator();
	        while (chans.hasNext()) {
	            Object obj = chans.next();
	            if (obj instanceof nDriverStatus)
	            {
	            	
	            	nDriverStatus nds = (nDriverStatus)obj;
	            	fDriverConfig _i = nds.getConfig();
	            	if (_i.getName().equals(_iXCmp.getName())) 
	            	{
	            		return _iXCmp.deepEquals(_i);
	            	}
	            }
	        }	
		}
		catch (nBaseClientException be)
		{
			nConstants.logger.log(be);
			return false;
		}
		
		return false;
	}

	/**
	 * This and the four counters below each walk myInterfaces and count the entries whose
	 * interface is an instance of one class.
	 */
	public int getNumberOfNSP() {
		int res = 0;
		Iterator iter = myInterfaces.values().iterator();
		while (iter.hasNext()) {
			nInterfaceStatus element = (nInterfaceStatus) iter.next();
			nInterface is = element.getInterface();
			if (is instanceof nSocketInterface) {
				res++;
			}
		}
		return res;
	}

	public int getNumberOfNHP() {
		int res = 0;
		Iterator iter = myInterfaces.values().iterator();
		while (iter.hasNext()) {
			nInterfaceStatus element = (nInterfaceStatus) iter.next();
			nInterface is = element.getInterface();
			if (is instanceof nHTTPInterface) {	
				res++;
			}
		}
		return res;
	}
	
	public int getNumberOfSHM() 
	{
		int res = 0;
		Iterator iter = myInterfaces.values().iterator();
		while (iter.hasNext()) 
		{
			nInterfaceStatus element = (nInterfaceStatus) iter.next();
			nInterface is = element.getInterface();
			if (is instanceof nSharedMemoryInterface) 
			{	
				res++;
			}
		}
		return res;
	}

	public int getNumberOfNHPS() 
	{
		int res = 0;
		Iterator iter = myInterfaces.values().iterator();
		while (iter.hasNext()) {
			nInterfaceStatus element = (nInterfaceStatus) iter.next();
			nInterface is = element.getInterface();
			if (is instanceof nHTTPSInterface) {	
				res++;
			}
		}
		return res;
	}

	public int getNumberOfNSPS() {
		int res = 0;
		Iterator iter = myInterfaces.values().iterator();
		while (iter.hasNext()) {
			nInterfaceStatus element = (nInterfaceStatus) iter.next();
			nInterface is = element.getInterface();
			if (is instanceof nSSLInterface) {
				res++;
			}
		}
		return res;
	}

	/**
	 * Returns a new Vector in map insertion order, so callers can change it without affecting the
	 * map.
	 */
	public Vector getInterfaces() {
		Vector result = new Vector();
		Iterator values=myInterfaces.values().iterator();
		while (values.hasNext())
			result.add(values.next());	

		return result;
	}
	
	public nInterfaceStatus findInterface(String key) throws nAdminIllegalArgumentException {
		if (key == null)
			throw new nAdminIllegalArgumentException("Name can not be null");
			
		if (key.trim().length() == 0)
			throw new nAdminIllegalArgumentException("Name can not be zero length");

		// The key is lower-cased to match the map keys, so "NSP0" finds "nsp0"; a name made only
		// of spaces is rejected above, and an unknown name returns null.
		return (nInterfaceStatus) myInterfaces.get(key.toLowerCase());
	}

	public void stopInterface(nInterface i) throws nRequestTimedOutException, nSessionPausedException, nSessionNotConnectedException, nAdminIllegalArgumentException {
		if(i==null) {
			throw new nAdminIllegalArgumentException("Interface object to stop was passed as null");
		}
		
		// Existence is checked only against the local map, which the Reload thread and the
		// protected overloads keep current.
		if (findInterface(i.getName()) == null) {
			throw new nAdminIllegalArgumentException("Interface object does not exist on the server");		
		}
		
		myRealm.mySession.stopInterface(i.getName());
	}

	public void startInterface(nInterface i) throws nRequestTimedOutException, nSessionPausedException, nSessionNotConnectedException, nAdminIllegalArgumentException {
		if(i==null) {
			throw new nAdminIllegalArgumentException("Interface object to start was passed as null");
		}
		
		if (findInterface(i.getName()) == null) {
			throw new nAdminIllegalArgumentException("Interface object does not exist on the server");		
		}

		myRealm.mySession.startInterface(i.getName());
	}
	
	/**
	 * Registers the close listener and fills the maps before reading the timeout, so the manager
	 * is usable even when no timeout group is found.
	 */
	protected nInterfaceManager(nRealmNode realm) throws Exception {
		myRealm = realm;
		myRealm.addCloseListener(this);
		
		loadInterfaces();
		
		/**
		 * If the realm has enabled the update support, read the timeout used
		 * to wait for a reconnect after an interface update has failed from
		 * the realm's client timeout configuration group.
		 */
		if(nRealmNode.getAsyncUpdateFlag())
		{
			Enumeration grpEnum = myRealm.getConfigGroups();
			nConfigGroup tmpGrp = null;
			
			while (grpEnum.hasMoreElements()) 
			{
				tmpGrp = (nConfigGroup)grpEnum.nextElement();
				if(tmpGrp.getName().equals(GRP_NAME))
				{
					// The value is parsed as a long; a non-numeric value throws out of the
					// constructor.
					this.timeout = Long.parseLong(tmpGrp.find(GRP_VALUE).getValue());
					break;
				}
			}
		}
	}
	
	/**
	 * The Reload constructor starts its own thread, so nothing else is needed here.
	 */
	protected void reloadInterface(String name) {
		new Reload(name);
	}
	
	protected void reloadInterfaces() throws Exception {
		Vector ds = myRealm.mySession.getInterfaces();
		for(int x=0; x < ds.size(); x++) {
			nDriverStatus ds2 = (nDriverStatus)ds.elementAt(x);
			// Each server status is applied through modInterface(fDriverConfig, int), which skips
			// names missing from myInterfaces.
			this.modInterface(ds2.getConfig(), ds2.getStatus());
		}
	}
	
	protected void loadInterfaces() throws Exception {
		loadInterfaces(null);
	}
	

	protected void loadInterfaces(String name) throws Exception {
		
		// When updates are disabled nothing is loaded, leaving the maps and the plugin vector
		// null.
		if (!nRealmNode.enabledUpdates()) {
			return;
		}
		
		try {
			// A failure while reading plugins is swallowed, which can leave this vector only
			// partly filled.
			myConfiguredPlugins = new Vector();
			Vector vconfig = myRealm.mySession.getPluginConfiguration();
			
			for (int i=0; i<vconfig.size(); i++) {
				nInterfacePluginConfiguration inc = new nInterfacePluginConfiguration((nPluginDetails)vconfig.elementAt(i));
				myConfiguredPlugins.addElement(inc);
			}
		} catch (Exception e) {
			
		}
		
		
		/*
		 * If the name is null we re-load every interface and create the maps else we only load
		 * the interface of interest.
		 */

		Vector interfaces = myRealm.mySession.getInterfaces();
		
		if (name == null) 
		{
			myInterfaces = new LinkedHashMap();
			myMulticastConfigurations = new LinkedHashMap();
			
			for(int x=0; x < interfaces.size(); x++) 
			{
				nDriverStatus ds2 = (nDriverStatus)interfaces.elementAt(x);
				// Loop drivers are never stored in either map.
				if (!(ds2.getConfig() instanceof fLoopConfig)) 
				{
					if (ds2.getConfig() instanceof fMulticastConfig) 
					{
						nMulticastConfiguration nmc = new nMulticastConfiguration((fMulticastConfig)ds2.getConfig(),this);
						myMulticastConfigurations.put(nmc.myName.toLowerCase(),nmc);
					} 
					else 
					{
						nInterfaceStatus ni = new nInterfaceStatus(ds2,this);
						
						myInterfaces.put(ni.getInterface().getName().toLowerCase(),ni);
					}
				}
			}
		} 
		else 
		{
			for(int x=0; x < interfaces.size(); x++) 
			{
				nDriverStatus ds2 = (nDriverStatus)interfaces.elementAt(x);
				fDriverConfig dc = ds2.getConfig();
				if (!(dc instanceof fLoopConfig)) 
				{
					// With a name given, only the matching interface is looked at, compared
					// without case.
					if (!dc.getName().equalsIgnoreCase(name)) {
						continue;
					}
					if (dc instanceof fMulticastConfig) 
					{
						nMulticastConfiguration nmc = (nMulticastConfiguration) 
								myMulticastConfigurations.get(dc.getName());
					} 
					else 
					{
						// Looks up with the lower-cased name, like the map keys.
						nInterfaceStatus is = (nInterfaceStatus) myInterfaces.get(dc.getName().toLowerCase());
						// For a single interface only the error message is refreshed; the map
						// entry itself is not replaced.
						is.setErrorMessage(ds2.getErrorMessage());
					}
				}
			}
		}
	}
	
	/**
	 * Processes one batch of status snapshots: loop names are skipped, names starting with
	 * "multicast" update multicast instances, and all other names update the matching
	 * nInterfaceStatus.
	 */
	protected void update(Vector<com.zalvavio.nirvana.nAdmin.nInterfaceStatus> v) {
		nInterfaceStatus ni = null;
		nMulticastConfigurationStatus nmcs = null;
		nMulticastConfiguration nmc = null;
		
		
		// Clearing every instance map first means instances missing from this batch disappear from
		// the multicast configurations.
		Iterator iter =  myMulticastConfigurations.values().iterator();
		while (iter.hasNext()){
			nMulticastConfiguration element = (nMulticastConfiguration) iter.next();
			element.myInstances.clear();
		}
		
		for(int x=0; x < v.size(); x++) {
			com.zalvavio.nirvana.nAdmin.nInterfaceStatus ds2 = v.elementAt(x);
			if (ds2.getName().startsWith("loop"))
				continue;
			if (ds2.getName().startsWith("multicast")) {
				nmc = (nMulticastConfiguration)myMulticastConfigurations.get(ds2.getName().toLowerCase());
				// An unknown multicast name makes nmc null; such statuses are skipped.
				if ((nmc == null) || !ds2.getName().equals(nmc.getName()))
					continue;

				boolean sendUpdate = false;
				try
				{
					nMulticastStatus st = new nMulticastStatus(ds2);
					// A first sighting of a multicast instance stores a new status; later
					// sightings are compared counter by counter.
					nmcs = (nMulticastConfigurationStatus)nmc.myInstances.get(st.getMulticastName());
					if (nmcs == null){
						try {
							nMulticastConfigurationStatus temp = new nMulticastConfigurationStatus(st);
							nmc.myInstances.put(st.getMulticastName(),temp);	
						} catch (Exception e) {
						}


					}

					else {
						if (nmcs.getMulticastName().equals(st.getMulticastName())) {


							if (nmcs.getBytesSent() != st.getBytesSent())
								sendUpdate = true;
							else if (!nmcs.getMulticastName().equals(st.getMulticastName()))
								sendUpdate = true;
							else if (nmcs.getResetsSent() != st.getResetsSent())
								sendUpdate = true;
							else if (nmcs.getRetransmittedPackets() != st.getRetransmittedPackets())
								sendUpdate = true;
							else if (nmcs.getTotalPacketsSent() != st.getTotalPacketsSent())
								sendUpdate = true;
							else if (nmcs.getUnAckedPacketQueueSize() != st.getUnackedPacketQueueSize())
								sendUpdate = true;
							else if (nmcs.getCurrentClientCount() != st.getConnectedClients())
								sendUpdate = true;

							// The comparison chain stops at the first differing counter, but once
							// a change is found every counter is copied.
							if (sendUpdate) {
								nmcs.setBytesSent(st.getBytesSent()) ;
								nmcs.setMulticastName(st.getMulticastName());
								nmcs.setResetsSent(st.getResetsSent());
								nmcs.setRetransmittedPackets(st.getRetransmittedPackets());
								nmcs.setTotalPacketsSent(st.getTotalPacketsSent());
								nmcs.setUnAckedPacketQueueSize(st.getUnackedPacketQueueSize());
								nmcs.setCurrentClientCount(st.getConnectedClients());
							}
						}

					}

					if(myMulticastManager != null) 
					{
						// The multicast manager is notified for every multicast snapshot, whether
						// or not a counter changed.
						myMulticastManager.callNotify(null);
					}
				}
				catch (Throwable e)
				{
				}
			} 
			else {
				ni = (nInterfaceStatus)myInterfaces.get(ds2.getName().toLowerCase());
				
				if ((ni == null) || (!ds2.getName().equals(ni.getInterface().getName()))) 
				{
					continue;
				}
				
				boolean sendUpdate = false;
				
				/**
				 * Calculate the update rate
				 */
				int writeBandwidth = 0;
				int readBandwidth = 0;
				
				// Bandwidth is computed only after a previous update and when total reads is not
				// -1; otherwise both rates stay 0.
				if(ni.myLastUpdate != 0L && ni.getTotalReads() != -1L)
				{
					// Seconds since the last update, floored at 1: reads going from 10000 to 17000
					// over 3500 ms give 7000 / 3.5 = 2000, but over 400 ms give 7000 / 1.0 = 7000.
					float span=(System.currentTimeMillis()-ni.myLastUpdate)/1000.0f;
					
					if(span < 1.0f)
						span = 1.0f;
						
					writeBandwidth=(int) ((ds2.getWriteTotal()-ni.getTotalWrites())/span);
					readBandwidth=(int) ((ds2.getReadTotal()-ni.getTotalReads())/span);
				}
				
				// The timestamp advances on every snapshot, even when nothing changed.
				ni.myLastUpdate = System.currentTimeMillis();
				
				if (ni.getRxBytes() != ds2.getByteRX())
					sendUpdate = true;
				else if (ni.getTxBytes() != ds2.getByteTX())
					sendUpdate = true;
				else if (ni.getTotalConnections() != ds2.getTotalConnections())
					sendUpdate = true;
				else if (ni.getWaitTime() != ds2.getExhaustedTime())
					sendUpdate = true;
				else if (ni.getTotalFailedConnections() != ds2.getFailedConnections())
					sendUpdate = true;
				else if (ni.getCurrentIdleCount() != ds2.getIdleThreads())
					sendUpdate = true;
				else if (ni.getReadBandWidth() != readBandwidth)
					sendUpdate = true;
				else if (ni.getWriteBandWidth() != writeBandwidth)
					sendUpdate = true;
				else if (ni.getTotalReads() != ds2.getReadTotal())
					sendUpdate = true;
				else if (ni.getTotalWrites() != ds2.getWriteTotal())
					sendUpdate = true;
				
				// Setters and the notification run only when at least one compared value differs.
				if (sendUpdate) 
				{
					ni.setRxBytes(ds2.getByteRX());
					ni.setTxBytes(ds2.getByteTX());
					ni.setAuthTime(ds2.getAuthTime());
					ni.setConnCount(ds2.getTotalConnections());
					ni.setExhaustedCount(ds2.getExhaustedCount());
					ni.setExhaustedTime(ds2.getExhaustedTime());
					ni.setFailedConn(ds2.getFailedConnections());
					ni.setIdleThreads(ds2.getIdleThreads());
					ni.setReadBW(readBandwidth);
					ni.setWriteBW(writeBandwidth);
					ni.setTotalReads(ds2.getReadTotal());
					ni.setTotalWrites(ds2.getWriteTotal());
				
					try
					{
						ni.notifyObservers();
					}
					catch (Exception ee)
					{
						nConstants.logger.fatal(ee);
					}
				}
			}
		}
	}
	
	/**
	 * Applies a server-side add. Status 3 also schedules a reload of the name, which runs a second
	 * later once the entry below is in the map; exceptions are logged, not thrown.
	 */
	protected void addInterface(fDriverConfig dc, int status) {
		try {
			if (status == 3) {
				reloadInterface(dc.getName());
			}
			if (dc instanceof fMulticastConfig) {
				nMulticastConfiguration nmc = new nMulticastConfiguration((fMulticastConfig)dc,this);
				myMulticastConfigurations.put(nmc.getName().toLowerCase(),nmc);
				myMulticastManager.callNotify(dc.getName());
			} else {
				nInterfaceStatus sd = new nInterfaceStatus(new nDriverStatus(dc),this); 
				sd.setStatus(status);
				// Keyed by the lower-cased name, like loadInterfaces and delInterface.
				myInterfaces.put(sd.getInterface().getName().toLowerCase(),sd);
				// java.util.Observable sends nothing from notifyObservers unless setChanged was
				// called first.
				this.setChanged();
				this.notifyObservers(sd);
			}
		} catch (Exception e) {
			nConstants.logger.fatal(e);
		}
	}

	/**
	 * Applies a server-side delete by lower-cased name; observers get the name as given in the
	 * config.
	 */
	protected void delInterface(fDriverConfig dc) {
		try {
			if (dc instanceof fMulticastConfig) {
				myMulticastConfigurations.remove(dc.getName().toLowerCase());
				myMulticastManager.callNotify(dc.getName());
			} else {
				myInterfaces.remove(dc.getName().toLowerCase());
				this.setChanged();
				this.notifyObservers(dc.getName());
			}
		} catch (Exception e) {
			nConstants.logger.fatal(e);
		}
	}

	/**
	 * Applies a server-side change to an existing entry; an unknown name is only logged and
	 * returns before the status-3 reload.
	 */
	protected void modInterface(fDriverConfig dc, int status) {
		try {
			nInterfaceStatus nis;
			if (!(dc instanceof fLoopConfig)) {
				if (dc instanceof fMulticastConfig) {
					if(myMulticastManager != null)
						myMulticastManager.updateInfo((fMulticastConfig) dc);
				} else {
					nis = (nInterfaceStatus) myInterfaces.get(dc.getName().toLowerCase());
					if (nis == null) {
						nConstants.logger.warn("Received configuration update for interface that does not exist, ignoring...");
						return;
					}
					nis.setInterface(dc,this);
					nis.setStatus(status);
					nis.notifyObservers();
				}
			}
			// The status-3 reload is reached for loop and multicast configs as well.
			if (status == 3) {
				reloadInterface(dc.getName());
			}
		} catch (Exception e) {
			nConstants.logger.fatal(e);
		}
	}
	
	protected void setACL(fDriverConfig dc) throws nBaseClientException, nSecurityException {
		((nAdminSession)myRealm.getSession()).setInterfaceACL(dc);
	}
	
	/**
	 * Daemon thread, so a pending reload does not keep the JVM running; it waits one second,
	 * reloads the single name, and ignores any failure.
	 */
	protected class Reload extends Thread {

		private String myName;
		
		public Reload(String s) {
			setDaemon(true);
			myName = s;
			this.start();
		}
		
		public void run() {
			try {
				Thread.sleep(1000);
				loadInterfaces(myName);
			} catch (Exception e) {
				
			}
		}
		
	}

	/**
	 * Creates the multicast manager on first use; update and modInterface check for null because
	 * it may not exist yet.
	 */
	protected nMulticastManager getMulticastManager() {
		if (myMulticastManager == null)
			myMulticastManager = new nMulticastManager(this);
		return myMulticastManager;
	}
}
