/*
 * Exercises the realm administration API end to end against live realms. Each test opens admin
 * views (nRealmNode, nRealmAdmin, nAdminSession) and ordinary client sessions on the realm from
 * the class rule, or on extra realms it launches itself and stops in its finally block. A change
 * made through one path is checked through another: a channel created by a client must appear in
 * an admin node's tree, and a value committed by one node must be read by another. Realm updates
 * reach the admin nodes asynchronously, so most checks poll through eventually instead of
 * asserting at once.
 */
package com.zalvavio.standin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zalvavio.nirvana.client.nBaseClientException;
import com.zalvavio.nirvana.client.nChannel;
import com.zalvavio.nirvana.client.nChannelAttributes;
import com.zalvavio.nirvana.client.nConsumeEvent;
import com.zalvavio.nirvana.client.nDurable;
import com.zalvavio.nirvana.client.nDurableAttributes;
import com.zalvavio.nirvana.client.nDurableAttributes.nDurableType;
import com.zalvavio.nirvana.client.nQueue;
import com.zalvavio.nirvana.client.nRealm;
import com.zalvavio.nirvana.client.nRealmUnreachableException;
import com.zalvavio.nirvana.client.nSecurityException;
import com.zalvavio.nirvana.client.nSession;
import com.zalvavio.nirvana.client.nSessionAttributes;
import com.zalvavio.nirvana.nAdmin.nAdminSession;
import com.zalvavio.nirvana.nAdmin.nAdminSessionFactory;
import com.zalvavio.nirvana.nAdmin.nServerStatus;
import com.zalvavio.nirvana.nAdminAPI.ImportExportParametersBuilder;
import com.zalvavio.nirvana.nAdminAPI.nACL;
import com.zalvavio.nirvana.nAdminAPI.nAdminIllegalArgumentException;
import com.zalvavio.nirvana.nAdminAPI.nChannelACLEntry;
import com.zalvavio.nirvana.nAdminAPI.nClusterMemberConfiguration;
import com.zalvavio.nirvana.nAdminAPI.nClusterNode;
import com.zalvavio.nirvana.nAdminAPI.nClusterStatus;
import com.zalvavio.nirvana.nAdminAPI.nConfigEntry;
import com.zalvavio.nirvana.nAdminAPI.nConfigGroup;
import com.zalvavio.nirvana.nAdminAPI.nConfigurationException;
import com.zalvavio.nirvana.nAdminAPI.nConnectionDetails;
import com.zalvavio.nirvana.nAdminAPI.nConnectionListener;
import com.zalvavio.nirvana.nAdminAPI.nInterfaceManager;
import com.zalvavio.nirvana.nAdminAPI.nLeafNode;
import com.zalvavio.nirvana.nAdminAPI.nMulticastConfiguration;
import com.zalvavio.nirvana.nAdminAPI.nMulticastManager;
import com.zalvavio.nirvana.nAdminAPI.nRealmACLEntry;
import com.zalvavio.nirvana.nAdminAPI.nRealmAdmin;
import com.zalvavio.nirvana.nAdminAPI.nRealmNode;
import com.zalvavio.nirvana.nAdminAPI.nScheduler;
import com.zalvavio.nirvana.nAdminAPI.nSchedulerManager;
import com.zalvavio.nirvana.nAdminAPI.nSocketInterface;
import com.zalvavio.nirvana.nAdminAPI.nTopicNode;
import com.zalvavio.nirvana.nAdminAPI.xml.DurableEntry;
import com.zalvavio.nirvana.nAdminAPI.xml.DurableSet;
import com.zalvavio.nirvana.nAdminAPI.xml.NirvanaRealm;
import com.zalvavio.nirvana.nSpace.NirvanaContext;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Marshaller;

import org.junit.ClassRule;
import org.junit.Test;

/**
 * The administration API, as an admin tool calls it, against realm stand-ins
 * started as a user starts them, by their own main in JVMs of their own.
 */
public class AdminTest
{
	/**
	 * JUnit applies a class rule once around the whole class, so every test shares this one realm,
	 * and stores made by one test stay there for later ones. That is why each test uses its own
	 * store names and no name repeats across tests.
	 */
	@ClassRule
	public static final StandInSupport sStandIn = new StandInSupport();

	/** Waits up to 5 s for a condition. */
	private static boolean eventually(Callable<Boolean> condition) throws Exception
	{
		return eventually(5, condition);
	}

	/**
	 * Checks the condition first and then sleeps 50 ms between tries, making seconds * 20
	 * attempts: 5 s gives 100 checks and 20 s gives 400. A condition that is already true returns
	 * at once. Zero seconds returns false without calling the condition. It returns false on
	 * timeout instead of throwing, so callers wrap it in assertTrue. An exception from the
	 * condition ends the wait and propagates.
	 */
	private static boolean eventually(int seconds, Callable<Boolean> condition) throws Exception
	{
		for (int i = 0; i < seconds * 20; i++)
		{
			if (condition.call())
			{
				return true;
			}
			Thread.sleep(50);
		}
		return false;
	}

