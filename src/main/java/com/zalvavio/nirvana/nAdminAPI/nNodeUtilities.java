package com.zalvavio.nirvana.nAdminAPI;

import java.util.Enumeration;

/**
 * Supporting methods for the {@link nNode} classes.
 */
public final class nNodeUtilities {
    /**
     * Constructor for the utility class.
     */
    private nNodeUtilities() {
        super();
    }
    
    /**
     * Finds the first parent realm node for the given node.
     * 
     * @param node the node to find the parent
     * @param resolveLink should link be resolved to the real node
     * @param includeSelf should the node itself be included
     * @return {@code null} if realm parent node is not found; otherwise the parent
     * @see #findPathFromRealm(nNode, boolean, boolean)
     */
    public static nRealmNode findParentRealmNode(nNode node, boolean resolveLink, boolean includeSelf) {
        if (includeSelf) {
            // The link is swapped for its realm node before the type check, so a link counts as
            // its own realm.
            if (resolveLink && (node instanceof nLinkNode)) {
                node = ((nLinkNode)node).getRealmNode();
            }
            if (node instanceof nRealmNode) {
                return (nRealmNode)node;
            }
        }
        nNode parent = node.getParent();
        while (parent != null) {
            // A link ancestor is replaced by its realm node. If that is not a realm, the walk goes
            // on from the replacement's parent.
            if (resolveLink && (parent instanceof nLinkNode)) {
                parent = ((nLinkNode)parent).getRealmNode();
            }
            if (parent instanceof nRealmNode) {
                return (nRealmNode)parent;
            }
            parent = parent.getParent();
        }
        return null;
    }
    
    /**
     * Finds the node path from the first parent realm node.
     * 
     * @param node the node to find the path
     * @param resolveLink should link be resolved before searching for realm.
     * @param includeSelf should include self.
     * @return {@code null} if realm parent is not found; otherwise the path from parent to node
     * @see #findParentRealmNode(nNode, boolean, boolean)
     */
    public static String findPathFromRealm(nNode node, boolean resolveLink, boolean includeSelf) {
        if (includeSelf) {
            if (resolveLink && (node instanceof nLinkNode)) {
                // A link node counts as a realm root here without being resolved.
                return "/";
            }
            if (node instanceof nRealmNode) {
                return "/";
            }
        }
        nNode parent = node.getParent();
        try {
            while (parent != null) {
                if (resolveLink && (parent instanceof nLinkNode)) {
                    // The link itself is the base of the relative path; it is not resolved to its
                    // realm node.
                    return node.getRelativePath(parent);
                }
                if (parent instanceof nRealmNode) {
                    return node.getRelativePath(parent);
                }
                parent = parent.getParent();
            }
        } catch (nAdminIllegalArgumentException e) {
        }
        return null;
    }
    
    /**
     * Walks the slash separated path down from the given realm node.
     * 
     * @param startNode the realm node to start from
     * @param path the path to follow
     * @return the link node at the end of the path, or {@code null} if there is none
     */
    static nLinkNode findLinkedNode(nRealmNode startNode, String path) {
        String[] split = path.split("/");
        
        nContainer container = startNode;
        int pos = 0;

        while(container != null && split.length > pos) {
            Enumeration nodes = container.getNodes();
            
            boolean found = false;
            while(nodes.hasMoreElements()) {
                nNode child = (nNode) nodes.nextElement();
                
                if (!child.getName().equals(split[pos])) continue;
                
                pos++;
                // Every matched segment must name a container, or the result is null. Only a link
                // at the last segment is returned; a plain container there ends the loop with
                // null.
                if (child instanceof nContainer == false) return null;
                
                if (pos == split.length && child instanceof nLinkNode)
                    return (nLinkNode) child;
                
                container = (nContainer) child;
                found = true;
                break;
            }
            
            if (!found) return null;
        }
        return null;
    }

    /**
     * Finds a known realm node by its realm name.
     * 
     * @param name the realm name
     * @return the realm node, or {@code null} if not found
     */
    static nRealmNode findRealmNode(String name) {
        // Scans under the list's monitor; realm names must match exactly, including case.
        synchronized (nRealmNode.myRealmLists) {
            for(int i=0; i<nRealmNode.myRealmLists.size(); i++) {
                nRealmNode node = (nRealmNode) nRealmNode.myRealmLists.elementAt(i);
                if (node.getRealm().getName().equals(name)) return (nRealmNode) node;
            }
        }
        return null;
    }
}
