/*
 * Represents one realm in the lattice by name, with an online flag and a unique id that comes from
 * an nClusterMember when one is set. Entries sort and match by name, against another entry or
 * against a plain String, so a SortedVector can find them by realm name. writeExternal packs the
 * id and the online flag into one byte, with the id shifted left by one and online in the low bit,
 * and readExternal unpacks that byte.
 */
package com.zalvavio.nirvana.nAdmin;

import com.zalvavio.foundation.collections.SortedObject;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;

import java.io.IOException;

public final class nLatticeEntry implements SortedObject, Cloneable
{
   private String myName;
   private byte UID = 0;
   /**
    * Volatile, so a change made by setOnline or setOffline on one thread is visible to readers on
    * other threads.
    */
   private volatile boolean online;
   private nClusterMember member;
   
   public nLatticeEntry()
   {
      
   }
   /**
    * Construct a new LatticeEntry using the realm name and online status
    * 
    * @param aName
    *           the String name of the realm
    * @param aOnline
    *           boolean indicating whether the realm is online or not
    * @param aMember interface for accessing lattice information. 
    */
   public nLatticeEntry(String aName,boolean aOnline, nClusterMember aMember )
   {
      online = aOnline;
      myName = aName;
      member = aMember;
   }

   /**
    * With a member, the id is recomputed on every call. It is the member's unique realm id when
    * isUIDClusterWide holds, otherwise -1, and any negative result is clamped to 0. Without a
    * member, the stored UID is returned; after readExternal that is -1 when the packed id was 0.
    */
   public byte getUID()
   {
      if ( member != null )
      {
         UID = -1;
         if ( member.isUIDClusterWide() )
         {   
            UID = member.getUniqueRealmId();
         }
         //check here if the UID returned is valid or not aka < 0
         if ( UID < 0 )
         {
            UID = 0;
         }
      }
      return UID;     
   }
    
   public String getName()
   {
      return myName;
   }

   public boolean isOnline()
   {
      return online;
   }

   /**
    * The long-based SortedObject comparisons always return false, so ordering relies only on the
    * Object overloads.
    */
   public boolean lessThan(long o)
   {
      return false;
   }

  public boolean equals(long o)
   {
      return false;
   }

   public boolean lessThan(Object anObjectToCompare)
   {
      return (compare(anObjectToCompare) < 0);
   }
   public boolean isMatch(Object anObjectToCompare)
   {
      return (compare(anObjectToCompare) == 0);
   }
   /**
    * Please use isMatch
    */
   @Deprecated
   public boolean equals(Object anObjectToCompare)
   {
      return isMatch(anObjectToCompare);
   }
   
   /**
    * Hashes the same name that compare uses, so entries that match also share a hash code.
    */
   public int hashCode()
   {
      return (myName==null)?0:myName.hashCode();
   }

   /**
    * Anything that is neither an nLatticeEntry nor a String compares as -1, so it counts as
    * lessThan and never matches. A null myName throws here.
    */
   private int compare(Object o)
   {
      int res = -1;
      if (o instanceof nLatticeEntry)
      {
         nLatticeEntry b = (nLatticeEntry) o;
         res = myName.compareTo(b.getName());
      }
      else if (o instanceof String)
      {
         String sName = (String)o;
         res = myName.compareTo(sName);
      }
      return res;
   }
   public void setOnline()
   {
      online = true;
   }
   public void setOffline()
   {
      online = false;
   }

   public void writeExternal(fEventOutputStream out) throws IOException
   {
      out.writeString(myName);
      // For example, UID 5 while online gives 5<<1 = 10, plus 1 = 11 written.
      byte bTemp = (byte)(getUID()<<1);
      if (online)
      {
         bTemp = (byte)(bTemp+1);
      }
      out.writeByte(bTemp);
   }

   public void readExternal(fEventInputStream in) throws IOException
   {
      myName = in.readString();
      byte bTemp = in.readByte();
      // Reading 11 gives online true, and 11>>1 gives id 5.
      if ((bTemp%2)==0)
      {
         online = false;
      }
      else
      {
         online = true;
      }
      UID =(byte)(bTemp>>1);
      // A packed id of 0 is read back as -1.
      if ( UID == 0 )
         UID = -1;
   }

   /**
    * Object.clone copies fields shallowly, so the clone shares the same nClusterMember reference.
    */
   public nLatticeEntry clone() throws CloneNotSupportedException
   {
      return (nLatticeEntry) super.clone();
   }
}
