/*
 * Applies admin events for one realm node to the admin-side model of that realm. The model covers
 * the channel tree and its leaf index, joins between channels, ACLs on the realm, containers and
 * leaves, interfaces, scheduler nodes, and the cluster, zone and remote interest managers.
 * adminEvent waits until start() has released the ready latch, for up to ten seconds, and then
 * dispatches on the event id to a private handler. The shared state is myRealm, which closed()
 * clears when that realm node closes; after that, events are ignored. Handlers that change the
 * namespace hold myRealm.myNamespaceLock and call notifyAll on it so that waiting threads see the
 * update.
 */
package com.zalvavio.nirvana.nAdminAPI;

import com.zalvavio.foundation.base.fExternalable;
import com.zalvavio.foundation.drivers.configuration.fDriverConfig;
import com.zalvavio.foundation.security.fAclEntry;
import com.zalvavio.foundation.security.fAclList;
import com.zalvavio.foundation.utils.fEnvironment;
import com.zalvavio.nirvana.base.events.nAddJoin;
import com.zalvavio.nirvana.base.events.nChangeAttributes;
import com.zalvavio.nirvana.base.events.nDelJoin;
import com.zalvavio.nirvana.base.events.nDeleteChannel;
import com.zalvavio.nirvana.base.events.nDeleteChannels;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nMakeChannel;
import com.zalvavio.nirvana.base.events.nMakeChannels;
import com.zalvavio.nirvana.base.events.nManageNamedSub;
import com.zalvavio.nirvana.base.nBaseNamedObject;
import com.zalvavio.nirvana.base.nChannelAttributes;
import com.zalvavio.nirvana.base.nRealm;
import com.zalvavio.nirvana.base.nRuntime;
import com.zalvavio.nirvana.nAdmin.events.nACLEntryRequests;
import com.zalvavio.nirvana.nAdmin.events.nClusterEvent;
import com.zalvavio.nirvana.nAdmin.events.nClusterRequest;
import com.zalvavio.nirvana.nAdmin.events.nControlAdapters;
import com.zalvavio.nirvana.nAdmin.events.nGroupEvent;
import com.zalvavio.nirvana.nAdmin.events.nManageAdapters;
import com.zalvavio.nirvana.nAdmin.events.nRemoteInterestEvent;
import com.zalvavio.nirvana.nAdmin.events.nSchedulerRequest;
import com.zalvavio.nirvana.nAdmin.events.nSecurityEvent;
import com.zalvavio.nirvana.nAdmin.events.nZoneEvent;
import com.zalvavio.nirvana.nAdmin.nAdminEventListener;
import com.zalvavio.nirvana.nAdmin.nAdminSession;
import com.zalvavio.nirvana.nAdmin.nSecureChannel;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The constructor registers this object as a close listener on its realm node, so the same object
 * both consumes events and learns when that node goes away.
 */
class nPkgAdminListener implements nAdminEventListener, nPkgCloseListener
{
  /**
   * Read once, when the class loads, from the environment's debug setting for the name AdminAPI.
   */
  private static final boolean Debug = fEnvironment.isDebugEnabled("AdminAPI");
  /**
   * Longest wait, in milliseconds, for start() before an event is dropped: 10000 ms is ten
   * seconds.
   */
  private static final long READY_TIMEOUT = 10000L;
  private static final String TIMEOUT_WARNING = "Realm node not set up before timeout, ignoring event: ";
  /**
   * Realm node whose model the handlers update. closed() sets it to null, and from then on
   * adminEvent skips every event through its null check.
   */
  private nRealmNode myRealm;
  /**
   * Latch with a count of one. start() opens it, and every later await returns at once.
   */
  private CountDownLatch ready = new CountDownLatch(1);

  public nPkgAdminListener(nRealmNode lRealm)
  {
    myRealm = lRealm;
    myRealm.addCloseListener(this);
  }

  /**
   * Synchronized on this, like adminEvent, so myRealm cannot be cleared in the middle of a
   * dispatch. Only the tracked realm clears the field; a close from any other node is ignored.
   */
  public synchronized void closed(nRealmNode node)
  {
    if(node.equals(myRealm))
      myRealm = null;
  }

  /**
   * Lets queued and future events through. A second call changes nothing, because countDown on a
   * count of zero has no effect.
   */
  void start(){
    ready.countDown();
  }

