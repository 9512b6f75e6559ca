/*
 * Mirrors data group events onto an admin tree of data group and stream nodes. An
 * insertion-ordered map keyed by group ID links each nDataGroup to its nDataGroupNode;
 * createdGroup and addDataGroup fill it and deletedGroup removes entries. Stream additions and
 * deletions change the container, then are relayed to the listeners of the affected group node.
 * Most handlers work through the container given to setContainer, and they swallow the exceptions
 * they catch.
 */
package com.zalvavio.nirvana.nAdminAPI;

import com.zalvavio.nirvana.client.nDataGroup;
import com.zalvavio.nirvana.client.nDataGroupListener;
import com.zalvavio.nirvana.client.nDataStream;

import java.util.LinkedHashMap;

/**
 * Internal classes for group mananger.
 *
 */
public class nPkgDataGroupListener implements nDataGroupListener {
	private nDataGroupsContainer myContainer =null;
	private LinkedHashMap myDataGroups = new LinkedHashMap();

    public void setContainer(nDataGroupsContainer container) {
		myContainer = container;
	}

	/**
	 * Returns null when no node is recorded for the ID.
	 */
	public nDataGroupNode getDataGroup(long id) {
		return (nDataGroupNode) myDataGroups.get(id);
	}
	
	public synchronized void addDataGroup(nDataGroupNode node) {
		myDataGroups.put(node.getDataGroup().getID(), node);
	}

	@Override
	synchronized public void addedStream(nDataGroup group, nDataStream stream, int pos) {
		try {
			nDataGroupNode node = (nDataGroupNode) myDataGroups.get(group.getID());
			// The stream node is added to the container before the group node's listeners hear of
			// the addition.
			myContainer.addNode(new nDataStreamNode(stream, node));
			for (int i=0; i<node.myListeners.size(); i++) {
                ((nDataGroupListener)node.myListeners.elementAt(i)).addedStream(group,stream,pos);
            }
		} catch (nBaseAdminException e) {
		}
	}

	@Override
	synchronized public void deletedStream(nDataGroup group, nDataStream stream, int pos,boolean byDestroyOfParentGroup) {
		try {
			nDataGroupNode node = (nDataGroupNode) myDataGroups.get(group.getID());
			// The stream node is found by name under the group node and then removed from the
			// container.
			nDataStreamNode n = (nDataStreamNode) node.findNode(stream.getName());			

			myContainer.delNode(n);		   				
			
			// Listeners are always passed false for byDestroyOfParentGroup, whatever value
			// arrived.
			for (int i=0; i<node.myListeners.size(); i++) {
                ((nDataGroupListener)node.myListeners.elementAt(i)).deletedStream(group,stream,pos, false);
            }

		} catch (nBaseAdminException e) {
		}
	}

	@Override
	synchronized public void createdGroup(nDataGroup group) {
		try {
			synchronized (group) {				
				nDataGroupNode existing = (nDataGroupNode) myDataGroups.get(group.getID());
				// Locking the group and checking the map first makes a repeated creation event for
				// the same ID do nothing; parseName builds the node in the container.
				if (existing == null) {
					nDataGroupNode node = (nDataGroupNode) myContainer.parseName(group);
					myDataGroups.put(group.getID(),node);	

				}
			}
		} catch (Throwable e) {
		}
	}

	@Override
	synchronized public void addedGroup(nDataGroup me, nDataGroup addedMe, int indexAdded) {
		try {
			if (addedMe != null) {

				synchronized (addedMe) {					

					nDataGroupNode node = (nDataGroupNode) myDataGroups.get(addedMe.getID());
					
					// When a group is added to a group of another name, its node leaves the
					// container and, unless the parent node already has a child of that name, is
					// rebuilt under the parent through parseName.
					if (!me.getName().equals(addedMe.getName())) {
						myContainer.delNode(node);

						nDataGroupNode parentNode = (nDataGroupNode) myDataGroups.get(me.getID());
						if (parentNode.findNode(node.getName()) == null) {
						    nDataGroupNode addedNode=(nDataGroupNode) parentNode.parseName(addedMe);						
						}
					}

				}
			}
		} catch (Exception e) {
		}
	}
	
	@Override
	synchronized public void removedGroup(nDataGroup me, nDataGroup removedMe, int indexTaken) {
		doRemove(me, removedMe);
	}
	
	@Override
	synchronized public void deletedGroup(nDataGroup group) {
		try {
			synchronized (group) {
				nDataGroupNode node = (nDataGroupNode) myDataGroups.get(group.getID());
				if (node != null) {

					// Child group nodes are detached first, walking backwards so removals do not
					// shift indexes still to be visited.
					for (int k=node.myNodes.size()-1; k>=0;k--) {
						nNode n = (nNode) node.myNodes.elementAt(k);
						if (n instanceof nDataGroupNode) {
							doRemove(group, ((nDataGroupNode)n).getDataGroup());
						} 
					}
					// The node is then removed from every group containing this group, from the
					// container if found there, and finally from the map.
					for(nDataGroup containingGroup : group.getGroupsContaining()) {
						((nDataGroupNode) myDataGroups.get(containingGroup.getID())).delNode(node);	
					}

					nDataGroupNode parentNode = (nDataGroupNode) myContainer.findNode(node);
					if (parentNode != null) {
						myContainer.delNode(parentNode);
					}
					myDataGroups.remove(group.getID());

				}
			}
		} catch (Exception e) {				
		} 		
	}
	
    public void doRemove(nDataGroup me, nDataGroup removedMe) {
        try {
            synchronized (removedMe) {

				nDataGroupNode rnode = (nDataGroupNode) myDataGroups.get(removedMe.getID());
                if (rnode != null) {
                    nDataGroupNode parentNode = (nDataGroupNode) myDataGroups.get(me.getID());

                    if (parentNode.findNode(rnode.getName()) != null) {
                        parentNode.delNode(parentNode.findNode(rnode.getName()));
                         // Once detached from the parent, a group that no group contains any more
                         // is placed back in the container through parseName.
                         nDataGroup[] containing = removedMe.getGroupsContaining();
						if ((containing == null)||(containing.length==0)) {
                           
							myContainer.parseName(removedMe);
                        } 
                    }
                }
            }
        } catch (Exception e) {
        }
    }
}
