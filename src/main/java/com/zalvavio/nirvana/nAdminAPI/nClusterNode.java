package com.zalvavio.nirvana.nAdminAPI;

import com.zalvavio.foundation.collections.SortedVector;
import com.zalvavio.foundation.drivers.fConnectionDetails;
import com.zalvavio.nirvana.base.nRuntime;
import com.zalvavio.nirvana.client.nBaseClientException;
import com.zalvavio.nirvana.client.nChannel;
import com.zalvavio.nirvana.client.nChannelAlreadyExistsException;
import com.zalvavio.nirvana.client.nChannelAttributes;
import com.zalvavio.nirvana.client.nChannelNotFoundException;
import com.zalvavio.nirvana.client.nEventProperties;
import com.zalvavio.nirvana.client.nIllegalArgumentException;
import com.zalvavio.nirvana.client.nIllegalChannelMode;
import com.zalvavio.nirvana.client.nJoinInformation;
import com.zalvavio.nirvana.client.nNameSpaceConflictException;
import com.zalvavio.nirvana.client.nRealm;
import com.zalvavio.nirvana.client.nRealmAlreadyBoundException;
import com.zalvavio.nirvana.client.nRealmInUseException;
import com.zalvavio.nirvana.client.nRealmNotFoundException;
import com.zalvavio.nirvana.client.nRealmUnreachableException;
import com.zalvavio.nirvana.client.nRequestTimedOutException;
import com.zalvavio.nirvana.client.nSecurityException;
import com.zalvavio.nirvana.client.nSession;
import com.zalvavio.nirvana.client.nSessionAttributes;
import com.zalvavio.nirvana.client.nSessionNotConnectedException;
import com.zalvavio.nirvana.client.nSessionPausedException;
import com.zalvavio.nirvana.client.nUnexpectedResponseException;
import com.zalvavio.nirvana.client.nUnknownRemoteRealmException;
import com.zalvavio.nirvana.nAdmin.events.nClusterRequest;
import com.zalvavio.nirvana.nAdmin.nAdminSession;
import com.zalvavio.nirvana.nAdmin.nLatticeMember;
import com.zalvavio.nirvana.nAdmin.nSecureChannel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Class representing a cluster of realms
 */
public final class nClusterNode extends nContainer implements nPkgCloseListener
{
   // Class wide indexing of registered clusters
   private static final SortedVector myClusters = new SortedVector();

   // Listeners
   private final List myListeners = Collections.synchronizedList(new ArrayList());
   private final List myClusterConnectionListeners = Collections.synchronizedList(new ArrayList());
   private ConnectionListener myConListener;

   // Realms within this cluster and the associated state
   private Vector<nClusterStatus> myStatus = new Vector();

   // A handy reference to the master member
   private nRealmNode myMaster;

   // Remote clusters this cluster has a relationship with
   private Vector<nClusterNode> myRemoteClusters = new Vector(); 
   
   private nLogListener myLogListener = null;
   private boolean isDestroyed = false;
   
   protected final SortedVector mySites = new SortedVector();

   private boolean isClosed = false;
   
   /**
    * Remove myMaster if this realm connection is lost
    * @see com.zalvavio.nirvana.nAdminAPI.nPkgCloseListener#closed(com.zalvavio.nirvana.nAdminAPI.nRealmNode)
    */
   public void closed(nRealmNode aRealm)
   {
      // The master is cleared only if the closed realm is the current master.
      if (aRealm.equals(myMaster))
      {
         myMaster = null;
      }
   }
   
   /**
    * Gets a vector of all clusters known to this client
    * @return
    */
   public static Vector getKnownClusters()
   {
      // This returns a snapshot copy, so later registrations do not change the returned vector.
      Vector v = new Vector();
      for (int i = 0; i < myClusters.size(); i++)
      {
         v.addElement(((nPkgClusterIndex) myClusters.elementAt(i)).myNode);
      }
      return v;
   }
   
   /**
    * Gets a set of remote clusters known to the master realm of this cluster
    * @return
    */
   public Set<nClusterNode> getKnownRemoteClusters() throws nRealmUnreachableException
   {
	   nRealmNode master = this.getMaster();
	   if (master == null){
		   throw new nRealmUnreachableException();
	   }
       Vector<nRealmNode> rLists = master.getRealmList();
       Set<nClusterNode> remoteClusters = new HashSet();

       // The master's realm list is used as the source, skipping realms with no cluster and realms
       // in this cluster.
       for (nRealmNode n : rLists){
    	   if (n.getCluster() == null){
    		   continue;
    	   }
    	   if (n.getCluster() == this){
    		   continue;
    	   }
    	   remoteClusters.add(n.getCluster());
       }
      return remoteClusters;
   }
   
   /**
    * Gets the number of sites in the cluster (Returns 0 if cluster sites are 
    * not enabled)  
    * @return
    */
   public int getNoOfSites()
   {
	  // When cluster sites are disabled, this returns 0 even if sites are held.
	  if (nRuntime.sEnableClusterSites)
	  {
		  return mySites.size();  
	  }
	  return 0;
   }
   
   
   /**
    * Returns an instance of nClusterNode from the client side representation
    * of a cluster by name
    * @param aName name of cluster to lookup
    * @return nClusterNode instance of the cluster
    */
   public static nClusterNode find(String aName)
   {
      nPkgClusterIndex lIdx = (nPkgClusterIndex) myClusters.find(aName);
      if (lIdx != null)
      {
         return lIdx.myNode;
      }
      return null;
   }

   /**
    * Creates a named cluster from supplied members  defaults to withholding deletion of all transient store members.
    * @param aName name to target the cluster as
    * @param members array of member configuration objects
    * @throws nSessionNotConnectedException if the configuration is not connected
    * @throws nSecurityException one of the member supplied is not authorized for admin
    * @throws nIllegalArgumentException an incorrect (invalid) name or incorrect sized members array was supplied
    * @throws nSessionPausedException the session with the remote realm has paused the session
    * @throws nUnexpectedResponseException an unexpected response received from netDirect
    * @throws nNameSpaceConflictException a local stores names already exist in the cluster
    * @throws nRealmNotFoundException none of the supplied configurations has a local session
    */
   public static nClusterNode create(String aName, nClusterMemberConfiguration[] members) throws nSessionNotConnectedException, nSecurityException, nRequestTimedOutException, nIllegalArgumentException, nSessionPausedException, nUnexpectedResponseException, nRealmUnreachableException, nNameSpaceConflictException, nRealmNotFoundException
   {
      return create(aName, members, false);
   }
   
   /**
    * Creates a named cluster from supplied members  defaults to withholding deletion of all transient store members.
    * @param aName name to target the cluster as
    * @param members array of member configuration objects
    * @param migrate indicates if any transient stores in any member should be auto migrated
    * @throws nSessionNotConnectedException if the configuration is not connected
    * @throws nSecurityException one of the member supplied is not authorized for admin
    * @throws nIllegalArgumentException an incorrect (invalid) name or incorrect sized members array was supplied
    * @throws nSessionPausedException the session with the remote realm has paused the session
    * @throws nUnexpectedResponseException an unexpected response received from netDirect
    * @throws nNameSpaceConflictException a local stores names already exist in the cluster
    * @throws nRealmNotFoundException none of the supplied configurations has a local session
    */
   public static nClusterNode create(String aName, nClusterMemberConfiguration[] members, boolean migrate) throws nSessionNotConnectedException, nSecurityException, nRequestTimedOutException, nIllegalArgumentException, nSessionPausedException, nUnexpectedResponseException, nRealmUnreachableException, nNameSpaceConflictException, nRealmNotFoundException
   {
      return create(aName, members, migrate, null);
   }

