package com.zalvavio.nirvana.nAdminAPI;

import com.zalvavio.foundation.collections.SortedObject;
import com.zalvavio.foundation.collections.SortedVector;
import com.zalvavio.foundation.security.fAclEntry;
import com.zalvavio.nirvana.client.nDataGroup;
import com.zalvavio.nirvana.nAdmin.nSecureChannel;

import java.util.Enumeration;
import java.util.Vector;

/**
 * A node which contains child nodes of any node type.
 */
public class nContainer extends nNode implements nPkgCloseListener {
	protected SortedVector myNodes = new SortedVector();

	/**
	 * Only drops the parent link when the closed realm is this node's own parent; closures of
	 * other realms are ignored.
	 */
	public void closed(nRealmNode aRealmNode) {
		if (myParent != null)
			if (aRealmNode.equals(myParent))
				myParent = null;

	}

	/**
	 * Retrieves the immediate children of this container. This enumeration will
	 * only contain this node's children of the top level in the namespace
	 * hierarchy. Any sub-children, children of those children and so on could
	 * be retrieved by doing the subsequent container.getNodes/Size.
	 * 
	 * @return An Enumeration of nNodes
	 */
	public java.util.Enumeration getNodes() {
		java.util.Enumeration anEnum;
		// Copying under the lock gives callers a snapshot, so later additions or removals do not
		// affect an enumeration already returned.
		synchronized (myNodes) {
			Vector aVec = new Vector();
			for (int i = 0; i < myNodes.size(); i++) {
				aVec.addElement(myNodes.elementAt(i));
			}
			anEnum = aVec.elements();
		}
		return anEnum;
	}

	/**
	 * Returns the number of immediate children of this container, it will not
	 * do a recursive count and only return the size of children in the current
	 * level.
	 * 
	 * @return An integer value describing the size or number of children at
	 *         this level
	 */
	public int getSize() {
		return myNodes.size();
	}

	/**
	 * Returns the number of total nodes under this top down. Unlike
	 * {@link nContainer#getSize()}this method will do a recursive total and
	 * count all node children, sub-children and so on.
	 * 
	 * @return An integer value describing the total number of children under
	 *         this path
	 */
	public int getTotalNodes() {
		// Counts every descendant: immediate children plus, recursively, the children of any
		// container child. Leaves count once and add nothing further.
		int total = myNodes.size();
		for (int i = 0; i < myNodes.size(); i++) {
			if (myNodes.elementAt(i) instanceof nContainer) {
				total = total + ((nContainer) myNodes.elementAt(i)).getTotalNodes();
			}
		}
		return total;
	}

	/**
	 * This method will return the actual nNode object associated at the
	 * specific path. The path is a relative path from this nNode. So calling /a
	 * on the realms root will effectively give you the correct node without
	 * needing to browse down the path to the parent of that node and then call
	 * that parents getNodes to find the node.
	 * 
	 * @param aPath
	 *            The relative path of the node we wish to retrieve
	 * @return nNode The node found at this relative address or null if it was
	 *         not found
	 * @exception nAdminIllegalArgumentException
	 *                Is thrown if aPath is null
	 */
	public nNode findNode(String aPath) throws nAdminIllegalArgumentException {
		if (aPath == null)
			throw new nAdminIllegalArgumentException("Argument is null");
		// A single leading slash is removed so "/a/b" and "a/b" resolve the same way; rest keeps
		// its own leading slash and is stripped again at the next level.
		if (aPath.indexOf('/') == 0)
			aPath = aPath.substring(1, aPath.length());
		int pos = aPath.indexOf('/');
		if (pos != -1) {
			// Go down the tree, falling back to linked realms and data groups
			String name = aPath.substring(0, pos);
			String rest = aPath.substring(pos);
			nNode aNode = (nNode) myNodes.find(name);
			// When the first segment is not a direct child, a realm mounted at that name is tried
			// next, then the data groups container with the full path; null if neither exists.
			if (aNode == null) {
				if (hasRealmAt(name)) {
					nRealmNode aRealm = getRealmAt(name);
					return aRealm.findNode(rest, true);
				}
				nDataGroupsContainer c = getDatagroupContainer();
				if (c != null) {
					return c.findNode(name + rest);
				}
				return null;
			}
			// A non-container match is returned even if path segments remain, so "leaf/extra"
			// resolves to the leaf.
			if (aNode instanceof nContainer) {
				return ((nContainer) aNode).findNode(rest);
			} else
				return aNode;
		} else {
			nNode aNode = (nNode) myNodes.find(aPath);
			if (aNode != null)
				return aNode;
			nDataGroupsContainer c = getDatagroupContainer();
			if (c != null)
				return c.findNode(aPath);
			return null;

		}
	}

	/**
	 * Returns the first data groups container among the children, or null if
	 * there is none.
	 */
	protected nDataGroupsContainer getDatagroupContainer() {
		// Returns the first match in sort order; there is expected to be at most one such child.
		Enumeration elements = myNodes.elements();
		while (elements.hasMoreElements()) {
			nNode node = (nNode) elements.nextElement();
			if (node instanceof nDataGroupsContainer) {
				return (nDataGroupsContainer) node;
			}
		}
		return null;
	}

	/**
	 * Checks to see if any children of this node define a realm with a
	 * mountpoint of aPath. It only checks one level down.
	 * 
	 * @param aPath
	 *            The relative path to check for
	 * @return boolean True if a realm is located at this location, else false
	 * @exception nAdminIllegalArgumentException
	 *                Is thrown if aPath is null
	 */
	public boolean hasRealmAt(String aPath) throws nAdminIllegalArgumentException {
		if (aPath == null) {
			throw new nAdminIllegalArgumentException("Argument is null");
		}
		if (aPath.indexOf('/') == 0)
			aPath = aPath.substring(1, aPath.length());

		Enumeration anEnum = myNodes.elements();
		while (anEnum.hasMoreElements()) {
			nNode aNode = (nNode) anEnum.nextElement();
			if (aNode instanceof nRealmNode) {
				// Mount points are compared without a leading slash, either as given or prefixed
				// with this container's name; for container "a" and path "b", mount point "/a/b"
				// matches.
				String mountpoint = ((nRealmNode) aNode).getRealm().getMountPoint();
				if (mountpoint.startsWith("/"))
					mountpoint = mountpoint.substring(1);
				if (mountpoint.equals(aPath)) {
					return true;
				}
				if (mountpoint.equals(myName + "/" + aPath))
					return true;
			}
		}
		return false;
	}

