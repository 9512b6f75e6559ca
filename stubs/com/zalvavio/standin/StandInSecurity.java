// Stands in for the realm server (not in this repository): its transports beyond plain sockets (shm, rdma, the SSL key stores of nsps/nhps), its users and its realm ACL.
package com.zalvavio.standin;

import com.zalvavio.foundation.drivers.configuration.fBaseDriverConfig;
import com.zalvavio.foundation.drivers.configuration.fBaseSSLConfig;
import com.zalvavio.foundation.drivers.configuration.fDriverConfig;
import com.zalvavio.foundation.drivers.configuration.fRDMAConfig;
import com.zalvavio.foundation.drivers.configuration.fSharedMemoryConfig;
import com.zalvavio.foundation.drivers.fConnectionDetails;
import com.zalvavio.foundation.drivers.fServerDriver;
import com.zalvavio.foundation.drivers.fServerDriverFactory;
import com.zalvavio.foundation.drivers.handlers.fAcceptHandler;
import com.zalvavio.foundation.security.auth.fFileDirectory;
import com.zalvavio.foundation.security.fAclList;
import com.zalvavio.foundation.security.fDefaultSecureObject;
import com.zalvavio.foundation.security.fSubject;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nEventFactory;
import com.zalvavio.nirvana.base.events.nSecurity;
import com.zalvavio.nirvana.base.events.nServerHandshake;
import com.zalvavio.nirvana.nAdminAPI.nRealmACLEntry;

