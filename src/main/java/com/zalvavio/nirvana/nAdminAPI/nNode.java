package com.zalvavio.nirvana.nAdminAPI;

import com.zalvavio.foundation.collections.SortedObject;
import com.zalvavio.foundation.collections.SortedVector;
import com.zalvavio.foundation.collections.Vector;
import com.zalvavio.foundation.security.fAclEntry;
import com.zalvavio.foundation.security.fAclGroup;
import com.zalvavio.foundation.security.fAclList;
import com.zalvavio.foundation.security.fPrincipal;
import com.zalvavio.foundation.security.fSubject;

import java.util.BitSet;
import java.util.Iterator;
import java.util.Observable;
import java.util.Stack;

/**
 * Base class for all nirvana object types Generic method to determine
 * childeren and implementation of Sorting Object.
 */
public class nNode extends Observable implements SortedObject
{

    /**
     * This nodes name
     */
    protected String myName;
    
    
    /**
     * Display name for the tree; while it is null getAliasName falls back to myName.
     */
    protected String aliasName;

    /**
     * Returns the alias name of the node. The alias name is displayed in the
     * tree. It can be used by subclasses to show a more user friendly name.
     *
     * <p>If no alias name is set, {@link #getName()} is returned.
     *
     * @return the alias name.
     */
    public String getAliasName() {
        if (aliasName == null) {
            return myName;
        } else {
            return aliasName;
        }
    }

    /**
     * Sets the alias name of this node. 
     * 
     * @param aliasName The new alias name.
     */
    public void setAliasName(String aliasName) {
        this.aliasName = aliasName;
    }

    /**
     * This nodes paren node
     */
    protected nNode myParent;
    /**
     * Cached absolute path
     */
    protected String myAbsolutePath = null;
    
    /**
     * Monitor that hasUpdated wakes with notifyAll, so every thread waiting on it is woken on each
     * update.
     */
    private final Object waitObject = new Object();
    /**
     * separator slash string used in a few objects
     */
    protected static final String slash = "/";
    /**
     * separator empty string used in a few objects
     */
    protected static final String empty = "";
    
    /**
     * Returns the name of this node
     */
    public String getName() {
        return myName;
    }

    /**
     * Returns the absolute path for this node.
     * 
     * @return the absolute path for this node
     */
    public synchronized String getAbsolutePath() {
        // The path is built on the first call and cached; nothing in this class resets
        // myAbsolutePath, so it keeps the parents seen at that first call.
        if (myAbsolutePath == null) {
            nNode node = myParent;
            Stack path = new Stack();

            // Every ancestor except the root (the node with no parent) is pushed, so the root's
            // name never appears; popping then gives root-first order. For root R > A > B > this C
            // the result is "/A/B/C".
            while (node != null) {
                if (node.myParent != null) {
                    path.push(node);
                }
                node = node.myParent;
            }

            myAbsolutePath = empty;
            while (!path.isEmpty()) {
                node = (nNode) path.pop();
                myAbsolutePath += slash + node.getName();
            }

            if (myParent != null) {
                myAbsolutePath += slash + myName;
            } else {
                // A node without a parent is the root, and its path is just "/".
                myAbsolutePath = slash;
            }
        }

        return myAbsolutePath;
    }

    /**
     * Returns the path of this node relative to another node.
     * 
     * <p>The path is composed of the node names and path segments. The path is
     * computed by walking up the parents until the given node is reached. If the
     * given node is this realm node, then "/" is returned.
     * 
     * @param node the node to find the relative path
     * @return the path of this node relative to the given node
     * @exception nAdminIllegalArgumentException if node is null
     */
    public String getRelativePath(nNode node) throws nAdminIllegalArgumentException {
        if (node == null) {
            throw new nAdminIllegalArgumentException("Parameter is null");
        }

        nNode node1 = myParent;
        Stack path = new Stack();
        // Stops at the first ancestor whose absolute path matches node's, ignoring case. If none
        // matches, the walk reaches the root and the full path below the root is returned. For
        // root R > A > B > this C with node A, the result is "/B/C".
        while (node1 != null && (!node1.getAbsolutePath().equalsIgnoreCase(node.getAbsolutePath()))) {
            if (node1.myParent != null) {
                path.push(node1);
            }
            node1 = node1.myParent;
        }

        StringBuilder absolutePath = new StringBuilder();
        while (!path.isEmpty()) {
            node1 = (nNode) path.pop();
            absolutePath.append(slash).append(node1.getName());
        }

        // Prevent duplicate root name.
        if (node.equals(this) && this instanceof nRealmNode) {
            return absolutePath.append(slash).toString();
        } else {
            return absolutePath.append(slash).append(myName).toString();
        }
    }

