/*
 * Runs a daemon thread that builds an admin node for a linked realm, attaches it under a parent
 * realm node, and keeps trying to connect it until it succeeds or the parent closes. The
 * constructor builds the session URL list, creates the working node and either refreshes the
 * parent or mounts the node through a link node, then starts itself. process() retries the
 * connection, rotates the server list after each failure and backs off on security errors.
 * Afterwards close() either closes the working node or wakes waiters and reparents it. A static
 * counter of live instances lets haveAllCompleted report when every one has finished.
 */
package com.zalvavio.nirvana.nAdminAPI;

import com.zalvavio.foundation.drivers.fConnectionDetails;
import com.zalvavio.foundation.logger.fLogLevel;
import com.zalvavio.foundation.threads.fThread;
import com.zalvavio.nirvana.client.nIllegalArgumentException;
import com.zalvavio.nirvana.client.nRealm;
import com.zalvavio.nirvana.client.nSessionAttributes;
import com.zalvavio.nirvana.nAdmin.nSecureRealm;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

final class nPkgThreadUpdate extends fThread implements nPkgCloseListener
{
    /**
     * Incremented in the constructor, and decremented either in run's finally block or on the
     * constructor's failure path.
     */
    private static AtomicInteger myActiveCount=new AtomicInteger(0);
    /**
     * Volatile because closed() is called from another thread while the retry loop reads this
     * flag.
     */
    private volatile boolean closed = false;
    private nRealmNode myWorkingRealm;
    private nRealm myBRealm;
    private nRealmNode myRealm;
    /**
     * The delay doubles after each security failure, going 30000, 60000, 120000, 240000, and then
     * stays at 240000 because it is no longer below this cap.
     */
    private static final long MAX_RECONNECT_DELAY=240000;
    private long reconnectDelay=30000;

    static boolean haveAllCompleted()
    {
        return ( myActiveCount.get() == 0);
    }

	public void closed(nRealmNode theRealm)
	{
		// Uses isMatch rather than equals to decide whether the closing realm is this thread's
		// parent.
		if (theRealm.isMatch(myRealm))
		{
			closed = true;
		}
	}
    
    nPkgThreadUpdate(nRealmNode parent,nSecureRealm workingRealm,String errorPrefix,String rnodeName)
    {
        // The count is taken before any step that can fail. If the session attributes are
        // rejected, the count and close listener are undone before the constructor throws.
        myActiveCount.incrementAndGet();
        myRealm = parent;
		myRealm.addCloseListener(this);
        
        try 
        {
            myBRealm = new nRealm(workingRealm.getName(),workingRealm.getConnections());
            if ( workingRealm.getMountPoint() != null )
            {
                myBRealm.setMountPoint(workingRealm.getMountPoint());
            }
        }
        catch(nIllegalArgumentException e) {}
        
        try 
        {
            String[] url = constructSessionURL(workingRealm);
            nSessionAttributes attr = getnSessionAttributes(url,
            		myRealm.myAttr.getKeyStorePath(), myRealm.myAttr.getKeyStorePass(), myRealm.myAttr.getKeyStoreCert(), 
            		myRealm.myAttr.getTrustStorePath(),myRealm.myAttr.getTrustStorePass(),myRealm.myAttr.getEnabledCiphers(), 
            		myRealm.myAttr.getSSLProtocol());
            myWorkingRealm = new nRealmNode(attr,null,errorPrefix,rnodeName);
            myWorkingRealm.myUsername = myRealm.myUsername;
        }
        catch(nIllegalArgumentException e)
        {
            myRealm.delCloseListener(this);
            myActiveCount.decrementAndGet();
            throw new IllegalArgumentException(e);
        }
        // If the session attributes were rejected above, the constructor has already thrown.
        myWorkingRealm.myRealm = myBRealm;
        myWorkingRealm.myName = workingRealm.getName();
        // A null or "/" mount point adds the node straight to the parent's updates. Any other
        // mount point is attached through a link node, and that path is parsed into the parent's
        // tree.
        if ( workingRealm.getMountPoint() == null || workingRealm.getMountPoint().equalsIgnoreCase("/") )
        {
            myWorkingRealm.myName = workingRealm.getName();
            myRealm.triggerUpdates(myWorkingRealm,false);
        }
        else
        {
            try
            {
                myWorkingRealm.myParent = myRealm;
                nLinkNode ln = new nLinkNode(myWorkingRealm,myRealm,workingRealm.getMountPoint());
                myRealm.myLinkNodes.add(ln);
                myRealm.parseName(workingRealm.getMountPoint(),ln);
            }
            catch(Exception e) {}
        }
        setDaemon(true);
        try 
        {
            myRealm.myRealmNodes.add(myWorkingRealm);
        }
        catch(Exception e) {}
        setName("UM AdminAPI - Connection Establishment Thread");
        // Started last, after every field is set, so process() sees a fully built node.
        start();
    }