  /**
   * Being synchronized, events are handled one at a time. The latch wait happens while the lock is
   * held, so before start() a blocked event also holds up closed() and other events for up to ten
   * seconds.
   */
  public synchronized void adminEvent(nEvent event)
  {
    try{
      // await returns false when ten seconds pass without start(). The event is then logged and
      // discarded, not kept for later.
      if (ready.await(READY_TIMEOUT, TimeUnit.MILLISECONDS) == false){
        nConstants.logger.warn(TIMEOUT_WARNING + event);
        return;
      }
    }catch(InterruptedException ie){
      // If the wait is interrupted, only a warning is logged and dispatch goes on as though the
      // listener were ready.
      nConstants.logger.warn(ie);
    }
    try
    {
      if(event!=null && myRealm!=null) {
        // Each case casts the event to the class its handler expects. An event whose class does
        // not match throws ClassCastException, which the Throwable handler below prints.
        switch (event.getId())
        {
          case 1:
            addChannel((nMakeChannel) event);
            break;
          case 2:
            delChannel((nDeleteChannel) event);
            break;
          case 6:
            modChannel((nChangeAttributes) event);
            break;
          case 25:
            handleNewJoin((nAddJoin) event);
            break;
          case 26:
            handleDelJoin((nDelJoin) event);
            break;
          // Both ids only refresh the realm list through updateRealms; nothing is read from the
          // event.
          case 30:
          case 31:
            myRealm.updateRealms();
            break;
          case 37:
            // The batch result array may be null or hold other types. Only the nMakeChannel
            // entries are applied, each one through addChannel exactly as a single event would be.
            fExternalable[] rr = ((nMakeChannels) event).getResults();
            for (int i = 0; rr != null && i < rr.length; i++)
              if ((rr[i] instanceof nMakeChannel))
                addChannel((nMakeChannel) rr[i]);
            break;
          case 38:
            // Reuses rr from the previous case. Only nDeleteChannel results go to delChannel, one
            // at a time.
            rr = ((nDeleteChannels) event).getResults();
            for (int i = 0; rr != null && i < rr.length; i++)
              if ((rr[i] instanceof nDeleteChannel))
                delChannel((nDeleteChannel) rr[i]);
            break;
          case 49:
            securityRequest((nACLEntryRequests) event);
            break;
          case 50:
            modChannelAcl((nSecurityEvent) event);
            break;
          case 51:
            nSecurityEvent sev = (nSecurityEvent) event;
            // The event name is overwritten with this realm's name before modRealmAcl runs, so the
            // name comparison there matches this realm.
            sev.setName(myRealm.getName());
            modRealmAcl(sev);
            break;
          case 62:
            modInterfaceVia((nSecurityEvent) event);
            break;
          case 63:
            modContainerAcl((nSecurityEvent) event);
            break;
          case 64:
            nGroupEvent groupEvent = (nGroupEvent) event;
            // Group events go unchanged to the realm's security group manager.
            myRealm.getSecurityGroupManager().process(groupEvent);
            break;
          case 80:
            manageAdapter((nManageAdapters) event);
            break;
          case 81:
            controlAdapter((nControlAdapters) event);
            break;
          case 85:
            manageDurableUpdate(((nManageNamedSub)event));
            break;
          case 101:
            nClusterUpdate((nClusterEvent) event);
            break;
          case 102:
            handleClusterEvent((nClusterRequest) event);
            break;
          case 103:
            handleSchedulerEvents((nSchedulerRequest) event);
            break;
          case 111:
            handleRemoteInterestEvent((nRemoteInterestEvent) event);
            break;
          case 112:
            handleZoneEvent((nZoneEvent) event);
            break;
          default:
            // Unhandled ids are reported only in developer builds; in any other build they are
            // dropped silently.
            if (nRuntime.sDevelopersBuild){
              System.err.println("Received event we may not need to be processing here..." + event.getClass().toString());
              nConstants.logger.info("Received event we may not need to be processing here..." + event.getClass().toString());
            }
        }
      }
    }
    catch (Throwable lEx)
    {
      // Any Throwable from a handler is printed to stderr and not rethrown, so the listener keeps
      // handling later events.
      lEx.printStackTrace();
    }
  }

  /**
   * Finds the leaf indexed under the event's channel attributes id and acts only if that leaf is a
   * channel. The command then either removes a durable by name id, updates it from the first list
   * element, or updates it from every list element.
   */
  private void manageDurableUpdate(nManageNamedSub event){

    long id = event.getChannelAttributesId();
    nPkgLeafNodeIndex index = (nPkgLeafNodeIndex) myRealm.myLeafNodeIndex.find(id);
    if (index == null || index.myNode == null || !index.myNode.isChannel()) {
      return;
    }
    nTopicNode topic = (nTopicNode) index.myNode;

    if (index == null) {
      return;
    }
    switch (event.getCommand()){
      case 1:
        topic.removeDurable(event.getNameId());
        break;
      case 5:
        topic.updateDurable(event.getList()[0]);
        break;
      // Commands 0 and 4 apply each entry in the list in turn. A null list changes nothing, and
      // any command not listed is ignored.
      case 0:
      case 4:
        nBaseNamedObject[] bno = event.getList();
        if (bno != null) {
          for (int i = 0; i < bno.length; i++) {
            topic.updateDurable(bno[i]);
          }
        }

    }


  }

  /**
   * If the realm has no cluster yet, processCluster is tried first; if that throws, the event is
   * dropped. Command 9 forwards a status update, 10 sets the master by name, 12 sets a state from
   * the event's source and name, and other commands are ignored.
   */
  private void nClusterUpdate(nClusterEvent event)
  {
    if (myRealm.getCluster() == null)
    {
      try
      {
        myRealm.processCluster();
      }
      catch (Exception e)
      {
        return;
      }
    }
    switch (event.getCommand())
    {
      case 9:
        if (myRealm.getCluster() != null)
        {
          myRealm.getCluster().statusUpdate(event.getUpdate());
        }
        break;
      case 10:
        myRealm.getCluster().setMaster(event.getName());
        break;
      case 12:
        if (myRealm.getCluster() != null)
        {
          myRealm.getCluster().setState(event.getSource(), event.getName());
        }
        break;
    }
  }

