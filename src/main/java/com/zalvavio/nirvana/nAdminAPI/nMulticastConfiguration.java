package com.zalvavio.nirvana.nAdminAPI;

import com.zalvavio.foundation.drivers.configuration.fDriverConfig;
import com.zalvavio.foundation.drivers.configuration.fMulticastConfig;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.LinkedHashMap;

/**
 * Configuration of nirvana multicast.
 */
public class nMulticastConfiguration extends nBaseInterface
{
    /** Supported digest names  */
    public static final String  DigestNames[]=fMulticastConfig.sDigestNames; 
    /** Supported encryption levels names */
    public static final String  EncryptionLevel[]=fMulticastConfig.sEncryptionName;
    /** Supported modes names */
    public static final String  Mode[] = fMulticastConfig.sMode;
    
    /** Ack mode */
    public static final byte sAckMode=0;
    /** Nack mode */
    public static final byte sNackMode=1;
    /** Broadcast mode */
    public static final byte sBroadcast=2;
    /**
     * Everything below this field is set by updateInfo and written back by convert. A new field
     * has to be added to both, or it will not survive a round trip to the server.
     */
    private String myMulticastAddress;
    private int myOutstandingPacketsQueueSize;
    private int myAckWindowSize;
    private long myClientEstablishmentTimeout;
    private int myServerUnAckedWindowSize;
    private int myRotateEncryptionKeyCount;
    private int myRotateEncryptionKeyTime;
    private byte myCRCType;
    private byte myEncryptionLevel;
    private int myFlusherInterval;
    private int myKeepAliveInterval;
    private int maxOutstandingPackets;
    private int myPeakTime;
    private int myPeakTimeIntervals;
    private int myPeakTimeDelay;
    private int myPeakTimeThreshold;
    private byte myMulticastUse;
    private byte myMode;

    /**
     * Holds the per-instance status objects for this interface.
     * nMulticastManager.getMulticastConfigurationStatus reads its values, and both constructors
     * create it as empty.
     */
    protected LinkedHashMap myInstances;

    private int myPacketSize;

    private byte myQOS;

    private int myAdapterBufferSize;

    private int myUniqueSessionIDSize;

    private short myTTL;

    private boolean allowLoopback;
    
    /**
     * Constructs a multicast interface configuration with default port (1) that starts on creation
     * 
     * @param aMulticastAddress the multicast group to communicate on
     * @param anAdapter chosen adapter
     * @throws nAdminIllegalArgumentException
     */
    public nMulticastConfiguration(String aMulticastAddress,String anAdapter) throws nAdminIllegalArgumentException
    {
        // Passes autoStart as true, so the new interface starts when it is created.
        this(aMulticastAddress,anAdapter,true);
    }
    
    /**
     * Constructs a multicast interface configuration with default port (1)
     * 
     * @param aMulticastAddress the multicast group to communicate on
     * @param anAdapter chosen adapter
     * @param autoStart if the interface should start on creation
     * @throws nAdminIllegalArgumentException
     */
    public nMulticastConfiguration(String aMulticastAddress,String anAdapter, boolean autoStart) throws nAdminIllegalArgumentException
    {
        // The name starts as "unassigned" and the protocol as "multicast". Neither value is
        // validated here.
        this("unassigned","multicast",anAdapter,aMulticastAddress,autoStart);
    }
    
    /**
     * Checks both addresses before any field is assigned. A failed check therefore leaves no
     * half-built object, and setup() runs only after both addresses have resolved.
     */
    protected nMulticastConfiguration(String aName,String aProtocol,String anAdapter,String aMulticastAddress,boolean autoStart) throws nAdminIllegalArgumentException
    {
        // An empty string is rejected before lookup, so it never reaches InetAddress.getByName.
        if( (aMulticastAddress==null) || (aMulticastAddress.length()==0))
            throw new nAdminIllegalArgumentException("Multicast address can not be "+aMulticastAddress);
        try
        {
            // getByName may do a DNS lookup for a host name, so building this object can block on
            // the network.
            InetAddress addr = InetAddress.getByName(aMulticastAddress);
            
            // The address must resolve to a multicast group. A resolvable unicast address is
            // rejected here too.
            if(addr.isMulticastAddress() == false)
                throw new nAdminIllegalArgumentException("Given multicast address is not valid");
        } catch (UnknownHostException e)
        {
            // An address that cannot be resolved gives the same message as a non-multicast one.
            throw new nAdminIllegalArgumentException("Given multicast address is not valid");
        }
        
        if( (anAdapter==null) || (anAdapter.length()==0))
            throw new nAdminIllegalArgumentException("Adapter address can not be "+anAdapter);
        try
        {
            // The adapter only has to resolve. Any resolvable host or literal address passes this
            // check.
            InetAddress addr = InetAddress.getByName(anAdapter);
    
            if(addr == null)
                throw new nAdminIllegalArgumentException("Given adapter address is not valid");
        } catch (UnknownHostException e)
        {
            throw new nAdminIllegalArgumentException("Given adapter address is not valid");
        }
        
        myName = aName;
        myProtocol = aProtocol;
        myAutoStart = autoStart;
        myPort = 0;
        // The stored addresses are trimmed only after validation. setAdapter and
        // setMulticastAddress store their arguments untrimmed.
        myAdapter = anAdapter.trim();
        myMulticastAddress = aMulticastAddress.trim();
        
        // setup() also sets myPort to 1, overwriting the 0 assigned above.
        setup();
    }
    
