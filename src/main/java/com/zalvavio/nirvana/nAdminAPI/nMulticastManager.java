package com.zalvavio.nirvana.nAdminAPI;

import com.zalvavio.foundation.collections.Vector;
import com.zalvavio.foundation.drivers.configuration.fDriverConfig;
import com.zalvavio.foundation.drivers.configuration.fMulticastConfig;
import com.zalvavio.nirvana.client.nRequestTimedOutException;
import com.zalvavio.nirvana.client.nSessionNotConnectedException;
import com.zalvavio.nirvana.client.nSessionPausedException;
import com.zalvavio.nirvana.client.nUnexpectedResponseException;

import java.util.Iterator;
import java.util.Observable;

/**
 * Provides access to the multicast configurations of a realm.
 */

public class nMulticastManager extends Observable
{
    /**
     * All lookups go through the interface manager's myMulticastConfigurations map, which this
     * class reads and does not own.
     */
    private nInterfaceManager myInterfaceManager;
    
    protected nMulticastManager(nInterfaceManager anInterfaceManager)
    {
        myInterfaceManager = anInterfaceManager;
    }
    
    /**
     * Obtains a list of all the multicast configurations associated with this realm
     * 
     * @return the list of multicast configurations
     */
    public Vector getMulticastConfigurations()
    {
        // Returns a new Vector holding the current configurations. Callers may change the Vector
        // without changing the map.
        Vector config = new Vector();
        for (Object o : myInterfaceManager.myMulticastConfigurations.values()) {
			config.add(o);
		}
        return config;
    }
    
    /**
     * Obtains a list of the multicast configuration status' associated with this realm
     * 
     * @return the list of multicast configuration status settings
     */
    public Vector getMulticastConfigurationStatus()
    {
        // Flattens the status instances of every configuration into a single list. Configurations
        // with no instances add nothing to it.
        Vector status = new Vector();
        Iterator i = myInterfaceManager.myMulticastConfigurations.values().iterator();
        while (i.hasNext())
        {
            nMulticastConfiguration config = (nMulticastConfiguration) i.next();
            for (Object o : config.myInstances.values()) {
                status.add(o);
			}
        }
        return status;
    }

    /**
     * Add a multicast configuration to the server
     * 
     * @param aConfig the configuration to add
     * @throws nRequestTimedOutException
     * @throws nSessionNotConnectedException
     * @throws nSessionPausedException
     * @throws nUnexpectedResponseException
     * @throws nAdminIllegalArgumentException
     * @throws nAdminSecurityException
     */
    public void addMulticastConfiguration(nMulticastConfiguration aConfig) throws nRequestTimedOutException, nSessionNotConnectedException,
            nSessionPausedException, nUnexpectedResponseException, nAdminIllegalArgumentException, nAdminSecurityException
    {
        if(aConfig == null)
            throw new nAdminIllegalArgumentException("New Configuration can not be a null object");
        // Virtual realms reject adding and deleting interfaces. modifyMulticastConfiguration has
        // no such check.
        if (myInterfaceManager.myRealm.mySession.isConnectionVirtual() == true)
            throw new nAdminSecurityException("Illegal operation on a virtual realm");
        // Only the converted driver config is sent, so changes to aConfig after this call are not
        // included.
        fDriverConfig config = aConfig.convert();
        myInterfaceManager.myRealm.mySession.addInterface(config);
    }

    
    /**
     * Remove a multicast configuration from the server.
     * 
     * @param aConfig the configuration to delete.
     * @throws nRequestTimedOutException
     * @throws nSessionNotConnectedException
     * @throws nSessionPausedException
     * @throws nUnexpectedResponseException
     * @throws nAdminIllegalArgumentException
     * @throws nAdminSecurityException
     */
    public void delMulticastConfiguration(nMulticastConfiguration aConfig) throws nRequestTimedOutException, nSessionNotConnectedException,
            nSessionPausedException, nUnexpectedResponseException, nAdminIllegalArgumentException, nAdminSecurityException
    {
        if(aConfig == null)
            throw new nAdminIllegalArgumentException("Configuration object to delete was passed as null");

        if (myInterfaceManager.myRealm.mySession.isConnectionVirtual() == true)
            throw new nAdminSecurityException("Illegal operation on a virtual realm");
        
        fDriverConfig config = aConfig.convert();
        myInterfaceManager.myRealm.mySession.delInterface(config);
    }