	/**
	 * The nRealmNode object associated with a realm at this relative path is
	 * returned. This nRealmNode will describe the remote realm this realm is
	 * linked to.
	 * 
	 * @param aPath
	 *            The relative location of this node in this container
	 * @return nRealmNode The nRealmNode at this location or null if no node
	 *         exists
	 * @exception nAdminIllegalArgumentException
	 *                Is thrown if aPath is null
	 */
	public nRealmNode getRealmAt(String aPath) throws nAdminIllegalArgumentException {
		// hasRealmAt runs first, so a null path is rejected there before it could be dereferenced.
		if (!hasRealmAt(aPath))
			return null;
		if (aPath.indexOf('/') == 0)
			aPath = aPath.substring(1, aPath.length());

		Enumeration anEnum = myNodes.elements();
		while (anEnum.hasMoreElements()) {
			nNode aNode = (nNode) anEnum.nextElement();
			if (aNode instanceof nRealmNode) {
				String mountpoint = ((nRealmNode) aNode).getRealm().getMountPoint();
				if (mountpoint.startsWith("/"))
					mountpoint = mountpoint.substring(1);

				if (mountpoint.equals(aPath))
					return (nRealmNode) aNode;
				else if (mountpoint.equals(myName + "/" + aPath))
					return (nRealmNode) aNode;
			}
		}
		return null;
	}

	/**
	 * Returns the next sibling of this node. The next sibling is defined as the
	 * next sibling in the order the parent container's children are stored.
	 * 
	 * @see nNode
	 * @return nNode The next sibling in order of the location of this node, or
	 *         null if there is none.
	 */
	public nNode getNextSibling() {
		return getNextSibling(0);
	}

	/**
	 * The lvl offset lets a caller step past several siblings from this node's own position; lvl 0
	 * gives the immediate next sibling.
	 */
	private nNode getNextSibling(int lvl) {
		if (myParent == null)
			return null;
		if (myParent instanceof nContainer) {
			SortedVector aVec = ((nContainer) myParent).myNodes;
			// The offset is added to this node's index before the -1 check, so a nonzero lvl on a
			// node missing from the parent does not return null; with lvl 2 and index -1, pos
			// becomes 1 and the element at 2 is returned.
			int pos = (aVec.indexOf(this) + lvl);
			if (pos == -1)
				return null;
			pos++;
			if (pos >= aVec.size())
				return null;
			return (nNode) aVec.elementAt(pos);
		}
		return null;
	}

	/**
	 * This method will return the actual nNode object associated with this
	 * name. In comparison to the findNode(String aPath) method this will not
	 * keep traversing down the tree but will only return a node found within
	 * the current children of this node. The returned node is not a copy and
	 * represents the correct internal representation.
	 */
	public nNode findNode(nNode aLeaf) throws nAdminIllegalArgumentException {
		if (aLeaf == null) {
			throw new nAdminIllegalArgumentException("Argument is null");
		}
		return (nNode) myNodes.find(aLeaf);
	}

	/**
	 * This method will return the actual nNode object associated with this
	 * name. If you set deep to true it will traverse down the tree looking for
	 * the aLeaf. The returned node is not a copy and represents the correct
	 * internal representation.
	 * 
	 * @param aLeaf
	 *            The node to find
	 * @param deep
	 *            True to search the tree using a deep enumeration (node by
	 *            node), false to only check the current node (uses find method)
	 * @return nNode The node if found or null if not
	 */
	public nNode findNode(nNode aLeaf, boolean deep) throws nAdminIllegalArgumentException {
		if (aLeaf == null) {
			throw new nAdminIllegalArgumentException("Argument is null");
		}
		if (deep == false) {
			return findNode(aLeaf);
		} else {
			// The direct lookup by sort key is tried before the equality scan and the recursive
			// search, so an immediate child is found without descending.
			nNode node = (nNode) myNodes.find(aLeaf);
			if (node != null)
				return node;
			Enumeration anEnum = myNodes.elements();
			while (anEnum.hasMoreElements()) {
				nNode aNode = (nNode) anEnum.nextElement();
				if (aNode.equals(aLeaf))
					return aNode;
				node = findNode(aLeaf, aNode);
				if (node != null) {
					// A match found through a link is returned as the linked realm node rather
					// than the link itself, and the first match ends the scan.
					if (node instanceof nLinkNode)
						node = ((nLinkNode) node).getRealmNode();
					break;
				}
			}
			return node;

		}
	}

