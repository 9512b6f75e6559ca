package com.zalvavio.foundation.configuration;

import com.zalvavio.foundation.base.fFile;
import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.utils.fEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

/**
 * Static registry of configuration groups, kept sorted by group name; lookups are linear scans and
 * nothing here is synchronized.
 */
public class fConfigManager 
{
	private static ArrayList<fConfigObject> groups = new ArrayList<fConfigObject>();
	
	/**
	 * Find a configuration group
	 * @param groupName The name of the group to be found
	 * @return fConfigObject if the group has been bound
	 */
	private static fConfigObject find(String groupName)
	{
		// Linear scan by exact group name; returns null when no group is registered.
		Iterator<fConfigObject> itr = groups.iterator();
		while (itr.hasNext())
		{
			fConfigObject obj = (fConfigObject) itr.next();
			if (obj.getGroupName().equals(groupName))
				return obj;
		}	
		return null;
	}
	
	/**
	 * Get a configuration group
	 * @param groupName The name of the group to retreive
	 * @return A fConfigObject
     * @throws com.zalvavio.foundation.configuration.fConfigException On errors
	 */
	public static fConfigObject getGroup(String groupName) throws fConfigException
	{
		// Serves the in-memory group when there is one; otherwise it loads the group's .cfg file
		// from the data directory and registers it.
		fConfigObject obj = find(groupName);
		if (obj == null)
		{
		    String filename = getDataDir() + File.separator + groupName  + ".cfg";
			if (fFile.exists(filename))
			{
				try
				{
					// This builds the object without its constructor, so it does not register
					// itself; it is added to the list below only when the read succeeds.
					obj = new fConfigObject();
					FileInputStream afis = fFile.openFileInputStream(filename);
					fEventInputStream dis = new fEventInputStream(afis);
					
					try
					{
					    obj.readExternalFromDisk(dis);
					}
					finally
					{
						// Closing in finally releases the file even when parsing fails. Any
						// failure is then wrapped in fConfigException, and the group is left
						// unregistered.
						dis.close();
						afis.close();
					}

					groups.add(obj);
				    // The list is re-sorted after every insert to keep group-name order. This
				    // relies on compareTo, which needs a non-null group name.
				    Collections.sort(groups);
				    // The file path is set after registration, so write() from this object targets
				    // the file it was loaded from.
				    obj.afile=filename;
				}
				catch (Exception e)
				{
					throw new fConfigException(e.toString(), e);
				}
			}
			else 
			{
				throw new fConfigException("Group : "+groupName+" is not bound");
			}
		}		
		return obj;
	}
	
	/**
	 * @return A list of configuration groups
	 */
	public static Iterator<fConfigObject> getGroups()
	{
		// Hands out an iterator over the live list, so registering a group while iterating will
		// break the iteration.
		return groups.iterator();
	}
	
	/**
	 * @return Returns the datadir.
	 */
	public static String getDataDir() throws fConfigException
	{
	    // Every group file lives under <data dir>/RealmSpecific.
	    String fStorageDir = fEnvironment.getDataDir() + File.separator + "RealmSpecific";
		return fStorageDir;
	}	
	
	/**
	 * Create a new configuration group
	 * @param groupName The name of the new group
	 * @param desc A description of the group
	 * @param readOnly Is the group read only
	 * @param global Is the group global
	 * @return fConfigObject
     * @throws com.zalvavio.foundation.configuration.fConfigException On errors
	 */
	public static fConfigObject createGroup(String groupName, String desc, boolean readOnly, boolean global) throws fConfigException
	{
		// Only names already in memory are rejected. A group that exists only on disk is not found
		// here; the constructor then loads its file instead of creating a new group.
		fConfigObject obj = find(groupName);
		if (obj != null)
			throw new fConfigException("Group : "+groupName+" already bound");		
		// The constructor loads or creates the file and registers the object through addGroup.
		return new fConfigObject(groupName, desc, readOnly,global);
	}
	
	/**
	 * Configure a group from given details
	 * @param groupName The name of the group
	 * @param key The key 
	 * @param value The value
	 * @param type The field type
	 * @param min Min value for range fields
	 * @param max Max value for range fields
	 * @param isAdvanced If this item is an "Advanced" config item 
	 * @throws com.zalvavio.foundation.configuration.fConfigException On errors
	 */
	public static void addGroupConfig(String groupName,String key,String value,int type,long min, long max,boolean isAdvanced) throws fConfigException
	{
		fConfigObject obj = find(groupName);
		if (obj == null)
			throw new fConfigException("Group : "+groupName+" is not bound");
		obj.addKeyValuePair(key,value, type, min, max,isAdvanced);
	}
	