	private static nSessionAttributes getnSessionAttributes(String[] url, String KEY_STORE_PATH, String KEY_STORE_PASS,
			String KEY_STORE_CERT, String TRUST_STORE_PATH, String TRUST_STORE_PASS, String[] enabledCiphers, 
			String SSL_PROTOCOL) throws nIllegalArgumentException 
	{
	    nSessionAttributes attr = new nSessionAttributes(url); 
	    attr.setKeystore(KEY_STORE_PATH, KEY_STORE_PASS,KEY_STORE_CERT);
		attr.setTruststore(TRUST_STORE_PATH, TRUST_STORE_PASS);
		attr.setEnabledCiphers(enabledCiphers);
		attr.setSSLProtocol(SSL_PROTOCOL);
		return attr;
	}
	/**
	 * The closed flag is checked only between attempts, so a parent close during a security
	 * back-off takes effect only after the sleep ends, which can be up to 240 s.
	 */
	private void process()
    {
        boolean connectedOK = false;
        while ( !connectedOK && !closed )
        {
            try
            {
                myWorkingRealm.connectToRealm();
                connectedOK=true;
                if ( myBRealm.getMountPoint() != null )
                {
                    try
                    {
                        myWorkingRealm.myRealm.setMountPoint(myBRealm.getMountPoint());
                    }
                    catch(nIllegalArgumentException e)
                    {
                        nConstants.logger.error(e);
                    }
                }
                // A node created without a name takes the connected realm's name.
                if ( myWorkingRealm.getName().equals("") )
                {
                    myWorkingRealm.myName = myWorkingRealm.getRealm().getName();
                }
            }
            catch(nBaseAdminException e2)
            {
                if (nConstants.logger.canLog(fLogLevel.ERROR))
                {
                    nConstants.logger.error("nPkgThreadUpdate: Unable to connect to linked realm "+myBRealm.getName());
                    nConstants.logger.trace(e2);
                }
                // Only security failures sleep here; other failures retry at once with the rotated
                // list.
                if (e2 instanceof nAdminSecurityException )
                {
                    if (nConstants.logger.canLog(fLogLevel.ERROR))
                    {
                        nConstants.logger.error("nPkgThreadUpdate: Delaying reconnection attempt to linked realm "+
                                                 myBRealm.getName()+" by "+ reconnectDelay +"ms.");
                    }
                    try
                    {
                        Thread.sleep(reconnectDelay);
                    }
                    catch(InterruptedException ie) {}
                    if ( reconnectDelay < MAX_RECONNECT_DELAY )
                    {
                        reconnectDelay = reconnectDelay * 2;
                    }
                }
                
                // Rotate the connection list so the next attempt starts with the following server
                String[] newServers = new String[myWorkingRealm.myAttr.getNumberOfConnections()];
                try
                {
                	// Rotation example: servers [a, b, c] become [b, c, a]. A single server stays
                	// as it is, and an empty list throws on index -1, which the catch below
                	// absorbs.
                	for ( int i = 0;i < newServers.length-1;i++)
                	{
                		newServers[i] = myWorkingRealm.myAttr.getConnectionDetail(i+1);
                	}
                	newServers[newServers.length-1] = myWorkingRealm.myAttr.getConnectionDetail(0);
                	
                	nSessionAttributes attr = getnSessionAttributes(newServers, myRealm.myAttr.getKeyStorePath(), 
                			myRealm.myAttr.getKeyStorePass(), myRealm.myAttr.getKeyStoreCert(), myRealm.myAttr.getTrustStorePath(),
                			myRealm.myAttr.getTrustStorePass(),myRealm.myAttr.getEnabledCiphers(), myRealm.myAttr.getSSLProtocol());
                	// The rotated list takes on the TLS settings from the parent's attributes, not
                	// the working node's.
                	myWorkingRealm.myAttr = attr;
                }
                catch(Exception e){}
            }
        }
    }