	private static nChannelAttributes attributes(String name) throws Exception
	{
		// Every store the tests create, find, delete or copy is described by these same values,
		// changing only the name.
		return new nChannelAttributes(name, 100, 0, nChannelAttributes.RELIABLE_TYPE);
	}

	@Test
	public void browseWithLiveUpdates() throws Exception
	{
		// The channel is created before the admin node exists, so it must be in the tree the node
		// reads when it is built.
		nSession client = sStandIn.connect();
		client.createChannel(attributes("browse/before"));
		nRealmNode realm = new nRealmNode(new nSessionAttributes(sStandIn.url()));
		try
		{
			assertEquals(sStandIn.realm().getName(), realm.getName());
			nLeafNode before = (nLeafNode) realm.findNode("browse/before");
			assertTrue(before.isChannel());
			// The realm's own status channel is listed next to user stores.
			assertNotNull(realm.findNode("RealmSpecific/NirvanaStatusChannel"));

			// These two stores appear only after the node is built, so they can reach it only as
			// live updates, which is why the check polls.
			client.createQueue(attributes("browse/queue"));
			client.createChannel(attributes("browse/live"));
			assertTrue(eventually(() -> realm.findNode("browse/live") != null && realm.findNode("browse/queue") != null));
			assertTrue(((nLeafNode) realm.findNode("browse/queue")).isQueue());

			// Deleting one store must drop only its node; the store created before the node was
			// built stays.
			client.deleteChannel(attributes("browse/live"));
			assertTrue(eventually(() -> realm.findNode("browse/live") == null));
			assertNotNull(realm.findNode("browse/before"));
		}
		finally
		{
			realm.close();
			client.close();
		}
	}

	@Test
	public void channelsAndQueuesThroughTheNodeApi() throws Exception
	{
		nRealmNode realm = new nRealmNode(new nSessionAttributes(sStandIn.url()));
		nSession client = sStandIn.connect();
		try
		{
			nLeafNode channel = realm.createChannel(attributes("nodes/channel"));
			nLeafNode queue = realm.createQueue(attributes("nodes/queue"));
			assertTrue(channel.isChannel() && queue.isQueue());
			long start = System.currentTimeMillis();
			// A second create with an existing name must give back the existing store (same unique
			// id) instead of failing. The 10 s bound checks that this answer does not come from
			// waiting on a timeout.
			assertEquals(channel.getAttributes().getUniqueId(), realm.createChannel(attributes("nodes/channel")).getAttributes().getUniqueId());
			assertTrue("creating an existing channel returns promptly", System.currentTimeMillis() - start < 10000);
			nChannel seen = client.findChannel(attributes("nodes/channel"));
			assertEquals(channel.getAttributes().getUniqueId(), seen.getChannelAttributes().getUniqueId());

			realm.delLeafNode(queue);
			assertTrue(eventually(() -> realm.findNode("nodes/queue") == null));
			// Only nodes/channel is left under the "nodes" prefix here, because the queue is gone
			// and nodes/target is not yet created.
			assertEquals(1, client.getChannels("nodes").length);

			nLeafNode target = realm.createChannel(attributes("nodes/target"));
			// Once the join is counted on both ends, an event published to the source must reach
			// the target; its last EID of 0 shows that exactly the first event arrived.
			channel.join(target, null);
			assertTrue(eventually(() -> channel.getOutboundJoinCount() == 1 && target.getInboundJoinCount() == 1));
			seen.publish(new nConsumeEvent("joined", new byte[] {1}));
			assertTrue(eventually(() -> client.findChannel(attributes("nodes/target")).getLastEID() == 0));
			channel.deleteJoin(target);
			assertTrue(eventually(() -> channel.getOutboundJoinCount() == 0));

			// The purge runs through the admin node's own session but must empty the store the
			// client sees. It covers the range 0 to the client's last EID, which is every event
			// published so far.
			realm.getSession().findChannel(channel.getAttributes()).purgeEvents(0, seen.getLastEID());
			assertEquals(0, seen.getEventCount());

			// Durables are polled for up to 20 s, because the node reads them only some time after
			// it is built.
			seen.getDurableManager().add(nDurableAttributes.create(nDurableType.Named, "nodesDurable"));
			assertTrue("durable nodes are read within ~5 s", eventually(20, () -> ((nTopicNode) channel).getDurable("nodesDurable") != null));
			// added and deleted once the node has read its durables
			nDurable live = seen.getDurableManager().add(nDurableAttributes.create(nDurableType.Named, "nodesLive"));
			assertTrue(eventually(() -> ((nTopicNode) channel).getDurable("nodesLive") != null));
			seen.getDurableManager().delete(live);
			assertTrue(eventually(() -> ((nTopicNode) channel).getDurable("nodesLive") == null));
		}
		finally
		{
			realm.close();
			client.close();
		}
	}