   /**
    * Creates a named cluster from supplied members
    * @param aName name to target the cluster as
    * @param members array of member configuration objects
    * @param migrate indicates if any transient stores in any member should be auto migrated
    * @param rollStatus obj to store the node status when forming cluster, provide reference to rollback if required
    * @throws nSessionNotConnectedException thrown if any of the members supplied is not connected
    * @throws nSecurityException one of the member supplied is not authorized for admin
    * @throws nIllegalArgumentException an incorrect (invalid) name or incorrect sized members array was supplied
    * @throws nSessionPausedException the session with the remote realm has paused the session
    * @throws nUnexpectedResponseException an unexpected response received from netDirect
    * @throws nNameSpaceConflictException a local stores names already exist in the cluster
    * @throws nRealmNotFoundException none of the supplied configurations has a local session
    */
   public static nClusterNode create(String aName, nClusterMemberConfiguration[] members, boolean migrate, nClusterConversionStatus rollStatus) throws nSessionNotConnectedException, nSecurityException, nRequestTimedOutException, nIllegalArgumentException, nSessionPausedException, nUnexpectedResponseException, nRealmUnreachableException, nNameSpaceConflictException, nRealmNotFoundException
   {
	   return create(aName, members, migrate, TransientStoreAction.FAIL, rollStatus);
   }
   /**
    * Creates a named cluster from supplied members
    * @param aName name to target the cluster as
    * @param members array of member configuration objects
    * @param migrate indicates if any transient stores in any member should be auto migrated
    * @param transientAction determines the action to take when encountering a transient store
    * @param rollStatus obj to store the node status when forming cluster, provide reference to rollback if required
    * @throws nSessionNotConnectedException thrown if any of the members supplied is not connected
    * @throws nSecurityException one of the member supplied is not authorized for admin
    * @throws nIllegalArgumentException an incorrect (invalid) name or incorrect sized members array was supplied
    * @throws nSessionPausedException the session with the remote realm has paused the session
    * @throws nUnexpectedResponseException an unexpected response received from netDirect
    * @throws nNameSpaceConflictException a local stores names already exist in the cluster
    * @throws nRealmNotFoundException none of the supplied configurations has a local session
    */
   public static nClusterNode create(String aName, nClusterMemberConfiguration[] members, boolean migrate, TransientStoreAction transientAction, nClusterConversionStatus rollStatus) throws nSessionNotConnectedException, nSecurityException, nRequestTimedOutException, nIllegalArgumentException, nSessionPausedException, nUnexpectedResponseException, nRealmUnreachableException, nNameSpaceConflictException, nRealmNotFoundException
   {
      // An empty members array is rejected. A single member passes this check.
      if (members.length < 1)
      {
         throw new nIllegalArgumentException("A cluster can only be formed with more than one realm");
      }

      if ((aName == null) || (aName.length() <= 0))
      {
         throw new nIllegalArgumentException("A cluster name must be supplied.");
      }
      
      //check if zoned
      for(nClusterMemberConfiguration conf:members){  
         nRealmNode localRealmNode = (nRealmNode) conf.getNode();
         nZone zone = localRealmNode.getZoneManager().getZone();
         if(zone != null){
            throw new nIllegalArgumentException("Can not form cluster as realm "+ localRealmNode.getName() +" is part of zone "+ zone.getName() +". Remove the realm from zone before forming the cluster.");
         }
      }

      // Check that all sessions are alive
      for (int i = 0; i < members.length; i++)
      {
         // Each member gets about 11 one-second waits to connect, since the count must exceed 10,
         // before nSessionNotConnectedException is thrown. An interrupt cuts one wait short but
         // still counts.
         int count = 0;
         while (!members[i].getNode().isConnected())
         {
            try
            {
               Thread.sleep(1000);
            } catch (InterruptedException ex)
            {
            }
            count++;

            if (count > 10)
            {
               throw new nSessionNotConnectedException("Unable to establish a connection to " + members[i].getNode().getName());
            }
         }

         // Realm names must be unique among the members. Each member is compared with every other
         // one, so any repeated name is rejected.
         for (int j = 0; j < members.length; j++)
         {
            if (i != j)
            {
               if (members[i].getNode().getName().equals(members[j].getNode().getName()))
               {
                  throw new nIllegalArgumentException("Can not add the same realm more than once to a cluster : " + members[i].getNode().getName());
               }
            }
         }
      }

      ArrayList<nClusterMemberConfiguration> conflicts = new ArrayList<nClusterMemberConfiguration>();
      for (nClusterMemberConfiguration lMember : members)
      {
         // Any member that already belongs to a cluster is rejected. The message depends on
         // whether that cluster has the requested name, compared ignoring case.
         if (lMember.getNode().getCluster() != null)
         {
            if(!lMember.getNode().getCluster().getName().equalsIgnoreCase(aName)){
               throw new nIllegalArgumentException("Cluster Already defined as " + lMember.getNode().getCluster().getName() +" not " +aName);
            }
            else{
               throw new nIllegalArgumentException("Cluster Already defined as " + aName +", can not create a cluster on an existing cluster");
            }
         }
         // Unauthorised members are all collected first, so the exception lists every one of them,
         // separated by spaces.
         if (!lMember.getNode().isAuthorised())
         {
            conflicts.add(lMember);
         }
      }
      if (conflicts.size() != 0)
      {
         StringBuilder lList = new StringBuilder("");
         for (nClusterMemberConfiguration lMember : conflicts)
         {
            lList.append(lMember.getNode().getName()).append(" ");
         }
         throw new nSecurityException("unauthorised for admin functions on the following realms : " + lList.toString());
      }

      for (nClusterMemberConfiguration lMember:members)
      {
         if(lMember.getNode().getCluster() != null && lMember.getNode().getCluster().getName().equalsIgnoreCase(aName)){
            conflicts.add(lMember);
         }
      }
      if(conflicts.size() == members.length){
         throw new nSecurityException("All realms are already part of the cluster");
      }
      
      // Every member needs at least one interface that allows inter-realm traffic. Otherwise the
      // realms cannot be exposed to each other below.
      for (nClusterMemberConfiguration lMember : members)
      {
         Vector interfaces = lMember.getNode().getInterfaceManager().getInterfaces();
         boolean hasInterRealmEnabled = false;

         for (int j = 0; j < interfaces.size(); j++)
         {
            nInterfaceStatus lStatus = (nInterfaceStatus) interfaces.elementAt(j);
            if (lStatus.getInterface().isInterRealmAllow())
            {
               hasInterRealmEnabled = true;
               break;
            }
         }
         if (!hasInterRealmEnabled)
         {
            conflicts.add(lMember);
         }
      }
      if (conflicts.size() != 0)
      {
         StringBuilder lList = new StringBuilder();
         for (Iterator iter = conflicts.iterator(); iter.hasNext();)
         {
            nClusterMemberConfiguration element = (nClusterMemberConfiguration) iter.next();
            if (element instanceof nClusterMemberConfiguration)
            {
               lList.append(element.getNode().getName());
            }
            else
            {
               lList.append(element.getNode().getName()).append(" ");
            }
         }
         throw new nIllegalArgumentException("The following realms have no inter realm enabled interfaces : " + lList);
      }
      
      // If we have a migration to cluster wide queues we need to remove all
      // local queues present both on the new master and on any anticipated
      // slaves as these will fail to create the cluster queues at the join
      // point.

      nClusterMemberConfiguration masterCandidate = null;
      if (migrate)
      {
         // At most one member may already hold stores when migrating. That member becomes
         // masterCandidate. If no member holds stores, masterCandidate stays null and the normal
         // master ordering applies.
         ArrayList conflictingRealms = new ArrayList();
         for (nClusterMemberConfiguration lMember : members)
         {
            if (lMember.getNode().getSession().getChannels().length > 0)
            {
               conflictingRealms.add(lMember);
               masterCandidate = lMember;
            }
         }

         if (conflictingRealms.size() > 1)
         {
            StringBuilder lList = new StringBuilder();
            for (Iterator iter = conflictingRealms.iterator(); iter.hasNext();)
            {
               nClusterMemberConfiguration element = (nClusterMemberConfiguration) iter.next();
               lList.append("Realm " + element.getNode().getName() + " already has stores configured, can not be used\n");
            }
            throw new nIllegalArgumentException("More than one realm has local stores present, can not migrate into a cluster : " + lList);
         }
         else
         {
            if (masterCandidate != null)
            {
               nSession masterCandidateSession = masterCandidate.getNode().getSession();
               nChannelAttributes[] candidatePreExisting = masterCandidateSession.getChannels();
               for (nChannelAttributes attrs : candidatePreExisting)
               {
                  // Transient stores on the candidate are handled by transientAction. FAIL aborts
                  // on the first one found, LOCAL leaves it alone, and MIGRATE recreates it as
                  // MIXED type under the same attributes.
                  if(attrs.getType() == nChannelAttributes.TRANSIENT_TYPE)
                  {
                     switch(transientAction)
                     {
                        case FAIL:
                           throw new nIllegalArgumentException("Found a transient local store when forming a cluster: " + attrs.getName());
                        case LOCAL:
                           break;
                        case MIGRATE:
                           try
                           {
                              // 100 marks a channel, anything else is a queue
                              if(attrs.getChannelMode() == 100)
                              {
                                 // The store is deleted before it is recreated because the new
                                 // store reuses the same name. The reverse order would hit an
                                 // already-exists failure.
                                 masterCandidateSession.deleteChannel(attrs);
                                 attrs.setType(nChannelAttributes.MIXED_TYPE);
                                 masterCandidateSession.createChannel(attrs);
                              }
                              else
                              {
                                 masterCandidateSession.deleteQueue(attrs);
                                 attrs.setType(nChannelAttributes.MIXED_TYPE);
                                 masterCandidateSession.createQueue(attrs);
                              }
                           }
                           catch (nUnknownRemoteRealmException | nChannelNotFoundException | nChannelAlreadyExistsException e)
                           {
                              throw new nUnexpectedResponseException("Unable to migrate to MIXED a transient store: " + attrs.getName(), e);
                           }
                           break;
                        default:
                           throw new nIllegalArgumentException("Unknown transient store action!");
                     }
                  }
               }
            }
         }
      }
      // Now do the protocol stuff that exposes the realms to each other
      try
      {
         for (int i = 0; i < members.length; i++)
         {
            nRealm lRealm = members[i].getNode().getRealm();
            Vector connections = members[i].getNode().mySession.getRealmStats(lRealm.getName()).getConnections();
            String[] values = new String[connections.size()];
            int count = 0;
            // Interfaces that allow inter-realm traffic are listed first and tagged "?inter=true",
            // and the remaining ones follow. The array ends up fully filled, because the two
            // passes together cover every connection.
            for (int j=0;j<connections.size();j++)
            {
               fConnectionDetails details = (fConnectionDetails)connections.elementAt(j);
               if (details.getAllowForInterRealm())
               {
                  values[count] = details.toString()+"?inter=true";
                  count++;
               }
            }
            for (int j=0;j<connections.size();j++)
            {
               fConnectionDetails details = (fConnectionDetails)connections.elementAt(j);
               if (!details.getAllowForInterRealm())
               {
                  values[count] = details.toString();
                  count++;
               }
            }    
            nRealm tmpRealm = new nRealm(lRealm.getName(), values);
            
            for (int j = 0; j < members.length; j++)
            {
               if (j != i)
               {
                  try
                  {
                     // Each member's realm, with these protocol strings, is bound on every other
                     // member. A realm that is already bound is left as it is.
                     members[j].getNode().mySession.addRealm(tmpRealm, members[i].getNode().mySession);
                  } catch (nRealmAlreadyBoundException ex)
                  {
                     // all ready exposed
                  }
               }
            }
         }
      } catch (nBaseClientException ex)
      {
         throw new nUnexpectedResponseException(ex.getMessage());
      }

      // Sort members into canBeMaster first, then by order
      nClusterMemberConfiguration[] tmpMembers = new nClusterMemberConfiguration[members.length];
      int idx = 0;
      // Members able to be master are placed first, keeping their input order, and the others
      // follow. tmpMembers[0] is the realm the cluster is created on and that every other member
      // joins through.
      for (nClusterMemberConfiguration lMem : members)
      {
         if (lMem.canBeMaster())
         {
            tmpMembers[idx] = lMem;
            idx++;
         }
      }
      for (nClusterMemberConfiguration lMem : members)
      {
         if (!lMem.canBeMaster())
         {
            tmpMembers[idx] = lMem;
            idx++;
         }
      }
      
      // When migrating, the only realm that holds stores must become the cluster's first member so
      // that its stores seed the cluster. It swaps places with whoever the canBeMaster ordering
      // put first. For example, [A, B, C] with candidate C becomes [C, B, A].
      if (masterCandidate != null && tmpMembers[0] != masterCandidate)
      {
         nClusterMemberConfiguration lActingMaster = tmpMembers[0];
         tmpMembers[0] = masterCandidate;
         for (int i = 1; i < tmpMembers.length; i++)
         {
            if (tmpMembers[i] == masterCandidate)
            {
               tmpMembers[i] = lActingMaster;
               break;
            }
         }
      }
      
      
      // At some point in the exposure of the all cluster realms to each other
      // the CREATE or JOIN requests are fired at the remote realms.
      synchronized (myClusters)
      {
         // Build and register the client side cluster node
         nClusterNode lCluster = new nClusterNode();
         lCluster.myName = aName;
         try
         {
            // The client-side node is registered before the server requests are sent, so that
            // requests arriving during creation can find it by name through registerCluster.
            myClusters.add(new nPkgClusterIndex(lCluster));
         } catch (Exception ex)
         {
         }


         try
         {
             // Only the first member creates the cluster. Every later member is added on the first
             // member and then joins through it.
             if (tmpMembers[0].getNode().getCluster() == null)
             {
                ((nAdminSession)tmpMembers[0].getNode().getSession()).createCluster(aName, migrate, rollStatus);
                try
                {
                   tmpMembers[0].getNode().setCluster(lCluster);
                   lCluster.addNode(tmpMembers[0].getNode());
                   tmpMembers[0].getNode().myClusterCfg = tmpMembers[0];
                } catch (nBaseAdminException e)
                {
                }
             }

             // Do the add and joins directly 
             for (int i = 1; i < tmpMembers.length; i++)
             {
                ((nAdminSession)tmpMembers[0].getNode().getSession()).addToCluster(tmpMembers[i].getNode().getRealm(), tmpMembers[i].canBeMaster());
                ((nAdminSession)tmpMembers[i].getNode().getSession()).joinCluster(aName, tmpMembers[0].getNode().getRealm(), tmpMembers[i].canBeMaster());
                tmpMembers[i].getNode().setCluster(lCluster);
                lCluster.addNode(tmpMembers[i].getNode());
                tmpMembers[i].getNode().myClusterCfg = tmpMembers[i];

                // Now that we have the join in place we need to step through all the members 
                // from zero to the current index and ensure they are known to each other
                for (int j = 1; j < i; j++)
                {
                   ((nAdminSession)tmpMembers[j].getNode().getSession()).addToCluster(tmpMembers[i].getNode().getRealm(), tmpMembers[i].canBeMaster());
                   ((nAdminSession)tmpMembers[i].getNode().getSession()).addToCluster(tmpMembers[j].getNode().getRealm(), tmpMembers[j].canBeMaster());
                }
             }
         } 
         catch (Exception e)
         {
            try
            {
               // The rollback deletes the cluster on every member, including member 0, and clears
               // their cluster reference.
               for (int i = 0; i < tmpMembers.length; i++)
               {
                  ((nAdminSession)tmpMembers[i].getNode().getSession()).deleteCluster(null, true);
                  tmpMembers[i].getNode().setCluster(null);
               }
               myClusters.remove(lCluster.getName());
            } catch (nBaseClientException ex)
            {
            }
            // The original exception is rethrown when it is one of the types this method declares.
            // Any other failure is reported as nIllegalArgumentException.
            if (e instanceof nSessionNotConnectedException)
            {
               throw (nSessionNotConnectedException) e;
            }
            if (e instanceof nSecurityException)
            {
               throw (nSecurityException) e;
            }
            if (e instanceof nRequestTimedOutException)
            {
               throw (nRequestTimedOutException) e;
            }
            if (e instanceof nIllegalArgumentException)
            {
               throw (nIllegalArgumentException) e;
            }
            if (e instanceof nSessionPausedException)
            {
               throw (nSessionPausedException) e;
            }
            if (e instanceof nUnexpectedResponseException)
            {
               throw (nUnexpectedResponseException) e;
            }
            if (e instanceof nRealmUnreachableException)
            {
               throw (nRealmUnreachableException) e;
            }
            if (e instanceof nNameSpaceConflictException)
            {
               throw (nNameSpaceConflictException) e;
            }
            if (e instanceof nRealmNotFoundException)
            {
               throw (nRealmNotFoundException) e;
            }
            throw new nIllegalArgumentException("Unable to construct session");
         }
      }
      
      // The cluster is returned by looking up its name in the registry. If registration or the
      // rollback removed it, this gives null.
      return nClusterNode.find(aName);
   }

