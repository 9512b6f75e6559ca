package com.zalvavio.foundation.configuration;

import com.zalvavio.foundation.base.fBaseTransportObject;
import com.zalvavio.foundation.base.fFile;
import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.utils.fEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * One named configuration group: a list of items kept sorted by key, its listeners, and the file
 * it is saved to.
 */
public class fConfigObject extends fBaseTransportObject implements Comparable<fConfigObject>
{
	private ArrayList<fConfigObjectItem> myList = new ArrayList<fConfigObjectItem>();
	private ArrayList<fConfigurationListener> mylisteners = new ArrayList<fConfigurationListener>();
	private String mygroup = null;
	private String mydescription = null;
	protected String afile=null;
	private boolean isReadOnly = false;
	private boolean isGlobal = false;
	/**
	 * While waitForWrite is true, write() only records a pending write; setWaitForWrite(false)
	 * then flushes it.
	 */
	private boolean waitForWrite = false;
    private boolean writePending = false;
	public static final long fConfig_NO_MIN = Long.MIN_VALUE;
	public static final long fConfig_NO_MAX = Long.MAX_VALUE;
	public static final int fConfig_UNKNONW = -100;
	public static final int fConfig_STRING = 0;
	public static final int fConfig_INT = 1;
	public static final int fConfig_LONG = 2;
	public static final int fConfig_BOOLEAN = 3;
	public static final int fConfig_ENUM = 4;
	public static final int fConfig_RANGE = 5;
	
	public fConfigObject()
	{
		
	}
	
	/**
	 * Constructor
	 * @param groupName The new group name
	 * @param desc The groups description
	 * @param readOnly Is the group read only
	 * @param global Is the group global
     * @throws com.zalvavio.foundation.configuration.fConfigException On errors
	 */
	public fConfigObject(String groupName,String desc,boolean readOnly, boolean global) throws fConfigException
	{
		super();
		mygroup = groupName;
		mydescription = desc;
		try
		{
		    // Uses the same path that fConfigManager.getGroup reads from, with the base directory
		    // as fallback.
		    afile = fConfigManager.getDataDir() + File.separator + groupName  + ".cfg";
		}
		catch(fConfigException ignore)
		{ // fall back to the base directory
		    afile = fEnvironment.getBaseDir() + File.separator + groupName  + ".cfg";
		}
		// Must run before the flags are assigned. A file that loads successfully overwrites the
		// group name and flags, and the constructor arguments then take their place in memory.
		loadOrCreate();		
        isReadOnly = readOnly;
        isGlobal = global;
	}

	private void loadOrCreate() throws fConfigException
    {
        // A file that exists but cannot be parsed is deleted and recreated empty, so corrupt saved
        // values are lost.
        if (fFile.exists(afile) && afile.length() > 0)
        {
            boolean ok = true;
            try
            {
                FileInputStream afis = fFile.openFileInputStream(afile);
                fEventInputStream dis = new fEventInputStream(afis);
                
                try
                {
                    readExternalFromDisk(dis);  
                }
                catch (Exception e)
                {
                    ok = false;
                }
                
                // The streams are closed only if opening them succeeded; a failure while opening
                // goes straight to the outer catch.
                dis.close();
                afis.close();
                if (ok)
                {
                    afile=afile;
                    // Registration throws if the name is already bound, which surfaces as
                    // fConfigException with only the message kept.
                    fConfigManager.addGroup(mygroup,this);
                }
                else 
                {
                    fFile.delete(new File(afile));
                    // Recursion ends because the file was deleted, so the retry takes the create
                    // branch.
                    loadOrCreate();
                }
                
            }
            catch (Exception e)
            {
                throw new fConfigException(e.getMessage());
            }
        }
        else
        {
            // Registers before writing, so the group is known even if the first write fails.
            fConfigManager.addGroup(mygroup, this);
            write();
        }
    }
	
	/**
	 * @param key The key to be found
	 * @return fConfigObjectItem if found 
	 */
	public fConfigObjectItem find(String key)
	{
		// Linear scan by exact key; returns null when the key is absent.
		Iterator<fConfigObjectItem> itr = myList.iterator();
		while (itr.hasNext())
		{
			fConfigObjectItem item = (fConfigObjectItem) itr.next();
			if (item.getKey().equals(key))
				return item;
		}
		return null;
	}
	
