package com.zalvavio.nirvana.nAdmin;

import com.zalvavio.foundation.configuration.fConfigObject;
import com.zalvavio.foundation.drivers.configuration.fDriverConfig;
import com.zalvavio.foundation.logger.fAuditListener;
import com.zalvavio.foundation.logger.fLogListener;
import com.zalvavio.foundation.security.fAclEntry;
import com.zalvavio.foundation.security.fAclGroup;
import com.zalvavio.foundation.security.fAclList;
import com.zalvavio.foundation.security.fSubject;
import com.zalvavio.foundation.threads.fProcessThreadedQueue;
import com.zalvavio.foundation.threads.fQueueHandler;
import com.zalvavio.foundation.utils.fEnvironment;
import com.zalvavio.nirvana.base.clientimpl.nDurableHelper;
import com.zalvavio.nirvana.base.clientimpl.singleconnection.ClientConnectionManagerImpl;
import com.zalvavio.nirvana.base.clientimpl.singleconnection.nStoreManagerImpl;
import com.zalvavio.nirvana.base.events.nChangeAttributes;
import com.zalvavio.nirvana.base.events.nConnectionSubscribe;
import com.zalvavio.nirvana.base.events.nConnectionUpdate;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nEventFactory;
import com.zalvavio.nirvana.base.events.nExceptionEvent;
import com.zalvavio.nirvana.base.events.nSecurity;
import com.zalvavio.nirvana.base.events.nTimeOutUpdate;
import com.zalvavio.nirvana.base.nException;
import com.zalvavio.nirvana.base.nExceptionFactory;
import com.zalvavio.nirvana.base.nIllegalArgumentException;
import com.zalvavio.nirvana.client.nBaseClientException;
import com.zalvavio.nirvana.client.nChannel;
import com.zalvavio.nirvana.client.nChannelAttributes;
import com.zalvavio.nirvana.client.nChannelImpl;
import com.zalvavio.nirvana.client.nDataGroupListener;
import com.zalvavio.nirvana.client.nDataStream;
import com.zalvavio.nirvana.client.nDataStreamListener;
import com.zalvavio.nirvana.client.nNameSpaceConflictException;
import com.zalvavio.nirvana.client.nQueue;
import com.zalvavio.nirvana.client.nRealm;
import com.zalvavio.nirvana.client.nRealmAlreadyBoundException;
import com.zalvavio.nirvana.client.nRealmNotFoundException;
import com.zalvavio.nirvana.client.nRealmUnreachableException;
import com.zalvavio.nirvana.client.nReconnectHandler;
import com.zalvavio.nirvana.client.nRequestTimedOutException;
import com.zalvavio.nirvana.client.nSecurityException;
import com.zalvavio.nirvana.client.nSession;
import com.zalvavio.nirvana.client.nSessionAlreadyInitialisedException;
import com.zalvavio.nirvana.client.nSessionAttributes;
import com.zalvavio.nirvana.client.nSessionNotConnectedException;
import com.zalvavio.nirvana.client.nSessionPausedException;
import com.zalvavio.nirvana.client.nUnexpectedResponseException;
import com.zalvavio.nirvana.nAdmin.eventhandlers.EventHandlerInitialiserAdmin;
import com.zalvavio.nirvana.nAdmin.events.nACLEntryRequests;
import com.zalvavio.nirvana.nAdmin.events.nAdminEventFactory;
import com.zalvavio.nirvana.nAdmin.events.nAuditEvent;
import com.zalvavio.nirvana.nAdmin.events.nChannelMaintenance;
import com.zalvavio.nirvana.nAdmin.events.nChannelMap;
import com.zalvavio.nirvana.nAdmin.events.nClusterRequest;
import com.zalvavio.nirvana.nAdmin.events.nConfiguration;
import com.zalvavio.nirvana.nAdmin.events.nControlAdapters;
import com.zalvavio.nirvana.nAdmin.events.nDiagEvent;
import com.zalvavio.nirvana.nAdmin.events.nDisconnectionRequestEvent;
import com.zalvavio.nirvana.nAdmin.events.nGetAdapters;
import com.zalvavio.nirvana.nAdmin.events.nGetJoin;
import com.zalvavio.nirvana.nAdmin.events.nGroupEvent;
import com.zalvavio.nirvana.nAdmin.events.nLogEvent;
import com.zalvavio.nirvana.nAdmin.events.nManageAdapters;
import com.zalvavio.nirvana.nAdmin.events.nPluginRequest;
import com.zalvavio.nirvana.nAdmin.events.nRealmMap;
import com.zalvavio.nirvana.nAdmin.events.nRemoteInterestEvent;
import com.zalvavio.nirvana.nAdmin.events.nSchedulerRequest;
import com.zalvavio.nirvana.nAdmin.events.nSecurityEvent;
import com.zalvavio.nirvana.nAdmin.events.nServerMap;
import com.zalvavio.nirvana.nAdmin.events.nZoneEvent;

import java.io.IOException;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * The nAdminSession class is used to connect to a Universal Message server with
 * Administration privileges.
 * The nAdminSession object provides methods that will allow direct access to the Universal Message server configuration and operating state.<br>
 * A client cannot become an administrator, application must use a <code>nAdminSession</code> object to provide administrative access.<br>
 * <code>nAdminSession</code> objects provide connections to the default realm only
 * @see nAdminSession#init(nDataStreamListener, nAdminEventListener)
 */
public class nAdminSession extends nSession
{
	private static int sMyCount = 0;
	private nConnectionListener myListener = null;
	private nAdminEventListener myAdminListener = null;
	private nAdminPush adminQ = null;
	private final Vector<nConfigListener> myConfigListeners = new Vector<nConfigListener>();
	private fAuditListener myAuditListener = null;
	private fLogListener myLogListener = null;
	private fLogListener myAccessListener = null;
	private fLogListener myErrorListener = null;
	private fLogListener myPluginListener = null;
	private boolean hasRequestedConfiguration = false;
	private static final long sConnectionUpdateFlag = 0L;
	private final nStoreManagerImpl myStoreManager = (nStoreManagerImpl)myConnectionManager.getStoreManager();

	/**
	 * Find the status channel - this allows a list of channels to be retrieved
	 * from the server and defragmentations to be invoked etc etc
	 * 
	 * @return a status channel
	 * @throws nBaseClientException
	 */
	public nStatusChannel findStatusChannel() throws nBaseClientException
	{
		com.zalvavio.nirvana.client.nChannelAttributes na = new com.zalvavio.nirvana.client.nChannelAttributes();
		// The status channel and the TX channel are looked up under the same path, so both
		// wrappers sit on the same underlying channel.
		na.setName("/RealmSpecific/NirvanaStatusChannel");
		return (new nStatusChannel(findChannel(na)));
	}

	/**
	 * Issues a diagnostic request to the server. Can be used to start passive
	 * monitoring of the server etc
	 * 
	 * @param seconds
	 * @return the output for the command
	 * @throws nBaseClientException
	 */
	public String diagnosticRequest(int seconds) throws nBaseClientException
	{
		return diagnosticRequest(seconds, "");
	}

	/**
	 * Issues a diagnostic request to the server. Can be used to start passive
	 * monitoring of the server etc
	 * 
	 * @param monitor_command
	 *            monitoring type
	 * @param params
	 *            poss any input params needed by the monitoring system
	 * @return the output for the command
	 * @throws nBaseClientException
	 */
	public String diagnosticRequest(int monitor_command, String params) throws nBaseClientException
	{
		nDiagEvent out = new nDiagEvent(monitor_command);
		out.setMessages(params);
		nEvent in = writeEvent(out);
		// Non-diagnostic, non-security replies, including exception events, return a fixed text,
		// not an exception.
		if (in instanceof nDiagEvent)
		{
			return ((nDiagEvent) in).getMessages();
		}
		else if (in instanceof nSecurity)
		{
			nSecurity x = (nSecurity) in;
			throw (new nSecurityException(x.getMessage()));
		}
		// Callers get this fixed text, not an exception, so they must check for it if they need to
		// tell failure apart.
		return "Unknown response from server";
	}

	/**
	 * Find the TX channel - this is a way of modifying the transactional startup
	 * by invoking commands to the server
	 * 
	 * @throws nBaseClientException
	 * 
	 */
	public nTXChannel findTXChannel() throws nBaseClientException
	{
		com.zalvavio.nirvana.client.nChannelAttributes na = new com.zalvavio.nirvana.client.nChannelAttributes();
		na.setName("/RealmSpecific/NirvanaStatusChannel");
		return (new nTXChannel(findChannel(na)));
	}

	/**
	 * Update the server with new timeouts for the specified client session as and when
	 * needed.
	 * 
	 * @param check_interval
	 *            (milliseconds) if no activity from the client then send ping
	 *            messages
	 * @param idle_timeout
	 *            (milliseconds) if no activity from the client then retrieve
	 *            connection
	 * @param ttl
	 *            (milliseconds) if no response from our ping then retrieve
	 *            connection
	 * @param admin_check_interval
	 *            (milliseconds) if no activity from the client then send ping
	 *            messages to admin clients
	 * @param admin_idle_timeout
	 *            (milliseconds) if no activity from the client then retrieve
	 *            adminconnection
	 * @param buffer_size
	 *            (packet) the size of the socket buffer size to use when
	 *            reading or writing data to the client socket
	 * @param naq_mem
	 *            (packet) the size of the queue to use when writing data to the
	 *            client socket. Note: as an Administrators you will always get
	 *            memory q's server side
	 * @param naq_max_mem
	 * @param naq_disk_extent_size
	 * @throws nBaseClientException
	 */
	public void setClientTimeouts(long check_interval, long idle_timeout, long ttl, long admin_check_interval,
			int admin_idle_timeout, int buffer_size, int naq_mem, int naq_max_mem, int naq_disk_extent_size) throws nBaseClientException
	{
		writeEvent(new nTimeOutUpdate(check_interval, idle_timeout, ttl, admin_check_interval, admin_idle_timeout, buffer_size, naq_mem,
				naq_max_mem, naq_disk_extent_size));
	}