    /**
     * Compares a value to this.
     * 
     * @param value comparison value
     */
    public boolean lessThan(long value) {
        // Nodes never order against numbers; both long comparisons always return false.
        return false;
    }

    /**
     * Checks if a value equals this.
     * 
     * @param value the value to compare to
     */
    public boolean equals(long value) {
        return false;
    }

    /**
     * Compares another object to this.
     * 
     * @param obj the object to compare to
     */
	public boolean lessThan(Object obj) {
		// Ordering and matching both use compare, so they are by internal name, not identity.
		return compare(obj) < 0;
	}

	public boolean isMatch(Object obj) {
		return compare(obj) == 0;
	}
	
	/**
	 * @deprecated please use {@link #isMatch(Object)} instead 
	 */
	@Deprecated
	public boolean equals(Object obj) {
		// Two distinct nodes with the same internal name are equal.
		return isMatch(obj);
	}

    /**
     * Returns the parent for this node
     * 
     * @return the parent for this node
     */
    public nNode getParent() {
        return myParent;
    }

    /**
     * Creates a new instance of nNode
     */
    protected nNode() {
        super();

    }

    /**
     * Returns the root node in the node's tree. This is the parent node such
     * that {@link #getParent()} is null.
     * 
     * <p>If the node is not part of a tree or is the root node itself, then
     * this is returned.
     * 
     * @return the root node in the node's tree
     */
    protected nNode getRootNode() {
        nNode root = this;
        while (root.myParent != null) {
            root = root.myParent;
        }
        return root;
    }

    /**
     * Creates a new instance of nNode
     * 
     * @param name the name of the node
     * @param parent the parent node to this node
     */
    protected nNode(String name, nNode parent) {
        myName = name;
        myParent = parent;
    }

    /**
     * Method used to obtain a node from another tree inside of this tree. This
     * occurs when a link node attempts to resolve itself to a node not in this
     * tree. To all locate our nirvana object node the call get passed onto our
     * tree root to search nodes for our realm object.
     * 
     * @param realmName the name of the realm
     * @return the realm, if found
     */
    protected nRealmNode locateRealm(String realmName) {
        nNode root = getParent();
        // Precondition: this node must have a parent, because the walk starts at getParent(). The
        // root it reaches must also be an nContainer.
        while (root.myParent != null) {
            root = root.myParent;
        }
        return locateRealm(realmName, (nContainer) root);
    }