    /**
     * Used to wrap a configuration read from the server. The fields come from aConfig, not from
     * the defaults in setup().
     */
    protected nMulticastConfiguration(fMulticastConfig aConfig, nInterfaceManager aManager) throws nAdminIllegalArgumentException
    {
        super(aConfig,aManager);
        myAdapter = aConfig.getAdapter();
        updateInfo(aConfig);
        // Created after updateInfo, so every wrapped configuration starts with no status
        // instances.
        myInstances = new LinkedHashMap();
    }

    /**
     * Copies every field from the server-side config, including the name.
     * nMulticastManager.updateInfo calls this on an existing object so that observers see the new
     * values in place.
     */
    protected void updateInfo(fMulticastConfig aConfig)
    {
        myName = aConfig.getName();
        myProtocol = aConfig.getProtocol();
        myAdapter = aConfig.getAdapter();
        myPort = aConfig.getPort();
        myMulticastAddress = aConfig.getMulticastAddress();
        myAckWindowSize = aConfig.getAckWindowSize();
        myServerUnAckedWindowSize = aConfig.getUnAckedWindowSize();
        myRotateEncryptionKeyCount = aConfig.getRotateEncryptionKeyCount();
        myRotateEncryptionKeyTime = aConfig.getRotateEncryptionKeyTime();
        myCRCType = aConfig.getSignatureType();
        myEncryptionLevel = aConfig.getEncryptionLevel();
        myFlusherInterval = aConfig.getFlushInterval();
        myKeepAliveInterval=aConfig.getKeepAliveTime();
        maxOutstandingPackets = aConfig.getMaxOutstandingPackets();
        myPeakTime = aConfig.getPeakTime();
        myPeakTimeIntervals = aConfig.getPeakTimeIntervals();
        myPeakTimeDelay = aConfig.getPeakTimeDelay();
        myMulticastUse = aConfig.getMulticastUse();
        myPeakTimeThreshold = aConfig.getPeakTimeThreshold();
        myPacketSize=aConfig.getPacketSize();
        myQOS=aConfig.getQOS();
        // The call is getAdapeterBufferSize, with that spelling, and the setter in convert is
        // setAdapterBufferSize.
        myAdapterBufferSize=aConfig.getAdapeterBufferSize();
        myUniqueSessionIDSize=aConfig.getUniqueSessionIdSize();
        myClientEstablishmentTimeout = aConfig.getClientEstablishmentTimeout();
        myOutstandingPacketsQueueSize=aConfig.getOutstandingPacketsQueueSize();
        myTTL = aConfig.getTTL();
        myMode=aConfig.getMode();
        allowLoopback=aConfig.isAllowLoopback();
        
    }
    
    /**
     * Returns the multicast address.
     * 
     * @return Multicast Address
     */
    public String getMulticastAddress()
    {
        return myMulticastAddress;
    }
    
    /**
     * Sets the multicast address.
     * 
     * @param aMulticastAddress the address to set
     * @throws nAdminIllegalArgumentException
     */
    public void setMulticastAddress(String aMulticastAddress) throws nAdminIllegalArgumentException
    {
        if( (aMulticastAddress==null) || (aMulticastAddress.length()==0))
            throw new nAdminIllegalArgumentException("Multicast address can not be "+aMulticastAddress);
        try
        {
            InetAddress addr = InetAddress.getByName(aMulticastAddress);
            
            // This is the same rule as the constructor: the address must resolve and must be a
            // multicast group.
            if(addr.isMulticastAddress() == false)
                throw new nAdminIllegalArgumentException("Given multicast address is not valid");
        } catch (UnknownHostException e)
        {
            throw new nAdminIllegalArgumentException("Given multicast address is not valid");
        }
        
        myMulticastAddress = aMulticastAddress;
    }
    
