package com.zalvavio.nirvana.client;

/**
 * This class is used to define attributes for durables on a channel prior to its creation via the
 * nDurableManager.
 * <p>
 * Different types of durables attributes are provided by using the {@link #create(nDurableType, String)} static method
 * which returns the appropriate sub-type of nDurableAttributes using these mappings:
 * <ul>
 * <li> {@link nDurableType#Named} - {@link nDurableAttributes}
 * <li> {@link nDurableType#Priority} - {@link nDurableAttributes}
 * <li> {@link nDurableType#Serial} - {@link nSerialDurableAttributes}
 * <li> {@link nDurableType#Shared} - {@link nSharedDurableAttributes}
 * <li> {@link nDurableType#SharedQueued} - {@link nSharedDurableAttributes}
 * </ul> 
 *
 */
public class nDurableAttributes          
{
    /**
     * The different types of durables that can be created
     *
     */
    public enum nDurableType
    {
        Named, Priority, SharedQueued, Shared, Serial
    }
    
    private final nDurableType myType;
    
    private final String myName;
    
    protected String mySelector;
    
    private long startEID;

    private boolean isClustered;
    
    protected boolean isPersistent;    

    /**
     * Creates the correct subclass of the nDurableAttributes object and returns it
     * based on the nDurableType passed in. 
     * @param aType The durable type
     * @param name Durable name
     * @return An instance of nDurableAttributes
     * @throws nIllegalArgumentException
     */
    public static nDurableAttributes create(nDurableType aType, String name) throws nIllegalArgumentException
    {
        // Rejects null and empty names before any type is considered.
        if (name == null || name.length() < 1)
        {
            throw new nIllegalArgumentException("Durable name is invalid, must supply a valid string");
        }
        
        // Shared and SharedQueued both map to nSharedDurableAttributes; the stored type tells them
        // apart.
        if (aType == nDurableType.Shared)
        {
            return new nSharedDurableAttributes(aType, name);
        }
        
        if (aType == nDurableType.SharedQueued)
        {
            return new nSharedDurableAttributes(aType, name);
        }
        
        if (aType == nDurableType.Serial)
        {
            return new nSerialDurableAttributes(aType, name);
        }
        
        // Named, Priority and a null type all fall through to the base class.
        return new nDurableAttributes(aType, name);        
    }
    
    /**
     * Gets the selector to be used on this durable.
     * @return The selector or null if one has not been set
     */
    public String getSelector()
    {
        return mySelector;
    }

    /**
     * Allows you to set the selector for the durable
     * @param aSelector A valid selector statement i.e Partition = "FISC"
     * @throws nIllegalArgumentException
     */
    public void setSelector(String aSelector) throws nIllegalArgumentException
    {
        // Only Shared, SharedQueued and Serial accept a selector; other types keep a null selector
        // and throw on any attempt, even setting null.
        if(myType != nDurableType.Shared && myType != nDurableType.SharedQueued && myType != nDurableType.Serial)
        {
            throw new nIllegalArgumentException("Selector is not supported on current durable type");
        }
        mySelector = aSelector;
        
    }

    
    /**
     * Returns the starting EID for the durable
     * @return start EID
     */
    public long getStartEID()
    {
        return startEID;
    }
    
    /**
     * Set the start EID for the durable
     * @param aStartEID The start EID
     */
    public void setStartEID(long aStartEID)
    {
        startEID = aStartEID;
    }
    
    /**
     * Get whether this durable is persistent
     * @return true if persistent otherwise false
     */
    public boolean isPersistent()
    {
        return isPersistent;
    }
    
    /**
     * Set whether this durable is persistent or not
     * @param aPersistant true if persistent otherwise false
     * @throws nIllegalArgumentException
     */
    public void setPersistent(boolean aPersistant) throws nIllegalArgumentException
    {
        isPersistent = aPersistant;
    }

    /**
     * Get whether this durable is cledtuered
     * @return true if clustered otherwise false
     */
    public boolean isClustered()
    {
        return isClustered;
    }

    /**
     * Set whether this durable is clustered or not
     * @param isClustered true if clustered otherwise false
     */
    public void setClustered(boolean isClustered)
    {
        this.isClustered = isClustered;
    }

    /**
     * Get the name of the durable
     * @return The durable name
     */
    public String getName()
    {
        return myName;
    }
    
    /**
     * Get the type of the durable
     * @return The durable type
     */
    public nDurableType getType()
    {
        return myType;
    }
    
    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder("Durable Attributes:");
        sb.append(getName()).append(",");
        sb.append("Type:").append(myType.toString()).append(",");
        sb.append("Persistent:").append(isPersistent).append(",");
        sb.append("Clustered:").append(isClustered).append(",");
        sb.append("Selector:").append(mySelector);
        return sb.toString();
    }
    
    /**
     * Defaults are non-clustered, persistent and a start EID of -2, which getStartEID returns
     * until setStartEID is called.
     */
    protected nDurableAttributes(nDurableType aType, String name)
    {
        myType = aType;
        myName = name;
        isClustered = false;
        isPersistent = true;
        startEID = -2;
    }
}
