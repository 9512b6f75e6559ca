package com.zalvavio.nirvana.base.events;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.nirvana.base.nChannelAttributes;

import java.io.IOException;

/**
 * Event for modifying the Channels attributes<br>
 */
public class nChangeAttributes extends nCachedChannelAttributes
{
    /**
     * Status Channel Type
     */
    public static int STATUSCHAN = 0; 

    /**
     * Transaction Channel Type
     */
    public static int TXCHAN = 1; 

    /**
     * User (Default) Channel Type
     */
    public static int USERCHAN = 2;
    private nChannelAttributes myNewAttrib;
    /**
     * The default is 2, USERCHAN; the constructors without a channel type keep it.
     */
    private int myChanType = 2;
    
    /**
     * Create an Empty nChange Attributes event for modifying Channel Attributes
     * <br>
     * Only use this constructor if you intend to call the readExternal methods
     */
    public nChangeAttributes ()
    {
        super(6);
    }

    /**
     * @return the myChanType
     */
    public int getChanType()
    {
        return myChanType;
    }

    /**
     * Create an Change Attributes event for modifying Channel Attributes
     * @param  attr Channel Attributes to use
     * @param newAttrib New Channel Attributes
     */
    public nChangeAttributes(nChannelAttributes attr,nChannelAttributes newAttrib)
    {
        // attr must not be null. Only its unique id is kept, not the attributes object itself.
        super(6,attr.getUniqueId());
        this.myNewAttrib = newAttrib;
    }
    
    public nChangeAttributes(nChannelAttributes attr,nChannelAttributes newAttrib,int chanType)
    {
        super(6,attr.getUniqueId());
        this.myChanType = chanType;
        this.myNewAttrib = newAttrib;
    }
    

    /**
     * Returns the new attributes of the channel.
     * @return 
     *  The new attributes of the channel.
     */
    public nChannelAttributes getNewAttributes ()
    {
        return myNewAttrib;
    }
    
    @Override
    public String getEventName()
    {
        return "Modify Channel";
    }
    
    @Override
    protected void performRead (fEventInputStream ois) throws IOException
    {
        super.performRead(ois);
        // The channel type comes after the cached attribute id and before the new attributes;
        // performWrite uses the same order.
        myChanType = ois.readInt();
        myNewAttrib = new nChannelAttributes();
        myNewAttrib.readExternal(ois);
    }
    
    @Override
    protected void performWrite (fEventOutputStream oos) throws IOException
    {
        super.performWrite(oos);
        oos.writeInt(myChanType);
        // Writing throws a NullPointerException when this event was built with the empty
        // constructor and no new attributes were ever set.
        myNewAttrib.writeExternal(oos);
    }
    
}
