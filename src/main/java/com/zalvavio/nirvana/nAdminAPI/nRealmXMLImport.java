/*
 * Applies an exported realm description, held as a parsed NirvanaRealm tree, to a live realm node.
 * doImport is the entry point. It walks the sections in a fixed order, and each section runs only
 * when its flag in the inherited import parameters is set. Each section goes to a private method
 * that turns XML entries into client or admin objects and applies them through the node or its
 * session. Two pieces of state outlive a single section: the channels held back until their dead
 * event store exists, and one lazily created standard-input reader that serves every SSL and HTTPS
 * password prompt. Security groups are imported before any ACLs, and channels and queues before
 * joins, because the later steps look up what the earlier ones created.
 */
package com.zalvavio.nirvana.nAdminAPI;

import com.zalvavio.foundation.base.fEventDictionary;
import com.zalvavio.foundation.utils.Base64;
import com.zalvavio.nirvana.base.nHeader;
import com.zalvavio.nirvana.client.nAbstractChannel;
import com.zalvavio.nirvana.client.nBaseClientException;
import com.zalvavio.nirvana.client.nChannel;
import com.zalvavio.nirvana.client.nChannelAlreadyExistsException;
import com.zalvavio.nirvana.client.nChannelAttributes;
import com.zalvavio.nirvana.client.nChannelNotFoundException;
import com.zalvavio.nirvana.client.nChannelPublishKeys;
import com.zalvavio.nirvana.client.nConflationAttributes;
import com.zalvavio.nirvana.client.nConsumeEvent;
import com.zalvavio.nirvana.client.nDataGroup;
import com.zalvavio.nirvana.client.nDurableAttributes;
import com.zalvavio.nirvana.client.nEventProperties;
import com.zalvavio.nirvana.client.nIllegalArgumentException;
import com.zalvavio.nirvana.client.nIllegalChannelMode;
import com.zalvavio.nirvana.client.nNameSpaceConflictException;
import com.zalvavio.nirvana.client.nRealm;
import com.zalvavio.nirvana.client.nRealmNotFoundException;
import com.zalvavio.nirvana.client.nRealmUnreachableException;
import com.zalvavio.nirvana.client.nRequestTimedOutException;
import com.zalvavio.nirvana.client.nSecurityException;
import com.zalvavio.nirvana.client.nSessionAttributes;
import com.zalvavio.nirvana.client.nSessionNotConnectedException;
import com.zalvavio.nirvana.client.nSessionPausedException;
import com.zalvavio.nirvana.client.nStoreProperties;
import com.zalvavio.nirvana.client.nSubject;
import com.zalvavio.nirvana.client.nUnexpectedResponseException;
import com.zalvavio.nirvana.nAdminAPI.xml.ChannelACLEntry;
import com.zalvavio.nirvana.nAdminAPI.xml.ChannelAttributesEntry;
import com.zalvavio.nirvana.nAdminAPI.xml.ChannelEntry;
import com.zalvavio.nirvana.nAdminAPI.xml.ChannelGroupACLEntry;
import com.zalvavio.nirvana.nAdminAPI.xml.ChannelJoinEntry;
import com.zalvavio.nirvana.nAdminAPI.xml.ChannelJoinSet;
import com.zalvavio.nirvana.nAdminAPI.xml.ChannelKeyEntry;
import com.zalvavio.nirvana.nAdminAPI.xml.ChannelKeySet;
import com.zalvavio.nirvana.nAdminAPI.xml.ChannelPermissionSet;
import com.zalvavio.nirvana.nAdminAPI.xml.ChannelSet;
import com.zalvavio.nirvana.nAdminAPI.xml.ClusterEntry;
import com.zalvavio.nirvana.nAdminAPI.xml.ClusterMember;
import com.zalvavio.nirvana.nAdminAPI.xml.ClusterSet;
import com.zalvavio.nirvana.nAdminAPI.xml.ClusterSite;
import com.zalvavio.nirvana.nAdminAPI.xml.ConfigGroup;
import com.zalvavio.nirvana.nAdminAPI.xml.ConfigItem;
import com.zalvavio.nirvana.nAdminAPI.xml.ConflationAttributesEntry;
import com.zalvavio.nirvana.nAdminAPI.xml.CustomHeadersConfigEntryType;
import com.zalvavio.nirvana.nAdminAPI.xml.DataGroupAttributesEntry;
import com.zalvavio.nirvana.nAdminAPI.xml.DataGroupEntry;
import com.zalvavio.nirvana.nAdminAPI.xml.DataGroupPublisherEntry;
import com.zalvavio.nirvana.nAdminAPI.xml.DataGroupSet;
import com.zalvavio.nirvana.nAdminAPI.xml.DurableEntry;
import com.zalvavio.nirvana.nAdminAPI.xml.DurableSet;
import com.zalvavio.nirvana.nAdminAPI.xml.Event;
import com.zalvavio.nirvana.nAdminAPI.xml.EventAttrib;
import com.zalvavio.nirvana.nAdminAPI.xml.EventProp;
import com.zalvavio.nirvana.nAdminAPI.xml.EventsSet;
import com.zalvavio.nirvana.nAdminAPI.xml.InterfaceACLEntry;
import com.zalvavio.nirvana.nAdminAPI.xml.InterfacePermissionSet;
import com.zalvavio.nirvana.nAdminAPI.xml.JavascriptConfigEntryType;
import com.zalvavio.nirvana.nAdminAPI.xml.NestedGroupEntry;
import com.zalvavio.nirvana.nAdminAPI.xml.NirvanaFilePluginEntry;
import com.zalvavio.nirvana.nAdminAPI.xml.NirvanaProxyPassThroughPluginEntry;
import com.zalvavio.nirvana.nAdminAPI.xml.NirvanaRESTPluginEntry;
import com.zalvavio.nirvana.nAdminAPI.xml.NirvanaRealm;
import com.zalvavio.nirvana.nAdminAPI.xml.NirvanaServletPluginEntry;
import com.zalvavio.nirvana.nAdminAPI.xml.NirvanaStatusPluginEntry;
import com.zalvavio.nirvana.nAdminAPI.xml.NirvanaXMLPluginEntry;
import com.zalvavio.nirvana.nAdminAPI.xml.ObjectFactory;
import com.zalvavio.nirvana.nAdminAPI.xml.PluginConfigEntryType;
import com.zalvavio.nirvana.nAdminAPI.xml.QueueACLEntry;
import com.zalvavio.nirvana.nAdminAPI.xml.QueueEntry;
import com.zalvavio.nirvana.nAdminAPI.xml.QueueGroupACLEntry;
import com.zalvavio.nirvana.nAdminAPI.xml.QueuePermissionSet;
import com.zalvavio.nirvana.nAdminAPI.xml.QueueSet;
import com.zalvavio.nirvana.nAdminAPI.xml.RealmACLEntry;
import com.zalvavio.nirvana.nAdminAPI.xml.RealmConfiguration;
import com.zalvavio.nirvana.nAdminAPI.xml.RealmEntry;
import com.zalvavio.nirvana.nAdminAPI.xml.RealmGroupACLEntry;
import com.zalvavio.nirvana.nAdminAPI.xml.RealmInterfacePluginEntry;
import com.zalvavio.nirvana.nAdminAPI.xml.RealmInterfaceSet;
import com.zalvavio.nirvana.nAdminAPI.xml.RealmInterfaceSupportedCipher;
import com.zalvavio.nirvana.nAdminAPI.xml.RealmMulticastAdvancedConfigurationEntry;
import com.zalvavio.nirvana.nAdminAPI.xml.RealmMulticastBasicConfigurationEntry;
import com.zalvavio.nirvana.nAdminAPI.xml.RealmMulticastConfigurationEntry;
import com.zalvavio.nirvana.nAdminAPI.xml.RealmMulticastSecurityConfigurationEntry;
import com.zalvavio.nirvana.nAdminAPI.xml.RealmNHPInterfaceEntry;
import com.zalvavio.nirvana.nAdminAPI.xml.RealmNHPSInterfaceEntry;
import com.zalvavio.nirvana.nAdminAPI.xml.RealmNSPInterfaceEntry;
import com.zalvavio.nirvana.nAdminAPI.xml.RealmNSPSInterfaceEntry;
import com.zalvavio.nirvana.nAdminAPI.xml.RealmPermissionSet;
import com.zalvavio.nirvana.nAdminAPI.xml.RealmSHMConfigurationEntry;
import com.zalvavio.nirvana.nAdminAPI.xml.RealmSchedulerSet;
import com.zalvavio.nirvana.nAdminAPI.xml.RealmSecurityGroup;
import com.zalvavio.nirvana.nAdminAPI.xml.RealmSet;
import com.zalvavio.nirvana.nAdminAPI.xml.Scheduler;
import com.zalvavio.nirvana.nAdminAPI.xml.SecurityGroupReferenceEntry;
import com.zalvavio.nirvana.nAdminAPI.xml.SecurityGroupSubjectEntry;
import com.zalvavio.nirvana.nAdminAPI.xml.SiteMember;
import com.zalvavio.nirvana.nAdminAPI.xml.StorePropertiesEntry;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Node, parameters, the channel, queue and datagroup filters, and log are not declared here; they
 * are inherited from nRealmXML and used directly throughout.
 */
final class nRealmXMLImport extends nRealmXML
{
	/**
	 * The parsed import tree. importPreProcessing may rewrite channel and queue types inside it
	 * before any object is built from it.
	 */
	private NirvanaRealm nirvanaRealm;
	/**
	 * Filled by importChannels with channels whose dead event store is not yet on the server but
	 * is declared in the import file. doImport imports them once queues exist.
	 */
	private List<ChannelEntry> channelsWithDeadEventsStore = new ArrayList<ChannelEntry>();
	/**
	 * Created on the first password prompt by getStdInReader, then reused by every later prompt of
	 * this importer.
	 */
	private BufferedReader stdInReader;

	/**
	 * Keeps only the tree. The realm node and the parameters go to the superclass, which exposes
	 * them as node and parameters.
	 */
	nRealmXMLImport(nRealmNode nRealm, ImportExportParametersBuilder importParameters, NirvanaRealm nr)
	{
		super(nRealm, importParameters);
		nirvanaRealm = nr;
	}

