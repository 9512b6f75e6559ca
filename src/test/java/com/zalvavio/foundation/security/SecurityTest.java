/*
 * Writes a one-user file directory and sets the system properties that switch authentication on
 * before any login runs. login pairs a SASL client login context with a composite server login
 * context over a real loopback socket, with the server half on its own thread, and returns both
 * subjects, or null when the client is refused. The ACL test builds a list with a direct subject
 * and a group that holds a nested group, checks the decisions, and sends the list through the
 * event streams and back. It then changes the group to see the list follow. The last test asks the
 * default authenticator for proxy and server credentials through the standard
 * java.net.Authenticator API.
 */
package com.zalvavio.foundation.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zalvavio.foundation.drivers.fConnectionDetails;
import com.zalvavio.foundation.drivers.fDriver;
import com.zalvavio.foundation.drivers.jdk.URLHandler.fDefaultAuthenticator;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.security.auth.fAuthentication;
import com.zalvavio.foundation.security.auth.fAuthenticationException;
import com.zalvavio.foundation.security.auth.fFileDirectory;
import com.zalvavio.foundation.security.auth.fSAGInternalUserRepositoryAdapter;
import com.zalvavio.foundation.security.sasl.fSaslClientLoginContext;
import com.zalvavio.foundation.security.sasl.fSaslClientLoginModule;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * SASL logins through the project's JAAS client login module and server login context against the
 * file user directory (the plain client login is run by TransportLoginTest), and ACL decisions by
 * subject and by (nested) group, and the proxy authenticator answering the proxy alone.
 */
public class SecurityTest
{
	@BeforeClass
	public static void setUpDirectory() throws IOException
	{
		File users = File.createTempFile("users", ".txt");
		users.deleteOnExit();
		try (OutputStream os = new FileOutputStream(users))
		{
			// The first line starts with # and the second is name:hash, with the hash made by the
			// repository adapter for that name and password.
			String lines = "# test users\nalice:" + fSAGInternalUserRepositoryAdapter.hashedPassword("alice", "s3cret", null) + "\n";
			os.write(lines.getBytes(StandardCharsets.UTF_8));
		}
		// Read when the authentication classes load, i.e. at the first login below.
		System.setProperty("Nirvana.auth.enabled", "Y");
		// Points the file directory at the temporary file.
		System.setProperty(fFileDirectory.SYSPROP_REPOPATH, users.getAbsolutePath());
	}

	/** Runs a client SASL login against a server login over a loopback TCP connection. */
	private static fSubject[] login(String user, String password) throws Exception
	{
		// The switch is read once per JVM; an earlier test class may have loaded it disabled.
		assertTrue("authentication was initialised disabled in this JVM", fAuthentication.authenticationEnabled);
		// The server side runs on its own thread because the client login and the server login
		// both block while they wait for each other's messages.
		ExecutorService exec = Executors.newSingleThreadExecutor();
		try (ServerSocket ss = new ServerSocket(0))
		{
			Future<fSubject> server = exec.submit(new Callable<fSubject>()
			{
				public fSubject call() throws Exception
				{
					try (Socket s = ss.accept())
					{
						// A 20-second socket read timeout keeps a stalled exchange from hanging
						// the test.
						s.setSoTimeout(20000);
						fCompositeServerLoginContext ctx = new fCompositeServerLoginContext();
						// The server login gets no driver, only the accepted socket's streams.
						ctx.login(null, new fEventInputStream(s.getInputStream()), new fEventOutputStream(s.getOutputStream()));
						return ctx.getSubject();
					}
				}
			});
			try (Socket c = new Socket("localhost", ss.getLocalPort()))
			{
				c.setSoTimeout(20000);
				fSaslClientLoginContext ctx = new fSaslClientLoginContext("nsp", user, password);
				fAuthenticationException clientFailure = null;
				try
				{
					// A refused login shows up as fAuthenticationException, which is kept to
					// decide the result.
					ctx.login(new LoopDriver(), new fEventInputStream(c.getInputStream()), new fEventOutputStream(c.getOutputStream()));
				}
				catch (fAuthenticationException e)
				{
					clientFailure = e;
				}
				fSubject serverSubject = null;
				try
				{
					serverSubject = server.get(20, TimeUnit.SECONDS);
				}
				catch (Exception e)
				{
					// A server failure is accepted only when the client was refused as well.
					assertNotNull("server failed but client accepted: " + e, clientFailure);
				}
				// Both subjects on success; null whenever the client was refused, whatever the
				// server did.
				return clientFailure == null ? new fSubject[] { ctx.getSubject(), serverSubject } : null;
			}
		}
		finally
		{
			// shutdownNow interrupts the server task if it is still waiting.
			exec.shutdownNow();
		}
	}

	@Test
	public void saslLoginThroughJaasModule() throws Exception
	{
		Configuration.setConfiguration(new Configuration()
		{
			@Override
			public AppConfigurationEntry[] getAppConfigurationEntry(String name)
			{
				// Every name gets the same entry: the SASL client login module as REQUIRED, with
				// no options.
				return new AppConfigurationEntry[] { new AppConfigurationEntry(fSaslClientLoginModule.class.getName(), AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, Collections.<String, Object> emptyMap()) };
			}
		});
		// The value is only a name; the configuration above returns the same entry for any name.
		System.setProperty(fSaslClientLoginContext.SYSPROP_JAASKEY, "SecurityTest");
		try
		{
			assertNotNull("right password refused", login("alice", "s3cret"));
			// Same user and same directory; only the password differs between the accepted login
			// and the refused one.
			assertNull("wrong password accepted", login("alice", "bad"));
		}
		finally
		{
			// Cleared in finally so that later tests run without it.
			System.clearProperty(fSaslClientLoginContext.SYSPROP_JAASKEY);
		}
	}

