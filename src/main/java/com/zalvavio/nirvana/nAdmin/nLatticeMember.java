/*
 * Tracks one cluster member's view of the lattice: the member, its current master, its state, and
 * a sorted list of nLatticeEntry realms with their online flags. For the local member, state comes
 * live from the nClusterEngineStateMonitor and the request id from the nClusterIdFactory; for
 * remote members both come from the stream through readExternal. update merges a freshly read view
 * into this one and reports whether anything changed. setOffline clears the master, stores the
 * offline state and marks every entry offline. Members sort and match by member name, as
 * nLatticeEntry does by realm name.
 */
package com.zalvavio.nirvana.nAdmin;

import com.zalvavio.foundation.base.fExternalable;
import com.zalvavio.foundation.collections.SortedObject;
import com.zalvavio.foundation.collections.SortedVector;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;

import java.io.IOException;

/**
*
* Class representing a single nLatticeMember
*/
public class nLatticeMember implements SortedObject, fExternalable, nClusterIdFactory, Cloneable
{
   /**
    * State value stored by setOffline.
    */
   private final static int sOffLineState = 3;
   private nClusterMember myMember;
   private String myMaster;
   private int myState;
   /**
    * Kept ordered by entry name, so find can look up an entry by a realm-name String.
    */
   private SortedVector myEntries;
   private boolean isOnline;
   private boolean isLocal;
   private nClusterEngineStateMonitor myEngine;
   private nClusterIdFactory myFactory;
   /**
    * Set only by readExternal or setLastClusterRequestId; a local member writes the factory's id
    * instead of this value.
    */
   private long myLastClusterRequestId; 

   public nLatticeMember()
   {
      myEntries = new SortedVector();
      isOnline = false;
      isLocal = false;
   }
   /**
    * A member whose name equals aName, ignoring case, is treated as local and online. With no
    * factory, this object acts as its own factory, and its getClusterRequestId returns 0. aMember
    * must be non-null because its name is read here.
    */
   public nLatticeMember(String aName,nClusterMember aMember,nClusterEngineStateMonitor aEngine,nClusterIdFactory aFactory)
   {
      this();
      myMember = aMember;
      if ( (myMember.getName().equalsIgnoreCase(aName)) )
      {
         isOnline = true;
         isLocal = true;
      }
      myFactory = aFactory;
      if ( myFactory == null )
      {
          myFactory = this;
          if ( isLocal == true )
          {
                  System.out.println("This is a potential issue, since if we are local we should have the server state manager object here");
          }
      }
      myEngine = aEngine;
   }

   /**
    * Copies the member, master and entry references, so the copy shares the same nLatticeEntry
    * objects. State, local and online flags, engine and factory stay at their defaults.
    */
   public nLatticeMember(nLatticeMember aMember)
   {
      this();
      this.myMember = aMember.myMember;
      this.myMaster = aMember.myMaster;
      for ( int i = 0 ; i < aMember.myEntries.size() ; i++ )
      {
          try
          {
              myEntries.add( aMember.myEntries.elementAt(i) );
          }
          catch (Exception ex)
          {}
      }
   }

   /**
    * Unlike the copy constructor, this keeps every field through Object.clone and gives the copy
    * its own SortedVector of cloned entries, so changing an entry's online flag in one does not
    * affect the other. An entry whose clone or add fails is skipped.
    */
   public nLatticeMember clone() throws CloneNotSupportedException
   {
     nLatticeMember clonedObj = (nLatticeMember) super.clone();
     clonedObj.myEntries = new SortedVector();
     for ( int i = 0 ;i < this.myEntries.size() ; i++ )
     {
         nLatticeEntry e = (nLatticeEntry)myEntries.elementAt(i);

         try
         {
            nLatticeEntry newE = e.clone();
            clonedObj.myEntries.add( newE );
         }
         catch (Exception ex)
         {}
     }

     return clonedObj;
   }

   public boolean isLocal()
   {
      return isLocal;
   }
   public long getLastClusterRequestId()
   {
      return myLastClusterRequestId;
   }
   public void setLastClusterRequestId( long aNewID )
   {
      myLastClusterRequestId = aNewID;
   }
   /**
    * A local member reads live state from the engine, so myEngine must be set. A remote member
    * returns the last state read, merged or set by setOffline.
    */
   public int getState()
   {
      if (isLocal)
      {
         return myEngine.getState();
      }
      return myState;
   }
   public void setMaster(String master)
   {
      myMaster = master;
   }
   public String getMaster()
   {
      return myMaster;
   }

   public String getName()
   {
      return myMember.getName();
   }
   public boolean canBeMaster()
   {
     return myMember.canBeMaster();
   }
   public boolean isPrimeSite()
   {
     return myMember.isPrimeSite();
   }
   public String getSiteName()
   {
     return myMember.getSiteName();
   }

   public SortedVector getEntries()
   {
      return myEntries;
   }
   public nLatticeEntry find(String aName)
   {
      return (nLatticeEntry) myEntries.find(aName);
   }
   /**
    * An entry whose name matches this member's name, ignoring case, is forced online before
    * insertion. Failures from the SortedVector add are logged rather than thrown.
    */
   public void add(nLatticeEntry aMember)
   {
      try
      {
         if (aMember.getName().equalsIgnoreCase(myMember.getName()))
         {
            aMember.setOnline();
         }
         myEntries.add(aMember);
      }
      catch (Exception e)
      {
         nConstants.logger.warn(e);
      }
   }

   /**
   * @see com.zalvavio.foundation.collections.SortedObject#lessThan
   */
   public boolean lessThan(long o)
   {
      return false;
   }