	/**
	 * Update the ACL list for a channel control object.<br>
	 * Create a detached control object using nSecureChannel(String name,int type).<br>
	 * Call nSecureChannel.createEntry(new fAclEntry(....)) to create a new access control entry.<br>
	 * Call nSecureChannel.deleteEntry or nSecureChannel.updateEntry(n,fAclEntry) to delete or change an acl entry.<br>
	 * In the case of nSecureChannel.updateEntry(n,fAclEntry), this is the position in the nSecureChannel.getACL vector that should be updated
	 * 
	 * @param e
	 *            detached secure channel object
	 * @throws nBaseClientException
	 */
	public void setChannelACL(nSecureChannel e) throws nBaseClientException
	{
		// Type 50 marks a channel ACL update keyed by the channel's unique id; 62 marks an
		// interface update keyed by name, and 51 a realm update.
		nEvent in = writeEvent(new nSecurityEvent(50, e.getAttributes().getUniqueId(), e.getACL()));
		if (in instanceof nSecurityEvent)
		{
			return;
		}
		else if (in instanceof nSecurity)
		{
			nSecurity x = (nSecurity) in;
			throw (new nSecurityException(x.getMessage()));
		}
		else if (in instanceof nExceptionEvent)
		{
			nExceptionEvent x = (nExceptionEvent) in;
			throw (nExceptionFactory.getException(x.getExceptionId(), x.getMessage()));
		}
	}

	/**
	 * Update the ACL list for a channel control object.<br>
	 * 
	 * @param e
	 *            nChannelAttributes for a specific channel
	 * @param v
	 *            fAclList containing the new acl properties
	 * @throws nBaseClientException
	 */
	public void setChannelACL(nChannelAttributes e, fAclList v) throws nBaseClientException
	{
		nEvent in = writeEvent(new nSecurityEvent(50, e.getUniqueId(), v));
		if (in instanceof nSecurityEvent)
		{
			return;
		}
		else if (in instanceof nSecurity)
		{
			nSecurity x = (nSecurity) in;
			throw (new nSecurityException(x.getMessage()));
		}
		else if (in instanceof nExceptionEvent)
		{
			nExceptionEvent x = (nExceptionEvent) in;
			throw (nExceptionFactory.getException(x.getExceptionId(), x.getMessage()));
		}
	}

	/**
	 * Update the ACL list for an interface control object.<br>
	 * Create a detached control object using fDriverConfig(String type).<br>
	 * Call fDriverConfig.createEntry(new fAclEntry(....)) to create a new access control entry.<br>
	 * Call fDriverConfig.deleteEntry or fDriverConfig.updateEntry(n,fAclEntry) to delete or change an acl entry.<br>
	 * In the case of fDriverConfig.updateEntry(n,fAclEntry), this is the position in the fDriverConfig.getACL vector that should be updated
	 * 
	 * @param e
	 *            detached interface object
	 * @throws nBaseClientException
	 */
	public void setInterfaceACL(fDriverConfig e) throws nBaseClientException
	{
		nEvent in = writeEvent(new nSecurityEvent(62, e.getName(), e.getACL()));
		if (in instanceof nSecurityEvent)
		{
			return;
		}
		else if (in instanceof nSecurity)
		{
			nSecurity x = (nSecurity) in;
			throw (new nSecurityException(x.getMessage()));
		}
		else if (in instanceof nExceptionEvent)
		{
			nExceptionEvent x = (nExceptionEvent) in;
			throw (nExceptionFactory.getException(x.getExceptionId(), x.getMessage()));
		}
	}

	/**
	 * Update the ACL list for an interface.<br>
	 * 
	 * @param name
	 *            interface name
	 * @param v
	 *            fAclList containing the new acl properties
	 * @throws nBaseClientException
	 */
	public void setInterfaceACL(String name, fAclList v) throws nBaseClientException
	{
		nEvent in = writeEvent(new nSecurityEvent(62, name, v));
		if (in instanceof nSecurityEvent)
		{
			return;
		}
		else if (in instanceof nSecurity)
		{
			nSecurity x = (nSecurity) in;
			throw (new nSecurityException(x.getMessage()));
		}
		else if (in instanceof nExceptionEvent)
		{
			nExceptionEvent x = (nExceptionEvent) in;
			throw (nExceptionFactory.getException(x.getExceptionId(), x.getMessage()));
		}
	}

	/**
	 * Get the properties for the plugin information for the servers currently
	 * installed
	 * 
	 * @return
	 * @throws nBaseClientException
	 */
	public Vector getPluginConfiguration() throws nBaseClientException
	{
		nEvent in = writeEvent(new nPluginRequest());
		if (in instanceof nPluginRequest)
		{
			return ((nPluginRequest) in).getConfiguration();
		}
		else if (in instanceof nExceptionEvent)
		{
			nExceptionEvent x = (nExceptionEvent) in;
			throw (nExceptionFactory.getException(x.getExceptionId(), x.getMessage()));
		}
		else
		{
			throw (new nBaseClientException("Unknown response" + in.getClass().toString()));
		}
	}

	/**
	 * This method allows the setting of an detached acl set to full. It
	 * includes systemacl entries as well. Interfaces inherit their acl settings
	 * from the server/realm acl's and are not contained in this method. This
	 * method will apply the new acl entries to the realm which logged on to.
	 * 
	 * @param acl
	 *            the target acl entries to include in this request
	 * @param names
	 *            the names of the channel that this request should apply to, if
	 *            we are setting realm ACL's this value should be set to null
	 * @throws nBaseClientException
	 */
	public void addACLs(fAclEntry[] acl, String[] names) throws nBaseClientException
	{
		addACLs(acl, names, true, true);
	}

	/**
	 * This method allows the setting of entries into a detached acl set. It
	 * includes systemacl entries as well. Interfaces inherit their acl settings
	 * from the server/realm acl's and are not contained in this method. This
	 * method will apply the new acl entries to the realm which logged on to.
	 * 
	 * @param acl
	 *            the target acl entries to include in this request
	 * @param names
	 *            the names of the channel that this request should apply to, if
	 *            we are setting realm ACL's this value should be set to null
	 * @param cascade
	 *            false if the ACL's we are altering are contained solely on the
	 *            channel specified i.e. will only go one deep for results
	 * @param replace
	 *            set to true if the ACL's being set should be replaced with the
	 *            values in the itemsToWorkWith parameter
	 * @throws nBaseClientException
	 */
	public void addACLs(fAclEntry[] acl, String[] names, boolean cascade, boolean replace) throws nBaseClientException
	{
		addACLs(acl, names, cascade, replace, false); // Force option is false by default
	}

	/**
	 * This method allows the setting of entries into a detached acl set. It
	 * includes systemacl entries as well. Interfaces inherit their acl settings
	 * from the server/realm acl's and are not contained in this method. This
	 * method will apply the new acl entries to the realm which logged on to.
	 * 
	 * @param acl
	 *            the target acl entries to include in this request
	 * @param names
	 *            the names of the channel that this request should apply to, if
	 *            we are setting realm ACL's this value should be set to null
	 * @param cascade
	 *            false if the ACL's we are altering are contained solely on the
	 *            channel specified i.e. will only go one deep for results
	 * @param replace
	 *            set to true if the ACL's being set should be replaced with the
	 *            values in the itemsToWorkWith parameter
	 * @param force
	 *            set to true to force the request
	 * @throws nBaseClientException
	 */
	public void addACLs(fAclEntry[] acl, String[] names, boolean cascade, boolean replace, boolean force) throws nBaseClientException
	{
		// Byte 0 adds entries, 1 replaces them and 2 deletes them; the same codes are used by the
		// realm variants below.
		nEvent in = writeEvent(new nACLEntryRequests((byte) 0, acl, names, cascade, replace, force));
		if (in instanceof nACLEntryRequests)
		{
			return;
		}
		else if (in instanceof nSecurity)
		{
			nSecurity x = (nSecurity) in;
			throw (new nSecurityException(x.getMessage()));
		}
		else if (in instanceof nExceptionEvent)
		{
			nExceptionEvent x = (nExceptionEvent) in;
			throw (nExceptionFactory.getException(x.getExceptionId(), x.getMessage()));
		}
		else
		{
			throw (new nBaseClientException("Unknown response" + in.getClass().toString()));
		}
	}

	/**
	 * This method allows the replacing of an ACL set (e.g. for a given channel or realm)
	 * with the detached acl set. It
	 * includes systemacl entries as well. Interfaces inherit their acl settings
	 * from the server/realm acl's and are not contained in this method. This
	 * method will apply the new acl entries to the realm which logged on to.
	 * 
	 * @param acl
	 *            the target acl entries to include in this request
	 * @param names
	 *            the names of the channel that this request should apply to, if
	 *            we are setting realm ACL's this value should be set to null
	 * @param cascade
	 *            false if the ACL's we are altering are contained solely on the
	 *            channel specified i.e. will only go one deep for results
	 * @param replace
	 *            set to true if the ACL's being set should be replaced with the
	 *            values in the itemsToWorkWith parameter
	 * @throws nBaseClientException
	 */
	public void replaceAllACLs(fAclEntry[] acl, String[] names, boolean cascade, boolean replace) throws nBaseClientException
	{
		nEvent in = writeEvent(new nACLEntryRequests((byte) 1, acl, names, cascade, replace, false));
		if (in instanceof nACLEntryRequests)
		{
			return;
		}
		else if (in instanceof nSecurity)
		{
			nSecurity x = (nSecurity) in;
			throw (new nSecurityException(x.getMessage()));
		}
		else if (in instanceof nExceptionEvent)
		{
			nExceptionEvent x = (nExceptionEvent) in;
			throw (nExceptionFactory.getException(x.getExceptionId(), x.getMessage()));
		}
		else
		{
			throw (new nBaseClientException("Unknown response" + in.getClass().toString()));
		}
	}