	/**
	 * @param groupName The name of the group
	 * @param key The key to be added
	 * @param value The associated value
	 * @param desc The description for the configuration item
	 * @param warning A warning for the configuration item
	 * @param type The data type of the configuration item value
	 * @param min The min value for a configuration item (if range)
	 * @param max The max value for a configuration item (if range)
	 * @param isAdvanced Whether the field is "advanced" or not
	 * @throws com.zalvavio.foundation.configuration.fConfigException On errors
	 */
	public static void addGroupConfig(String groupName,String key,String value,String desc, String warning, int type, long min, long max,boolean isAdvanced) throws fConfigException
	{
		fConfigObject obj = find(groupName);
		if (obj == null)
			throw new fConfigException("Groupv : "+groupName+" is not bound");
		obj.addKeyValuePair(key,value,desc,warning, type, min, max,isAdvanced);
	}
	
	/**
	 * Update a configuration details with a new value
	 * @param groupName The name of the group to be updated
	 * @param key The key for the value that will be updated
	 * @param value The new value
	 * @param update Whether to notify the group's listeners of the change
     * @throws com.zalvavio.foundation.configuration.fConfigException On errors
	 */
	public static void updateGroupConfig(String groupName,String key,String value,boolean update) throws fConfigException
	{
		fConfigObject obj = find(groupName);
		if (obj == null)
			throw new fConfigException("Group : "+groupName+" is not bound");
		// Changes to a read-only group are ignored silently rather than rejected.
		if (!obj.isReadOnly())
			obj.changeKeyValuePair(key,value,update);
	}
	
	/**
	 * Persist configuration changes to disk
	 * @param groupName The group to write to disk
     * @throws com.zalvavio.foundation.configuration.fConfigException On errors
	 */
	public static void persistGroupConfig(String groupName) throws fConfigException
	{
		fConfigObject obj = find(groupName);
		if (obj == null)
			throw new fConfigException("Group : "+groupName+" is not bound");			
		obj.write();
	}
	
	/**
	 * Update all group items from another fConfigObject
	 * @param obj fConfigObject
	 * @param update Whether to notify the group's listeners
     * @throws com.zalvavio.foundation.configuration.fConfigException On errors
	 */
	public static void updateGroupConfig(fConfigObject obj,boolean update) throws fConfigException
	{
		// Looks the group up by the other object's name, so the registered instance is updated,
		// not the one passed in.
		fConfigObject o = find(obj.getGroupName());
		if (o == null)
			throw new fConfigException("Group : "+obj.getGroupName()+" is not bound");
		o.updateItems(obj,update);
	}	
	
	/**
	 * Propogate configuration changes to all dependent components
	 * @param groupName The name of the group
     * @throws com.zalvavio.foundation.configuration.fConfigException On errors
	 */
	public static void updateGroup(String groupName) throws fConfigException
	{
		fConfigObject obj = find(groupName);
		if (obj == null)
			throw new fConfigException("Group : "+groupName+" is not bound");
		// A read-only group notifies no listeners; the null argument means listener log lines
		// carry no transaction prefix.
		if (!obj.isReadOnly())
			obj.update(null);
	}	
	
	/**
	 * Register a component to listen for configuration changes
	 * @param groupName The name of the group
	 * @param listener The configuration listener
     * @throws com.zalvavio.foundation.configuration.fConfigException On errors
	 */
	public static void addConfigListener(String groupName,fConfigurationListener listener) throws fConfigException
	{
		fConfigObject obj = find(groupName);
		if (obj == null)
			throw new fConfigException("Group : "+groupName+" is not bound");
		obj.addListener(listener);
	}
	
	/**
	 * Unregister a listener from configuration updates
	 * @param groupName The name of the group
	 * @param listener A component that already listens for configuration changes
     * @throws com.zalvavio.foundation.configuration.fConfigException On errors
	 */
	public static void removeConfigListener(String groupName,fConfigurationListener listener) throws fConfigException
	{
		fConfigObject obj = find(groupName);
		if (obj == null)
			throw new fConfigException("Group : "+groupName+" is not bound");			
		obj.removeListener(listener);
	}
	
	/**
	 * Add a group 
	 * @param gName The group name 
	 * @param obj A configuration object
     * @throws com.zalvavio.foundation.configuration.fConfigException On errors
	 */
	protected static void addGroup(String gName,fConfigObject obj) throws fConfigException
	{
		// Duplicate names are rejected, so the registry holds at most one object per group name.
		fConfigObject o = find(gName);
		if (o != null)
			throw new fConfigException("Group : "+gName+" already bound");
		groups.add(obj);
	    Collections.sort(groups);
		fConstants.logger.info("fConfigManager: Config group "+gName+" registered itself with config manager.");
	}
}