  /**
   * Sets up the cluster lazily in the same way as nClusterUpdate, then acts on the command.
   * Command 1 registers the cluster described by the event, 10 and 15 add the remote realm to a
   * known cluster, 40 drops this realm's cluster reference, and 50 forwards a configuration
   * update.
   */
  private void handleClusterEvent(nClusterRequest event)
  {
    if (myRealm.getCluster() == null)
      {
        try
        {
          myRealm.processCluster();
        }
        catch (Exception e)
        {
          return;
        }
      }
      nRealmNode rn;
      switch (event.getCommand())
      {
      case 1:
        nClusterNode.registerCluster(event);
        break;
      case 10:
        nClusterNode cn = nClusterNode.find(event.getClusterName());
        if(cn!=null) {
          try {
            rn = myRealm.findRealm(event.getRemoteRealmName());
            // The membership check by realm name means a repeated event does not add the same
            // realm to the cluster twice. A lookup error is logged as fatal and nothing is added.
            if(rn!=null && cn.findNode(rn.getName())==null) {
              cn.addNode(rn);
            }
          } catch (nBaseAdminException e) {
            nConstants.logger.fatal(e);
          }
        }
        break;
      case 15:
        cn = nClusterNode.find(event.getClusterName());
        if(cn!=null) {
          try {
            rn = myRealm.findRealm(event.getRemoteRealmName());
            if(rn!=null && cn.findNode(rn.getName())==null) {
              cn.addNode(rn);
            }
          } catch (nBaseAdminException e) {
            nConstants.logger.fatal(e);
          }
        }
        break;
      case 40:
        nConstants.logger.warn("Realm "+myRealm.getName()+" Got destroy cluster event for cluster "+event.getClusterName());
        // If a cluster is registered under the name, this realm is removed from it and its cluster
        // reference cleared. If none is registered but the realm's own cluster has that name, only
        // the reference is cleared.
        if (event.getClusterName() != null){
          cn = nClusterNode.find(event.getClusterName());
          if (cn != null){
            if (cn.getName().equals(event.getClusterName())){
              try {
                nConstants.logger.warn("Realm "+myRealm.getName()+" Destroying local reference to cluster "+ event.getClusterName());
                cn.delNode(myRealm);
                myRealm.myClusterNode = null;
              }catch(Exception e){ nConstants.logger.error(e); }
            }
          } else if (myRealm.getCluster() != null && myRealm.getCluster().getName().equals(event.getClusterName())){
            myRealm.myClusterNode = null;
          }
        }
        break;
      case 50:
        cn = nClusterNode.find(event.getClusterName());
        if(cn!=null){
          cn.configUpdate(event);
        }
        break;
      // Every other command is only logged at info level.
      default: nConstants.logger.info("Cluster Event received " + event.getCommand());
    }
  }

  /**
   * Under the namespace lock, finds the interface by the event name and merges the event's ACL
   * list, converted to the admin form, into that interface's via list. An unknown interface, or
   * any exception, leaves the model unchanged.
   */
  private void modInterfaceVia(nSecurityEvent event)
  {
    try
    {
      synchronized (myRealm.myNamespaceLock)
      {
        nInterfaceStatus is = myRealm.myInterfaceManager.findInterface(event.getName());
        if (is != null)
        {
          fAclList aclList = event.getAcl();
          is.getInterface().getViaList().merge(is.getInterface().convertToAdminAPI(aclList));
        }
      }

    }
    catch (Exception e)
    {
    }
  }

  /**
   * Creates a join record on both ends. The source leaf comes from this realm's index by channel
   * attributes id. The destination leaf is found in whichever realm its attributes name: none
   * means this realm, and a different name is looked up in myRealmNodes and then in getRealmList.
   * If the index has no such leaf, a lookup by channel name in the resolved realm is used instead.
   * The outbound details go on the source and the inbound details on the destination, and both
   * nodes' observers are then notified.
   */
  private void handleNewJoin(nAddJoin event) {
    try {
      int sourceFound = 0;
      int destinationFound = 0;
      nPkgLeafNodeIndex destinationNode = null;
      nPkgLeafNodeIndex sourceNode = (nPkgLeafNodeIndex) myRealm.myLeafNodeIndex.find(event.getChannelAttributesId());
      nRealmNode realm = null;
      nChannelAttributes destinationChannel = event.getDestination();

      nRealm destinationRealm = destinationChannel.getRealm();
      // Destination attributes without a realm mean the destination is in this realm, so realm is
      // set to myRealm at once.
      if (destinationRealm == null) {
        realm = myRealm;
        destinationNode = (nPkgLeafNodeIndex) myRealm.myLeafNodeIndex.find(destinationChannel.getUniqueId());
      }
      else
      {
        // Same realm name: the local index is used, and realm stays null until findRealm fills it
        // in below.
        if (myRealm.getRealm().getName().equals(destinationRealm.getName())) {
          destinationNode = (nPkgLeafNodeIndex) myRealm.myLeafNodeIndex.find(destinationChannel.getUniqueId());
        }
        else {
          realm = (nRealmNode) myRealm.myRealmNodes.find(destinationChannel.getRealm().getName());
          if (realm == null) {
            //The destination realm is not among the known realm nodes, so search the realm list.
            Vector vRealms = myRealm.getRealmList();
            for (int ii=0;ii<vRealms.size();ii++){
              nRealmNode rNode = (nRealmNode) vRealms.elementAt(ii);
              if (rNode.getName().equals(destinationRealm.getName()) ){
                realm = rNode;
                destinationNode = (nPkgLeafNodeIndex) realm.myLeafNodeIndex.find(destinationChannel.getUniqueId());
                break;
              }
            }
          }else{
            destinationNode = (nPkgLeafNodeIndex) realm.myLeafNodeIndex.find(destinationChannel.getUniqueId());
          }
        }
      }

      if (sourceNode != null) {
        sourceFound = 1;
      }

      if (destinationNode != null) {
        destinationFound = 1;
      }

      nLeafNode remoteNode = null;

      // Without a source leaf in this realm nothing is recorded, even if the destination is known.
      if (sourceFound == 0) {
        return;
      }

      nLeafNode sourceChannel = sourceNode.myNode;

      if (destinationFound != 0) {
        remoteNode = destinationNode.myNode;
        // An indexed destination whose realm is still null gets it through findRealm, because the
        // realm name is needed for the key and for the relative path.
        if (realm == null)
          realm = myRealm.findRealm(destinationRealm.getName());
      } else {
        if (realm == null) {
          realm = myRealm.findRealm(destinationRealm.getName());
        }
        if (realm != null) {
          // Fallback when the destination is not in any index: the realm's node tree is searched
          // by channel name, and a miss ends the join.
          remoteNode = (nLeafNode) realm.findNode(destinationChannel.getName());
        }
        if (remoteNode == null) {
          return;
        }
      }
      // A destination node marked closed takes no new join.
      if (remoteNode.isClosed) {
        return;
      }

      String source = sourceChannel.getRelativePath(myRealm);
      String destination = remoteNode.getRelativePath(realm);
      String remoteRealm = realm.getName();
      String filter = event.getSelector();
      int hops = event.getHopCount();
      boolean hoover = event.allowPurge();

      // Leading slashes are stripped so that the keys are the same whether getRelativePath returns
      // a path with or without one.
      if (source.startsWith("/")) {
        source = source.substring(1);
      }

      if (destination.startsWith("/")) {
        destination = destination.substring(1);
      }

      // Example: source a/b, destination c and remote realm r2 give the key a/b:c@r2>-1. longKey
      // keeps only the text before the first '>', which is a/b:c@r2.
      String key = source + ":" + destination + "@" + remoteRealm + ">" + -1L;
      String longKey = key.substring(0, key.indexOf('>'));

      // When the remote node's channel mode is 101, hoover is forced to false for both details
      // built below.
      if (remoteNode.getAttributes().getChannelMode() == 101) {
          hoover = false;
        }

      // out describes the remote end from the source's side, with the flag true and the full hop
      // count. in describes the source from the remote side, with the flag false and one hop
      // fewer; for example, a hop count of 3 gives 3 and 2.
      nJoinDetails out = new nJoinDetails(remoteNode, filter, true, hops, hoover, event.isArchival());

      nJoinDetails in = new nJoinDetails(sourceChannel, filter, false, hops - 1, hoover, event.isArchival());

      // putIfAbsent keeps an outbound entry already stored under the same key. Observers are still
      // notified with the new out object.
      sourceChannel.myOutbound.putIfAbsent(longKey, out);
      synchronized (remoteNode.myInbound) {
        // The inbound map is keyed by source node. The scan runs under the map's monitor and skips
        // the put when details equal to in already exist from a node in the source's realm, so the
        // same join from that realm is not recorded twice.
        Iterator it = remoteNode.myInbound.entrySet().iterator();
        boolean found = false;
        while (it.hasNext()) {
          Map.Entry entry = (Map.Entry) it.next();
          nJoinDetails current = (nJoinDetails) entry.getValue();

          if ((current.equals(in)) && (((nLeafNode) entry.getKey()).getRealm().getName().equals(sourceChannel.getRealm().getName()))) {
            found = true;
            break;
          }
        }
        if (!found) {
          remoteNode.myInbound.put(sourceChannel, in);
        }
      }

      // Both nodes are marked changed before they are notified, so observers on each end receive
      // the new details.
      sourceChannel.setHasChanged(true);
      remoteNode.setHasChanged(true);
      sourceChannel.notifyObservers(out);
      remoteNode.notifyObservers(in);
    }
    catch (Exception l_ex) {
      l_ex.printStackTrace();
    }
  }

