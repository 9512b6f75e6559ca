package com.zalvavio.nirvana.nAdminAPI;

import com.zalvavio.nirvana.nAdmin.nMulticastStatus;

/**
 * Current status of multicast connections
 */
public class nMulticastConfigurationStatus
{
    /**
     * A snapshot of the values copied from nMulticastStatus when this object was built. It does
     * not track later changes on the server.
     */
    private long myBytesSent;
    private String myMulticastName;
    private long myResetsSent;
    private long myRetransmittedPackets;
    private long myTotalPacketsSent;
    private long myUnAckedPacketQueueSize;
    private int myCurrentCount;
    private String myResourceName;
    
    /**
     * Constructs the multicast status details from the status object passed in
     * 
     * @param aStatus
     * @throws nAdminIllegalArgumentException
     */
    protected nMulticastConfigurationStatus(nMulticastStatus aStatus) throws nAdminIllegalArgumentException
    {
        // Every field is copied here once. The protected setters below are the only way these
        // values change afterwards.
        myBytesSent = aStatus.getBytesSent();
        myMulticastName = aStatus.getMulticastName();
        myResetsSent = aStatus.getResetsSent();
        myRetransmittedPackets = aStatus.getRetransmittedPackets();
        myTotalPacketsSent = aStatus.getTotalPacketsSent();
        myUnAckedPacketQueueSize = aStatus.getUnackedPacketQueueSize();
        // The connected client count is stored as myCurrentCount and is exposed through
        // getCurrentClientCount.
        myCurrentCount = aStatus.getConnectedClients();
        // There is no setter for the resource name, so it keeps the value set at construction.
        myResourceName = aStatus.getResourceName();
    }
    
    /**
     * Number of bytes sent over multicast
     * 
     * @return bytes sent
     */
    public long getBytesSent()
    {
        return myBytesSent;
    }
    
    protected void setBytesSent(long aBytesSent)
    {
        myBytesSent = aBytesSent;
    }

    /**
     * Name of the multicast configuration
     * 
     * @return multicast name
     */
    public String getMulticastName()
    {
        return myMulticastName;
    }

    protected void setMulticastName(String aMulticastName)
    {
        myMulticastName = aMulticastName;
    }

    /**
     * Number of resets sent
     * 
     * @return the number of resets sent
     */
    public long getResetsSent()
    {
        return myResetsSent;
    }

    protected void setResetsSent(long aResetsSent)
    {
        myResetsSent = aResetsSent;
    }

    /**
     * Number of packets retransmitted
     * 
     * @return retransmit count
     */
    public long getRetransmittedPackets()
    {
        return myRetransmittedPackets;
    }
    
    protected void setRetransmittedPackets(long aRetransPackets)
    {
        myRetransmittedPackets = aRetransPackets;
    }
    
    /**
     * Total number of packets sent
     * 
     * @return the number of packets sent
     */
    public long getTotalPacketsSent()
    {
        return myTotalPacketsSent;
    }

    
    protected void setTotalPacketsSent(long aTotalPacketsSent)
    {
        myTotalPacketsSent = aTotalPacketsSent;
    }

    /**
     * Gets the size of the unacknowledged packet queue
     * 
     * @return the unacknowledged packet queue size
     */
    public long getUnAckedPacketQueueSize()
    {
        return myUnAckedPacketQueueSize;
    }

    protected void setUnAckedPacketQueueSize(long aUnAckedPacketQueueSize)
    {
        myUnAckedPacketQueueSize = aUnAckedPacketQueueSize;
    }

    /**
     * The resource this status is related to
     * 
     * @return the resource name
     */
    public String getResourceName(){
        return myResourceName;
    }
    
    /**
     * Number of connected clients
     * 
     * @return the number of clients which are connected
     */
    public int getCurrentClientCount()
    {
        return myCurrentCount;
    }

    protected void setCurrentClientCount(int aCurrentClientCount)
    {
        myCurrentCount = aCurrentClientCount;
    }
}
