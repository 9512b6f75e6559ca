package com.zalvavio.nirvana.base.events;

import com.zalvavio.foundation.base.fEventDictionary;
import com.zalvavio.foundation.base.fObjectIds;
import com.zalvavio.foundation.base.fRuntime;
import com.zalvavio.foundation.filters.fFilterable;
import com.zalvavio.foundation.io.fBaseEvent;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.utils.fStringByteConverter;
import com.zalvavio.nirvana.base.nConstants;
import com.zalvavio.nirvana.base.nHeader;
import com.zalvavio.nirvana.base.nRuntime;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;

/**
 * Base class for events that will be passed to a channel to publish the data to users on the Nirvana server
 */
public abstract class nBasePublishEvent extends nEvent implements fFilterable
{
    /**
     * The type bits are combined in myType: 1 DOM, 2 timeouts, 8 signature present; performRead
     * rebuilds them from the wire mask.
     */
    public static final byte sIsDom = 1;
    public static final byte sIsTimeOuts = 2;
    public static final byte sHasSignature = 8;

    /**
     * Flat per-array amount added to heapUsageEstimate for each distinct byte array read in
     * performRead.
     */
    private static final int BYTE_ARRAY_SIZE_ESTIMATE = 16;
    
    boolean isPersist;
    private long myTTL;
    protected nHeader myHeader;
    private byte[] myData;
    byte[] myTag;
    private byte[] myCache;
    private int myCacheCount;
    private long myChannelAttribId;
    private boolean myIsDDD;
    private byte[] myResourceAlias;
    private String myStringTag;
    private nDataConverter myDictionaryConverter;
    private Object myUserObject;
    protected boolean isReadOnly = false;
    protected byte myType;
    protected boolean isTransient;
    private boolean isEndOfChannel;
    protected int myEventSize = 0;
    protected long heapUsageEstimate = -1L;

    private byte[] mySignature;    
    
    /**
     * Used before performRead fills the fields; events start persistent, non-transient and
     * end-of-channel.
     */
    nBasePublishEvent(int id)
    {
        super(id);
        myTTL = 0;
        isPersist = true;
        isTransient = false;
        isEndOfChannel = true;
        myUserObject = null;
    }
    
    nBasePublishEvent(int id, long  chanAttribId, byte[] tag, byte[] data, byte dom,fEventDictionary dict, long ttl, boolean isPersist, byte[] signature)
    {
        super(id);
        this.myChannelAttribId = chanAttribId;
        this.myData = data;
        this.myTag = tag;
        this.myDictionary = dict;
        this.myType = dom;
        this.myTTL = ttl;
        this.isPersist = isPersist;
        this.mySignature = signature; 
        this.myUserObject = null;
    }

    /**
     * Indicates this is a producer event
     */
    @Override
    public boolean isProducerEvent ()
    {
        return true;
    }

    /**
     * Set ReadOnly flag on this event<br>
     * <br>
     * Read Only indicates that an Event is locked for editing<br>
     * Only has an effect when read only enforcement is enabled
     * @param isReadOnly
     * Apply Read-Only flag to this events and it's dictionary
     */
    public void setReadOnly(boolean isReadOnly)
    {
        // When enforcement is off this call changes nothing, so the event, dictionary and header
        // all stay editable.
        if(nRuntime.sEnforceReadOnly)
        {
            this.isReadOnly = isReadOnly;
            if(myDictionary!=null)
            {
                myDictionary.setReadOnly(isReadOnly);
            }
            if(myHeader!=null)
            {
                myHeader.setReadOnly(isReadOnly);
            }
        }
    }

    /**
     * Is this the last event to be published on the Channel in the current context<br>
     * @return
     * Returns true if this is the last event to be published in this context
     */
    public boolean isEndOfChannel()
    {
        return isEndOfChannel;
    }

    /**
     * Is this the last event to be published on the Channel in the current context<br>
     * @param eoc
     * Set to true if this is the last event to be published in this context
     */
    public void setEndOfChannel(boolean eoc)
    {
        this.isEndOfChannel = eoc;
    }

    /**
     * Set the dictionary converted to use for this event (If un-set uses default)
     * @param myDictionaryConverter The dictionary converted to use for this event
     */
    public void setDictionaryConverter(nDataConverter myDictionaryConverter)
    {
        this.myDictionaryConverter = myDictionaryConverter;
    }

    /**
     * Get the dictionary converted for this event (If un-set uses default)
     * @return
     * nDataConverter - The dictionary converted for this event
     */
    public nDataConverter getDictionaryConverter()
    {
        return myDictionaryConverter;
    }

