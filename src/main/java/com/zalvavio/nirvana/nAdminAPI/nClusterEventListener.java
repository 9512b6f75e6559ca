package com.zalvavio.nirvana.nAdminAPI;

/**
 * Interface used to provide notifications of changes in the cluster status.
 */
public interface nClusterEventListener
{
    /**
     * A new member has been added to the cluster.
     * @param aMember The added member
     */
    public void memberAdded(nRealmNode aMember);

    /**
     * A member has been removed from the cluster.
     * @param aMember The removed member
     */
    public void memberDeleted(nRealmNode aMember);
    /**
     * The cluster has reached quorum.
     * @param aMaster The member holding the master cluster.
     */
    public void quorumReached(nRealmNode aMaster);
    /**
     * The cluster has lost quorum.
     */
    public void quorumLost();
    /**
     * An update of the status of the cluster has occured
     * @param aClusterStatus The new cluster status
     */
    public void statusUpdate(nClusterStatus aClusterStatus);
    /**
     * A node state has changed. (Like a node turn from online to offline)
     * @param aMember The node that has changed state.
     * @param aState The new state for the node.
     */
    public void stateChange(nRealmNode aMember,String aState);
    /**
     * A status report for the cluster.
     * @param aType The type of the status.
     * @param aState The message delivered by the status.
     */
    public void report(String aType,String aState);
}