   /**
    * Gets the base server cluster connected to the supplied attributes
    * @param sAttrs
    * @return
    * @throws nBaseAdminException
    */
   public static nClusterNode getInstance(String sAttrs) throws nBaseAdminException, nIllegalArgumentException
   {
      return getInstance(new nSessionAttributes(sAttrs));
   }

   /**
    * Gets the cluster of the specified realm
    * @param sAttrs
    * @param aRealm
    * @return
    * @throws nBaseAdminException
    */
   public static nClusterNode getInstance(nSessionAttributes sAttrs, String aRealm) throws nBaseAdminException
   {
      return new nRealmNode(sAttrs, aRealm).getCluster();
   }

   /**
    * Gets the base server cluster connected to the supplied attributes
    * @param sAttrs
    * @return
    * @throws nBaseAdminException
    */
   public static nClusterNode getInstance(nSessionAttributes sAttrs) throws nBaseAdminException
   {
      return new nRealmNode(sAttrs).getCluster();
   }

   /**
    * Closes all remote connections
    */
   public void close()
   {
      // Remote sessions are closed before the lock is taken. The shared static realm lists are
      // cleared as well, which affects every cluster in this client.
      closeRemoteSessions(getNodes());

      synchronized (this)
      {
         isClosed = true;
         myNodes.removeAllElements();
         myStatus.removeAllElements();
         myClusters.remove(getName());
         this.myMaster = null;
         nRealmNode.myRealmLists.removeAllElements();
         nRealmNode.myRealmString.removeAllElements();
         notifyAll();
      }
   }