    /**
     * Returns if the interface works in NAck,Ack or broadcast mode
     * 
     * @return the mode
     */
    public byte getMode()
    {
        return myMode;
    }
    
    
    /**
     * Sets the mode for the interface:Ack, NAck or Broadcast mode
     * 
     * @param aMode the mode to set
     */
    public void setMode(byte aMode)
    {
        // Only modes 0 to 2 (sAckMode, sNackMode and sBroadcast) are accepted. The range check
        // relies on these constants being contiguous.
        if (aMode<sAckMode || aMode>sBroadcast)
            throw new IllegalArgumentException("Multicast mode must be either Ack, Nack or broadcast mode");
        myMode=aMode;
    }
    
    /**
     * Returns the outstanding packets queue size
     * 
     * @return the outstanding packets queue size
     */
    public int getOutstandingPacketsQueueSize()
    {
        return myOutstandingPacketsQueueSize;
    }
    
    /**
     * Sets the outstanding packets queue size
     * 
     * @param anOutstandingPacketsQueueSize the outstanding packets queue size
     */
    public void setOutstandingPacketsQueueSize(int anOutstandingPacketsQueueSize)
    {
        myOutstandingPacketsQueueSize=anOutstandingPacketsQueueSize;
    }

    /**
     * Returns the batch acknowledgement window size
     * 
     * @return the acknowledgement window size
     */
    public int getAckWindowSize()
    {
        return myAckWindowSize;
    }

    /**
     * Sets the batch acknowledgement window size
     * 
     * @param aSize set the acknowledgement window size
     */
    public void setAckWindowSize(int aSize)
    {
        myAckWindowSize = aSize;
    }

    /**
     * Returns the server un-acknowledged window size
     * 
     * @return the un-acknowledged window size
     */
    public int getUnAckedWindowSize()
    {
        return myServerUnAckedWindowSize;
    }

    /**
     * Sets the server un-acknowledged window size
     * 
     * @param aSize set the un-acknowledged window size
     */
    public void setUnAckedWindowSize(int aSize)
    {
        myServerUnAckedWindowSize = aSize;
    }

    /**
     * Returns number of transmissions required to rotate encryption keys
     * 
     * @return number of transmissions required to rotate encryption keys
     */
    public int getRotateEncryptionKeyCount()
    {
        return myRotateEncryptionKeyCount;
    }

    /**
     * Sets number of transmissions required to rotate encryption keys
     * 
     * @param aCount set the number of transmissions required to rotate encryption keys
     */
    public void setRotateEncryptionKeyCount(int aCount)
    {
        myRotateEncryptionKeyCount = aCount;
    }

    /**
     * Returns the time after which encryption keys are rotated
     * 
     * @return the time after which encryption keys are rotated
     */
    public int getRotateEncryptionKeyTime()
    {
        return myRotateEncryptionKeyTime;
    }

    /**
     * Sets the time after which encryption keys are rotated
     * 
     * @param aTime the time after which encryption keys are rotated
     */
    public void setRotateEncryptionKeyTime(int aTime)
    {
        myRotateEncryptionKeyTime = aTime;
    }

    /**
     * Gets the Cyclic Redundancy Check (CRC) mode.
     * @see #DigestNames
     */
    public int getCRCType()
    {
        return myCRCType;
    }

        
    /**
     *  Sets the Cyclic Redundancy Check (CRC) mode
     * 
     * @param crcType index of the mode in DigestNames
     * @throws nAdminIllegalArgumentException
     * @see #DigestNames
     */
    public void setCRCType(int crcType) throws nAdminIllegalArgumentException
    {
        // Valid values are 0 to DigestNames.length - 1. The bound comes from the array, not from
        // the number in the message.
        if( (crcType < DigestNames.length) && (crcType>=0))
            this.myCRCType = (byte) crcType;
        else
            throw new nAdminIllegalArgumentException("Must be between 0 and 3 not "+crcType);
    }

    /**
     * Gets the encryption level
     * 
     * @return the encryption level
     */
    public byte getEncryptionLevel()
    {
        return myEncryptionLevel;
    }

