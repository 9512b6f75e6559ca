/*
 * Extends nInterfaceStatus with multicast figures stored in the inherited myData map under short
 * byte-array keys. The first constructor copies counters from an fMulticastServer and stamps a
 * marker key with 1. The second wraps existing status data and accepts it only when that marker is
 * 1, so status built by the first constructor can be recovered from a generic nInterfaceStatus.
 * Each getter reads its value back under the same key used to store it.
 */
package com.zalvavio.nirvana.nAdmin;

import com.zalvavio.foundation.drivers.multicast.server.fMulticastServer;
import com.zalvavio.nirvana.base.nException;

public class nMulticastStatus extends nInterfaceStatus
{
   /**
    * Marker key checked by the second constructor.
    */
   private static final byte[] sMulticastCheck = "multicast".getBytes();
   public nMulticastStatus(String aChannel,int anInterval,long aStart,long anEnd,fMulticastServer aData)
   {
      super(aChannel, anInterval,aStart,anEnd, null);

      myData.put(sMulticastCheck, 1);
      // With null aData, only the marker is stored.
      if (aData != null)
      {
        myData.put(sBytesSent, aData.getBytesSent());
        myData.put(sMulName, aData.getName());
        myData.put(sResetsSent, aData.getResetsSent());
        myData.put(sRetransmittedPackets, aData.getRetransmittedPackets());
        myData.put(sTotalPacketsSent, aData.getTotalDatagramsSent());
        myData.put(sUnackedEventQueue, aData.getUnAckedEventSize());
        myData.put(sCurrentConnections, aData.getSize());
        myData.put(sResourceName, aData.getResourceName());
      }
   }

   /**
    * The other status's map is shared, not copied, so later changes through either object are seen
    * by both. A missing marker raises nException.
    */
   public nMulticastStatus(nInterfaceStatus aStatus) throws nException
   {
      if (aStatus.myData.getInt(sMulticastCheck)==1)
      {
         myData = aStatus.myData;
      }
      else
      {
         throw new nException("Not nMulticastStatus data");
      }
   }

   /**
    * Static key fields are set when the class loads, before either constructor runs, so placing
    * them below the constructors is harmless.
    */
   private static final byte[] sBytesSent = "f".getBytes();
   public long getBytesSent()
   {
      return myData.getLong(sBytesSent);
   }

   private static final byte[] sMulName = "g".getBytes();
   public String getMulticastName()
   {
      return myData.getString(sMulName);
   }

   private static final byte[] sUnackedEventQueue = "h".getBytes();
   private static final byte[] sResetsSent = "i".getBytes();
   /**
    * Read as an int and widened to long.
    */
   public long getResetsSent()
   {
      return myData.getInt(sResetsSent);
   }

   private static final byte[] sRetransmittedPackets = "j".getBytes();
   public long getRetransmittedPackets()
   {
      return myData.getLong(sRetransmittedPackets);
   }

   private static final byte[] sTotalPacketsSent = "k".getBytes();
   public long getTotalPacketsSent()
   {
      return myData.getLong(sTotalPacketsSent);
   }
   
   /**
    * Reads the value stored from getUnAckedEventSize under the "h" key.
    */
   public long getUnackedPacketQueueSize()
   {
      return myData.getLong(sUnackedEventQueue);
   }
   
   private static final byte[] sCurrentConnections = "l".getBytes();
   public int getConnectedClients()
   {
      return myData.getInt(sCurrentConnections);
   }
   
   private static final byte[] sResourceName = "m".getBytes();
   public String getResourceName()
   {
       return myData.getString(sResourceName); 
   }   
}
