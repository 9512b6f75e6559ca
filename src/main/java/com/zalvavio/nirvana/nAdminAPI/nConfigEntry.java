package com.zalvavio.nirvana.nAdminAPI;

import com.zalvavio.foundation.collections.SortedObject;
import com.zalvavio.foundation.configuration.fConfigObject;
import com.zalvavio.foundation.configuration.fConfigObjectItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Observable;
import java.util.StringTokenizer;

/**
 * <code>nConfigEntry</code> represents a configuration setting <br><br>
 * <code>nConfigEntry</code> extends <code>java.util.Observable</code>. An nConfigEntry can be watched for changes.
 */
public class nConfigEntry extends Observable implements SortedObject
{
    /** Unknown type of configuration entry */
	public static final int UNKNONW = -100  ;
    /** String type of configuration entry */
	public static final int STRING  = 0  ;
    /** Integer type of configuration entry */
	public static final int INT     = 1  ;
    /** Long type of configuration entry */
	public static final int LONG    = 2  ;
    /** Boolean type of configuration entry */
	public static final int BOOLEAN = 3  ;
    /** Enumeration type of configuration entry */
	public static final int ENUM    = 4  ;
    /** Range type of configuration entry */
	public static final int RANGE   = 5  ;
    
    private fConfigObject myParent;
    private String myName;
    private String myValue;
    private String myDesc;
    private String myWarning;
    private String[] myEnums;
    private boolean isReadOnly;
    private final boolean isAdvanced;
    /**
     * Gets the base configuration object associated with the config element
     * @return the parent configuration object
     */
    public fConfigObject getParent()
    {
    	return myParent;
    }
    /**
     * Gets the unique name for the config entry
     * @return the unique name for the entry
     */
    public String getName()
    {
        return myName;
    }
    /**
     * Gets the data type information for the entry
     * @return gets the data type information for the entry
     */
    public int getType()
    {
        // Type, min and max are looked up from the parent each call; any failure in the lookup
        // yields -1.
        try
        {
            return myParent.find(myName).getType();
        }catch(Exception e)
        {
            return -1;
        }
    }
    /**
     * Gets the minimum value limit for integer or long entries
     * If the value cannot be looked up then the returned value is -1
     * @return the minimum value limit for integer or long entries
     */
    public long getMin()
    {
        try
        {
            return myParent.find(myName).getMin();
        }catch(Exception e)
        {
            return -1;
        }
    }
    
    /**
     * Gets the maximum value limit for integer or long entries
     * If the value cannot be looked up then the returned value is -1
     * @return the maximum value limit for integer or long entries
     */
    public long getMax()
    {
        try
        {
            return myParent.find(myName).getMax();
        }catch(Exception e)
        {
            return -1;
        }
    }
    
    /**
     * Gets the current value of the entry
     * @return the current value of the entry
     */
    public String getValue()
    {
        return myValue;
    }
    
    /**
     * Gets the possible values for an enumeration configuration entry
     * @return String array of possible values for entry
     */
    public String[] getEnumarationNames()
    {
        return myEnums;
    }
    
    /**
     * Gets the description for the configuration entry
     * @return descrption for the configuration entry
     */
    public String getDescription()
    {
        return myDesc;
    }
    /**
     * Gets the warning text associated with this config entry, 
     * could be null
     * @return Warning text associated with an Entry, NULL if no warning text
     */
    public String getWarning()
    {
        return myWarning;
    }
    
    /**
     * Returns whether or not the entry is read only
     * @return true if entry is read only,false otherwise
     */
    public boolean isReadOnly()
    {
        return isReadOnly;
    }
    
    /**
     * Long.MIN_VALUE and Long.MAX_VALUE mean no lower or upper limit, so for example
     * min=MIN_VALUE, max=10 only rejects values above 10.
     */
    private String checkRange(long val, long min, long max) throws nAdminIllegalArgumentException
    {
        // Check the range of the value
        if (min == Long.MIN_VALUE)
        {
            if (max != Long.MAX_VALUE)
            {
                if (val > max)
                    throw new nAdminIllegalArgumentException(myName + " value supplied [" + val + "] must < " + max);
            }
        }
        else
        {
            if (max == Long.MAX_VALUE)
            {
                if (val < min)
                    throw new nAdminIllegalArgumentException(myName + " value supplied [" + val + "] must be >= " + min); 
            }
            else
            {
                if (val < min || val > max)
                    throw new nAdminIllegalArgumentException(myName + " value supplied [" + val + "] not in the range of " + min + " to " + max);
            }
        }
        return "OK";
    }
    
    /**
     * Validates that the given value is valid for that current config entry before setting value.
     * If the value is invalid, then an exception is thrown.
     * 
     * @param newvalue The value to test before setting the config entry
     * @throws nAdminIllegalArgumentException if the value supplied is not a valid
     */
    public void validateNewValue(String newvalue) throws nAdminIllegalArgumentException 
    {
        // If the lookup fails, type stays UNKNONW and validate accepts any value, since no case
        // matches.
        int type = UNKNONW;
        long min = Long.MIN_VALUE;
        long max = Long.MAX_VALUE;
        try
        {
            fConfigObjectItem configItem = myParent.find(myName);
            type = configItem.getType();
            min  = configItem.getMin();
            max  = configItem.getMax();
        }catch(Exception e)
        {
            nConstants.logger.fatal(e);
        }
        validate(type,newvalue,min,max);
    }

