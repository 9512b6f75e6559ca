package com.zalvavio.nirvana.nAdminAPI;

/**
 * Interface to listen for Enterprise messaging server cluster nodes connecting and disconnecting.
 */
public interface nClusterConnectionListener
{
    /**
     * Deliver details of a remote node connecting.
     * @param aRemoteNode The node connecting
     * @param aConnection The new connection
     */
    public void add(nRealmNode aRemoteNode, nConnectionDetails aConnection);

    /**
     * Deliver details of a remote nodes disconnect.
     * @param aRemoteNode The node disconnecting
     * @param aConnection The connection that has been removed
     */
    public void del(nRealmNode aRemoteNode, nConnectionDetails aConnection);

}
