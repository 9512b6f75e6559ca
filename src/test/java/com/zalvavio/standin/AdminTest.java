package com.zalvavio.standin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zalvavio.nirvana.client.nSessionAttributes;
import com.zalvavio.nirvana.nAdminAPI.nRealmNode;

import java.net.ServerSocket;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Jobs J20-J28: the administration API against the realm stand-in started in-process.
 */
public class AdminTest
{
	private static RealmStandIn sRealm;
	private static String sUrl;

	@BeforeClass
	public static void startRealm() throws Exception
	{
		sUrl = "nsp://localhost:" + freePort();
		sRealm = RealmStandIn.start(sUrl);
	}

	@AfterClass
	public static void stopRealm()
	{
		if (sRealm != null)
		{
			sRealm.stop();
		}
	}

	private static int freePort() throws Exception
	{
		try (ServerSocket s = new ServerSocket(0))
		{
			return s.getLocalPort();
		}
	}

	@Test
	public void j20Browse() throws Exception
	{
		nRealmNode realm = new nRealmNode(new nSessionAttributes(sUrl));
		System.out.println("name " + realm.getName());
		realm.close();
	}
}