    /**
     * Get the dictionary for this event used for filtering<br>
     * <br>
     * If a dictionary converter is set, the converted dictionary is returned
     */
    @Override
    public fEventDictionary getFilterableDictionary()
    {
        if(myDictionaryConverter != null)
        {
            return myDictionaryConverter.getDictionary(myDictionary);
        }else
        {
            return myDictionary;
        }
    }

    /**
     * Get the dictionary for this event<br>
     * <br>
     * This dictionary holds a set of name/value pairs<br>
     */
    @Override
    public fEventDictionary getDictionary()
    {
        return myDictionary;
    }

    /**
     * Set the dictionary for this event<br>
     * <br>
     * This dictionary holds a set of name/value pairs<br>
     * @param dict
     * Dictionary to set
     */
    @Override
    public void setDictionary(fEventDictionary dict)
    {
        this.myDictionary = dict;
    }

    
    /**
     * Get the Header Dictionary for this event 
     * 
     * @return If no header is present this call will return null, otherwise it returs the header dictionary
     */
    @Override
    public fEventDictionary getHeaderDictionary()
    {
        if (this.myHeader != null)
            return this.myHeader.getDictionary();
        return null;
    }

    
    /**
     * Returns the user object associated with this event.
     * @return 
     *  The user object associated with this event.
     */
    public Object getUserObject()
    {
        return myUserObject;
    }

    /**
     * Associates a specific user object with this event.
     * @param userObject
     *             The user object to associate with this event.
     */
    public void setUserObject(Object userObject)
    {
        // A read-only violation is always logged, but only throws when
        // fRuntime.sThrowErrorOnReadOnly is set; otherwise the value is still assigned.
        if(isReadOnly)
        {
            nConstants.logger.log("Error: Read Only flag set");
            if(fRuntime.sThrowErrorOnReadOnly)
            {
                throw new Error("Read Only flag set");
            }
        }
        myUserObject = userObject;
    }
     
    /**
     * Get Channel Attributes ID
     */
    public long getChannelAttributesId()
    {
        return myChannelAttribId;
    }

    /**
     * Get Tag for this event
     * <br>
     * This is a byte array tag for the event<br>
     */
    public byte[] getTag()
    {
        return this.myTag;
    }

    /**
     * Get Payload Data for this event<br>
     * <br>
     * This is a byte array of data that you as a user can store in this event and have transported by Nirvana to subscribing clients
     */
    @Override
    public byte[] getData()
    {
        return myData;
    }

    /**
     * Set Payload Data for this event<br>
     * <br>
     * This is a byte array of data that you as a user can store in this event and have transported by Nirvana to subscribing clients
     */
    public void setData(byte[] d)
    {
        if(isReadOnly)
        {
            nConstants.logger.log("Error: Read Only flag set");
            if(fRuntime.sThrowErrorOnReadOnly)
            {
                throw new Error("Read Only flag set");
            }
        }
        this.myData = d;
    }
    
    /**
     * Is this event Document Object Model Data 
     * @return true if DOM otherwise false
     */
    public boolean isDom()
    {
        return (myType & sIsDom) != 0;
    }
    
    /**
     * Return true if timouts are present on this object
     * @return true if timouts are present on this object
     */
    public boolean isTimeOuts()
    {
        return (myType & sIsTimeOuts) != 0;
    }


    /**
     * Get the TTL (Time To Live)<br>
     * <br>
     * Retrieve the Time To Live or expiry period for this event in milliseconds. <br>
     */
    @Override
    public long getTTL()
    {
        return myTTL;
    }

    /**
     * Set the TTl of this event
     */
    @Override
    public void setTTL(long l)
    {
        if(isReadOnly)
        {
            nConstants.logger.log("Error: Read Only flag set");
            if(fRuntime.sThrowErrorOnReadOnly)
            {
                throw new Error("Read Only flag set");
            }
        }
        this.myTTL = l;
    }

    /**
     * Get the Cryptographic Signature for this event
     * @return Cryptographic Signature for this event
     */
    public byte[] getSignature()
    {
        return mySignature;
    }
    

    /**
     * Is this event persistent<br>
     * <br>
     * by default all events are persistent<br>
     */
    @Override
    public boolean isPersistant()
    {
        return isPersist;
    }

    /**
     * Set this events persistance<br>
     * <br>
     * by default all events are persistent<br>
     */
    public void setPersistant(boolean p)
    {
        if(isReadOnly)
        {
            nConstants.logger.log("Error: Read Only flag set");
            if(fRuntime.sThrowErrorOnReadOnly)
            {
                throw new Error("Read Only flag set");
            }
        }
        this.isPersist = p;
    }