  /**
   * Removes a join record. It resolves the source and destination exactly as handleNewJoin does,
   * then finds the outbound details under the same long key. It deletes those details from the
   * source and the matching inbound details from the remote node, marks them removed and notifies
   * both ends.
   */
  private void handleDelJoin(nDelJoin event) {
    try {
      int sourceFound = 0;
      int destinationFound = 0;
      nPkgLeafNodeIndex destinationNode = null;
      nPkgLeafNodeIndex sourceNode = (nPkgLeafNodeIndex) myRealm.myLeafNodeIndex.find(event.getChannelAttributesId());
      nRealmNode realm = null;
      nChannelAttributes destinationChannel = event.getDestinationAttributes();

      nRealm destinationRealm = destinationChannel.getRealm();
      if (destinationRealm == null) {
        realm = myRealm;
        destinationNode = (nPkgLeafNodeIndex) myRealm.myLeafNodeIndex.find(destinationChannel.getUniqueId());
      }
      else
      {
        if (myRealm.getRealm().getName().equals(destinationRealm.getName())) {
          destinationNode = (nPkgLeafNodeIndex) myRealm.myLeafNodeIndex.find(destinationChannel.getUniqueId());
        }
        else {
          realm = (nRealmNode) myRealm.myRealmNodes.find(destinationChannel.getRealm().getName());
          if (realm == null) {
            //The destination realm is not among the known realm nodes, so search the realm list.
            Vector vRealms = myRealm.getRealmList();
            for (int ii=0;ii<vRealms.size();ii++){
              nRealmNode rNode = (nRealmNode) vRealms.elementAt(ii);
              if (rNode.getName().equals(destinationRealm.getName()) ){
                realm = rNode;
                destinationNode = (nPkgLeafNodeIndex) realm.myLeafNodeIndex.find(destinationChannel.getUniqueId());
                break;
              }
            }
          }else{
            destinationNode = (nPkgLeafNodeIndex) realm.myLeafNodeIndex.find(destinationChannel.getUniqueId());
          }
        }
      }

      if (sourceNode != null) {
        sourceFound = 1;
      }

      if (destinationNode != null) {
        destinationFound = 1;
      }

      nLeafNode remoteNode = null;

      if (sourceFound == 0) {
        return;
      }

      nLeafNode sourceChannel = sourceNode.myNode;

      if (destinationFound != 0) {
        remoteNode = destinationNode.myNode;
        if (realm == null)
          realm = myRealm.findRealm(destinationRealm.getName());
      } else {
        if (realm == null) {
          realm = myRealm.findRealm(destinationRealm.getName());
        }
        if (realm != null) {
          remoteNode = (nLeafNode) realm.findNode(destinationChannel.getName());
        }
        if (remoteNode == null) {
          return;
        }
      }
      if (remoteNode.isClosed) {
        return;
      }

      String source = sourceChannel.getRelativePath(myRealm);
      String destination = remoteNode.getRelativePath(realm);

      String remoteRealm = realm.getName();

      if (source.startsWith("/")) {
        source = source.substring(1);
      }

      if (destination.startsWith("/")) {
        destination = destination.substring(1);
      }

      String key = source + ":" + destination + "@" + remoteRealm + ">" + -1L;
      String longKey = key.substring(0, key.indexOf('>'));

      nJoinDetails currentOutbound = (nJoinDetails) sourceChannel.myOutbound.get(longKey);
      if(currentOutbound ==null){
        // Second try at the key: the name of the realm node's underlying nRealm is used in place
        // of the node name, and there is no >-1 part, for example a/b:c@ followed by that name.
        longKey = source + ":" + destination + "@" + realm.getRealm().getName();
        currentOutbound = (nJoinDetails) sourceChannel.myOutbound.get(longKey);
      }

      if (currentOutbound != null) {
        sourceChannel.myOutbound.remove(longKey);
        // The inbound entry is removed from the remote node held in the stored outbound details,
        // which may differ from remoteNode resolved above.
        nJoinDetails inboundDetails = (nJoinDetails) currentOutbound.getRemoteNode().myInbound.get(sourceChannel);
        currentOutbound.getRemoteNode().myInbound.remove(sourceChannel);
        // The remote end is notified only when it actually held inbound details for this source. A
        // failure while notifying is logged and does not stop the source notification.
        if (inboundDetails != null) {
          inboundDetails.setRemoved(true);
          currentOutbound.getRemoteNode().setHasChanged(true);
          try {
            currentOutbound.getRemoteNode().notifyObservers(inboundDetails);
          } catch (Exception e) {
            nConstants.logger.error(e);
          }
        }
      }

      sourceChannel.setHasChanged(true);

      if (currentOutbound != null) {
        currentOutbound.setRemoved(true);
      }

      // The source's observers are notified even when no outbound entry was found; in that case
      // they receive null.
      sourceChannel.notifyObservers(currentOutbound);
    }
    catch (Exception l_ex) {
      l_ex.printStackTrace();
    }
  }