    /**
     * Sets the encryption level
     * 
     * @param anEncryptionLevel index of the level in EncryptionLevel
     * @throws nAdminIllegalArgumentException 
     */
    public void setEncryptionLevel(byte anEncryptionLevel) throws nAdminIllegalArgumentException
    {
        // The value is an index into EncryptionLevel, so negative values and values past the end
        // are rejected.
        if( (anEncryptionLevel < EncryptionLevel.length) && (anEncryptionLevel >= 0))
        {
            myEncryptionLevel = anEncryptionLevel;
        } else
        {
            throw new nAdminIllegalArgumentException("encryptionLevel outside of possible values");
        }
    }

    /**
     * Returns the interval at which packets marked to ack will be re-transmitted if they have not been ack'd.
     * 
     * @return the interval to flush old packets
     */
    public int getFlusherInterval()
    {
        return myFlusherInterval;
    }
    
    /**
     * Sets the interval at which packets marked to ack will be re-transmitted if they have not been ack'd.
     * 
     * @param anInterval to flush old packets
     * @throws nAdminIllegalArgumentException
     */
    public void setFlusherInterval(int anInterval) throws nAdminIllegalArgumentException
    {
        // Zero and negative intervals are rejected, so the smallest accepted value is 1.
        if(anInterval < 1)
            throw new nAdminIllegalArgumentException("Flusher Interval must be 1 or greater");
        
        myFlusherInterval = anInterval;
    }

    /**
     * Returns the keep alive interval for a multicast interface
     *
     * @return the keep alive time
     */
    public int getKeepAliveInterval()
    {
        return myKeepAliveInterval;
    }
    
    public void setKeepAliveInterval(int aKeepAliveInterval) throws nAdminIllegalArgumentException 
    {
        // The keep-alive interval must be at least 1.
        if (aKeepAliveInterval < 1)
          throw new nAdminIllegalArgumentException("Keep alive interval to low, must be higher than 0");
                  
      myKeepAliveInterval = aKeepAliveInterval;
    }

    public int getMaxOutstandingPackets()
    {
        return maxOutstandingPackets;
    }
    
    public void setMaxOutstandingPackets(int aMaxOutstandingPackets)
    {
        maxOutstandingPackets = aMaxOutstandingPackets;
    }
    
    /**
     * Returns the multicast peak rate before EMAC steps in to flow control publishers.
     * 
     * @return the peak rate
     */
    public int getPeakRate()
    {
        // This reads the peak time threshold field. getPeakRate and setPeakRate share that field;
        // there is no separate rate field.
        return myPeakTimeThreshold;
    }
    
    /**
     * Sets the multicast peak rate threshold before EMAC steps in to flow control publishers.
     * 
     * @param aPeakTimeThreshold set the peak rate threshold before EMAC steps in to flow control publishers.
     */
    public void setPeakRate(int aPeakTimeThreshold)
    {
        myPeakTimeThreshold = aPeakTimeThreshold;
    }
    
    /**
     * Returns true if this interface is being used for cluster communication.
     * 
     * @return true if this interface is being used for cluster communication else false
     */
    public boolean isUseForCluster()
    {
        // myMulticastUse is a bit set with one bit per use: 1 for cluster, 2 for data groups, 4
        // for channels and 8 for status updates.
        return ((myMulticastUse & 1) != 0);
    }

    /**
     * Sets whether this multicast interface is also to be used for cluster communication
     * 
     * @param aUseFor sets whether this multicast interface is also to be used for cluster communication
     */
    public void setUseForCluster(boolean aUseFor)
    {
        setMulticastUseFlag(aUseFor,(byte)1);
    }
    
    /**
     * Returns true if this interface is being used for datagroup communication.
     * 
     * @return true if this interface is being used for datagroup communication else false
     */
    public boolean isUseForDataGroups()
    {
        return ((myMulticastUse & 2) != 0);
    }

    
    /**
     * Returns true if this interface is being used for status updates.
     * 
     * @return true if this interface is being used for status updates else false
     */
    public boolean isUseForStatusUpdates()
    {
        return ((myMulticastUse & 8) != 0);
    }

    /**
     * Sets whether this multicast interface is also to be used for datagroup communication
     * 
     * @param aUseFor sets whether this multicast interface is also to be used for datagroup communication
     */
    public void setUseForDataGroups(boolean aUseFor)
    {
        setMulticastUseFlag(aUseFor,(byte)2);
    }
    
