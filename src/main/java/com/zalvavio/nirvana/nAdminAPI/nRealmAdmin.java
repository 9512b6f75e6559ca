/*
 * Manages admin sessions to one or more realms and runs channel, queue and access-control
 * operations through the current one. Construction calls connectToRealm, which opens a session
 * from the given attributes and records it under the realm name the server reports. With
 * connectToMaster set, it then opens sessions to the other realms in the realm stats, switches to
 * the master realm, and elects a master by majority vote over each session's cluster status. Each
 * successful connection replaces mySession, myName and myRealm, so later calls act on whichever
 * realm was connected or switched to last. ACLs are converted between the admin nACL form and the
 * foundation fAclList/fAclEntry forms, with privilege bits packed into a long. close() shuts every
 * recorded session, and only the first call has any effect.
 */
package com.zalvavio.nirvana.nAdminAPI;

import com.zalvavio.foundation.drivers.configuration.fDriverConfig;
import com.zalvavio.foundation.drivers.configuration.fLoopConfig;
import com.zalvavio.foundation.drivers.fConnectionDetails;
import com.zalvavio.foundation.security.fAclEntry;
import com.zalvavio.foundation.security.fAclGroup;
import com.zalvavio.foundation.security.fAclList;
import com.zalvavio.foundation.security.fPrincipal;
import com.zalvavio.foundation.security.fSubject;
import com.zalvavio.nirvana.client.nAbstractChannel;
import com.zalvavio.nirvana.client.nBaseClientException;
import com.zalvavio.nirvana.client.nChannel;
import com.zalvavio.nirvana.client.nChannelAlreadyExistsException;
import com.zalvavio.nirvana.client.nChannelAttributes;
import com.zalvavio.nirvana.client.nIllegalArgumentException;
import com.zalvavio.nirvana.client.nQueue;
import com.zalvavio.nirvana.client.nRealm;
import com.zalvavio.nirvana.client.nReconnectHandler;
import com.zalvavio.nirvana.client.nRequestTimedOutException;
import com.zalvavio.nirvana.client.nSecurityException;
import com.zalvavio.nirvana.client.nSession;
import com.zalvavio.nirvana.client.nSessionAttributes;
import com.zalvavio.nirvana.client.nSessionFactory;
import com.zalvavio.nirvana.client.nSessionNotConnectedException;
import com.zalvavio.nirvana.client.nSessionPausedException;
import com.zalvavio.nirvana.client.nUnexpectedResponseException;
import com.zalvavio.nirvana.client.nUnknownRemoteRealmException;
import com.zalvavio.nirvana.nAdmin.nAdminSession;
import com.zalvavio.nirvana.nAdmin.nAdminSessionFactory;
import com.zalvavio.nirvana.nAdmin.nDriverStatus;
import com.zalvavio.nirvana.nAdmin.nLatticeMember;
import com.zalvavio.nirvana.nAdmin.nSecureChannel;
import com.zalvavio.nirvana.nAdmin.nSecureRealm;

import java.util.BitSet;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

public class nRealmAdmin
{
	/**
	 * Realm name to admin session, in insertion order. connectToRealm fills it and the master
	 * logic reads it; most code that writes or loops over it locks on the map itself.
	 */
	private final LinkedHashMap<String, nAdminSession> mySessionList = new LinkedHashMap<String, nAdminSession>();

	/**
	 * Realm objects keyed like mySessionList. connectToRealm adds and removes entries in both maps
	 * together, so a name maps to the session and realm from the same connection.
	 */
	private final LinkedHashMap<String, nRealm> myRealmList = new LinkedHashMap<String, nRealm>();

	/**
	 * Caller handlers added through addReconnectHandler; ReconnectHandler forwards each disconnect
	 * and reconnect event to them in order.
	 */
	private final Vector<nReconnectHandler> reconnectHandlers = new Vector<nReconnectHandler>();

	private nRealm myRealm;

	/**
	 * Realm stats for myName, fetched at connect time and refreshed by getRealmACL. setRealmACL
	 * edits and sends this object, so both methods synchronize on this instance.
	 */
	private nSecureRealm myBaseRealm;

	/**
	 * Current session that every channel, queue and ACL call goes through. connectToRealm,
	 * connectToMaster and RealmConnect replace it, and it is null after close or after some
	 * connect failures.
	 */
	private nAdminSession mySession;

	private final String myUsername;

	private String myName;

	/**
	 * Master name chosen by the last successful vote in getMasterSession; it keeps its earlier
	 * value when no majority is found.
	 */
	private String myMaster;

	private final String myPassword;

	/**
	 * Attributes that createSession connects with; RealmConnect overwrites them with each other
	 * realm's connection list.
	 */
	private nSessionAttributes myAttr;

	/**
	 * Set by the first doClose, so later close calls return at once.
	 */
	private boolean isClosed = false;

	private boolean connectToMaster = false;

	public nRealmAdmin(nSessionAttributes attr) throws nBaseAdminException
	{
		this(attr,null,null);
	}

	public nRealmAdmin(nSessionAttributes attr, String username) throws nBaseAdminException
	{
		this(attr,username,null);
	}

	/**
	 * Connects at once; the username and password are passed unchanged to
	 * nAdminSessionFactory.createAdmin, including when they are null.
	 */
	public nRealmAdmin(nSessionAttributes attr, String username, String password) throws nBaseAdminException
	{
		myAttr = attr;
		myUsername = username;
		myPassword = password;
		create();
	}

	public nRealmAdmin(nSessionAttributes attr, boolean connectToMaster) throws nBaseAdminException
	{
		this (attr, null, null, connectToMaster);
	}

	public nRealmAdmin(nSessionAttributes attr, String username, boolean connectToMaster) throws nBaseAdminException
	{
		this (attr, username, null, connectToMaster);
	}