  /**
   * Commands 0, 1 and 3 set the zone from the event's name and identifier, or clear it with null
   * when the identifier is missing. Command 2 removes the zone built from the same two values. Any
   * other command only logs a warning.
   */
  private void handleZoneEvent(nZoneEvent event) {
    int command = event.getCommand();
    switch (command) {
    case 0: //falls through
    case 1: //falls through
    case 3:
      if (event.getUniqueIdentifier() != null) {
        myRealm.getZoneManager().setZone(new nZone(event.getZoneName(), event.getUniqueIdentifier()));
      } else {
        myRealm.getZoneManager().setZone(null);
      }
      break;
    case 2:
      myRealm.getZoneManager().removeZone(new nZone(event.getZoneName(), event.getUniqueIdentifier()));
      break;
    default:
      if (nConstants.logger.isWarningEnabled()) {
        nConstants.logger.warn("Received an unknown ID for zone event: " + command);
      }
    }
  }

  /**
   * The entries from the event's iterator go to update for commands 0, 2 and 3 and to del for
   * command 1. Any other command logs a warning.
   */
  private void handleRemoteInterestEvent(nRemoteInterestEvent event) {
    int command = event.getCommand();
    switch (command) {
    case 0: //falls through;
    case 2: //falls through;
      myRealm.getRemoteInterestManager().update(event.iterator());
      break;
    case 1:
      myRealm.getRemoteInterestManager().del(event.iterator());
      break;
    case 3:
      myRealm.getRemoteInterestManager().update(event.iterator());
      break;
    default:
      if (nConstants.logger.isWarningEnabled()) {
        nConstants.logger.warn("Received an unknown ID for remote interest event: " + command);
      }
    }
  }

  /**
   * The command selects adding, deleting or modifying the interface described by the event's
   * driver configuration; adding and modifying also pass the event status. Other commands are
   * ignored.
   */
  private void manageAdapter(nManageAdapters event)
  {
    int command = event.getCommand();
    fDriverConfig config = event.getConfig();
    switch (command)
    {
    case 0:
      myRealm.getInterfaceManager().addInterface(config, event.getStatus());
      break;
    case 1:
      myRealm.getInterfaceManager().delInterface(config);
      break;
    case 2:
      myRealm.getInterfaceManager().modInterface(config, event.getStatus());
    }
  }

  /**
   * Finds the interface by name. An illegal name is logged and an unknown one ignored, and neither
   * notifies anyone.
   */
  private void controlAdapter(nControlAdapters event)
  {
    int command = event.getCommand();
    String name = event.getName();
    nInterfaceStatus is = null;
    try
    {
      is = myRealm.getInterfaceManager().findInterface(name);
    }
    catch (nAdminIllegalArgumentException e)
    {
      nConstants.logger.warn(e);
      return;
    }
    if (is == null) {
      return;
    }
    // Commands 0 to 3 set the status equal to the command. Command 4 sets status 3 and then
    // reloads the interface. The observers are notified afterwards for any command, including ones
    // that match no case.
    switch (command)
    {
    case 0:
      is.setStatus(0);
      break;
    case 1:
      is.setStatus(1);
      break;
    case 2:
      is.setStatus(2);
      break;
    case 3:
      is.setStatus(3);
      break;
    case 4:
      is.setStatus(3);
      myRealm.getInterfaceManager().reloadInterface(name);
    }

    is.notifyObservers();
  }