	/**
	 * This method allows the setting of entries into a detached acl set. It
	 * includes systemacl entries as well. Interfaces inherit their acl settings
	 * from the server/realm acl's and are not contained in this method. This
	 * method will apply the new acl entries to the realm which logged on to.
	 * 
	 * @param acl
	 *            the target acl entries to remove from the request
	 * @param names
	 *            the names of the channel that this request should apply to, if
	 *            we are setting realm ACL's this value should be set to null
	 * @throws nBaseClientException
	 */
	public void delACLs(fAclEntry[] acl, String[] names) throws nBaseClientException
	{
		delACLs(acl, names, true, true);
	}

	/**
	 * This method allows the setting of entries into a detached acl set. It
	 * includes systemacl entries as well. Interfaces inherit their acl settings
	 * from the server/realm acl's and are not contained in this method. This
	 * method will apply the new acl entries to the realm which logged on to.
	 * 
	 * @param acl
	 *            the target acl entries to remove from the request
	 * @param names
	 *            the names of the channel that this request should apply to, if
	 *            we are setting realm ACL's this value should be set to null
	 * @param cascade
	 *            false if the ACL's we are altering are contained solely on the
	 *            channel specified i.e. will only go one deep for results
	 * @param replace
	 *            set to true if the ACL's being set should be replaced with the
	 *            values in the itemsToWorkWith parameter
	 * @throws nBaseClientException
	 */
	public void delACLs(fAclEntry[] acl, String[] names, boolean cascade, boolean replace) throws nBaseClientException
	{
		delACLs(acl, names, cascade, replace, false); // Force option is false by default
	}

	/**
	 * This method allows the setting of entries into a detached acl set. It
	 * includes systemacl entries as well. Interfaces inherit their acl settings
	 * from the server/realm acl's and are not contained in this method. This
	 * method will apply the new acl entries to the realm which logged on to.
	 * 
	 * @param acl
	 *            the target acl entries to remove from the request
	 * @param names
	 *            the names of the channel that this request should apply to, if
	 *            we are setting realm ACL's this value should be set to null
	 * @param cascade
	 *            false if the ACL's we are altering are contained solely on the
	 *            channel specified i.e. will only go one deep for results
	 * @param replace
	 *            set to true if the ACL's being set should be replaced with the
	 *            values in the itemsToWorkWith parameter
	 * @param force
	 *            set to true to force the request
	 * @throws nBaseClientException
	 */
	public void delACLs(fAclEntry[] acl, String[] names, boolean cascade, boolean replace, boolean force) throws nBaseClientException
	{
		nEvent in = writeEvent(new nACLEntryRequests((byte) 2, acl, names, cascade, replace, force));
		if (in instanceof nACLEntryRequests)
		{
			return;
		}
		else if (in instanceof nSecurity)
		{
			nSecurity x = (nSecurity) in;
			throw (new nSecurityException(x.getMessage()));
		}
		else if (in instanceof nExceptionEvent)
		{
			nExceptionEvent x = (nExceptionEvent) in;
			throw (nExceptionFactory.getException(x.getExceptionId(), x.getMessage()));
		}
		else
		{
			throw (new nBaseClientException("Unknown response" + in.getClass().toString()));
		}
	}

	/**
	 * This method allows the adding  of entries into a detached acl set into a realm
	 * 
	 * @param acl
	 *            the realm acl entry to add in this request
	 * @throws nBaseClientException
	 */
	public void addRealmACL(fAclEntry[] acl) throws nBaseClientException
	{
		// Realm requests pass null names with cascade and replace off and force on.
		nEvent in = writeEvent(new nACLEntryRequests((byte) 0, acl, null, false, false, true));
		if (in instanceof nACLEntryRequests)
		{
			return;
		}
		else if (in instanceof nSecurity)
		{
			nSecurity x = (nSecurity) in;
			throw (new nSecurityException(x.getMessage()));
		}
		else if (in instanceof nExceptionEvent)
		{
			nExceptionEvent x = (nExceptionEvent) in;
			throw (nExceptionFactory.getException(x.getExceptionId(), x.getMessage()));
		}
		else
		{
			throw (new nBaseClientException("Unknown response" + in.getClass().toString()));
		}
	}

	/**
	 * This method allows the removing  of entries into a detached acl set into a realm
	 * 
	 * @param acl
	 *            the realm acl entry to remove in this request
	 * @throws nBaseClientException
	 */
	public void delRealmACL(fAclEntry[] acl) throws nBaseClientException
	{
		nEvent in = writeEvent(new nACLEntryRequests((byte) 2, acl, null, false, false, true));
		if (in instanceof nACLEntryRequests)
		{
			return;
		}
		else if (in instanceof nSecurity)
		{
			nSecurity x = (nSecurity) in;
			throw (new nSecurityException(x.getMessage()));
		}
		else if (in instanceof nExceptionEvent)
		{
			nExceptionEvent x = (nExceptionEvent) in;
			throw (nExceptionFactory.getException(x.getExceptionId(), x.getMessage()));
		}
		else
		{
			throw (new nBaseClientException("Unknown response" + in.getClass().toString()));
		}
	}

	/**
	 * This method allows the modifying of  entries into a detached acl set into a realm
	 * 
	 * @param acl
	 *            the realm acl entry to modify in this request
	 * @throws nBaseClientException
	 */
	public void modRealmACL(fAclEntry[] acl) throws nBaseClientException
	{
		nEvent in = writeEvent(new nACLEntryRequests((byte) 1, acl, null, false, false, true));
		if (in instanceof nACLEntryRequests)
		{
			return;
		}
		else if (in instanceof nSecurity)
		{
			nSecurity x = (nSecurity) in;
			throw (new nSecurityException(x.getMessage()));
		}
		else if (in instanceof nExceptionEvent)
		{
			nExceptionEvent x = (nExceptionEvent) in;
			throw (nExceptionFactory.getException(x.getExceptionId(), x.getMessage()));
		}
		else
		{
			throw (new nBaseClientException("Unknown response" + in.getClass().toString()));
		}
	}

	/**
	 * Update the ACL list for a realm control object.
	 * 
	 * @param e
	 *            detached realm object
	 * @throws nBaseClientException
	 */
	public void setRealmACL(nSecureRealm e) throws nBaseClientException
	{
		nEvent in = writeEvent(new nSecurityEvent(51, null, e.getACL()));
		if (in instanceof nSecurityEvent)
		{
			return;
		}
		else if (in instanceof nSecurity)
		{
			nSecurity x = (nSecurity) in;
			throw (new nSecurityException(x.getMessage()));
		}
		else if (in instanceof nExceptionEvent)
		{
			nExceptionEvent x = (nExceptionEvent) in;
			throw (nExceptionFactory.getException(x.getExceptionId(), x.getMessage()));
		}
		else
		{
			throw (new nBaseClientException("Unknown response" + in.getClass().toString()));
		}
	}

	/**
	 * Add a single remote interest entry for the current Realm
	 * @param entry
	 * @throws nBaseClientException
	 */
	public void addRemoteInterestEntry(nRemoteInterestEntry entry) throws nBaseClientException
	{
		nEvent in = writeEvent(new nRemoteInterestEvent(0, entry));
		if (in instanceof nRemoteInterestEvent)
		{
			return;
		}
		else if (in instanceof nSecurity)
		{
			throw (new nSecurityException(((nSecurity)in).getMessage()));
		}
		else if (in instanceof nExceptionEvent)
		{
			throw (nExceptionFactory.getException(((nExceptionEvent) in).getExceptionId(),((nExceptionEvent) in).getMessage()));
		}
		else
		{
			throw (new nUnexpectedResponseException("Unknown response " + in.getClass().toString()));
		}
	}
	
	/**
	 * Add multiple remote interest entries to the current realm
	 * @param entries
	 * @throws nBaseClientException
	 */
	public void addRemoteInterestEntries(Collection<nRemoteInterestEntry> entries) throws nBaseClientException
	{
		nEvent in = writeEvent(new nRemoteInterestEvent(0, entries));
		if (in instanceof nRemoteInterestEvent)
		{
			return;
		}
		else if (in instanceof nSecurity)
		{
			throw (new nSecurityException(((nSecurity)in).getMessage()));
		}
		else if (in instanceof nExceptionEvent)
		{
			throw (nExceptionFactory.getException(((nExceptionEvent) in).getExceptionId(),((nExceptionEvent) in).getMessage()));
		}
		else
		{
			throw (new nUnexpectedResponseException("Unknown response " + in.getClass().toString()));
		}
	}
	
	/**
	 * Remove a single remote interest entry for the current Realm
	 * @param entry
	 * @throws nBaseClientException
	 */
	public void removeRemoteInterestEntry(nRemoteInterestEntry entry) throws nBaseClientException
	{
		nEvent in = writeEvent(new nRemoteInterestEvent(1, entry));
		if (in instanceof nRemoteInterestEvent)
		{
			return;
		}
		else if (in instanceof nSecurity)
		{
			throw (new nSecurityException(((nSecurity)in).getMessage()));
		}
		else if (in instanceof nExceptionEvent)
		{
			throw (nExceptionFactory.getException(((nExceptionEvent) in).getExceptionId(),((nExceptionEvent) in).getMessage()));
		}
		else
		{
			throw (new nUnexpectedResponseException("Unknown response " + in.getClass().toString()));
		}
	}