    /**
     * Sets whether this multicast interface is also to be used for status updates.
     * 
     * @param aUseFor sets whether this multicast interface is also to be used for status updates
     */
    public void setUseForStatusUpdates(boolean aUseFor)
    {
        setMulticastUseFlag(aUseFor,(byte)8);
    }

    /**
     * Returns true if this interface possibly shared with channels.
     * 
     * @return true if this interface possibly shared with channels else false
     */
    public boolean isUseForChannels()
    {
        return ((myMulticastUse & 4) != 0);
    }

    /**
     * Sets whether this multicast interface could also be shared with channels
     * 
     * @param aUseFor sets whether this multicast interface could also be shared with channels
     */
    public void setUseForChannel(boolean aUseFor)
    {
        setMulticastUseFlag(aUseFor,(byte)4);
    }

    /**
     * Set the client establishment timeout.
     * The length of time (milliseconds) a client has to establish a session with the EMAC before being disconnected
     * @param aClientEstablishmentTimeout clientEstablishmentTimeout value to set
     */
    public void setClientEstablishmentTimeout(long aClientEstablishmentTimeout) {
        this.myClientEstablishmentTimeout = aClientEstablishmentTimeout;
    }

    /**
     * Get the client establishment timeout.
     * The length of time (milliseconds) a client has to establish a session with the EMAC before being disconnected
     * @return clientEstablishmentTimeout value
     */
    public long getClientEstablishmentTimeout() {
        return myClientEstablishmentTimeout;
    }
    
    /**
     * Gets the adapter address in use.
     * @return the current adapter
     */
    @Override
    public String getAdapter()
    {
        return myAdapter;
    }
    
    /**
     * Sets the adapter address to use.
     * If this interface explicitly needs to use a particular adapter specify the adapter address for this interface here
     * 
     * @param anAdapter the new adapter to use. 
     * @throws nAdminIllegalArgumentException 
     */
    public void setAdapter(String anAdapter) throws nAdminIllegalArgumentException
    {
        if( (anAdapter==null) || (anAdapter.length()==0))
            throw new nAdminIllegalArgumentException("Adapter address can not be "+anAdapter);
        try
        {
            // This check is the same as the constructor's: the adapter must resolve, but unlike
            // the constructor it is stored without trimming.
            InetAddress addr = InetAddress.getByName(anAdapter);
    
            if(addr == null)
                throw new nAdminIllegalArgumentException("Given adapter address is not valid");
        } catch (UnknownHostException e)
        {
            throw new nAdminIllegalArgumentException("Given adapter address is not valid");
        }
        
        myAdapter = anAdapter;
    }

    /**
     * Returns the adapter buffer size
     *
     * @return the adapter buffer size
     */
    public int getAdapterBufferSize()
    {
        return myAdapterBufferSize;
    }
    
    /**
     * Sets the adapter buffer size
     *
     * @param aAdapterBufferSize the adapter buffer size
     */
    public void setAdapterBufferSize(int aAdapterBufferSize) {
        myAdapterBufferSize = aAdapterBufferSize;
    }
    
    /**
     * Gets the traffic class
     *
     * @return the traffic class
     */
    public byte getTrafficClass()
    {
        return myQOS;
    }
    
    /**
     * Sets the traffic class
     *
     * @param aQOS the traffic class
     */
    public void setTrafficClass(byte aQOS) {
        myQOS = aQOS;
    }
    
    /**
     * Returns the packet size
     *
     * @return the packet size
     */
    public int getPacketSize()
    {
        return myPacketSize;
    }

    /**
     * Sets the packet size
     *
     */
    public void setPacketSize(int aPacketSize) 
    {
        myPacketSize=aPacketSize;
    }
    
    /**
     * Gets the unique session ID size
     *
     * @return the unique session ID size
     */
    public int getUniqueSessionIDSize()
    {
        return myUniqueSessionIDSize;
    }
    
    /**
     * Sets the unique session ID size
     *
     */
    public void setUniqueSessionIDSize(int aSessionIDSize) 
    {
        myUniqueSessionIDSize=aSessionIDSize;
    }

    /**
     * Returns the TTL value for packets going out of this interface.
     * @return the TTL value
     */
    public short getTTL(){
        return myTTL;
    }
    
    /**
     * Sets the TTL value for packets going out of this multicast interface
     * @param aTTL the TTL value
     */
    public void setTTL(short aTTL){
        myTTL=aTTL;
    }