  /**
   * Under the namespace lock, finds the leaf by channel id. A single ACL entry is removed or
   * replaced, while a full ACL list is merged. A missing channel, or any Throwable, leaves the
   * model unchanged.
   */
  private void modChannelAcl(nSecurityEvent event)
  {
    try
    {
      synchronized (myRealm.myNamespaceLock)
      {
        int exists = 0;

        nPkgLeafNodeIndex channel = (nPkgLeafNodeIndex) myRealm.myLeafNodeIndex.find(event.getChannelId());

        if (channel != null)
          exists = 1;
        if (exists != 0)
        {
          nLeafNode c = channel.myNode;
          fAclList aclList = event.getAcl();

          if (aclList == null)
          {
            nACLEntry entry = c.convertToAdminAPI(event.getAclEntry());
            if (event.removeAcl())
            {
              // Presence is checked by the entry's subject. Removal and its notification happen
              // only when the subject is present.
              if (c.getACLs().contains(entry.getSubject()))
              {
                c.getACLs().remove(entry);
                c.getACLs().notifyObservers(entry);
              }
            }
            else
            {
              // An existing entry for the same subject is removed first, so the add replaces it
              // and leaves no duplicate. Observers are notified in either case.
              if (c.getACLs().contains(entry.getSubject()))
                c.getACLs().remove(entry);
              c.getACLs().add(entry);
              c.getACLs().notifyObservers(entry);
            }
          }
          else
          {
            nACL a = c.getACLs();
            // The merge runs under the ACL object's monitor, and notifyAll wakes threads waiting
            // on that ACL.
            synchronized (a)
            {
              a.merge(c.convertToAdminAPI(aclList));
              a.notifyAll();
            }
          }
        }
      }
    }
    catch (Throwable e)
    {
    }
  }

  /**
   * Finds the container named by the event and applies the security change to every leaf beneath
   * it. A name that is missing, or that resolves to a node which is not a container, has no effect
   * because the exception is swallowed.
   */
  private void modContainerAcl(nSecurityEvent event)
  {
    try
    {
      synchronized (myRealm.myNamespaceLock)
      {
        String name = event.getName();
        nContainer cont = (nContainer) myRealm.findNode(name);
        if (cont != null)
          searchNodes(cont.getNodes(), event);
      }
    }
    catch (Exception e)
    {
    }
  }

  /**
   * Walks the nodes depth first, going into realm nodes and containers. For each leaf, a single
   * entry is removed or replaced. A full ACL list is merged only into channels when setChannels is
   * true and into queues when setQueues is true. An exception ends the walk at the current level
   * only, because each recursive call catches its own.
   */
  private void searchNodes(Enumeration lNodes, nSecurityEvent sevent)
  {
    try
    {
      while (lNodes.hasMoreElements())
      {
        nNode n = (nNode) lNodes.nextElement();
        if ((n instanceof nRealmNode))
        {
          Enumeration e = ((nRealmNode) n).getNodes();
          searchNodes(e, sevent);
        }
        else if ((n instanceof nContainer))
        {
          Enumeration e = ((nContainer) n).getNodes();
          searchNodes(e, sevent);
        }
        else if ((n instanceof nLeafNode))
        {
          nLeafNode l = (nLeafNode) n;
          if (!sevent.isAcl())
          {
            nACLEntry entry = l.convertToAdminAPI(sevent.getAclEntry());
            if (sevent.removeAcl())
            {
              l.getACLs().remove(entry);
              l.getACLs().sendToObservers(entry);
            }
            else
            {
              nACLEntry exists = null;
              try
              {
                // If find throws, the entry is treated as absent and simply added.
                exists = l.getACLs().find(entry);
              }
              catch (Exception ex) {
              }
              if (exists != null) {
                l.getACLs().remove(entry);
              }
              l.getACLs().add(entry);
              l.getACLs().sendToObservers(entry);
            }
          }
          else if (((l.isChannel()) && (sevent.isSetChannels())) || ((l.isQueue()) && (sevent.isSetQueues())))
          {
            fAclList aclList = sevent.getAcl();

            l.getACLs().merge(l.convertToAdminAPI(aclList));
          }
        }
      }
    }
    catch (Exception e)
    {
    }
  }

  /**
   * In realm mode the entries change the realm's own ACL. Command 2 removes only subjects that are
   * present; every other command replaces or adds each entry. Otherwise each listed node path is
   * resolved and the entries are applied to the leaves beneath it. Both modes end by waking every
   * waiter on the namespace lock.
   */
  private void securityRequest(nACLEntryRequests event)
    throws Exception
  {
    if (myRealm == null)
      return;
    if (event.setRealm())
    {
      // getACLs is invoked when myACLs is null, ahead of the synchronized blocks below that lock
      // on myACLs.
      if (myRealm.myACLs == null)
        myRealm.getACLs();
      if (event.getCommand() == 2)
      {
        synchronized (myRealm.myACLs)
        {
          for (fAclEntry afAclEntry : event.getEntries())
          {
            nACLEntry ne = myRealm.convertToAdminAPI(afAclEntry);
            if (myRealm.myACLs.contains(ne.getSubject())) {
              myRealm.myACLs.remove(ne);
              // notify wakes a single thread waiting on the ACL object, once for each entry
              // changed.
              myRealm.myACLs.notify();
              myRealm.myACLs.notifyObservers(ne);
            }
          }
        }
      }

      else {
        synchronized (myRealm.myACLs)
        {
          for (fAclEntry afAclEntry : event.getEntries())
          {
            nACLEntry ne = myRealm.convertToAdminAPI(afAclEntry);
            if (myRealm.myACLs.contains(ne.getSubject())) {
              myRealm.myACLs.remove(ne);
            }
            myRealm.myACLs.add(ne);
            myRealm.myACLs.notify();
            myRealm.myACLs.notifyObservers(ne);
          }
        }
      }
      synchronized (myRealm.myNamespaceLock)
      {
        myRealm.myNamespaceLock.notifyAll();
      }return;
    }

    String[] nodes = event.getNodes();
    for (int i = 0; i < nodes.length; i++)
    {
      nNode node;
      // Path resolution: / is the realm itself, /a/b/ is looked up as /a/b, and a is looked up as
      // written. Paths that resolve to nothing are skipped.
      if (nodes[i].equals("/"))
        node = myRealm;
      else if (nodes[i].endsWith("/"))
        node = myRealm.findNode(nodes[i].substring(0, nodes[i].length() - 1));
      else {
        node = myRealm.findNode(nodes[i]);
      }
      if (node != null)
      {
        searchNodes(node, event);
      }
    }
    synchronized (myRealm.myNamespaceLock)
    {
      myRealm.myNamespaceLock.notifyAll();
    }
  }