	/**
	 * Add an item to my list
	 * @param obj fConfigObjectItem
	 */
	private void add(fConfigObjectItem obj)
	{
		myList.add(obj);
	    // Re-sorting after every add keeps items in key order, which is the order written to disk
	    // and to streams.
	    Collections.sort(myList);
	}

	/**
	 * Remove a known key from my list
	 * @param key The key to remove
	 * @return true if removed
	 */
	private boolean remove(String key)
	{
		Iterator<fConfigObjectItem> itr = myList.iterator();
		int count = 0;
		while (itr.hasNext())
		{
			fConfigObjectItem item = (fConfigObjectItem) itr.next();
			if (item.getKey().equals(key))
			{
				// Removing by index while the iterator is open is acceptable only because the
				// method returns at once.
				myList.remove(count);
				return true;
			}
				count++;
		}
		return false;
	}
	
	/**
	 * @return The group name for this object
	 */
	public String getGroupName()
	{
		return mygroup;
	}
	
	/**
	 * @return True if this group is read only
	 */
	public boolean isReadOnly()
	{
	    return isReadOnly;
	}
	
	/**
	 * @return The description for this object
	 */
	public String getGroupDescription()
	{
		return mydescription;
	}
	
	/**
	 * @return The number of items in this object
	 */
	public int getSize()
	{
		return myList.size();
	}
	
	/**
	 * @return A List containing all items
	 */
	public List<fConfigObjectItem> getObjects()
	{
		// Returns the live list, so callers can change its contents and order.
		return myList;
	}
	
	/**
	 * @param key The key to be found
	 * @return True if found
	 */
	public boolean contains(String key)
	{
		fConfigObjectItem item = find(key);
		return (item != null);
	}

	/**
	 * @return The group name for this object
	 */
	@Override
	public String toString()
	{
		return getGroupName();
	}
	
	/**
	 * Add a key to the list
	 * @param key The key
	 * @param value The value
	 * @param desc The description for the new item
	 * @param warning A warning for an the new item
	 * @param type The data type of the item (from class constants)
	 * @param min The min value for the item (if allowed)
	 * @param max The max value for the item (if allowed)
	 * @param isAdvanced If this item should show in "advanced" views
     * @throws com.zalvavio.foundation.configuration.fConfigException On errors
	 */
	public void addKeyValuePair(String key,String value,String desc, String warning, int type, long min, long max,boolean isAdvanced) throws fConfigException
	{
		// If the key already exists, this overload does nothing and does not save, unlike the
		// other overload, which throws.
		fConfigObjectItem item = find(key);
		if (item == null)
		{
			item = new fConfigObjectItem(key,value,desc,warning,type,min,max,isAdvanced);
			add(item);
			write();
		}
	}
	
	/**
	 * Add a key and it's associated value to the list
	 * @param key A key
	 * @param value The value associated with the key
	 * @param type The data type (from class constants)
	 * @param min The min value for the item (if allowed)
	 * @param max The max value for the item (if allowed)
	 * @param isAdvanced If this item shows in "advanced" views
     * @throws com.zalvavio.foundation.configuration.fConfigException On errors
	 */
	public void addKeyValuePair(String key,String value,int type, long min, long max,boolean isAdvanced) throws fConfigException
	{
		if (contains(key))
			throw new fConfigException("Key : "+key+" already bound");
		fConfigObjectItem item = new fConfigObjectItem(key,value,null,null,type, min, max,isAdvanced);
		add(item);
		write();		
	}
    
    /**
     * Change value for a known key with transaction id
     * @param key The key for an item 
     * @param value The value to change to
     * @param sendUpdate Whether to update listeners
     * @param triId Prefix for the listener update log messages, may be null
     * @throws com.zalvavio.foundation.configuration.fConfigException On errors
     */
    public void changeKeyValuePair(String key,String value,boolean sendUpdate, String triId) throws fConfigException
    {
        // The value is saved before listeners are told, so a listener that rereads the file sees
        // the new value.
        changeKeyValuePair(key, value);
        write();
        if (sendUpdate)
        {
            synchronized (this)
            {
                 update(triId);    
            }
        }
    }
	