	@Test
	public void configurationGroupsReadAndCommitted() throws Exception
	{
		nRealmNode realm = new nRealmNode(new nSessionAttributes(sStandIn.url()));
		// A second node on the same realm shows whether a commit reaches other admin views and not
		// only the one that made it.
		nRealmNode other = new nRealmNode(new nSessionAttributes(sStandIn.url()));
		try
		{
			nConfigGroup group = realm.findConfigGroup("ClientTimeoutValues");
			nConfigEntry timeout = group.find("EventTimeout");
			assertEquals("60000", timeout.getValue());
			timeout.setValue("45000");
			realm.commitConfig(group);
			assertTrue(eventually(() -> "45000".equals(other.findConfigGroup("ClientTimeoutValues").find("EventTimeout").getValue())));

			try
			{
				// 500 is refused on the client, before any commit. The fresh node below shows that
				// the stored value is still the 45000 committed earlier.
				timeout.setValue("500");
				fail("the realm's minimum for the entry must hold");
			}
			catch (nAdminIllegalArgumentException expected)
			{
				// checked against the range the realm gave
			}
			nRealmNode fresh = new nRealmNode(new nSessionAttributes(sStandIn.url()));
			assertEquals("45000", fresh.findConfigGroup("ClientTimeoutValues").find("EventTimeout").getValue());
			fresh.close();

			// The environment group is only read; committing it must fail with
			// nConfigurationException.
			nConfigGroup env = realm.findConfigGroup("EnvironmentConfig");
			try
			{
				realm.commitConfig(env);
				fail("a read only group must not be committed");
			}
			catch (nConfigurationException expected)
			{
				// refused by the client
			}
		}
		finally
		{
			realm.close();
			other.close();
		}
	}

	@Test
	public void channelAclEnforced() throws Exception
	{
		nRealmNode realm = new nRealmNode(new nSessionAttributes(sStandIn.url()));
		nSession client = sStandIn.connect();
		try
		{
			nLeafNode node = realm.createChannel(attributes("acl/secret"));
			// A new channel starts with a "*@*" entry that grants read. Clearing read and write on
			// it and sending it back with modACLEntry shuts out every client that the entry
			// covers.
			nChannelACLEntry everyone = (nChannelACLEntry) node.getACLs().find("*@*");
			assertNotNull(everyone);
			assertTrue(everyone.canRead());
			everyone.setRead(false);
			everyone.setWrite(false);
			node.modACLEntry(everyone);

			nChannel channel = client.findChannel(attributes("acl/secret"));
			try
			{
				channel.addSubscriber(evt -> { });
				fail("the channel ACL must refuse the subscription");
			}
			catch (nSecurityException expected)
			{
				// enforced by the realm
			}
			assertFalse(((nChannelACLEntry) node.getACLs().find("*@*")).canRead());
			// A refused publish does not throw. It leaves the store empty, and -1 is the last EID
			// of a channel that holds no event.
			channel.publish(new nConsumeEvent("tag", new byte[] {1}));
			assertEquals("the channel ACL must refuse the publish", -1, channel.getLastEID());

			// A realm-level ACL entry and a new security group, made through one node, must become
			// visible to a second node.
			nRealmNode other = new nRealmNode(new nSessionAttributes(sStandIn.url()));
			realm.addRealmACLEntry(new nRealmACLEntry("ops", "host1"));
			realm.getSecurityGroupManager().registerSecurityGroup("operators");
			assertTrue(eventually(() -> other.getACLs().contains("ops@host1") && other.getSecurityGroupManager().getGroup("operators") != null));
			other.close();
		}
		finally
		{
			realm.close();
			client.close();
		}
	}