   /**
   * @see com.zalvavio.foundation.collections.SortedObject#equals
   */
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
    * Same rule as nLatticeEntry: an object that is neither a member nor a String gives -1. This
    * comparison is case-sensitive, while the constructor and add match names ignoring case.
    */
   private int compare(Object anObjectToCompare)
   {
      int res = -1;
      if (anObjectToCompare instanceof nLatticeMember)
      {
         nLatticeMember b = (nLatticeMember) anObjectToCompare;
         res = myMember.getName().compareTo(b.getName());
      }
      else if (anObjectToCompare instanceof String)
      {
         String sName = (String)anObjectToCompare;
         res = myMember.getName().compareTo(sName);
      }      
      return res;
   }
   
   /**
    * Please use isMatch
    */
   @Deprecated
   public boolean equals(Object anObjectToCompare)
   {
      return isMatch(anObjectToCompare);
   }   
   

   public int hashCode()
   {
      return (myMember==null||myMember.getName()==null)?0:myMember.getName().hashCode();
   }

   /**
    * The field order must match readExternal: member, master flag and value, entries, state, local
    * flag, then request id only when local. myEngine must be non-null here when the member is local.
    */
   public void writeExternal(fEventOutputStream out) throws IOException
   {
      myMember.writeExternal(out);
      out.writeBoolean((myMaster!=null));
      if (myMaster!=null)
      {
         out.writeString(myMaster);
      }
      out.writeInt(myEntries.size());
      for (int i=0;i<myEntries.size();i++)
      {
        ((nLatticeEntry)myEntries.elementAt(i)).writeExternal(out);
      }
      int state = getState();
      out.writeInt(state);
      out.writeBoolean(isLocal);
      if ( isLocal )
      {
         // When this object is its own factory, the value written here is 0.
         out.writeLong( myFactory.getClusterRequestId() );
      }
   }

   public void readExternal(fEventInputStream in) throws IOException
   {
      // Only the member, master, entries, state and request id are set by reading. The entries are
      // appended to the existing list, and this object's own isLocal and isOnline flags stay
      // unchanged.
      myMember = new nClusterMember();
      myMember.readExternal(in);
      if (in.readBoolean())
      {
         myMaster = in.readString();
      }
      else
      {
         myMaster = null;
      }
      int len = in.readInt();
      for (int i=0;i<len;i++)
      {
         nLatticeEntry entry = new nLatticeEntry();
         entry.readExternal(in);
         try
         {
            myEntries.add(entry);
         }
         catch (Exception e)
         {
         }
      }
      myState = in.readInt();
      // The sender's local flag is used only to decide whether a request id follows.
      if ( in.readBoolean() )
      {
           myLastClusterRequestId = in.readLong();
      }
      else
      {
           myLastClusterRequestId = 0;
      }
   }

   public void setOnline()
   {
      isOnline = true;
   }
   public void setOffline()
   {
      isOnline = false;
      myMaster = null;
      myState = sOffLineState;
      for (int i=0;i<myEntries.size();i++)
      {
         ((nLatticeEntry)myEntries.elementAt(i)).setOffline();
      }
   }
   public boolean isOnline()
   {
      return isOnline;
   }

   public int getNoOnline()
   {
      int count = 0;
      for (int i = 0;i<myEntries.size();i++)
      {
         if (((nLatticeEntry)myEntries.elementAt(i)).isOnline())
         {
            count++;
         }
      }
      return count;
   }

   /**
    * The online flag, master and state are copied from updateInfo wherever they differ. When the
    * entry counts differ, the list is replaced with updateInfo's entry objects, which are shared
    * rather than copied. When the counts match, entries are paired by position and only their
    * online flags are copied; names are not compared.
    */
   public boolean update(nLatticeMember updateInfo)
   {
      boolean someChange = false;

      if (isOnline != updateInfo.isOnline)
      {
         someChange = true;
         isOnline = updateInfo.isOnline;
      }

      if ((myMaster==null) && (updateInfo.myMaster!=null))
      {
         someChange = true;
         myMaster = updateInfo.myMaster;
      }
      else if (myMaster!=null)
      {
         if (updateInfo.myMaster==null)
         {
            myMaster = null;
            someChange = true;
         }
         else if (!myMaster.equals(updateInfo.myMaster))
         {
            someChange = true;
            myMaster = updateInfo.myMaster;
         }
      }

      if ( myState != updateInfo.myState )
      {
         someChange = true;
         myState = updateInfo.myState;
      }
      if (myEntries.size()!=updateInfo.myEntries.size())
      {
         someChange = true;
         myEntries.removeAllElements();
         for (int i=0;i<updateInfo.myEntries.size();i++)
         {
            try
            {
               myEntries.add(updateInfo.myEntries.elementAt(i));
            }
            catch (Exception e)
            {
            
            }
         }
      }
      else
      {
         for (int i=0;i<updateInfo.myEntries.size();i++)
         {
            nLatticeEntry localEntry = (nLatticeEntry)myEntries.elementAt(i);
            nLatticeEntry updateEntry = (nLatticeEntry)updateInfo.myEntries.elementAt(i);

            // True when the two entries at the same position disagree on their online flag.
            boolean bla = (localEntry.isOnline()!=updateEntry.isOnline());
            if (bla)
            {
               someChange = true;
               if (updateEntry.isOnline())
               {
                  localEntry.setOnline();
               }
               else
               {
                  localEntry.setOffline();
               }
            }
         }
      }
      return someChange;
   }



    /**
     * Returns the cluster request id of this member, which is always 0
     */
    public long getClusterRequestId()
    {
         return 0;
    }
    public nClusterMember getMember()
    {
        return myMember;
    }
}