	public nRealmAdmin(nSessionAttributes attr, String username, String password, boolean connectToMaster) throws nBaseAdminException
	{
		myAttr = attr;
		myUsername = username;
		myPassword = password;
		this.connectToMaster = connectToMaster;
		create();

		if (this.connectToMaster)
		{
			// connectToAll reads the master name from the first session and connects to every
			// other realm, which moves mySession to the last realm reached. connectToMaster then
			// asks that session for the master name and switches to it or connects to it.
			// getMasterSession finally records myMaster from the vote.
			connectToAll(mySession.getMasterRealm());
			//Connect to master realm
			connectToMaster(mySession.getMasterRealm());
			getMasterSession();
			nConstants.logger.info("Master set to " + myMaster);
		}
	}


	public nSession getSession()
	{
		return mySession;
	}

	private void create() throws nBaseAdminException
	{
		connectToRealm();
	}

	public void close()
	{
		try
		{
			doClose();
		}
		catch (Throwable t)
		{
			t.printStackTrace();
		}
	}

	public String getConnectedRealmName()
	{
		return myName;
	}

	public boolean isConnectedToMaster()
	{
		// True only when the current realm is the elected master and the master's session is
		// connected. Each getMasterSession call reruns the vote and can update myMaster.
		return (myName != null && myMaster != null && myName.equals(myMaster) && getMasterSession() != null && getMasterSession().isConnected());
	}