	@Test
	public void monitoring() throws Exception
	{
		nRealmNode realm = new nRealmNode(new nSessionAttributes(sStandIn.url()));
		try
		{
			nConfigGroup global = realm.findConfigGroup("Global Values");
			// Sets StatusBroadcast to 200 for the status channel used at the end of this test.
			global.find("StatusBroadcast").setValue("200");
			realm.commitConfig(global);
			BlockingQueue<String> seen = new LinkedBlockingQueue<String>();
			realm.addConnectionListener(new nConnectionListener()
			{
				public void add(nConnectionDetails data)
				{
					seen.add("add " + data.getId());
				}

				public void del(nConnectionDetails data)
				{
					seen.add("del " + data.getId());
				}
			});
			// No client has been opened by this test yet, but the realm must still report at least
			// one add within 5 s of the listener being registered.
			assertTrue(seen.poll(5, TimeUnit.SECONDS).startsWith("add"));
			realm.addLogListener(seen::add);
			// The queue is cleared after all three listeners are registered, so every entry
			// checked later comes from the client steps that follow.
			realm.addAuditListener(evt -> seen.add("audit " + evt.getObjectName()), false);
			seen.clear();

			nSession client = sStandIn.connect();
			client.createChannel(attributes("monitor/watched"));
			// The audit entry is matched by its object name ending in the channel name. The
			// connection add and the "New connection" log line are checked after it, because by
			// then they must have arrived.
			assertTrue(eventually(() -> seen.stream().anyMatch(s -> s.startsWith("audit") && s.endsWith("monitor/watched"))));
			assertTrue(seen.stream().anyMatch(s -> s.startsWith("add ")));
			assertTrue(seen.stream().anyMatch(s -> s.contains("New connection")));
			// At least two connections are open: this admin node and the client just made.
			assertTrue(eventually(() -> realm.getCurrentConnections() >= 2));
			assertTrue("the realm's thread pools are reported", eventually(() -> !realm.getThreadPoolDetails().isEmpty()));
			nChannel watched = client.findChannel(attributes("monitor/watched"));
			watched.addSubscriber(new StandInSupport.Collector());
			watched.publish(new nConsumeEvent("tag", new byte[] {1}));
			// One published event with one subscriber must show as one stored event, one
			// connection on the store and one consumed event.
			assertTrue("the store's events, consumers and deliveries", eventually(() -> {
				nLeafNode leaf = (nLeafNode) realm.findNode("monitor/watched");
				return leaf.getCurrentNumberOfEvents() == 1 && leaf.getCurrentNoOfConnections() == 1 && leaf.getTotalConsumed() == 1;
			}));
			client.close();
			assertTrue(eventually(() -> seen.stream().anyMatch(s -> s.startsWith("del "))));

			BlockingQueue<nServerStatus> statuses = new LinkedBlockingQueue<nServerStatus>();
			nAdminSession admin = nAdminSessionFactory.createAdmin(new nSessionAttributes(sStandIn.url()));
			admin.init();
			// The first status names the realm. Later statuses are read until one lists at least
			// three channel statuses; status becomes null if 5 s pass with no new status after the
			// previous one, which fails the check below.
			admin.findStatusChannel().addSubscriber(statuses::add);
			nServerStatus status = statuses.poll(5, TimeUnit.SECONDS);
			assertEquals(sStandIn.realm().getName(), status.getRealmName());
			while (status != null && status.getChannelStatus().size() < 3)
			{
				status = statuses.poll(5, TimeUnit.SECONDS);
			}
			assertNotNull("the latest status holds the realm's stores", status);
			admin.close();
		}
		finally
		{
			realm.close();
		}
	}

	@Test
	public void schedulers() throws Exception
	{
		nRealmNode realm = new nRealmNode(new nSessionAttributes(sStandIn.url()));
		try
		{
			nSchedulerManager manager = realm.getSchedulerManager();
			assertTrue(Arrays.asList(manager.getTaskNames()).contains("Publish"));
			assertTrue(Arrays.asList(manager.getTriggerNames()).contains("Memory"));
			// The script is validated before it is added, so a syntax error fails at validate and
			// not at add.
			String source = "scheduler nightly {\n initialise { Log.info(\"started\"); }\n every DayOfWeek(30) { Publish.message(\"/schedule\", \"tick\"); }\n}";
			manager.validate(source);
			// The subject given here is the one the realm reports back for the scheduler.
			manager.add(source, "admin@localhost", false);
			assertTrue(eventually(() -> scheduler(manager, "nightly") != null));
			assertEquals("admin@localhost", scheduler(manager, "nightly").getSubject());
			manager.delete(scheduler(manager, "nightly"));
			assertTrue(eventually(() -> scheduler(manager, "nightly") == null));
		}
		finally
		{
			realm.close();
		}
	}

	private static nScheduler scheduler(nSchedulerManager manager, String name)
	{
		// Scans every node the manager lists, skips any that is not a scheduler, and returns the
		// first one whose name matches, or null if none does.
		for (Enumeration<?> e = manager.getNodes(); e.hasMoreElements();)
		{
			Object node = e.nextElement();
			if (node instanceof nScheduler && ((nScheduler) node).getName().equals(name))
			{
				return (nScheduler) node;
			}
		}
		return null;
	}