	/**
	 * Pre-processing runs before anything touches the server, so a rejected cluster-wide transient
	 * entry aborts the import with no changes made. Sections whose set is absent either log and
	 * skip, or get an empty set from the factory so that their method still runs and logs a count
	 * of zero. Each section is gated only by its own flag, so any subset can be imported, but the
	 * dependencies between sections hold only when the prerequisite sections are also selected.
	 */
	void doImport() throws nBaseClientException, nBaseAdminException, nSchedulerParseException
	{
		importPreProcessing();

		// The factory supplies only empty sets, so importChannels, importQueues,
		// importChannelJoins and importDataGroups never receive null.
		ObjectFactory factory = new ObjectFactory();
		// Groups are registered whenever any ACL kind is requested, because the group ACL paths
		// look the group up by name and skip it, or fail, if it is not registered.
		if (parameters.processRealmAcl() || parameters.processChannelAcls() || parameters.processQueueAcls())
		{
			log("Importing security groups.");
			importSecurityGroups(nirvanaRealm, node);
			log("Imported security groups.");
		}

		if (parameters.processRealmAcl())
		{
			RealmPermissionSet RealmPerms = nirvanaRealm.getRealmPermissionSet();

			if (RealmPerms != null)
			{
				log("Importing Realm ACLs");
				importRealmACL(RealmPerms);
				log("Imported Realm ACLs");
			}
			else
				log("No realm permissins to load");
		}

		if (parameters.processCluster())
		{
			// import cluster configuration
			ClusterSet cs = nirvanaRealm.getClusterSet();
			if (cs != null)
			{
				log("Importing Cluster configuration");
				importClusters(cs);
				log("Imported Cluster configuration");
			}
			else
				log("No cluster configuration to load");
		}

		if (parameters.processRealms())
		{
			// import all realms I'm aware of
			RealmSet rs = nirvanaRealm.getRealmSet();
			if (rs != null)
			{
				log("Importing known realms configuration");
				importRealms(rs, node);
				log("Imported known realms configuration");
			}
			else
				log("No realm configuration to load");
		}

		if (parameters.processRealmCfg())
		{
			// import server configuration settings
			RealmConfiguration rc = nirvanaRealm.getRealmConfiguration();
			if (rc != null)
			{
				log("Importing Realm configuration");
				importRealmConfig(rc);
				log("Imported Realm configuration");
			}
			else
				log("No realm configuration to load");
		}

		if (parameters.processInterfaces())
		{
			// import interface configuration
			RealmInterfaceSet is = nirvanaRealm.getRealmInterfaces();
			if (is != null)
			{
				log("Importing Interface configuration");
				importInterfaces(is, parameters);
				log("Imported Interface configuration");
			}
			else
				log("No Interface configuration to load");
		}

		// JNDI import shares the channel path: with only processJndi set, importChannelEntry lets
		// just the default naming context channel through.
		if (parameters.processChannels() || parameters.processJndi())
		{
			// import channels
			ChannelSet cs = nirvanaRealm.getChannelSet();
			log("Importing topic configuration");
			if (cs == null)
				cs = factory.createChannelSet();
			importChannels(cs);
			log("Imported topic configuration");
		}

		if (parameters.processQueues())
		{
			// import queues
			log("Importing Queue configuration");
			QueueSet qs = nirvanaRealm.getQueueSet();
			if (qs == null)
				qs = factory.createQueueSet();
			importQueues(qs);
			log("Imported Queue configuration");
		}

		// Deferred channels run after importQueues because their dead event store may be a queue
		// declared in the same file, and it exists only once queues have been created. If the
		// queue section is off, such a channel is created without a dead event handler, since
		// createChanAttributes finds nothing on the server.
		if (parameters.processChannels() || parameters.processJndi())
		{
			for (ChannelEntry chan : channelsWithDeadEventsStore)
			{
				importChannelEntry(parameters.processChannels(), parameters.processJndi(), parameters.processChannelAcls(),chan);
			}
			log("Imported " + channelsWithDeadEventsStore.size() + " more topics with dead event store configured");
		}

		// Joins need both ends to exist, so they follow channels, queues and deferred channels.
		// importChannelJoins skips, without logging, any join whose origin or target is not found.
		if (parameters.processJoins())
		{
			// import joins
			ChannelSet cs = nirvanaRealm.getChannelSet();
			log("Importing Join configuration");
			if (cs == null)
				cs = factory.createChannelSet();
			importChannelJoins(cs);
			log("Imported Join configuration");
		}

		if (parameters.processDatagroups())
		{
			// import data groups
			log("Importing DataGroup configuration");
			DataGroupSet ds = nirvanaRealm.getDataGroupSet();
			if (ds == null)
				ds = factory.createDataGroupSet();
			importDataGroups(ds);
			log("Imported DataGroup configuration");
		}

		// A realm without a scheduler manager makes importSchedulers throw, which ends doImport
		// after all earlier sections have been applied.
		if (parameters.processScheduler())
		{
			RealmSchedulerSet is = nirvanaRealm.getRealmSchedulerSet();
			if (is != null)
			{
				log("Importing Scheduler configuration");
				importSchedulers(is);
				log("Imported Scheduler configuration");
			}
			else
				log("No Scheduler configuration to load");
		}
	}

	/**
	 * Checks only the channel and queue entries that their filter accepts, the same test applied
	 * later at creation. Channels are checked only when processChannels is set, so a JNDI-only
	 * import skips this step for the naming channel.
	 */
	private void importPreProcessing() throws nClusteredTransientStoreException
	{
		// go through chan and queue entries - reject or convert cluster-wide transient stores
		if (parameters.processChannels() && nirvanaRealm.getChannelSet() != null)
			for (ChannelEntry ce : nirvanaRealm.getChannelSet().getChannelEntry())
			{
				ChannelAttributesEntry attrs = ce.getChannelAttributesEntry();
				if ((channelfilter == null) || channelfilter.matches(attrs.getName()))
					preProcessEntry(attrs, true);
			}
		if (parameters.processQueues() && nirvanaRealm.getQueueSet() != null)
		{
			for (QueueEntry qe : nirvanaRealm.getQueueSet().getQueueEntry())
			{
				ChannelAttributesEntry attrs = qe.getChannelAttributesEntry();
				if ((queuefilter == null) || queuefilter.matches(attrs.getName()))
					preProcessEntry(attrs, false);
			}
		}
	}

	/**
	 * Changes the XML entry in place, so createChanAttributes later sees the converted type.
	 * Example: a TRANSIENT_TYPE entry marked cluster-wide becomes MIXED_TYPE when auto-conversion
	 * is on; without it the import stops with an exception that names "Channel" or "Queue"
	 * according to the chan flag. Entries of any other type, or transient but not cluster-wide,
	 * pass unchanged.
	 */
	private void preProcessEntry(ChannelAttributesEntry cae, boolean chan) throws nClusteredTransientStoreException
	{
		String cqName = cae.getName();

		if (cae.getType().equals("TRANSIENT_TYPE"))
		{
			if (cae.isClusterWide())
			{
				if (parameters.doAutoConvert())
				{
					log("Realm import > Automatic type conversion to mixed for entry: " + cqName);
					cae.setType("MIXED_TYPE");
				}
				else
				{
					throw new nClusteredTransientStoreException((chan ? "Channel " : "Queue ") + cqName
							+ " cannot be imported, because it is marked as cluster-wide, but is of TRANSIENT type at the same time.");
				}
			}
		}
	}

	/**
	 * Works in two passes. The first creates every group that passes the filter, registers its
	 * publishers and records its nested-group names. The second links nested groups by looking
	 * them up in the map of groups just created. Two passes are needed because a group may nest
	 * one defined later in the file. LinkedHashMap keeps the file's order for both passes.
	 */
	private void importDataGroups(DataGroupSet ds) throws nBaseClientException
	{
		List<DataGroupEntry> groupEntries = ds.getDataGroupEntry();
		Map<String, nDataGroup> dataGroups = new LinkedHashMap<String, nDataGroup>();
		Map<String, List<NestedGroupEntry>> deferredNested = new LinkedHashMap<String, List<NestedGroupEntry>>();

		for (DataGroupEntry dataGroupEntry : groupEntries)
		{
			if (datagroupfilter != null)
			{
				if (!datagroupfilter.matches(dataGroupEntry.getDataGroupAttributesEntry().getName()))
				{
					log("Datagroup " + dataGroupEntry.getDataGroupAttributesEntry().getName() + " ignored as it does not match datagroup filter");
					continue;
				}
			}
			DataGroupAttributesEntry attributes = dataGroupEntry.getDataGroupAttributesEntry();
			nConflationAttributes conflationAttribs = getConflationAttributes(dataGroupEntry.getConflationAttributesEntry());
			// The name, conflation settings (null when the entry has none), multicast flag and
			// priority come from the file; the other two arguments are fixed.
			nDataGroup dataGroup = node.getSession().createDataGroup(attributes.getName(), null, conflationAttribs, 
					attributes.isMulticastenabled(), false, attributes.getPriority());
			List<DataGroupPublisherEntry> publishers = dataGroupEntry.getDataGroupPublisherEntry();
			for (DataGroupPublisherEntry publisher : publishers)
				dataGroup.addPublisher(publisher.getName() + "@" + publisher.getHost());
			dataGroups.put(attributes.getName(), dataGroup);
			List<NestedGroupEntry> nestedGroupEntries = dataGroupEntry.getNestedGroupEntry();
			if (nestedGroupEntries != null && nestedGroupEntries.size() > 0)
				deferredNested.put(attributes.getName(), nestedGroupEntries);
		}

		// Lookup is by name among the groups created in this call only, so a nested name that was
		// filtered out, or is not in the file, yields null from the map.
		for (Map.Entry<String, List<NestedGroupEntry>> nestedGroupEntry : deferredNested.entrySet())
		{
			nDataGroup dataGroup = dataGroups.get(nestedGroupEntry.getKey());
			for (NestedGroupEntry innerGroupEntry : nestedGroupEntry.getValue())
				dataGroup.add(dataGroups.get(innerGroupEntry.getName()));
		}
	}

	/**
	 * A missing conflation entry gives null, which means the data group is created without
	 * conflation. The type "DROP_EVENTS_TYPE" maps to code 0 and every other type string maps to
	 * 1. The interval is copied as given.
	 */
	private nConflationAttributes getConflationAttributes(ConflationAttributesEntry ce) throws nIllegalArgumentException
	{
		if (ce == null)
			return null;
		int ct = ce.getType().equals("DROP_EVENTS_TYPE") ? 0 : 1;
		return new nConflationAttributes(ct, ce.getInterval());
	}

	/**
	 * For each cluster, builds one session attribute and one member configuration per member
	 * RNAME, in file order, and creates the cluster from them. It then creates each site from its
	 * first member and adds the remaining members one by one. A failure in site creation is
	 * wrapped in nBaseAdminException and stops the clusters that follow.
	 */
	private void importClusters(ClusterSet cs) throws nRealmNotFoundException, nUnexpectedResponseException, nSessionPausedException,
			nRealmUnreachableException, nNameSpaceConflictException, nIllegalArgumentException, nSessionNotConnectedException,
			nRequestTimedOutException, nSecurityException, nBaseAdminException
	{
		nSessionAttributes sas[];
		nClusterNode ln;
		nClusterMemberConfiguration nmc[];

		for (ClusterEntry ce : cs.getClusterEntry())
		{
			String clusterName = ce.getName();

			log("Creating cluster " + clusterName);
			List<ClusterMember> members = ce.getClusterMember();
			sas = new nSessionAttributes[members.size()];
			nmc = new nClusterMemberConfiguration[members.size()];
			for (int i = 0; i < members.size(); i++)
			{
				ClusterMember cm = (ClusterMember) members.get(i);
				String name = cm.getName();
				String rname = cm.getRname();

				log("\tAdding member " + name + " at RNAME=" + rname);

				sas[i] = new nSessionAttributes(rname);
				nmc[i] = new nClusterMemberConfiguration(sas[i], true);
			}

			log("Establishing cluster " + clusterName);
			ln = nClusterNode.create(clusterName, nmc);

			for (ClusterSite site : ce.getClusterSite())
			{
				String siteName = site.getName();
				log("Adding new cluster site" + siteName);
				List<SiteMember> members2 = site.getSiteMember();
				// This read sits outside the try block, so a site listed with no members raises
				// IndexOutOfBoundsException rather than the wrapped admin exception.
				SiteMember firstMember = members2.get(0);
				nClusterSite newSite;
				try
				{
					newSite = ln.createSite(siteName, firstMember.getName());
					// Starts at index 1 because member 0 was already passed to createSite.
					for (int i = 1; i < members2.size(); i++)
						newSite.addMember(members2.get(i).getName());
				}
				catch (Exception e)
				{
					throw new nBaseAdminException(e);
				}
			}
			log("Established cluster " + clusterName);
		}
	}