	/**
	 * Remove multiple remote interest entries from the current realm
	 * @param entries
	 * @throws nBaseClientException
	 */
	public void removeRemoteInterestEntries(Collection<nRemoteInterestEntry> entries) throws nBaseClientException
	{
		nEvent in = writeEvent(new nRemoteInterestEvent(1, entries));
		if (in instanceof nRemoteInterestEvent)
		{
			return;
		}
		else if (in instanceof nSecurity)
		{
			throw (new nSecurityException(((nSecurity)in).getMessage()));
		}
		else if (in instanceof nExceptionEvent)
		{
			throw (nExceptionFactory.getException(((nExceptionEvent) in).getExceptionId(),((nExceptionEvent) in).getMessage()));
		}
		else
		{
			throw (new nUnexpectedResponseException("Unknown response " + in.getClass().toString()));
		}
	}

	/**
	 * Get a collection of entries for the current realm
	 * @return
	 * @throws nBaseClientException
	 */
	public Iterator<nRemoteInterestEntry> getRemoteInterestEntries() throws nBaseClientException
	{
		nEvent in = writeEvent(new nRemoteInterestEvent(2));
		if (in instanceof nRemoteInterestEvent)
		{
			return ((nRemoteInterestEvent)in).iterator();
		}
		else if (in instanceof nSecurity)
		{
			throw (new nSecurityException(((nSecurity)in).getMessage()));
		}
		else if (in instanceof nExceptionEvent)
		{
			throw (nExceptionFactory.getException(((nExceptionEvent) in).getExceptionId(),((nExceptionEvent) in).getMessage()));
		}
		else
		{
			throw (new nUnexpectedResponseException("Unknown response " + in.getClass().toString()));
		}
	}

	/**
	 * Stop an interface
	 * 
	 * @param handle
	 *            interface to stop
	 * @throws nSessionNotConnectedException
	 * @throws nSessionPausedException
	 * @throws nRequestTimedOutException
	 */
	public void stopInterface(String handle) throws nSessionNotConnectedException, nSessionPausedException, nRequestTimedOutException
	{
		writeEvent(new nControlAdapters(handle, 0));
	}

	/**
	 * Start an interface
	 * 
	 * @param handle
	 *            interface to start
	 * @throws nSessionNotConnectedException
	 * @throws nSessionPausedException
	 * @throws nRequestTimedOutException
	 */
	public void startInterface(String handle) throws nSessionNotConnectedException, nSessionPausedException, nRequestTimedOutException
	{
		writeEvent(new nControlAdapters(handle, 1));
	}

	/**
	 * Support for getting the handles + configuration objects of the existing
	 * interfaces within the server
	 * 
	 * @throws nBaseClientException
	 * @return returns a vector of interface vectors
	 */
	public Vector getInterfaces() throws nBaseClientException
	{
		nEvent in = writeEvent(new nGetAdapters());
		if (in instanceof nGetAdapters)
		{
			return ((nGetAdapters) in).getAdapters();
		}
		throw (new nBaseClientException("Unknown response"));
	}

	/**
	 * add an interface to the server. Update the diver config object so it has
	 * the correct handle
	 * 
	 * @param cfg
	 *            the driver to use to create the interface
	 * @throws nSessionNotConnectedException
	 * @throws nSessionPausedException
	 * @throws nRequestTimedOutException
	 * @throws nUnexpectedResponseException
	 */
	public void addInterface(fDriverConfig cfg) throws nSessionNotConnectedException, nSessionPausedException, nRequestTimedOutException,
			nUnexpectedResponseException
	{
		nEvent in = writeEvent(new nManageAdapters(cfg, 0, 0));
		if (in instanceof nManageAdapters)
		{
			// The server assigns the interface handle; it is copied back into cfg so later mod or
			// delete calls address the right interface.
			cfg.setName(((nManageAdapters) in).getConfig().getName());
		}
		else
		{
			throw (new nUnexpectedResponseException("Unknown response"));
		}
	}

	/**
	 * Modify an interface configuration
	 * 
	 * @param cfg
	 *            specify the config you want to replace the old config object
	 *            with
	 * @throws nSessionNotConnectedException
	 * @throws nSessionPausedException
	 * @throws nRequestTimedOutException
	 * @throws nUnexpectedResponseException
	 */
	public void modInterface(fDriverConfig cfg) throws nSessionNotConnectedException, nSessionPausedException, nRequestTimedOutException,
			nUnexpectedResponseException
	{
		nEvent e = writeEvent(new nManageAdapters(cfg, 2, 0));
		if (!(e instanceof nManageAdapters))
		{
			throw (new nUnexpectedResponseException("Unknown response"));
		}
	}

	/**
	 * Delete an interface
	 * 
	 * @param cfg
	 *            specify the handle for the interface you want to delete
	 * @throws nSessionNotConnectedException
	 * @throws nSessionPausedException
	 * @throws nRequestTimedOutException
	 * @throws nUnexpectedResponseException
	 */
	public void delInterface(fDriverConfig cfg) throws nSessionNotConnectedException, nSessionPausedException, nRequestTimedOutException,
			nUnexpectedResponseException
	{
		nEvent e = writeEvent(new nManageAdapters(cfg, 1, 0));
		if (!(e instanceof nManageAdapters))
		{
			throw (new nUnexpectedResponseException("Unknown response"));
		}
	}

	/**
	 * Allows a Client or Interface to be disconnected.
	 * 
	 * @param clientName
	 *            Client or Interface name
	 * @param isClient
	 *            To disconnect is a Client or an Interface
	 * @param isRRP
	 *            If client use RRP or not for disconnection
	 * @throws nBaseClientException
	 */
	public void disconnectConnection(String clientName, boolean isClient, boolean isRRP) throws nBaseClientException
	{
		writeEvent(new nDisconnectionRequestEvent(clientName, isClient, isRRP));
	}

	/**
	 * Force defragmentation of a channel
	 * 
	 * @param channel_name
	 * @throws nBaseClientException
	 */
	public void defragStorage(String channel_name) throws nBaseClientException
	{
		writeEvent(new nChannelMaintenance(channel_name));
	}

	/**
	 * Roll the system audit log (admin channel)
	 * 
	 * @throws nBaseClientException
	 */
	public void rollAuditLog() throws nBaseClientException
	{
		writeEvent(new nChannelMaintenance(true));
	}

	/**
	 * Change the configuration of the transaction file.
	 * 
	 * @param type
	 *            the type of storage
	 * @param ttl
	 *            the time interval the channels transactions should be cached in the new status channel
	 * @param maxevents
	 *            the maximum number of events that should be cached
	 * @throws nBaseClientException
	 */
	public void changeTransactionFile(int type, long ttl, int maxevents) throws nBaseClientException
	{
		nTXChannel txChannel = findTXChannel();
		try
		{
			com.zalvavio.nirvana.base.nChannelAttributes sAtt = new com.zalvavio.nirvana.base.nChannelAttributes(
					"/RealmSpecific/NirvanaStatusChannel", txChannel.getChannelAttributes().getMaxEvents(), txChannel.getChannelAttributes()
							.getTTL(), txChannel.getChannelAttributes().getType());
			com.zalvavio.nirvana.base.nChannelAttributes dAtt = new com.zalvavio.nirvana.base.nChannelAttributes(
					"/RealmSpecific/NirvanaTxChannel", maxevents, ttl, type);
			writeEvent(new nChangeAttributes(sAtt, dAtt, nChangeAttributes.TXCHAN));
		}
		catch (nIllegalArgumentException e)
		{
			throw (new com.zalvavio.nirvana.client.nIllegalArgumentException(e.getMessage()));
		}
	}

	/**
	 * Change the configuration of the status channel.
	 * 
	 * @param type
	 *            the type of storage
	 * @param ttl
	 *            the time interval the channels events should be cached in the new status channel
	 * @param maxevents
	 *            the maximum number of events that should be cached
	 * @throws nBaseClientException
	 */
	public void changeStatusFile(int type, long ttl, int maxevents) throws nBaseClientException
	{
		nStatusChannel txChannel = findStatusChannel();
		try
		{
			// Mirrors changeTransactionFile: the current values are labelled with the TX path and
			// the destination carries the new status channel settings.
			com.zalvavio.nirvana.base.nChannelAttributes sAtt = new com.zalvavio.nirvana.base.nChannelAttributes(
					"/RealmSpecific/NirvanaTxChannel", txChannel.getChannelAttributes().getMaxEvents(), txChannel.getChannelAttributes()
							.getTTL(), txChannel.getChannelAttributes().getType());
			com.zalvavio.nirvana.base.nChannelAttributes dAtt = new com.zalvavio.nirvana.base.nChannelAttributes(
					"/RealmSpecific/NirvanaStatusChannel", maxevents, ttl, type);
			// invoke the config changed
			writeEvent(new nChangeAttributes(sAtt, dAtt, nChangeAttributes.STATUSCHAN));
		}
		catch (nIllegalArgumentException e)
		{
			throw (new com.zalvavio.nirvana.client.nIllegalArgumentException(e.getMessage()));
		}
	}

	/**
	 * Allows to get the current Join information of Server, from which it's
	 * possible to request that realm
	 * 
	 * @return Vector of nRealmInfo containing information for current server and
	 *         the other servers
	 * @throws nBaseClientException
	 */
	public Vector getJoinInformation() throws nBaseClientException
	{
		nEvent in = writeEvent(new nGetJoin());
		if (in instanceof nGetJoin)
		{
			return ((nGetJoin) in).getJoinInfo();
		}
		throw (new nBaseClientException("Unknown response"));
	}

	/**
	 * Add listener which will get called if the connection state changes
	 * 
	 * @param listen
	 *            listener to use
	 */
	public void addConnectionListener(nConnectionListener listen) throws nBaseClientException
	{
		if (listen != null)
		{
			// Only one connection listener is kept; a second call replaces the first and sends
			// another subscribe.
			myListener = listen;
			com.zalvavio.nirvana.base.nChannelAttributes na = new com.zalvavio.nirvana.base.nChannelAttributes();
			// Unique id -1 selects the realm-wide connection stream, not a real channel. Its
			// updates arrive with channel id 0 and are routed to myListener in processObject.
			na.setUniqueId(-1L);
			// we should now invoke a subscribe to the "constant" internal channel
			writeEvent(new nConnectionSubscribe(na, true));
		}
	}