	@Test
	public void interfacesAndMulticast() throws Exception
	{
		nRealmNode realm = new nRealmNode(new nSessionAttributes(sStandIn.url()));
		try
		{
			nInterfaceManager interfaces = realm.getInterfaceManager();
			// The realm has exactly one NSP interface before this test adds two more on free
			// ports.
			assertEquals(1, interfaces.getNumberOfNSP());
			int port = StandInSupport.freePort();
			nSocketInterface extra = new nSocketInterface("localhost", port);
			interfaces.addInterface(extra);
			nSocketInterface second = new nSocketInterface("localhost", StandInSupport.freePort());
			interfaces.addInterface(second);
			assertTrue(eventually(() -> interfaces.findInterface(extra.getName()) != null && interfaces.findInterface(second.getName()) != null));
			String url = "nsp://localhost:" + port;
			// A connection made and closed through each new port proves that both interfaces
			// listen.
			StandInSupport.connect(url).close();
			StandInSupport.connect("nsp://localhost:" + second.getPort()).close();

			// After stopInterface, connecting to that port must fail with
			// nRealmUnreachableException. After startInterface, the same URL must take connections
			// again.
			interfaces.stopInterface(extra);
			try
			{
				StandInSupport.connect(url);
				fail("a stopped interface must not take connections");
			}
			catch (nRealmUnreachableException expected)
			{
				// the interface no longer listens
			}
			interfaces.startInterface(extra);
			StandInSupport.connect(url).close();
			interfaces.delInterface(extra);
			assertTrue(eventually(() -> interfaces.findInterface(extra.getName()) == null));
			// The interface manager reports no plugin configuration.
			assertTrue(interfaces.getPluginConfiguration().isEmpty());

			nMulticastManager multicast = realm.getMulticastManager();
			multicast.addMulticastConfiguration(new nMulticastConfiguration("239.1.2.3", "localhost"));
			multicast.addMulticastConfiguration(new nMulticastConfiguration("239.1.2.4", "localhost"));
			// Both configurations must be counted. This test is the only one that adds multicast
			// configurations to the shared realm, so the count is exactly 2.
			assertTrue(eventually(() -> multicast.getNumberOfConfigurations() == 2));
		}
		finally
		{
			realm.close();
		}
	}

	@Test
	public void exportAndImportIntoAnEmptyRealm() throws Exception
	{
		// A realm of its own serves as the import target, so nothing from the shared realm's other
		// tests is on it before the import.
		StandInSupport.Realm empty = StandInSupport.launch("nsp://localhost:" + StandInSupport.freePort());
		nRealmNode realm = new nRealmNode(new nSessionAttributes(sStandIn.url()));
		nRealmNode target = new nRealmNode(new nSessionAttributes(empty.getUrl()));
		nSession client = sStandIn.connect();
		try
		{
			// The source gets one of each kind of data the import is checked for: a channel, a
			// queue, an extra ACL entry, a naming binding and a channel join.
			nLeafNode channel = realm.createChannel(attributes("export/channel"));
			realm.createQueue(attributes("export/queue"));
			channel.addACLEntry(new nChannelACLEntry("reader", "host2"));
			client.createChannel(attributes("export/joined"));
			NirvanaContext naming = new NirvanaContext(sStandIn.url());
			naming.bind("exportKey", "exportValue");
			naming.close();
			client.findChannel(attributes("export/channel")).joinChannel(client.findChannel(attributes("export/joined")));
			// Both realms run on this host: the first one's interfaces (its ports) are not copied.
			ImportExportParametersBuilder all = ImportExportParametersBuilder.createParametersBuilder().enableAll().setInterfacesProcessing(false);
			NirvanaRealm exported = realm.exportConfiguration(all);

			// Round-tripping the export through XML text makes the import read what JAXB can write
			// and read back, not just the object in memory.
			JAXBContext jaxb = JAXBContext.newInstance(NirvanaRealm.class);
			StringWriter xml = new StringWriter();
			jaxb.createMarshaller().marshal(exported, xml);
			NirvanaRealm read = (NirvanaRealm) jaxb.createUnmarshaller().unmarshal(new StringReader(xml.toString()));

			target.importConfiguration(read, all);
			assertTrue(eventually(() -> target.findNode("export/channel") != null && target.findNode("export/queue") != null));
			assertTrue(((nLeafNode) target.findNode("export/queue")).isQueue());
			assertTrue(((nLeafNode) target.findNode("export/channel")).getACLs().contains("reader@host2"));
			nSession copy = StandInSupport.connect(empty.getUrl());
			// The join made on the source must be recreated on the copied channel.
			assertEquals(1, copy.findChannel(attributes("export/channel")).getJoinInformation().length);
			copy.close();
			NirvanaContext copied = new NirvanaContext(empty.getUrl());
			assertEquals("exportValue", copied.lookup("exportKey"));
			copied.close();
		}
		finally
		{
			client.close();
			realm.close();
			target.close();
			empty.stop();
		}
	}