	/**
	 * Recursively searches below aNode, following links into their realm node; checked exceptions
	 * from data group lookups are turned into a null result.
	 */
	private nNode findNode(nNode aLeaf, nNode aNode) {
		nNode node;
		if (aNode.equals(aLeaf))
			return aNode;
		else if (aNode instanceof nLinkNode)
			return findNode(aLeaf, ((nLinkNode) aNode).getRealmNode());
		else if (aNode instanceof nDataGroupsContainer) {
			// Searching from a data groups container only looks at the siblings that follow it for
			// leaf targets, and asks the container by name for data group targets; any other
			// target falls through to null.
			node = null;
			if (aLeaf instanceof nLeafNode) {
				// must be a datagroup container, so in this case we need to
				// check the datastreams
				nNode keeper = ((nContainer) aNode).getNextSibling();
				// Leaf and stream siblings are stepped over by asking the data groups container
				// for its sibling at an increasing offset, while container siblings advance from
				// themselves; count starts at 1 so the first step skips the sibling already
				// checked.
				int count = 1;
				while (keeper != null) {
					node = findNode(aLeaf, keeper);
					if (node != null)
						return node;
					if ((keeper instanceof nDataStreamNode) || (keeper instanceof nLeafNode)) {
						keeper = ((nContainer) aNode).getNextSibling(count++);
					} else {
						keeper = ((nContainer) keeper).getNextSibling();
					}
				}
				return null;
			} else if (aLeaf instanceof nDataGroupNode) {
				try {
					node = ((nDataGroupsContainer) aNode).findNode(aLeaf.getName());
					if (node == null)
						return null;
					return node;
				} catch (nAdminIllegalArgumentException e) {
					return null;
				}
			}
		} else if (aNode instanceof nContainer) {
			for (int i = 0; i < ((nContainer) aNode).myNodes.size(); i++) {
				nNode aNode2 = ((nNode) ((nContainer) aNode).myNodes.elementAt(i));
				node = findNode(aLeaf, aNode2);

				if (node != null)
					return node;
			}

		}
		return null;
	}

	/**
	 * Adds an ACL entry to this node. This is equivalent to calling
	 * addACLEntry(anACL, true, true).
	 * 
	 * @param anACL
	 *            The ACL entry to add
	 * @exception nInsufficientPrivilegesException
	 *                Is thrown if the user is not allowed to change ACLs for the
	 *                resource
	 * @exception nNodeException
	 *                Is thrown if the node is not valid
	 * @exception nBaseAdminException
	 *                Is any general API error report
	 */
	public void addACLEntry(nACLEntry anACL) throws nInsufficientPrivilegesException, nNodeException, nBaseAdminException {
		addACLEntry(anACL, true, true);
	}

	/**
	 * Adds an ACL entry to this node. Please note that this only adds an entry
	 * and does not replace previous ACLs at this relative path.
	 * 
	 * @param anACL
	 *            The ACL entry to add
	 * @param replace
	 *            If the acl entry should be replaced on children of the current
	 *            node
	 * @param replaceOnSubNodes
	 *            If the acl entry should be replaced for all sub-nodes not just
	 *            children nodes
	 * @param retain
	 *            Not used
	 * @exception nInsufficientPrivilegesException
	 *                Is thrown if the user is not allowed to change ACLs for the
	 *                resource
	 * @exception nNodeException
	 *                Is thrown if the node is not valid
	 * @exception nBaseAdminException
	 *                Is any general API error report
	 */
	public void addACLEntry(nACLEntry anACL, boolean replace, boolean replaceOnSubNodes, boolean retain) throws nInsufficientPrivilegesException,
			nNodeException, nBaseAdminException {
		addACLEntry(anACL, replace, replaceOnSubNodes, retain, false);
	}

	public void addACLEntry(nACLEntry anACL, boolean replace, boolean replaceOnSubNodes) throws nInsufficientPrivilegesException, nNodeException,
			nBaseAdminException {
		addACLEntry(false, anACL, replace, replaceOnSubNodes);
	}

	public void addACLEntry(nACLEntry anACL, boolean replace, boolean replaceOnSubNodes, boolean retain, boolean replaceACLs) throws nBaseAdminException {
		addACLEntry(replaceACLs, anACL, replace, replaceOnSubNodes);
	}

	/**
	 * Sends a single ACL entry to be added for this node's absolute path; replaceACLs is passed
	 * through to the session request.
	 */
	public void addACLEntry(boolean replaceACLs, nACLEntry anACL, boolean replace, boolean replaceOnSubNodes) throws nBaseAdminException {
		try {
			fAclEntry[] aclEntry = new fAclEntry[1];
			aclEntry[0] = convertTofAclList(anACL);
			synchronized (getRealmNode().myNamespaceLock) {
				getRealmNode().mySession.addACLs(aclEntry, new String[] { getAbsolutePath() }, replace, replaceOnSubNodes, replaceACLs);
				// The namespace lock is held while the request is sent, then waited on for up to
				// 10 seconds; the wait ends early only if another thread notifies the lock, and a
				// timeout is not treated as a failure.
				getRealmNode().myNamespaceLock.wait(10000);
			}
		} catch (Throwable th) {
			throw new nBaseAdminException("Failed to perform the ACL request:" + th.getMessage());
		}
	}

	/**
	 * Removes an ACL entry from this node. This is equivalent to calling
	 * removeACLEntry(anAcl, true, true).
	 * 
	 * @param anAcl
	 *            The ACL entry to remove
	 * @exception nInsufficientPrivilegesException
	 *                Is thrown if the user is not allowed to change ACLs for the
	 *                resource
	 * @exception nNodeException
	 *                Is thrown if the node is not valid
	 * @exception nBaseAdminException
	 *                Is any general API error report
	 */
	public void removeACLEntry(nACLEntry anAcl) throws nInsufficientPrivilegesException, nNodeException, nBaseAdminException {
		removeACLEntry(anAcl, true, true);
	}

	public void removeACLEntry(nACLEntry anACL, boolean replace, boolean replaceOnSubNodes, boolean retain) throws nInsufficientPrivilegesException,
			nNodeException, nBaseAdminException {
		removeACLEntry(anACL, replace, replaceOnSubNodes, retain, false);
	}

	public void removeACLEntry(nACLEntry anACL, boolean replace, boolean replaceOnSubNodes) throws nInsufficientPrivilegesException, nNodeException,
			nBaseAdminException {
		removeACLEntry(false, anACL, replace, replaceOnSubNodes);
	}

	public void removeACLEntry(nACLEntry anACL, boolean replace, boolean replaceOnSubNodes, boolean retain, boolean replaceACLs)
			throws nInsufficientPrivilegesException, nNodeException, nBaseAdminException {
		removeACLEntry(replaceACLs, anACL, replace, replaceOnSubNodes);
	}