	@Test
	public void aclBySubjectAndGroup() throws IOException
	{
		fAclList acl = new fAclList();
		// A direct entry that grants only ACL_ADD, and only for that user on that host.
		acl.add(new fSubject("alice", "hosta"), fDefaultSecureObject.ACL_ADD);
		fAclGroup ops = new fAclGroup("ops");
		fAclGroup oncall = new fAclGroup("oncall");
		ops.add(new fSubject("bob", "hostb"));
		// * stands for any user on hostc; nesting this group in ops passes ACL_LIST on to its
		// members.
		oncall.add(new fSubject("*", "hostc"));
		ops.add(oncall);
		acl.add(ops, fDefaultSecureObject.ACL_LIST);

		assertTrue(acl.checkPerms(new fSubject("alice", "hosta"), fDefaultSecureObject.ACL_ADD));
		assertFalse(acl.checkPerms(new fSubject("alice", "hosta"), fDefaultSecureObject.ACL_REMOVE));
		// Same user on another host is refused, because the host is part of the match.
		assertFalse(acl.checkPerms(new fSubject("alice", "hostz"), fDefaultSecureObject.ACL_ADD));
		assertTrue(acl.checkPerms(new fSubject("bob", "hostb"), fDefaultSecureObject.ACL_LIST));
		assertTrue("nested group with host wildcard", acl.checkPerms(new fSubject("dave", "hostc"), fDefaultSecureObject.ACL_LIST));
		// Group membership gives only the group's permission, not the permission of the direct
		// entry.
		assertFalse(acl.checkPerms(new fSubject("bob", "hostb"), fDefaultSecureObject.ACL_ADD));
		assertFalse(acl.checkPerms(new fSubject("eve", "hostd"), fDefaultSecureObject.ACL_LIST));

		try
		{
			// oncall is already inside ops, so adding ops to it would make a cycle, and it is
			// refused.
			oncall.add(ops);
			fail("cyclic membership accepted");
		}
		catch (IllegalArgumentException expected)
		{
		}

		// The list travels in external form with its group, nested group included.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		fEventOutputStream out = new fEventOutputStream(bytes);
		acl.writeExternal(out);
		out.flush();
		// The copy is read into a fresh list, and its answers must match the original's, nested
		// group and wildcard included.
		fAclList copy = new fAclList();
		copy.readExternal(new fEventInputStream(new ByteArrayInputStream(bytes.toByteArray())));
		assertTrue(copy.checkPerms(new fSubject("dave", "hostc"), fDefaultSecureObject.ACL_LIST));
		assertTrue(copy.checkPerms(new fSubject("alice", "hosta"), fDefaultSecureObject.ACL_ADD));
		assertFalse(copy.checkPerms(new fSubject("eve", "hostd"), fDefaultSecureObject.ACL_LIST));

		// Members are named user@host; the list's answer changes along with the group.
		ops.remove("bob@hostb");
		assertFalse(acl.checkPerms(new fSubject("bob", "hostb"), fDefaultSecureObject.ACL_LIST));
		assertTrue(ops.contains("*@hostc"));
		// Deregistering the group also removes it from this list, and with it the access given
		// through the nested group.
		ops.deregister();
		assertNull("deregistered group still in the list", acl.find("ops"));
		assertFalse(acl.checkPerms(new fSubject("dave", "hostc"), fDefaultSecureObject.ACL_LIST));
	}

	/** A driver standing for the client end of the loopback connection (the streams are passed directly). */
	private static final class LoopDriver extends fDriver
	{
		LoopDriver()
		{
			super(null);
		}

		public InputStream getInputStream()
		{
			// The login is given its streams directly, so these methods are not expected to be
			// called; if they were, the test would fail with this exception.
			throw new UnsupportedOperationException();
		}

		public OutputStream getOutputStream()
		{
			throw new UnsupportedOperationException();
		}

		public void setTimeout(int aTimeout)
		{
		}

		public int getTimeout()
		{
			return 0;
		}

		public String getId()
		{
			return "localhost:0";
		}

		public String getLocalId()
		{
			return getId();
		}

		public int getLocalPort()
		{
			return 0;
		}

		public boolean supportAsyncReading()
		{
			return false;
		}

		public boolean supportAsyncWriting()
		{
			return false;
		}

		public fConnectionDetails getConnectionDetails()
		{
			return new fConnectionDetails(0, "localhost", 0, null);
		}

		public boolean isSecure()
		{
			return false;
		}
	}

	@Test
	public void proxyCredentialsGoOnlyToTheProxy()
	{
		// Username and password are split at the first colon, so the password keeps its own colon:
		// pa:ss.
		Authenticator auth = new fDefaultAuthenticator("user:pa:ss");
		// The arguments are host, address, port, protocol, prompt, scheme, URL and requestor type,
		// as java.net.Authenticator defines them.
		PasswordAuthentication proxy = Authenticator.requestPasswordAuthentication(auth, "proxy", null, 8080, "http", "realm", "basic", null, Authenticator.RequestorType.PROXY);
		assertNotNull(proxy);
		assertEquals("user", proxy.getUserName());
		assertEquals("pa:ss", new String(proxy.getPassword()));
		assertNull("credentials handed to a server that isn't the proxy",
				Authenticator.requestPasswordAuthentication(auth, "example.com", null, 80, "http", "realm", "basic", null, Authenticator.RequestorType.SERVER));
	}
}