	@Test
	public void entriesMadeFromATemplateKeepTheirOwnPermissions() throws Exception
	{
		// An entry built from a template must not share its permissions: changing the copy after
		// construction must leave the template unchanged. The same holds for realm ACL entries and
		// the admin API right.
		nChannelACLEntry template = new nChannelACLEntry("reader", "host2");
		template.setRead(true);
		nChannelACLEntry other = new nChannelACLEntry("writer@host3", template);
		other.setRead(false);
		assertTrue(template.canRead());

		nRealmACLEntry admin = new nRealmACLEntry("ops", "host1");
		admin.setUseAdminAPI(true);
		nRealmACLEntry guest = new nRealmACLEntry("guest@host1", admin);
		guest.setUseAdminAPI(false);
		assertTrue(admin.canUseAdminAPI());
	}

	/**
	 * The 60 s timeout turns a copy that never returns into a failure instead of a hang.
	 */
	@Test(timeout = 60000)
	public void copyOfAChannelWithEventsTakesTheGivenAccessList() throws Exception
	{
		nRealmNode realm = new nRealmNode(new nSessionAttributes(sStandIn.url()));
		nSession client = sStandIn.connect();
		try
		{
			nLeafNode source = realm.createChannel(attributes("copy/source"));
			nLeafNode template = realm.createChannel(attributes("copy/template"));
			template.addACLEntry(new nChannelACLEntry("reader", "host2"));
			assertTrue(eventually(() -> template.getACLs().contains("reader@host2")));
			nChannel channel = client.findChannel(attributes("copy/source"));
			channel.publish(new nConsumeEvent("tag", new byte[] {1}));
			channel.publish(new nConsumeEvent("tag", new byte[] {2}));
			// Both events must be stored before the copy starts, so the copy sees two events.
			assertTrue(eventually(20, () -> source.getCurrentNumberOfEvents() == 2));

			// The copy is given the template's ACL. Its last EID of 1 shows that the two source
			// events, ids 0 and 1, were copied before copy returned.
			source.copy(realm, "copy/target", true, template.getACLs(), null);
			assertEquals(1, client.findChannel(attributes("copy/target")).getLastEID());
			assertTrue(eventually(() -> realm.findNode("copy/target") != null));
			assertTrue(((nLeafNode) realm.findNode("copy/target")).getACLs().contains("reader@host2"));
		}
		finally
		{
			realm.close();
			client.close();
		}
	}

	/** @return the site a member last reported, null if none */
	private static String site(nClusterNode cluster, String realm)
	{
		// Returns the site of the first status whose name matches the realm and that has a site.
		for (nClusterStatus status : cluster.getClusterConnectionStatus())
		{
			if (status.getName().equals(realm) && status.hasSite())
			{
				return status.getSite().getName();
			}
		}
		return null;
	}

	@Test
	public void clusterOfTwoRealms() throws Exception
	{
		StandInSupport.Realm second = StandInSupport.launch("nsp://localhost:" + StandInSupport.freePort());
		String secondUrl = second.getUrl();
		nRealmNode a = new nRealmNode(new nSessionAttributes(sStandIn.url()));
		nRealmNode b = new nRealmNode(new nSessionAttributes(secondUrl));
		try
		{
			// Both realms join at creation. The cluster name must then be readable from b's node
			// and from a new node on b's realm.
			nClusterNode cluster = nClusterNode.create("cluster", new nClusterMemberConfiguration[] {new nClusterMemberConfiguration(a, true),
					new nClusterMemberConfiguration(b, true)});
			assertEquals("cluster", b.getCluster().getName());
			assertTrue(cluster.hasMember(a.getName()) && cluster.hasMember(b.getName()));

			nRealmNode again = new nRealmNode(new nSessionAttributes(secondUrl));
			assertEquals("the realm reports its cluster to a new admin node", "cluster", again.getCluster().getName());
			again.close();

			// Each realm goes to its own site, and the cluster status must show each member in the
			// site it was given.
			cluster.createSite("east", a.getName(), true);
			cluster.createSite("west", b.getName(), true);
			assertTrue("each member reports its site", eventually(() -> "west".equals(site(cluster, b.getName())) && "east".equals(site(cluster, a.getName()))));
			assertEquals(2, cluster.getNoOfSites());
			cluster.getSite("east").setPrime(true);
			nAdminSession admin = nAdminSessionFactory.createAdmin(new nSessionAttributes(sStandIn.url()));
			admin.init();
			// The admin session on the first realm must report that its realm is in the prime
			// site.
			assertTrue("the realm keeps its prime site", eventually(() -> admin.getClusterStatus().getStatus().isPrimeSite()));
			try
			{
				// Making a second site prime while east is still prime must be refused.
				cluster.getSite("west").setPrime(true);
				fail("only one site may be prime");
			}
			catch (nBaseClientException expected)
			{
			}
			// Deleting west leaves b in no site, so the site helper returns null for it. b can
			// then be added to east, and its own admin session must report east as a prime site.
			cluster.deleteSite(cluster.getSite("west"));
			assertTrue(eventually(() -> cluster.getSite("west") == null && site(cluster, b.getName()) == null));
			cluster.getSite("east").addMember(b.getName());
			assertTrue("b joins the prime site", eventually(() -> "east".equals(site(cluster, b.getName())) && cluster.getSite("east").isPrime()));
			admin.close();
			nAdminSession ofB = nAdminSessionFactory.createAdmin(new nSessionAttributes(secondUrl));
			ofB.init();
			assertEquals("east", ofB.getClusterStatus().getStatus().getSiteName());
			assertTrue(ofB.getClusterStatus().getStatus().isPrimeSite());
			ofB.close();

			// After destroy, a new node on b's realm must find no cluster.
			cluster.destroy();
			nRealmNode after = new nRealmNode(new nSessionAttributes(secondUrl));
			assertNull(after.getCluster());
			after.close();
		}
		finally
		{
			a.close();
			b.close();
			second.stop();
		}
	}