    /**
     * Sets the value for the config entry. if setting the value is successful then the Observers for the 
     * configuration entry are notified.
     * @param v the value to be set
     * @see java.util.Observer
     * @throws nAdminIllegalArgumentException if the value supplied is not a valid entry
     * @throws nConfigurationException if attempting to modify a readonly entry
     */
    public void setValue(String v) throws nAdminIllegalArgumentException, nConfigurationException
    {
        if (isReadOnly)throw new nConfigurationException("Cannot modify the value for " + myName + ". Config entry is read only");
        if (v == null)throw new nAdminIllegalArgumentException("new value cannot be null for " + myName);
        // Check the value is valid for this type of entry
        int type = UNKNONW;
        long min = Long.MIN_VALUE;
        long max = Long.MAX_VALUE;
        try
        {
            fConfigObjectItem configItem = myParent.find(myName);
            type = configItem.getType();
            min  = configItem.getMin();
            max  = configItem.getMax();
        }catch(Exception e)
        {
            nConstants.logger.fatal(e);
        }
        validate(type,v,min,max);
        myValue = v;
        // change the values in the underlying object
        try
        {
            // A failure to push the value into the parent object is swallowed, so the local value
            // may then differ from the parent.
            myParent.changeKeyValuePair(myName,myValue,false);
        }catch(Exception e)
        {
            // Remain ignorant
        }
        setChanged();
        try{notifyObservers(v);}catch(Exception e1){nConstants.logger.fatal(e1);}
    }
    
    private void validate(int type,String v,long min,long max) throws nAdminIllegalArgumentException
    {
        switch(type)
        {
            case INT :
                try
                {
                    // Range errors are rethrown as they are, while parse failures such as "abc" or
                    // an out-of-range int become a type error.
                    checkRange(Integer.parseInt(v),min,max);
                }catch(nAdminIllegalArgumentException ex)
                {
                    throw ex;
                }catch(Exception f)
                {
                    throw new nAdminIllegalArgumentException("Invalid type [" + v + "] must be an integer value for " + myName);
                }   
            break;
            case LONG :
                try
                {
                    checkRange(Long.parseLong(v),min,max);
                }catch(nAdminIllegalArgumentException ex)
                {
                    throw ex;
                }catch(Exception f)
                {
                    throw new nAdminIllegalArgumentException("Invalid type [" + v + "] must be a long value for " + myName);
                }   
                break;
            case BOOLEAN:
                // Only "true" or "false" are accepted, in any letter case.
                if (!v.equalsIgnoreCase("true") && !v.equalsIgnoreCase("false"))
                {
                    throw new nAdminIllegalArgumentException("Invalid type [" + v + "] must be either true or false for " + myName);
                }
                break;
            case ENUM:
                validateEnum(v);
                break;
        }
    }
    
    private void validateEnum(String val) throws nAdminIllegalArgumentException
    {
        // An enum value may be given either as an index, e.g. "2" with three names allowed, or as
        // one of the names. Without a list of names there is nothing to check against.
        if (myEnums == null)
            return;
        try
        {
            checkRange(Integer.parseInt(val),0,myEnums.length-1);
        }catch(NumberFormatException e)
        {
            // Here found is true while the name has not yet been matched, so the exception is
            // thrown only when nothing matches.
            boolean found = true;
            for(int i=0;i<myEnums.length;i++)
            {
                if (myEnums[i].equals(val))
                {
                    found = false; break;
                }
            }
            if (found)
                throw new nAdminIllegalArgumentException(myName + " value supplied [" + val + "] not any of the possible values " + Arrays.asList(myEnums).toString());
        }
    }

    /* (non-Javadoc)
     * @see com.zalvavio.foundation.collections.SortedObject#lessThan(long)
     */
    public boolean lessThan(long l)
    {
        // Numeric ordering is not used; entries are ordered by name only.
        return false;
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
       // Consistent with equals, which compares names only.
       return myName == null ? 0 : myName.hashCode();
    }

    public boolean isAdvanced()
    {
        return isAdvanced;
    }
    
    protected nConfigEntry(fConfigObject parent,String name) throws Exception
    {
        myParent = parent;
        myName = name;
        fConfigObjectItem obj = myParent.find(myName);
        myValue = obj.getValue();
        myDesc = obj.getDescription();
        isAdvanced = obj.isAdvanced();
        isReadOnly = parent.isReadOnly();
        String warning = obj.getWarning();
        // For ENUM items the warning text holds a "<Parameters ... />" section listing
        // comma-separated names; the text before that section becomes the warning.
        if (obj.getType() == ENUM)
        {
            int index = warning.indexOf("<Parameters");
            if (index != -1)
            {
                myWarning = warning.substring(0,index).trim();
                String params = warning.substring(index+"<Parameters".length());
                // This assumes "/>" follows the parameters, otherwise substring throws and
                // construction fails.
                params = params.substring(0,params.indexOf("/>"));
                StringTokenizer st = new StringTokenizer(params,",");
                ArrayList<String> enums = new ArrayList<String>();
                while(st.hasMoreElements())
                {
                    String t = st.nextElement().toString();
                    enums.add(t.trim());
                }
                myEnums = new String[enums.size()];
                for(int i=0;i<enums.size();i++)
                {
                    myEnums[i] = enums.get(i);
                }
            }
        }
        else
            myWarning = warning;
    }

    protected  void update(fConfigObject base)
    {
        try
        {
            String baseVal = base.find(myName).getValue();
            // setValue is skipped when the values differ only in letter case; any failure,
            // including a read-only entry, is ignored.
            if (!myValue.equalsIgnoreCase(baseVal))
                setValue(baseVal);
        }catch(Exception e)
        {
            // ignore errors
        }
    }

    private int compare(Object obj)
    {
        // Objects that are neither a String nor an nConfigEntry always compare as less and never
        // match.
        if (obj instanceof String)
            return myName.compareTo((String)obj);
        else if (obj instanceof nConfigEntry)
            return myName.compareTo(((nConfigEntry)obj).myName);
        else 
            return -1;
    }
}