    /**
     * Indicates this is a transient (non persistent) event. 
     */
    public boolean isTransient()
    {
        return this.isTransient;
    }

    /**
     * Set as a transient (non persistent) event. 
     * @param setTransient
     * Set to true if Transient (non persistent) otherwise false
     */
    public void setTransient(boolean setTransient)
    {
        this.isTransient = setTransient;
    }
    
    /**
     * Indicates this event is in Direct Deliver Disconnect mode
     * @return Returns true if event is in Direct Deliver Disconnect mode
     */
    public boolean isDDD()
    {
        return myIsDDD;
    }
    
    /**
     * Set that this event is in Direct Deliver Disconnect mode, this call is for internal Nirvana use only
     * <br>
     * This should not be called by end user code
     * @param isDDD 
     */
    void setIsDDD(boolean isDDD)
    {
        if(isReadOnly)
        {
            nConstants.logger.log("Error: Read Only flag set");
            if(fRuntime.sThrowErrorOnReadOnly)
            {
                throw new Error("Read Only flag set");
            }
        }
        this.myIsDDD = isDDD;
    }

    /**
     * Set Channel Attributes ID
     */
    public void setChannelAttributesId(long l)
    {
        this.myChannelAttribId = l;
    }

    /**
     * Set Resource Alias
     */
    public void setResourceAlias(byte[] aResourceAlias)
    {
        myResourceAlias = aResourceAlias;
    }

    /**
     * Get Resource Alias
     * @return the myResoruceAlias
     */
    public byte[] getResourceAlias()
    {
        return myResourceAlias;
    }
    
    /**
     * Return a String representation of this tags tag
     * @return A String representation of this tags tag
     */
    @Override
    public String getIndentifier()
    {
        // The decoded tag is kept in myStringTag, so later changes to myTag are not reflected. If
        // decoding fails, null is returned and decoding is tried again on the next call.
        if(myStringTag==null&&myTag!=null)
        {
            try
            {
                myStringTag = new String(myTag,fObjectIds.sc_StringEncoding);
            }catch(UnsupportedEncodingException e)
            {
                nConstants.logger.warn(e);
            }
        }
        return myStringTag;
    }

    /**
     * Gets this event header
     * 
     * @return Returns the event header 
     */
    public nHeader getHeader()
    {
        return myHeader;
    }

    /**
     * Sets this event header
     * 
     * @param myHeader
     * The header to set
     */
    public void setHeader(nHeader myHeader)
    {
        if(isReadOnly)
        {
            nConstants.logger.log("Error: Read Only flag set");
            if(fRuntime.sThrowErrorOnReadOnly)
            {
                throw new Error("Read Only flag set");
            }
        }
        // 144 is added only when a header first appears; replacing or removing a header does not
        // adjust the estimate.
        if(this.myHeader==null&&myHeader!=null)
        {
            heapUsageEstimate+=144;
        }
        this.myHeader = myHeader;
    }
    
    /**
     * Generates a byte array cache of this object, for optimisation.
     * 
     * @param oos
     *            The <code>fEventOutputStream</code> to use.
     * @throws IOException
     */
    public void generateCache(fEventOutputStream oos) throws IOException
    {
        // Releasing the cache here takes one use off the count, even when the cached bytes end up
        // unused because the stream cannot take binary.
        byte[] myCache = releaseCache();
        if (myCache != null && oos.canCompressBinary())
        {
            oos.write(myCache);
        }
        else
        {
            performWrite(oos);
            // The trailing zero int is written only on the freshly serialised path; the cached
            // bytes are written as they are.
            oos.writeInt(0);
        }
    }

    @Override
    public byte[] releaseCache()
    {
        // Integer.MAX_VALUE marks an infinite cache that is never counted down or reset. The null
        // and infinite checks run outside the lock.
        if (myCache == null || myCacheCount == Integer.MAX_VALUE)
        {
            return myCache;
        }

        // The bytes are captured before the decrement, so the caller still gets them even if this
        // release drops the count to zero and clears the cache.
        byte[] data = myCache;
        synchronized (this)
        {
            myCacheCount--;
            if (myCacheCount == 0)
            {
                resetCache();
            }
        }

        return data;
    }

    @Override
    public void setCache(byte[] myCache)
    {
        setCache(myCache, false);
    }