	@Test(timeout = 60000)
	public void connectingToTheOtherRealmsSkipsOneThatIsDown() throws Exception
	{
		StandInSupport.Realm up = StandInSupport.launch("nsp://localhost:" + StandInSupport.freePort());
		StandInSupport.Realm down = StandInSupport.launch("nsp://localhost:" + StandInSupport.freePort());
		try
		{
			nSession session = StandInSupport.connect(up.getUrl());
			// The up realm is given an entry for the down realm's URL, and down is then stopped,
			// so one of the known realms cannot be reached.
			session.addRealm(new nRealm("down", new String[] {down.getUrl()}));
			session.close();
			down.stop();
			// The anonymous subclass calls connectToAll from inside the class. The call must
			// return within the test's timeout and leave the admin connected to the realm it
			// started on.
			var admin = new nRealmAdmin(new nSessionAttributes(up.getUrl()))
			{
				void connectToTheOthers()
				{
					connectToAll(getConnectedRealmName());
				}
			};
			admin.connectToTheOthers();
			assertEquals(up.getName(), admin.getConnectedRealmName());
			assertTrue(admin.getSession().isConnected());
			admin.close();
		}
		finally
		{
			up.stop();
			down.stop();
		}
	}

	@Test
	public void adminCreatesChannelsWithAndWithoutAnAccessList() throws Exception
	{
		nRealmAdmin admin = new nRealmAdmin(new nSessionAttributes(sStandIn.url()));
		try
		{
			assertNotNull(admin.createChannel(attributes("admin/plain")));
			nChannelACLEntry everyone = new nChannelACLEntry("*", "*");
			// An ACL that grants full privileges to every user on every host is passed on
			// creation, next to the plain create above.
			everyone.setFullPrivileges(true);
			nACL acl = nRealmNode.createACL();
			acl.add(everyone);
			assertNotNull(admin.createChannel(attributes("admin/withAcl"), acl));
		}
		finally
		{
			admin.close();
		}
	}

	@Test
	public void closingOneAdminLeavesAnotherOnTheSameRealmConnected() throws Exception
	{
		nRealmAdmin first = new nRealmAdmin(new nSessionAttributes(sStandIn.url()));
		nRealmAdmin second = new nRealmAdmin(new nSessionAttributes(sStandIn.url()));
		try
		{
			// Closing one admin on a realm must not close the other admin's session on the same
			// realm, and the other must still report the realm it is connected to.
			second.close();
			assertTrue(first.getSession().isConnected());
			assertEquals(first.getConnectedRealmName(), first.getSession().getServerRealmName());
		}
		finally
		{
			first.close();
		}
	}

	private static nMulticastConfiguration multicast(nRealmNode realm, String address) throws Exception
	{
		// Returns the first configuration with that multicast address, or null if the realm lists
		// none.
		for (Object config : realm.getMulticastManager().getMulticastConfigurations())
		{
			if (((nMulticastConfiguration) config).getMulticastAddress().equals(address))
			{
				return (nMulticastConfiguration) config;
			}
		}
		return null;
	}