  /**
   * Goes into containers and applies the request to each leaf it reaches. Command 1 merges all
   * entries as a single list under the ACL's monitor and then calls notifyAll. Command 2 removes
   * each entry, and any other command replaces each entry. Every Throwable is swallowed.
   */
  private void searchNodes(nNode lNode, nACLEntryRequests lEvent)
  {
    try
    {
      if ((lNode instanceof nContainer))
      {
        Enumeration e = ((nContainer) lNode).getNodes();
        while (e.hasMoreElements())
          searchNodes((nNode) e.nextElement(), lEvent);
      }
      else if ((lNode instanceof nLeafNode))
      {
        nLeafNode node = (nLeafNode) lNode;
        // A leaf passes only if it is a channel with setChannels true or a queue with setQueues
        // true. For example, a queue whose request has setQueues false makes the method return
        // here.
        if (((!node.isChannel()) || (!lEvent.setChannels())) && ((!node.isQueue()) || (!lEvent.setQueues())))
          return;
        if (lEvent.getCommand() == 1)
        {
          nACL acl = node.getACLs();
          fAclList l = new fAclList();
          for (int i = 0; i < lEvent.getEntries().length; i++)
            l.add(lEvent.getEntries()[i]);

          synchronized (acl)
          {
            acl.merge(node.convertToAdminAPI(l));
            acl.notifyAll();
          }
        }
        else
        {
          fAclEntry[] rentries = lEvent.getEntries();
          for (fAclEntry fAclEntry1 : rentries)
          {
            nACLEntry entry = node.convertToAdminAPI(fAclEntry1);
            if (lEvent.getCommand() == 2)
            {
              node.getACLs().remove(entry);
              node.getACLs().sendToObservers(entry);
            }
            else {
              nACLEntry exists = null;
              try
              {
                exists = node.getACLs().find(entry);
              }
              catch (Exception ex) {
              }
              if (exists != null) {
                node.getACLs().remove(entry);
              }node.getACLs().add(entry);
              node.getACLs().sendToObservers(entry);
            }
          }
        }
      }
    }
    catch (Throwable e)
    {
    }
  }

