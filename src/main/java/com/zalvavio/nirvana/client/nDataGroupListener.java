package com.zalvavio.nirvana.client;

/**
 * Listen for nDataGroup related events. The events will be fired asynchronously
 * to you adding the listener (i.e. the calling thread) using
 * {@link nDataGroup#setListener(nDataGroupListener)};
 */
public interface nDataGroupListener
{

    /**
     * An event will be fired by the cluster to notify it of changes to the data
     * streams in the associated group against which this listener is registered.
     * 
     * @param aGroup
     *            the group that the stream has been added to
     * @param aStream
     *            the stream that was added
     * @param cid
     *            the nirvana cluster id of the node on which the stream lives
     */
     void addedStream(nDataGroup aGroup, nDataStream aStream, int cid);

    /**
     * An event will be fired by the cluster to notify it of changes to the data
     * streams in the associated group against which this listener is registered.
     * 
     * @param aGroup
     *            the group that the stream had been deleted from
     * @param aStream
     *            the stream that was removed
     * @param cid
     *            the nirvana cluster id of the node that the stream belonged to
     * @param isClosed
     *            was removed from the group because the group was deleted
     */
     void deletedStream(nDataGroup aGroup, nDataStream aStream, int cid, boolean isClosed);

    /**
     * A child group of this group has been created on a remote node.
     * 
     * @param dataGroup
     *            this group may need to create a local copy
     */
     void createdGroup(nDataGroup dataGroup);

    /**
     * A group in the scope/namespace of this group on a remote node in your
     * cluster has been deleted
     * 
     * @param group
     *            this group may need to reflect the deletion
     */
     void deletedGroup(nDataGroup group);

    /**
     * An event will be fired when another namespace in the data groups is
     * merged into this namespace
     * 
     * @param childGroup
     *            the group that was merged into this group
     * @param parentGroup
     *            the group that we are merging into
     * @param cid
     *            the nirvana cluster id of the node on which the group exists
     */
     void addedGroup(nDataGroup childGroup, nDataGroup parentGroup, int cid);

    /**
     * It is possible for groups to be on disparate cluster nodes. When groups
     * on different nodes are removed a notification must be sent to all
     * listeners to ensure they retain temporal consistency.
     * 
     * @param thisGroup
     *            this group might need to update its list of child groups
     * @param aGroup
     *            the deleted group
     * @param cid
     *            the nirvana cluster id of the node that the group was
     *            deleted on
     */
     void removedGroup(nDataGroup thisGroup, nDataGroup aGroup, int cid);
}