import java.io.File;
import java.io.IOException;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The realm stand-in's transports and security: listens on shm and rdma URLs, gives the SSL
 * drivers their key and trust stores, holds the realm's users (in the project's user file
 * directory, which the server's SASL login checks) and refuses at the handshake any subject its
 * realm ACL does not allow.
 * <p>
 * System properties read: {@value #sKeyStore}, {@value #sKeyStorePassword}, {@value #sTrustStore},
 * {@value #sTrustStorePassword}, {@value #sCertRequired} for nsps/nhps; Nirvana.auth.enabled
 * (default Y here) and Nirvana.auth.filedirectory.path (the user file, a temporary one if unset).
 */
class StandInSecurity implements StandInExtension
{
	/** Key store file presented by the stand-in's nsps and nhps drivers. */
	static final String sKeyStore = "standin.keyStore";
	/** Password of the key store (and of its private key). */
	static final String sKeyStorePassword = "standin.keyStorePassword";
	/** Trust store file the SSL drivers check client certificates against (default: the key store). */
	static final String sTrustStore = "standin.trustStore";
	/** Password of the trust store. */
	static final String sTrustStorePassword = "standin.trustStorePassword";
	/** "true" if SSL clients must present a certificate. */
	static final String sCertRequired = "standin.certRequired";

	/** Realm permission a subject needs to open a session (nRealmACLEntry "allow access"). */
	static final long sAccess = 1L << nRealmACLEntry.REALM_ALLOW_ACCESS;

	static
	{
		// Read once by the server's authentication classes when they load: set before the first login.
		System.setProperty("Nirvana.auth.enabled", System.getProperty("Nirvana.auth.enabled", "Y"));
		System.setProperty("Nirvana.auth.minreloadtime", System.getProperty("Nirvana.auth.minreloadtime", "0"));
		usersFile();
	}

	/** @return the user file the server's directory reads, a new temporary one if none is named */
	private static File usersFile()
	{
		String path = System.getProperty(fFileDirectory.SYSPROP_REPOPATH);
		if (path == null)
		{
			try
			{
				File file = File.createTempFile("standin-users", ".txt");
				file.deleteOnExit();
				path = file.getAbsolutePath();
				System.setProperty(fFileDirectory.SYSPROP_REPOPATH, path);
			}
			catch (IOException e)
			{
				throw new IllegalStateException("Realm stand-in: can't make a user file", e);
			}
		}
		return new File(path);
	}

	private final RealmStandIn myRealm;
	private final fAclList myAcl = new fAclList();
	private final Set<StandInSession> myRefused = ConcurrentHashMap.newKeySet();

	StandInSecurity(RealmStandIn realm)
	{
		myRealm = realm;
		myAcl.add(new fSubject("*", "*"), fDefaultSecureObject.ACL_ALL_PERMISSIONS);
	}

	/**
	 * @param realm a realm stand-in
	 * @return its security area
	 */
	static StandInSecurity of(RealmStandIn realm)
	{
		for (StandInExtension area : StandInExtensions.of(realm))
		{
			if (area instanceof StandInSecurity)
			{
				return (StandInSecurity) area;
			}
		}
		throw new IllegalStateException("No security area");
	}

	/** @return the realm ACL checked at each handshake; "*@*" with all permissions at first */
	fAclList getRealmAcl()
	{
		return myAcl;
	}

	/**
	 * Makes the server driver of a URL the core doesn't handle itself (shm, rdma).
	 *
	 * @param cd the URL
	 * @param name the driver name
	 * @param handler the realm taking the accepted connections
	 * @return the listening driver
	 * @throws IOException if the URL's scheme isn't served or the driver can't start
	 */
	static fServerDriver listen(fConnectionDetails cd, String name, fAcceptHandler handler) throws IOException
	{
		fDriverConfig config;
		switch (cd.getType())
		{
			case fConnectionDetails.s_shm:
				config = new fSharedMemoryConfig(name, cd.getFile(), 1024000, 20000);
				break;
			case fConnectionDetails.s_rdma:
				config = new fRDMAConfig(name, "rdma", cd.getHost(), cd.getPort());
				break;
			default:
				throw new IOException("The realm stand-in does not listen on " + cd);
		}
		return fServerDriverFactory.getServerDriver(config, handler, null);
	}

	/**
	 * Gives an SSL driver configuration the key and trust stores named by the stand-in's system
	 * properties.
	 *
	 * @param config a driver configuration
	 */
	static void configure(fBaseDriverConfig config)
	{
		if (config instanceof fBaseSSLConfig)
		{
			fBaseSSLConfig ssl = (fBaseSSLConfig) config;
			if (System.getProperty(sKeyStore) != null)
			{
				ssl.setKeyStore(System.getProperty(sKeyStore));
				ssl.setKeyStorePassword(System.getProperty(sKeyStorePassword));
			}
			// Without a trust store of its own, the key store is trusted.
			String trust = System.getProperty(sTrustStore, System.getProperty(sKeyStore));
			if (trust != null)
			{
				ssl.setTrustStore(trust);
				ssl.setTrustStorePassword(System.getProperty(sTrustStorePassword, System.getProperty(sKeyStorePassword)));
			}
			ssl.setCertRequired(Boolean.getBoolean(sCertRequired));
		}
	}

	/**
	 * Refuses the handshake of a subject the realm ACL doesn't allow, and drops the other requests
	 * of a refused session until it disconnects; leaves the rest to the core.
	 */
	@Override
	public boolean handle(StandInSession session, nEvent event) throws Exception
	{
		if (event.getId() != nEventFactory.SERVER_HANDSHAKE)
		{
			return event.getId() != nEventFactory.SERVER_DISCONNECT && myRefused.contains(session);
		}
		nServerHandshake request = (nServerHandshake) event;
		fSubject subject = session.getSubject();
		if (subject == null)
		{
			subject = new fSubject(request.getClientUser(), request.getClientHostName());
		}
		if (myAcl.checkPerms(subject, sAccess))
		{
			myRefused.remove(session);
			return false;
		}
		// The client closes the session itself on this reply.
		myRefused.add(session);
		session.send(new nSecurity(request.getRequestId(), "User " + subject + " is not allowed on realm " + myRealm.getName()));
		return true;
	}

	@Override
	public void closed(StandInSession session)
	{
		myRefused.remove(session);
	}
}