   /**
    * Adds a member to the cluster
    * @param member
    * @throws nIllegalArgumentException
    * @throws nSessionNotConnectedException
    * @throws nRequestTimedOutException
    */
   public void addMember(nClusterMemberConfiguration member) throws nSessionNotConnectedException, nRequestTimedOutException, nSecurityException, nBaseClientException, nDuplicateChannelNameException
   {
      // Check that the cluster the node belongs to is authorised
      if (member.getNode().isConnected() && member.getNode().isAuthorised())
      {
         nRealmNode lMaster = this.myMaster;
         // When no master is known and the cluster has only one node, that node is used as the
         // master.
         if (this.myMaster == null)
         {
            if (getSize() == 1)
            {
               lMaster = (nRealmNode) myNodes.elementAt(0);
            }
         }

         // If there is no connected master, this method does nothing and does not throw.
         if ((lMaster != null) && (lMaster.isConnected()))
         {
            nRealmNode lRealmNode = (nRealmNode) member.getNode();
            nZone zoneToJoin = lRealmNode.getZoneManager().getZone();
            nZone zoneOfMaster = lMaster.getZoneManager().getZone();
            //check if the new node is zoned and master is on different zone
            if(zoneToJoin != null && !zoneToJoin.equals(zoneOfMaster)){
               throw new nIllegalArgumentException("Can not add realm " + lRealmNode.getName() +" to cluster as they are not in the same zone.");
            }
            //Check if local updater names match with cluster updater names
            nChannelAttributes[] newNodeAttrs = lRealmNode.mySession.getChannels();
            for (nChannelAttributes newAttr : newNodeAttrs)
            {
               // Store names are compared only by their last path segment, ignoring case. For
               // example, "/a/orders" conflicts with "Orders" on the master.
               String newStoreName = newAttr.getName().substring(newAttr.getName().lastIndexOf("/")+1);
               for (nChannelAttributes matchAttr : lMaster.mySession.getChannels())
               {
                  if (newStoreName.equalsIgnoreCase(matchAttr.getName().substring(matchAttr.getName().lastIndexOf("/")+1)))
                  {
                     throw new nDuplicateChannelNameException("Cannot add realm " + lRealmNode.getName() + " to cluster as local store names match cluster store names");
                  }
               }
            }
            nRealm lRealm = member.getNode().getRealm();
            for (int i = 0; i < myNodes.size(); i++)
            {
               nRealm aRealm = new nRealm(lRealm.getName(), lRealm.getProtocols());
               nRealmNode lRealmNodes = (nRealmNode) myNodes.elementAt(i);
               // Every existing node and the new member are bound to each other in both
               // directions, skipping the node with the same name. Bindings that already exist are
               // ignored.
               if (!lRealmNodes.getName().equalsIgnoreCase(aRealm.getName()))
               {
                  try
                  {
                     lRealmNodes.mySession.addRealm(aRealm, member.getNode().mySession);
                  } catch (nRealmAlreadyBoundException ex)
                  {
                     // all ready exposed
                  }
                  try
                  {
                     member.getNode().mySession.addRealm(lRealmNodes.getRealm(), lRealmNodes.mySession);
                  } catch (nRealmAlreadyBoundException ex)
                  {
                     // all ready exposed
                  }
               }
            }

            // Join calls
            ((nAdminSession)lMaster.getSession()).addToCluster(member.getNode().getRealm(), member.canBeMaster());
            ((nAdminSession)member.getNode().getSession()).joinCluster(getName(), lMaster.getRealm(), member.canBeMaster());
         }
      } else
      {
         throw new nSecurityException("Unable to connect to remote realm to add to existing cluster");
      }

   }

   /**
    * Determines if aNode is part of this cluster
    * @param aNode
    * @return
    * @throws nBaseClientException
    */
   public boolean hasMember(nRealmNode aNode) throws nSecurityException, nBaseClientException
   {
      if (aNode.isConnected() && aNode.isAuthorised())
      {
         return myNodes.indexOf(aNode) != -1;
      } else
      {
         throw new nSecurityException("Unable to connect to remote realm to add to existing cluster");
      }
   }

   /**
    * Determines if a realm with the name of aName is a member of this cluster
    * @param aName Name of realm to find
    * @return
    */
   public boolean hasMember(String aName) throws nBaseClientException
   {
      return myNodes.find(aName) != null;
   }

   public boolean canBeMaster(nRealmNode aMember) throws nBaseClientException
   {
      if (!aMember.isConnected())
      {
         throw new nSessionNotConnectedException("Not connected to remote realm");
      }
      if (!aMember.isAuthorised())
      {
         throw new nSecurityException("Not authorized to perform this check");
      }
      return (myNodes.indexOf(aMember) != -1) && aMember.myClusterCfg != null && aMember.myClusterCfg.canBeMaster();
   }

   /**
    * Deletes the specified member from the cluster
    * @param member
    * @throws nSessionNotConnectedException
    * @throws nBaseClientException
    * @throws nSecurityException
    */
   public void deleteMember(nRealmNode member) throws nBaseClientException, nSessionNotConnectedException, nSecurityException
   {
      deleteMember(member, false);
   }
   
   public void modifyMember(nClusterMemberConfiguration member) throws nBaseClientException, nDuplicateChannelNameException
   {
      nRealmNode rn = (nRealmNode) member.getNode();
      if (rn.myClusterCfg == null)
      {
         addMember(member);
      }
      else if (rn.myClusterCfg.canBeMaster() != member.canBeMaster())
      {
         // A change in the canBeMaster role is applied by force-removing the member and adding it
         // again. If the role is unchanged, nothing happens.
         deleteMember(rn, true);
         addMember(member);
      }
   }

   /**
    * Deletes the specified member from the cluster
    * @param member
    * @param aForce
    * @throws nSessionNotConnectedException
    * @throws nBaseClientException
    * @throws nSecurityException
    */
   public void deleteMember(nRealmNode member, boolean aForce) throws nBaseClientException, nSessionNotConnectedException, nSecurityException
   {
      // check if remote node can be disabled
      Enumeration nodes = getNodes();
      boolean foundRealm = false;
      while (nodes.hasMoreElements())
      {
         nRealmNode lRealmNode = (nRealmNode) nodes.nextElement();
         // Every node must be connected and authorised before any delete request is sent. This
         // avoids leaving a partial removal behind.
         if (lRealmNode.isConnected() && lRealmNode.isAuthorised())
         {
            if (member.getName().equalsIgnoreCase(lRealmNode.getName()))
            {
               // The current master cannot be removed. Only a slave can be deleted.
               nRealmNode lMaster = ((nClusterNode) lRealmNode.getCluster()).getMaster();
               if(lMaster != null && lMaster.getName().equalsIgnoreCase(member.getName())){
                  throw new nBaseClientException("Removing the master node from the cluster is not possible. To delete the node change its state to 'Slave' by restarting the node. Slave nodes can be removed from the cluster.");                  
               }
                  foundRealm = true;
            }
         } else
         {
            throw new nBaseClientException("Not all realms are reachable. Unable to remove realm from cluster");
         }
      }
      
      if(!foundRealm){
         throw new nBaseClientException("Realm is not part of the cluster");
      }
      

      // call delete cluster on node 
      nodes = getNodes();
      while (nodes.hasMoreElements())
      {
         nRealmNode lRealmNode = (nRealmNode) nodes.nextElement();
         if (member.getName().equalsIgnoreCase(lRealmNode.getName()))
         {
            // The member itself leaves the cluster first. Then every other reachable node drops it
            // by name.
            lRealmNode.mySession.deleteCluster(getName(), aForce);
         }
      }
      
      // call delete cluster on all other nodes and remove the realm from them
      nodes = getNodes();
      while (nodes.hasMoreElements())
      {
         nRealmNode lRealmNode = (nRealmNode) nodes.nextElement();
         if (!member.getName().equalsIgnoreCase(lRealmNode.getName()) && lRealmNode.isConnected() && lRealmNode.isAuthorised())
         {
            lRealmNode.mySession.deleteCluster(member.getName(), getName(), aForce);
         }
      }
      
      // A member that is still in a zone also leaves that zone. A failure to leave is only logged.
      nZone z = member.getZoneManager().getZone();
      if(z != null){
         try
         {
            member.getZoneManager().leaveZone(z);
         }
         catch (nAdminIllegalArgumentException e)
         {
            nConstants.logger.warn(e);
         }
      }
   }
   
   /**
    * Destroys the cluster, removing all members
    * @throws nSessionNotConnectedException 
    * @throws nBaseClientException 
    * @throws nSecurityException 
    */
   public void destroy() throws nBaseClientException, nSessionNotConnectedException, nSecurityException
   {     
      destroy(false);
   }