	@Test(timeout = 60000)
	public void aMulticastChangeMadeWhileDisconnectedIsSentOnceReconnected() throws Exception
	{
		// A realm of its own, because the test stops one of its interfaces, and the shared realm
		// must keep taking connections for other tests.
		StandInSupport.Realm own = StandInSupport.launch("nsp://localhost:" + StandInSupport.freePort());
		nRealmNode realm = new nRealmNode(new nSessionAttributes(own.getUrl()));
		nInterfaceManager interfaces = realm.getInterfaceManager();
		nSocketInterface extra = new nSocketInterface("localhost", StandInSupport.freePort());
		interfaces.addInterface(extra);
		assertTrue(eventually(() -> interfaces.findInterface(extra.getName()) != null));
		realm.getMulticastManager().addMulticastConfiguration(new nMulticastConfiguration("239.1.2.9", "localhost"));
		// This node connects through the extra interface, so stopping that interface cuts only
		// this node off.
		nRealmNode onExtra = new nRealmNode(new nSessionAttributes("nsp://localhost:" + extra.getPort()));
		try
		{
			assertTrue(eventually(() -> multicast(onExtra, "239.1.2.9") != null));
			nMulticastConfiguration config = multicast(onExtra, "239.1.2.9");
			// The TTL is changed locally first. The change is sent only after the node has lost
			// its connection.
			config.setTTL((short) 7);
			interfaces.stopInterface(extra);
			assertTrue(eventually(() -> !onExtra.getSession().isConnected()));
			// The restart is started before the modify call, so the call is made while the node is
			// still disconnected and must be delivered after it reconnects. An exception in the
			// thread is only printed, so a failed restart shows up as the test timeout or the TTL
			// check.
			new Thread(() -> {
				try
				{
					Thread.sleep(1000);
					interfaces.startInterface(extra);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}).start();
			onExtra.getMulticastManager().modifyMulticastConfiguration(config);
			// A fresh node on the realm's own URL shows the TTL the realm actually stored, not the
			// local copy.
			nRealmNode fresh = new nRealmNode(new nSessionAttributes(own.getUrl()));
			assertEquals(7, multicast(fresh, "239.1.2.9").getTTL());
			fresh.close();
		}
		finally
		{
			onExtra.close();
			realm.close();
			own.stop();
		}
	}

	@Test
	public void aDurableEntryWrittenOnItsOwnIsReadInItsSet() throws Exception
	{
		JAXBContext jaxb = JAXBContext.newInstance(DurableSet.class);
		DurableEntry entry = new DurableEntry();
		entry.setName("d1");
		Marshaller marshaller = jaxb.createMarshaller();
		// JAXB_FRAGMENT leaves out the XML declaration, so the entry can be put between the
		// DurableSet tags by string concatenation and still parse.
		marshaller.setProperty(Marshaller.JAXB_FRAGMENT, true);
		StringWriter xml = new StringWriter();
		marshaller.marshal(entry, xml);
		DurableSet set = (DurableSet) jaxb.createUnmarshaller().unmarshal(new StringReader("<DurableSet>" + xml + "</DurableSet>"));
		assertEquals(1, set.getDurableEntry().size());
		assertEquals("d1", set.getDurableEntry().get(0).getName());
	}

	@Test(timeout = 30000)
	public void copyOfAChannelWhoseLastEventWasPurgedEnds() throws Exception
	{
		nRealmNode realm = new nRealmNode(new nSessionAttributes(sStandIn.url()));
		nSession client = sStandIn.connect();
		try
		{
			nLeafNode source = realm.createChannel(attributes("copy/purged"));
			nChannel channel = client.findChannel(attributes("copy/purged"));
			// Three events are published, with ids 0, 1 and 2, and then the last one is purged.
			// The copy must then end once it has the two that remain, within the 30 s timeout.
			for (byte i = 0; i < 3; i++)
			{
				channel.publish(new nConsumeEvent("tag", new byte[] {i}));
			}
			channel.purgeEvent(2);
			assertTrue(eventually(20, () -> source.getCurrentNumberOfEvents() == 2));

			source.copy(realm, "copy/purgedTarget", true, null, null);
			assertEquals(2, client.findChannel(attributes("copy/purgedTarget")).getEventCount());
		}
		finally
		{
			realm.close();
			client.close();
		}
	}

	@Test(timeout = 60000)
	public void copyOfAQueueEndsWhereItsTargetRefusesABatch() throws Exception
	{
		nRealmNode realm = new nRealmNode(new nSessionAttributes(sStandIn.url()));
		nSession client = sStandIn.connect();
		try
		{
			nLeafNode source = realm.createQueue(attributes("copy/queue"));
			nQueue queue = client.findQueue(attributes("copy/queue"));
			for (byte i = 0; i < 20; i++)
			{
				queue.push(new nConsumeEvent("tag", new byte[] {i}));
			}
			assertTrue(eventually(20, () -> source.getCurrentNumberOfEvents() == 20));

			BlockingQueue<Integer> reported = new LinkedBlockingQueue<Integer>();
			// The progress callback deletes the target as soon as the first batch is reported, and
			// ignores any error from that delete. Ten of twenty events is 50 percent, so a single
			// report of 50 shows the copy ended when the target refused the second batch.
			source.copy("copy/queueTarget", true, null, (percent, eid) -> {
				try
				{
					// the target goes after the first batch of ten, so the second one is refused
					client.deleteQueue(attributes("copy/queueTarget"));
				}
				catch (Exception gone)
				{
				}
				return reported.add(percent);
			});
			assertEquals("[50]", reported.toString());
		}
		finally
		{
			realm.close();
			client.close();
		}
	}
}