	public void removeACLEntry(boolean replaceACLs, nACLEntry anACL, boolean replace, boolean replaceOnSubNodes) throws nInsufficientPrivilegesException,
			nNodeException, nBaseAdminException {
		try {
			fAclEntry[] aclEntry = new fAclEntry[1];
			aclEntry[0] = convertTofAclList(anACL);
			synchronized (getRealmNode().myNamespaceLock) {
				getRealmNode().mySession.delACLs(aclEntry, new String[] { getAbsolutePath() }, replace, replaceOnSubNodes, replaceACLs);
				getRealmNode().myNamespaceLock.wait(10000);
			}
		} catch (Throwable th) {
			throw new nBaseAdminException("Failed to perform the ACL request:" + th.getMessage());
		}
	}

	/**
	 * Modifies an ACL entry on this node. This is equivalent to calling
	 * modACLEntry(anACL, true, true).
	 * 
	 * @param anACL
	 *            The ACL entry to modify
	 * @exception nInsufficientPrivilegesException
	 *                Is thrown if the user is not allowed to change ACLs for the
	 *                resource
	 * @exception nNodeException
	 *                Is thrown if the node is not valid
	 * @exception nBaseAdminException
	 *                Is any general API error report
	 */
	public void modACLEntry(nACLEntry anACL) throws nInsufficientPrivilegesException, nNodeException, nBaseAdminException {
		modACLEntry(anACL, true, true);
	}

	public void modACLEntry(nACLEntry anACL, boolean replace, boolean replaceOnSubNodes, boolean retain) throws nInsufficientPrivilegesException,
			nNodeException, nBaseAdminException {
		modACLEntry(anACL, replace, replaceOnSubNodes, retain, false);
	}

	public void modACLEntry(nACLEntry anACL, boolean replace, boolean replaceOnSubNodes) throws nInsufficientPrivilegesException, nNodeException,
			nBaseAdminException {
		modACLEntry(false, anACL, replace, replaceOnSubNodes);
	}

	public void modACLEntry(nACLEntry anACL, boolean replace, boolean replaceOnSubNodes, boolean retain, boolean replaceACLs)
			throws nInsufficientPrivilegesException, nNodeException, nBaseAdminException {
		modACLEntry(replaceACLs, anACL, replace, replaceOnSubNodes);
	}

	public void modACLEntry(boolean replaceACLs, nACLEntry anACL, boolean replace, boolean replaceOnSubNodes) throws nInsufficientPrivilegesException,
			nNodeException, nBaseAdminException {
		try {
			fAclEntry[] aclEntry = new fAclEntry[1];
			aclEntry[0] = convertTofAclList(anACL);
			synchronized (getRealmNode().myNamespaceLock) {
				// This sends the same add request as addACLEntry; a modification is expressed as
				// an add on the session.
				getRealmNode().mySession.addACLs(aclEntry, new String[] { getAbsolutePath() }, replace, replaceOnSubNodes, replaceACLs);
				getRealmNode().myNamespaceLock.wait(10000);
			}
		} catch (Throwable th) {
			throw new nBaseAdminException("Failed to perform the ACL request:" + th.getMessage());
		}
	}

	/**
	 * Completely replaces the ACL of this node with the given entries.
	 * 
	 * @see #setACL(nACL anACL,boolean replace,boolean
	 *      replaceOnChildren,boolean retain)
	 */
	public void setACL(nACL anACL) throws nInsufficientPrivilegesException, nNodeException, nBaseAdminException {
		setACL(anACL, true, true, true);
	}

	/**
	 * Completely replaces the ACL of this node with the given entries. The
	 * retain flag is not used.
	 * 
	 * @see #setACL(nACL anACL,boolean replace,boolean retain)
	 */
	public void setACL(nACL anACL, boolean replace, boolean replaceOnChildren, boolean retain) throws nInsufficientPrivilegesException, nNodeException,
			nBaseAdminException {
		setACL(anACL, replace, replaceOnChildren);
	}

	/**
	 * Completely replaces the ACL of this node with the given entries.
	 */
	public void setACL(nACL anACL, boolean replace, boolean retain) throws nInsufficientPrivilegesException, nNodeException, nBaseAdminException {
		if (anACL == null)
			throw new nAdminIllegalArgumentException("Acl Entry must not be null");
		if (anACL.size() == 0)
			throw new nAdminIllegalArgumentException("Acl Entry must have at least 1 entry");
		try {
			nNode[] nNode = new nNode[1];
			nNode[0] = this;
			// The node list holds only this node; a realm node is sent as "/" and any other
			// container gets a trailing "/".
			String nodes[] = createNodeList(nNode);

			fAclEntry[] aclEntry = new fAclEntry[anACL.size()];

			for (int i = 0; i < aclEntry.length; i++) {
				aclEntry[i] = convertTofAclList(anACL.get(i));
			}
			synchronized (getRealmNode().myNamespaceLock) {
				// The third boolean of this overload is passed to the session as the retain
				// argument.
				getRealmNode().mySession.replaceAllACLs(aclEntry, nodes, replace, retain);
				getRealmNode().myNamespaceLock.wait(10000);
			}

		} catch (Throwable th) {
			throw new nBaseAdminException("Failed to perform the ACL request:" + th.getMessage());
		}
	}

	/**
	 * Adds a set group of ACL to this node
	 * 
	 * @exception nAdminIllegalArgumentException
	 *                if the ACL is null or empty
	 * @exception nBaseAdminException
	 *                if the request fails
	 */
	public void addACLEntries(nACL anACL) throws nAdminIllegalArgumentException, nBaseAdminException {
		addACLEntries(anACL, null);
	}