   /**
    * Destroys the cluster, removing all members
    * @param aForce, forcibly delete the cluster
    * @throws nSessionNotConnectedException 
    * @throws nBaseClientException 
    * @throws nSecurityException 
    */
   public void destroy(boolean aForce) throws nBaseClientException, nSessionNotConnectedException, nSecurityException
   {     
      // Deregister remote clusters if we have them
      if(myRemoteClusters != null){
         try
         {
            // Remote clusters are deregistered before this cluster is deleted, skipping those that
            // are already destroyed. Any failure is ignored so that the deletion can go ahead.
            Vector<nClusterNode> lRemotes = new Vector<nClusterNode>(myRemoteClusters);
            for(int i = 0; i < lRemotes.size(); i++){
               nClusterNode remCluster = lRemotes.elementAt(i);
               if(remCluster.isDestroyed != true){
                  deregisterRemoteCluster(remCluster);
               }
            }
         }
         catch(Exception ex){
        // Bury this as this may fail on the latter part of the removal of the cluster completely, we may have
        // already had removed the remote realms
         }
      }
      nRealmNode lMaster = getMaster();
      Enumeration nodes = getNodes();
      boolean canProceed = true;
      StringBuilder lList = new StringBuilder();
      
      //Zone Check
      if (canProceed && lMaster != null){
         nZone zone = lMaster.getZoneManager().getZone();
         if(zone != null){
            throw new nBaseClientException("Cluster is part of zone "+ zone.getName() +". Remove the cluster form zone before deleting.");
         }
         
         while (nodes.hasMoreElements())
         {
            nRealmNode lRealmNode = (nRealmNode) nodes.nextElement();
            if (!lRealmNode.isConnected())
            {
               lList.append("Not connected to ").append(lRealmNode.getName()).append("\n");
               canProceed = false;
            }
            if (!lRealmNode.isAuthorised())
            {
               lList.append("Not authorised on node ").append(lRealmNode.getName()).append("\n");
               canProceed = false;
            }
         }
      } else{
         lList.append("Cannot find master node");
         canProceed = false;
      }
      
      if (canProceed)
      {
         nodes = getNodes();
         while (nodes.hasMoreElements())
         {
            nRealmNode lRealmNode = (nRealmNode) nodes.nextElement();
            
            if (lRealmNode.isConnected() && lRealmNode.isAuthorised())
            {
               try{
                  lRealmNode.mySession.deleteCluster(getName(), aForce);  
               }
               catch(nBaseClientException e){
                  // Only security failures other than an inactive cluster are passed on
                  if(e instanceof nSecurityException){
                     if(e.getMessage() == null || !e.getMessage().contains("Is not active on this realm")){
                        throw e;
                     }                     
                  }
               }               
            }
         }
         myClusters.remove(getName());
         try
         {
            setChanged();
            notifyObservers();
         } catch (Throwable t)
         {
            t.printStackTrace();
         }
         myListeners.clear();
         myLogListener = null;
         myMaster = null;
         myNodes.removeAllElements();
         synchronized (this)
         {
            notifyAll();
         }
         // isDestroyed is set last, after the registry and node lists are cleared. Other clusters
         // check it to skip this one.
         isDestroyed = true;
      } else
      {
         throw new nSecurityException(lList.toString());
      }
   }
   
   /**
    * Adds the midwifery between a remote cluster and the local one
    * @param aRemote
    * @throws Exception
    */
   public void registerRemoteCluster(nClusterNode aRemote) throws Exception
   {
      if(aRemote == null){
         throw new Exception("Remote Cluster can not be null");
      }
      
      // Cluster names are compared exactly here, so the same name with a different case counts as
      // a different cluster.
      if(getName().equals(aRemote.getName())){
         throw new Exception("Can not join cluster to itself");
      }
      
      // Register this remote cluster as being connected
      if(myRemoteClusters != null){
         myRemoteClusters.add(aRemote);
      }
      Enumeration nodes = getNodes();
      while (nodes.hasMoreElements())
      {
         nRealmNode lLocalNodes = (nRealmNode) nodes.nextElement();
         nRealm r1 = new nRealm(lLocalNodes.getName(), lLocalNodes.getRealm().getProtocols());
         Enumeration lRemoteNodes = aRemote.getNodes();
         while (lRemoteNodes.hasMoreElements())
         {
            nRealmNode lRealmNode = (nRealmNode) lRemoteNodes.nextElement();
            nRealm r2 = new nRealm(lRealmNode.getName(), lRealmNode.getRealm().getProtocols());
            if (!lRealmNode.getName().equalsIgnoreCase(r1.getName()))
            {
               try
               {
                  // Each local and remote realm pair, skipping pairs with the same name, is bound
                  // both ways, with the cluster names in the right order for each side.
                  lLocalNodes.addClusterRealm(r2, lRealmNode.mySession, aRemote.getName(), getName());
               } catch (nRealmAlreadyBoundException ex)
               {
                  // all ready exposed
               }
               try
               {
                  lRealmNode.addClusterRealm(r1, lLocalNodes.mySession, getName(), aRemote.getName());
               } catch (nRealmAlreadyBoundException ex)
               {
                  // all ready exposed
               }
            }
         }
      }
   } // end of registerRemoteCluster(nClusterNode aRemote)

   /**
    * Brings the midwifery between a remote cluster to a close
    * @param aRemote
    * @throws Exception
    */
   public void deregisterRemoteCluster(nClusterNode aRemote) throws Exception
   {
      
      if(aRemote == null){
         throw new Exception("Remote Cluster can not be null");
      }
      
      if(getName().equals(aRemote.getName())){
         throw new Exception("Can not join cluster to itself");
      }

      if(myRemoteClusters != null){
         myRemoteClusters.remove(aRemote);
      }
      // Have to do this as we have to remove the journal stores one, 
      // IC channels must be broken first, this presents a nice danger of owning the cluster to which the store is 
      // joined, not really, but we can assume the users would be admins of all the realms...may have to relax this.
      Enumeration nodes = getNodes();
      if(aRemote != null && aRemote.isDestroyed != true){
         while (nodes.hasMoreElements())
         {
            nRealmNode lLocalNodes = (nRealmNode) nodes.nextElement();
            Vector lChannelStats = lLocalNodes.mySession.getChannelStats();
            
            if(lChannelStats != null){
               for(int i = 0; i < lChannelStats.size(); i++){
                  nSecureChannel chan = (nSecureChannel) lChannelStats.elementAt(i);
                  nChannelAttributes attrs = new nChannelAttributes(chan.getName());
                  try{
                     nChannel pubStore = lLocalNodes.mySession.findChannel(attrs);
                     nJoinInformation[] joins = pubStore.getJoinInformation();
                     for(int ji = 0; ji < joins.length; ji++){
                        // Join destinations have the form store@realm
                        StringTokenizer tokLeafNode = new StringTokenizer(joins[ji].getDestination(),"@");
                  
                        nRealmNode iterNode = null;
                        try{
                           String remChanName = tokLeafNode.nextToken();
                           String remNodeName = tokLeafNode.nextToken();
                           Enumeration myNodes = getNodes();
                           while(myNodes.hasMoreElements()){
                              iterNode = (nRealmNode) myNodes.nextElement();
                              if(iterNode.getName().equals(remNodeName)){
                                 break;
                              }
                              iterNode = null;
                           }
                     
                           // Only joins whose target realm is not one of this cluster's nodes, and
                           // so belongs to the remote cluster, are removed.
                           if(iterNode == null){
                              myNodes = aRemote.getNodes();
                              while(myNodes.hasMoreElements()){
                                 iterNode = (nRealmNode) myNodes.nextElement();
                                 if(iterNode.getName().equals(remNodeName)){
                                    break;
                                 }
                              }
                              attrs.setName(remChanName);
                              nChannel localIc = iterNode.mySession.findChannel(attrs);
                              pubStore.deleteJoin(localIc);
                           } // end iterNode == null
                        }
                        catch(NoSuchElementException ex){
                        // Move on, not a splice node
                        }
                        catch(nIllegalChannelMode ick){
                           // Must be a queue.
                           pubStore.deleteJoin(iterNode.mySession.findQueue(attrs));
                        }
                     } // end for(joins)
                  }catch(Exception e){
                     // Bury this exception
                  }
               } // end for(nSecureChannel[])
            } // end chanstats
         }  // end nodes.hasMoreElements()
      } // end remote cluster not destoryed.
      
      nodes = getNodes();
      // Now remove the hand shake
      while (nodes.hasMoreElements())
      {
         nRealmNode lLocalNodes = (nRealmNode) nodes.nextElement();
         nRealm aRealm = new nRealm(lLocalNodes.getName(), lLocalNodes.getRealm().getProtocols());
         Enumeration lRemoteNodes = aRemote.getNodes();
         while (lRemoteNodes.hasMoreElements())
         {
            nRealmNode lRealmNode = (nRealmNode) lRemoteNodes.nextElement();
            if (!lRealmNode.getName().equalsIgnoreCase(lLocalNodes.getName()))
            {
               try
               {
                  // The realm bindings are removed in both directions. A realm still in use is
                  // only logged, and other failures are ignored.
                  lRealmNode.mySession.deleteRealm(aRealm);
               } catch (nRealmInUseException rie)
               {
                  nConstants.logger.warn(rie);
               } catch (Throwable t){
                  // ah well
               }
               nRealm bRealm = new nRealm(lRealmNode.getName(), lRealmNode.getRealm().getProtocols());
               try{
                  lLocalNodes.mySession.deleteRealm(bRealm);
               } catch (nRealmInUseException rie)
               {
                  nConstants.logger.warn(rie);
               } catch (Throwable t){
                  // ah well
               }
            }
         }
      }
   } // end of deregisterRemoteCluster(nClusterNode aRemote)
   