	/**
	 * Remove adminEventQueue if it was created
	 */
	private void delAdminEventListener()
	{
		if (adminQ != null)
		{
			adminQ.close();
			adminQ = null;
			myAdminListener = null;
		}
	}

	/**
	 * Delete listener which will receive connection state changes
	 * 
	 * @param listen
	 *            listener to remove
	 */
	public void delConnectionListener(nConnectionListener listen) throws nBaseClientException
	{
		if (myListener != null)
		{
			// The field is cleared, so callbacks stop locally as well as unsubscribing.
			myListener = null;
			com.zalvavio.nirvana.base.nChannelAttributes na = new com.zalvavio.nirvana.base.nChannelAttributes();
			na.setUniqueId(-1L);
			// then we should now stop
			writeEvent(new nConnectionSubscribe(na, false));
		}
	}

	/**
	 * Add listener which will get the current configuration information
	 * 
	 * @param listen
	 *            listener to use
	 */
	public void addConfigListener(nConfigListener listen) throws nBaseClientException
	{
		// Duplicates are not checked; a listener added twice is called twice for each
		// configuration push.
		myConfigListeners.addElement(listen);
	}

	/**
	 * Add an instance of a class implementing fLogListener to listen for log
	 * messages.
	 * 
	 * @param listener
	 *            class to use
	 */
	public void addLogListener(fLogListener listener)
	{
		// The listener is stored before the subscribe is sent, so a log event that arrives right
		// away is not dropped. Failures of the subscribe are ignored.
		myLogListener = listener;
		try
		{
			writeEvent(new nLogEvent(true));
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Add an instance of a class implementing fLogListener to listen for access
	 * messages.
	 * 
	 * @param listener
	 *            class to use
	 */
	public void addAccessListener(fLogListener listener)
	{
		myAccessListener = listener;
	}

	/**
	 * Add an instance of a class implementing fLogListener to listen for error
	 * messages.
	 * 
	 * @param listener
	 *            class to use
	 */
	public void addErrorListener(fLogListener listener)
	{
		myErrorListener = listener;
	}

	/**
	 * Add an instance of a class implementing fLogListener to listen for plugin
	 * messages.
	 * 
	 * @param listener
	 *            class to use
	 */
	public void addPluginListener(fLogListener listener)
	{
		myPluginListener = listener;
	}

	/**
	 * Add an instance of a class implementing fAuditListener to listen for
	 * Audit messages.
	 * 
	 * @param listener
	 *            class to use
	 */
	public void addAuditListener(fAuditListener listener, boolean lastAudit)
	{
		myAuditListener = listener;
		try
		{
			writeEvent(new nAuditEvent(true, lastAudit));
		}
		catch (Exception e)
		{
			nConstants.logger.fatal(e);
		}
	}

	/**
	 * Remove an instance of a class implementing fLogListener
	 */
	public void delLogListener()
	{
		myLogListener = null;
		try
		{
			writeEvent(new nLogEvent(false));
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Remove an instance of a class implementing fLogListener
	 */
	public void delAccessListener()
	{
		myAccessListener = null;
	}

	/**
	 * Remove an instance of a class implementing fLogListener
	 */
	public void delErrorListener()
	{
		myErrorListener = null;
	}

	/**
	 * Remove an instance of a class implementing fLogListener
	 */
	public void delPluginListener()
	{
		myPluginListener = null;
	}

	/**
	 * Remove an instance of a class implementing fAuditListener
	 */
	public void delAuditListener(fAuditListener listener)
	{
		// The field is cleared, so audit events still in the queue are no longer delivered.
		myAuditListener = null;
		try
		{
			writeEvent(new nAuditEvent(false));
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Allows the session to removed the channel from its internal
	 * storage/caching so it can be re-created using the latest information from
	 * this call
	 */
	public void removeCachedChannel(com.zalvavio.nirvana.base.nChannelAttributes na)
	{
		myStoreManager.remove(na);
	}

	/**
	 * Remove config listener
	 */
	public void removeConfigListener(nConfigListener listen)
	{
		myConfigListeners.removeElement(listen);
	}

	/**
	 * Method which allow to get current Configuration
	 * 
	 * @return Vector containing the Configuration Object
	 * @throws nBaseClientException
	 */
	public Vector getConfiguration() throws nBaseClientException
	{
		// Set before the request so a reconnect re-fetches configuration even if this first call
		// fails.
		hasRequestedConfiguration = true;
		nEvent in = writeEvent(new nConfiguration(52));
		if (in instanceof nConfiguration)
		{
			return ((nConfiguration) in).getConfigObjects();
		}
		else if (in instanceof nSecurity)
		{
			nSecurity x = (nSecurity) in;
			throw (new nSecurityException(x.getMessage()));
		}
		// Any reply other than configuration or a security refusal is reported as an exception,
		// including nExceptionEvent.
		throw (new nBaseClientException("Unhandled exception"));
	}

	/**
	 * return the FQRI of the current server
	 * 
	 * @return
	 * @throws nBaseClientException
	 */
	public String getServerStats() throws nBaseClientException
	{
		nEvent in = writeEvent(new nServerMap());
		if (in instanceof nServerMap)
		{
			return ((nServerMap) in).getFQRI();
		}
		else if (in instanceof nSecurity)
		{
			throw (new nSecurityException(((nSecurity) in).getMessage()));
		}
		throw (new nBaseClientException("Unhandled response"));
	}

	/**
	 * Retrieve the nRealm object relating to the given server
	 * 
	 * @param serverName
	 *            the name of the server we want to find
	 * @return the realmObject
	 */
	@Override
	public nRealm getRealm(String serverName) throws nRealmNotFoundException, nSessionPausedException, nSecurityException,
			nSessionNotConnectedException, nUnexpectedResponseException, nRequestTimedOutException,
			com.zalvavio.nirvana.client.nIllegalArgumentException
	{
		// Always passes true as the second argument of the two-argument getRealm.
		return getRealm(serverName, true);
	}
	
	/**
	 * Gets the list of configured Security Groups from the server
	 * @return
	 */
	public Collection<fAclGroup> getSecurityGroups() throws nBaseClientException
	{
		nEvent event = writeEvent(new nGroupEvent(3));
		if(event instanceof nGroupEvent)
		{
			return ((nGroupEvent)event).getGroups();
		}
		else if(event instanceof nSecurity)
		{
			throw(new nSecurityException(((nSecurity)event).getMessage()));
		}
		else
		{
			throw(new nBaseClientException("Unhandled response"));
		}		
	}
	
	/**
	 * Adds Security Group Configuration
	 * @param group
	 * @throws nBaseClientException
	 */
	public void addSecurityGroup(fAclGroup group) throws nBaseClientException
	{
		nGroupEvent event = new nGroupEvent(1);
		event.addGroup(group);
		
		nEvent response = writeEvent(event);
		if(response instanceof nGroupEvent)
		{
			return;
		}
		else if(response instanceof nSecurity)
		{
			throw(new nSecurityException(((nSecurity)response).getMessage()));
		}
		else
		{
			throw(new nBaseClientException("Unhandled response"));
		}	
	}
	
	/**
	 * Adds multiple Security Group Configuration
	 * @param groups
	 * @throws nBaseClientException
	 */
	public void addSecurityGroups(Collection<fAclGroup> groups) throws nBaseClientException
	{
		nGroupEvent event = new nGroupEvent(1);
		event.setGroups(groups);
		
		nEvent response = writeEvent(event);
		if(response instanceof nGroupEvent)
		{
			return;
		}
		else if(response instanceof nSecurity)
		{
			throw(new nSecurityException(((nSecurity)response).getMessage()));
		}
		else
		{
			throw(new nBaseClientException("Unhandled response"));
		}	
	}
	
	/**
	 * Removes the Security Group Configuration
	 * @param groupName
	 * @throws nBaseClientException
	 */
	public void removeSecurityGroup(String groupName) throws nBaseClientException
	{
		nGroupEvent event = new nGroupEvent(2);
		event.setGroupNames(new String[] { groupName });
		nEvent response = writeEvent(event);
		if(response instanceof nGroupEvent)
		{
			return;
		}
		else if(response instanceof nSecurity)
		{
			throw(new nSecurityException(((nSecurity)response).getMessage()));
		}
		else
		{
			throw(new nBaseClientException("Unhandled response"));
		}	
	}
	
	/**
	 * Returns the security objects for all the restricted realms in a server. this
	 * will include join and maintenance properties
	 * 
	 * @return containing nSecurityRealm objects
	 */
	public Vector getRealmStats() throws nBaseClientException
	{
		nEvent in = writeEvent(new nRealmMap());
		if (in instanceof nRealmMap)
		{
			return ((nRealmMap) in).getRealms();
		}
		else if (in instanceof nSecurity)
		{
			throw (new nSecurityException(((nSecurity) in).getMessage()));
		}
		throw (new nBaseClientException("Unhandled response"));
	}

	/**
	 * Returns the security object for a specific restricted realm
	 * 
	 * @param fqrn
	 *            the fully qualified realm name of the realm to query
	 * @return
	 * @throws nBaseClientException
	 */
	public nSecureRealm getRealmStats(String fqrn) throws nBaseClientException
	{
		Vector v = getRealmStats();
		Enumeration e = v.elements();
		while (e.hasMoreElements())
		{
			nSecureRealm r = (nSecureRealm) e.nextElement();
			// Names are compared without regard to case; null is returned when no realm matches.
			if (r.getName().equalsIgnoreCase(fqrn))
			{
				return r;
			}
		}
		return null;
	}

	/**
	 * Return the security objects for all the current channels
	 * 
	 * @return vector of nSecureChannel objects
	 */
	public Vector getChannelStats() throws nBaseClientException
	{
		nEvent in = writeEvent(new nChannelMap());
		if (in instanceof nChannelMap)
		{
			return ((nChannelMap) in).getChannels();
		}
		else if (in instanceof nSecurity)
		{
			throw (new nSecurityException(((nSecurity) in).getMessage()));
		}
		throw (new nBaseClientException("Unhandled response"));
	}

	/**
	 * Returns a vector of nSecure channels, matching the specified wildcard string
	 * 
	 * @param regex
	 *            wild card strin to use in the match, * ? etc
	 * @return containing 0 or more nSecureChannel objects
	 * @throws nBaseClientException
	 */
	public Vector getChannelStats(String regex) throws nBaseClientException
	{
		nEvent in = writeEvent(new nChannelMap(regex));
		if (in instanceof nChannelMap)
		{
			return ((nChannelMap) in).getChannels();
		}
		else if (in instanceof nSecurity)
		{
			throw (new nSecurityException(((nSecurity) in).getMessage()));
		}
		throw (new nBaseClientException("Unhandled response"));
	}

	/**
	 * A request for new configuration contained in a vector of nConfigObject
	 * objects
	 * 
	 * @param configuration
	 *            new config objects to change configuration in the server with
	 * @see nAdminSession#getConfiguration()
	 * @see nAdminSession#addConfigListener(nConfigListener)
	 * @see nAdminSession#removeConfigListener(nConfigListener)
	 */
	public void setConfiguration(Vector<fConfigObject> configuration) throws nSecurityException, nException
	{
		// 53 is the same id processObject treats as pushed configuration; 52 in getConfiguration
		// is the request.
		nConfiguration x = new nConfiguration(53, configuration);
		try
		{
			nEvent e = writeEvent(x);
			if (e instanceof nSecurity)
			{
				nSecurity sec = (nSecurity) e;
				throw (new nSecurityException(sec.getMessage()));
			}
			else if (e instanceof nExceptionEvent)
			{
				nExceptionEvent ex = (nExceptionEvent) e;
				throw (nExceptionFactory.getException(ex.getExceptionId(), ex.getMessage()));
			}
		}
		catch (nSecurityException e)
		{
			// Rethrown here so the catch of Throwable below does not swallow it.
			throw(e);
		}
		catch (Throwable e1)
		{
			nConstants.logger.error("AdminSession error :"+ e1.toString());			
			throw new nException("AdminSession error :" + e1.toString(), e1);
		}
	}

	/**
	 * Tell server to create a cluster and poll the link status until the server stops reporting progress.<br>
	 * Progress is passed to the supplied status callback, if any
	 * @see nClusterRequest
	 */
	public void createCluster(String realmName, boolean deleteStore, nBaseClusterConversionStatus s) throws nBaseClientException
	{
		nClusterRequest event = new nClusterRequest(1, realmName);
		event.setDeleteStore(deleteStore);
		// Synchronous means writeEvent waits for the server's confirmation or exception before
		// returning.
		event.setSynchronous(true); // wait for confirmation or Exception from server
		nEvent e = writeEvent(event);
		if (e instanceof nClusterRequest)
		{
			nClusterRequest ev = (nClusterRequest) e;
			//Busy spin waiting for confirm from server before we create our local master
			//once received we stop spinning and call local master
			while (ev.getCommand() == 2)
			{
				try
				{
					// wait for confirmation
					if(s!=null)
						Thread.sleep(100); 
					else
						Thread.sleep(2000); 
				}
				catch (InterruptedException ex)
				{
				}
				// and send it again
				event = new nClusterRequest(2, realmName);
				// Each poll is a fresh command-2 request, not the original create request, so the
				// create is sent only once.
				event.setSynchronous(true); // again wait for confirmation or Exception from server
				e = writeEvent(event);
				if (e instanceof nClusterRequest)
				{
					ev = (nClusterRequest)e;
					if(s!=null && ev.getCommand() == 2)
					{
						String status = ev.getRemoteRealmName();
						if(status!=null)
						{
							// The status string is expected as four colon-separated fields: realm
							// name, two long counts and an integer. A string with fewer fields
							// makes nextElement throw NoSuchElementException, and a non-numeric
							// field throws NumberFormatException; both escape this method.
							StringTokenizer st = new StringTokenizer(status,":");
							String rn =(String) st.nextElement();
							String hm =(String) st.nextElement();
							String tm =(String) st.nextElement();
							String ca =(String) st.nextElement();
							s.status(rn,Long.parseLong(hm),Long.parseLong(tm),Integer.parseInt(ca));
						}
					}
				}
				else
					break; // stop polling on any other response
			}
		}
		// now a security message
		else if (e instanceof nSecurity)
		{
			throw (new nSecurityException(((nSecurity) e).getMessage()));
		}
		// anything else
		else
		{
			throw (new nBaseClientException("Unhandled response"));
		}
	}

	/**
	 * Send a Slave request to Master, if the sending of transactions is in progress, the Master will attempt to Join the cluster and continue
	 * retrying until a cluster has been created
	 */
	public void addToCluster(nRealm masterRealm, boolean deleteStoreFirst) throws nBaseClientException
	{
		// first construct our events
		nSecureRealm rli = new nSecureRealm(masterRealm.getName(), masterRealm.getProtocols());
		nClusterRequest event = new nClusterRequest(10, rli);
		event.setMasterOrDeleteStoreFlag(deleteStoreFirst);
		nEvent in = writeEvent(event);
		if (in instanceof nClusterRequest)
		{
			return;
		}
		else if (in instanceof nSecurity)
		{
			throw (new nSecurityException(((nSecurity) in).getMessage()));
		}
		else
		{
			throw (new nBaseClientException("Unhandled response"));
		}
	}

	/**
	 * Send a request to the server to join the current cluster
	 * If the cluster is not up the join will fail
	 * The server will return an exception if the join is unsuccessful
	 * @param clusterName the name of the cluster to join
	 * @param masterRealm the realm of the master that in the cluster
	 * @param deleteStore includes an option to delete any existing store data
	 * @throws nBaseClientException
	 */
	public void joinCluster(String clusterName, nRealm masterRealm, boolean deleteStore) throws nBaseClientException
	{
		nSecureRealm rli = new nSecureRealm(masterRealm.getName(), masterRealm.getProtocols());
		// create the request
		nClusterRequest event = new nClusterRequest(15, clusterName, rli);
		event.setMasterOrDeleteStoreFlag(deleteStore);
		nEvent in = writeEvent(event);
		if (in instanceof nClusterRequest)
		{
			return;
		}
		else if (in instanceof nSecurity)
		{
			throw (new nSecurityException(((nSecurity) in).getMessage()));
		}
		else
		{
			throw (new nBaseClientException("Unhandled response"));
		}
	}

	/**
	 * Delete the cluster realm. If realmName is specified cluster delete will be sent to the local realm
	 * contained in realmName.
	 * @param realmName Name of realm to clusterDelete or null
	 * @throws nBaseClientException
	 */
	public void deleteCluster(String realmName, String clusterName, boolean deleteStore) throws nBaseClientException
	{
		nSecureRealm nsr = new nSecureRealm();
		nClusterRequest event;
		// A null realm name targets the realm this session is connected to with command 40; a
		// named realm uses command 30. Both carry the same cluster name and delete-store flag.
		if (realmName == null)
		{
			nsr.setName(super.getServerRealmName());
			event = new nClusterRequest(40, nsr);
			event.setClusterName(clusterName);
			event.setDeleteStore(deleteStore);
		}
		else
		{
			nsr.setName(realmName);
			event = new nClusterRequest(30, nsr);
			event.setClusterName(clusterName);
			event.setDeleteStore(deleteStore);
		}

		nEvent in = writeEvent(event);
		if (in instanceof nClusterRequest)
		{
			return;
		}
		else if (in instanceof nSecurity)
		{
			throw (new nSecurityException(((nSecurity) in).getMessage()));
		}
		else
		{
			throw (new nBaseClientException("Unhandled response"));
		}

	}

	/**
	 * Delete the cluster realm.
	 * @param clusterName Name of cluster to delete
	 * @param deleteStore flag to indicate if Store is also to be deleted
	 * @throws nBaseClientException
	 */
	public void deleteCluster(String clusterName, boolean deleteStore) throws nBaseClientException
	{
		deleteCluster(null, clusterName, deleteStore);
	}
	/**
	 * Request the current cluster status from the server
	 */
	public nClusterRequest getClusterStatus() throws nBaseClientException
	{
		// create the status event
		nClusterRequest event = new nClusterRequest(20);
		nEvent in = writeEvent(event);
		if (in instanceof nClusterRequest)
		{
			return (nClusterRequest) in;
		}
		else if (in instanceof nSecurity)
		{
			throw (new nSecurityException(((nSecurity) in).getMessage()));
		}
		else
		{
			throw (new nBaseClientException("Unhandled response"));
		}
	}

	/**
	 * Add this client as either a Slave virtual realm or as a normal Realm Copier
	 * @see nSession#addRealm(nRealm, nSession, String, String)
	 */
	@Override
	public void addRealm(nRealm realm, nSession session, String vr_prefix, String options) throws nSecurityException,
			nNameSpaceConflictException, nRequestTimedOutException, nSessionPausedException,
			com.zalvavio.nirvana.client.nIllegalArgumentException, nRealmUnreachableException, nSessionNotConnectedException, nRealmNotFoundException,
			nUnexpectedResponseException, nRealmAlreadyBoundException
	{
		super.addRealm(realm, session, vr_prefix, options);
	}

	/**
	 * Send a cluster request to the directed server. Response will be sent to admin listener if set
	 */
	public void sendClusterRequest(nClusterRequest req) throws nBaseClientException
	{
		nEvent in = writeEvent(req);
		// we wont get a response only remote return errors
		if (in == null)
		{
			return;
		}
		else if (in instanceof nClusterRequest)
		{
			return;
		}
		else if (in instanceof nSecurity)
		{
			throw (new nSecurityException(((nSecurity) in).getMessage()));
		}
		else
		{
			throw (new nBaseClientException("Unhandled response"));
		}

	}

	/**
	 * Add a new scheduler
	 * @throws nBaseClientException
	 */
	public void addScheduler(String schedulerName, String schedulerDef, boolean inCluster) throws nBaseClientException
	{
		nEvent event = new nSchedulerRequest(schedulerName, schedulerDef, inCluster);
		nEvent in = writeEvent(event);
		if(in instanceof nSchedulerRequest)
		{
			return;
		}
		else if(in instanceof nSecurity)
		{
			throw(new nSecurityException(((nSecurity)in).getMessage()));
		}
		else if(in instanceof nExceptionEvent)
		{
			nExceptionEvent exEvent = (nExceptionEvent) in;
			throw(nExceptionFactory.getException(exEvent.getExceptionId(),exEvent.getMessage()));
		}
		else
		{
			throw (new nBaseClientException("Unhandled response"));
		}
	}
	
	/**
	 * Remove a scheduler
	 * @throws nBaseClientException 
	 */
	public void delScheduler(String schedulerName, boolean inCluster) throws nBaseClientException
	{
		nSchedulerRequest event = new nSchedulerRequest(schedulerName);
		event.setClusterWide(inCluster);
		nEvent in = writeEvent(event);
		if(in instanceof nSchedulerRequest)
		{
			return;
		}
		else if(in instanceof nSecurity)
		{
			throw(new nSecurityException(((nSecurity)in).getMessage()));
		}
		else
		{
			throw (new nBaseClientException("Unhandled response"));
		}
	}
	
	public nSchedulerConfiguration getSchedulerConfig() throws nBaseClientException
	{
		nEvent event = new nSchedulerRequest();
		nEvent in = writeEvent(event);
		if(in instanceof nSchedulerRequest)
		{
			nSchedulerRequest request = (nSchedulerRequest) in;
			return(new nSchedulerConfiguration(request.getCurrentConfig(), request.getHelp(), request.getTasks(), request.getTriggers()));
		}
		else if(in instanceof nSecurity)
		{
			throw(new nSecurityException(((nSecurity)in).getMessage()));
		}
		else
		{
			throw (new nBaseClientException("Unhandled response"));
		}
	}
	
	protected nAdminSession(nSessionAttributes sa) throws com.zalvavio.nirvana.client.nIllegalArgumentException
	{
		this(sa, null);
	}

	protected nAdminSession(nSessionAttributes sa, nReconnectHandler reconnectHandler) throws com.zalvavio.nirvana.client.nIllegalArgumentException
	{
		this(sa, reconnectHandler, fEnvironment.getUsername(), null);
	}

	protected nAdminSession(nSessionAttributes sa, nReconnectHandler reconnectHandler, String user, String pass)
			throws com.zalvavio.nirvana.client.nIllegalArgumentException
	{
		// The base session is built first, so follow-the-master is switched off on the attributes
		// only after super has already received them.
		super(sa, reconnectHandler, user, pass);
		sa.setFollowTheMaster(false);
		// The admin event factory is installed process-wide, and only if the current default is
		// not already one, so admin event types can be decoded. This affects every session in the
		// JVM.
		if(!(nEventFactory.getDefault() instanceof nAdminEventFactory))
		{	
			nEventFactory.setInstance(nAdminEventFactory.getInstance());
		}
	}

	/**
	 * Initialise and connect the listener.
	 * 
	 * @param sListen
	 *            listener for default channel
	 * @param listen
	 *            listener for admin events
	 * @return the default nDataStream
	 * @throws nRealmUnreachableException
	 * @throws nSecurityException
	 * @throws nSessionNotConnectedException
	 * @throws nSessionAlreadyInitialisedException
	 */
	public nDataStream init(nDataStreamListener sListen, nAdminEventListener listen) throws nRealmUnreachableException, nSecurityException,
			nSessionNotConnectedException, nSessionAlreadyInitialisedException
	{
		// The queue is created only when an admin listener is given. With a null listener adminQ
		// stays null and the event handler initialiser gets null.
		myAdminListener = listen;
		if (myAdminListener != null)
		{
			adminQ = new nAdminPush(myAdminListener);
		}
		// The handler is registered before super.init connects, so a reconnect during init already
		// re-subscribes the listeners.
		addReconnectHandler(new ReconnectionHandler());
		// getEventHandlerInitialser is reached through super.init, so adminQ must be set before
		// this call.
		return super.init(sListen);
	}

	/**
	 * Method which set up the EventHandlerInitialiser
	 * 
	 * @return the EventHandlerInitialiserAdmin
	 */
	@Override
	protected EventHandlerInitialiserAdmin getEventHandlerInitialser()
	{
		return new EventHandlerInitialiserAdmin(adminQ);
	}

	/**
	 * Stream in log/job/error messages. Will post each on separate line to escape until out of messages
	 * 
	 * @param fl
	 * @param txt
	 */
	private void report(fLogListener fl, String txt)
	{
		// Multi-line text is split on newline, each piece trimmed, then reported last line first.
		// For "a\nb\nc" the pieces are "a" and "b", reported as "b" then "a"; the text after the
		// final newline, here "c", is never reported.
		int ii = txt.indexOf("\n");
		if (ii == -1)
		{
			fl.report(txt);
		}
		else
		{
			// tokenise and add into a vector first
			Vector v = new Vector();
			while (ii != -1)
			{
				v.addElement(txt.substring(0, ii).trim());
				txt = txt.substring(ii + 1);
				ii = txt.indexOf("\n");
			}
			// now we have our list of tokens, lets flush them out backwards to escape
			for (int i = v.size(); i != 0; i--)
			{
				// Counts down from size to 1, so index i-1 walks the vector from its end to
				// element 0.
				fl.report((String) v.elementAt(i - 1));
			}
		}
	}

	public void removeAclGroupMember(nGroupEvent event) throws nBaseClientException
	{
		nEvent response = writeEvent(event);
		if(response instanceof nGroupEvent)
		{
			return;
		}
		else if(response instanceof nSecurity)
		{
			throw(new nSecurityException(((nSecurity)response).getMessage()));
		}
		else
		{
			throw(new nBaseClientException("Unhandled response"));
		}
	}

	public void removeAclGroupMember(String groupName, String memberName) throws nBaseClientException
	{
		nGroupEvent event = new nGroupEvent(5);
		event.setGroupNames(new String[] { groupName });
		event.setMemberNames(new String[] { memberName });
		nEvent response = writeEvent(event);
		if(response instanceof nGroupEvent)
		{
			return;
		}
		else if(response instanceof nSecurity)
		{
			throw(new nSecurityException(((nSecurity)response).getMessage()));
		}
		else
		{
			throw(new nBaseClientException("Unhandled response"));
		}
	}

	public void removeAclGroupMembers(String groupName, String[] memberNames) throws nBaseClientException
	{
		nGroupEvent event = new nGroupEvent(5);
		event.setGroupNames(new String[] { groupName });
		event.setMemberNames(memberNames);
		nEvent response = writeEvent(event);
		if(response instanceof nGroupEvent)
		{
			return;
		}
		else if(response instanceof nSecurity)
		{
			throw(new nSecurityException(((nSecurity)response).getMessage()));
		}
		else
		{
			throw(new nBaseClientException("Unhandled response"));
		}
	}

	public void removeAclGroupMembers(String[] groupNames, String[] memberNames) throws nBaseClientException
	{
		nGroupEvent event = new nGroupEvent(5);
		event.setGroupNames(groupNames);
		event.setMemberNames(memberNames);
		nEvent response = writeEvent(event);
		if(response instanceof nGroupEvent)
		{
			return;
		}
		else if(response instanceof nSecurity)
		{
			throw(new nSecurityException(((nSecurity)response).getMessage()));
		}
		else
		{
			throw(new nBaseClientException("Unhandled response"));
		}
	}

	public void AddAclGroupMember(nGroupEvent event) throws nBaseClientException
	{
		nEvent response = writeEvent(event);
		if(response instanceof nGroupEvent)
		{
			return;
		}
		else if(response instanceof nSecurity)
		{
			throw(new nSecurityException(((nSecurity)response).getMessage()));
		}
		else
		{
			throw(new nBaseClientException("Unhandled response"));
		}
	}

	@Deprecated
	public void AddAclGroupMember(String groupName, fSubject subject) throws nBaseClientException
	{
		nGroupEvent event = new nGroupEvent(4);
		event.setGroupNames(new String[] { groupName });
		Vector v = new Vector();
		v.add(subject);
		event.setMembers(v);
		nEvent response = writeEvent(event);
		if(response instanceof nGroupEvent)
		{
			return;
		}
		else if(response instanceof nSecurity)
		{
			throw(new nSecurityException(((nSecurity)response).getMessage()));
		}
		else
		{
			throw(new nBaseClientException("Unhandled response"));
		}
	}

	/**
	 * Returns the cached queue for the attributes, creating and caching it if not present
	 */
	public nQueue getQueue(com.zalvavio.nirvana.base.nChannelAttributes na) throws Exception
	{
		nQueue queue = myStoreManager.getQueue(na);
		// Returns the cached queue when present; otherwise the store manager creates it and caches
		// it.
		if (queue != null)
		{
			return queue;
		}
		return myStoreManager.createAndPutQueue(na);
	}

	/**
	 * Returns the cached channel for the attributes, creating and caching it if not present
	 */
	public nChannel getOrCreateChannel(com.zalvavio.nirvana.base.nChannelAttributes na) throws Exception
	{
		nChannel channel = myStoreManager.getChannel(na);
		if (channel != null)
		{
			return channel;
		}
		return myStoreManager.createAndPutChannel(na);
	}

	/**
	 * Returns the zone the current realm belongs to, or null if it is not in a zone
	 */
	public nBaseZone getZone() throws nBaseClientException
	{
		nEvent in = writeEvent(new nZoneEvent(0));
		if (in instanceof nZoneEvent)
		{
			nZoneEvent zoneEvent = (nZoneEvent) in;
			// A null zone name means the realm is in no zone, so null is returned rather than a
			// zone object.
			if (zoneEvent.getZoneName() != null)
			{
				return new nBaseZone(zoneEvent.getZoneName(), zoneEvent.getUniqueIdentifier());
			}
			return null;
		}
		else if (in instanceof nSecurity)
		{
			throw (new nSecurityException(((nSecurity) in).getMessage()));
		}
		else
		{
			throw (new nBaseClientException("Unhandled response"));
		}
	}

	public void joinZone(nBaseZone zone) throws nBaseClientException, nBaseAdminIllegalArgumentException
	{
		nZoneEvent event = new nZoneEvent(1, zone.getName(), zone.getUniqueIdentifier());
		nEvent in = writeEvent(event);
		if (in instanceof nZoneEvent)
		{
			if (myAdminListener != null)
			{
				// The listener is given the request event that was sent, not the server's reply.
				myAdminListener.adminEvent(event);
			}
			return;
		}
		else if (in instanceof nSecurity)
		{
			throw (new nSecurityException(((nSecurity) in).getMessage()));
		}
		else if (in instanceof nExceptionEvent)
		{
			// Here an exception event always becomes an illegal-argument error, whatever exception
			// id it carries.
			throw (new nBaseAdminIllegalArgumentException(((nExceptionEvent) in).getMessage()));
		}
		else
		{
			throw (new nBaseClientException("Unhandled response"));
		}
	}

	public void leaveZone(nBaseZone zone) throws nBaseClientException, nBaseAdminIllegalArgumentException
	{
		nZoneEvent event = new nZoneEvent(2, zone.getName(), zone.getUniqueIdentifier());
		nEvent in = writeEvent(event);
		if (in instanceof nZoneEvent)
		{
			if (myAdminListener != null)
			{
				myAdminListener.adminEvent(event);
			}
			return;
		}
		else if (in instanceof nSecurity)
		{
			throw (new nSecurityException(((nSecurity) in).getMessage()));
		}
		else if (in instanceof nExceptionEvent)
		{
			throw (new nBaseAdminIllegalArgumentException(((nExceptionEvent) in).getMessage()));
		}
		else
		{
			throw (new nBaseClientException("Unhandled response"));
		}
	}

	private class nAdminPush implements fQueueHandler, nAdminPushInterface
	{
		private fProcessThreadedQueue processQ = null;
		private nAdminEventListener listener = null;

		nAdminPush(nAdminEventListener li)
		{
			listener = li;
			// Events are handled on a separate queue thread named after this client's id, so
			// listener callbacks never run on the caller's thread.
			processQ = new fProcessThreadedQueue(this, 100, 300, 5, "UM-AdminEventQueue-"
					+ myUniqueClientAllocatedID);
		}

		@Override
		public void processObject(Object obj, long waiting, boolean mem_q) throws IOException
		{
			// Dispatches on the event id: 76 connection updates, 77 log lines, 78 audit records,
			// 53 pushed configuration; every other id goes to the admin listener given to init.
			nEvent on = (nEvent) obj;
			switch (on.getId())
			{
			// process a change in connections
			case 76:
				nConnectionUpdate cu = (nConnectionUpdate) on;			
				// A channel attributes id other than zero means the update belongs to a channel's
				// durable list, not to the realm-wide connection stream that addConnectionListener
				// subscribes to.
				if (cu.getChannelAttributesId() != sConnectionUpdateFlag)
				{
					//this is if we're looking at server push of durable ids
					nChannelImpl nbClientBase = myStoreManager.getBaseChannelListFromCache(cu.getChannelAttributesId());
					// The channel may have been dropped from the store cache since the update was
					// sent; in that case the update is discarded.
					if(nbClientBase!=null)
					{
						nbClientBase.getChannelList().push(cu);
					}					
				}
				else if (myListener != null)
				{
					// State 0 is a new connection; any other state is a removal, and state 2 is
					// passed as true to delConnection.
					if (cu.getState() == 0)
					{
						myListener.newConnection(cu.getConnectionId(), cu.getSubject(), "", cu.getProtocol(), cu.getJavaVersion(),
								cu.getOSVersion(), cu.getOSName(), cu.getBuildName(), cu.getBuildDate(), cu.isMulticastEnabled(),
								cu.requirePriorityConnection(), cu.getName());
					}
					else
					{
						myListener.delConnection(cu.getConnectionId(), cu.getState() == 2);
					}
				}
				break;
			// process a log event from the server
			case 77:
				// Nothing under case 77 is delivered unless a log listener is set, even for
				// access, error or plugin lines, because addLogListener is what subscribes to log
				// events.
				if (myLogListener != null)
				{
					String s = ((nLogEvent) on).getMessage();
					// Tagged lines start with a brace; untagged lines go straight to the log
					// listener.
					if (s.startsWith("{"))
					{
						// The substring offsets equal the tag lengths: "{fLogger}" is 9
						// characters, "{Access}" and "{Plugin}" are 8, "{Error}" is 7.
						if (s.startsWith("{fLogger}"))
						{
							report(myLogListener, s.substring(9));
						}
						// This chain is separate from the fLogger check above, so an fLogger line
						// is reported once there and matches none of the tags below.
						if (s.startsWith("{Access}"))
						{
							if (myAccessListener != null)
							{
								report(myAccessListener, s.substring(8));
							}
						}
						else if (s.startsWith("{Error}"))
						{
							if (myErrorListener != null)
							{
								report(myErrorListener, s.substring(7));
							}
						}
						else if (s.startsWith("{Plugin}"))
						{
							if (myPluginListener != null)
							{
								report(myPluginListener, s.substring(8));
							}
						}
					}
					else
					{
						report(myLogListener, s);
					}
				}
				break;
			case 78:
				if (myAuditListener != null)
				{
					nAuditEvent na = (nAuditEvent) on;
					myAuditListener.report(na);
				}
				break;
			// process a configuration object
			case 53:
				nConfiguration co = (nConfiguration) on;
				// Listeners run in registration order on the queue thread; a listener that throws
				// stops the rest for this event.
				for (int i = 0; i < myConfigListeners.size(); i++)
				{
					((nConfigListener) myConfigListeners.elementAt(i)).go(co.getConfigObjects());
				}
				break;
			default:
				// pass it to the listener
				if (listener != null)
				{
					listener.adminEvent((nEvent) obj);
				}
				break;
			}
		}

		@Override
		public void reachedLWM()
		{
		}

		@Override
		public void reachedHWM()
		{
		}

		@Override
		public void push(nEvent o)
		{
			// Events arriving after close are handed to a closed queue; close clears the listener,
			// so default-case events are not delivered.
			processQ.push(o);
		}

		public void close()
		{
			processQ.close();
			listener = null;
		}
	}

	/**
	 * Send the event onto the server and wait for the return message
	 * 
	 * @param we_event
	 *            event to send
	 * @return response event from the server
	 * @throws nSessionNotConnectedException
	 * @throws nRequestTimedOutException
	 * @throws nSessionPausedException
	 */
	protected nEvent writeEvent(nEvent we_event) throws nSessionNotConnectedException, nRequestTimedOutException, nSessionPausedException
	{
		return myEventProcessor.writeEvent(we_event);
	}

	/**
	 * For internal usage
	 * 
	 * @return
	 */
	public nDurableHelper getDurableHelper()
	{
		return super.getDurableManagerHelper();
	}

	/**
	 * Returns <code>true</code>
	 */
	@Override
	protected boolean isAdminApiSession()
	{
		return true;
	}

	private class ReconnectionHandler implements nReconnectHandler
	{
		@Override
		public void disconnected(nSession session)
		{
		}

		@Override
		public void reconnected(nSession session)
		{
			// Re-subscription runs on its own thread. Its writeEvent calls block waiting for
			// replies, which must not happen on the reconnect callback thread.
			new ReconnectManager();
		}

		@Override
		public boolean tryAgain(nSession session)
		{
			return true;
		}
	}

	private class ReconnectManager extends Thread
	{
		ReconnectManager()
		{
			start();
		}

		@Override
		public void run()
		{
			try
			{
				// Configuration is fetched again only if it was requested before, so config
				// listeners keep getting updates after a reconnect.
				if (hasRequestedConfiguration)
				{
					// Each step has its own try block, so one failed re-subscription does not stop
					// the others.
					getConfiguration();
				}
			}
			catch (Exception e)
			{
			}

			try
			{
				if (myListener != null)
				{
					addConnectionListener(myListener);
				}
			}
			catch (Exception e)
			{
			}

			try
			{
				if (myLogListener != null)
				{
					addLogListener(myLogListener);
				}
			}
			catch (Exception e)
			{
			}

			try
			{
				if (myAuditListener != null)
				{
					// After a reconnect, lastAudit is always false, whatever was passed to the
					// original addAuditListener call.
					addAuditListener(myAuditListener, false);
				}
			}
			catch (Exception e)
			{
			}

		}
	}

	/**
	 * Close this session down cleanly and remove the admin event queue.
	 */
	@Override
	public void close()
	{
		super.close();
		// The admin queue is removed after the base close, so events already queued can still be
		// handled while the connection shuts down.
		delAdminEventListener();
	}

	/**
	 * Close the underlying nConnection object.
	 */
	@Override
	protected void mainClose()
	{
		super.mainClose();
		delAdminEventListener();
	}

	public nDataGroupListener getGroupListener()
	{
		return myDataGroupManager.getGroupListener();
	}

	/**
	 * Retrieve the current Master realm, if one has been found
	 * @return
	 */
	public String getMasterRealm()
	{
		// This cast assumes the connection manager is a ClientConnectionManagerImpl; any other
		// implementation throws ClassCastException.
		return ((ClientConnectionManagerImpl) myConnectionManager).getCurrentMaster();
	}
}