    public boolean isAllowLoopback()
    {
        return allowLoopback;
    }

    public void setAllowLoopback(boolean allowLoopback)
    {
        this.allowLoopback = allowLoopback;
    }

    /**
     * Sets or clears one bit in myMulticastUse. Adding or subtracting is done only when the bit's
     * current state differs, so a repeated call changes nothing. For example, with use 3, setting
     * flag 2 again leaves it at 3, and clearing flag 2 gives 1. aFlag must be a single bit for
     * this to hold.
     */
    private void setMulticastUseFlag(boolean aUseFor,byte aFlag)
    {
        if(aUseFor)
        {
            if( ( myMulticastUse & aFlag) == 0)
                myMulticastUse += aFlag;
        }
        else
        {
            if( ( myMulticastUse & aFlag) != 0)
                myMulticastUse -= aFlag;
        }            
    }

    @Override
    protected fDriverConfig convert()
    {
        // The fMulticastConfig is built from the name, adapter and port. The remaining fields are
        // copied in by convert(fMulticastConfig).
        fMulticastConfig config = new fMulticastConfig(getName(), getAdapter(), getPort());
        convert(config);
        return config;
    }

    protected void convert(fMulticastConfig aConfig)
    {
        // The base class fields are written first, then this class's own. Name and adapter are
        // written again here, so this class's values win.
        super.convert(aConfig);
        aConfig.setName(myName);     
        aConfig.setMulticastAddress(myMulticastAddress);
        aConfig.setOutstandingPacketsQueueSize(myOutstandingPacketsQueueSize);
        aConfig.setAckWindowSize(myAckWindowSize);
        aConfig.setUnAckedWindowSize(myServerUnAckedWindowSize);
        aConfig.setRotateEncryptionKeyCount(myRotateEncryptionKeyCount);
        aConfig.setRotateEncryptionKeyTime(myRotateEncryptionKeyTime);
        aConfig.setSignatureType(myCRCType);
        aConfig.setsEncryptionLevel(myEncryptionLevel);
        aConfig.setFlushInterval(myFlusherInterval);
        aConfig.setKeepAliveTime(myKeepAliveInterval);
        aConfig.setMaxOutstandingPackets(maxOutstandingPackets);
        aConfig.setPeakTime(myPeakTime);
        aConfig.setPeakTimeIntervals(myPeakTimeIntervals);
        aConfig.setPeakTimeDelay(myPeakTimeDelay);
        aConfig.setPeakTimeThreshold(myPeakTimeThreshold);
        aConfig.setMulticastUse(myMulticastUse);
        aConfig.setPacketSize(myPacketSize);
        aConfig.setQOS(myQOS);
        aConfig.setAdapterBufferSize(myAdapterBufferSize);
        aConfig.setUniqueSessionIdSize(myUniqueSessionIDSize);
        aConfig.setClientEstablishmentTimeout(myClientEstablishmentTimeout);
        aConfig.setTTL(myTTL);
        aConfig.setAdapter(myAdapter);
        aConfig.setMode(myMode);
        aConfig.setAllowLoopback(allowLoopback);
    }
    
    /**
     * Defaults for a newly created interface: port 1, Nack mode, TTL 1 and loopback off.
     */
    private void setup()
    {
        myPort = 1;
        
        myServerUnAckedWindowSize = 9000;
        myRotateEncryptionKeyCount = 5000;
        myRotateEncryptionKeyTime = 600000;
        myCRCType = 0;
        myFlusherInterval = 10;
        myKeepAliveInterval=1000;
        myPeakTime = 100;
        myPeakTimeIntervals = 10;
        myPeakTimeDelay = 1000;
        myPeakTimeThreshold = 100;
        myOutstandingPacketsQueueSize = 20000;
        maxOutstandingPackets = 20000;
        myAckWindowSize = 500;
        myInstances = new LinkedHashMap();
        myPacketSize=1450;
        myQOS = 0x10;
        // The adapter buffer is sized for 1000 packets, so 1450 * 1000 = 1,450,000 bytes. It is
        // worked out from myPacketSize, so the packet size must be set before this line.
        myAdapterBufferSize=(myPacketSize*1000);
        myUniqueSessionIDSize=10;
        myClientEstablishmentTimeout=60000;
        myTTL = 1;
        myMode=sNackMode;
        allowLoopback=false;
    }
}