   public void joinRemoteClusterStore(nLeafNode aLocal, nLeafNode aRemote, boolean includePastEvents, int duration, String filter, boolean deleteOnUnsubscribe) throws Exception
   {
      if(aLocal == null){
         throw new Exception("Source store can not be null");
      }
      
      if(aRemote == null){
         throw new Exception("Destination can not be null");
      }
      
      if(aLocal.isClusterWide() == false){
         throw new Exception("Source store is not cluster wide");
      }
      
      if(aRemote.isClusterWide() == false){
         throw new Exception("Destination is not cluster wide");
      }

      nClusterNode lLocalCluster = aLocal.getRealm().getCluster();
      nClusterNode lRemoteCluster = aRemote.getRealm().getCluster();

      if(lLocalCluster == null){
         throw new Exception("Source is not part of a cluster");
      }
      
      if(lRemoteCluster == null){
         throw new Exception("Destination is not part of a cluster");
      }
      

      // Joins are allowed only between stores of two different clusters, and both stores must be
      // cluster wide.
      if(lRemoteCluster.getName().equals(lLocalCluster.getName())){
         throw new Exception("Can not join stores within the same cluster");
      }
      
      nChannel obj = (nChannel) aLocal.getBase();
      obj.joinChannel((nChannel)aRemote.getBase(), includePastEvents, duration, filter, deleteOnUnsubscribe);
   }

   /**
    * Convenience method - gets this clusters master realm
    * @return
    */
   public nRealmNode getMaster()
   {
      if (myMaster != null)
      {
         nClusterStatus aStatus = findStatus(myMaster.getName());
         // The cached master is kept only while its realm is still connected and its own status
         // record still reports the MASTER state. Otherwise it is cleared and the master is
         // searched for again among the status records.
         if ((aStatus != null) ? myMaster.isConnected() && aStatus.getState().equalsIgnoreCase(nClusterStatus.State.MASTER.getName()) : false)
         {
            return myMaster;
         } else
         {
            // reset myMaster
            myMaster = null;
         }
      }

      // A realm is picked here only if it reports MASTER, is known as a node of this cluster, is
      // connected and passes the majority vote below. If none qualifies, myMaster stays null.
      for (nClusterStatus lStatus : myStatus)
      {
         if (lStatus.getState().equalsIgnoreCase(nClusterStatus.State.MASTER.getName()))
         {
            nRealmNode lRealm = (nRealmNode) myNodes.find(lStatus.getName());
            if (lRealm != null && lRealm.isConnected())
            {
            	int nodesCount = 0;
            	//Iterate the statuses - push counter if elected master is correct
            	for (nClusterStatus checkStatus : myStatus)
				{
            		if(checkStatus.getElectedMaster() !=null && checkStatus.getElectedMaster().equalsIgnoreCase(lStatus.getName()))
            		{
            			nodesCount++;
            		}
					
				}
            	//if <n/2 something isn't right  
				if (nodesCount>(myStatus.size()/2))
				{
               myMaster = lRealm;
					synchronized(this){
                  notifyAll();
               }
            }
         }
      }
      
      }
      return myMaster;
   }
   
   public nRealmNode getMaster(long aWait) throws Exception
   {
      synchronized (this)
      {
         // This waits only once, and only if no master is known, for at most aWait ms; per
         // Object.wait, 0 means no time limit. A notifyAll from a master change or from close
         // wakes it.
         if (myMaster == null)
         {
            try
            {
               wait(aWait);
            } catch (InterruptedException e)
            {
            }
         }
      }
      // When the wait ends, a still-missing master is reported as an exception rather than as
      // null.
      if (myMaster == null)
      {
         throw new Exception("Unable to connect to master node");
      }
      return myMaster;
   }
   
   /**
    * Gets an Iterator of sites for cluster if enabled
    * @return
    */
   public Iterator getSites()
   {
	   // When sites are disabled, this returns null rather than an empty iterator.
	   if(!nRuntime.sEnableClusterSites) return null;
	   
	   return new nSiteIterator();
   }
   
   private class nSiteIterator implements Iterator
   {
      int idx = -1;
      nClusterSite current = null;
      
      public nSiteIterator()
      {}
      
      @Override
      public boolean hasNext() {
         if (idx + 1 < mySites.size()){
            return true;
         }
         return false;
      }

      @Override
      public Object next() {
         // Callers must check hasNext first, because this reads mySites directly with no bounds
         // check.
         idx++;
         current = (nClusterSite) mySites.elementAt(idx);
         return current;
      }

      @Override
      public void remove() {
         if (current != null){
            try
            {
               deleteSite(current);
            } catch (Exception ex){
               
            }
            // After a removal the index steps back one, so the next call returns the element that
            // shifted into the removed slot.
            current = null;
            idx = idx -1;
         }         
      }
   }
   
   /**
    * Creates a site in cluster. Accepts name of new site and the member 
    * which will be the prime member of the new site 
    * @param siteName
    * @param member
    * @return
    */
   public nClusterSite createSite(String siteName, String member) throws Exception
   {
      if(!nRuntime.sEnableClusterSites) throw new Exception("Cluster Sites are not enabled with this version");
      
      if(mySites.find(siteName) != null){
         throw new Exception("Site already known");
      }

      nClusterSite site = new nClusterSite(siteName, this);
	  // The site is not added to mySites here. It appears there once the cluster reports it back
	  // through updateSite.
	  site.addMember(member);
     return site;
   }
   
   /**
    * Creates a site in cluster and waits for the site to be detected. Accepts name of new site and the member 
    * which will be the prime member of the new site 
    * @param siteName
    * @param member
    * @param waitForSite
    * @return
    */
   public nClusterSite createSite(String siteName, String member, boolean waitForSite) throws nRequestTimedOutException, Exception
   {
	   nClusterSite clusterSite = createSite(siteName, member);
	   
	   if (waitForSite)
	   {
		  long startTime = System.currentTimeMillis();
		  // This polls every SLEEP ms until the site appears or EVENTWAIT ms have passed, then
		  // throws a timeout if the site is still missing.
		  while( (System.currentTimeMillis() - startTime < com.zalvavio.nirvana.base.nConstants.getEVENTWAIT() ) && ((this.getSites() == null) || (this.getSite(siteName) == null)) )
		  {
			  Thread.sleep(com.zalvavio.nirvana.base.nConstants.getSLEEP());
		  }
		  if((this.getSites() == null) || (this.getSite(siteName) == null))
		  {
			  throw new nRequestTimedOutException();
		  }
	   }
	   return clusterSite;
   }
   
   public void deleteSite(nClusterSite site) throws Exception
   {
      if(!nRuntime.sEnableClusterSites) throw new Exception("Cluster Sites are not enabled with this version");
      
      if(mySites.find(site) == null){
         throw new Exception("Site '"+ site.getName() +"' not defined in "+ getName());
      }
      
      Iterator itSite = site.getIterator();
      while(itSite.hasNext())
      {
    	  itSite.next();
    	  itSite.remove();
      }
            
   }
   
   protected void sendSiteUpdates(nClusterRequest request) throws Exception
   {
	  if(!nRuntime.sEnableClusterSites) throw new Exception("Cluster Sites are not enabled with this version");
	   
	  // Site updates are sent asynchronously to every connected node. Disconnected nodes are
	  // skipped.
	  request.setSynchronous(false);
	   
     nRealmNode realmNode;
     for (int i = 0; i < myNodes.size(); i++)
     {
      realmNode = (nRealmNode) myNodes.elementAt(i);
      if (realmNode.isConnected())
      {
    	  realmNode.mySession.sendClusterRequest(request);
      }
     }
   }
   
   public boolean hasquorum(){
      // Quorum means getMaster finds a master. That call can also clear or replace the cached
      // master.
      return getMaster() != null;
   }

   /**
    * Allows you to add a connection list of the connection type supplied into the cluster
    * @param aListener
    * @throws nBaseAdminException
    */
   public void addConnectionListener(nClusterConnectionListener aListener) throws nBaseAdminException
   {
      // A single shared ConnectionListener fans events out to every registered cluster listener.
      // Each call attaches it to the nodes again.
      if(myConListener == null){
         myConListener = new ConnectionListener();
      }
      myClusterConnectionListeners.add(aListener);

      nRealmNode aNode;
      for (int Idx = 0; Idx < myNodes.size(); Idx++)
      {
         aNode = (nRealmNode) myNodes.elementAt(Idx);

         aNode.addConnectionListener(myConListener);
      }
   }   
   
   /**
    * Adds a connection listener to all leaf nodes in the cluster
    * @param aListener listener implementation
    * @throws nBaseAdminException
    */   
   public void addConnectionListenerToAllLeafNodes(nConnectionListener aListener) throws nBaseAdminException
   {
      nRealmNode aNode;
      for (int Idx = 0; Idx < myNodes.size(); Idx++)
      {
         aNode = (nRealmNode) myNodes.elementAt(Idx);

         aNode.addConnectionListenerToAllLeafNodes(aListener);
      }
   }
      
   /**
    * Service node connection listeners are not supported for clusters; does nothing
    * @param aListener listener implementation
    * @throws nBaseAdminException
    */   
      public void addConnectionListenerToAllServiceNodes(nConnectionListener aListener) throws nBaseAdminException
      {
      }

      /**
    * Removes the specified connection listener from the cluster
    * @param aListener
    * @throws nBaseAdminException
    */
   public void delConnectionListener(nClusterConnectionListener aListener) throws nBaseAdminException
   {
      myClusterConnectionListeners.remove(aListener);
   }
   