    @Override
    public void setCache(byte[] myCache, boolean infinite)
    {
        this.myCache = myCache;
        if (infinite)
        {
            this.myCacheCount = Integer.MAX_VALUE;
        }
        else
        {
            // A finite cache starts at zero uses. Without a matching allocateCache, the next
            // release takes the count to -1, so it never reaches zero and the cache is not reset.
            this.myCacheCount = 0;
        }
    }

    @Override
    public void allocateCache()
    {
        // Has no effect when there is no cache or the cache is infinite; only finite caches are
        // reference counted.
        if (myCache == null || myCacheCount == Integer.MAX_VALUE)
            return;

        synchronized (this)
        {
            myCacheCount++;
        }
    }

    /**
     * Reset the cache on this object, so that it doesn't compile itself into bytes when not required
     */
    @Override
    public void resetCache()
    {
        this.myCache = null;
        this.myCacheCount = 0;
    }

    @Override
    int getCacheCount()
    {
        return myCacheCount;
    }
    
    /**
     * Returns a printable string containing the current state of this object.
     * @return The string describing this object.
     */
    @Override
    public String toString ()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("Nirvana Publish Event \n");
        if (myData != null)
        {
            sb.append("  Buffer size : ").append(myData.length).append("\n");
        }
        else
        {
            sb.append("  Buffer is null\n");
        }
        if (myTag != null)
        {
            sb.append("  TAG = ").append(fStringByteConverter.convert(myTag)).append("\n");
        }
        sb.append("  TTL = ").append(myTTL).append("\n");
        if (myDictionary != null)
        {
            Enumeration<?> e = myDictionary.getKeysAsStrings();
            while (e.hasMoreElements())
            {
                Object k = e.nextElement();
                Object v = myDictionary.get(k.toString());
                // A null value for a key would throw here.
                sb.append("    ").append(k.toString()).append(" = ").append(v.toString()).append("\n");
            }
        }
        if(myHeader!=null)
        {
            sb.append(myHeader.toString());
        }else
        {
            sb.append("No Header");
        }
        return sb.toString();
    }
    
    /**
     * Gets a clone (copy) of this event<br>
     * <br>
     * This will do a deep coly of the dictionary and header if present
     * @return nEvent
     *          Clone of this event
     */
    @Override
    public fBaseEvent getClone()
    {
        try
        {
            nBasePublishEvent op = (nBasePublishEvent) this.clone();
            // The copy is always editable, whatever the source's read-only state.
            op.isReadOnly=false;
            // This takes one use off the source's cache count as a side effect of cloning.
            releaseCache();
            op.resetCache();
            if(this.myDictionary!=null)
            {
                fEventDictionary dict = new fEventDictionary();
                // The dictionary is copied into a new instance so the clone's edits do not reach
                // the source.
                dict.copy(this.myDictionary,true);
                op.myDictionary=dict;
            }
            if(this.myHeader!=null)
            {
                op.myHeader = this.myHeader.getClone();
                if(this.myDictionary!=null)
                {
                    // The clone's dictionary falls back to the clone's own header for missing
                    // keys, not the source's header.
                    op.myDictionary.setMissingKeyHandler(op.myHeader);
                }
            }
            if(this.myDictionaryConverter!=null)
            {
                // The converter is cloned against the new event, so it is bound to op rather than
                // this.
                op.myDictionaryConverter = this.myDictionaryConverter.getClone(op);
            }
            op.myUserObject = myUserObject;
            return op;
        }catch(Exception e)
        {
            nConstants.logger.warn(e);
        }
        return null;
    }
    
    
    /**
     * Get the priority
     * @return The header priority, or 4 if no header is present
     */
    @Override
    public int getPriority()
    {
        if(myHeader!=null)
        {
            return myHeader.getPriority();
        }
        // 4 is the priority reported when there is no header.
        return 4;
    }
    
    /**
     * Set the priority
     */
    public void setPriority(int priority)
    {
        // Setting a priority creates a header if none exists. This also sets flag 8 on the next
        // write, and it skips both the read-only check and the heap estimate.
        if(myHeader==null)
        {
            myHeader = new nHeader();
        }
        // The int is narrowed to a byte, so values outside -128..127 wrap around.
        this.myHeader.setPriority((byte)priority);
    }

    /**
     * Gets the size of this event in bytes
     * @return The size of this event in bytes
     */
    @Override
    public int getSize()
    {
        return myEventSize;
    }
    
    /**
     * Set the size of this event
     * @param size
     */
    protected void setEventSize(int size)
    {
        myEventSize = size;
    }
    
    /**
     * Outputs the contents of this event object in bytes that can be read from the method <code>readExternal(ObjectInput)</code>
     * 
     * @param oos The output stream to write the contents of the object to 
     * @exception IOException Any IOException in writing data to the stream
     */     
    @Override
    public void writeExternal(fEventOutputStream oos) throws IOException
    {
        byte[] myCache = releaseCache();
        if (myCache != null && oos.canCompressBinary())
        {
            oos.write(myCache);
        }
        else
        {
            super.writeExternal(oos);
        }
    }    
    
    /**
     * Reads in the contents of this event object from bytes that have been written using the method <code>readExternal(ObjectOutput)</code>
     * @param ois The input stream to read the contents of the object from 
     * @exception IOException Any IOException in reading data from the stream
     */
    @Override
    protected void performRead(fEventInputStream ois) throws IOException
    {
        // Flag mask: 1 persistent, 2 transient, 4 end of channel, 8 header, 0x10 dictionary, 0x20 DOM, 0x40 timeouts
        byte msk = ois.readByte();
        isPersist = (msk & 1) != 0;
        isTransient = (msk & 2) !=0;
        isEndOfChannel = (msk & 4) != 0;
        myType = 0;
        // Mask bit 0x20 maps to sIsDom (1) and bit 0x40 maps to sIsTimeOuts (2), so myType ends up
        // 0 to 3 before the signature bit is added.
        if ((msk & 0x20) != 0)
        {
            myType++;
        }
        if ((msk & 0x40) != 0)
        {
            myType = (byte) (myType + 2);
        }
        this.myChannelAttribId = ois.readLong();
        this.myTTL = ois.readLong();

        // The read order must mirror performWrite: mask, channel id, TTL, optional dictionary,
        // tag, data, signature, optional header.
        if ((msk&0x10)!=0)
        {
            myDictionary = new fEventDictionary();
            myDictionary.readExternal(ois);
            this.heapUsageEstimate+=myDictionary.estimateHeapUsage();
        }
        this.myTag = ois.readByteArray();
        this.heapUsageEstimate+=BYTE_ARRAY_SIZE_ESTIMATE;
        this.myData = ois.readByteArray();
        // Reference equality means the stream handed back the same array, for example a shared
        // empty array, so it is not counted twice.
        if(myData!=myTag)
        {
            this.heapUsageEstimate+=BYTE_ARRAY_SIZE_ESTIMATE;
        }
        this.mySignature = ois.readByteArray();

        if(mySignature != myTag)
        {
            this.heapUsageEstimate+=BYTE_ARRAY_SIZE_ESTIMATE;
        }
        
        // A signature of length zero becomes null. Otherwise bit 8 is added; this assumes nothing
        // else has set bit 8 earlier in this method.
        if(mySignature.length==0)
        {
            mySignature = null;
        }else
        {
            this.myType = (byte) (this.myType + sHasSignature); 
        }

        if(((msk&8)!=0))
        {
            this.myHeader = new nHeader();
            this.myHeader.readExternal(ois);
            if(myDictionary!=null)
            {
                // Dictionary lookups that miss fall back to the header. The dictionary must
                // already have been read by this point.
                myDictionary.setMissingKeyHandler(this.myHeader);
            }
        }
        
        // An empty tag is turned into null only when a dictionary is present; with no dictionary
        // it stays an empty array.
        if(this.myTag != null && this.myTag.length==0 && this.myDictionary != null)
        {
            this.myTag = null;
        }
    }
    
    @Override
    protected void performWrite(fEventOutputStream oos) throws IOException
    {
        byte msk = 0;
        if (isPersist)
        {
            msk |= 1;
        }
        if (isTransient)
        {
            msk |= 2;
        }
        if (isEndOfChannel)
        {
            msk |= 4;
        }
        if (myHeader != null)
        {
            msk |= 8;
        }
        if (myDictionary!=null)
        {
            msk |= 0x10;
        }
        if ((myType & sIsDom) != 0)
        {
            msk |= 0x20;
        }
        if ((myType & sIsTimeOuts) != 0)
        {
            msk |= 0x40;

        }
        // Bit 0x80 is always set on write. performRead does not test it.
        oos.writeByte((byte)(msk|0x80));
        oos.writeLong(this.myChannelAttribId);
        oos.writeLong(this.myTTL);
        if (myDictionary!=null)
        {
            myDictionary.writeExternal(oos);
        }
        oos.writeByteArray(myTag);
        oos.writeByteArray(myData);
        // A null signature is passed here; performRead assumes the read returns a non-null array,
        // because it reads the signature's length.
        oos.writeByteArray(this.mySignature);
        if(myHeader!=null)
        {
            myHeader.writeExternal(oos);
        }
    }

}