    private void close()
    {
		// The listener is removed first, so a later close of the parent no longer reaches this
		// finished thread.
		myRealm.delCloseListener(this);
        if ( closed )
        {
            myWorkingRealm.close();
        }
        else
        {
            synchronized(myWorkingRealm.myCompletedObject)
            {
                myWorkingRealm.myCompletedObject.notifyAll();
                try
                {
                    String mp = null;
                    nRealm r = myWorkingRealm.getRealm();
                    if ( r != null ) mp = r.getMountPoint();
                    if ( mp != null )
                    {
                        // The parent path is the mount point up to its last slash; for example
                        // "/a/b/c" becomes "/a/b", and the node found there becomes the working
                        // node's parent.
                        int i = mp.lastIndexOf("/");
                        mp = mp.substring(0,i);
                        
                        nNode l = ((nRealmNode)myWorkingRealm.getRootNode()).findNode(mp,false);
                        if ( l != null )
                        {
                            myWorkingRealm.myParent = l;
                        }
                    }
                }
                catch(nAdminIllegalArgumentException e)
                {
                }
            }
        }
    }

    /**
     * Exceptions from process() are swallowed, and the finally block runs close() and then
     * decrements the active count.
     */
    public void run()
    {
        try
        {
            process();
        }
        catch(Exception e)
        {
        }
        finally
        {
            close();
            myActiveCount.decrementAndGet();
        }
    }

	/**
	 * Builds one entry per connection. Types 1 and 3 are rewritten with protocol string 0 or 2
	 * plus host and port, and their original strings are appended after the list. Type 12 strings
	 * are appended after those. For example, [A of type 1, B of type 12] gives [rewritten A, B, A,
	 * B].
	 */
	private static String[] constructSessionURL(nSecureRealm workingRealm)
	{
		String[] url = new String[workingRealm.getConnections().size()];
		
		List<String> sslCons = new ArrayList<String>();
		List<String> httpCons = new ArrayList<String>();
		
		for (int i =0;i<workingRealm.getConnections().size();i++)
		{
			url[i] = workingRealm.getConnections().elementAt(i).toString();
			fConnectionDetails con = (fConnectionDetails)workingRealm.getConnections().elementAt(i);
			if (con.getType()==1)
			{
				sslCons.add(con.toString());
				url[i] = fConnectionDetails.getProtocolString(0)+"://"+con.getHost()+":"+con.getPort();
			}
			if (con.getType()==3)
			{
				sslCons.add(con.toString());
				url[i] = fConnectionDetails.getProtocolString(2)+"://"+con.getHost()+":"+con.getPort();
			}
			if (con.getType()==12)
			{
				httpCons.add(con.toString());
			}
		}
		
		String[] told = url;
		// The length is the connection count plus the number of appended type 1, 3 and 12 entries.
		url = new String[told.length+sslCons.size()+httpCons.size()];
		
		int j = 0;
		for (int i =0;i<told.length;i++)
		{
			url[j++] = told[i];
		}
		for (int i =0;i<sslCons.size();i++)
		{
			url[j++] = sslCons.get(i);
		}
		for (int i =0;i<httpCons.size();i++)
		{
			url[j++] = httpCons.get(i);
		}
		return url;
	}
}