   /**
    * Allows you to add a cluster event listener into the cluster
    * @param aListener
    */
   public void addListener(nClusterEventListener aListener)
   {
      myListeners.add(aListener);
      // Log handlers are attached only the first time a listener is added. Each node gets its own
      // handler, and the field keeps the last one.
      if (myLogListener == null)
      {
         nRealmNode aNode;
         for (int i = 0; i < myNodes.size(); i++)
         {
            aNode = (nRealmNode) myNodes.elementAt(i);
            myLogListener = new nPkgClusterLogHandler(aNode);
            aNode.addLogListener(myLogListener);
         }
      }
   }
   
   /**
    * Removes the specified cluster event listener from the cluster
    * @param aListener
    */
   public void delListener(nClusterEventListener aListener)
   {
      myListeners.remove(aListener);
   }
   
   public Vector<nClusterStatus> getClusterConnectionStatus(){
       return this.myStatus;
   }
  
   private class ConnectionListener implements nConnectionListener
   {
      public ConnectionListener()
      {
      }
      public void add(nConnectionDetails connectionDetails)
      {
         Iterator conListIt = myClusterConnectionListeners.iterator();

          nClusterConnectionListener aListener;
          while(conListIt.hasNext())
          {
             aListener = (nClusterConnectionListener) conListIt.next();
             
             // Each event is forwarded together with the realm it came from.
             aListener.add(connectionDetails.myData.myRealm, connectionDetails);
          }
      }
      
      public void del(nConnectionDetails connectionDetails)
      {
         Iterator conListIt = myClusterConnectionListeners.iterator();

          nClusterConnectionListener aListener;
          while(conListIt.hasNext())
          {
             aListener = (nClusterConnectionListener) conListIt.next();
             
             aListener.del(connectionDetails.myData.myRealm, connectionDetails);
          }
      }
      
   }

   private void closeRemoteSessions(Enumeration anEnum)
   {
      while (anEnum.hasMoreElements())
      {
         Object obj = anEnum.nextElement();
         if (obj instanceof nRealmNode)
         {
            ((nRealmNode) obj).close();
            // Closing recurses through nested containers, so every realm session beneath this
            // cluster is closed.
            closeRemoteSessions(((nRealmNode) obj).getNodes());
         } else
         {
            if (obj instanceof nContainer)
            {
               closeRemoteSessions(((nContainer) obj).getNodes());
            }
         }
      }
   }

   /**
    * Registers a newly arrived cluster with the calling client
    * @param aReq
    */
   protected static synchronized nClusterNode registerCluster(nClusterRequest aReq)
   {
      // This method is synchronized and static, so each cluster name is registered at most once.
      // Later requests get the existing node back.
      String aName = aReq.getClusterName();
      if (myClusters.find(aName) != null)
      {
         return ((nPkgClusterIndex) myClusters.find(aName)).myNode;
      } else
      {
         nClusterNode lCluster = new nClusterNode(aReq);
         nPkgClusterIndex lIdx = new nPkgClusterIndex(lCluster);

         try
         {
            myClusters.add(lIdx);
         } catch (Exception ex)
         {
         }
         return lCluster;
      }
   }