	/**
	 * Adds a set group of ACL to the supplied nodes (or to this node if aNodes
	 * is null or empty). It will add the same ACL list to all supplied nodes.
	 * 
	 * @exception nAdminIllegalArgumentException
	 *                if the ACL is null or empty, or a node is of an
	 *                unsupported type
	 * @exception nBaseAdminException
	 *                if the request fails
	 */
	public void addACLEntries(nACL anACL, nNode[] aNodes) throws nAdminIllegalArgumentException, nBaseAdminException {
		if (anACL == null)
			throw new nAdminIllegalArgumentException("Acl Entry must not be null");
		if (anACL.size() == 0)
			throw new nAdminIllegalArgumentException("Acl Entry must have at least 1 entry");
		String nodes[] = createNodeList(aNodes);
		fAclEntry[] aclEntry = createAclList(anACL);
		try {
			synchronized (getRealmNode().myNamespaceLock) {
				getRealmNode().mySession.addACLs(aclEntry, nodes);
				getRealmNode().myNamespaceLock.wait(10000);
			}

		} catch (Throwable th) {
			throw new nBaseAdminException("Failed to perform the ACL request:" + th.getMessage());
		}
	}

	/**
	 * Modifies a set group of ACL to this node
	 * 
	 * @exception nAdminIllegalArgumentException
	 *                if the ACL is null or empty
	 * @exception nBaseAdminException
	 *                if the request fails
	 */
	public void modACLEntries(nACL anACL) throws nAdminIllegalArgumentException, nBaseAdminException {
		modACLEntries(anACL, null);
	}

	/**
	 * Modifies a set group of ACL on the supplied nodes (or on this node if
	 * aNodes is null or empty). It will modify the same ACL list to all
	 * supplied nodes.
	 * 
	 * @exception nAdminIllegalArgumentException
	 *                if the ACL is null or empty, or a node is of an
	 *                unsupported type
	 * @exception nBaseAdminException
	 *                if the request fails
	 */
	public void modACLEntries(nACL anACL, nNode[] aNodes) throws nAdminIllegalArgumentException, nBaseAdminException {
		if (anACL == null)
			throw new nAdminIllegalArgumentException("Acl Entry must not be null");
		if (anACL.size() == 0)
			throw new nAdminIllegalArgumentException("Acl Entry must have at least 1 entry");
		String nodes[] = createNodeList(aNodes);
		fAclEntry[] aclEntry = createAclList(anACL);
		try {
			synchronized (getRealmNode().myNamespaceLock) {
				// Uses the same session add call as addACLEntries, so a modify is sent as an add.
				getRealmNode().mySession.addACLs(aclEntry, nodes);
				getRealmNode().myNamespaceLock.wait(10000);
			}

		} catch (Throwable th) {
			throw new nBaseAdminException("Failed to perform the ACL request:" + th.getMessage());
		}
	}

	/**
	 * Removes a group of ACL from this node
	 * 
	 * @exception nAdminIllegalArgumentException
	 *                if the ACL is null or empty
	 * @exception nBaseAdminException
	 *                if the request fails
	 */
	public void removeACLEntries(nACL anACL) throws nAdminIllegalArgumentException, nBaseAdminException {
		removeACLEntries(anACL, null);
	}

	/**
	 * Removes a group of ACL from the supplied nodes (or from this node if
	 * aNodes is null or empty). It will apply the same ACL list to all
	 * supplied nodes.
	 * 
	 * @exception nAdminIllegalArgumentException
	 *                if the ACL is null or empty, or a node is of an
	 *                unsupported type
	 * @exception nBaseAdminException
	 *                if the request fails
	 */
	public void removeACLEntries(nACL anACL, nNode[] aNodes) throws nAdminIllegalArgumentException, nBaseAdminException {
		if (anACL == null)
			throw new nAdminIllegalArgumentException("Acl Entry must not be null");
		if (anACL.size() == 0)
			throw new nAdminIllegalArgumentException("Acl Entry must have at least 1 entry");
		String nodes[] = createNodeList(aNodes);
		fAclEntry[] aclEntry = createAclList(anACL);
		try {
			synchronized (getRealmNode().myNamespaceLock) {
				getRealmNode().mySession.delACLs(aclEntry, nodes);
				getRealmNode().myNamespaceLock.wait(10000);
			}

		} catch (Throwable th) {
			throw new nBaseAdminException("Failed to perform the ACL request:" + th.getMessage());
		}
	}

	protected nContainer() {
	}

	protected nContainer(String aName, nNode aParent) {
		super(aName, aParent);
	}

	/**
	 * Disconnect and reconnect propagate to leaves and nested containers but stop at realm nodes,
	 * which handle their own connection state.
	 */
	protected void handleDisconnect() {
		for (int i = 0; i < myNodes.size(); i++) {
			SortedObject anObj = myNodes.elementAt(i);
			if (anObj instanceof nLeafNode) {
				((nLeafNode) anObj).disconnected();
			} else if (!(anObj instanceof nRealmNode) && (anObj instanceof nContainer)) {
				((nContainer) anObj).handleDisconnect();
			}
		}
	}

	protected void handleReconnect() {
		for (int i = 0; i < myNodes.size(); i++) {
			SortedObject anObj = myNodes.elementAt(i);
			if (anObj instanceof nLeafNode) {
				((nLeafNode) anObj).reconnected();
			} else if (!(anObj instanceof nRealmNode) && (anObj instanceof nContainer)) {
				((nContainer) anObj).handleReconnect();
			}
		}
	}

	protected void addNode(nNode aNode) throws nBaseAdminException, nNodeException {
		try {

			synchronized (myNodes) {
				// An existing node with the same key is kept and the new one is silently dropped.
				if (myNodes.find(aNode) == null)
					myNodes.add(aNode);
			}
		} catch (Exception e) {
			// SortedVector failures are recognised by message text only; ordering and duplicate
			// errors become nNodeException, anything else becomes nBaseAdminException. A null
			// message would raise NullPointerException here.
			if ((e.getMessage().equalsIgnoreCase("Elements not in order")) || (e.getMessage().equalsIgnoreCase("Duplicates not allowed"))) {
				throw new nNodeException(aNode.getName());
			}
			throw new nBaseAdminException("Unknown exception thrown constructing the realm: " + aNode.getName());
		}
	}

