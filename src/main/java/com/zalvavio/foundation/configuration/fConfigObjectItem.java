package com.zalvavio.foundation.configuration;

import com.zalvavio.foundation.base.fBaseTransportObject;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;

import java.io.IOException;

/**
 * One configuration key with its string value, type code, description, warning, and min/max range.
 */
public class fConfigObjectItem extends fBaseTransportObject implements Comparable<fConfigObjectItem>
{
	private String myKey;
	private int myType = -1;
	private String myDescription;
	private String myWarning;
	/**
	 * -1 marks an item whose range was never set by the constructor or a read.
	 */
	private long myMin = -1L;
	private long myMax = -1L;
	private String myValue;
	private boolean myIsAdvanced = false;

	/**
	 * Constructor
	 */
	public fConfigObjectItem()
	{
		
	}
	
	public fConfigObjectItem(String key,String value,String desc,String warning,int type, long min, long max,boolean isAdvanced)
	{
		myKey = key;
		myValue = value;
		myType = type;
		myMin = min;
		myMax = max;
		myDescription = desc;
		myWarning = warning;
		myIsAdvanced = isAdvanced;
	}
	/**
	 * @return The key for this configuration object
	 */
	public final String getKey()
	{
		return myKey;
	}
	
	/**
	 * @return The value associated with this configuration object
	 */
	public final String getValue()
	{
		return myValue;
	}
	
	/**
	 * @return The data type of this object
	 * @see fConfigObject
	 */
	public final int getType()
	{
		return myType;
	}
	
	/**
	 * @return The description of this object
	 */
	public final String getDescription()
	{
		return myDescription;
	}
	
	/**
	 * @return The warning message for this object
	 */
	public final String getWarning()
	{
		return myWarning;
	}
	
	/**
	 * @return The min value for this object
	 */
	public final long getMin()
	{
		return myMin;
	}
	
	/**
	 * @return The max value for this object
	 */
	public final long getMax()
	{
		return myMax;
	}
	
	/**
	 * @return A boolean indicating if this field is advanced
	 */
	public final boolean isAdvanced()
	{
		return myIsAdvanced;
	}
	
	/**
	 * Mark whether this field is advanced
	 * @param isAdvanced True if this field is advanced
	 */
	public final void setAdvanced(boolean isAdvanced)
	{
		myIsAdvanced = isAdvanced;
	}
	
	/**
	 * Update the underlying value
	 * @param value The new value
	 */
	protected final void setValue(String value)
	{
		myValue = value;
	}
	
	/**
	 * @return The value as an integer
	 */
	public final int getValueAsInt()
	{
		// Throws NumberFormatException when the value is not a valid int, and likewise for the
		// long getter.
		Integer intValue = Integer.parseInt(myValue);
		return intValue.intValue();
	}

	/**
	 * @return The value as a boolean
	 */
	public final boolean getValueAsBoolean()
	{
		// Any text other than "true", ignoring case, gives false, and so does null.
		return Boolean.parseBoolean(myValue);
	}

	/**
	 * @return The value as a long
	 */
	public final long getValueAsLong()
	{
		return Long.parseLong(myValue);
	}
	
	/**
	 * Update the description of this object
	 * @param desc A description for this object
	 */
	final void setDescription(String desc)
	{
		myDescription = desc;
	}
	
	/**
	 * Write the object to a output stream
	 * @param dos The stream to write to
	 * @throws java.io.IOException On error
	 */
	public void writeExternalToDisk(fEventOutputStream dos) throws IOException 
	{
		// Disk field order; readExternalFromDisk must read the fields back in exactly this order.
		dos.writeString(myKey);
		dos.writeString(myValue);
		dos.writeString(myDescription);
		dos.writeString(myWarning);
		dos.writeInt(myType);
		dos.writeLong(myMin);
		dos.writeLong(myMax);
	}

    /**
     * Read the object from an input stream
     * @param dis The stream to read
     * @throws java.io.IOException On error
     */
    public void readExternalFromDisk(fEventInputStream dis) throws IOException 
	{
		myKey = dis.readString();
		myValue = dis.readString();
		myDescription = dis.readString();
		myWarning = dis.readString();
		myType = dis.readInt();
		myMin = dis.readLong();
		myMax = dis.readLong();
	}
    
    @Override
    public void writeExternal(fEventOutputStream dos) throws IOException 
    {
        writeExternalToDisk(dos);
        // Wire format only: the advanced flag follows the disk fields, so the two formats cannot
        // be read in place of each other.
        dos.writeBoolean(myIsAdvanced);
            
    }

   @Override
   public void readExternal(fEventInputStream dis) throws IOException
   {
       readExternalFromDisk(dis);
       myIsAdvanced = dis.readBoolean();   
   }
   
	@Override
	public final int compareTo(fConfigObjectItem o) 
	{
		// Orders items by key; throws if either key is null.
		return myKey.compareTo(o.myKey);
	}
}