  /**
   * Under the namespace lock, and only when the event names this realm: a full ACL list is merged
   * into myACLs, or becomes myACLs if it is still null. A single entry is removed or replaced in
   * myACLs, which is first built from the base realm's ACL if it is still null.
   */
  private void modRealmAcl(nSecurityEvent event)
  {
    try
    {
      synchronized (myRealm.myNamespaceLock)
      {
        String name = event.getName();

        if (myRealm.myACLs == null) {
          myRealm.getACLs();
        }
        if (name.equals(myRealm.getName())) {
          fAclList acl = event.getAcl();

          if (event.getAcl() != null)
          {
            if (myRealm.myACLs == null)
              myRealm.myACLs = myRealm.convertToAdminAPI(acl);
            else
              myRealm.myACLs.merge(myRealm.convertToAdminAPI(acl));
          }
          else {
            if (myRealm.myACLs == null) {
              myRealm.myACLs = myRealm.convertToAdminAPI(myRealm.myBaseRealm.getACL());
            }
            if (event.removeAcl()) {
              synchronized (myRealm.myACLs) {
                nACLEntry entry = myRealm.convertToAdminAPI(event.getAclEntry());
                // Removal happens only when the subject is present, and only then are the waiter
                // and the observers notified.
                if (myRealm.myACLs.contains(entry.getSubject())) {
                  myRealm.myACLs.remove(entry);
                  myRealm.myACLs.notify();
                  myRealm.myACLs.notifyObservers(entry);
                }
              }
            }
            else {
              synchronized (myRealm.myACLs) {
                nACLEntry entry = myRealm.convertToAdminAPI(event.getAclEntry());
                if (myRealm.myACLs.contains(entry.getSubject())) {
                  myRealm.myACLs.remove(entry);
                }
                myRealm.myACLs.add(entry);
                myRealm.myACLs.notify();
                myRealm.myACLs.notifyObservers(entry);
              }
            }
          }
        }
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Under the namespace lock, command 20 deletes the first scheduler node whose name matches the
   * request. Any other command with a scheduler set builds an nScheduler, adds it to the manager
   * and notifies the manager's observers.
   */
  private void handleSchedulerEvents(nSchedulerRequest request)
  {
    try
    {
      synchronized (myRealm.myNamespaceLock)
      {
        if (request.getCommand() == 20)
        {
          String schedulerName = request.getScheduler();
          Enumeration lNodes = myRealm.myManager.getNodes();
          boolean found = false;
          nScheduler existing = null;
          // The loop stops at the first match, so at most one scheduler node is deleted for each
          // request.
          while ((lNodes.hasMoreElements()) && (found == false))
          {
            Object o = lNodes.nextElement();
            if ((o instanceof nScheduler))
            {
              nScheduler n = (nScheduler)o;
              if (n.getName().equals(schedulerName))
              {
                found = true;
                existing = n;
              }
            }
          }
          if (found) {
            myRealm.myManager.delNode(existing);
          }
        }
        else if (request.getScheduler() != null)
        {
          String id = null;
          // Values in the session's current scheduler configuration are String arrays. The key of
          // the first entry whose element 1 equals the scheduler text becomes the id; if no entry
          // matches, id stays null.
          for (Map.Entry entry : ((nAdminSession)myRealm.getSession()).getSchedulerConfig().getCurrent().entrySet()) {
            if ((((String[])entry.getValue())[1] != null) && (((String[])entry.getValue())[1].equals(request.getScheduler())))
            {
              id = (String)entry.getKey();
              break;
            }
          }
          nScheduler nSched = new nScheduler(myRealm.myManager, id, 
            request.getScheduler(), request.getSubject(), request.isClusterWide());
          myRealm.myManager.addNode(nSched);

          myRealm.myManager.setHasChanged(true);
          myRealm.myManager.notifyObservers(nSched);
        }
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Finds the leaf by unique id. It removes that leaf from the index, from its parent container
   * and from the session's channel cache, in that order, and only traces any failure. Waiters on
   * the namespace lock are woken whether or not a channel was found.
   */
  private void delChannel(nDeleteChannel event)
  {
    try {
      synchronized (myRealm.myNamespaceLock)
      {
        boolean exists = false;

        nPkgLeafNodeIndex channel = (nPkgLeafNodeIndex) myRealm.myLeafNodeIndex.find(event.getChannelAttributes().getUniqueId());

        if (channel != null)
          exists = true;
        if (exists) {
          nLeafNode toBeDeleted = channel.myNode;
          nContainer container = (nContainer) toBeDeleted.getParent();
          try {
            // The index entry is removed first, so if delNode throws, the leaf stays in its
            // container with no index entry.
            myRealm.myLeafNodeIndex.remove(channel);
            container.delNode(toBeDeleted);
            ((nAdminSession)myRealm.getSession()).removeCachedChannel(toBeDeleted.myChannel.getAttributes());
          } catch (Exception e) {
            nConstants.logger.trace(e);
          }
        }
        myRealm.myNamespaceLock.notifyAll();
      }
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * A node already present under the event's name but with different attributes is deleted as in
   * delChannel and treated as absent. When no node remains, the session's channel stats for that
   * name are scanned, and each exact-name match not yet indexed is parsed into a leaf and indexed.
   * A node whose attributes match is left as it is.
   */
  private void addChannel(nMakeChannel event)
  {
    try
    {
      synchronized (myRealm.myNamespaceLock)
      {
        nLeafNode exists = ((nLeafNode)myRealm.findNode(event.getChannelAttributes().getName(), false));
        if ((exists != null) && 
          (!exists.getAttributes().isMatch(event.getChannelAttributes()))) {
          nPkgLeafNodeIndex channel = null;

          channel = (nPkgLeafNodeIndex) myRealm.myLeafNodeIndex.find(exists.getAttributes().getUniqueId());

          nLeafNode toBeDeleted = channel.myNode;

          nContainer container = (nContainer) toBeDeleted.getParent();
          try {
            myRealm.myLeafNodeIndex.remove(channel);
            container.delNode(toBeDeleted);
            ((nAdminSession)myRealm.getSession()).removeCachedChannel(toBeDeleted.myChannel.getAttributes());
            exists = null;
          } catch (Exception e) {
            nConstants.logger.trace(e);
          }
        }

        if (exists == null) {
          Vector v = myRealm.mySession.getChannelStats(event.getChannelAttributes().getName());
          for (int j = 0; j < v.size(); j++) {
            nSecureChannel rts = (nSecureChannel)v.elementAt(j);
            // The stats vector is filtered by exact name, so other channels returned in it are not
            // added.
            if (rts.getName().equals(event.getChannelAttributes().getName()))
            {
              nPkgLeafNodeIndex channel = null;

              channel = (nPkgLeafNodeIndex) myRealm.myLeafNodeIndex.find(event.getChannelAttributes().getUniqueId());

              // The check uses the event's unique id, while the new index entry uses the stats
              // entry's unique id. A repeated event therefore finds the leaf already indexed and
              // adds nothing.
              if (channel == null) {
                nLeafNode leaf = (nLeafNode)myRealm.parseName(rts.getName(), rts);
                myRealm.myLeafNodeIndex.add(new nPkgLeafNodeIndex(rts.getAttributes().getUniqueId(), leaf));
              }
            }
          }
        }

        myRealm.myNamespaceLock.notifyAll();
      }
    }
    catch (Exception e)
    {
    }
  }

  /**
   * Acts only if a node with the new name already exists. For each stats entry with exactly that
   * name, the leaf indexed under the event's channel attributes id is replaced: the old one is
   * removed from the index and its container, with failures ignored, and a fresh leaf is parsed
   * from the stats and indexed under their unique id. If no leaf is indexed under that id, nothing
   * changes.
   */
  private void modChannel(nChangeAttributes event)
  {
    try
    {
      synchronized (myRealm.myNamespaceLock)
      {
        if (myRealm.findNode(event.getNewAttributes().getName(), false) == null) return;
        Vector v = myRealm.mySession.getChannelStats(event.getNewAttributes().getName());
        for (int j = 0; j < v.size(); j++) {
          nSecureChannel rts = (nSecureChannel)v.elementAt(j);
          if (rts.getName().equals(event.getNewAttributes().getName()))
          {
            nPkgLeafNodeIndex channel = (nPkgLeafNodeIndex) myRealm.myLeafNodeIndex.find(event.getChannelAttributesId());

            boolean exists = false;
            if (channel != null)
              exists = true;
            if (exists)
            {
              nLeafNode toBeDeleted = channel.myNode;
              nContainer container = (nContainer) toBeDeleted.getParent();
              try {
                myRealm.myLeafNodeIndex.remove(channel);
                container.delNode(toBeDeleted);
              } catch (Exception e) {
              }
              nLeafNode leaf = (nLeafNode)myRealm.parseName(rts.getName(), rts);
              myRealm.myLeafNodeIndex.add(new nPkgLeafNodeIndex(rts.getAttributes().getUniqueId(), leaf));
            }
          }
        }
      }
    }
    catch (Exception e)
    {
    }
  }
}
