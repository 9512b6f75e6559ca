package com.zalvavio.nirvana.nAdminAPI;

import com.zalvavio.nirvana.client.nBaseClientException;

/**
 * A Link Node Is an object that directs all calls to its parent to another node all other calls are invoked normally against
 * the parent node.
 */
public class nLinkNode extends nContainer implements nRemovable, nPkgCloseListener
{
	private nRealmNode myActualNode;
	private final String myMountPoint;

	/**
	 * Get the mount point of the remote realm represented by this link
	 * @return the mount point of the remote realm represented by this link
	 */
	public String getMountPoint()
	{
		return myMountPoint;
	}

	/**
	 * Called for realm nodes this link listens to. It clears the target only when the closed node
	 * is the one this link redirects to.
	 */
	public void closed(nRealmNode aNode)
	{
		if(aNode.equals(myActualNode))
		{
			myActualNode=null;
		}
	}


	/**
	 * Get the realm node that this node is redirecting commands to
	 * @return the realm node that this node is redirecting commands to
	 */
	public nRealmNode getRealmNode()
	{
		return myActualNode;
	}

	/**
	 * Deletes the linked realm through the session of the target's parent. It needs myActualNode
	 * to be set, so it cannot be used after closed() or close() has cleared it. Only the message
	 * of a client failure is kept.
	 */
	public void remove(boolean aPGroup) throws nUnsupportedRemoveException, nNodeException
	{
		nRealmNode parent = (nRealmNode)myActualNode.getParent();
		try
		{
			parent.getSession().deleteRealm(myActualNode.getRealm());
		}
		catch (nBaseClientException e)
		{
			throw new nNodeException(e.getMessage());
		}
	}
	
	protected nLinkNode(nRealmNode aActualNode, nNode aParent, String aMountPoint)
	{
		super(aActualNode.getName(), aParent);
		myActualNode = aActualNode;
		myActualNode.addCloseListener(this);
		// Shares the target's myNodes object instead of copying it, so both nodes see the same
		// children.
		myNodes = aActualNode.myNodes;
		myMountPoint = aMountPoint;
	}

	/**
	 * Drops the references, but the listener added in the constructor stays registered.
	 */
	protected void close()
	{
		myActualNode = null;
		myParent = null;
		myName = null;
	}
}