    /**
     * Method used to obtain a node given the realm name provided. This occurs
     * when a link node attempts to resolve itself to a node not in this tree.
     * To all locate our nirvana object node the call get passed in a recursive
     * manner untill we find the realm node that matchs the realm name passed
     * in.
     * 
     * @param realmName the name of the realm
     * @param container the container to search for the node
     * @return the realm, if found
     */
    private nRealmNode locateRealm(String realmName, nContainer container) {
        for (int i = 0; i < container.myNodes.size(); i++) {
            nNode node = (nNode) container.myNodes.elementAt(i);
            if (node instanceof nRealmNode) {
                nRealmNode tmpNode = (nRealmNode) node;
                try {
                    // Realm names match ignoring case. An exception while reading the server realm
                    // name is swallowed and counts as no match; the realm's children are then
                    // searched.
                    String remoteName = tmpNode.mySession.getServerRealmName();
                    if (remoteName.equalsIgnoreCase(realmName)) {
                        return tmpNode;
                    }
                } catch (Exception e) {
                }

                nRealmNode found = locateRealm(realmName, (nRealmNode) tmpNode);
                if (found != null) {
                    return found;
                }
            } else if (node instanceof nContainer) {
                nRealmNode found = locateRealm(realmName, (nContainer) node);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Used internally for a quick dump of a tree heiraki.
     * 
     * @param offset the depth of this object in the tree
     */
    protected void dump(int offset) {
        // Indents by offset spaces so the printed names show their depth.
        for (int i = 0; i < offset; i++) {
            System.out.print(" ");
        }
        System.out.println("Name = " + myName);
    }

    /**
     * Creates an empty ACL entry
     * 
     * @param name the name of the entry
     * @param bits the permission bit set of the ACL entry
     * @return empty ACL entry
     * @exception nAdminIllegalArgumentException if name is invalid
     */
    protected nACLEntry createACLEntry(String name, BitSet bits) throws nAdminIllegalArgumentException {
        // This implementation always throws UnsupportedOperationException. convertTofAclList and
        // convertToAdminAPI go through these methods, so they only work on a node type that
        // provides them.
        throw new UnsupportedOperationException();
    }

    /**
     * Creates an empty group ACL entry
     * 
     * @param group the security group of the entry
     * @param bits the permission bit set of the ACL entry
     * @return empty ACL entry
     * @exception nAdminIllegalArgumentException if name is invalid
     */
    protected nACLEntry createACLEntry(nSecurityGroup group, BitSet bits) throws nAdminIllegalArgumentException {
        throw new UnsupportedOperationException();
    }

    protected nACLEntry createACLEntry(fAclGroup group, BitSet bits) throws nAdminIllegalArgumentException {
        throw new UnsupportedOperationException();
    }

    /**
     * Converts an admin API ACL to server API ACL Group
     * 
     * @param srcACL the ACL to convert from
     * @param destACL the ACL to convert two
     * @exception nBaseAdminException if an error occurs validating the ACL
     */
    protected void convertTofAclList(nACL srcACL, fAclList destACL) throws nBaseAdminException,
            nNodeException
    {
        fSubject sub;
        Vector p;
        BitSet bs;
        // Each admin entry becomes either a group subject or a subject with one principal. It is
        // then rebuilt through createACLEntry and converted to a server entry.
        for (int i = 0; i < srcACL.myACL.size(); i++) {
            p = new Vector();
            nACLEntry ace = ((nACLEntry) srcACL.myACL.elementAt(i));
            if (ace.mySubject instanceof nSecurityGroup) {
                sub = new fAclGroup(ace.getSubject());
            } else {
                p.add(new fPrincipal(ace.getSubject()));
                sub = new fSubject(p, null, null);
            }
            bs = ((nACLEntry) srcACL.myACL.elementAt(i)).getBitSet();
            try {
                if (sub.isGroup()) {
                    destACL.add(convertTofAclList(createACLEntry((fAclGroup) sub, bs)));
                } else {
                    destACL.add(convertTofAclList(createACLEntry(sub.getName(), bs)));
                }
            } catch (Exception e) {
                e.printStackTrace();
                // The two ordering or duplicate messages map to nNodeException; any other failure
                // becomes nBaseAdminException.
                if (e.getMessage() != null && (e.getMessage().equalsIgnoreCase("Elements not in order")
                        || e.getMessage().equalsIgnoreCase("Duplicates not allowed"))) {
                    throw new nNodeException("Not in Order or duplicated : " + getName());
                }
                throw new nBaseAdminException("Unknown exception thrown constructing the realm: " + getName()
                        + " : ");
            }
        }
    }

    /**
     * Converts an admin API acl entry to server API ACL Group
     * 
     * @param acl the ACL entry to convert from
     * @return the server API ACL entry
     * @exception nBaseAdminException if an error occurs validating the ACL
     */

    protected fAclEntry convertTofAclList(nACLEntry acl) throws nBaseAdminException, nNodeException
    {
        fSubject sub;
        if (!acl.isGroup()) {
            Vector p = new Vector();
            p.add(new fPrincipal(acl.getSubject()));
            sub = new fSubject(p, null, null);
        } else {
            // Group subjects take acl.getName(), while principal subjects take acl.getSubject().
            sub = new fAclGroup(acl.getName());
        }
        try {
            BitSet bs = acl.getBitSet();
            return new fAclEntry(sub, convertBitMap(bs));
        } catch (Exception e) {
            throw new nBaseAdminException("Unknown exception thrown constructing the realm: " + getName());
        }
    }

    /**
     * Converts an server API acl to ADMINAPI ACL Group
     * 
     * @param aclList the server acl to convert from
     * @return theADMIN API ACL entry
     * @exception nBaseAdminException if an error occurs validating the ACL
     */

    protected nACL convertToAdminAPI(fAclList aclList) throws nBaseAdminException, nNodeException {
        nACL ace;
        SortedVector svector = new SortedVector();
        // Holds the list's monitor for the whole walk, so code that locks the same list cannot
        // change it mid-iteration.
        synchronized (aclList) {
            fAclEntry aclEntry;
            Iterator it = aclList.getIterator();
            while (it.hasNext()) {
                String name;
                aclEntry = (fAclEntry) it.next();
                if (aclEntry.getSubject() instanceof fAclGroup) {
                    name = ((fAclGroup) aclEntry.getSubject()).getName();
                } else {
                    // A non-group subject must hold at least one principal; only the first one is
                    // used.
                    name = ((fPrincipal) aclEntry.getSubject().getPrincipals().elementAt(0)).getName();
                }

                BitSet bs = convertLong(aclEntry.getPriv());
                try {
                    if (aclEntry.getSubject() instanceof fAclGroup) {
                        nSecurityGroup a = new nSecurityGroup(name);
                        svector.add(createACLEntry(a, bs));
                    } else {
                        svector.add(createACLEntry(name, bs));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // A failure with no message is reported separately as a null pointer.
                    if (e.getMessage() != null) {
                        if (e.getMessage().equalsIgnoreCase("Elements not in order")
                                || e.getMessage().equalsIgnoreCase("Duplicates not allowed")) {
                            throw new nNodeException(getName() + " : " + name);
                        }
                        throw new nBaseAdminException("Unknown exception thrown create ACL Entry: " + getName()
                                + " : " + name);
                    }
                    throw new nBaseAdminException("Null pointer thrown constructing the ACL Entry :" + name);
                }
            }
            ace = new nACL(svector);
        }
        return ace;
    }

    /**
     * Converts an server API acl entry to ADMINAPI ACL entry
     * 
     * @param entry the server acl entry to convert from
     * @return the ADMIN API ACL entry
     * @exception nBaseAdminException if an error occurs validating the ACL
     */

    protected nACLEntry convertToAdminAPI(fAclEntry entry) throws nBaseAdminException, nNodeException {
        BitSet bs = convertLong(entry.getPriv());
        if (entry.getSubject().isGroup()) {
            return createACLEntry(new nSecurityGroup(entry.getSubject().getName()), bs);
        } else {

            fPrincipal p = (fPrincipal) entry.getSubject().getPrincipals().elementAt(0);
            try {
                return createACLEntry(p.getName(), bs);
            } catch (Exception e) {
                if (e.getMessage() != null) {
                    throw new nBaseAdminException("Unknown exception thrown create ACL Entry: " + getName() + " : "
                            + p.getName());
                }
                throw new nBaseAdminException("Null pointer thrown constructing the ACL Entry :" + p.getName());
            }
        }
    }

    /**
     * Bit i of the set becomes bit i of the long: {0, 3} gives 9. Bit 63 lands in the sign bit.
     * From bit 64 on, test has overflowed to 0, so those bits are dropped.
     */
    private long convertBitMap(BitSet b) {
        long newInt = 0;
        long test = 1;
        for (int i = 0; i < b.size(); i++) {
            if (b.get(i)) {
                newInt |= test;
            }
            test *= 2;
        }
        return newInt;
    }

    private BitSet convertLong(long value) {
        BitSet result = new BitSet();
        long checker = 1;
        // Only the low 54 bits are read: 9 gives {0, 3}. A round trip through convertBitMap keeps
        // bits 0 to 53 only.
        for (int i = 0; i < 54; i++) {
            if ((value & checker) != 0) {
                result.set(i);
            }
            checker *= 2;
        }
        return result;
    }

    /**
     * Compares the internal name of this node with a name or another node,
     * both taken as starting with a slash.
     */
    protected int compare(Object name) {
        // Accepts a String or a node. Any other type is compared as "/". A node whose internal
        // name is null sorts before this one (-1).
        String objName = "";
        String myInternalName = getInternalName();

        if (name instanceof String) {
            objName = (String) name;
        } else if (name instanceof nNode) {
            objName = ((nNode) name).getInternalName();
        }

        if (objName == null) {
            return -1;
        }

        // Both sides get a leading slash, so "a" and "/a" compare equal.
        if (!myInternalName.startsWith(slash)) {
            myInternalName = slash + myInternalName;
        }

        if (!objName.startsWith(slash)) {
            objName = slash + objName;
        }

        return (myInternalName.compareTo(objName));
    }

    /**
     * Returns the name used for ordering this node.
     */
    protected String getInternalName() {
        // Defaults to myName; compare orders nodes by this value.
        return myName;
    }

    protected void hasUpdated() {
        synchronized (waitObject) {
            try {
                waitObject.notifyAll();
            } catch (Exception e) {
                //do nothing
            }
        }
    }
    
    protected void setHasChanged(boolean changed) {
        // false leaves the changed flag as it is; it never clears it.
        if (changed) setChanged();
    }
}