	protected void addRealmNode(nNode aNode) throws nBaseAdminException {
		try {
			synchronized (myNodes) {
				// Any node with a matching key is cast to nRealmNode, so a non-realm node with the
				// same key raises ClassCastException, reported as an unknown exception.
				nRealmNode aFindNode = (nRealmNode) myNodes.find(aNode);
				if (aFindNode != null) {
					// Unlike addNode, a realm with an existing key is an error rather than being
					// silently ignored.
					throw new nDuplicateNodeException("Unable to perform selected operation : Realm with the name " + aFindNode.aliasName + " already exists");
				} else {
					myNodes.add(aNode);
				}
			}
		} catch (nDuplicateNodeException de) {
			throw de;
		} catch (Exception e) {
			throw new nBaseAdminException("Unknown exception thrown constructing the realm: " + aNode.getName());
		}
	}

	protected void delNode(nNode aNode) throws nBaseAdminException, nNodeException {
		try {
			synchronized (myNodes) {
				myNodes.remove(aNode);
			}
			// Observers are notified after the lock is released, and a failing observer is logged
			// rather than stopping the removal.
			setChanged();
			try {
				notifyObservers(aNode);
			} catch (Exception ne) {
				nConstants.logger.fatal(ne);
			}
			// A container that becomes empty removes itself from its parent, so empty intermediate
			// folders vanish up the chain; cluster, data group and data groups container deletions
			// never trigger this cascade.
			if (myNodes.size() == 0) {
				if (!(aNode instanceof nClusterNode) && !(aNode instanceof nDataGroupNode) && !(aNode instanceof nDataGroupsContainer)) {
					if (myParent != null) {
						((nContainer) myParent).delNode(this);
					}
				}
			}
		} catch (Exception e) {
			if ((e.getMessage().equalsIgnoreCase("Elements not in order")) || (e.getMessage().equalsIgnoreCase("Duplicates not allowed"))) {
				throw new nNodeException(aNode.getName());
			}
			throw new nBaseAdminException("Unknown exception thrown constructing the realm: " + aNode.getName());
		}
	}

	protected nNode parseName(String aName, nSecureChannel aChannel) throws nBaseAdminException {
		return parseName(aName, aChannel, false);
	}

	/**
	 * Creates intermediate containers as needed and then a topic or queue leaf for the final
	 * segment. On a name clash the new node is kept under a "[namespace error]" suffix unless
	 * failOnDuplicate is set, in which case null is returned.
	 */
	protected nNode parseName(String aName, nSecureChannel aChannel, boolean failOnDuplicate) throws nBaseAdminException {
		if (aName.indexOf('/') == 0)
			aName = aName.substring(1, aName.length());
		int pos = aName.indexOf('/');
		if (pos != -1) {
			// Go down the tree first and build up if not there
			String name = aName.substring(0, pos);
			nContainer aNode = null;
			String rest = "";
			synchronized (myNodes) {
				rest = aName.substring(pos);
				// An existing child with this name is assumed to be a container; a leaf with the
				// same name raises ClassCastException.
				aNode = (nContainer) myNodes.find(name);
				if (aNode == null) {
					aNode = new nContainer(name, this);
					// A node just created is looked up again by its own key; if this finds a
					// clash, the new node is renamed and still added.
					if (myNodes.find(aNode) == null) {
						try {
							myNodes.add(aNode);
						} catch (Exception e) {
							if ((e.getMessage().equalsIgnoreCase("Elements not in order")) || (e.getMessage().equalsIgnoreCase("Duplicates not allowed"))) {
								throw new nNodeException(name);
							}
							throw new nBaseAdminException("Unknown exception thrown constructing the realm: " + name);
						}

					} else {
						if (failOnDuplicate)
							return null;
						aNode.myName = aNode.myName + "[namespace error]";
						try {
							myNodes.add(aNode);
						} catch (Exception e) {
							if ((e.getMessage().equalsIgnoreCase("Elements not in order")) || (e.getMessage().equalsIgnoreCase("Duplicates not allowed"))) {
								throw new nNodeException(name);
							}
							throw new nBaseAdminException("Unknown exception thrown constructing the realm: " + name);
						}
					}

				}
			}
			// Observers are told about the intermediate container only when the nested parse
			// produced a node.
			nNode ret = aNode.parseName(rest, aChannel, failOnDuplicate);
			if (ret != null) {
				setChanged();
				try {
					notifyObservers(aNode);
				} catch (Exception ne) {
					nConstants.logger.fatal(ne);
				}
			}
			return ret;

		} else {
			nLeafNode aNode = null;
			// channel mode 101 denotes a queue
			if (aChannel.getAttributes().getChannelMode() != 101)
				aNode = new nTopicNode(aName, aChannel, this);
			else
				aNode = new nQueueNode(aName, aChannel, this);
			synchronized (myNodes) {
				if (myNodes.find(aNode) == null) {
					try {
						myNodes.add(aNode);
					} catch (Exception e) {
						if ((e.getMessage().equalsIgnoreCase("Elements not in order")) || (e.getMessage().equalsIgnoreCase("Duplicates not allowed"))) {
							throw new nNodeException(aNode.getName());
						}
						throw new nBaseAdminException("Unknown exception thrown constructing the realm: " + aNode.getName());
					}
				} else {
					if (failOnDuplicate) {
						// A discarded leaf is removed from the realm's close listeners and closed
						// so it does not stay registered.
						nRealmNode realm = getRealmNode();
						realm.delCloseListener(aNode);
						aNode.closed(realm);
						return null;
					}
					aNode.myName = aNode.myName + "[namespace error]";
					try {
						myNodes.add(aNode);
					} catch (Exception e) {
						if ((e.getMessage().equalsIgnoreCase("Elements not in order")) || (e.getMessage().equalsIgnoreCase("Duplicates not allowed"))) {
							throw new nNodeException(aNode.getName());
						}
						throw new nBaseAdminException("Unknown exception thrown constructing the realm: " + aNode.getName());
					}
				}
			}
			setChanged();
			try {
				notifyObservers(aNode);
			} catch (Exception ne) {
				nConstants.logger.fatal(ne);
			}
			return aNode;
		}
	}

