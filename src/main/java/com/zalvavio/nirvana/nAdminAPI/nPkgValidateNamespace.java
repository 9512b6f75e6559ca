/*
 * Refreshes a realm node's tree of channels and queues from the server, run as a Runnable. run
 * retries once a second until realm and channel stats arrive or the realm closes, then matches
 * each server channel to a node by name and unique id, rebuilding stale nodes. It merges a sorted
 * index of those leaf nodes into the realm's leaf index with itself as the MergeManager, so index
 * entries missing from the new set come back through deleted and lose their nodes. After that it
 * syncs durables on topic nodes and links the other realms the session reports through the static
 * list shared by realm nodes.
 */
package com.zalvavio.nirvana.nAdminAPI;

import com.zalvavio.foundation.collections.MergeManager;
import com.zalvavio.foundation.collections.SortedObject;
import com.zalvavio.foundation.collections.SortedVector;
import com.zalvavio.nirvana.client.nDurable;
import com.zalvavio.nirvana.nAdmin.nSecureChannel;
import com.zalvavio.nirvana.nAdmin.nSecureRealm;

import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

final class nPkgValidateNamespace
  implements Runnable, MergeManager
{
  private final nRealmNode myRealm;

  public nPkgValidateNamespace(nRealmNode parent)
  {
    myRealm = parent;
  }

  public void merge(SortedObject a, SortedObject b) {
  }

  public void added(SortedObject o) {
  }

  /**
   * Called by the merge for an old index entry with no counterpart in the new set; removes that
   * entry's node from its parent container, and any failure, such as a parent that is not a
   * container, is swallowed.
   */
  public void deleted(SortedObject o) {
    try {
      nPkgLeafNodeIndex node = (nPkgLeafNodeIndex)o;
      nNode myNode = node.myNode;
      ((nContainer)myNode.getParent()).delNode(myNode);
    }
    catch (Exception localException) {
    }
  }

  public void run() {
    try {
      // Cleared first so the base realm stays null until fresh stats are fetched.
      myRealm.myBaseRealm = null;

      Vector channels = null;
      SortedVector of = null;
      boolean gotChannels = false;

      // retry once a second until the realm and channel stats are available
      while (!gotChannels) {
        // Checked on every pass so a closed realm ends the task instead of retrying forever.
        if (myRealm.isClosed) return;
        try
        {
          myRealm.myBaseRealm = myRealm.mySession.getRealmStats(myRealm.myName);
          channels = myRealm.mySession
            .getChannelStats();

          // Created only after both stats calls succeed, so once the loop exits normally `of` is
          // non-null even if the channel list is null.
          of = new SortedVector();
          gotChannels = true;
        }
        catch (Exception ex2)
        {
          try {
            Thread.sleep(1000L); } catch (Exception ex) {
          }
        }
      }
      if (channels != null) {
        for (int i = 0; i < channels.size(); i++) {
          nSecureChannel ch = (nSecureChannel)channels.elementAt(i);
          try {
            nNode node = myRealm.findNode(ch.getName());
            if (node != null)
            {
              if ((node instanceof nLeafNode)) {
                nLeafNode leaf = (nLeafNode)node;
                // Same name but a different unique id means the node stands for another channel
                // instance, so it is detached and rebuilt by parseName below.
                if (leaf.getAttributes()
                  .getUniqueId() != ch.getAttributes().getUniqueId()) {
                  ((nContainer)leaf.getParent()).delNode(node);
                  node = null;
                }
              }
            }
            if (node == null) {
              node = myRealm.parseName(ch.getName(), ch);
            }
            // The cast assumes a leaf node; if it fails, the exception is logged and this channel
            // is left out of the index.
            nPkgLeafNodeIndex idx = new nPkgLeafNodeIndex(ch.getAttributes()
              .getUniqueId(), (nLeafNode)node);

            of.add(idx);
          } catch (Exception ex) {
            nConstants.logger.fatal(ex);
          }
        }
      }
      // Index entries absent from `of` reach deleted above, which removes their nodes from the
      // tree.
      myRealm.myLeafNodeIndex.merge(of, this);

      // Runs after the merge so findNode sees the rebuilt nodes.
      checkDurableNodes(channels);
      try {
        if (myRealm.isClosed) return;
      }
      catch (Exception e) {
        e.printStackTrace();
      }
      Vector realmList = myRealm.mySession.getRealmStats();

      // Provisional count from the server list; replaced below by the linked realm nodes plus one
      // for this realm.
      myRealm.myNoOfRealms = realmList.size();

      // Lookup and linking happen under the lock of the static list shared by all realm nodes.
      synchronized (nRealmNode.myRealmLists) {
        for (int i = 0; i < realmList.size(); i++) {
          nSecureRealm baseRealm = (nSecureRealm)realmList
            .elementAt(i);
          if (!baseRealm.getName().equalsIgnoreCase(myRealm.getName())) {
            nRealmNode realmTemp = (nRealmNode)nRealmNode.myRealmLists
              .find(baseRealm.getName());
            // An unknown realm is handed to createPkgThreadUpdate; a known one is added to this
            // realm's nodes only if not already there.
            if (realmTemp == null)
              myRealm.createPkgThreadUpdate(baseRealm);
            else if (myRealm.myRealmNodes.get(realmTemp) == null) {
              myRealm.myRealmNodes.add(realmTemp);
            }
          }
        }
      }
      myRealm.myNoOfRealms = (myRealm.myRealmNodes.size() + 1);
    }
    catch (Exception e) {
      nConstants.logger.fatal(e); }
  }

  /**
   * For each channel whose node is a topic node, fetches the server's current durables and
   * reconciles the node's durable list, removals before additions. A failure on one channel is
   * printed and the loop moves on.
   */
  private void checkDurableNodes(Vector channels)
  {
    if (channels != null)
      for (int i = 0; i < channels.size(); i++) {
        nSecureChannel ch = (nSecureChannel)channels.elementAt(i);
        try {
          nNode n = myRealm.findNode(ch.getName());
          if ((n instanceof nTopicNode)) {
            nTopicNode node = (nTopicNode)n;
            nDurable[] durables = myRealm.mySession
              .findChannel(node.getAttributes())
              .getDurableManager()
              .getAll();
            removeDeletedDurables(node, durables);
            addCreatedDurables(node, durables);
          }
        }
        catch (Exception ex)
        {
          ex.printStackTrace();
        }
      }
  }

  /**
   * Adds a node for each server durable whose name matches no existing durable node, marking the
   * topic changed and notifying observers with each new node. Example: nodes [a], server [a, b]
   * gives b only.
   */
  private void addCreatedDurables(nTopicNode node, nDurable[] durables)
  {
    List durableNodes = node.getDurableList();
    List createdDurables = new LinkedList();
    if (durables != null) {
      for (nDurable d : durables) {
        boolean exists = false;
        for (nDurableNode n : (List<nDurableNode>)durableNodes) {
          if (n.myName.equals(d.getName())) {
            exists = true;
          }
        }
        if (!exists) {
          createdDurables.add(d);
        }
      }
    }
    if (createdDurables.size() != 0) {
      for (nDurable d : (List<nDurable>)createdDurables) {
        nDurableNode durable = node.updateDurable(d);
        node.setHasChanged(true);
        node.notifyObservers(durable);
      }
    }
  }

  /**
   * Strikes each server durable by name from the node's list; what remains has no server
   * counterpart and is removed by unique id. Example: nodes [a, b, c], server [a, c] leaves b,
   * which is removed.
   */
  private void removeDeletedDurables(nTopicNode node, nDurable[] durables)
  {
    List<nDurableNode> durableNodes = node.getDurableList();
    if (durables != null) {
      for (nDurable d : durables) {
        for (int i = 0; i < durableNodes.size(); i++) {
          if (d.getName().equals(((nDurableNode)durableNodes.get(i)).myName)) {
            durableNodes.remove(i);
            break;
          }
        }
      }
    }
    // whatever is left no longer exists on the server
    if (durableNodes.size() != 0)
      for (nDurableNode n : durableNodes) {
        node.removeDurable(n.getUniqueId());
      }
  }
}