	/**
	 * Update a key with another description
	 * @param key The key for an item 
	 * @param desc The new description
     * @throws com.zalvavio.foundation.configuration.fConfigException On errors
	 */
	public void changeKeyDescription(String key,String desc) throws fConfigException
	{
        fConfigObjectItem item = find(key);
		if (item == null)
		    throw new fConfigException("Key : "+key+" is not bound");
		// Only the in-memory description changes; nothing is saved until the next write().
		if (item.getDescription() == null || !item.getDescription().equals(desc))
		    item.setDescription(desc); 
		}
		
	
	/**
	 * Update a key with another value
	 * @param key The key for an item 
	 * @param value The new value
     * @throws com.zalvavio.foundation.configuration.fConfigException On errors
	 */
	private void changeKeyValuePair(String key,String value) throws fConfigException
	{
		fConfigObjectItem item = find(key);
		if (item == null)
			throw new fConfigException("Key : "+key+" is not bound");
		// Throws NullPointerException if the stored value is null.
		if (!item.getValue().equals(value))
		    item.setValue(value);
	}

	
    /**
	 * Update a key with another value and update listeners of change
	 * @param key The key for an item 
	 * @param value The new value
	 * @param sendupdate Whether to update listeners
     * @throws com.zalvavio.foundation.configuration.fConfigException On errors
	 */
	public void changeKeyValuePair(String key,String value,boolean sendupdate) throws fConfigException
	{
		changeKeyValuePair(key,value,sendupdate, null);
	}
	
	
	/**
	 * Remove a key from the list
	 * @param key The key to remove
     * @throws com.zalvavio.foundation.configuration.fConfigException On errors
	 */
	public void removeKey(String key) throws fConfigException
	{
		// Removal does not save; the key stays in the file until the next write().
		boolean result = remove(key);
		if (!result)
			throw new fConfigException("Key : "+key+" is not bound");
	}
	
	/**
     * @param dos The event output stream to be written to
     * @throws java.io.IOException on errors
     */
    @Override
    public void writeExternal(fEventOutputStream dos) throws IOException
	{
		// Wire format: the same header as the disk format, but each item carries its advanced flag
		// after it.
		dos.writeString(mygroup);
		dos.writeString(mydescription);
		dos.writeBoolean(isReadOnly);
		dos.writeBoolean(isGlobal);
		dos.writeInt(myList.size());
		Iterator<fConfigObjectItem> itr = myList.iterator();
		while (itr.hasNext()) 
			((fConfigObjectItem) itr.next()).writeExternal(dos);
	}
	
	/**
	 * @param dis The input stream to read
	 * @param hasStatus True if the stream is in the on-disk format (items without the advanced flag)
	 * @throws java.io.IOException
	 */
	private void read(fEventInputStream dis,boolean hasStatus) throws IOException
	{
		mygroup = dis.readString();
		mydescription = dis.readString();
		isReadOnly = dis.readBoolean();
		isGlobal = dis.readBoolean();
		int count = dis.readInt();
		for (int i=0;i<count;i++)
		{
			fConfigObjectItem item = new fConfigObjectItem();
			// The disk format lacks the advanced flag, so items read from files always load with
			// advanced set to false.
			if (hasStatus) 
			    item.readExternalFromDisk(dis);
			else 
			    item.readExternal(dis);
			// Read items are added to any existing ones. Reading twice into one object duplicates
			// the keys.
			add(item);
		}
	}

    /**
     * @param dis The filter input stream containing bytes read from
     * @throws java.io.IOException on errors
     */
    public void readExternalFromDisk(fEventInputStream dis) throws IOException
	{
		read(dis,true);
	}
	
    @Override
    public void readExternal(fEventInputStream dis) throws IOException
	{
		read(dis,false);
	}
	
	/**
	 * Register a new listener for configuration changes
	 * @param listener A new listener for configuration changes
     * @throws com.zalvavio.foundation.configuration.fConfigException On errors
	 */
	protected void addListener(fConfigurationListener listener) throws fConfigException
	{
		if (mylisteners.contains(listener))
			throw new fConfigException("Listener : "+listener.getName()+" is already bound");
		mylisteners.add(listener);
	}
	