    /**
     * Modify multicast configuration.
     * 
     * @param aConfig the multicast configuration to modify.
     * @throws nRequestTimedOutException
     * @throws nSessionNotConnectedException
     * @throws nSessionPausedException
     * @throws nUnexpectedResponseException
     * @throws nAdminIllegalArgumentException
     */
    public void modifyMulticastConfiguration(nMulticastConfiguration aConfig) throws nRequestTimedOutException, nSessionNotConnectedException,
            nSessionPausedException, nUnexpectedResponseException, nAdminIllegalArgumentException
    {
        if(aConfig == null)
            throw new nAdminIllegalArgumentException("Configuration object to modify was passed as null");
        
        fDriverConfig config = aConfig.convert();

        // If the session drops during the modify, the method waits for a reconnect instead of
        // failing at once. After a reconnect it sends the request again.
        try
        {
            myInterfaceManager.myRealm.mySession.modInterface(config);
            return;
        }
        catch(nSessionNotConnectedException e)
        {
            nConstants.logger.error("nMulticastManager.modifyMulticastConfiguration() : got disconnected from interface [" + aConfig.getName() + "]. Waiting to reconnect....");
            boolean bGotReconnected = false;
            long lTotalWaited = 0L;
            do
            {
                try
                {
                    // Each pass sleeps 500 ms but adds 1000 to lTotalWaited. The loop therefore
                    // gives up after about half of myInterfaceManager.timeout in real time.
                    Thread.sleep(500L);
                }
                catch(Exception ignore)
                {
                    // An interrupt or other exception during the sleep ends the wait. The
                    // reconnect state is then treated as not reconnected.
                    break;
                }
                
                lTotalWaited += 1000L;
                if(lTotalWaited >= myInterfaceManager.timeout)
                    break;
                
                bGotReconnected = myInterfaceManager.myRealm.mySession.isConnected();
            }while(bGotReconnected == false);
            
            if (bGotReconnected == true)
            {
                nConstants.logger.error("nMulticastManager.modifyMulticastConfiguration() : got reconnected to interface [" + aConfig.getName() + "]");
                myInterfaceManager.myRealm.mySession.modInterface(config);
                return;
            }
            nConstants.logger.error("nMulticastManager.modifyMulticastConfiguration() : failed to reconnect to interface [" + aConfig.getName() + "] after waiting for " + lTotalWaited);            
            // The original disconnect exception is thrown again if no reconnect happened within
            // the timeout.
            throw e;
        }
    }

    /**
     * Obtains the number of multicast configurations stored on the server.
     * 
     * @return the number of multicast configurations
     */
    public int getNumberOfConfigurations()
    {
        return myInterfaceManager.myMulticastConfigurations.size();
    }
    
    /**
     * Find a multicast interface by name.
     * 
     * @param aName the interface to find
     * @return null or a valid nMulticastConfiguration
     * @throws nAdminIllegalArgumentException
     */
    public nMulticastConfiguration findInterface(String aName) throws nAdminIllegalArgumentException
    {
        if(aName == null)
            throw new nAdminIllegalArgumentException("Name can not be null");
        
        if(aName.trim().length() == 0)
            throw new nAdminIllegalArgumentException("Name can not be zero length");
        
        // The map key is lowercased, so lookup ignores case. An all-blank name is rejected even
        // though it is not empty.
        return (nMulticastConfiguration) myInterfaceManager.myMulticastConfigurations.get(aName.toLowerCase());
    }
    
    /**
     * Stops the running multicast interface.
     * 
     * @param aConfig The configuration to stop
     * @throws nRequestTimedOutException
     * @throws nSessionPausedException
     * @throws nSessionNotConnectedException
     * @throws nAdminIllegalArgumentException
     */
    public void disableConfiguration(nMulticastConfiguration aConfig) throws nRequestTimedOutException, nSessionPausedException, 
    nSessionNotConnectedException, nAdminIllegalArgumentException
    {
        if(aConfig == null)
            throw new nAdminIllegalArgumentException("Configuration object to stop was passed as null");
        
        // Verify that the configuration does exist
        if (myInterfaceManager.myMulticastConfigurations.get(aConfig.getName().toLowerCase()) == null)
        {
            throw new nAdminIllegalArgumentException("Configuration object does not exist on the server");
        }
        
        myInterfaceManager.myRealm.mySession.stopInterface(aConfig.getName());
    }
    
    /**
     * Starts an interface up if it is not currently running.
     * 
     * @param aConfig The configuration to start
     * @throws nRequestTimedOutException
     * @throws nSessionPausedException
     * @throws nSessionNotConnectedException
     * @throws nAdminIllegalArgumentException
     */
    public void enableConfiguration(nMulticastConfiguration aConfig) throws nRequestTimedOutException, nSessionPausedException, 
    nSessionNotConnectedException, nAdminIllegalArgumentException
    {
        if(aConfig == null)
            throw new nAdminIllegalArgumentException("Configuration object to start was passed as null");
        
        // Verify that the configuration does exist
        if (myInterfaceManager.myMulticastConfigurations.get(aConfig.getName().toLowerCase()) == null)
        {
            throw new nAdminIllegalArgumentException("Configuration object does not exist on the server");
        }
        
        myInterfaceManager.myRealm.mySession.startInterface(aConfig.getName());
    }
    
    protected void updateInfo(fMulticastConfig aConfig)
    {
        // If no configuration is stored under the lowercased name, config is null and the next
        // line throws.
        nMulticastConfiguration config = (nMulticastConfiguration) myInterfaceManager.myMulticastConfigurations.get(aConfig.getName().toLowerCase());
        config.updateInfo(aConfig);
        // setChanged must come before notifyObservers, or java.util.Observable will not notify
        // anyone.
        setChanged();
        notifyObservers(config);
    }

    protected void callNotify( Object anObj )
    {
        setChanged();
        notifyObservers( anObj );
    }
}