   // Constructor for creating a client side cluster
   private nClusterNode(nClusterRequest aReq)
   {
      this();
      this.myName = aReq.getClusterName();
      String [] allMembers = aReq.getClusterMembers();
      
      // The realm that sent the request is taken as master when it is known locally. A close
      // listener clears the master again if that realm's connection is lost.
      nRealmNode lMaster = (nRealmNode) nRealmNode.myRealmLists.find(aReq.getRemoteRealmName());
      if (lMaster != null)
      {
         myMaster = lMaster;
         myMaster.addCloseListener(this);
         synchronized (this)
         {
            notifyAll();
         }
      }

      if(allMembers != null){
    	  nClusterSite clusterSite = null;
    	  // Members may be given as realm:site with an optional :true or :false prime flag
    	  for(String key:allMembers){
    		  // A member entry has the form realm:site, optionally followed by :true or :false for
    		  // the prime flag. For example, "r1:east:true" marks the site as prime, then gives
    		  // siteName "east" and realm key "r1". An entry without a colon is a plain realm
    		  // name.
    		  int si = key.indexOf(":"); 
        		if(si != -1){
        			boolean primeRealm = false;
        			
    				if(key.endsWith(":true")){
    					primeRealm = true;
    					key = key.substring(0, key.indexOf(":true"));
    				}
    	    		if(key.endsWith(":false")){
    					key = key.substring(0,key.indexOf(":false"));
    	    		}
            		
            		String siteName = key.substring(si+1);
            		key = key.substring(0,si);
            		
            		nClusterSite newSite = getSite(siteName);
            		if(newSite == null){
            			newSite = new nClusterSite(siteName, this);
            			
            			try
    					{
    	            		mySites.add(newSite);
    					}
    					catch (Exception e)
    					{
    						e.printStackTrace();
    					}
            			
            			// Only a site created by this loop can become the prime site. If several
            			// entries are flagged, the last one wins.
            			if(primeRealm){
            				clusterSite = newSite;
            			}
            		}
            		try
					{
            			newSite.addMember(key);
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
            	}
    		  
               // Members are added only if their realm node is already known to this client.
               // Unknown names are skipped without error.
               nRealmNode aRealm = (nRealmNode) nRealmNode.myRealmLists.find(key);
               if (aRealm != null)
                  try
               {
                     addNode(aRealm);
                  } catch (nBaseAdminException ex)
               {
               }
    	  }
    	  
    	  if(clusterSite != null){
    		  for (int i = 0; i < mySites.size(); i++)
    		  {
    			  nClusterSite tempSite = (nClusterSite) mySites.elementAt(i);
	               if(tempSite.getName().equals(clusterSite.getName())){
	            	   try
					{
	            		   tempSite.setPrime(true);
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
	               }            		
    		  }
    	  }
      }
   }

   protected void addNode(nNode aRealm) throws nNodeException, nBaseAdminException
   {
      // The base class adds the node first. Every existing status record is then told about the
      // new member.
      super.addNode(aRealm);

      // If this node is already registered only its status counter is incremented

      for (int i = 0; i < myStatus.size(); i++)
      {
         ((nClusterStatus) myStatus.elementAt(i)).addMember(aRealm.getName());
      }

      // The first time a name is added, a status record is created and listeners are told. Adding
      // the same name again only raises its counter, which delNode decrements.
      nClusterStatus lStatus = findStatus(aRealm.getName());
      if (lStatus == null)
      {
         lStatus = new nClusterStatus(aRealm.getName());
         // notify listeners
         for (Iterator iter = myListeners.iterator(); iter.hasNext();)
         {
            nClusterEventListener element = (nClusterEventListener) iter.next();
            element.memberAdded((nRealmNode) aRealm);
         }

         boolean set = false;
         // Status records are kept sorted by name, using case-sensitive compareTo. For example,
         // adding "b" to ["a", "c"] gives ["a", "b", "c"].
         for (int i = 0; i < myStatus.size(); i++)
         {
            nClusterStatus aStatus = (nClusterStatus) myStatus.elementAt(i);
            if (lStatus.getName().compareTo(aStatus.getName()) < 0)
            {
               myStatus.insertElementAt(lStatus, i);
               set = true;
               break;
            }
         }
         if (!set)
         {
            myStatus.add(lStatus);
         }

         try
         {
            setChanged();
            notifyObservers(aRealm);
            setChanged();
            notifyObservers(lStatus);
         } catch (Throwable t)
         {
            nConstants.logger.error(t);
         }

      } else
      {
         lStatus.incrementStatusCounter();
      }
   }

   protected void delNode(nNode aRealm) throws nBaseAdminException, nNodeException
   {
      super.delNode(aRealm);
      if (myStatus == null)
      {
         return;
      }

      // Clear out any instances of this member from all status records
      for (int i = 0; i < myStatus.size(); i++)
      {
         nClusterStatus lStatus = (nClusterStatus) myStatus.elementAt(i);
         if (lStatus.getName().equals(aRealm.getName()))
         {
            // Remove the status record complete
            synchronized (lStatus)
            {
               // The record is removed only when its counter reaches 1. Higher counts are
               // decremented, so that an add repeated n times needs n deletes.
               if (lStatus.getStatusCounter() == 1)
               {
                  myStatus.removeElement(lStatus);
               } else
               {
                  lStatus.decrementStatusCounter();
               }
            }
            // notify listeners
            for (Iterator iter = myListeners.iterator(); iter.hasNext();)
            {
               nClusterEventListener element = (nClusterEventListener) iter.next();
               element.memberDeleted((nRealmNode) aRealm);
            }
            setChanged();
            notifyObservers(lStatus);
         } else
         {
            // The records of other realms only forget the deleted member as one of their peers.
            lStatus.delMember(aRealm.getName());
         }
      }
   }

   // Default constructor
   protected nClusterNode()
   {
   }

   protected void setMaster(String aRealm)
   {
      try
      {
         if (aRealm != null)
         {
            myMaster = (nRealmNode) findNode(aRealm);
            if (myMaster != null)
            {
               myMaster.addCloseListener(this);
               synchronized (this)
               {
                   notifyAll();
               }
               setChanged();
               try
               {
                  notifyObservers(myMaster);
               } catch (Throwable t)
               {
                  nConstants.logger.error(t);
               }
               for (Iterator iter = myListeners.iterator(); iter.hasNext();)
               {
                  nClusterEventListener element = (nClusterEventListener) iter.next();
                  element.quorumReached(myMaster);
               }
            }
         }
         else
         {
            myMaster = null;
            synchronized (this)
            {
                notifyAll();
            }
            setChanged();
            try
            {
               notifyObservers();
            } catch (Throwable t)
            {
               t.printStackTrace();
            }
            for (Iterator iter = myListeners.iterator(); iter.hasNext();)
            {
               nClusterEventListener element = (nClusterEventListener) iter.next();
               element.quorumLost();
            }
         }
      } catch (nAdminIllegalArgumentException ex)
      {
      }
   }
   
   protected void setState(String realmName, String state)
   {
      nRealmNode aRealm;
      try
      {
         aRealm = (nRealmNode)findNode(realmName);
      }
      catch (nAdminIllegalArgumentException ex)
      {
         return;
      }
      
      // Signal this to only those on the delta
      for (Iterator iter = myListeners.iterator(); iter.hasNext();)
      {
         nClusterEventListener element = (nClusterEventListener) iter.next();
         element.stateChange(aRealm,state);
      }
   }

   protected synchronized void configUpdate(nClusterRequest aRequest)
   {
	   //If its a "*" we need to update all members of that
	   if(aRequest.getRemoteRealmName().equals("*") && aRequest.getSiteName() != null){
		   // The realm name "*" together with a site name applies a prime-flag change to every
		   // member of that site. If the flag is unchanged, nothing happens.
		   for(int i = 0; i < mySites.size(); i++){
			   nClusterSite tempSite = (nClusterSite) mySites.elementAt(i);
            if(tempSite.getName().equals(aRequest.getSiteName())){
            	if(tempSite.isPrime != aRequest.isPrimeSite()){
            		Iterator itMems = tempSite.getIterator();
            		while(itMems.hasNext())
            		{
            			String member = (String)itMems.next();
            			nClusterStatus tempStatus = findStatus(member);
            			if (tempStatus != null)
                     {
            				tempStatus.setSite(updateSite(aRequest.getSiteName(), member, aRequest.isPrimeSite()));
            				// Signal this to only those on the delta
            				for (Iterator iter = myListeners.iterator(); iter.hasNext();)
                        {
                           nClusterEventListener element = (nClusterEventListener) iter.next();
                           element.statusUpdate(tempStatus);
                        }            				
                     }
            		}
            		
            	}
            }       
		   }
	   }else{
		   nClusterStatus cStatus = findStatus(aRequest.getRemoteRealmName());
         if (cStatus != null)
         {
        	 cStatus.setSite(updateSite(aRequest.getSiteName(), aRequest.getRemoteRealmName(), aRequest.isPrimeSite()));
        	 // Signal this to only those on the delta
        	 for (Iterator iter = myListeners.iterator(); iter.hasNext();)
             {
                nClusterEventListener element = (nClusterEventListener) iter.next();
                element.statusUpdate(cStatus);
             }
         }
	   }
   }   
   
   private synchronized nClusterSite updateSite(String newSiteName, String member, boolean isPrime){
	   nClusterSite oldSite = null;
	   // A null site name means the member has left its site. It is removed from every site that
	   // lists it, and a site left with no members is dropped.
	   if(newSiteName != null){
		   oldSite = (nClusterSite) mySites.find(newSiteName);
		   if(oldSite == null){
			   oldSite = new nClusterSite(newSiteName, this);
			   oldSite.updateMembers(member);
			   oldSite.isPrime = isPrime;
			   
			   try
				{
	               mySites.add(oldSite);
				}
					catch (Exception e)
				{}
		   }else{
			   // For an existing site, the member is added only if it is not already listed, and
			   // the prime flag is replaced.
			   if(oldSite.isMember(member) == false){
				   oldSite.updateMembers(member);
			   }
			   
			   if(oldSite.isPrime != isPrime){
				   oldSite.isPrime = isPrime;
			   }
		   }
			
	   }else{
		   for(int i = 0; i < mySites.size(); i++){
			   nClusterSite tempSite = (nClusterSite) mySites.elementAt(i);
			   if(tempSite.isMember(member)){
				   try
				{
					   tempSite.delMember(member);
				}
				catch (Exception e)
				{}

				   if(tempSite.myNodes.size() == 0){
					   mySites.remove(tempSite);
				   }
			   }
		   }
	   }
	   return oldSite;
   }
   
   protected void statusUpdate(nLatticeMember aMemStatus)
   {
      nClusterStatus cStatus = findStatus(aMemStatus.getName());
      if (cStatus != null)
      {
    	  // The status record is updated first, then disconnected realms are marked offline, then
    	  // the master is recomputed. Listeners and observers only see the outcome of all three
    	  // steps.
    	  cStatus.statusUpdate(aMemStatus,updateSite(aMemStatus.getSiteName(), aMemStatus.getName(), aMemStatus.isPrimeSite()));
         handleDisconnectedRealms();
         updateClusterState();
         // Signal this to only those on the delta
         for (Iterator iter = myListeners.iterator(); iter.hasNext();)
         {
            nClusterEventListener element = (nClusterEventListener) iter.next();
            element.statusUpdate(cStatus);
         }
         synchronized (this)
         {
            setChanged();
            notifyObservers(cStatus);
         }
      }
   }

   private void handleDisconnectedRealms()
   {
      // Mark members whose realm connection is lost as offline
      for (int i = 0; i < myStatus.size(); i++)
      {
         nClusterStatus lStatus = (nClusterStatus) myStatus.elementAt(i);
         nRealmNode lNode = (nRealmNode) myNodes.find(lStatus.getName());
         if (lNode != null)
         {
            // Any member whose local connection is down is shown as OFFLINE, whatever state it
            // last reported.
            if (!lNode.isConnected())
            {
               lStatus.setState(nClusterStatus.State.OFFLINE);
            }
         }
      }
   }

   protected void updateClusterState()
   {
      // Determine the state of the cluster by looking at the quorum state
      // and the state of all link nodes
      String lMaster = null;
      // A master is adopted only when every status record names the same elected master, compared
      // ignoring case. One record with no elected master, or one that names a different realm,
      // leaves myMaster unchanged.
      for (int i = 0; i < myStatus.size(); i++)
      {
         nClusterStatus lStatus = (nClusterStatus) myStatus.elementAt(i);

         // check that we know of an elected master
         if (lStatus.getElectedMaster() == null)
         {
            return;
         }
         if (lMaster == null)
         {
            lMaster = lStatus.getElectedMaster();
         } else
         {
            if (!lMaster.equalsIgnoreCase(lStatus.getElectedMaster()))
            {
               // Still no quorum
               return;
            }
         }
      }

      // if we got here then we know all elected masters
      nRealmNode lNewMaster = (nRealmNode) nRealmNode.myRealmLists.find(lMaster);
      if (lNewMaster != null)
      {
         myMaster = lNewMaster;
         synchronized (this)
         {
            notifyAll();
         }
      }
   }

   protected nClusterStatus findStatus(String aRealm)
   {
      if (myStatus != null)
      {
         for (int i = 0; i < myStatus.size(); i++)
         {
            nClusterStatus lStatus = myStatus.elementAt(i);
            // Realm names are matched ignoring case here, while updateStatus and delNode match
            // them exactly.
            if (lStatus.getName().equalsIgnoreCase(aRealm))
            {
               return lStatus;
            }
         }
      }
      return null;
   }

   protected void reportToListeners(String aType, String aMsg)
   {
      // notify listeners
      for (Iterator iter = myListeners.iterator(); iter.hasNext();)
      {
         nClusterEventListener element = (nClusterEventListener) iter.next();
         element.report(aType, aMsg);
      }
   }

   public nClusterSite getSite(String aName)
   {
      return (nClusterSite) mySites.find(aName);
   }
   
   public boolean isOnline()
   {
      for (int i = 0; i < myStatus.size(); i++)
      {
         nClusterStatus lStatus = (nClusterStatus) myStatus.elementAt(i);
         nRealmNode lNode = (nRealmNode) myNodes.find(lStatus.getName());
         boolean lIsConnected = lNode != null && lNode.isConnected() ? true : false;
         // The cluster counts as online when any connected member reports the MASTER state. No
         // majority check is made.
         if (lIsConnected && lStatus.getState().equals(nClusterStatus.State.MASTER.getName()))
         {
            return true;
         }
      }
      return false;
   }
   
   /**
    * Has sites
    * 
    * @return
    */
   public boolean hasSites()
   {
	   if(mySites.size() == 0){
		   return false;   
	   }
	   return true;
   }

   protected void updateStatus(String name, nEventProperties props)
   {
      for (nClusterStatus lStatus : myStatus)
      {
         if (lStatus.getName().equals(name))
         {
            lStatus.updateStatus(name, props);
            break;
         }
      }
   }
}