	protected nNode parseName(String aName, nLeafNode aLeaf) throws nBaseAdminException, nNodeException {
		if (aName.indexOf('/') == 0)
			aName = aName.substring(1, aName.length());
		int pos = aName.indexOf('/');
		if (pos != -1) {
			// Go down the tree first and build up if not there
			String name = aName.substring(0, pos);
			String rest = aName.substring(pos);
			// This lookup runs outside the lock; the later check under the lock handles a
			// container added by another thread in between.
			nContainer aNode = (nContainer) myNodes.find(name);
			if (aNode == null) {
				aNode = new nContainer(name, this);
				synchronized (myNodes) {
					if (myNodes.find(aNode) == null) {
						try {
							myNodes.add(aNode);
						} catch (Exception e) {
							if ((e.getMessage().equalsIgnoreCase("Elements not in order")) || (e.getMessage().equalsIgnoreCase("Duplicates not allowed"))) {
								throw new nNodeException(name);
							}
							throw new nBaseAdminException("Unknown exception thrown constructing the realm: " + name);
						}
					} else {
						aNode.myName = aNode.myName + "[namespace error]";
						try {
							myNodes.add(aNode);
						} catch (Exception e) {
							if ((e.getMessage().equalsIgnoreCase("Elements not in order")) || (e.getMessage().equalsIgnoreCase("Duplicates not allowed"))) {
								throw new nNodeException(name);
							}
							throw new nBaseAdminException("Unknown exception thrown constructing the realm: " + name);
						}
					}
				}
				setChanged();
				try {
					notifyObservers(aNode);
				} catch (Exception ne) {
					nConstants.logger.fatal(ne);
				}
			}
			return aNode.parseName(rest, aLeaf);
		} else {
			synchronized (myNodes) {
				if (myNodes.find(aLeaf) == null) {
					try {
						myNodes.add(aLeaf);
					} catch (Exception e) {
						if ((e.getMessage().equalsIgnoreCase("Elements not in order")) || (e.getMessage().equalsIgnoreCase("Duplicates not allowed"))) {
							throw new nNodeException(aLeaf.getName());
						}
						throw new nBaseAdminException("Unknown exception thrown constructing the realm: " + aLeaf.getName());
					}
				} else {
					aLeaf.myName = aLeaf.myName + "[namespace error]";
					try {
						myNodes.add(aLeaf);
					} catch (Exception e) {
						if ((e.getMessage().equalsIgnoreCase("Elements not in order")) || (e.getMessage().equalsIgnoreCase("Duplicates not allowed"))) {
							throw new nNodeException(aLeaf.getName());
						}
						throw new nBaseAdminException("Unknown exception thrown constructing the realm: " + aLeaf.getName());
					}
				}
			}
			setChanged();
			try {
				notifyObservers(aLeaf);
			} catch (Exception ne) {
				nConstants.logger.fatal(ne);
			}
			return aLeaf;
		}
	}

	protected synchronized nNode parseName(nDataGroup aGroup) throws nBaseAdminException, nNodeException {
		nDataGroupNode aNode = null;
		synchronized (myNodes) {
			// Data groups are looked up by group name. On a clash, a nested or read-only group
			// under the data groups container is built but not added, and every clashing node gets
			// the suffix before insertion.
			if (myNodes.find(aGroup.getName()) == null) {
				try {
					if (this instanceof nDataGroupsContainer) {
						aNode = new nDataGroupNode(aGroup, (nDataGroupsContainer) this);
						myNodes.add(aNode);
					} else {
						// When this is not a data groups container it must be a data group node,
						// otherwise the cast fails.
						aNode = new nDataGroupNode(aGroup, (nDataGroupNode) this);
						myNodes.add(aNode);
					}
				} catch (Exception e) {
					if ((e.getMessage().equalsIgnoreCase("Elements not in order")) || (e.getMessage().equalsIgnoreCase("Duplicates not allowed"))) {
						throw new nNodeException(aNode == null ? "" : aNode.getName());
					}
					throw new nBaseAdminException("Unknown exception thrown constructing the realm: " + aNode.getName());
				}

			} else {
				if (this instanceof nDataGroupsContainer) {
					aNode = new nDataGroupNode(aGroup, (nDataGroupsContainer) this);
					aNode.myName = aNode.myName + "[namespace error]";
					try {
						if (!aGroup.isNested() && !aGroup.isReadOnly())
							myNodes.add(aNode);
					} catch (Exception e) {
						if ((e.getMessage().equalsIgnoreCase("Elements not in order")) || (e.getMessage().equalsIgnoreCase("Duplicates not allowed"))) {
							throw new nNodeException(aNode.getName());
						}
						throw new nBaseAdminException("Unknown exception thrown constructing the realm: " + aNode.getName());
					}
				} else {
					aNode = new nDataGroupNode(aGroup, (nDataGroupNode) this);
					aNode.myName = aNode.myName + "[namespace error]";
					try {
						myNodes.add(aNode);
					} catch (Exception e) {
						if ((e.getMessage().equalsIgnoreCase("Elements not in order")) || (e.getMessage().equalsIgnoreCase("Duplicates not allowed"))) {
							throw new nNodeException(aNode.getName());
						}
						throw new nBaseAdminException("Unknown exception thrown constructing the realm: " + aNode.getName());
					}
				}
			}
		}
		setChanged();
		try {
			notifyObservers(aNode);
		} catch (Exception ne) {
			nConstants.logger.fatal(ne);
		}
		return aNode;
	}

