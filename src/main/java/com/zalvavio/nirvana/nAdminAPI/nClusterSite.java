/*
 * Keeps one named site of a cluster: the member node names in insertion order without duplicates,
 * and whether the site is prime. The public changes addMember, delMember and setPrime first update
 * this local state, then build a cluster request and pass it to the owning cluster node through
 * sendSiteUpdates. updateMembers adds a name locally without sending anything. Sites compare and
 * hash by name through the SortedObject methods, and the iterator's remove goes through delMember,
 * so removal while iterating also sends an update.
 */
package com.zalvavio.nirvana.nAdminAPI;

import com.zalvavio.foundation.collections.SortedObject;
import com.zalvavio.foundation.collections.Vector;
import com.zalvavio.nirvana.client.nBaseClientException;
import com.zalvavio.nirvana.nAdmin.events.nClusterRequest;

import java.util.Enumeration;
import java.util.Iterator;

public class nClusterSite implements SortedObject
{
    private String myName;
    protected boolean isPrime;
    private nClusterNode myClusterNode;
    
    protected Vector myNodes;


    protected nClusterSite(String aName,nClusterNode aClusterNode)
    {
        myName = aName;
        this.isPrime=false;
        this.myClusterNode=aClusterNode;
        
        this.myNodes=new Vector();
    }

    public String getName()
    {
        return myName;
    }

    public boolean isPrime()
    {
        return isPrime;
    }

    public Iterator getIterator(){
        return new nSiteIterator();
    }

    /**
     * Rejects a name already present, then sends a request carrying this site's name, the new node
     * and the current prime flag.
     */
    public void addMember(String aNode) throws Exception {

        if(findNode(aNode)!=null) throw new nBaseClientException("Node already a member");
        addNode(aNode);

        nClusterRequest cr = new nClusterRequest(50,myClusterNode.getName());
        cr.setSiteName(myName);
        cr.setRemoteRealmName(aNode);
        cr.setPrimeSite(this.isPrime);
        myClusterNode.sendSiteUpdates(cr);
    }

    public boolean isMember(String aNode){
        return (findNode(aNode)!=null);
    }

    /**
     * A name that is not a member is ignored without sending anything. Removing the last member
     * also takes this site out of the cluster node's site list; the request clears the node's site
     * with a null name and prime false.
     */
    public void delMember(String aNode) throws Exception {
        
        if(isMember(aNode)){
            delNode(aNode);
            
            if (myNodes.size()== 0){
                myClusterNode.mySites.remove(this);
            }

            nClusterRequest cr = new nClusterRequest(50,myClusterNode.getName());
            cr.setSiteName(null);
            cr.setRemoteRealmName(aNode);
            cr.setPrimeSite(false);
            myClusterNode.sendSiteUpdates(cr);
        }
    }

    /**
     * Fewer than two sites only logs a warning. Making this site prime fails if another site
     * already is. An unchanged flag returns before any request; otherwise the request uses "*" as
     * the realm name.
     */
    public void setPrime(boolean aSetPrime) throws Exception {
        nClusterSite js;
        if(aSetPrime && myClusterNode.mySites.size()<2)
            nConstants.logger.warn("Number of sites should be at least 2 to enable the prime site function");
        for(int i=0;i<myClusterNode.mySites.size();i++){
           js = (nClusterSite)myClusterNode.mySites.elementAt(i);
           if(js!=this && js.isPrime && aSetPrime)
                throw new nBaseClientException("Site " + js.getName() +" is already prime");
        }
        if(this.isPrime==aSetPrime) return; //Nothing to do
        this.isPrime=aSetPrime;

        nClusterRequest cr = new nClusterRequest(50,myClusterNode.getName());
        cr.setSiteName(myName);
        cr.setRemoteRealmName("*");
        cr.setPrimeSite(this.isPrime);
        myClusterNode.sendSiteUpdates(cr);
        
    }

    protected void updateMembers(String aMemberName)
    {
        addNode(aMemberName);
    }
    /**
     * The index-based comparisons always answer false, so only name comparison orders sites.
     */
    public boolean lessThan(long anIndex)
    {
        return false;
    }

    public boolean equals(long anIndex)
    {
        return false;
    }

    public boolean lessThan(Object anObject)
    {
        return (compare(anObject) < 0);
    }

    public boolean isMatch(Object anObject)
    {
        return (compare(anObject) == 0);
    }

    /**
     * A String or a site compares by name, e.g. site "east" against "west" gives a negative value,
     * so lessThan is true. Any other object gives -1, so it is never a match.
     */
    protected int compare(Object anObject)
    {
        if (anObject instanceof String)
            return (myName.compareTo((String)anObject));
        if (anObject instanceof nClusterSite)
            return myName.compareTo(((nClusterSite)anObject).myName);
        return -1;
    }

    public boolean equals(Object anObject)
    {
        return (isMatch(anObject));
    }

    public int hashCode()
    {
        return (myName == null) ? 0 : myName.hashCode();
    }


    /**
     * idx holds the position of the element last returned; after a successful remove it steps back
     * one, so with members a, b, c, removing a leaves idx at -1 and next returns b.
     */
    private class nSiteIterator implements Iterator{

        private int idx=-1;
        private String current;

        public boolean hasNext() {
            return (idx+1<myNodes.size());
        }

        public Object next() {
            idx++;
            current = (String)myNodes.elementAt(idx);
            return(current);
        }

        public void remove() {
            if(current!=null){
                try {
                    delMember(current);
                    // On a failed delMember, the position is adjusted only if the node was already
                    // removed locally, and the failure is passed on.
                    current=null;
                    idx--;
                } catch (Exception e) {
                    if(!isMember(current)){
                        current=null;
                        idx--;
                    }
                    throw new RuntimeException(e);
                }
            }
        }

    }

    public int getNoOfMembers(){
        return myNodes.size();
    }
    
    public Enumeration getNodes(){
        return myNodes.elements();
    }

    /**
     * Duplicate names are skipped, so delNode only ever needs to remove the first match.
     */
    private void addNode(String node){
        for(int i=0;i<myNodes.size();i++){
           if(myNodes.elementAt(i).equals(node))
               return;
        }
        myNodes.add(node);
    }

    private void delNode(String node){
        for(int i=0;i<myNodes.size();i++){
           if(myNodes.elementAt(i).equals(node)){
               myNodes.remove(i);
               return;
           }
        }
    }

    public String findNode(String node){
        for(int i=0;i<myNodes.size();i++){
           if(myNodes.elementAt(i).equals(node))
                return (String)myNodes.elementAt(i);
        }
        return null;
    }
}
