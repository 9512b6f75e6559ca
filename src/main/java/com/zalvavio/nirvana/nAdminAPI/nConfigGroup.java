/*
 * Wraps one fConfigObject as a named group of nConfigEntry items kept in a SortedVector and looked
 * up by key. The constructor builds one entry per item of the object. update merges a fresher
 * object into the group: it pushes changed values into existing entries and adds entries for new
 * keys, notifying group observers with the affected entry each time. Groups compare by name
 * against a String or another group, so a SortedVector of groups can be searched by group name.
 */
package com.zalvavio.nirvana.nAdminAPI;

import com.zalvavio.foundation.collections.SortedObject;
import com.zalvavio.foundation.collections.SortedVector;
import com.zalvavio.foundation.configuration.fConfigObject;
import com.zalvavio.foundation.configuration.fConfigObjectItem;

import java.util.Enumeration;
import java.util.Observable;

public class nConfigGroup extends Observable implements SortedObject
{
    private String myName;
    private String myDescription;
    private SortedVector myEntries;
    private fConfigObject myObject;
    private boolean isReadOnly;
    
    /**
     * A null name is rejected before the search. The lookup works by name because nConfigEntry
     * compares itself directly against a String.
     */
    public nConfigEntry find(String name) throws nAdminIllegalArgumentException
    {
        if (name == null)
            throw new nAdminIllegalArgumentException("Item name is null");
        return (nConfigEntry)myEntries.find(name);
    }
    
    public Enumeration getItems()
    {
        return myEntries.elements();
    }
    
    public int Length()
    {
        return myEntries.size();
    }
    
    public String getName()
    {
        return myName;
    }
    
    public String getDescription()
    {
        return myDescription;
    }

    /* (non-Javadoc)
     * @see com.zalvavio.foundation.collections.SortedObject#lessThan(long)
     */
    public boolean lessThan(long l)
    {
        return false;
    }
    
    public boolean isReadOnly()
    {
    	return isReadOnly;
    }

    /* (non-Javadoc)
     * @see com.zalvavio.foundation.collections.SortedObject#equals(long)
     */
    public boolean equals(long l)
    {                                                                                                                                                                                  
        return false;
    }


    /* (non-Javadoc)
     * @see com.zalvavio.foundation.collections.SortedObject#lessThan(java.lang.Object)
     */
    public boolean lessThan(Object otherObj)
    {
        return compare(otherObj) < 0;
    }
    public boolean isMatch(Object otherObj)
    {
    	return compare(otherObj) ==0;
	}
	/**
     * Use isMatch
     */
    @Deprecated
	public boolean equals(Object otherObj)
    {
        return isMatch(otherObj);
    }
    
    public int hashCode()
    {
       return myName == null ? 0 : myName.hashCode();
    }
    
    protected nConfigGroup(fConfigObject obj) throws Exception 
    {
        myObject = obj;
        myName = obj.getGroupName();
        myDescription = obj.getGroupDescription();
        myEntries = new SortedVector();
        isReadOnly = obj.isReadOnly();

        // An exception from any nConfigEntry constructor propagates, so one item that fails to
        // load stops the whole group from being built.
        for(fConfigObjectItem item : obj.getObjects())
        {
            myEntries.add(new nConfigEntry(obj,item.getKey()));
        }
    }
    
    protected fConfigObject getBaseConfigObject()
    {
        return myObject;
    }
    
    
    /**
     * Walks only the items of the given object, so entries whose keys no longer appear there are
     * kept, never removed.
     */
    protected void update(fConfigObject obj)
    {
        for(fConfigObjectItem item : obj.getObjects())
        {
            nConfigEntry current = (nConfigEntry)myEntries.find(item.getKey());
            if (current != null)
            {
                try
                {
                    // The comparison ignores case, so "TRUE" against "true" counts as unchanged,
                    // and neither the entry nor the group observers hear of it.
                    if (!current.getValue().equalsIgnoreCase(item.getValue()))
                    {
                        current.update(obj);
                        setChanged();
                        // A failing observer is logged and does not stop the loop, so later items
                        // are still merged.
                        try{notifyObservers(current);}catch(Exception e1){nConstants.logger.fatal(e1);}
                    }
                }catch(Exception e)
                {
                    // ignore exceptions
                }
            }
            else
            {
                try
                {
                    // A key not seen before gets a new entry that is added and announced; if
                    // building it throws, that item is skipped without notice.
                    current = new nConfigEntry(obj,item.getKey());
                    myEntries.add(current);
                    setChanged();
                    notifyObservers(current);
                }catch(Exception e)
                {
                    // ignore errors
                }
            }
        }
    }
    
    /**
     * A String argument is compared directly with the name, which is what lets find(String) match.
     * Any other type gives -1, so this group orders before it.
     */
    private int compare(Object obj)
    {
        if (obj instanceof String)
            return myName.compareTo((String)obj);
        else if (obj instanceof nConfigGroup)
            return myName.compareTo(((nConfigGroup)obj).myName);
        else 
            return -1;
    }
}