	protected nNode parseName(nDataGroup[] rootNodes) throws nBaseAdminException, nNodeException {
		nDataGroupsContainer aNode = null;
		synchronized (myNodes) {
			// Only one child named "Data Groups" is expected; a second container is kept with the
			// suffix. This is only valid on a realm node because of the cast.
			if (myNodes.find("Data Groups") == null) {
				try {
					aNode = new nDataGroupsContainer(rootNodes, (nRealmNode) this);
					myNodes.add(aNode);
				} catch (Exception e) {
					if ((e.getMessage().equalsIgnoreCase("Elements not in order")) || (e.getMessage().equalsIgnoreCase("Duplicates not allowed"))) {
						throw new nNodeException(aNode.getName());
					}
					throw new nBaseAdminException("Unknown exception thrown constructing the realm: " + (aNode == null ? "" : aNode.getName()));
				}
			} else {
				aNode = new nDataGroupsContainer(rootNodes, (nRealmNode) this);
				aNode.myName = aNode.myName + "[namespace error]";
				try {
					myNodes.add(aNode);
				} catch (Exception e) {
					if ((e.getMessage().equalsIgnoreCase("Elements not in order")) || (e.getMessage().equalsIgnoreCase("Duplicates not allowed"))) {
						throw new nNodeException(aNode.getName());
					}
					throw new nBaseAdminException("Unknown exception thrown constructing the realm: " + aNode.getName());
				}
			}
		}
		setChanged();
		try {
			notifyObservers(aNode);
		} catch (Exception ne) {
			nConstants.logger.fatal(ne);
		}
		return aNode;
	}

	protected nNode parseName(String aName, nContainer aNode) throws nBaseAdminException, nNodeException {
		if (aName.indexOf('/') == 0)
			aName = aName.substring(1, aName.length());
		int pos = aName.indexOf('/');
		if (pos != -1) {
			// Go down the tree first and build up if not there
			String name = aName.substring(0, pos);
			String rest = aName.substring(pos);

			nContainer finalNode;

			synchronized (myNodes) {
				finalNode = (nContainer) myNodes.find(name);
				if (finalNode == null) {
					// A newly created intermediate container takes aNode's current parent, and
					// aNode is re-parented to it, so the parent chain follows the path as it is
					// built.
					finalNode = new nContainer(name, aNode.myParent);
					aNode.myParent = finalNode;
					try {
						myNodes.add(finalNode);
					} catch (Exception e) {
						if ((e.getMessage().equalsIgnoreCase("Elements not in order")) || (e.getMessage().equalsIgnoreCase("Duplicates not allowed"))) {
							throw new nNodeException(name);
						}
						throw new nBaseAdminException("Unknown exception thrown constructing the realm: " + name);
					}
				}
			}
			setChanged();
			try {
				notifyObservers(finalNode);
			} catch (Exception ne) {
				nConstants.logger.fatal(ne);
			}
			return finalNode.parseName(rest, aNode);
		} else {
			// The final segment becomes aNode's name; if a node with that key already exists,
			// aNode is returned without being added or announced.
			aNode.myName = aName;
			try {
				if (myNodes.find(aNode) != null)
					return aNode;
				myNodes.add(aNode);
			} catch (Exception e) {
				if ((e.getMessage().equalsIgnoreCase("Elements not in order")) || (e.getMessage().equalsIgnoreCase("Duplicates not allowed"))) {
					throw new nNodeException(aName);
				}
				throw new nBaseAdminException("Unknown exception thrown constructing the realm: " + aName);
			}
			setChanged();
			try {
				notifyObservers(aNode);
			} catch (Exception ne) {
				nConstants.logger.fatal(ne);
			}
			return aNode;
		}
	}

	/**
	 * Finds the correct realm node associated with this nNode
	 */
	public nRealmNode getRealmNode() {
		nNode aParent = getParent();
		nRealmNode aRealm = null;
		// A realm node is its own realm; otherwise the nearest realm ancestor is used, or null if
		// there is none.
		if (this instanceof nRealmNode)
			return (nRealmNode) this;
		while ((aParent != null) && (aRealm == null)) {
			if (aParent instanceof nRealmNode)
				aRealm = (nRealmNode) aParent;
			aParent = aParent.myParent;
		}
		return aRealm;

	}

	private fAclEntry[] createAclList(nACL anACL) throws nBaseAdminException {
		fAclEntry[] aclEntry = new fAclEntry[anACL.size()];
		for (int i = 0; i < aclEntry.length; i++) {
			aclEntry[i] = convertTofAclList(anACL.get(i));
		}
		return aclEntry;
	}

	/**
	 * Null or empty input means this node alone. Realms map to "/", containers to their absolute
	 * path with a trailing "/", and leaves to their bare absolute path, so containers and leaves
	 * with the same path stay distinct; any other node type is rejected before a request is sent.
	 */
	private String[] createNodeList(nNode[] aNodes) throws nAdminIllegalArgumentException {
		if (aNodes == null || aNodes.length == 0) {
			aNodes = new nNode[1];
			aNodes[0] = this;
		}
		String nodes[] = new String[aNodes.length];
		for (int i = 0; i < aNodes.length; i++) {
			if (!(aNodes[i] instanceof nLeafNode) && !(aNodes[i] instanceof nContainer)) {
				throw new nAdminIllegalArgumentException("Can not apply group acl entry on " + aNodes[i].getClass().toString());
			} else {
				if (aNodes[i] instanceof nRealmNode) {
					nodes[i] = "/";
				} else if (aNodes[i] instanceof nContainer) {
					nodes[i] = aNodes[i].getAbsolutePath() + "/";
				} else if (aNodes[i] instanceof nLeafNode) {
					nodes[i] = aNodes[i].getAbsolutePath();
				}
			}
		}
		return nodes;
	}
}