	private void doClose()
	{
		// The flag is set before any closing starts, so a second call does nothing, even if this
		// one fails partway.
		if (isClosed) return;
		isClosed = true;

		// Kept so the loop below can skip the session already closed here, because mySession is
		// set to null first.
		nAdminSession tempSession = mySession;
		try
		{
			if (mySession != null)
			{
				if (mySession.isConnected()) mySession.getServerStats();
				nAdminSessionFactory.close(mySession);
				mySession = null;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			nConstants.logger.error(e);
		}

		synchronized (mySessionList)
		{
			for (String name : mySessionList.keySet())
			{
				try
				{
					nAdminSession mSession = mySessionList.get(name);

					// Closes every other session this object recorded. The current session is
					// skipped because it was closed above.
					if (mSession != tempSession)
					{
						nSessionFactory.close(mSession);
					}
				}
				catch (nIllegalArgumentException e) { }
			}
			mySessionList.clear();
		}
		cleanup();
	}

	/**
	 * Drops only the realm reference; myName, myMaster and myBaseRealm keep their values.
	 */
	private void cleanup()
	{
		myRealm = null;
	}

	/**
	 * Opens and starts the session, reads the realm name and its stats, then records the session
	 * in this object's maps under that name. If init or any lookup fails, the half-made session is
	 * closed and mySession is set back to null before the error is thrown.
	 */
	protected void connectToRealm() throws nBaseAdminException
	{
		try
		{
			try
			{
				mySession = createSession();
			}
			catch (Exception e)
			{
				throw new nBaseAdminException(e);
			}
			mySession.setThreadPoolSize(2);
			mySession.enableThreading();
			try
			{
				mySession.init();
				// The handler is registered only after init succeeds, so a failed init leaves no
				// handler on the closed session.
				mySession.addReconnectHandler(new ReconnectHandler());
				myName = mySession.getServerRealmName();
				// Locked on this instance because setRealmACL and getRealmACL are synchronized
				// methods that use myBaseRealm.
				synchronized (this)
				{
					myBaseRealm = mySession.getRealmStats(myName);
				}
			}
			catch (nBaseClientException e)
			{
				nSessionFactory.close(mySession);
				mySession = null;
				// The rethrown error is caught by the outer catches below and converted there.
				throw e;
			}
			catch (Throwable t)
			{
				nSessionFactory.close(mySession);
				mySession = null;
				throw new nBaseAdminException("Unable to establish RealmAdmin connection with " + myAttr, t);
			}
			// Runs after the block that closes the session on failure, so an error here is not
			// followed by closing the session.
			myRealm = mySession.getRealm(myName);

			try
			{
				synchronized (mySessionList)
				{
					try
					{
						// The first session for a realm name is recorded. A later one replaces the
						// recorded entry only when that entry is disconnected. While the recorded
						// session is still connected, it stays in place and the new one is left
						// out of the maps.
						if (mySessionList.get(myName) == null)
						{
							mySessionList.put(myName, mySession);
							myRealmList.put(myName, myRealm);
						}
						else if (!mySessionList.get(myName).isConnected())
						{
							mySessionList.remove(myName);
							myRealmList.remove(myName);
							mySessionList.put(myName, mySession);
							myRealmList.put(myName, myRealm);
						}
					}
					catch (Exception e) { }
				}
			}
			catch (Exception e)
			{
				if (mySession.isConnected())
				{
					nAdminSessionFactory.close(mySession);
					mySession = null;
				}
			}
		}
		catch (nSecurityException ioe)
		{
			// Security failures become nAdminSecurityException carrying only the text; other
			// client errors are wrapped whole.
			throw new nAdminSecurityException(ioe.toString());
		}
		catch (nBaseClientException ioe)
		{
			throw new nBaseAdminException(ioe);
		}

	}

	/**
	 * Creates the channel first and then applies the ACL. An ACL failure is logged and thrown as an
	 * nSecurityException, though the channel stays with default permissions. A non-null handler
	 * changes the caller's attributes object.
	 */
	public nChannel createChannel(nChannelAttributes attributes, nACL acl, long timeout, nAbstractChannel customDeadEventHandler) throws nUnknownRemoteRealmException, nSessionPausedException, nSecurityException, nChannelAlreadyExistsException, nSessionNotConnectedException, nUnexpectedResponseException, nRequestTimedOutException, nIllegalArgumentException
	{
		if (customDeadEventHandler != null)
		{
			// Set before the create call so the handler is part of the attributes sent with it.
			attributes.setDeadEventHandler(customDeadEventHandler);
		}
		nChannel chan = mySession.createChannel(attributes, timeout);

		try
		{
			if (acl != null) setACL(acl, chan);
		}
		catch(Exception e)
		{
			nConstants.logger.error(e);
			throw new nSecurityException(e.getMessage());
		}

		return chan;
	}

	public nChannel createChannel(nChannelAttributes attributes, nACL acl, long timeout) throws nUnknownRemoteRealmException, nSessionPausedException, nSecurityException, nChannelAlreadyExistsException, nSessionNotConnectedException, nUnexpectedResponseException, nRequestTimedOutException, nIllegalArgumentException
	{
		return createChannel(attributes,acl, timeout, null);
	}

	public nChannel createChannel(nChannelAttributes attributes, nACL acl) throws nUnknownRemoteRealmException, nSessionPausedException, nSecurityException, nChannelAlreadyExistsException, nSessionNotConnectedException, nUnexpectedResponseException, nRequestTimedOutException, nIllegalArgumentException
	{
		// The long is handed to nSession.createChannel as the initial EID, so 0 is passed when none
		// is given, as nSession.createChannel(attributes) does.
		return createChannel(attributes, acl, 0, null);
	}

	public nChannel createChannel(nChannelAttributes attributes) throws nUnknownRemoteRealmException, nSessionPausedException, nSecurityException, nChannelAlreadyExistsException, nSessionNotConnectedException, nUnexpectedResponseException, nRequestTimedOutException, nIllegalArgumentException
	{
		return createChannel(attributes,null,0, null);
	}

	/**
	 * Works like createChannel without the long argument. A non-null handler is written into qa
	 * before creation, and an ACL failure after creation is logged and rethrown as
	 * nSecurityException while the queue remains.
	 */
	public nQueue createQueue(nChannelAttributes qa, nACL acl, nAbstractChannel customDeadEventHandler) throws nUnknownRemoteRealmException, nSessionPausedException, nSecurityException, nChannelAlreadyExistsException, nSessionNotConnectedException, nUnexpectedResponseException, nRequestTimedOutException, nIllegalArgumentException
	{
		if (customDeadEventHandler != null)
		{
			qa.setDeadEventHandler(customDeadEventHandler);
		}
		nQueue queue = mySession.createQueue(qa);

		try
		{
			if (acl != null) setACL(acl,queue);
		}
		catch(Exception e)
		{
			nConstants.logger.error(e);
			throw new nSecurityException(e.getMessage());
		}

		return queue;
	}

	public nQueue createQueue(nChannelAttributes qa, nACL acl) throws nUnknownRemoteRealmException, nSessionPausedException, nSecurityException, nChannelAlreadyExistsException, nSessionNotConnectedException, nUnexpectedResponseException, nRequestTimedOutException, nIllegalArgumentException
	{
		return createQueue(qa, acl, null);
	}

	public nQueue createQueue(nChannelAttributes qa) throws nUnknownRemoteRealmException, nSessionPausedException, nSecurityException, nChannelAlreadyExistsException, nSessionNotConnectedException, nUnexpectedResponseException, nRequestTimedOutException, nIllegalArgumentException
	{
		return createQueue(qa,null, null);
	}

    /**
     * Wraps one entry in a new realm-node ACL and sends it through the list form.
     */
    public void addRealmACLEntry(nACLEntry aclEntry) throws nBaseAdminException
    {
       nACL aclList = nRealmNode.createACL();
       aclList.add(aclEntry);
       addRealmACLEntries(aclList);
    }

    /**
     * Converts each entry to its foundation form in order and sends the whole array in one
     * addRealmACL request. Any failure, conversion included, becomes nBaseAdminException that
     * keeps only the message, with no cause.
     */
    public void addRealmACLEntries(nACL acl) throws nBaseAdminException
    {
       try
       {
           fAclEntry[] fList = new fAclEntry[acl.size()];
           for(int i=0;i<fList.length;i++)
           {
               fList[i] = convertTofAclList(acl.get(i));
           }
           mySession.addRealmACL(fList);
      }catch(Throwable e)
      {
          throw new nBaseAdminException("Failed to perform the Add Realm ACL request on "+myName + " : " + e.getMessage());
      }
     }

    public void removeRealmACLEntry(nACLEntry aclEntry) throws nBaseAdminException
    {
       nACL aclList = nRealmNode.createACL();
       aclList.add(aclEntry);
       removeRealmACLEntries(aclList);
    }

    /**
     * Same conversion as addRealmACLEntries, sent as one delRealmACL request.
     */
    public void removeRealmACLEntries(nACL acl) throws nBaseAdminException
    {
        try
        {
             fAclEntry[] fList = new fAclEntry[acl.size()];
             for(int i=0;i<fList.length;i++)
             {
                 fList[i] = convertTofAclList(acl.get(i));
             }
             mySession.delRealmACL(fList);
        }catch(Throwable e)
       {
           throw new nBaseAdminException("Failed to perform the Remove Realm ACL request on "+myName + " : " + e.getMessage());
       }
    }

    public void modRealmACLEntry(nACLEntry aclEntry) throws nBaseAdminException
    {
       nACL aclList = nRealmNode.createACL();
       aclList.add(aclEntry);
       modRealmACLEntries(aclList);
    }

    /**
     * Builds the same array as addRealmACLEntries and sends it with addRealmACL; only the error
     * text differs.
     */
    public void modRealmACLEntries(nACL acl) throws nBaseAdminException
    {
       try
       {
           fAclEntry[] fList = new fAclEntry[acl.size()];
           for(int i=0;i<fList.length;i++)
           {
               fList[i] = convertTofAclList(acl.get(i));
           }
           mySession.addRealmACL(fList);
      }catch(Throwable e)
      {
          throw new nBaseAdminException("Failed to perform the Mod Realm ACL request on "+myName + " : " + e.getMessage());
      }
     }

    /**
     * Uses nLeafNode.createACL, where the realm-level methods use nRealmNode.createACL.
     */
    public void addACLEntry(nACLEntry aclEntry, nAbstractChannel c) throws nBaseAdminException
    {
       nACL aclList = nLeafNode.createACL();
       aclList.add(aclEntry);
       addACLEntries(aclList, c);
    }

    /**
     * Converts the entries first, then resolves the target name. An nChannel gives its channel
     * attributes name; anything else is cast to nQueue, so another subtype fails with a
     * ClassCastException that is wrapped below. type is still null in the error text when
     * conversion fails first, and initCause keeps the original error.
     */
    public void addACLEntries(nACL acl, nAbstractChannel c) throws nBaseAdminException
    {
       String type = null;
       try
       {
           fAclEntry[] fList = new fAclEntry[acl.size()];
           for(int i=0;i<fList.length;i++)
           {
               fList[i] = convertTofAclList(acl.get(i));
           }
           if (c instanceof nChannel)
           {
               type = ((nChannel)c).getChannelAttributes().getName();
           }
           else
           {
               type = ((nQueue)c).getQueueAttributes().getName();
           }
           mySession.addACLs(fList, new String[] { type });
      }catch(Throwable e)
      {
          nBaseAdminException x = new nBaseAdminException("Failed to perform the Add ACL Entries request on "+type + " : " + e.getMessage());
          x.initCause(e);
          throw x;
      }
    }

    public void removeACLEntry(nACLEntry aclEntry, nAbstractChannel c) throws nBaseAdminException
    {
       nACL aclList = nLeafNode.createACL();
       aclList.add(aclEntry);
       removeACLEntries(aclList, c);
    }

    /**
     * Same name resolution as addACLEntries, sent with delACLs for one node.
     */
    public void removeACLEntries(nACL acl, nAbstractChannel c) throws nBaseAdminException
    {
        String type = null;
        try
        {
             fAclEntry[] fList = new fAclEntry[acl.size()];
             for(int i=0;i<fList.length;i++)
             {
                 fList[i] = convertTofAclList(acl.get(i));
             }
             if (c instanceof nChannel)
             {
                 type = ((nChannel)c).getChannelAttributes().getName();
             }
             else
             {
                 type = ((nQueue)c).getQueueAttributes().getName();
             }
             mySession.delACLs(fList, new String[] { type });
        }catch(Throwable e)
        {
            nBaseAdminException x = new nBaseAdminException("Failed to perform the Remove ACL Entries request on "+type + " : " + e.getMessage());
            x.initCause(e);
            throw x;
        }
    }

    public void modACLEntry(nACLEntry aclEntry, nAbstractChannel c) throws nBaseAdminException
    {
       nACL aclList = nLeafNode.createACL();
       aclList.add(aclEntry);
       modACLEntries(aclList, c);
    }

    /**
     * Forwards to addACLEntries, so a modify sends the same addACLs request.
     */
    public void modACLEntries(nACL acl, nAbstractChannel c) throws nBaseAdminException
    {
       addACLEntries(acl, c);
    }

    /**
     * Checks run in this order, each raising nAdminIllegalArgumentException before any request:
     * null ACL, empty ACL, then a null or empty channel array in createNodeList. Conversion runs
     * outside the try, so its exceptions reach the caller unwrapped; only addACLs is wrapped. All
     * targets go in one request, so two channels and one queue give a three-name node list.
     */
    public void addACLEntries(nACL acl, nAbstractChannel[] channels) throws nBaseAdminException {

       if ( acl == null )
       {
    	 throw new nAdminIllegalArgumentException("Acl Entry must not be null");
       }
       else if ( acl.size() == 0 )
       {
    	 throw new nAdminIllegalArgumentException("Acl Entry must have at least 1 entry");
       }
       String[] nodeList = createNodeList(channels);

       fAclEntry[] fList = createAclList(acl);

       try {
           mySession.addACLs(fList, nodeList);
       }catch(Throwable e) {
    	   throw new nBaseAdminException("Failed to perform the Add Realm ACL Entries request multiple channels and queues in realm "+myName + " : " + e.getMessage());
       }
    }

    public void addACLEntry(nACLEntry aclEntry, nAbstractChannel[] channels) throws nBaseAdminException {

       // The null check happens here because a wrapped null would make a one-entry list that
       // passes addACLEntries' checks.
       if ( aclEntry == null )
       {
    	 throw new nAdminIllegalArgumentException("Acl Entry must not be null");
       }
       nACL aclList = nLeafNode.createACL();
       aclList.add(aclEntry);
       addACLEntries(aclList, channels);
    }

    /**
     * Same checks and conversion as the array form of addACLEntries, sent as one delACLs request.
     */
    public void removeACLEntries(nACL acl, nAbstractChannel[] channels) throws nBaseAdminException {

       if ( acl == null )
       {
    	 throw new nAdminIllegalArgumentException("Acl Entry must not be null");
       }
       else if ( acl.size() == 0 )
       {
    	 throw new nAdminIllegalArgumentException("Acl Entry must have at least 1 entry");
       }

       String[] nodeList = createNodeList(channels);

       fAclEntry[] fList = createAclList(acl);

       try {
           mySession.delACLs(fList, nodeList);
       }catch(Throwable e) {
    	   throw new nBaseAdminException("Failed to perform the Remove Realm ACL Entries request multiple channels and queues in realm "+myName + " : " + e.getMessage());
       }
    }

    public void removeACLEntry(nACLEntry aclEntry, nAbstractChannel[] channels) throws nBaseAdminException {

       if ( aclEntry == null )
       {
    	 throw new nAdminIllegalArgumentException("Acl Entry must not be null");
       }

       nACL aclList = nLeafNode.createACL();
       aclList.add(aclEntry);
       removeACLEntries(aclList, channels);
    }

    /**
     * The realm ACL is replaced as a whole: the cached myBaseRealm from the last getRealmStats is
     * cleared, refilled from inACL and sent. Conversion and send failures give different messages,
     * and a send error whose message contains SECURITY becomes nInsufficientPrivilegesException.
     * Because the method is synchronized, it cannot interleave with getRealmACL refreshing the
     * same cache.
     */
    public synchronized void setRealmACL(nACL inACL) throws nBaseAdminException
	{
		try
		{
			myBaseRealm.clear();
			convertTofAclList(inACL,myBaseRealm.getACL());
		}
		catch (Throwable thr)
		{
			throw new nBaseAdminException("Failed to convert ACL request :" + thr.getMessage());
		}

		try
		{
			mySession.setRealmACL(myBaseRealm);
		} catch (Exception ex) {
			if ( ex.getMessage().contains("SECURITY"))
			{
		        throw new nInsufficientPrivilegesException("Realm:" + getConnectedRealmName() + " Threw Exception Setting ACL : " + ex.getMessage());
			}
			throw new nBaseAdminException("Realm:" + getConnectedRealmName() + " Threw Exception setting ACL : " + ex.getMessage());
		}
	}

	/**
	 * Refetches the stats for myName, replacing the cached myBaseRealm that setRealmACL later
	 * edits, then converts its ACL. Any failure, including nNodeException from conversion, is
	 * rethrown as nBaseAdminException with only the message.
	 */
	public synchronized nACL getRealmACL() throws nBaseAdminException {
		nACL acl = null;
		try {
			myBaseRealm = mySession.getRealmStats(myName);

			 fAclList aA = myBaseRealm.getACL();
		     acl = convertToAdminAPI(aA);
		}catch (Throwable x)
	    {
		    throw new nBaseAdminException("Realm:" + getConnectedRealmName() + " Threw Exception getting ACL : " + x.getMessage());
	    }
	    return acl;
	}

	 /**
	  * Holds the channel object's monitor while it builds a new fAclList and sends it with
	  * setChannelACL, so setACL and getACL calls on the same object run one at a time. The error
	  * text shows NULL as the name when the failure comes before the name is resolved, and a
	  * message containing SECURITY selects nInsufficientPrivilegesException.
	  */
	 public void setACL(nACL acl, nAbstractChannel channel) throws nBaseAdminException
	 {
	   String name = null;
	   nChannelAttributes c = null;

       try
       {
    	   synchronized(channel)
           {
			   fAclList ACL = new fAclList();
			   convertTofAclList(acl,ACL);

			   if (channel instanceof nChannel)
			   {
			     c = ((nChannel)channel).getChannelAttributes();
			     name = c.getName();
			   }
			   else
			   {
			     //must be a nQueue;
			     c = ((nQueue)channel).getQueueAttributes();
			     name = c.getName();
			   }

			   mySession.setChannelACL(c,ACL);
           }
       }catch (Throwable thr)
       {
       	if ( thr.getMessage().contains("SECURITY"))
			{
		        throw new nInsufficientPrivilegesException("Channel/Queue:" + (( name != null) ? name : "NULL")  + " Threw Exception Setting ACL : " + thr.getMessage());
			}
       	 throw new nBaseAdminException("Channel/Queue:" + ((name != null)?name:"NULL") + " Threw Exception setting ACL : " + thr.getMessage());
       }
     }

	 public nACL getACL(nAbstractChannel channel) throws nBaseAdminException
	 {
	   String name = null;
	   nChannelAttributes c = null;
	   nACL convAcl = null;

       try
       {
    	   synchronized(channel)
           {
			   if (channel instanceof nChannel)
			   {
				   c  = ((nChannel)channel).getChannelAttributes();
				   name = c.getName();
			   }
			   else
			   {
			     //must be a nQueue;
			     c = ((nQueue)channel).getQueueAttributes();
			     name = c.getName();
			   }

			   // The lookup uses the full name, where setACL passes the attributes object, and
			   // takes the first stats element as the channel's record.
			   nSecureChannel sc = (nSecureChannel)mySession.getChannelStats(c.getFullName()).elementAt(0);
			   fAclList acl = sc.getACL();
			   convAcl = convertToAdminAPI(acl);
           }
	   }catch (Throwable th)
       {if ( th.getMessage().contains("SECURITY"))
			{
		        throw new nInsufficientPrivilegesException("Channel/Queue:" + ((name != null)?name:"NULL")  + " Threw Exception Getting ACL : " + th.getMessage());
			}
       	 throw new nBaseAdminException("Channel/Queue:" + ((name != null)?name:"NULL")  + " Threw Exception getting ACL : " + th.getMessage());
	   }
	   return convAcl;
	 }

	 /**
		 * A list of the current security groups available
		 *
		 * @return a list of all groups @see com.zalvavio.foundation.security.fAclGroup
		 * @throws nBaseClientException
		 */
		public Collection<fAclGroup> getACLGroups() throws nBaseClientException
		{
			return mySession.getSecurityGroups();
		}

		/**
		 * Sets the ACL of the specified interface
		 *
		 * @param interfaceName
		 *            the interface name
		 * @param acl
		 *            the ACL to apply to this interface
		 * @throws nBaseAdminException
		 */
		public void setInterfaceACL(String interfaceName, nACL acl) throws nBaseAdminException
		{
			try
			{
				fAclList ACL = new fAclList();
				convertTofAclList(acl,ACL);
				mySession.setInterfaceACL(interfaceName, ACL);
			}catch(Throwable e)
			{
				throw new nBaseAdminException("Failed to perform the Set Interface ACL request in realm " + myName + " for " + interfaceName + " : " + e.getMessage());
			}
		}

		/**
		 * Gets the ACL for the given interface
		 *
		 * @param interfaceName
		 *            the interface name
		 * @return the nACL for this interface
		 * @throws nBaseAdminException
		 */
		public nACL getInterfaceACL(String interfaceName) throws nBaseAdminException
		{
			try
			{
				// Scans the interfaces in order and ignores loop drivers. The first interface
				// whose name matches, ignoring case, supplies the ACL; null is returned when none
				// matches.
				Vector drivers = (Vector)mySession.getInterfaces();
				for(int i=0;i<drivers.size();i++)
				{
					fDriverConfig config = (fDriverConfig)((nDriverStatus)drivers.elementAt(i)).getConfig();
					if (!(config instanceof fLoopConfig))
					{
						if ( config.getName().equalsIgnoreCase(interfaceName))
						{
							fAclList aA = config.getACL();
							return convertToAdminAPI(aA);
						}
					}
				}
				return null;
			}catch(Throwable t)
			{
				throw new nBaseAdminException("Failed to perform the Get Interface ACL request in realm " + myName + " for " + interfaceName + " : " + t.getMessage());
			}
		}

		public void addReconnectHandler(nReconnectHandler handler)
		{
		    // Null handlers are dropped, so the forwarding loops never call a null handler.
		    if (handler != null) reconnectHandlers.add(handler);
		}

	  /**
	   * Walks the list under its own monitor and builds a realm-node ACL in the same order. Group
	   * subjects become nSecurityGroup entries; any other subject contributes only its first
	   * principal. The first failing entry ends the conversion: Elements not in order or
	   * Duplicates not allowed give nNodeException naming the realm and subject, a null message
	   * gives nBaseAdminException, and any other message a generic nBaseAdminException.
	   */
	  protected nACL convertToAdminAPI(fAclList aA) throws nBaseAdminException,nNodeException
	  {
		 Iterator it;
	     nACL acl = nRealmNode.createACL();

	     synchronized(aA)
	     {
	      it = aA.getIterator();
	      while (it.hasNext())
	      {
	            fAclEntry fAclE = (fAclEntry)it.next();

	            try
	            {
        	       if (fAclE.getSubject().isGroup())
	               {
	                  nSecurityGroup g = new nSecurityGroup((fAclGroup)fAclE.getSubject());
	                  acl.add(nRealmNode.createACLEntryStatic(g,convertLong(fAclE.getPriv())));
	               }
	               else
	               {
	                  acl.add(nRealmNode.createACLEntry((fPrincipal)fAclE.getSubject().getPrincipals().elementAt(0), convertLong(fAclE.getPriv())));
	               }
	            }
	            catch(Exception oe)
	            {
	            	String name = fAclE.getSubject().getName();
	            	if ( oe.getMessage() != null && (oe.getMessage().equalsIgnoreCase("Elements not in order")|| oe.getMessage().equalsIgnoreCase("Duplicates not allowed")))
	            	{
	            		throw new nNodeException(getConnectedRealmName() + " : " + name);
	            	}
	            	else if ( oe.getMessage() == null)
	            	{
	            		throw new nBaseAdminException("Null pointer thrown constructing the ACL Entry :" + name);
	            	}
	            	else
	            	{
	            		throw new nBaseAdminException("Unknown exception thrown create ACL Entry: " + getConnectedRealmName() + " : " + name);
	            	}
	            }
	      }
	     }
	    return acl;
	  }

	  /**
	   * Unpacks privileges into bit indexes 0 to 53 and ignores higher bits of priv. For example,
	   * priv 5 (binary 101) gives bits {0, 2}, and priv 1L<<60 gives an empty set.
	   */
	  protected BitSet convertLong(long priv)
	  {
	     long l = 1;
	     BitSet Bit = new BitSet();
	     for(int i = 0;i<54; i++)
	     {
	          if ((priv & l) != 0)
	          {
	            Bit.set(i);
	          }
	          l = l * 2;
	     }

		 return Bit;
	  }


      /**
       * Keeps the ACL order; an entry whose construction fails arrives as null from
       * convertTofAclList and stays in its slot.
       */
      private fAclEntry[] createAclList(nACL acl) throws nBaseAdminException
      {
          fAclEntry[] fList = new fAclEntry[acl.size()];
          for (int i = 0; i < fList.length; i++)
          {
              fList[i] = convertTofAclList(acl.get(i));
          }
          return fList;
      }

      /**
       * Rejects a null or empty array. Each element's name goes in the same slot: channels use
       * their channel attributes name, and everything else is cast to nQueue.
       */
      private String[] createNodeList(nAbstractChannel[] channels) throws nAdminIllegalArgumentException
      {
          if (channels == null || channels.length == 0)
          {
              throw new nAdminIllegalArgumentException("Array must contain valid channels and/or queues");
          }
          String[] nodeList = new String[channels.length];
          for (int i = 0; i < channels.length; i++)
          {
              String name = null;
              if (channels[i] instanceof nChannel)
              {
                  name = ((nChannel)channels[i]).getChannelAttributes().getName();
              }
              else
              {
                  name = ((nQueue)channels[i]).getQueueAttributes().getName();
              }
              nodeList[i] = name;
          }
          return nodeList;
      }

      /**
       * Uses myAttr as it is at call time, so after RealmConnect runs it connects with that
       * realm's attributes. The same username and password are reused for every realm.
       */
      protected nAdminSession createSession() throws Exception
	  {
		return nAdminSessionFactory.createAdmin(myAttr,myUsername,myPassword);
	  }

      /**
      *
      * Switches to an existing session for the given realm, or opens one if none is held yet.
      * @param  realmToConnectTo name of the realm to connect to
      */
	 protected void connectToMaster(String realmToConnectTo)
	 {
		try {
			 if ( realmToConnectTo.equalsIgnoreCase(getConnectedRealmName()) ) return;
			 //Check if we already have master instance session and set to master realm
			 if ( mySessionList.containsKey(realmToConnectTo))
			 {
					mySession = mySessionList.get(realmToConnectTo);
					myName = mySession.getServerRealmName();
					myRealm = myRealmList.get(realmToConnectTo);
			}
			// The stats come from whichever session is now current, and the loop still runs; a
			// realm already in the map is skipped by its exact reported name.
			Vector realms = mySession.getRealmStats();
			// create(), reached through RealmConnect, locks mySessionList again; Java monitors are
			// reentrant, so this thread does not block.
			synchronized(mySessionList)
			{
				for(int i=0;i<realms.size();i++)
				{
					nSecureRealm r = (nSecureRealm)realms.elementAt(i);
					//Check this is the correct realm AND NOT ALREADY CONNECTED!
					if ( r.getName().equalsIgnoreCase(realmToConnectTo) && mySessionList.get(r.getName()) == null)
					{
						String id = mySession.getRemoteId();
						if ( id != null)
						{
							try {
							// The text after the second colon of the remote id is parsed as the
							// port of the current session; for example, a:b:9000 gives 9000. A
							// connection on that port is moved to the front of the list that
							// r.getConnections() returned, a connection already first is left
							// where it is, and parse or lookup errors are ignored.
							int port = Integer.parseInt(id.substring(id.indexOf(":",id.indexOf(":")+1)+1));
							Vector connects = r.getConnections();
							for(int j=0;j<connects.size();j++)
							{
								fConnectionDetails cd = (fConnectionDetails)connects.elementAt(j);
								if (cd.getPort() == port)
								{
									if ( j != 0)
									{
										connects.removeElementAt(j);
										connects.insertElementAt(cd,0);
										break;
									}
								}
							}
							}catch(Throwable t){}
						}
						// Builds a session to this realm, or skips it when it cannot connect. Because
						// RealmConnect calls create(), it replaces this object's mySession, myName
						// and myRealm with the new realm's.
						new RealmConnect(r, true);
					}
				}
			}
		} catch (nBaseClientException e)
		{
			// A failed stats lookup is printed and ends the switch, leaving whatever session was
			// current.
			e.printStackTrace();
		}
	}


	 protected void connectToAll(String connectedRealmName)
	 {
		try {
			Vector realms = mySession.getRealmStats();
			synchronized(mySessionList)
			{
				for(int i=0;i<realms.size();i++)
				{
					nSecureRealm   r = (nSecureRealm)realms.elementAt(i);
					// Opens a session to every realm in the reported list except the named one,
					// skipping any realm the session map already holds. Each RealmConnect tries once
					// and skips a realm it cannot reach. The lock on mySessionList is held for the
					// whole loop.
					if ( ! r.getName().equalsIgnoreCase(connectedRealmName) && mySessionList.get(r.getName()) == null)
					{
						// Each RealmConnect replaces mySession, so after the first connection the
						// remote id comes from the realm connected most recently.
						String id = mySession.getRemoteId();
						if ( id != null)
						{
							try {
							int port = Integer.parseInt(id.substring(id.indexOf(":",id.indexOf(":")+1)+1));
							Vector connects = r.getConnections();
							for(int j=0;j<connects.size();j++)
							{
								fConnectionDetails cd = (fConnectionDetails)connects.elementAt(j);
								if (cd.getPort() == port)
								{
									if ( j != 0)
									{
										connects.removeElementAt(j);
										connects.insertElementAt(cd,0);
										break;
									}
								}
							}
							}catch(Throwable t){}
						}
						new RealmConnect(r, false);
					}
				}
			}
		} catch (nBaseClientException e)
		{
			e.printStackTrace();
		}

	}

	/**
	 * Runs a majority vote over the cluster status of every recorded session. Each session that
	 * names a master adds one to that name's tally. The top tally wins only if it exceeds half the
	 * number of recorded sessions, using integer division, and the winner must be a key in the
	 * map. With 3 sessions, 2 naming A and 1 naming B, 2 > 1, so A wins. With 4 sessions split 2
	 * and 2, 2 > 2 fails and null is returned. A session whose status lookup throws counts in the
	 * total but casts no vote.
	 */
	protected nAdminSession getMasterSession()
	{
		String tempMaster = null;
		// Reads the session map without taking its lock.
		int connected = mySessionList.size();
		Hashtable<String, Integer> masterCalc = new Hashtable<String, Integer>();

		for(String key : mySessionList.keySet())
		{
			nAdminSession s = mySessionList.get(key);
			nLatticeMember nmember = null;
			try
			{
				nmember = s.getClusterStatus().getStatus();
			}
			catch (Exception e) { }
			if (nmember != null && nmember.getMaster() != null)
			{
				if (masterCalc.containsKey(nmember.getMaster()))
				{
					Integer i = masterCalc.remove(nmember.getMaster());
					i = i + 1;
					masterCalc.put(nmember.getMaster(), i);
				}
				else
				{
					masterCalc.put(nmember.getMaster(), 1);
				}
			}
		}
		int result = 0;
		for (Map.Entry<String, Integer> entry : masterCalc.entrySet())
		{
			if (entry.getValue() > result)
			{
				result = entry.getValue();
				tempMaster = entry.getKey();
			}
		}

		// myMaster changes only on this path; otherwise it keeps its earlier value.
		if (result > connected / 2)
		{
			nAdminSession s = mySessionList.get(tempMaster);
			if (s != null)
			{
				myMaster = tempMaster;
				return s;
			}
		}
		return null;
	}
	/**
	 * Registered on every session that connectToRealm opens.
	 */
	private class ReconnectHandler implements nReconnectHandler
	{


			public boolean tryAgain(nSession session)
			{
				 // Returns true for every session and every call.
				 return true;
			}

			public void disconnected(nSession session)
			{
				try
				{
					// Caller handlers hear first, in registration order, and the loss is logged
					// after them. An exception from one handler stops the rest and is printed.
					for(int i=0;i<reconnectHandlers.size();i++)
					{
						reconnectHandlers.elementAt(i).disconnected(session);
					}
					nConstants.logger.error("Disconnected from " + session.getAttributes().getConnectionDetail(0) + " while connected to " + getConnectedRealmName());
				}catch(Exception e)
				{
					e.printStackTrace();
				}
			}

			public void reconnected(nSession session)
			{
				try
				{
					for(int i=0;i<reconnectHandlers.size();i++)
					{
						reconnectHandlers.elementAt(i).reconnected(session);
					}
					// After forwarding, the callback thread sleeps five seconds and reruns the
					// vote. When myMaster is set and differs from the current realm, it switches
					// there; myMaster may still hold an earlier winner if this vote found no
					// majority.
					Thread.sleep(5000);
					getMasterSession();
					String tempMaster = myMaster;
					if (myMaster != null  && !tempMaster.equalsIgnoreCase(getConnectedRealmName()))
					{
						connectToMaster(tempMaster);
					}
					nConstants.logger.error("Reconnected to " + session.getAttributes().getConnectionDetail(0) + ", now connected to " + getConnectedRealmName());
				}catch(Exception e)
				{
					e.printStackTrace();
				}
			}

	}

	/**
	 * Builds connection attributes for one realm from its stats and connects through the outer
	 * create(), so a successful connection replaces the outer current session.
	 */
	private class RealmConnect
	{
		private nRealm myBRealm;

		boolean connected = false;
		private nSessionAttributes mySAttr;


		public RealmConnect(nSecureRealm r, boolean isMaster)
		{
			try
			{
				myBRealm = new nRealm(r.getName(), r.getConnections());
				if ( r.getMountPoint() != null )
				{
					myBRealm.setMountPoint(r.getMountPoint());
				}
			}catch(Exception e)
			{
			}
			// One string per connection, in the realm's order; the array grows below for type 1
			// and type 3 entries. For example, three connections with one of type 3 give four
			// strings: the three, with the type 3 slot rewritten to the protocol 2 form at
			// host:port, followed by that connection's own string.
			String defSessionString[] = new String[r.getConnections().size()];
			Vector nativeConnections = new Vector();
			for(int j=0;j<r.getConnections().size();j++)
			{
				defSessionString[j] = ((fConnectionDetails)r.getConnections().elementAt(j)).toString();
				fConnectionDetails cd = (fConnectionDetails)r.getConnections().elementAt(j);
				// Native connection types are also offered through their plain socket equivalent
				if ( cd.getType() == 1)
				{
					nativeConnections.add(cd.toString());
					defSessionString[j] = fConnectionDetails.getProtocolString(0) + "://" + cd.getHost() +":"+ cd.getPort();
				}
				if ( cd.getType() == 3)
				{
					nativeConnections.add(cd.toString());
					defSessionString[j] = fConnectionDetails.getProtocolString(2) + "://" + cd.getHost() +":"+ cd.getPort();
				}
			}
			try
			{
				if ( nativeConnections.size() > 0)
				{
					String[] nativeString = new String[nativeConnections.size()];
					for(int i=0;i<nativeString.length;i++)
					{
						nativeString[i] = (String)nativeConnections.elementAt(i);
					}
					String[] temp = defSessionString;
					defSessionString = new String[temp.length + nativeString.length];

					System.arraycopy(temp, 0, defSessionString, 0, temp.length);
					System.arraycopy(nativeString, 0, defSessionString, temp.length, nativeString.length);
				}
				// A failure while building the attributes or connecting is printed here rather
				// than thrown to the caller.
				this.mySAttr = new nSessionAttributes(defSessionString);

				connect();
			}catch(Exception e)
			{
				e.printStackTrace();
			}
		}

		/**
		 * Tries create() once. An unreachable realm is printed and skipped, and the session held
		 * before is kept. The try sets myAttr, so the outer object keeps this realm's attributes
		 * afterwards.
		 */
		private void connect()
		{
			nAdminSession held = mySession;
			while(!connected)
			{
				try
				{
					myAttr = mySAttr;
					create();
					connected = true;
				}catch(nBaseAdminException e)
				{
					e.printStackTrace();
					// Restores the session held before the attempt, which a failed connectToRealm
					// may have set to null.
					mySession = held;
					break;
				}
			}
		}
	}

	/**
     * This method converts the nACL used in the Admin API to the fAclList used in the Internal Helper class
     *
     * @param aA The nACL which holds the access control list
     * @param aOA The fAclList which it is converted to
     */
	protected void convertTofAclList(nACL aA, fAclList aOA) throws nBaseAdminException,nNodeException
	{
		  // Reads the entries directly from myACL. A group entry becomes an fAclGroup built from
		  // its subject; any other entry becomes a one-principal fSubject, and convertBitMap packs
		  // the privileges. An entry whose add throws is printed and skipped, so the remaining
		  // entries are still added and no error reaches the caller.
		  for(int i=0;i<aA.myACL.size();i++)
		  {
		    fSubject subject = null;
		    BitSet Bit = null;
		    com.zalvavio.foundation.collections.Vector vec = new com.zalvavio.foundation.collections.Vector();

		    if (((nACLEntry)aA.myACL.elementAt(i)).mySubject instanceof nSecurityGroup)
			{
			   subject = new fAclGroup(((nACLEntry)aA.myACL.elementAt(i)).getSubject());
			}
		    else
			{
		              vec.add(new fPrincipal(((nACLEntry)aA.myACL.elementAt(i)).getSubject()));
			      subject = new fSubject(vec,null,null);
			}
			Bit = ((nACLEntry)aA.myACL.elementAt(i)).getBitSet();
			try
			{
			  aOA.add(subject,convertBitMap(Bit));
			}catch(Exception oe)
			{
			   oe.printStackTrace();
			}
		   }
	 }

	  /**
	   * Packs set bits into a long, with bit i worth 2^i. BitSet.size() is the allocated capacity,
	   * a multiple of 64, so bits beyond the last set one read as zero. By index 64, accu has
	   * doubled to 0, so any index of 64 or more adds nothing. For example, {0, 2} gives 1 | 4 =
	   * 5, and convertLong(5) gives {0, 2} back; bits 54 to 63 survive here but convertLong drops
	   * them.
	   */
	  protected long convertBitMap(BitSet Bit)
	  {
		 long accu = 1;
	     long priv = 0;

	     for(int i=0;i<Bit.size();i++)
	     {
	       if (Bit.get(i))
	       {
	           priv = priv | accu;
	       }
	       accu = accu + accu;
	     }

	     return priv;
	   }

	 /**
	  * Single-entry converter used by the realm and channel list methods and by createAclList. A
	  * group subject is taken from the entry's own subject object; other entries get a new
	  * one-principal fSubject. If fAclEntry construction throws, the error is printed and null is
	  * returned instead of an exception.
	  */
	 protected fAclEntry convertTofAclList(nACLEntry aA) throws nBaseAdminException,nNodeException
	 {
	    fSubject subject = null;
	    BitSet Bit = null;
	    com.zalvavio.foundation.collections.Vector vec = new com.zalvavio.foundation.collections.Vector();

	    if (aA.mySubject instanceof nSecurityGroup)
		{
	    	subject = aA.mySubject.getSubject();
		}
	    else
		{
	      vec.add(new fPrincipal(aA.getSubject()));
	      subject = new fSubject(vec,null,null);
		}

		Bit = aA.getBitset();
		try
		{
		  return new fAclEntry(subject,convertBitMap(Bit));
		}catch(Exception oe)
		{
		   oe.printStackTrace();
		}
		return null;
	}
}