	/**
	 * Unregister a listener for configuration changes
	 * @param listener An existing listener for configuration changes
     * @throws com.zalvavio.foundation.configuration.fConfigException On errors
	 */
	protected void removeListener(fConfigurationListener listener) throws fConfigException
	{
		if (!mylisteners.contains(listener))
			throw new fConfigException("Listener : "+listener.getName()+" is not known to group "+mygroup);
		mylisteners.remove(listener);
	}
	
	/**
	 * Update all items from another group
	 * @param group The group to copy the values from
	 * @param sendUpdate Whether to update listeners
	 * @throws fConfigException
	 */
	void updateItems(fConfigObject group,boolean sendUpdate) throws fConfigException
	{
		// A read-only group ignores the update: nothing is saved and no listener is notified.
		if (isReadOnly)
			return;
		List<fConfigObjectItem> objs = group.getObjects();
		Iterator<fConfigObjectItem> itr = objs.iterator();
		while (itr.hasNext())
		{
			fConfigObjectItem item = (fConfigObjectItem) itr.next();
			// Every key in the source group must exist here; an unknown key throws partway
			// through, leaving the earlier keys changed but not saved.
			changeKeyValuePair(item.getKey(),item.getValue());
		}
		write();
		if (sendUpdate)
		{
		    synchronized (this)
		    {
		         update(null);                
		    }
		    
		    
		}
	}
	
	/**
	 * Notify all listeners that may be effected by configuration changes
	 */
	protected void update(String tId)
	{
		// Listeners are called in the order they registered; an exception from one of them stops
		// the rest from being called.
		Iterator<fConfigurationListener> itr = mylisteners.iterator();
		while (itr.hasNext())
		{
			fConfigurationListener list = (fConfigurationListener) itr.next();
			list.configure(this);
			if (tId != null)
			    fConstants.logger.info(tId + "Updated configuration for : " + list.getName());   
			else 
			    fConstants.logger.info("Updated configuration for : " + list.getName());
		}
	}
	
	/**
	 * Lets a caller batch several changes into a single save.
	 */
	public void setWaitForWrite(boolean wait) throws fConfigException
	{
	    if (wait != waitForWrite)
	    {
    	    waitForWrite = wait;
    	    if (!waitForWrite && writePending)
    	    {
    	        write();
    	    }
	    }
	}
	
	
	/**
	 * Write to disk
     * @throws com.zalvavio.foundation.configuration.fConfigException On errors
	 */
    synchronized void write() throws fConfigException 
	{
	    if (waitForWrite)
	    {
	        writePending = true;
	        return;
	    }
	    
	    
	    // Without a file path, nothing is saved and the pending flag stays as it was.
	    if (afile!=null)
	        {
	        // The pending flag is cleared before the save, so a save that fails is not retried by
	        // setWaitForWrite.
	        writePending = false;
	        fConstants.logger.log("Writing file update to configuration "+mygroup);	

	        try
	        {
	            // Overwrites the whole file in place, using the disk format without the advanced
	            // flags.
	            FileOutputStream afos = fFile.openFileOutputStream(afile);
	            fEventOutputStream dos = new fEventOutputStream(afos);
	            dos.writeString(mygroup);
	            dos.writeString(mydescription);
	            dos.writeBoolean(isReadOnly);
	            dos.writeBoolean(isGlobal);
	            dos.writeInt(myList.size());
	            Iterator<fConfigObjectItem> itr = myList.iterator();
	            while (itr.hasNext()) 
	                ((fConfigObjectItem) itr.next()).writeExternalToDisk(dos);
	            dos.flush();
	            dos.close();
	            afos.close();
	        }
	        catch (Exception e)
	        {
	            throw new fConfigException(e.toString());
	        }
	        }
	}
    
    /**
     * Compare two configuration objects
     * @param obj fConfigObject 
     */
    @Override
    public int compareTo(fConfigObject obj)
    {
        // Orders groups by name; throws if either name is null.
        return mygroup.compareTo(obj.mygroup);
    }
}