	/**
	 * Each realm entry becomes a realm reference with a single RNAME and an optional mount point,
	 * added to the session's known realms. A failure on one entry is printed and the loop moves
	 * on. An empty RNAME, however, ends the loop with break, so entries after it are not added.
	 */
	private void importRealms(RealmSet realmSet, nRealmNode nRealm)
	{
		List<RealmEntry> realms = realmSet.getRealmEntry();

		for (RealmEntry realm : realms)
		{
			String rname = "", rmount = "";
			try
			{
				rname = realm.getRname();
				rmount = realm.getMountpoint();

				if (rname.equals(""))
				{
					break;
				}
				// Prefixes a missing slash, for example "sales" becomes "/sales". A null or empty
				// mount point is left alone and not set on the reference.
				if ((rmount != null) && !rmount.equals("") && !rmount.startsWith("/"))
					rmount = "/" + rmount;
				String rellist[] =
				{ rname };
				String remoteName = realm.getName();
				nRealm rr = new nRealm(remoteName, rellist); // Create a realm reference with the RNAME from above

				if ((rmount != null) && !rmount.equals(""))
				{
					rr.setMountPoint(rmount);
				}

				nRealm.getSession().addRealm(rr); // Add it to our known realm list
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * A missing group set counts as empty. Registration failures, such as a group that already
	 * exists, are only logged, and the group is then fetched by name anyway. Members are
	 * registered as name@host subjects. Referenced groups are created on demand if absent and then
	 * added as nested members. Every failure is logged and that one item is skipped.
	 */
	private void importSecurityGroups(NirvanaRealm realm, nRealmNode nRealm)
	{
		List<RealmSecurityGroup> rsgs = (realm.getRealmSecurityGroupSet() != null) ? realm.getRealmSecurityGroupSet().getRealmSecurityGroup() : new ArrayList<>();
		nSecurityGroupManager sgm = nRealm.getSecurityGroupManager();
		nSecurityGroup sg;
		for (RealmSecurityGroup rsg : rsgs)
		{
			String groupName = rsg.getRealmSecurityGroupEntry().getGroupname();
			// first, try and add the group
			try
			{
				sgm.registerSecurityGroup(groupName);
			}
			catch (Exception e)
			{
				log("Warning : could not register Security Group - Error : " + e.getMessage());
			}
			sg = sgm.getGroup(groupName);
			// add group members to group
			for (SecurityGroupSubjectEntry member : rsg.getSecurityGroupSubjectEntry())
			{
				try
				{
					sgm.registerGroupMember(sg, new nSubject(member.getName() + "@" + member.getHost()));
				}
				catch (Exception e)
				{
					log("Warning : could not register Security Group Member - Error : " + e.getMessage());
				}
			}
			// add referenced groups to group
			for (SecurityGroupReferenceEntry member : rsg.getSecurityGroupReferenceEntry())
			{
				try
				{
					nSecurityGroup ref = sgm.getGroup(member.getGroupname());
					if (ref == null)
					{
						sgm.registerSecurityGroup(member.getGroupname());
						ref = sgm.getGroup(member.getGroupname());
					}
					sgm.registerGroupMember(sg, ref);
				}
				catch (Exception e)
				{
					log("Warning : could not register Security Group - Error : " + e.getMessage());
				}
			}
		}
	}

	/**
	 * Merges the file's entries into the node's current ACL rather than replacing it. A new entry
	 * is added. A duplicate makes the existing entry be found and overwritten with the file's
	 * flags, then replaced. Entries that raise nAdminIllegalArgumentException are dropped without
	 * a log. The merged list is written back to the node once at the end.
	 */
	private void importRealmACL(RealmPermissionSet realmPermissionSet) throws nBaseAdminException
	{
		nACL existingACLList = node.getACLs();
		for (RealmACLEntry entry : realmPermissionSet.getRealmACLEntry())
		{
			try
			{
				nRealmACLEntry acl = createRealmACLEntry(entry);
				existingACLList.add(acl);
				existingACLList.notifyObservers(acl);
			}
			catch (nDuplicateACLEntryException de)
			{
				// The add failed before changing the list, so the existing entry is located by its
				// name@host key, for example "admin@host1", and updated in place with the file's
				// flags.
				nRealmACLEntry reentry = modifyRealmACLEntry(entry, (nRealmACLEntry) existingACLList.find(entry.getName() + "@" + entry.getHost()));
				existingACLList.replace(reentry);
				existingACLList.notifyObservers(reentry);
			}
			catch (nAdminIllegalArgumentException e)
			{
			}
		}
		for (RealmGroupACLEntry entry : realmPermissionSet.getRealmGroupACLEntry())
		{
			try
			{
				nSecurityGroup grp = node.getSecurityGroupManager().getGroup(entry.getGroupname());
				// A group ACL entry is applied only when the group is registered, has a subject
				// and carries exactly the file's name. Otherwise it is skipped without a log, for
				// example when importSecurityGroups could not register it.
				if (grp != null && grp.getSubject() != null && grp.getName().equals(entry.getGroupname()))
				{
					nRealmACLEntry acl = createRealmGroupACLEntry(entry);
					existingACLList.add(acl);
					existingACLList.notifyObservers(acl);
				}
			}
			catch (nDuplicateACLEntryException de)
			{
				// Group entries are keyed by the bare group name, unlike user entries, which use
				// name@host.
				nRealmACLEntry reentry = modifyRealmACLEntry(entry, (nRealmACLEntry) existingACLList.find(entry.getGroupname()));
				existingACLList.replace(reentry);
				existingACLList.notifyObservers(reentry);
			}
			catch (nAdminIllegalArgumentException e)
			{
			}
		}
		node.setACLs(existingACLList);
	}

	/**
	 * Builds a fresh user entry and fills its flags through the shared modify method, so a new
	 * entry and an overwritten duplicate get identical flags.
	 */
	private nRealmACLEntry createRealmACLEntry(RealmACLEntry entry) throws nAdminIllegalArgumentException
	{
		nRealmACLEntry acl = new nRealmACLEntry(entry.getName(), entry.getHost());
		modifyRealmACLEntry(entry, acl);
		return acl;
	}

	private nRealmACLEntry createRealmGroupACLEntry(RealmGroupACLEntry entry) throws nAdminIllegalArgumentException
	{
		nRealmACLEntry acl = new nRealmACLEntry(new nSecurityGroup(entry.getGroupname()));
		modifyRealmACLEntry(entry, acl);
		return acl;
	}

	/**
	 * Copies the same thirteen permission flags as the group overload below; a flag added to one
	 * must be added to the other, or user and group entries will diverge.
	 */
	private nRealmACLEntry modifyRealmACLEntry(RealmACLEntry entry, nRealmACLEntry acl)
	{
		acl.setAccessTheRealm(entry.isConnectToRealm());
		acl.setConfigureRealm(entry.isChangeRealmConfig());
		acl.setFullPrivileges(entry.isFullControl());
		acl.setList(entry.isListACLEntries());
		acl.setModify(entry.isModifyACLEntries());
		acl.setManageChannels(entry.isAddremoveChannels());
		acl.setManageJoins(entry.isAddremoveJoins());
		acl.setManageRealm(entry.isAddremoveRealms());
		acl.setOverrideConnectionCount(entry.isOverrideConnectionCount());
		acl.setUseAdminAPI(entry.isUseAdminAPI());
		acl.setManageDataGroups(entry.isManageDatagroups());
		acl.setTakeOwnershipOfDataGroup(entry.isOwnDatagroups());
		acl.setPublishToGlobalDataGroup(entry.isPublishDatagroups());
		return acl;
	}

	/**
	 * Group twin of the method above. It must stay in step with it flag for flag.
	 */
	private nRealmACLEntry modifyRealmACLEntry(RealmGroupACLEntry entry, nRealmACLEntry acl)
	{
		acl.setAccessTheRealm(entry.isConnectToRealm());
		acl.setConfigureRealm(entry.isChangeRealmConfig());
		acl.setFullPrivileges(entry.isFullControl());
		acl.setList(entry.isListACLEntries());
		acl.setModify(entry.isModifyACLEntries());
		acl.setManageChannels(entry.isAddremoveChannels());
		acl.setManageJoins(entry.isAddremoveJoins());
		acl.setManageRealm(entry.isAddremoveRealms());
		acl.setOverrideConnectionCount(entry.isOverrideConnectionCount());
		acl.setUseAdminAPI(entry.isUseAdminAPI());
		acl.setManageDataGroups(entry.isManageDatagroups());
		acl.setTakeOwnershipOfDataGroup(entry.isOwnDatagroups());
		acl.setPublishToGlobalDataGroup(entry.isPublishDatagroups());
		return acl;
	}

	/**
	 * Copies only name and host; via-list entries carry no permission flags on this path.
	 */
	private nACLEntry createInterfaceACLEntry(InterfaceACLEntry entry) throws nAdminIllegalArgumentException
	{
		nInterfaceViaEntry acl = new nInterfaceViaEntry(entry.getName(), entry.getHost());

		return acl;
	}

	/**
	 * Updates only groups and items that already exist on the server. Unknown groups and items are
	 * logged and skipped, read-only groups are logged and skipped, and read-only items are skipped
	 * silently. Each writable group is committed once, after all its items, even if none of its
	 * values changed.
	 */
	private void importRealmConfig(RealmConfiguration nc) throws nConfigurationException, nAdminIllegalArgumentException
	{
		List<ConfigGroup> cg = nc.getConfigGroup();
		nConfigGroup existingConfigGroup = null;

		String nCGName = null;
		for (ConfigGroup group : cg)
		{
			nCGName = group.getName();
			if ((existingConfigGroup = node.findConfigGroup(nCGName)) == null)
			{
				log("\tConfiguration group " + nCGName + " does not exist");
				continue;
			}
			if (!existingConfigGroup.isReadOnly())
			{
				List<ConfigItem> items = group.getConfigItem();
				nConfigEntry item;
				for (ConfigItem item1 : items)
				{
					if ((item = existingConfigGroup.find(item1.getName())) == null)
					{
						log("Could not find config item > " + nCGName + "." + item1.getName());
						continue;
					}
					if (!item.isReadOnly())
						item.setValue(item1.getValue());
				}
				node.commitConfig(existingConfigGroup);
			}
			else
				log("\tConfiguration group " + existingConfigGroup.getName() + " is read only and will not be imported");
		}
	}

	/**
	 * Imports each channel at once unless it names a dead event store that is not on the server.
	 * In that case the store is searched for among the file's channels and then its queues. If it
	 * is found, the channel is deferred to channelsWithDeadEventsStore; if not, an exception stops
	 * the rest of the channels, and those already imported stay. Example: channel "/a" with store
	 * "/dlq" missing on the server, and "/dlq" a queue in the file, is deferred until after
	 * importQueues.
	 */
	private void importChannels(ChannelSet cs) throws nBaseAdminException, nBaseClientException
	{
		boolean processChan = parameters.processChannels();
		boolean processJndi = parameters.processJndi();
		boolean processChannelACLs = parameters.processChannelAcls();
		List<ChannelEntry> channels = cs.getChannelEntry();
		// list chans with dead event stores configured, will process those as a second run now
		for (ChannelEntry channel : channels)
		{
			// dead event store check
			String deadEventStoreName = channel.getChannelAttributesEntry().getDeadEventStore();
			if (deadEventStoreName != null)
			{
				if (!channelExists(deadEventStoreName))
				{
					// add, do later
					int size = channelsWithDeadEventsStore.size();
					// The size taken before the search and compared afterwards tells whether the
					// channel search added the entry.
					for (ChannelEntry channelSource : channels)
						if (channelSource.getChannelAttributesEntry().getName().equals(deadEventStoreName))
						{
							channelsWithDeadEventsStore.add(channel);
							break;
						}
					// The queue set is searched only when the channel search found nothing.
					if (size == channelsWithDeadEventsStore.size() && nirvanaRealm.getQueueSet() != null)
						// chan not found in import file either, should be a queue
						for (QueueEntry queueSource : nirvanaRealm.getQueueSet().getQueueEntry())
							if (queueSource.getChannelAttributesEntry().getName().equals(deadEventStoreName))
							{
								channelsWithDeadEventsStore.add(channel);
								break;
							}
					if (size == channelsWithDeadEventsStore.size())
						throw new nBaseAdminException(
								"Channel/Queue specified as dead event source for channel " + channel.getChannelAttributesEntry().getName() + " cannot be found on the server or in the xml file being imported.");
					continue;
				}
			}
			importChannelEntry(processChan, processJndi, processChannelACLs,channel);
		}
		// Counts every entry that was not deferred, including those the filter or the JNDI-only
		// rule later skipped inside importChannelEntry.
		log("Imported " + (channels.size() - channelsWithDeadEventsStore.size()) + " topics");
	}

	/**
	 * Shared per-channel path for both immediate and deferred channels. It applies the filter and
	 * the JNDI-only rule, then builds the attributes, store properties and publish keys. It merges
	 * ACLs into the existing channel's list or into a new one, creates the channel if it is
	 * absent, or otherwise writes back the ACLs. It then publishes stored events for JNDI and adds
	 * durables.
	 */
	private void importChannelEntry(boolean processChan, boolean processJndi, boolean processChannelACLs,ChannelEntry entry) throws nBaseAdminException, nBaseClientException
	{
		nACL acl2 = null;
		nLeafNode ln = null;

		if (entry.getChannelAttributesEntry() == null)
		{
			return;
		}
		if (channelfilter != null)
		{
			if (!channelfilter.matches(entry.getChannelAttributesEntry().getName()))
			{
				log("Channel " + entry.getChannelAttributesEntry().getName() + " ignored as it does not match filter");
				return;
			}
		}
		// With JNDI requested but channels not, only "/naming/defaultContext" continues; every
		// other channel returns before anything is built.
		if (!processChan && processJndi && !entry.getChannelAttributesEntry().getName().equals("/naming/defaultContext"))
			return;
		nChannelAttributes attr = createChanAttributes(entry.getChannelAttributesEntry());
		createStoreProperties(attr, entry.getStorePropertiesEntry());
		nChannelPublishKeys[] pubkeys = createChannelPublishKeys(entry);
		if (pubkeys != null)
			attr.setPublishKeys(pubkeys);
		// When ACLs are not processed, ln stays null, so an existing channel falls into the create
		// branch below and is reported as already existing.
		if (processChannelACLs)
		{
			ln = (nLeafNode) node.findNode(attr.getName(), false);
			if (ln != null)
				acl2 = ln.getACLs();
			else
				acl2 = nLeafNode.createACL();
			ChannelPermissionSet cps = entry.getChannelPermissionSet();
			if (cps != null)
			{
				for (ChannelACLEntry entry2 : cps.getChannelACLEntry())
				{
					nChannelACLEntry acl = createChannelACLEntry(entry2);
					try
					{
						acl2.add(acl);
						acl2.notifyObservers(acl);
					}
					catch (nDuplicateACLEntryException de)
					{
						// A duplicate is replaced with the file's version, so the imported flags
						// win over the server's.
						acl2.replace(acl);
						acl2.notifyObservers(acl);
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
				for (ChannelGroupACLEntry entry2 : cps.getChannelGroupACLEntry())
				{
					// Unlike the user entries above, group entries are added or replaced without
					// notifyObservers.
					nChannelACLEntry acl = createChannelGroupACLEntry(entry2);
					try
					{
						acl2.add(acl);
					}
					catch (nDuplicateACLEntryException de)
					{
						acl2.replace(acl);
					}
					catch (Exception e)
					{
						e.printStackTrace();

					}
				}
			}
		}
		if (ln == null)
		{
			try
			{
				// The EID from the file is passed on creation. The ACL variant is used only when
				// ACLs were built; otherwise the channel takes the server's default ACL handling.
				if (processChannelACLs && (acl2 != null) && (processChan || processJndi))
					node.createChannel(attr, entry.getChannelAttributesEntry().getEID().longValue(), acl2);
				else if (processChan || processJndi)
					node.createChannel(attr, entry.getChannelAttributesEntry().getEID().longValue());
			}
			catch (nChannelAlreadyExistsException e)
			{
				log("Channel " + attr.getFullName() + " not imported as it already exists");
			}
		}
		else if (processChannelACLs)
			ln.setACLs(acl2);
		// Stored events are published whenever JNDI is processed, even if the channel already
		// existed. A missing channel is printed and skipped.
		if (processJndi)
		{
			try
			{
				importChannelEvents(node.getSession().findChannel(attr), entry.getEventsSet());
			}
			catch (nChannelNotFoundException e)
			{
				e.printStackTrace();
			}
		}
		// Durable failures are only logged, so one bad durable set does not stop the channel
		// import.
		if (parameters.processDurables())
		{
			DurableSet ds = entry.getDurableSet();
			if (ds != null)
				try
				{
					importDurables(ds, node.getSession().findChannel(attr));
				}
				catch (Exception e)
				{
					log("The following error occurred while trying to import durables : " + e.getMessage());
				}
		}
	}

	/**
	 * Returns true only when the session finds a channel or queue of that name.
	 * nIllegalChannelMode means the name exists but as a queue, so findQueue is tried. Not-found
	 * outcomes give false silently; any other exception is logged and also gives false, so the
	 * caller treats it as missing and looks in the file.
	 */
	private boolean channelExists(String deadEventStoreChanName)
	{
		nAbstractChannel cq;
		try
		{
			// see if there's already a chan on the Nirvana server
			cq = node.getSession().findChannel(new nChannelAttributes(deadEventStoreChanName));
			if (cq == null)
				return false;
			else
				return true;
		}
		catch (nIllegalChannelMode icm)
		{
			// this means it's there, but a queue
			// next try and find a queue by that name
			try
			{
				// see if there's already a queue on the Nirvana server
				cq = node.getSession().findQueue(new nChannelAttributes(deadEventStoreChanName));
				if (cq == null)
					return false;
				else
					return true;
			}
			catch (nChannelNotFoundException e)
			{
				// not on the server either
				return false;
			}
			catch (Exception e)
			{
				log("Error while checking for queue existence " + e.getMessage());
				return false;
			}
		}
		catch (nChannelNotFoundException e)
		{
			return false;
		}
		catch (Exception e)
		{
			log("Error while checking for channel existence " + e.getMessage());
			return false;
		}
	}

	/**
	 * Chooses the durable type from the file's flags in a fixed precedence: shared and queued
	 * gives SharedQueued, shared alone gives Shared, otherwise priority gives Priority, then
	 * serial gives Serial, else Named. Shared outranks the priority and serial flags. Example:
	 * shared false, priority false, serial true gives Serial. Exceptions propagate to
	 * importChannelEntry, which logs them.
	 */
	private void importDurables(DurableSet ds, nChannel chan) throws Exception
	{
		for (DurableEntry durable : ds.getDurableEntry())
		{
			nDurableAttributes.nDurableType type;

			if (durable.isShared())
			{
				if (durable.isQueued())
					type = nDurableAttributes.nDurableType.SharedQueued;
				else
					type = nDurableAttributes.nDurableType.Shared;
			}
			else
			{
				if (durable.isPriorityEnabled())
					type = nDurableAttributes.nDurableType.Priority;
				else
				{
					if (durable.isSerial())
						type = nDurableAttributes.nDurableType.Serial;
					else
						type = nDurableAttributes.nDurableType.Named;
				}
			}
			nDurableAttributes da = nDurableAttributes.create(type, durable.getName());
			da.setPersistent(durable.isPersistent());
			da.setClustered(durable.isClusterWide());
			// The durable resumes from the EID recorded in the file, not from the channel's
			// current position.
			da.setStartEID(durable.getEID());
			if (durable.getSelector() != null)
				da.setSelector(durable.getSelector());
			chan.getDurableManager().add(da);
		}
	}

	/**
	 * Does nothing when the channel or event set is null. For each event it builds the payload,
	 * typed properties and header attributes, then publishes. A property or attribute failure
	 * throws nBaseClientException with the original message and stops the remaining events.
	 * Publish failures are only logged, so later events still go out.
	 */
	private void importChannelEvents(nChannel chan, EventsSet eventsSet) throws nBaseClientException
	{
		if ((chan == null) || (eventsSet == null))
			return;
		for (Event event : eventsSet.getEvent())
		{
			byte[] rawData = event.getEventData();
			// An empty array counts the same as a null one, so either falls back to the alias
			// property.
			if (rawData == null || rawData.length == 0) // if raw data is not available - derive it from the "alias" property
				rawData = deriveEventData(event);
			nConsumeEvent previousEvent = new nConsumeEvent(event.getTag(), rawData);
			// properties
			try
			{
				nEventProperties props = new nEventProperties();
				for (EventProp evProp : event.getEventPropSet().getEventProp())
					addEventProperty(props, evProp.getName(), evProp.getValue(), evProp.getType());
				// Properties are attached only when at least one was added, leaving events without
				// properties untouched.
				if (props.getSize() > 0)
					previousEvent.setProperties(props);
			}
			catch (Exception ex)
			{
				log("\nEx while importing event's props: " + ex.toString());
				throw new nBaseClientException(ex.getMessage());
			}
			// attributes
			try
			{
				fEventDictionary tmpDict = new fEventDictionary();
				// A missing attribute set counts as empty, so no header is attached.
				for (EventAttrib evAttr : event.getEventAttribSet() == null ? new java.util.ArrayList<EventAttrib>() : event.getEventAttribSet().getEventAttrib())
				{
					Object obj = paramToObject(evAttr.getValue(), evAttr.getType());
					tmpDict.put(evAttr.getName(), obj);
				}
				if (tmpDict.getSize() > 0)
				{
					nHeader header = new nHeader();
					header.convertFromDictionary(tmpDict);
					previousEvent.setHeader(header);
				}
			}
			catch (Exception ex)
			{
				log("\nEx while importing event's attributes: " + ex.toString());
				throw new nBaseClientException(ex.getMessage());
			}

			publishEvent(chan, previousEvent);
		}
	}

	/**
	 * Uses the bytes of the first "alias" property in the platform default charset. An event
	 * without one gets a zero-length payload.
	 */
	private byte[] deriveEventData(Event event)
	{
		String aliasValue = getPropertyValue(event, "alias");
		return aliasValue.getBytes();
	}

	/**
	 * The first property with a matching name wins; the empty string means no match.
	 */
	private String getPropertyValue(Event event, String propName)
	{
		for (EventProp evProp : event.getEventPropSet().getEventProp())
		{
			if (evProp.getName().equals(propName))
				return evProp.getValue();
		}
		return "";
	}

	private void publishEvent(nChannel chan, nConsumeEvent previousEvent)
	{
		try
		{
			chan.publish(previousEvent);
		}
		catch (nSessionNotConnectedException e)
		{
			log("Cannot publish event! Session is disconnected: " + e.getMessage());
		}
		catch (nBaseClientException e)
		{
			log("Exception when publishing event: " + e.getMessage());
		}
	}

	/**
	 * Matches the type string against simple wrapper class names such as "Integer" or "Boolean".
	 * Example: ("count", "42", "Integer") stores Integer 42. An unrecognised type stores the raw
	 * String. "Character" keeps only the first char, so an empty value throws. Parse failures
	 * throw NumberFormatException, which importChannelEvents turns into nBaseClientException.
	 */
	private void addEventProperty(nEventProperties props, String propName, String propValue, String propClass)
	{
		if (Boolean.class.getSimpleName().equals(propClass))
			props.put(propName, Boolean.parseBoolean(propValue));
		else if (Byte.class.getSimpleName().equals(propClass))
			props.put(propName, Byte.parseByte(propValue));
		else if (Short.class.getSimpleName().equals(propClass))
			props.put(propName, Short.parseShort(propValue));
		else if (Integer.class.getSimpleName().equals(propClass))
			props.put(propName, Integer.parseInt(propValue));
		else if (Long.class.getSimpleName().equals(propClass))
			props.put(propName, Long.parseLong(propValue));
		else if (Float.class.getSimpleName().equals(propClass))
			props.put(propName, Float.parseFloat(propValue));
		else if (Double.class.getSimpleName().equals(propClass))
			props.put(propName, Double.parseDouble(propValue));
		else if (Character.class.getSimpleName().equals(propClass))
			props.put(propName, propValue.charAt(0));
		else
			props.put(propName, propValue);
	}

	/**
	 * Same mapping as addEventProperty, except that an unrecognised type becomes the value's bytes
	 * in the platform default charset, not a String. Header attributes and event properties
	 * therefore differ for untyped values.
	 */
	private Object paramToObject(String paramValue, String paramClass)
	{
		if (Boolean.class.getSimpleName().equals(paramClass))
			return Boolean.parseBoolean(paramValue);
		if (Byte.class.getSimpleName().equals(paramClass))
			return Byte.parseByte(paramValue);
		if (Short.class.getSimpleName().equals(paramClass))
			return Short.parseShort(paramValue);
		if (Integer.class.getSimpleName().equals(paramClass))
			return Integer.parseInt(paramValue);
		if (Long.class.getSimpleName().equals(paramClass))
			return Long.parseLong(paramValue);
		if (Float.class.getSimpleName().equals(paramClass))
			return Float.parseFloat(paramValue);
		if (Double.class.getSimpleName().equals(paramClass))
			return Double.parseDouble(paramValue);
		if (Character.class.getSimpleName().equals(paramClass))
			return paramValue.charAt(0);
		return paramValue.getBytes();
	}

	/**
	 * Goes through every channel in the file without applying the channel filter. Attributes are
	 * built only to get the origin's name, though building them also resolves the dead event
	 * store. A null archival flag and a false one both give a normal join with hop count, filter
	 * and purge setting; true gives an archive join with only the filter.
	 */
	private void importChannelJoins(ChannelSet cs) throws nIllegalArgumentException, nAdminIllegalArgumentException
	{
		for (ChannelEntry entry : cs.getChannelEntry())
		{
			nChannelAttributes attr = createChanAttributes(entry.getChannelAttributesEntry());
			createStoreProperties(attr, entry.getStorePropertiesEntry());
			if (parameters.processJoins())
			{
				ChannelJoinSet joins = entry.getChannelJoinSet();
				if (joins == null)
					continue;
				nLeafNode myOrigin = (nLeafNode) node.findNode(attr.getName(), false);
				for (ChannelJoinEntry join : joins.getChannelJoinEntry())
				{
					if (myOrigin == null)
						continue;
					nLeafNode myTarget = (nLeafNode) node.findNode(join.getTo());
					if (myTarget == null)
						continue;
					try
					{
						if ((join.isArchival() == null) || join.isArchival())
						{
							if (join.isArchival() == null) // normal join
								myOrigin.join(myTarget, true, join.getHopcount(), join.getFilter(), join.isAllowPurge());
							else
								// archive join
								myOrigin.archiveJoin(myTarget, join.getFilter());
						}
						else
							// join
							myOrigin.join(myTarget, true, join.getHopcount(), join.getFilter(), join.isAllowPurge());
					}
					catch (Exception e)
					{
						// The phrase must appear after position 0 of the message. In that case the
						// old join is deleted and recreated with the file's settings. The retry
						// always makes a normal join, even for an archive join.
						if ((e.getMessage() != null) && (e.getMessage().indexOf("is already joined") > 0))
						{
							try
							{
								myOrigin.deleteJoin(myTarget);
								myOrigin.join(myTarget, true, join.getHopcount(), join.getFilter(), join.isAllowPurge());
							}
							catch (Exception e2)
							{
								log("join error for [" + myOrigin.getAbsolutePath() + "]  >  [" + myTarget.getAbsolutePath() + "]");
								e.printStackTrace();
							}
						}
						else
						{
							log("join error for [" + myOrigin.getAbsolutePath() + "]  >  [" + myTarget.getAbsolutePath() + "]");
							e.printStackTrace();
						}
					}

				}
			}
		}
	}

	/**
	 * Copies name, TTL, capacity, cluster flag and engine flags, then maps each type name to the
	 * numeric code expected by setType; an unknown name throws nIllegalArgumentException. The dead
	 * event store is looked up on the server only. If it is not found, or lookup fails, the error
	 * is printed and the attributes are returned without a handler. importChannels defers channels
	 * to avoid that.
	 */
	private nChannelAttributes createChanAttributes(ChannelAttributesEntry attrsXML) throws nIllegalArgumentException
	{
		nChannelAttributes attr = new nChannelAttributes();
		attr.setName(attrsXML.getName());
		attr.setTTL(attrsXML.getTTL());
		attr.setMaxEvents(attrsXML.getCapacity());
		attr.setClusterWide(attrsXML.isClusterWide());
		attr.useJMSEngine(attrsXML.isJmsEngine());
		attr.useMergeEngine(attrsXML.isMergeEngine());
		if (attrsXML.getType().equals("SIMPLE_TYPE"))
			attr.setType(4);
		else if (attrsXML.getType().equals("TRANSIENT_TYPE"))
			attr.setType(5);
		else if (attrsXML.getType().equals("RELIABLE_TYPE"))
			attr.setType(1);
		else if (attrsXML.getType().equals("PERSISTENT_TYPE"))
			attr.setType(2);
		else if (attrsXML.getType().equals("OFF_HEAP_TYPE"))
			attr.setType(7);
		else if (attrsXML.getType().equals("PAGED_TYPE"))
			attr.setType(8);
		else if (attrsXML.getType().equals("MIXED_TYPE"))
			attr.setType(3);
		else
			throw new nIllegalArgumentException("Unknown channel type: " + attrsXML.getType());

		String deadEventStore = attrsXML.getDeadEventStore();
		if (deadEventStore != null)
		{
			nAbstractChannel deadChannel = null;
			try
			{
				// Channel lookup comes first. nIllegalChannelMode signals the name is a queue, and
				// not-found means there is no channel of that name, so both fall back to
				// findQueue.
				try
				{
					// try and find a channel by that name
					nChannelAttributes cattributes = new nChannelAttributes();
					cattributes.setName(deadEventStore);
					deadChannel = node.getSession().findChannel(cattributes);
				}
				catch (nIllegalChannelMode icm)
				{
					// this means it's a queue, not a channel
					// next try and find a queue by that name
					nChannelAttributes cattributes = new nChannelAttributes();
					cattributes.setName(deadEventStore);
					deadChannel = node.getSession().findQueue(cattributes);
				}
				catch (nChannelNotFoundException e)
				{
					// no channel by that name, next try and find a queue by that name
					nChannelAttributes cattributes = new nChannelAttributes();
					cattributes.setName(deadEventStore);
					deadChannel = node.getSession().findQueue(cattributes);
				}
				if (deadChannel != null)
				{
					// chan & queue
					attr.setDeadEventHandler((nAbstractChannel) deadChannel);
				}
			}
			catch (Exception e)
			{
				System.out.println(e);
			}
		}

		return attr;
	}

	/**
	 * A null entry leaves the attributes unchanged. A fresh attribute object's properties serve as
	 * the default baseline. Honour-capacity is set only when it differs from that default.
	 * Multicast is set only when the file enables it and the default does not. Every other
	 * property is set whenever the file supplies it.
	 */
	private void createStoreProperties(nChannelAttributes attr, StorePropertiesEntry sp) throws nIllegalArgumentException
	{
		if (sp != null)
		{
			nStoreProperties props = (new nChannelAttributes()).getProperties();
			if (sp.isHonorCapacityWhenFull() != null)
			{
				if (props.getHonorCapacityWhenFull() != sp.isHonorCapacityWhenFull().booleanValue())
					attr.getProperties().setHonorCapacityWhenFull(sp.isHonorCapacityWhenFull());
			}
			if (sp.isEnableMulticast() && (props.enableMulticast() != sp.isEnableMulticast()))
			{
				attr.getProperties().enableMulticast(sp.isEnableMulticast());
			}
			if (sp.isSyncOnEachWrite() != null)
				attr.getProperties().setSyncOnEachWrite(sp.isSyncOnEachWrite());
			if (sp.getSyncBatchTime() != null)
				attr.getProperties().setSyncBatchTime(sp.getSyncBatchTime());
			if (sp.getSyncMaxBatchSize() != null)
				attr.getProperties().setSyncMaxBatchSize(sp.getSyncMaxBatchSize());
			if (sp.getClientMergeEngineClassname() != null)
				attr.getProperties().setClientMergeEngineClassname(sp.getClientMergeEngineClassname());
			if (sp.getFanoutArchiveTarget() != null)
				attr.getProperties().setFanoutArchiveTarget(sp.getFanoutArchiveTarget());
			if (sp.isCacheOnReload() != null)
				attr.getProperties().setCacheOnReload(sp.isCacheOnReload());
			if (sp.isEnableCaching() != null)
				attr.getProperties().setEnableCaching(sp.isEnableCaching());
			if (sp.isEnableReadBuffering() != null)
				attr.getProperties().setEnableReadBuffering(sp.isEnableReadBuffering());
			if (sp.getReadBufferSize() != null)
				attr.getProperties().setReadBufferSize(sp.getReadBufferSize());
			if (sp.isPerformAutomaticMaintenance() != null)
				attr.getProperties().setPerformAutomaticMaintenance(sp.isPerformAutomaticMaintenance());
			if (sp.getPriority() != null)
				attr.getProperties().setPriority(sp.getPriority());
			if (sp.getMultiFileEventsPerSpindle() != null)
				attr.getProperties().setMultiFileEventsPerSpindle(sp.getMultiFileEventsPerSpindle());
			if (sp.getStampDictionary() != null)
				attr.getProperties().setStampDictionary(sp.getStampDictionary());
		}
	}

	/**
	 * Returns null when channels are not processed, or when the entry has no key set or an empty
	 * one; the caller then leaves publish keys unset. Otherwise it returns one key per entry, in
	 * file order, built from name and depth.
	 */
	private nChannelPublishKeys[] createChannelPublishKeys(ChannelEntry cae) throws nIllegalArgumentException
	{
		if (!parameters.processChannels())
			return null;
		nChannelPublishKeys keys[] = null;
		ChannelKeySet cSet = cae.getChannelKeySet();
		if (cSet == null)
			return null;
		List<ChannelKeyEntry> pubKeys = cSet.getChannelKeyEntry();
		if ((pubKeys != null) && (pubKeys.size() > 0))
		{
			keys = new nChannelPublishKeys[pubKeys.size()];
			for (int idx = 0; idx < pubKeys.size(); idx++)
			{
				ChannelKeyEntry cke = (ChannelKeyEntry) pubKeys.get(idx);
				keys[idx] = new nChannelPublishKeys(cke.getKeyName(), cke.getKeyDepth());
			}
		}
		return keys;
	}

	/**
	 * Maps channel XML flags onto the shared ACL type: subscribe becomes read and publish becomes
	 * write.
	 */
	private nChannelACLEntry createChannelACLEntry(ChannelACLEntry entry) throws nAdminIllegalArgumentException
	{
		nChannelACLEntry acl = new nChannelACLEntry(entry.getName(), entry.getHost());
		acl.setFullPrivileges(entry.isFullControl());
		acl.setGetLastEID(entry.isGetLastEID());
		acl.setList(entry.isListACLEntries());
		acl.setModify(entry.isModifyACLEntries());
		acl.setPurge(entry.isPurgeEvents());
		acl.setRead(entry.isSubscribe());
		acl.setUseNamedSubscription(entry.isUseNamedSubcription());
		acl.setWrite(entry.isPublish());
		return acl;
	}

	/**
	 * Group twin of createChannelACLEntry, keyed by a new security group of the given name instead
	 * of name and host.
	 */
	private nChannelACLEntry createChannelGroupACLEntry(ChannelGroupACLEntry entry) throws nAdminIllegalArgumentException
	{
		nChannelACLEntry acl = new nChannelACLEntry(new nSecurityGroup(entry.getGroupname()));
		acl.setFullPrivileges(entry.isFullControl());
		acl.setGetLastEID(entry.isGetLastEID());
		acl.setList(entry.isListACLEntries());
		acl.setModify(entry.isModifyACLEntries());
		acl.setPurge(entry.isPurgeEvents());
		acl.setRead(entry.isSubscribe());
		acl.setUseNamedSubscription(entry.isUseNamedSubcription());
		acl.setWrite(entry.isPublish());
		return acl;
	}

	/**
	 * Queue flags map differently from channel flags: peek becomes read, push becomes write, and
	 * pop and purge map to themselves.
	 */
	private nChannelACLEntry createQueueACLEntry(QueueACLEntry entry) throws nAdminIllegalArgumentException
	{
		nChannelACLEntry acl = new nChannelACLEntry(entry.getName(), entry.getHost());
		acl.setFullPrivileges(entry.isFullControl());
		acl.setList(entry.isListACLEntries());
		acl.setModify(entry.isModifyACLEntries());
		acl.setPop(entry.isPop());
		acl.setRead(entry.isPeek());
		acl.setWrite(entry.isPush());
		acl.setPurge(entry.isPurge());
		return acl;
	}

	/**
	 * Group twin of createQueueACLEntry.
	 */
	private nChannelACLEntry createQueueGroupACLEntry(QueueGroupACLEntry entry) throws nAdminIllegalArgumentException
	{
		nChannelACLEntry acl = new nChannelACLEntry(new nSecurityGroup(entry.getGroupname()));
		acl.setFullPrivileges(entry.isFullControl());
		acl.setList(entry.isListACLEntries());
		acl.setModify(entry.isModifyACLEntries());
		acl.setPop(entry.isPop());
		acl.setRead(entry.isPeek());
		acl.setWrite(entry.isPush());
		acl.setPurge(entry.isPurge());
		return acl;
	}

	/**
	 * Uses the same deferral idea as importChannels, but looks only among the file's queues for a
	 * missing store, so a queue whose store is a channel declared only in the file throws.
	 * Deferred queues are imported at the end of this same call, in file order. The final count
	 * includes deferred and filtered entries.
	 */
	private void importQueues(QueueSet qs) throws nBaseClientException, nBaseAdminException
	{
		boolean processQueueACLs = parameters.processQueueAcls();

		List<QueueEntry> chanWithDeadEventSources = new ArrayList<QueueEntry>();
		List<QueueEntry> queues = qs.getQueueEntry();
		for (QueueEntry entry : queues)
		{
			// dead event store check
			String deadEventStoreName = entry.getChannelAttributesEntry().getDeadEventStore();
			if (deadEventStoreName != null)
			{
				if (!channelExists(deadEventStoreName))
				{
					// add, do later
					int size = chanWithDeadEventSources.size();
					for (QueueEntry queueSource : queues)
						if (queueSource.getChannelAttributesEntry().getName().equals(deadEventStoreName))
						{
							chanWithDeadEventSources.add(entry);
							break;
						}
					if (size == chanWithDeadEventSources.size())
						// queue not found in import file either
						throw new nBaseAdminException(
								"Channel/Queue specified as dead event source for queue " + entry.getChannelAttributesEntry().getName() + " cannot be found on the server or in the xml file being imported.");
					continue;
				}
			}
			importQueueEntry(processQueueACLs, entry);
		}
		for (QueueEntry entry : chanWithDeadEventSources)
			importQueueEntry(processQueueACLs, entry);
		log("Imported " + queues.size() + " queues");
	}

	/**
	 * Same shape as importChannelEntry, without JNDI, events, durables or publish keys, and
	 * without passing an EID on creation. When ACLs are not processed, an existing queue reaches
	 * the create branch and is logged as already existing.
	 */
	private void importQueueEntry(boolean processQueueACLs, QueueEntry entry) throws nBaseAdminException, nBaseClientException
	{
		nACL acl2 = null;
		nLeafNode ln = null;

		if (queuefilter != null)
		{
			if (!queuefilter.matches(entry.getChannelAttributesEntry().getName()))
			{
				log("Queue " + entry.getChannelAttributesEntry().getName() + " ignored as it does not match filter");
				return;
			}
		}
		nChannelAttributes attr = createChanAttributes(entry.getChannelAttributesEntry());
		createStoreProperties(attr, entry.getStorePropertiesEntry());
		if (processQueueACLs)
		{
			QueuePermissionSet qps = entry.getQueuePermissionSet();
			ln = (nLeafNode) node.findNode(attr.getName(), false);
			if (ln != null)
				acl2 = ln.getACLs();
			else
				acl2 = nLeafNode.createACL();
			if (qps != null)
			{
				for (QueueACLEntry entry2 : qps.getQueueACLEntry())
				{
					nChannelACLEntry nQACLEntry = createQueueACLEntry(entry2);
					try
					{
						acl2.add(nQACLEntry);
						acl2.notifyObservers(nQACLEntry);
					}
					catch (nDuplicateACLEntryException de)
					{
						acl2.replace(nQACLEntry);
						acl2.notifyObservers(nQACLEntry);
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
				for (QueueGroupACLEntry entry2 : qps.getQueueGroupACLEntry())
				{
					nChannelACLEntry nQACLEntry = createQueueGroupACLEntry(entry2);
					try
					{
						acl2.add(nQACLEntry);
						acl2.notifyObservers(nQACLEntry);
					}
					catch (nDuplicateACLEntryException de)
					{
						acl2.replace(nQACLEntry);
						acl2.notifyObservers(nQACLEntry);
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			}
		}
		if (ln == null)
		{
			try
			{
				if (processQueueACLs)
					node.createQueue(attr, acl2);
				else
					node.createQueue(attr);
			}
			catch (nChannelAlreadyExistsException e)
			{
				log("Queue " + attr.getFullName() + " not imported as it already exists");
			}
		}
		else if (processQueueACLs)
			ln.setACLs(acl2);
	}

	/**
	 * Builds a shared-memory interface from timeout, buffer size and directory. Autostart is set
	 * to true whatever the file says.
	 */
	private nSharedMemoryInterface createSHMInterface(RealmSHMConfigurationEntry shm) throws nAdminIllegalArgumentException
	{
		nSharedMemoryInterface sh = new nSharedMemoryInterface(shm.getTimeout());
		sh.setBufferSize((int) shm.getBuffersize());
		sh.setDirectoryPath(shm.getDirectory());
		sh.setAutostart(true);
		return sh;
	}

	/**
	 * Reads three required sections: basic, security and advanced. CRC type, encryption level and
	 * acknowledgement mode are matched against fixed strings and turned into codes. A string
	 * matching none leaves that setting as the constructor left it. Numeric values are narrowed to
	 * int, short or byte by casts, so out-of-range file values are not preserved.
	 */
	private nMulticastConfiguration createMulticastConfiguration(RealmMulticastConfigurationEntry rmc) throws nAdminIllegalArgumentException
	{
		nMulticastConfiguration cfg = null;
		RealmMulticastBasicConfigurationEntry basic = rmc.getRealmMulticastBasicConfigurationEntry();
		cfg = new nMulticastConfiguration(basic.getMulticastAddress(), basic.getAdapterAddress(), true);
		cfg.setAdapterBufferSize((int) basic.getAdapterBufferSize());
		cfg.setClientEstablishmentTimeout(basic.getClientestablishmenttimeout());
		cfg.setUseForCluster(basic.isUseforClusters());
		cfg.setUseForDataGroups(basic.isUseforDatagroups());
		cfg.setUseForStatusUpdates(basic.isUseforStatusUpdates());
		cfg.setUseForChannel(basic.isUseforChannels());
		cfg.setAllowLoopback(basic.isAllowLoopback());

		RealmMulticastSecurityConfigurationEntry security = rmc.getRealmMulticastSecurityConfigurationEntry();
		String val = security.getCRCtype();
		if (val.equals("NONE"))
			cfg.setCRCType(0);
		else if (val.equals("CRC"))
			cfg.setCRCType(1);
		else if (val.equals("MD5"))
			cfg.setCRCType(2);
		else if (val.equals("SHA"))
			cfg.setCRCType(3);
		val = security.getEncryptionlevel();
		if (val.equals("NONE"))
			cfg.setEncryptionLevel((byte) 0);
		else if (val.equals("AES-128"))
			cfg.setEncryptionLevel((byte) 1);
		else if (val.equals("AES-192"))
			cfg.setEncryptionLevel((byte) 2);
		else if (val.equals("AES-256"))
			cfg.setEncryptionLevel((byte) 3);
		cfg.setRotateEncryptionKeyTime((int) security.getRotateEncryptionKeyTime());
		// The rotation count takes the file's key-wait value.
		cfg.setRotateEncryptionKeyCount((int) security.getRotateEnryptionKeyWait());
		cfg.setUniqueSessionIDSize((int) security.getSessionIDSize());

		RealmMulticastAdvancedConfigurationEntry advanced = rmc.getRealmMulticastAdvancedConfigurationEntry();
		val = advanced.getACKmode();
		if (val.equals("ACK-WINDOW"))
			cfg.setMode((byte) 0);
		else if (val.equals("NACK-WINDOW"))
			cfg.setMode((byte) 1);
		else if (val.equals("BROADCAST"))
			cfg.setMode((byte) 2);
		cfg.setKeepAliveInterval((int) advanced.getKeepAliveInterval());
		cfg.setTTL((short) advanced.getPacketTTL());
		cfg.setTrafficClass((byte) advanced.getTrafficClass());
		cfg.setFlusherInterval((int) advanced.getFlusherInterval());
		cfg.setAckWindowSize((int) advanced.getAckWindowsize());
		cfg.setUnAckedWindowSize((int) advanced.getUnackedWindowsize());
		cfg.setPacketSize((int) advanced.getPacketSize());
		cfg.setMaxOutstandingPackets((int) advanced.getReceiverOutstandingPacketSize());
		cfg.setOutstandingPacketsQueueSize((int) advanced.getSenderOutstandingPacketSize());
		cfg.setPeakRate((int) advanced.getPeakDetectionRate());

		return cfg;
	}

	/**
	 * Imports, in order, multicast configurations, shared-memory, socket, HTTP, SSL and HTTPS
	 * interfaces. Socket and SSL interfaces are always added. An HTTP or HTTPS interface whose
	 * name already exists keeps its server object: only plugins are applied to it before
	 * modInterface, so the freshly built one is discarded. HTTPS and SSL construction prompts for
	 * passwords on standard input even in that case, so the import waits for input.
	 */
	private void importInterfaces(RealmInterfaceSet is, ImportExportParametersBuilder builder)
			throws nSessionNotConnectedException, nSessionPausedException, nBaseAdminException, nUnexpectedResponseException, nRequestTimedOutException, nIllegalArgumentException
	{
		boolean processPlugins = parameters.processPlugins();
		nMulticastManager mgr = node.getMulticastManager();
		for (RealmMulticastConfigurationEntry rmc : is.getRealmMulticastConfiguration())
		{
			nMulticastConfiguration mc = createMulticastConfiguration(rmc);
			mgr.addMulticastConfiguration(mc);
		}
		nInterfaceManager iNode = node.getInterfaceManager();
		for (RealmSHMConfigurationEntry shm : is.getRealmSHMConfiguration())
		{
			nSharedMemoryInterface sh = createSHMInterface(shm);
			iNode.addInterface(sh);
		}
		for (RealmNSPInterfaceEntry nsp : is.getRealmNSPInterface())
		{
			nSocketInterface si = createSocketInterface(nsp);
			iNode.addInterface(si);
			if (builder.processVia())
				importViaList(nsp.getInterfacePermissionSet(), si);
		}
		for (RealmNHPInterfaceEntry nhp : is.getRealmNHPInterface())
		{
			nHTTPInterface hi = createHTTPInterface(nhp);
			if (iNode.findInterface(nhp.getRealmInterface().getName()) != null)
			{
				hi = (nHTTPInterface) iNode.findInterface(nhp.getRealmInterface().getName()).getInterface();
				if (processPlugins)
					createPlugin(hi, nhp);
				iNode.modInterface(hi);
			}
			else
			{
				if (processPlugins)
					createPlugin(hi, nhp);
				iNode.addInterface(hi);
			}
			if (builder.processVia())
				importViaList(nhp.getInterfacePermissionSet(), hi);
		}
		for (RealmNSPSInterfaceEntry nsp : is.getRealmNSPSInterface())
		{
			nSSLInterface si = createSSLInterface(nsp);
			iNode.addInterface(si);
			if (builder.processVia())
				importViaList(nsp.getInterfacePermissionSet(), si);
		}
		for (RealmNHPSInterfaceEntry nhp : is.getRealmNHPSInterface())
		{
			nHTTPSInterface hi = createHTTPSInterface(nhp);
			if (iNode.findInterface(nhp.getRealmInterface().getName()) != null)
			{
				hi = (nHTTPSInterface) iNode.findInterface(nhp.getRealmInterface().getName()).getInterface();
				if (processPlugins)
					createPlugin(hi, nhp);
				iNode.modInterface(hi);
			}
			else
			{
				if (processPlugins)
					createPlugin(hi, nhp);
				iNode.addInterface(hi);
			}
			if (builder.processVia())
				importViaList(nhp.getInterfacePermissionSet(), hi);
		}
	}

	/**
	 * Throws nSecurityException when the realm has no scheduler manager. Each scheduler source is
	 * Base64-decoded, turned into a String in the platform default charset and registered with its
	 * subject and cluster flag.
	 */
	private void importSchedulers(RealmSchedulerSet is) throws nSchedulerParseException, nBaseClientException
	{
		nSchedulerManager mgr = node.getSchedulerManager();
		if (mgr == null)
			throw new nSecurityException("Scheduler not enabled");

		for (Scheduler s : is.getScheduler())
		{
			byte[] decodedBytes = Base64.decode(s.getSource());
			mgr.add(new String(decodedBytes), s.getSubject(), s.isClusterWide());
		}
	}

	/**
	 * Does nothing for a null set, or when the interface has no via list and the file has no
	 * entries. Otherwise it adds each entry to the existing list or to a new one, silently
	 * skipping duplicates and invalid entries. setViaList runs after every entry, so the interface
	 * holds the list as soon as one entry has been processed.
	 */
	private void importViaList(InterfacePermissionSet ips, nInterface ni) throws nBaseAdminException
	{
		if (ips == null)
			return;
		nACL acl2 = ni.getViaList();
		List<InterfaceACLEntry> viaEntries = ips.getInterfaceACLEntry();
		if (acl2 == null)
		{
			if (viaEntries.size() == 0)
				return;
			acl2 = nRealmNode.createACL();
		}
		for (InterfaceACLEntry entry : viaEntries)
		{
			try
			{
				nACLEntry acl = createInterfaceACLEntry(entry);
				acl2.add(acl);
				acl2.notifyObservers(acl);
			}
			catch (nDuplicateACLEntryException de)
			{ // Swallow..
			}
			catch (nAdminIllegalArgumentException e)
			{ // Swallow..
			}
			ni.setViaList(acl2);
		}
	}

	/**
	 * Copies the common interface settings from the file. Advertise and autostart are set twice
	 * with the same values.
	 */
	private nSocketInterface createSocketInterface(RealmNSPInterfaceEntry nsp) throws nAdminIllegalArgumentException
	{
		nSocketInterface si = new nSocketInterface(nsp.getRealmInterface().getAdapter(), nsp.getRealmInterface().getPort(), nsp.getRealmInterface().isAutostart());
		si.setAdvertise(nsp.getRealmInterface().isAdvertise());
		si.setAuthTimeOut((int) nsp.getRealmInterface().getAuthtime());
		si.setBacklog(nsp.getRealmInterface().getBacklog());
		si.setThreadCount(nsp.getRealmInterface().getAcceptThreads());
		si.setAdvertise(nsp.getRealmInterface().isAdvertise());
		si.setAutostart(nsp.getRealmInterface().isAutostart());
		si.setRecvBufferSize((int) nsp.getRealmInterface().getReceivebuffersize());
		si.setSendBufferSize((int) nsp.getRealmInterface().getSendbuffersize());
		si.setInterRealmAllow(nsp.getRealmInterface().isAllowforinterrealm());
		si.setAllowClientConnections(nsp.getRealmInterface().isAllowclientconnections());
		si.setAdapterAlias(nsp.getRealmInterface().getAlias());
		si.setAllowNIO(nsp.getRealmInterface().isEnableNIO());
		log("Creating socket interface on " + nsp.getRealmInterface().getAdapter() + " port " + nsp.getRealmInterface().getPort());
		return si;
	}

	/**
	 * Same common settings as the socket interface, plus the JavaScript section when present.
	 * Custom headers are replaced only when the file lists at least one, and a header that fails
	 * to construct aborts the whole import here, unlike the HTTPS path.
	 */
	private nHTTPInterface createHTTPInterface(RealmNHPInterfaceEntry nhp) throws nAdminIllegalArgumentException, nIllegalArgumentException
	{
		nHTTPInterface hi = new nHTTPInterface(nhp.getRealmInterface().getAdapter(), nhp.getRealmInterface().getPort(), nhp.getRealmInterface().isAutostart());
		hi.setAdvertise(nhp.getRealmInterface().isAdvertise());
		hi.setAuthTimeOut((int) nhp.getRealmInterface().getAuthtime());
		hi.setBacklog(nhp.getRealmInterface().getBacklog());
		hi.setThreadCount(nhp.getRealmInterface().getAcceptThreads());
		hi.setAdvertise(nhp.getRealmInterface().isAdvertise());
		hi.setAutostart(nhp.getRealmInterface().isAutostart());
		hi.setRecvBufferSize((int) nhp.getRealmInterface().getReceivebuffersize());
		hi.setSendBufferSize((int) nhp.getRealmInterface().getSendbuffersize());
		hi.setInterRealmAllow(nhp.getRealmInterface().isAllowforinterrealm());
		hi.setAllowClientConnections(nhp.getRealmInterface().isAllowclientconnections());
		hi.setAllowNIO(nhp.getRealmInterface().isEnableNIO());
		JavascriptConfigEntryType jsc = nhp.getJavascriptConfigEntry();
		if (jsc != null)
		{
			hi.enabledWebSockets(jsc.isEnableWebSockets());
			hi.setNativeCometAllowed(jsc.isEnableJavaScript());
			hi.setAjaxLPActiveDelay(jsc.getAjaxLPActiveDelay());
			hi.setAjaxLPIdleDelay(jsc.getAjaxLPIdleDelay());
			hi.setAllowedOrigins(jsc.getCORSAllowedOrigins());
			hi.setEnableGZIP(jsc.isEnableGZipLP());
			hi.setAllowCrossOriginCredentials(jsc.isCORSAllowCredentials());
			hi.setMinimumBytesBeforeGZIP(jsc.getMinimumBytesBeforeGZIP());
			List<CustomHeadersConfigEntryType> customHeadersConfig = jsc.getCustomHeadersConfig();
			if ((customHeadersConfig != null) && (customHeadersConfig.size() > 0))
			{
				ArrayList<nCustomHeader> headers = new ArrayList<nCustomHeader>();
				for (CustomHeadersConfigEntryType ch : customHeadersConfig)
					headers.add(new nCustomHeader(ch.getKey(), ch.getValue(), ch.getUserAgents()));
				hi.setCustomHeaders(headers);
			}
		}
		hi.setAdapterAlias(nhp.getRealmInterface().getAlias());
		log("Creating HTTP interface on " + nhp.getRealmInterface().getAdapter() + " port " + nhp.getRealmInterface().getPort());
		return hi;
	}

	/**
	 * Copies the common settings, then the SSL settings. The CRL file and certificate alias are
	 * set only when non-blank, and the key and trust store paths only when non-blank after
	 * trimming. Ciphers keep the file's order. Three passwords are then read from standard input
	 * in a fixed order: key store, trust store, private key.
	 */
	private nSSLInterface createSSLInterface(RealmNSPSInterfaceEntry nsp) throws nAdminIllegalArgumentException, nIllegalArgumentException
	{
		nSSLInterface si = new nSSLInterface(nsp.getRealmInterface().getAdapter(), nsp.getRealmInterface().getPort(), nsp.getRealmInterface().isAutostart());
		si.setAdvertise(nsp.getRealmInterface().isAdvertise());
		si.setAuthTimeOut((int) nsp.getRealmInterface().getAuthtime());
		si.setBacklog(nsp.getRealmInterface().getBacklog());
		si.setThreadCount(nsp.getRealmInterface().getAcceptThreads());
		si.setAdvertise(nsp.getRealmInterface().isAdvertise());
		si.setAutostart(nsp.getRealmInterface().isAutostart());
		si.setRecvBufferSize((int) nsp.getRealmInterface().getReceivebuffersize());
		si.setSendBufferSize((int) nsp.getRealmInterface().getSendbuffersize());
		si.setInterRealmAllow(nsp.getRealmInterface().isAllowforinterrealm());
		si.setAllowClientConnections(nsp.getRealmInterface().isAllowclientconnections());
		si.setAdapterAlias(nsp.getRealmInterface().getAlias());
		si.setAllowNIO(nsp.getRealmInterface().isEnableNIO());
		if ((nsp.getRealmInterfaceSSLConfig().getCRLFile() != null) && (nsp.getRealmInterfaceSSLConfig().getCRLFile().trim().length() > 0))
			si.setCRLFile(nsp.getRealmInterfaceSSLConfig().getCRLFile());
		if ((nsp.getRealmInterfaceSSLConfig().getCertificateAlias() != null) && (nsp.getRealmInterfaceSSLConfig().getCertificateAlias().trim().length() > 0))
			si.setAlias(nsp.getRealmInterfaceSSLConfig().getCertificateAlias());
		si.setCertRequired(nsp.getRealmInterfaceSSLConfig().isEnableClientValidation());
		if (nsp.getRealmInterfaceSSLConfig().getKeyStorePath().trim().length() > 0)
			si.setKeyStore(nsp.getRealmInterfaceSSLConfig().getKeyStorePath());
		if (nsp.getRealmInterfaceSSLConfig().getTrustStorePath().trim().length() > 0)
			si.setTrustStore(nsp.getRealmInterfaceSSLConfig().getTrustStorePath());
		List<RealmInterfaceSupportedCipher> supportedCiphers = nsp.getRealmInterfaceSupportedCipherSet().getRealmInterfaceSupportedCipher();
		String[] ciphers = new String[supportedCiphers.size()];
		for (int i = 0; i < supportedCiphers.size(); i++)
		{
			ciphers[i] = supportedCiphers.get(i).getName();
			log("\tSupporting : " + ciphers[i]);
		}
		si.setEnabledCiphers(ciphers, false);
		System.out.print("Please enter the password for the keystore on interface " + si.getProtocol() + "://" + si.getAdapter() + ":" + si.getPort());
		System.out.print("Store " + si.getKeyStore() + " : ");
		System.out.flush();
		// One reader is shared by all prompts so that input buffered for one prompt is not
		// lost to the next.
		BufferedReader in = getStdInReader();
		String test = readLineFromStdIn(in);
		si.setKeyStorePassword(test);
		System.out.print("Please enter the password for the trust store on interface " + si.getProtocol() + "://" + si.getAdapter() + ":" + si.getPort());
		System.out.print("Trust Store " + si.getTrustStore() + " : ");
		System.out.flush();
		test = readLineFromStdIn(in);
		si.setTrustStorePassword(test);
		System.out.print("Please enter the password for the private key on interface " + si.getProtocol() + "://" + si.getAdapter() + ":" + si.getPort());
		System.out.print("Password : ");
		System.out.flush();
		test = readLineFromStdIn(in);
		si.setPrivateKeyPassword(test);
		log("Creating SSL interface on " + nsp.getRealmInterface().getAdapter() + " port " + nsp.getRealmInterface().getPort());
		return si;
	}

	/**
	 * Same steps as createSSLInterface, plus the HTTP JavaScript section. Here a custom header
	 * that fails to construct is logged and skipped, so the other headers are still set.
	 */
	private nHTTPSInterface createHTTPSInterface(RealmNHPSInterfaceEntry nhp) throws nAdminIllegalArgumentException, nIllegalArgumentException
	{
		nHTTPSInterface hi = new nHTTPSInterface(nhp.getRealmInterface().getAdapter(), nhp.getRealmInterface().getPort(), nhp.getRealmInterface().isAutostart());
		hi.setAdvertise(nhp.getRealmInterface().isAdvertise());
		hi.setAuthTimeOut((int) nhp.getRealmInterface().getAuthtime());
		hi.setBacklog(nhp.getRealmInterface().getBacklog());
		hi.setThreadCount(nhp.getRealmInterface().getAcceptThreads());
		hi.setAdvertise(nhp.getRealmInterface().isAdvertise());
		hi.setAutostart(nhp.getRealmInterface().isAutostart());
		hi.setRecvBufferSize((int) nhp.getRealmInterface().getReceivebuffersize());
		hi.setSendBufferSize((int) nhp.getRealmInterface().getSendbuffersize());
		hi.setInterRealmAllow(nhp.getRealmInterface().isAllowforinterrealm());
		hi.setAllowClientConnections(nhp.getRealmInterface().isAllowclientconnections());
		hi.setAdapterAlias(nhp.getRealmInterface().getAlias());
		hi.setAllowNIO(nhp.getRealmInterface().isEnableNIO());
		JavascriptConfigEntryType jsc = nhp.getJavascriptConfigEntry();
		if (jsc != null)
		{
			hi.enabledWebSockets(jsc.isEnableWebSockets());
			hi.setNativeCometAllowed(jsc.isEnableJavaScript());
			hi.setAjaxLPActiveDelay(jsc.getAjaxLPActiveDelay());
			hi.setAjaxLPIdleDelay(jsc.getAjaxLPIdleDelay());
			hi.setAllowedOrigins(jsc.getCORSAllowedOrigins());
			hi.setEnableGZIP(jsc.isEnableGZipLP());
			hi.setAllowCrossOriginCredentials(jsc.isCORSAllowCredentials());
			hi.setMinimumBytesBeforeGZIP(jsc.getMinimumBytesBeforeGZIP());
			List<CustomHeadersConfigEntryType> customHeadersConfig = jsc.getCustomHeadersConfig();
			if ((customHeadersConfig != null) && (customHeadersConfig.size() > 0))
			{

				ArrayList<nCustomHeader> headers = new ArrayList<nCustomHeader>();
				for (CustomHeadersConfigEntryType ch : customHeadersConfig)
				{
					try
					{
						headers.add(new nCustomHeader(ch.getKey(), ch.getValue(), ch.getUserAgents()));
					}
					catch (Exception ex)
					{
						this.log("Could not create nCustomHeader object - " + ex.getMessage());
					}
				}
				hi.setCustomHeaders(headers);
			}
		}
		if ((nhp.getRealmInterfaceSSLConfig().getCRLFile() != null) && (nhp.getRealmInterfaceSSLConfig().getCRLFile().trim().length() > 0))
			hi.setCRLFile(nhp.getRealmInterfaceSSLConfig().getCRLFile());
		if ((nhp.getRealmInterfaceSSLConfig().getCertificateAlias() != null) && (nhp.getRealmInterfaceSSLConfig().getCertificateAlias().trim().length() > 0))
			hi.setAlias(nhp.getRealmInterfaceSSLConfig().getCertificateAlias());
		hi.setCertRequired(nhp.getRealmInterfaceSSLConfig().isEnableClientValidation());
		if (nhp.getRealmInterfaceSSLConfig().getKeyStorePath().trim().length() > 0)
			hi.setKeyStore(nhp.getRealmInterfaceSSLConfig().getKeyStorePath());
		if (nhp.getRealmInterfaceSSLConfig().getTrustStorePath().trim().length() > 0)
			hi.setTrustStore(nhp.getRealmInterfaceSSLConfig().getTrustStorePath());
		List<RealmInterfaceSupportedCipher> supportedCiphers = nhp.getRealmInterfaceSupportedCipherSet().getRealmInterfaceSupportedCipher();
		String[] ciphers = new String[supportedCiphers.size()];
		for (int i = 0; i < supportedCiphers.size(); i++)
		{
			ciphers[i] = supportedCiphers.get(i).getName();
			log("\tSupporting : " + ciphers[i]);
		}
		hi.setEnabledCiphers(ciphers, false);
		System.out.print("Please enter the password for the keystore on interface " + hi.getProtocol() + "://" + hi.getAdapter() + ":" + hi.getPort());
		System.out.print("Store " + hi.getKeyStore() + " : ");
		System.out.flush();
		BufferedReader in = getStdInReader();
		String test = readLineFromStdIn(in);
		hi.setKeyStorePassword(test);
		System.out.print("Please enter the password for the trust store on interface " + hi.getProtocol() + "://" + hi.getAdapter() + ":" + hi.getPort());
		System.out.print("Trust Store " + hi.getTrustStore() + " : ");
		System.out.flush();
		test = readLineFromStdIn(in);
		hi.setTrustStorePassword(test);
		log("Please enter the password for the private key on interface " + hi.getProtocol() + "://" + hi.getAdapter() + ":" + hi.getPort());
		System.out.print("Password : ");
		System.out.flush();
		test = readLineFromStdIn(in);
		hi.setPrivateKeyPassword(test);
		log("Creating HTTPS interface on " + nhp.getRealmInterface().getAdapter() + " port " + nhp.getRealmInterface().getPort());
		return hi;
	}

	/**
	 * Returns null at end of input, which is passed on as the password; an IOException becomes
	 * nIllegalArgumentException and stops the interface import.
	 */
	private String readLineFromStdIn(BufferedReader in) throws nIllegalArgumentException
	{
		try
		{
			return in.readLine();
		}
		catch (IOException e)
		{
			throw new nIllegalArgumentException("Unable to read input!", e);
		}
	}

	/**
	 * Wraps System.in once, using the platform default charset. The reader stays for the
	 * importer's lifetime and is not closed here, so System.in remains open.
	 */
	private BufferedReader getStdInReader()
	{
		if (stdInReader == null)
			stdInReader = new BufferedReader(new InputStreamReader(System.in));
		return stdInReader;
	}

	/**
	 * Both overloads pass the interface to the same method, which relies on nHTTPSInterface being
	 * usable where nHTTPInterface is expected.
	 */
	private void createPlugin(nHTTPInterface hi, RealmNHPInterfaceEntry nhp)
	{
		setPluginsConfiguration(hi, nhp.getRealmInterfacePlugin());
	}

	private void createPlugin(nHTTPSInterface hi, RealmNHPSInterfaceEntry nhp)
	{
		setPluginsConfiguration(hi, nhp.getRealmInterfacePlugin());
	}

	/**
	 * Thin subclass whose constructor and add only delegate to the superclass; createPluginConfig
	 * builds and fills instances of it.
	 */
	private static class nPluginConfig extends nPluginConfiguration
	{
		nPluginConfig(String name, String mountPoint)
		{
			super(name, mountPoint);
		}

		@Override
		protected void add(nPluginConfigEntry entry)
		{
			super.add(entry);
		}
	}

	/**
	 * Thin subclass whose constructor only delegates, used by createPluginConfig for each key,
	 * description and value.
	 */
	private static class nPluginEntry extends nPluginConfigEntry
	{
		nPluginEntry(String key, String description, String value)
		{
			super(key, description, value);
		}
	}

	/**
	 * An empty list leaves the interface's plugins untouched. For each entry, the first non-null
	 * plugin kind in the fixed order file, proxy pass-through, XML, REST, servlet, status supplies
	 * the config entries. All six kinds produce the same kind of configuration from name and mount
	 * point, and an entry with none of them is skipped. The result replaces the interface's plugin
	 * list.
	 */
	private void setPluginsConfiguration(nHTTPInterface hi, List<RealmInterfacePluginEntry> inRealmInterfacePlugins)
	{
		if (inRealmInterfacePlugins.size() == 0)
			return;
		Vector<nPluginConfiguration> realmInterfacePlugins = new Vector<nPluginConfiguration>();
		for (RealmInterfacePluginEntry pg : inRealmInterfacePlugins)
		{
			NirvanaFilePluginEntry nFP = pg.getNirvanaFilePlugin();
			NirvanaProxyPassThroughPluginEntry nProxFP = pg.getNirvanaProxyPassThroughPlugin();
			NirvanaXMLPluginEntry nXMLFP = pg.getNirvanaXMLPlugin();
			NirvanaRESTPluginEntry nRESTFP = pg.getNirvanaRESTPlugin();
			NirvanaServletPluginEntry nSSPFP = pg.getNirvanaServletPlugin();
			NirvanaStatusPluginEntry nSPFP = pg.getNirvanaStatusPlugin();
			List<PluginConfigEntryType> pgE = null;
			if (nFP != null)
				pgE = nFP.getPluginConfigEntry();
			else if (nProxFP != null)
				pgE = nProxFP.getPluginConfigEntry();
			else if (nXMLFP != null)
				pgE = nXMLFP.getPluginConfigEntry();
			else if (nRESTFP != null)
				pgE = nRESTFP.getPluginConfigEntry();
			else if (nSSPFP != null)
				pgE = nSSPFP.getPluginConfigEntry();
			else if (nSPFP != null)
				pgE = nSPFP.getPluginConfigEntry();
			if (nFP != null)
				realmInterfacePlugins.add(createPluginConfig(pg, pgE));
			else if (nProxFP != null)
				realmInterfacePlugins.add(createPluginConfig(pg, pgE));
			else if (nXMLFP != null)
				realmInterfacePlugins.add(createPluginConfig(pg, pgE));
			else if (nRESTFP != null)
				realmInterfacePlugins.add(createPluginConfig(pg, pgE));
			else if (nSSPFP != null)
				realmInterfacePlugins.add(createPluginConfig(pg, pgE));
			else if (nSPFP != null)
				realmInterfacePlugins.add(createPluginConfig(pg, pgE));
		}
		hi.setPlugin(realmInterfacePlugins);
	}

	/**
	 * Called only after a plugin kind matched, so pgE is that kind's entry list. Each entry's
	 * name, description and value are copied, in order.
	 */
	private nPluginConfig createPluginConfig(RealmInterfacePluginEntry pe, List<PluginConfigEntryType> pgE)
	{
		nPluginConfig pc = new nPluginConfig(pe.getName(), pe.getMountPoint());
		for (PluginConfigEntryType pet : pgE)
		{
			nPluginEntry pluginConfigEntry = new nPluginEntry(pet.getName(), pet.getDescription(), pet.getValue());
			pc.add(pluginConfigEntry);
		}
		return pc;
	}
}
