/*
 * Builds an in-memory XML object tree that describes one realm's configuration, ready to be
 * written out as an export. doExport creates the ObjectFactory that the helpers use, then stamps
 * the root with the realm name, export time, version and a comment. Gated by flags in the
 * import/export parameters, it then adds the cluster, remote realms and security groups, channels
 * and queues with their ACLs, data groups, config groups, interfaces with multicast and plugins,
 * and schedulers. Channels and queues are found by walking containers down to leaves, and each
 * leaf must pass its channel or queue filter before its entry is appended to a set that is created
 * on the root on first use. Several helpers return null instead of an empty set, so that empty
 * sections are left out of the tree.
 */
package com.zalvavio.nirvana.nAdminAPI;

import com.zalvavio.foundation.utils.Base64;
import com.zalvavio.foundation.utils.fStringByteConverter;
import com.zalvavio.nirvana.base.nRuntime;
import com.zalvavio.nirvana.client.nBaseClientException;
import com.zalvavio.nirvana.client.nChannel;
import com.zalvavio.nirvana.client.nChannelAttributes;
import com.zalvavio.nirvana.client.nChannelIterator;
import com.zalvavio.nirvana.client.nChannelNotFoundException;
import com.zalvavio.nirvana.client.nChannelPublishKeys;
import com.zalvavio.nirvana.client.nConflationAttributes;
import com.zalvavio.nirvana.client.nConsumeEvent;
import com.zalvavio.nirvana.client.nDataGroup;
import com.zalvavio.nirvana.client.nDataGroupDeletedException;
import com.zalvavio.nirvana.client.nDurable;
import com.zalvavio.nirvana.client.nEventAttributes;
import com.zalvavio.nirvana.client.nEventProperties;
import com.zalvavio.nirvana.client.nEventPropertiesIterator;
import com.zalvavio.nirvana.client.nIllegalArgumentException;
import com.zalvavio.nirvana.client.nIllegalChannelMode;
import com.zalvavio.nirvana.client.nNameDoesNotExistException;
import com.zalvavio.nirvana.client.nRequestTimedOutException;
import com.zalvavio.nirvana.client.nSecurityException;
import com.zalvavio.nirvana.client.nSessionNotConnectedException;
import com.zalvavio.nirvana.client.nSessionPausedException;
import com.zalvavio.nirvana.client.nStoreProperties;
import com.zalvavio.nirvana.client.nSubject;
import com.zalvavio.nirvana.client.nUnexpectedResponseException;
import com.zalvavio.nirvana.client.nUnknownRemoteRealmException;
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
import com.zalvavio.nirvana.nAdminAPI.xml.EventAttribSet;
import com.zalvavio.nirvana.nAdminAPI.xml.EventProp;
import com.zalvavio.nirvana.nAdminAPI.xml.EventPropSet;
import com.zalvavio.nirvana.nAdminAPI.xml.EventsSet;
import com.zalvavio.nirvana.nAdminAPI.xml.InterfaceACLEntry;
import com.zalvavio.nirvana.nAdminAPI.xml.InterfaceGroupACLEntry;
import com.zalvavio.nirvana.nAdminAPI.xml.InterfacePermissionSet;
import com.zalvavio.nirvana.nAdminAPI.xml.JavascriptConfigEntryType;
import com.zalvavio.nirvana.nAdminAPI.xml.NestedGroupEntry;
import com.zalvavio.nirvana.nAdminAPI.xml.NirvanaFilePluginEntry;
import com.zalvavio.nirvana.nAdminAPI.xml.NirvanaPasswordPluginEntry;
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
import com.zalvavio.nirvana.nAdminAPI.xml.RealmInterfaceEntry;
import com.zalvavio.nirvana.nAdminAPI.xml.RealmInterfacePluginEntry;
import com.zalvavio.nirvana.nAdminAPI.xml.RealmInterfaceSSLConfig;
import com.zalvavio.nirvana.nAdminAPI.xml.RealmInterfaceSet;
import com.zalvavio.nirvana.nAdminAPI.xml.RealmInterfaceSupportedCipher;
import com.zalvavio.nirvana.nAdminAPI.xml.RealmInterfaceSupportedCipherSet;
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
import com.zalvavio.nirvana.nAdminAPI.xml.RealmSecurityGroupEntry;
import com.zalvavio.nirvana.nAdminAPI.xml.RealmSecurityGroupSet;
import com.zalvavio.nirvana.nAdminAPI.xml.RealmSet;
import com.zalvavio.nirvana.nAdminAPI.xml.Scheduler;
import com.zalvavio.nirvana.nAdminAPI.xml.SecurityGroupReferenceEntry;
import com.zalvavio.nirvana.nAdminAPI.xml.SecurityGroupSubjectEntry;
import com.zalvavio.nirvana.nAdminAPI.xml.SiteMember;
import com.zalvavio.nirvana.nAdminAPI.xml.StorePropertiesEntry;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;

/**
 * Extends nRealmXML, which supplies the node, parameters, channelfilter, queuefilter,
 * datagroupfilter and log used throughout this class. Each doExport call replaces objFactory and
 * builds a new root object, so one instance can export more than once.
 */
final class nRealmXMLExport extends nRealmXML {
	// XML Objects
	private ObjectFactory objFactory = null;

	/**
	 * Only hands the realm node and the parameter builder to nRealmXML. objFactory stays null
	 * until doExport runs, so no helper below may be called before doExport.
	 */
	nRealmXMLExport(nRealmNode rNode, ImportExportParametersBuilder iep) {
		super(rNode, iep);
	}

	/**
	 * Do the actual export for the Realm
	 * 
	 * @return the XML Object created
	 * @throws DatatypeConfigurationException
	 * @throws nBaseClientException
	 * @throws nBaseAdminException
	 */
	NirvanaRealm doExport() throws DatatypeConfigurationException, nBaseClientException, nBaseAdminException {
		// A fresh factory is made for each run. Every create helper below reads this field, which
		// is why it is set before anything else is built.
		objFactory = new ObjectFactory();
		NirvanaRealm config = objFactory.createNirvanaRealm();
		config.setName(node.getRealm().getName());
		final GregorianCalendar c = new GregorianCalendar();
		// The export date is the current local time, converted to an XMLGregorianCalendar.
		// DatatypeFactory.newInstance can throw DatatypeConfigurationException, which is passed on
		// to the caller.
		config.setExportDate(DatatypeFactory.newInstance().newXMLGregorianCalendar(c));
		String rel = nRuntime.sReleaseDetails;
		// split takes a regular expression, so the dot is escaped. A release string of the form
		// x.y.z splits into three parts and the version becomes x.y, while a string with no dot is
		// used whole. The full string always goes into the build info.
		String[] relinfo = rel.split("\\.");
		if(relinfo.length > 1){		
			config.setVersion(relinfo[0] +"."+ relinfo[1]);
		}else{
			config.setVersion(rel);
		}
		config.setBuildInfo(nRuntime.sReleaseDetails);
		// The comment records the server realm name plus the value of each filter that is set, so
		// the exported file shows how it was narrowed. For example, with only a queue filter set,
		// the text is the realm name followed by " using queue filter " and that filter's value.
		StringBuilder comment=new StringBuilder();
		comment.append("Realm configuration from ").append(node.getSession().getServerRealmName());
		if(this.channelfilter!=null){
			comment.append(" using channel filter ").append(channelfilter.myFilterValue);
		}
		if(this.queuefilter!=null){
			comment.append(" using queue filter ").append(queuefilter.myFilterValue);
		}
		if(this.datagroupfilter!=null){
			comment.append(" using datagroup filter ").append(datagroupfilter.myFilterValue);
		}
		config.setComment(comment.toString());
		
		// Create Cluster
		if(this.parameters.processCluster()){
			createCluster(config,node);
		}
		
		// Create Realm Entries
		if(this.parameters.processRealms()){
			createRealms(config,node);
		}
		
		createObjects(config, node);

		// Create Realm Configuration
		if(this.parameters.processRealmCfg()){
			createConfiguration(config,node);
		}

		if(this.parameters.processInterfaces()){
			createInterfaces(config, node);
		}
		
		//Create Schedulers
		if(this.parameters.processScheduler()){
			createSchedulers(config, node);
		}
		
		return config;
	}

	private void createObjects(NirvanaRealm config, final nRealmNode theNode)
			throws nBaseAdminException, nBaseClientException {

		// RPS stays null when realm ACLs are not exported. null is still passed to
		// setRealmPermissionSet below, so the realm permission section is then simply absent.
		RealmPermissionSet RPS = null;
		// Create ACLs
		if(this.parameters.processRealmAcl()){
			RPS = objFactory.createRealmPermissionSet();
			createRealmACL(RPS,theNode.getACLs());
		}
		
		// Top-level children are dispatched by type: leaves go straight to createLeafACL, and
		// containers recurse through createContainerACL. A node that is neither is ignored.
		Enumeration nodes = theNode.getNodes();
		nNode node = null;
		while (nodes.hasMoreElements()) {
			node = (nNode) nodes.nextElement();
			if (node instanceof nLeafNode) {
				createLeafACL(config, (nLeafNode) node);
			} else if (node instanceof nContainer) {
				createContainerACL(config, (nContainer) node);
			}
		}
		
		// Set realm permission set
		config.setRealmPermissionSet(RPS);
		
		// Data groups are read from the session rather than from the node tree, so they are
		// handled after the channel and queue walk has finished.
		if(this.parameters.processDatagroups()){
			createDataGroups(config);
		}
	}
	
	private void createDataGroups(NirvanaRealm config) throws nSecurityException, nRequestTimedOutException, nSessionNotConnectedException, nUnexpectedResponseException, nSessionPausedException, nDataGroupDeletedException {
		// A set already on the root is reused. Otherwise a new one is built here and attached
		// after the loop.
		DataGroupSet dataGroups = config.getDataGroupSet();
		if (dataGroups == null) {
			dataGroups = objFactory.createDataGroupSet();
		}
		
		for(nDataGroup holder : this.node.getSession().getDataGroups()){
			// The data group filter is matched against the plain group name, whereas channels and
			// queues are matched on their absolute path. Each skipped group is logged.
			if(datagroupfilter != null){
				if(!datagroupfilter.matches(holder.getName())){
					log("DataGroup "+holder.getName()+" ignored as it does not match filter");
					continue;
				}
			}
			
			DataGroupEntry entry = createDataGroupDetails(holder);
			dataGroups.getDataGroupEntry().add(entry);
		}
		
		if(dataGroups != null){
			config.setDataGroupSet(dataGroups);
		}
		
	}
	
	/**
	 * Maps one data group to an entry holding its attributes, optional conflation settings,
	 * publishers and nested group names. Only the names of direct nested groups are written; their
	 * own members are not exported from here.
	 */
	private DataGroupEntry createDataGroupDetails(nDataGroup dataGroup) throws nDataGroupDeletedException {
		DataGroupAttributesEntry dge = objFactory.createDataGroupAttributesEntry();

		//Set attributes
		dge.setId(dataGroup.getID());
		dge.setName(dataGroup.getName());
		dge.setMulticastenabled(dataGroup.isMulticastEnabled());
		dge.setPriority(dataGroup.getPriority());
		
		DataGroupEntry de = objFactory.createDataGroupEntry();
		de.setDataGroupAttributesEntry(dge);
		
		//Set conflation entry
		if(dataGroup.getConflationAttributes() != null){
			nConflationAttributes conflationAttributes = dataGroup.getConflationAttributes(); 
			ConflationAttributesEntry conflation = objFactory.createConflationAttributesEntry();
			// Action 0 maps to DROP_EVENTS_TYPE and action 1 to MERGE_EVENTS_TYPE. Any other
			// action leaves the type unset, while the interval is copied in every case.
			if(conflationAttributes.getAction() == 0){
				conflation.setType("DROP_EVENTS_TYPE");
			}else if(conflationAttributes.getAction() == 1){
				conflation.setType("MERGE_EVENTS_TYPE");
			}
			conflation.setInterval(conflationAttributes.getInterval());
			de.setConflationAttributesEntry(conflation);
		}
		
		//Set publishers to data group
		Iterator<String> publishers = dataGroup.getPublishers();
		while (publishers.hasNext()) {
			String element = (String) publishers.next();
			// Each publisher string is split at its first '@': "pub@node1" gives name "pub" and
			// host "node1", and "a@b@c" gives name "a" and host "b@c". Every string must therefore
			// contain '@'. Otherwise indexOf returns -1 and substring throws
			// StringIndexOutOfBoundsException.
			String name = element.substring(0,element.indexOf("@"));
			String host = element.substring(element.indexOf("@") + 1);
			DataGroupPublisherEntry dgp = objFactory.createDataGroupPublisherEntry();
			dgp.setName(name);
			dgp.setHost(host);
			de.getDataGroupPublisherEntry().add(dgp);
		}
		
		//Set nested data groups
		Iterator<nDataGroup> groups = dataGroup.getGroups();
		while (groups.hasNext()) {
			nDataGroup element = (nDataGroup) groups.next();
			NestedGroupEntry ng = objFactory.createNestedGroupEntry();
			ng.setName(element.getName());
			de.getNestedGroupEntry().add(ng);
		}
		
		
		return de;
	}	

	/*
	 * Create the realm entries
	 */
	private void createRealms(NirvanaRealm config, final nRealmNode theRealm) {
		if (this.parameters.processRealms()) {
			// Passes a new, empty RealmSet. createRealm always attaches the security groups, but
			// it attaches this realm set only when the node has at least one remote realm.
			createRealm(config, objFactory.createRealmSet(), theRealm.getRealmList());
		}
	}

	/*
	 * Create a cluster object if the realm is part of a cluster
	 */
	private void createCluster(NirvanaRealm config, nRealmNode theNode) throws nBaseClientException {
		// getCluster returns null for a realm outside a cluster. In that case only a log line is
		// written, and no cluster set is added even though cluster export was requested.
		nClusterNode node = theNode.getCluster();
		if (node != null) {
			ClusterSet clusterSet = objFactory.createClusterSet();
			List<ClusterEntry> clusters = clusterSet.getClusterEntry();
			// Calls the overload below, which appends exactly one cluster entry to the list.
			createCluster(clusters, node);
			config.setClusterSet(clusterSet);
		} else {
			log("Cluster export selected, however this realm is not part of a cluster");
		}
	}

	/*
	 * Create a cluster entry with its members and sites
	 */
	private void createCluster(List<ClusterEntry> clusterXML, nClusterNode node) throws nBaseClientException {
		// Builds one cluster entry, with one member per realm node in the cluster and one site per
		// cluster site, each site holding its member names.
		ClusterEntry clusterXMLEntry = objFactory.createClusterEntry();
		List<ClusterMember> clusterMember = clusterXMLEntry.getClusterMember();
		Enumeration nodes = node.getNodes();
		nRealmNode realmNode;
		ClusterMember cmNode;

		while (nodes.hasMoreElements()) {
			realmNode = (nRealmNode) nodes.nextElement();
			cmNode = objFactory.createClusterMember();
			cmNode.setName(realmNode.getName());
			// A member's rname is the first connection detail in its session attributes. The
			// cluster itself is asked, for each realm, whether that realm can be master.
			cmNode.setRname(realmNode.getSession().getAttributes().getConnectionDetail(0));
			cmNode.setCanBeMaster(node.canBeMaster(realmNode));
			clusterMember.add(cmNode);
		}
		clusterXMLEntry.setName(node.getName());
		// The entry is added before sites are read, so a cluster whose site iterator is null still
		// appears with its members.
		clusterXML.add(clusterXMLEntry);

		// Process any Site entries
		Iterator sites = node.getSites();
		// A null site iterator ends the method, whereas an empty iterator just leaves the site
		// list empty.
		if (sites == null) {
			return;
		}

		List<ClusterSite> clusSiteEntry = clusterXMLEntry.getClusterSite();
		SiteMember sNode;
		while (sites.hasNext()) {
			nClusterSite curSite = (nClusterSite) sites.next();
			ClusterSite clsEntry = objFactory.createClusterSite();
			clsEntry.setName(curSite.getName());
			clsEntry.setIsPrime(curSite.isPrime());
			clusSiteEntry.add(clsEntry);
			// Site members are plain name strings, each wrapped in its own SiteMember.
			Iterator members = curSite.getIterator();
			List<SiteMember> siteMembers = clsEntry.getSiteMember();
			while (members.hasNext()) {
				String name = (String) members.next();
				sNode = objFactory.createSiteMember();
				sNode.setName(name);
				siteMembers.add(sNode);
			}
		}
	}

	/*
	 * Create security groups and basic local realm entries
	 */
	private void createRealm(NirvanaRealm config, RealmSet realmSet, Vector realms) {
		
		
		// Security groups from the node's manager are exported first, then one RealmEntry is built
		// for each remote realm in the Vector.
		RealmSecurityGroupSet realmSecurityGroupSet = objFactory.createRealmSecurityGroupSet();
		List<RealmSecurityGroup> realmSecurityGroupList = realmSecurityGroupSet.getRealmSecurityGroup();
		
		nSecurityGroupManager sgm = node.getSecurityGroupManager();
		
		
		for (nSecurityGroup group : sgm.getGroups()) {
			
			// The group named Everyone is never written, whatever its letter case. Every other
			// group is written with its members.
			if(group.getName().equalsIgnoreCase("Everyone")) {
				continue;
			}
			
			RealmSecurityGroup realmSecurityGroup = objFactory.createRealmSecurityGroup();
			RealmSecurityGroupEntry realmSecurityGroupEntry = objFactory.createRealmSecurityGroupEntry();
			realmSecurityGroupEntry.setGroupname(group.getName());
			realmSecurityGroup.setRealmSecurityGroupEntry(realmSecurityGroupEntry);
			List<SecurityGroupReferenceEntry> securityGroupReferenceEntryList = realmSecurityGroup.getSecurityGroupReferenceEntry();
			List<SecurityGroupSubjectEntry> securityGroupSubjectEntryList = realmSecurityGroup.getSecurityGroupSubjectEntry();
			
			for (nSubject nSubject : group.getMembers()) {
				
				// Members that are themselves security groups become references by group name. Any
				// other subject is written with its user and host parts.
				if(nSubject instanceof nSecurityGroup) {
					SecurityGroupReferenceEntry securityGroupReferenceEntry = objFactory.createSecurityGroupReferenceEntry();
					securityGroupReferenceEntry.setGroupname(nSubject.getName());
					securityGroupReferenceEntryList.add(securityGroupReferenceEntry);
				} 
				else {
					SecurityGroupSubjectEntry securityGroupSubjectEntry = objFactory.createSecurityGroupSubjectEntry();
					securityGroupSubjectEntry.setName(nSubject.getUser());
					securityGroupSubjectEntry.setHost(nSubject.getHost());
					securityGroupSubjectEntryList.add(securityGroupSubjectEntry);
				}				
				
				
			}
			
			realmSecurityGroupList.add(realmSecurityGroup);
		}		
		
		// The security group set is attached before the empty-list check, so it is present even
		// when there are no remote realms.
		config.setRealmSecurityGroupSet(realmSecurityGroupSet);
		
		if (realms.size() == 0) {
			return;
		}
		List<RealmEntry> realmEntries = realmSet.getRealmEntry();
		RealmEntry realm;

		for (int i = 0; i < realms.size(); i++) {
			realm = objFactory.createRealmEntry();
			nRealmNode rNode = (nRealmNode) realms.elementAt(i);
			realm.setName(rNode.getName());
			
			String rel = nRuntime.sReleaseDetails;
			String[] relinfo = rel.split("\\.");
			// This sets the version again for every realm entry, using the same rule as doExport,
			// so "10.5.0" still gives "10.5" and a string with no dot gives the whole string.
			if(relinfo.length > 1){		
				config.setVersion(relinfo[0] +"."+ relinfo[1]);
			}else{
				config.setVersion(rel);
			}
			config.setBuildInfo(nRuntime.sReleaseDetails);
			// rname is the string form of the remote realm's first connection. Each remote realm
			// must have at least one connection, or elementAt(0) throws
			// ArrayIndexOutOfBoundsException.
			realm.setRname(rNode.getRealm().getConnections().elementAt(0).toString());
			realm.setMountpoint(rNode.getRealm().getMountPoint());
			realmEntries.add(realm);
		}
		// This is reached only after at least one entry was added, because an empty Vector
		// returned earlier, so an empty realm set is never attached.
		config.setRealmSet(realmSet);
	}

	/*
	 * Create a "Realm Config" entry
	 */
	private void createConfiguration(NirvanaRealm config, nRealmNode theNode) {
		// Copies each config group and its items as name/value pairs, in the order the
		// enumerations yield them. The configuration is attached even when the node has no config
		// groups.
		RealmConfiguration rc = objFactory.createRealmConfiguration();
		List<ConfigGroup> configGroups = rc.getConfigGroup();
		Enumeration groups = theNode.getConfigGroups();
		nConfigGroup group;
		ConfigGroup cgXML;
		while (groups.hasMoreElements()) {
			group = (nConfigGroup) groups.nextElement();
			cgXML = objFactory.createConfigGroup();
			cgXML.setName(group.getName());
			List<ConfigItem> configItems = cgXML.getConfigItem();
			Enumeration items = group.getItems();
			while (items.hasMoreElements()) {
				nConfigEntry item = (nConfigEntry) items.nextElement();
				ConfigItem ci = objFactory.createConfigItem();
				ci.setName(item.getName());
				ci.setValue(item.getValue());
				configItems.add(ci);
			}
			configGroups.add(cgXML);

		}
		config.setRealmConfiguration(rc);
	}

	/*
	 * Create an xml multicast configuration entry from a multicast configuration
	 */
	private RealmMulticastConfigurationEntry createMulticastConfiguration(nMulticastConfiguration multicastConfiguration) {
		// The entry from the factory is checked for each of its three sub-entries (basic,
		// security, advanced). Any sub-entry that is null is created and attached before fields
		// are copied into it.
		RealmMulticastConfigurationEntry realmMulticastConfigurationEntry = objFactory.createRealmMulticastConfigurationEntry();
		
		RealmMulticastBasicConfigurationEntry realmMulticastBasicConfigurationEntry = realmMulticastConfigurationEntry.getRealmMulticastBasicConfigurationEntry();
		if(realmMulticastBasicConfigurationEntry==null){
			realmMulticastBasicConfigurationEntry = objFactory.createRealmMulticastBasicConfigurationEntry();
			realmMulticastConfigurationEntry.setRealmMulticastBasicConfigurationEntry(realmMulticastBasicConfigurationEntry);
		}
		
		realmMulticastBasicConfigurationEntry.setName(multicastConfiguration.getName());
		realmMulticastBasicConfigurationEntry.setAdapterAddress(multicastConfiguration.getAdapter());
		realmMulticastBasicConfigurationEntry.setMulticastAddress(multicastConfiguration.getMulticastAddress());
		realmMulticastBasicConfigurationEntry.setAdapterBufferSize((long) multicastConfiguration.getAdapterBufferSize());
		realmMulticastBasicConfigurationEntry.setClientestablishmenttimeout(multicastConfiguration.getClientEstablishmentTimeout());
		realmMulticastBasicConfigurationEntry.setUseforClusters(multicastConfiguration.isUseForCluster());
		realmMulticastBasicConfigurationEntry.setUseforDatagroups(multicastConfiguration.isUseForDataGroups());
		realmMulticastBasicConfigurationEntry.setUseforStatusUpdates(multicastConfiguration.isUseForStatusUpdates());
		realmMulticastBasicConfigurationEntry.setUseforChannels(multicastConfiguration.isUseForChannels());
		realmMulticastBasicConfigurationEntry.setAllowLoopback(multicastConfiguration.isAllowLoopback());
		
		RealmMulticastSecurityConfigurationEntry realmMulticastSecurityConfigurationEntry = realmMulticastConfigurationEntry.getRealmMulticastSecurityConfigurationEntry();
		if(realmMulticastSecurityConfigurationEntry == null){
			realmMulticastSecurityConfigurationEntry = objFactory.createRealmMulticastSecurityConfigurationEntry();
			realmMulticastConfigurationEntry.setRealmMulticastSecurityConfigurationEntry(realmMulticastSecurityConfigurationEntry );
		}
		
		
		// CRC type codes map as follows: 1 gives CRC, 2 gives MD5, 3 gives SHA, and any other
		// value, such as 0, gives NONE.
		switch (multicastConfiguration.getCRCType()) {
		case 1: 
			realmMulticastSecurityConfigurationEntry.setCRCtype("CRC");
			break;
		case 2:
			realmMulticastSecurityConfigurationEntry.setCRCtype("MD5");
			break;
		case 3:
			realmMulticastSecurityConfigurationEntry.setCRCtype("SHA");
			break;
		default:
			realmMulticastSecurityConfigurationEntry.setCRCtype("NONE");
			break;
		}
	
		// Encryption levels 1, 2 and 3 give AES-128, AES-192 and AES-256 respectively. Any other
		// level is written as NONE.
		switch (multicastConfiguration.getEncryptionLevel()) {
		case 1:
			realmMulticastSecurityConfigurationEntry.setEncryptionlevel("AES-128");
			break;
		case 2:
			realmMulticastSecurityConfigurationEntry.setEncryptionlevel("AES-192");
			break;
		case 3:
			realmMulticastSecurityConfigurationEntry.setEncryptionlevel("AES-256");
			break;
		default:
			realmMulticastSecurityConfigurationEntry.setEncryptionlevel("NONE");
			break;
		}

		
		realmMulticastSecurityConfigurationEntry.setRotateEncryptionKeyTime((long) multicastConfiguration.getRotateEncryptionKeyTime());
		// The key rotation count from the configuration goes into the XML field named
		// RotateEnryptionKeyWait.
		realmMulticastSecurityConfigurationEntry.setRotateEnryptionKeyWait((long) multicastConfiguration.getRotateEncryptionKeyCount());
		realmMulticastSecurityConfigurationEntry.setSessionIDSize((long) multicastConfiguration.getUniqueSessionIDSize());

		
		RealmMulticastAdvancedConfigurationEntry realmMulticastAdvancedConfigurationEntry = realmMulticastConfigurationEntry.getRealmMulticastAdvancedConfigurationEntry();
		if(realmMulticastAdvancedConfigurationEntry==null){
			realmMulticastAdvancedConfigurationEntry = objFactory.createRealmMulticastAdvancedConfigurationEntry();
			realmMulticastConfigurationEntry.setRealmMulticastAdvancedConfigurationEntry(realmMulticastAdvancedConfigurationEntry);
		}
		
		
		// Mode 1 gives NACK-WINDOW and mode 2 gives BROADCAST. Every other mode, including 0, is
		// written as ACK-WINDOW.
		switch (multicastConfiguration.getMode()) {
		case 1:
			realmMulticastAdvancedConfigurationEntry.setACKmode("NACK-WINDOW");
			break;
		case 2:
			realmMulticastAdvancedConfigurationEntry.setACKmode("BROADCAST");
			break;
		default:	
			realmMulticastAdvancedConfigurationEntry.setACKmode("ACK-WINDOW");
			break;
		}
		
		realmMulticastAdvancedConfigurationEntry.setKeepAliveInterval((long) multicastConfiguration.getKeepAliveInterval());
		realmMulticastAdvancedConfigurationEntry.setPacketTTL((long) multicastConfiguration.getTTL());
		realmMulticastAdvancedConfigurationEntry.setTrafficClass((long) multicastConfiguration.getTrafficClass());
		realmMulticastAdvancedConfigurationEntry.setFlusherInterval((long) multicastConfiguration.getFlusherInterval());
		realmMulticastAdvancedConfigurationEntry.setAckWindowsize((long) multicastConfiguration.getAckWindowSize());
		realmMulticastAdvancedConfigurationEntry.setUnackedWindowsize((long) multicastConfiguration.getUnAckedWindowSize());
		realmMulticastAdvancedConfigurationEntry.setPacketSize((long) multicastConfiguration.getPacketSize());
		// The receiver-side size comes from getMaxOutstandingPackets, and the sender-side size on
		// the next line comes from getOutstandingPacketsQueueSize.
		realmMulticastAdvancedConfigurationEntry.setReceiverOutstandingPacketSize((long) multicastConfiguration.getMaxOutstandingPackets());
		realmMulticastAdvancedConfigurationEntry.setSenderOutstandingPacketSize((long) multicastConfiguration.getOutstandingPacketsQueueSize());
		realmMulticastAdvancedConfigurationEntry.setPeakDetectionRate((long) multicastConfiguration.getPeakRate());
		
		
		
		
		
		return realmMulticastConfigurationEntry;
	}
	
	/*
	 * Create realm "Interface" entries
	 */
	private void createInterfaces(NirvanaRealm config, nRealmNode theNode) {
		// Interface Manager should exist in the local realm node
		nInterfaceManager intMan = theNode.getInterfaceManager();
		// Create Interface Set
		RealmInterfaceSet intSet = objFactory.createRealmInterfaceSet();
		// These six lists are obtained from intSet, so adding to them fills the set that is
		// attached to the root at the end.
		List<RealmNSPInterfaceEntry> nspSet = intSet.getRealmNSPInterface();
		List<RealmNHPInterfaceEntry> nhpSet = intSet.getRealmNHPInterface();
		List<RealmNSPSInterfaceEntry> nspsSet = intSet.getRealmNSPSInterface();
		List<RealmNHPSInterfaceEntry> nhpsSet = intSet.getRealmNHPSInterface();
		List<RealmSHMConfigurationEntry> shmSet = intSet.getRealmSHMConfiguration();
		List<RealmMulticastConfigurationEntry> multicastSet = intSet.getRealmMulticastConfiguration();
		
		nMulticastManager multicastManager = theNode.getMulticastManager();
		// Every multicast configuration is exported, whatever the via and plugin flags are set to.
		Vector multicastConfigurations = multicastManager.getMulticastConfigurations();
		for(int i=0;i<multicastConfigurations.size();i++) {
			RealmMulticastConfigurationEntry rmce = createMulticastConfiguration((nMulticastConfiguration) multicastConfigurations.elementAt(i));
			multicastSet.add(rmce);
		}
		
		
		Vector interfaces = intMan.getInterfaces();
		for(int i=0;i<interfaces.size();i++) {
			nInterfaceStatus is = ((nInterfaceStatus)interfaces.elementAt(i));
			nInterface inf = is.getInterface();
			// Shared-memory interfaces get their own entry type, carrying only name, buffer size,
			// directory and timeout. Every other interface gets the common RealmInterfaceEntry
			// built below.
			if(inf instanceof nSharedMemoryInterface){
				nSharedMemoryInterface shm = (nSharedMemoryInterface) inf;
				RealmSHMConfigurationEntry shmEntry = objFactory.createRealmSHMConfigurationEntry();
				shmEntry.setName(shm.getName());
				shmEntry.setBuffersize(shm.getBufferSize());
				shmEntry.setDirectory(shm.getDirectoryPath());
				shmEntry.setTimeout(shm.getTimeout());
				shmSet.add(shmEntry);
			} else {
				RealmInterfaceEntry rie = objFactory.createRealmInterfaceEntry();
				rie.setAcceptThreads(inf.getThreadCount());
				rie.setAdapter(inf.getAdapter());
				rie.setAuthtime(inf.getAuthTimeOut());
				rie.setAdvertise(inf.canAdvertise());
				rie.setAutostart(inf.willAutostart());
				rie.setEnableNIO(inf.isAllowNIO());
				rie.setName(inf.getName());
				rie.setPort(inf.getPort());
				rie.setBacklog(inf.getBacklog());	
				rie.setAllowforinterrealm(inf.isInterRealmAllow());
				rie.setReceivebuffersize(inf.getRecvBufferSize());
				rie.setSendbuffersize(inf.getSendBufferSize());
				rie.setAlias(inf.getAdapaterAlias());
				rie.setAllowclientconnections(inf.isClientConnectionsAllowed());

				// via and ips stay null unless via export is on. Each branch below checks
				// processVia before calling via.size(), so via is read only after it was fetched.
				// The permission set is attached only when the via list has entries.
				nACL via=null;
				InterfacePermissionSet ips=null;
				if(this.parameters.processVia()){
					via = inf.getViaList();			
					ips = objFactory.createInterfacePermissionSet();			
					createViaPermissions(ips, via);
				}
				// For a type that passes more than one instanceof test, the first matching branch
				// wins. An interface that matches none of the four tests is built but not added to
				// any list.
				if(inf instanceof nSSLInterface) {
					RealmNSPSInterfaceEntry nsps = objFactory.createRealmNSPSInterfaceEntry();
					nsps.setRealmInterface(rie);
					if(this.parameters.processVia() && via.size() > 0){
						nsps.setInterfacePermissionSet(ips);
					}
					
					RealmInterfaceSupportedCipherSet risc = objFactory.createRealmInterfaceSupportedCipherSet();
					String[] cipher = ((nSSLInterface)inf).getEnabledCiphers();
					// When getEnabledCiphers returns null, a single cipher entry with an empty
					// name is written instead of leaving the cipher set empty.
					if(cipher != null){
						List<RealmInterfaceSupportedCipher> riscList = risc.getRealmInterfaceSupportedCipher();
						for(String str : cipher){
							RealmInterfaceSupportedCipher results = objFactory.createRealmInterfaceSupportedCipher();	
							results.setName(str);
							riscList.add(results);
						}
					}	
					else{
						List<RealmInterfaceSupportedCipher> riscList = risc.getRealmInterfaceSupportedCipher();
						RealmInterfaceSupportedCipher results = objFactory.createRealmInterfaceSupportedCipher();
						results.setName("");
						riscList.add(results);
					}
					nsps.setRealmInterfaceSupportedCipherSet(risc);
					
					RealmInterfaceSSLConfig ssl = objFactory.createRealmInterfaceSSLConfig();
					
					nSSLInterface sslInf = (nSSLInterface)inf;
					ssl.setEnableClientValidation(sslInf.getCertRequired());
					ssl.setCertificateAlias(sslInf.getAlias());
					ssl.setKeyStorePath(sslInf.getKeyStore());
					ssl.setTrustStorePath(sslInf.getTrustStore());
					nsps.setRealmInterfaceSSLConfig(ssl);
					// The CRL file is set only when present. Key store, trust store, alias and the
					// client-validation flag are copied as given.
					if(sslInf.getCRLFile()!=null){
						ssl.setCRLFile(sslInf.getCRLFile());
					}
					nspsSet.add(nsps);
				} else if(inf instanceof nSocketInterface) {
					RealmNSPInterfaceEntry nspEnt = objFactory.createRealmNSPInterfaceEntry();
					nspEnt.setRealmInterface(rie);
					if(this.parameters.processVia() && via.size() > 0){
						nspEnt.setInterfacePermissionSet(ips);
					}
					nspSet.add(nspEnt);
				} else if(inf instanceof nHTTPSInterface) {
					RealmNHPSInterfaceEntry nhps = objFactory.createRealmNHPSInterfaceEntry();
					nhps.setRealmInterface(rie);
					if(this.parameters.processVia() && via.size() > 0){
						nhps.setInterfacePermissionSet(ips);
					}					
					nHTTPSInterface httpSinf = (nHTTPSInterface) inf;
					
					// Passing httpSinf here means nHTTPSInterface is a subtype of nHTTPInterface.
					// That is why the HTTPS test comes before the HTTP test; in the reverse order,
					// secure interfaces would be exported without their cipher and SSL data.
					JavascriptConfigEntryType jcet = getJavascriptConfigEntryType(httpSinf);
					nhps.setJavascriptConfigEntry(jcet);

					// Plugins are exported only when plugin export is on and the interface has at
					// least one plugin. A null or empty Vector adds nothing.
					if(this.parameters.processPlugins()){
						Vector plugin = httpSinf.getPlugin();
						if(plugin != null && plugin.size() > 0){
							createPlugins(nhps.getRealmInterfacePlugin(),plugin);
						}
					}
					
					RealmInterfaceSupportedCipherSet risc = objFactory.createRealmInterfaceSupportedCipherSet();
					String[] cipher = httpSinf.getEnabledCiphers();
					if(cipher != null){
						List<RealmInterfaceSupportedCipher> riscList = risc.getRealmInterfaceSupportedCipher();
						for(String str : cipher){
							RealmInterfaceSupportedCipher results = objFactory.createRealmInterfaceSupportedCipher();
							results.setName(str);
							riscList.add(results);
						}
					}	
					else{
						List<RealmInterfaceSupportedCipher> riscList = risc.getRealmInterfaceSupportedCipher();
						RealmInterfaceSupportedCipher results = objFactory.createRealmInterfaceSupportedCipher();
						results.setName("");
						riscList.add(results);
					}
					nhps.setRealmInterfaceSupportedCipherSet(risc);
					
					RealmInterfaceSSLConfig ssl = objFactory.createRealmInterfaceSSLConfig();
					ssl.setEnableClientValidation(httpSinf.getCertRequired());
					ssl.setCertificateAlias(httpSinf.getAlias());
					ssl.setKeyStorePath(httpSinf.getKeyStore());
					ssl.setTrustStorePath(httpSinf.getTrustStore());
					if(httpSinf.getCRLFile()!=null){
						ssl.setCRLFile(httpSinf.getCRLFile());
					}
					nhps.setRealmInterfaceSSLConfig(ssl);
					nhpsSet.add(nhps);
				} else if(inf instanceof nHTTPInterface) {
					RealmNHPInterfaceEntry nhpEnt = objFactory.createRealmNHPInterfaceEntry();
					nhpEnt.setRealmInterface(rie);
					if(this.parameters.processVia() && via.size() > 0){
						nhpEnt.setInterfacePermissionSet(ips);
					}
					
					nHTTPInterface httpInf = (nHTTPInterface) inf;
					
					JavascriptConfigEntryType jcet = getJavascriptConfigEntryType(httpInf);
					nhpEnt.setJavascriptConfigEntry(jcet);
					
					if(this.parameters.processPlugins()){
						Vector plugin = httpInf.getPlugin();
						if(plugin != null && plugin.size() > 0){
							createPlugins(nhpEnt.getRealmInterfacePlugin(),plugin);
						}
					}							
					nhpSet.add(nhpEnt);
				}
			}
		}
		config.setRealmInterfaces(intSet);
	}

	/**
	 * Copies the web socket, native comet, long-poll delay, GZIP and CORS settings. It then adds
	 * one entry per custom header with its key, value and user agents; a null or empty header list
	 * leaves that list empty.
	 */
	private JavascriptConfigEntryType getJavascriptConfigEntryType(nHTTPInterface inf) {
		JavascriptConfigEntryType jcet = objFactory.createJavascriptConfigEntryType();
		jcet.setEnableWebSockets(inf.isWebSocketEnabled());
		jcet.setEnableJavaScript(inf.isNativeCometAllowed());
		jcet.setAjaxLPActiveDelay(inf.getAjaxLPActiveDelay());
		jcet.setAjaxLPIdleDelay(inf.getAjaxLPIdleDelay());
		jcet.setCORSAllowCredentials(inf.isAllowCrossOriginCredentials());
		jcet.setEnableGZipLP(inf.isEnableGZIP());
		jcet.setCORSAllowedOrigins(inf.getAllowedOrigins());
		jcet.setMinimumBytesBeforeGZIP(inf.getMinimumBytesBeforeGZIP());
		List<CustomHeadersConfigEntryType> cList = jcet.getCustomHeadersConfig();
		ArrayList<nCustomHeader> privList = inf.getCustomHeaders();
		if(privList != null && privList.size() > 0){
			 Iterator<nCustomHeader> iter = privList.iterator();
			 while(iter.hasNext()){			 
				 nCustomHeader ch = (nCustomHeader) iter.next();			 
				 CustomHeadersConfigEntryType chcet = objFactory.createCustomHeadersConfigEntryType();
				 chcet.setKey(ch.getKey());
				 chcet.setValue(ch.getValue());
				 chcet.setUserAgents(ch.getUserAgents());
				 cList.add(chcet);
			 }
		}
		return jcet;
	}

	/*
	 * Create plugin lists and entries for a particular interface
	 */
	private void createPlugins(List<RealmInterfacePluginEntry> plugins, Vector plugin) {
		// Each plugin is recognised by its name, compared ignoring case, and the matching helper
		// copies its config entries. A name that matches none of the seven still yields an entry
		// with mount point and name, but with no plugin-specific object.
		for (int i = 0; i < plugin.size(); i++) {
			nPluginConfiguration refPlug = (nPluginConfiguration) plugin.elementAt(i);
			final String realmName = refPlug.getName();
			RealmInterfacePluginEntry rep = objFactory.createRealmInterfacePluginEntry();
			if (realmName.equalsIgnoreCase("File Plugin")) {
				NirvanaFilePluginEntry xmlObject = objFactory.createNirvanaFilePluginEntry();
				createFilePlugin(xmlObject, refPlug);
				rep.setNirvanaFilePlugin(xmlObject);
			} else if (realmName.equalsIgnoreCase("Nirvana XML Plugin")) {
				NirvanaXMLPluginEntry xmlObject = objFactory.createNirvanaXMLPluginEntry();
				createXMLPlugin(xmlObject, refPlug);
				rep.setNirvanaXMLPlugin(xmlObject);
			} else if (realmName.equalsIgnoreCase("Proxy Pass through Plugin")) {
				NirvanaProxyPassThroughPluginEntry xmlObject = objFactory.createNirvanaProxyPassThroughPluginEntry();
				createProxyPlugin(xmlObject, refPlug);
				rep.setNirvanaProxyPassThroughPlugin(xmlObject);
			} else if (realmName.equalsIgnoreCase("Nirvana REST plugin")) {
				NirvanaRESTPluginEntry xmlObject = objFactory.createNirvanaRESTPluginEntry();
				createRESTPlugin(xmlObject, refPlug);
				rep.setNirvanaRESTPlugin(xmlObject);
			} else if (realmName.equalsIgnoreCase("Realm Status Plugin")) {
				NirvanaStatusPluginEntry xmlObject = objFactory.createNirvanaStatusPluginEntry();
				createStatusPlugin(xmlObject, refPlug);
				rep.setNirvanaStatusPlugin(xmlObject);
			} else if (realmName.equalsIgnoreCase("ServletPlugin")) {
				NirvanaServletPluginEntry xmlObject = objFactory.createNirvanaServletPluginEntry();
				createServletlugin(xmlObject, refPlug);
				rep.setNirvanaServletPlugin(xmlObject);
			} else if (realmName.equalsIgnoreCase("Change Password Plugin")) {
				NirvanaPasswordPluginEntry xmlObject = objFactory.createNirvanaPasswordPluginEntry();
				createPasswordPlugin(xmlObject, refPlug);
				rep.setNirvanaPasswordPlugin(xmlObject);
			}

			rep.setMountPoint(refPlug.getMountPoint());
			rep.setName(refPlug.getName());
			plugins.add(rep);
		}
	}

	/*
	 * Create the Interface VIA permissions
	 */
	private void createViaPermissions(InterfacePermissionSet pSet, nACL via) {

		List<InterfaceACLEntry> ic = pSet.getInterfaceACLEntry();
		List<InterfaceGroupACLEntry> ig = pSet.getInterfaceGroupACLEntry();
		// Via entries are split by isGroup. Group entries keep only the group name, and user
		// entries keep both name and host.
		Enumeration entries = via.getEntries();
		nInterfaceViaEntry entry;
		while (entries.hasMoreElements()) {
			entry = (nInterfaceViaEntry) entries.nextElement();
			if (entry.isGroup()) {
				ig.add(createInterfaceGroupACLEntry(entry));
			} else {
				ic.add(createInterfaceACLEntry(entry));
			}
		}
	}

	/*
	 * Create a container ACL
	 */
	private void createContainerACL(NirvanaRealm config, nContainer node) throws nBaseClientException, nBaseAdminException {
		// Recurses depth first through nested containers, so every leaf below this container
		// reaches createLeafACL in enumeration order.
		Enumeration nodes = node.getNodes();
		nNode tmpNode;
		while (nodes.hasMoreElements()) {
			tmpNode = (nNode) nodes.nextElement();
			if (tmpNode instanceof nLeafNode) {
				createLeafACL(config, (nLeafNode) tmpNode);
			} else if (tmpNode instanceof nContainer) {
				createContainerACL(config, (nContainer) tmpNode);
			}
		}
	}

	/*
	 * Create a leaf ACL entry
	 */
	private void createLeafACL(NirvanaRealm config, nLeafNode node) throws nBaseClientException, nBaseAdminException {

		// A leaf that is not a channel is treated as a queue. Each target method applies its own
		// flags and filter.
		if (node.isChannel()) {
			createChannelACL(config, node);
		} else {
			createQueueACL(config, node);
		}
	}

	/*
	 * Create channel attributes
	 */
	private ChannelAttributesEntry createChannelAttributes(nLeafNode node) throws nBaseClientException {
		// Returns null when neither channel config nor channel ACLs are exported. With channels
		// off but ACLs on, only the full name is written, so the permission set can still be tied
		// to its channel. With channels on, the full attribute entry is built.
		boolean processChannels = parameters.processChannels();
		boolean processChannelAcls = parameters.processChannelAcls();

		if (!processChannels && !processChannelAcls) {
			return null;
		}

		ChannelAttributesEntry cae = null;
		if (!processChannels && processChannelAcls) { // we need to supply a name of this channel
			cae = objFactory.createChannelAttributesEntry();
			cae.setName(node.getAttributes().getFullName());
		} else if (processChannels) {
			cae = createChannelAttributesEntry(node);
		}
		return cae;
	}

	/*
	 * Create queue attributes
	 */
	private ChannelAttributesEntry createQueueAttributes(nLeafNode node) throws nBaseClientException {
		// Makes the same three-way choice as createChannelAttributes, but driven by the queue
		// flags, so a queue exported for its ACLs alone carries just its full name.
		boolean processQueues = parameters.processQueues();
		boolean processQueueAcls = parameters.processQueueAcls();

		if (!processQueues && !processQueueAcls) {
			return null;
		}

		ChannelAttributesEntry cae = null;
		if (!processQueues && processQueueAcls) { // we need to supply a name of this queue
			cae = objFactory.createChannelAttributesEntry();
			cae.setName(node.getAttributes().getFullName());
		} else if (processQueues) {
			cae = createChannelAttributesEntry(node);
		}
		return cae;
	}

	/**
	 * Create an xml channel attributes entry from a leaf node.
	 * @param node a leaf node
	 */
	private ChannelAttributesEntry createChannelAttributesEntry(nLeafNode node) throws nBaseClientException {
		ChannelAttributesEntry entry = objFactory.createChannelAttributesEntry();

		nChannelAttributes ca = node.getAttributes();
		
		// findDeadEventStore may return null, in which case no dead event store name is set on the
		// entry.
		nLeafNode deadStore = node.findDeadEventStore();
		if(deadStore!=null){
			entry.setDeadEventStore(deadStore.getName());
		}
		
		// Set the attributes specific entry
		entry.setName(ca.getFullName());
		entry.setTTL(ca.getTTL());
		entry.setCapacity(ca.getMaxEvents());

		// A negative last event ID, for example -1, is written as 0. Zero and positive IDs pass
		// through unchanged.
		long eid = node.getLastEID();
		if (eid < 0) {
			eid = 0;
		}
		entry.setEID(eid);

		entry.setJmsEngine(ca.isJMSEngine());		
		entry.setMergeEngine(ca.isMergeEngine());
		setChannelType(entry, ca);
		entry.setClusterWide(ca.isClusterWide());
		return entry;
	}

	/**
	 * Set the channel type for an export entry.
	 * @param entry a channel attributes entry
	 * @param ca the channel attributes
	 */
	private void setChannelType(ChannelAttributesEntry entry, nChannelAttributes ca) {
		// Type codes 1 to 5, 7 and 8 map to the names below. Any other code, for instance 6, falls
		// to the default and is exported as RELIABLE_TYPE, the same as code 1.
		switch (ca.getType()) {
		case 1:
			entry.setType("RELIABLE_TYPE");
			break;
		case 2:
			entry.setType("PERSISTENT_TYPE");
			break;
		case 3:
			entry.setType("MIXED_TYPE");
			break;
		case 4:
			entry.setType("SIMPLE_TYPE");
			break;
		case 5:
			entry.setType("TRANSIENT_TYPE");
			break;
		case 7:
			entry.setType("OFF_HEAP_TYPE");
			break;
		case 8:
			entry.setType("PAGED_TYPE");
			break;
		default:
			entry.setType("RELIABLE_TYPE");
			break;
		}
	}

	/**
	 * Returns events only when JNDI export is on and the leaf is the channel whose full name is
	 * /naming/defaultContext. Every other leaf, and a leaf with null attributes, gets null.
	 */
	private EventsSet createJndiEventsSet(nLeafNode node) throws nBaseClientException {
		if (!this.parameters.processJndi()) {
			return null;
		}

		final nChannelAttributes ca = node.getAttributes();
		if (ca != null) {
			if (ca.getFullName().equals("/naming/defaultContext")) {
				final nChannel channel = node.getRealm().getSession().findChannel(ca);
				// The event count read up front bounds the loop. Each converted event lowers cnt,
				// so at most that many events are read, even if more arrive during the export.
				long cnt = channel.getEventCount();
				final EventsSet xmlEvents = objFactory.createEventsSet();

				final long startEid = 0;
				final List<Event> events = xmlEvents.getEvent();
				// Iteration starts at event ID 0, and each getNext call waits up to 5000 ms.
				final nChannelIterator iter = channel.createIterator(startEid);
				final int t_waitForMsec = 5000;
				nConsumeEvent ne = null;

				while (cnt > 0) {
					try {
						ne = iter.getNext(t_waitForMsec);
						// A null from getNext is not counted, so the loop tries again until cnt
						// reaches 0 or an exception stops it.
						if (ne != null) {
							exportEventToXML(ne, events);
							cnt--;
						}
					} catch (final nRequestTimedOutException ex) {
						// A timeout ends the read quietly, keeping whatever was exported so far.
						// Any other exception, including one rethrown by exportEventToXML, is
						// logged and also ends the read, so a partial set is still returned.
						break;
					} catch (final Exception ex) {
						this.log("Following Exception occured while trying to consume events : " + ex.getMessage());
						break;
					}
				}
				// Both ways out of the loop, the break and cnt reaching 0, pass through this close
				// before the set is returned.
				iter.close();
				return xmlEvents;
			}
		}
		return null;
	}

	/**
	 * Appends one XML event holding the tag, the ID as a BigInteger, the raw data, and those
	 * attributes and properties whose values are not null. Each value is written as its toString,
	 * with the simple class name as its type, so an Integer 42 becomes value "42" with type
	 * "Integer". Failures are logged and rethrown, and the caller then stops reading.
	 */
	private void exportEventToXML(final nConsumeEvent ne, final List<Event> events) throws Exception {
		final Event event = objFactory.createEvent();

		event.setTag(ne.getEventTag());
		event.setId(BigInteger.valueOf(ne.getEventID()));
		event.setEventData(ne.getEventData());

		try {
			if (ne.hasAttributes()) {
				final nEventAttributes attributes = ne.getAttributes();
				final Enumeration en = attributes.getAttributeNamesEnumeration();
				final EventAttribSet attriSet = objFactory.createEventAttribSet();
				final List<EventAttrib> attriSetList = attriSet.getEventAttrib();
				String key;
				Object value;
				while (en.hasMoreElements()) {
					key = en.nextElement().toString();
					value = attributes.getAttribute(key);
					if (value != null) {
						final EventAttrib attrib = objFactory.createEventAttrib();
						attrib.setName(key);
						attrib.setValue(value.toString());
						attrib.setType(value.getClass().getSimpleName());
						attriSetList.add(attrib);
					}
				}
				event.setEventAttribSet(attriSet);
			}
		} catch (final Exception ex) {
			this.log("\nEx while exporting event's attributes: " + ex.toString());
			throw ex;
		}

		try {
			final nEventProperties properties = ne.getProperties();

			if (properties != null) {
				final EventPropSet propSet = objFactory.createEventPropSet();
				final List<EventProp> propSetList = propSet.getEventProp();

				final nEventPropertiesIterator keyIter = properties.getKeyIterator();
				String key;
				Object value;
				while (keyIter.hasNext()) {
					key = keyIter.next().toString();
					value = properties.get(key);
					if (value != null) {
						final EventProp prop = objFactory.createEventProp();
						prop.setName(key);
						prop.setValue(value.toString());
						prop.setType(value.getClass().getSimpleName());
						propSetList.add(prop);
					}
				}
				event.setEventPropSet(propSet);
			}
		} catch (final Exception ex) {
			this.log("\nEx while exporting event's props: " + ex.toString());
			throw ex;
		}

		// The event is appended only after both the attribute and the property sections succeed,
		// so an event that fails is never left half added.
		events.add(event);
	}

	/*
	 * Create store properties for a store
	 */
	private StorePropertiesEntry createStoreProperties(nLeafNode node, boolean createStore) {
		// Returns null when createStore is false, which leaves the store properties element out.
		// Otherwise every store property is copied as it is.
		StorePropertiesEntry spe = null;
		if (createStore) {
			nStoreProperties np = node.getAttributes().getProperties();
			spe = objFactory.createStorePropertiesEntry();
			spe.setCacheOnReload(np.getCacheOnReload());
			spe.setClientMergeEngineClassname(np.getClientMergeEngineClassname());
			spe.setFanoutArchiveTarget(np.getFanoutArchiveTarget());
			spe.setEnableCaching(np.getEnableCaching());
			spe.setEnableReadBuffering(np.getEnableReadBuffering());
			spe.setSyncMaxBatchSize(np.getSyncMaxBatchSize());
			spe.setHonorCapacityWhenFull(np.getHonorCapacityWhenFull());
			spe.setPerformAutomaticMaintenance(np.getPerformAutomaticMaintenance());
			spe.setReadBufferSize(np.getReadBufferSize());
			spe.setSyncBatchTime(np.getSyncBatchTime());
			spe.setSyncOnEachWrite(np.canSyncOnEachWrite());
			spe.setPriority(np.getPriority());
			spe.setEnableMulticast(np.enableMulticast());
			spe.setMultiFileEventsPerSpindle(np.getMultiFileEventsPerSpindle());
			spe.setStampDictionary(np.getStampDictionary());
		}
		return spe;
	}

	/*
	 * Create a key set for a channel
	 */
	private ChannelKeySet createChannelKeySet(nLeafNode node) {
		// Returns null when channel export is off. A null or empty key array gives an empty set
		// rather than null, though createChannelACL calls this only when keys exist.
		if (!parameters.processChannels()) {
			return null;
		}
		ChannelKeySet cks = objFactory.createChannelKeySet();
		List<ChannelKeyEntry> lst = cks.getChannelKeyEntry();
		nChannelAttributes ca = node.getAttributes();
		nChannelPublishKeys keys[] = ca.getPublishKeys();
		if (keys != null && keys.length > 0) {
			for (nChannelPublishKeys key : keys) {
				ChannelKeyEntry cke = objFactory.createChannelKeyEntry();
				cke.setKeyName(key.getName());
				cke.setKeyDepth(key.getDepth());
				lst.add(cke);
			}
		}
		return cks;
	}

	/*
	 * Create Channel join entries
	 */
	private ChannelJoinSet createChannelJoinSet(nLeafNode node) throws nBaseClientException {
		// Returns null when neither channels nor joins are exported. It also returns null when no
		// outbound join was found, because the set is returned only when count > 0.
		if (!parameters.processChannels() && !parameters.processJoins()) {
			return null;
		}

		ChannelJoinSet cjs = null;
		ChannelJoinEntry cje = null;
		cjs = objFactory.createChannelJoinSet();
		List<ChannelJoinEntry> cjses = cjs.getChannelJoinEntry();

		String from;
		String to;
		boolean isCluster = false;
		nRealmNode realm = node.getRealm();
		int count = 0;

		// Inside a cluster, both ends of a join are written as channel full names. Outside a
		// cluster, they are written as absolute node paths.
		if (realm.getCluster() != null) {
			isCluster = true;
		}

		if (this.parameters.processJoins()) {
			Enumeration ejoins = node.getOutboundJoins();
			if (ejoins != null) {
				while (ejoins.hasMoreElements()) {
					nJoinDetails jd = (nJoinDetails) ejoins.nextElement();
					from = node.getAbsolutePath();
					to = jd.getRemoteNode().getAbsolutePath();
					if (isCluster) {
						from = node.getAttributes().getFullName();
						to = jd.getRemoteNode().getAttributes().getFullName();
					}
					cje = objFactory.createChannelJoinEntry();
					cje.setTo(to);
					cje.setFilter(jd.getSelector());
					cje.setHopcount(jd.getHopCount());
					cje.setAllowPurge(jd.allowPurgeRequests());
					cje.setFrom(from);
					cje.setArchival(jd.isArchival());
					cjses.add(cje);
					count++;
				}
			}
		}

		return (count > 0) ? cjs : null;
	}

	/*
	 *Create a durable set for a channel
	 */
	private DurableSet createDurableSet(nLeafNode node) throws nSessionPausedException, nRequestTimedOutException, nUnknownRemoteRealmException, nIllegalArgumentException,
			nSessionNotConnectedException, nIllegalChannelMode, nUnexpectedResponseException, nChannelNotFoundException, nSecurityException, nNameDoesNotExistException {

		// Only durable export fills the set. With channels on but durables off, the set is created
		// but count stays 0, so null is returned.
		if (!parameters.processChannels() && !parameters.processDurables()) {
			return null;
		}

		DurableSet ds = null;
		DurableEntry de = null;
		ds = objFactory.createDurableSet();
		List<DurableEntry> dsl = ds.getDurableEntry();

		nChannelAttributes ca = node.getAttributes();
		nDurable[] durables;
		int count = 0;
		if (this.parameters.processDurables()) {
			// Durables are fetched live through the session's channel lookup. Any of the declared
			// client exceptions can therefore be thrown here, and they propagate to the caller.
			durables = node.getRealm().getSession().findChannel(ca).getDurableManager().getAll();
			if (durables != null) {
				for (nDurable durable : durables) {
					de = objFactory.createDurableEntry();
					de.setName(durable.getName());
					de.setEID(durable.getEID());
					de.setOutstandingEvents(durable.getOutstandingEvents());
					de.setClusterWide(durable.isClusterWide());
					de.setPersistent(durable.isPersistent());
					de.setShared(durable.isShared());
					de.setPriorityEnabled(durable.isPriorityEnabled());
					de.setSerial(durable.isSerial());
					dsl.add(de);
					count++;
				}
			}
		}

		return (count > 0) ? ds : null;
	}

	/*
	 * Create the queue entries
	 */
	private void createQueueACL(NirvanaRealm config, nLeafNode node) throws nBaseClientException, nBaseAdminException {
		// A queue is skipped entirely when neither queue config nor queue ACLs are exported, or
		// when the queue filter rejects its absolute path.
		if (!this.parameters.processQueues() && !this.parameters.processQueueAcls()) {
			return;
		}

		if (this.queuefilter != null) {
			if (!this.queuefilter.matches(node.getAbsolutePath())) {
				this.log("Queue " + node.getAbsolutePath() + " ignored as it does not match filter");
				return;
			}
		}

		// The queue set is created on first use and attached right away, so later queues append to
		// the same set.
		QueueSet qs = null;
		qs = config.getQueueSet();
		if (qs == null) {
			qs = objFactory.createQueueSet();
			config.setQueueSet(qs);
		}
		List<QueueEntry> qes = qs.getQueueEntry();
		QueueEntry qe = objFactory.createQueueEntry();

		qe.setChannelAttributesEntry(createQueueAttributes(node));
		// Store properties are filled only when queues themselves are exported. With ACLs alone,
		// false is passed and null comes back.
		qe.setStorePropertiesEntry(createStoreProperties(node, this.parameters.processQueues()));

		if (this.parameters.processQueueAcls()) {
			QueuePermissionSet qeps = objFactory.createQueuePermissionSet();
			List<QueueACLEntry> uentries = qeps.getQueueACLEntry();
			List<QueueGroupACLEntry> gentries = qeps.getQueueGroupACLEntry();

			Enumeration acls = node.getACLs().getEntries();
			while (acls.hasMoreElements()) {
				// Each ACL entry becomes either a group entry, keyed by group name, or a user
				// entry, keyed by name and host, with the same permission flags. Peek comes from
				// canRead and push from canWrite.
				nChannelACLEntry entry = (nChannelACLEntry) acls.nextElement();
				if (entry.isGroup()) {
					QueueGroupACLEntry qgae = objFactory.createQueueGroupACLEntry();
					qgae.setGroupname(entry.getName());
					qgae.setListACLEntries(entry.canList());
					qgae.setModifyACLEntries(entry.canModify());
					qgae.setFullControl(entry.hasFullPrivileges());
					qgae.setPeek(entry.canRead());
					qgae.setPop(entry.canPop());
					qgae.setPush(entry.canWrite());
					qgae.setPurge(entry.canPurge());
					gentries.add(qgae);
				} else {
					QueueACLEntry qea = objFactory.createQueueACLEntry();
					qea.setHost(entry.getHost());
					qea.setName(entry.getName());
					qea.setListACLEntries(entry.canList());
					qea.setModifyACLEntries(entry.canModify());
					qea.setFullControl(entry.hasFullPrivileges());
					qea.setPeek(entry.canRead());
					qea.setPop(entry.canPop());
					qea.setPush(entry.canWrite());
					qea.setPurge(entry.canPurge());
					uentries.add(qea);
				}
			}
			qe.setQueuePermissionSet(qeps);
		}
		qes.add(qe);
	}

	/*
	 * Create the channel entries
	 */
	private void createChannelACL(NirvanaRealm config, nLeafNode node) throws nBaseClientException, nBaseAdminException {
		// JNDI export alone is enough to create a channel entry, because that is how the naming
		// context channel's events reach the export.
		if (!this.parameters.processChannels() && !this.parameters.processChannelAcls() && !this.parameters.processJndi()) {
			return;
		}

		if (this.channelfilter != null) {
			if (!this.channelfilter.matches(node.getAbsolutePath())) {
				this.log("Channel " + node.getAbsolutePath() + " ignored as it does not match filter");
				return;
			}
		}

		ChannelSet cs = null;
		cs = config.getChannelSet();
		if (cs == null) {
			cs = objFactory.createChannelSet();
			config.setChannelSet(cs);
		}
		List<ChannelEntry> ces = cs.getChannelEntry();
		ChannelEntry ce = objFactory.createChannelEntry();

		// The original processChannels flag is saved here so that the finally block can restore
		// it.
		final boolean processChannels = this.parameters.processChannels();
		try {
			if (this.parameters.processJndi()) {
				final EventsSet eventsSet = createJndiEventsSet(node);
				if (eventsSet != null) {
					ce.setEventsSet(eventsSet);
					// Turning channel processing on while JNDI events are attached makes the
					// attributes, store properties and key set below be built in full for this
					// channel. The finally block puts the saved flag back, even if one of those
					// calls throws.
					this.parameters.setChannelsProcessing(true);
				}
			}

			ce.setChannelAttributesEntry(createChannelAttributes(node));
			ce.setStorePropertiesEntry(createStoreProperties(node, this.parameters.processChannels()));
			// Publish keys are checked here, so a channel without keys gets no key set element at
			// all.
			if (node.getAttributes().getPublishKeys() != null && node.getAttributes().getPublishKeys().length > 0) {
				ce.setChannelKeySet(createChannelKeySet(node));
			}
		} finally {
			this.parameters.setChannelsProcessing(processChannels);
		}

		// The join and durable sets are attached only when their helpers return non-null, so
		// channels without joins or durables carry no empty sets.
		if (this.parameters.processJoins()) {
			ChannelJoinSet cjs = createChannelJoinSet(node);
			if (cjs != null) {
				ce.setChannelJoinSet(cjs);
			}
		}
		if (this.parameters.processDurables()) {
			DurableSet ds = createDurableSet(node);
			if (ds != null) {
				ce.setDurableSet(ds);
			}
		}

		if (parameters.processChannelAcls()) {
			ChannelPermissionSet cps = objFactory.createChannelPermissionSet();
			List<ChannelACLEntry> uentries = cps.getChannelACLEntry();
			List<ChannelGroupACLEntry> gentries = cps.getChannelGroupACLEntry();

			Enumeration acls = node.getACLs().getEntries();
			while (acls.hasMoreElements()) {
				// Channel ACL flags map as follows: publish comes from canWrite, subscribe from
				// canRead and purge from canPurge. The get-last-EID and named-subscription rights
				// are also copied.
				nChannelACLEntry entry = (nChannelACLEntry) acls.nextElement();
				if (entry.isGroup()) {
					ChannelGroupACLEntry group = objFactory.createChannelGroupACLEntry();
					group.setGroupname(entry.getName());
					group.setListACLEntries(entry.canList());
					group.setModifyACLEntries(entry.canModify());
					group.setFullControl(entry.hasFullPrivileges());
					group.setGetLastEID(entry.canGetLastEID());
					group.setPublish(entry.canWrite());
					group.setSubscribe(entry.canRead());
					group.setPurgeEvents(entry.canPurge());
					group.setUseNamedSubcription(entry.canUseNamedSubscription());
					gentries.add(group);
				} else {
					ChannelACLEntry user = objFactory.createChannelACLEntry();
					user.setHost(entry.getHost());
					user.setName(entry.getName());
					user.setListACLEntries(entry.canList());
					user.setModifyACLEntries(entry.canModify());
					user.setFullControl(entry.hasFullPrivileges());
					user.setGetLastEID(entry.canGetLastEID());
					user.setPublish(entry.canWrite());
					user.setSubscribe(entry.canRead());
					user.setPurgeEvents(entry.canPurge());
					user.setUseNamedSubcription(entry.canUseNamedSubscription());
					uentries.add(user);
				}
			}
			ce.setChannelPermissionSet(cps);
		}
		ces.add(ce);
	}

	/**
	 * Splits realm ACL entries into group and user lists by isGroup. User entries keep both name
	 * and host, while group entries keep only the name.
	 */
	private void createRealmACLList(RealmPermissionSet rps, Enumeration acls) {
		List<RealmACLEntry> uentries = rps.getRealmACLEntry();
		List<RealmGroupACLEntry> gentries = rps.getRealmGroupACLEntry();

		nRealmACLEntry entry;
		while (acls.hasMoreElements()) {
			entry = (nRealmACLEntry) acls.nextElement();
			if (entry.isGroup()) {
				gentries.add(createRealmGroupACLEntry(entry));
			} else {
				uentries.add(createRealmACLEntry(entry));
			}
		}
	}

	/*
	 * Create realm ACL
	 */
	private void createRealmACL(RealmPermissionSet rps, nACL acl) {
		Enumeration acls = acl.getEntries();
		createRealmACLList(rps, acls);
	}

	/*
	 * Create user ACLs
	 */
	private RealmACLEntry createRealmACLEntry(nRealmACLEntry entry) {
		// User and group realm entries copy the same thirteen permission flags; only the identity
		// fields differ between the two.
		RealmACLEntry rae = objFactory.createRealmACLEntry();
		rae.setName(entry.getName());
		rae.setHost(entry.getHost());
		rae.setConnectToRealm(entry.canAccessTheRealm());
		rae.setChangeRealmConfig(entry.canConfigureRealm());
		rae.setAddremoveChannels(entry.canManageChannels());
		rae.setAddremoveJoins(entry.canManageJoins());
		rae.setOverrideConnectionCount(entry.canOverrideConnectionCount());
		rae.setAddremoveRealms(entry.canManageRealm());
		rae.setFullControl(entry.hasFullPrivileges());
		rae.setListACLEntries(entry.canList());
		rae.setModifyACLEntries(entry.canModify());
		rae.setUseAdminAPI(entry.canUseAdminAPI());
		rae.setManageDatagroups(entry.canManageDataGroups());
		rae.setOwnDatagroups(entry.canTakeOwnershipOfDataGroup());
		rae.setPublishDatagroups(entry.canPublishToGlobalDataGroup());
		return rae;
	}

	/*
	 * Create group ACLs
	 */
	private RealmGroupACLEntry createRealmGroupACLEntry(nRealmACLEntry entry) {
		RealmGroupACLEntry rgae = objFactory.createRealmGroupACLEntry();
		rgae.setGroupname(entry.getName());
		rgae.setConnectToRealm(entry.canAccessTheRealm());
		rgae.setChangeRealmConfig(entry.canConfigureRealm());
		rgae.setAddremoveChannels(entry.canManageChannels());
		rgae.setAddremoveJoins(entry.canManageJoins());
		rgae.setOverrideConnectionCount(entry.canOverrideConnectionCount());
		rgae.setAddremoveRealms(entry.canManageRealm());
		rgae.setFullControl(entry.hasFullPrivileges());
		rgae.setListACLEntries(entry.canList());
		rgae.setModifyACLEntries(entry.canModify());
		rgae.setUseAdminAPI(entry.canUseAdminAPI());
		rgae.setManageDatagroups(entry.canManageDataGroups());
		rgae.setOwnDatagroups(entry.canTakeOwnershipOfDataGroup());
		rgae.setPublishDatagroups(entry.canPublishToGlobalDataGroup());
		return rgae;
	}

	/*
	 * Create VIA ACL's
	 */
	private InterfaceACLEntry createInterfaceACLEntry(nInterfaceViaEntry entry) {
		// A via user entry keeps both name and host, while the group entry built by the next
		// method keeps only the name, as its group name.
		InterfaceACLEntry iae = objFactory.createInterfaceACLEntry();
		iae.setName(entry.getName());
		iae.setHost(entry.getHost());
		return iae;
	}

	/*
	 * Create VIA group ACL's
	 */
	private InterfaceGroupACLEntry createInterfaceGroupACLEntry(nInterfaceViaEntry entry) {
		InterfaceGroupACLEntry ige = objFactory.createInterfaceGroupACLEntry();
		ige.setGroupname(entry.getName());
		return ige;
	}

	/*
	 * Create entries for Plugin types
	 */
	private void createPasswordPlugin(NirvanaPasswordPluginEntry xmlObject, nPluginConfiguration pc) {
		// Each plugin helper copies every config entry of pc by index, from 0 to size()-1, as
		// name, value and description. The seven helpers differ only in the XML entry type they
		// fill.
		List<PluginConfigEntryType> lst = xmlObject.getPluginConfigEntry();
		for (int i = 0; i < pc.size(); i++) {
			final nPluginConfigEntry pce = (nPluginConfigEntry) pc.elementAt(i);
			final PluginConfigEntryType pcet = objFactory.createPluginConfigEntryType();
			pcet.setName(pce.getName());
			pcet.setValue(pce.getValue());
			pcet.setDescription(pce.getDescription());
			lst.add(pcet);
		}
	}

	private void createServletlugin(NirvanaServletPluginEntry xmlObject, nPluginConfiguration pc) {
		List<PluginConfigEntryType> lst = xmlObject.getPluginConfigEntry();
		for (int i = 0; i < pc.size(); i++) {
			final nPluginConfigEntry pce = (nPluginConfigEntry) pc.elementAt(i);
			final PluginConfigEntryType pcet = objFactory.createPluginConfigEntryType();
			pcet.setName(pce.getName());
			pcet.setValue(pce.getValue());
			pcet.setDescription(pce.getDescription());
			lst.add(pcet);
		}
	}

	private void createStatusPlugin(NirvanaStatusPluginEntry xmlObject, nPluginConfiguration pc) {
		List<PluginConfigEntryType> lst = xmlObject.getPluginConfigEntry();
		for (int i = 0; i < pc.size(); i++) {
			final nPluginConfigEntry pce = (nPluginConfigEntry) pc.elementAt(i);
			final PluginConfigEntryType pcet = objFactory.createPluginConfigEntryType();
			pcet.setName(pce.getName());
			pcet.setValue(pce.getValue());
			pcet.setDescription(pce.getDescription());
			lst.add(pcet);
		}
	}

	private void createFilePlugin(NirvanaFilePluginEntry xmlObject, nPluginConfiguration pc) {
		List<PluginConfigEntryType> lst = xmlObject.getPluginConfigEntry();
		for (int i = 0; i < pc.size(); i++) {
			final nPluginConfigEntry pce = (nPluginConfigEntry) pc.elementAt(i);
			final PluginConfigEntryType pcet = objFactory.createPluginConfigEntryType();
			pcet.setName(pce.getName());
			pcet.setValue(pce.getValue());
			pcet.setDescription(pce.getDescription());
			lst.add(pcet);
		}
	}

	private void createXMLPlugin(NirvanaXMLPluginEntry xmlObject, nPluginConfiguration pc) {
		List<PluginConfigEntryType> lst = xmlObject.getPluginConfigEntry();
		for (int i = 0; i < pc.size(); i++) {
			final nPluginConfigEntry pce = (nPluginConfigEntry) pc.elementAt(i);
			final PluginConfigEntryType pcet = objFactory.createPluginConfigEntryType();
			pcet.setName(pce.getName());
			pcet.setValue(pce.getValue());
			pcet.setDescription(pce.getDescription());
			lst.add(pcet);
		}
	}

	private void createProxyPlugin(NirvanaProxyPassThroughPluginEntry xmlObject, nPluginConfiguration pc) {
		List<PluginConfigEntryType> lst = xmlObject.getPluginConfigEntry();
		for (int i = 0; i < pc.size(); i++) {
			final nPluginConfigEntry pce = (nPluginConfigEntry) pc.elementAt(i);
			final PluginConfigEntryType pcet = objFactory.createPluginConfigEntryType();
			pcet.setName(pce.getName());
			pcet.setValue(pce.getValue());
			pcet.setDescription(pce.getDescription());
			lst.add(pcet);
		}
	}

	private void createRESTPlugin(NirvanaRESTPluginEntry xmlObject, nPluginConfiguration pc) {
		List<PluginConfigEntryType> lst = xmlObject.getPluginConfigEntry();
		for (int i = 0; i < pc.size(); i++) {
			final nPluginConfigEntry pce = (nPluginConfigEntry) pc.elementAt(i);
			final PluginConfigEntryType pcet = objFactory.createPluginConfigEntryType();
			pcet.setName(pce.getName());
			pcet.setValue(pce.getValue());
			pcet.setDescription(pce.getDescription());
			lst.add(pcet);
		}
	}
	
	/*
	 * Create realm "Scheduler" entries
	 */
	private void createSchedulers(NirvanaRealm config, nRealmNode theNode) {
		
		// No scheduler set is added when the manager is null or holds no schedulers, so in those
		// cases the export has no scheduler section.
		nSchedulerManager schedulerManager = theNode.getSchedulerManager();
		
		if(schedulerManager==null){
			return;
		}
		
		if(schedulerManager.getSize()==0){
			return;
		}
		
		// Create Scheduler Set
		RealmSchedulerSet schedulerSet = objFactory.createRealmSchedulerSet();		
		List<Scheduler> schedulerList   = schedulerSet.getScheduler();
		Enumeration<?> nodes = schedulerManager.getNodes();
		nScheduler scheduler = null;
		while (nodes.hasMoreElements()) {
			scheduler = (nScheduler) nodes.nextElement();
			Scheduler schedulerEntry = objFactory.createScheduler();
			// The scheduler source is converted to bytes and stored as Base64 text rather than raw
			// source. The subject and the cluster-wide flag are copied as they are.
			schedulerEntry.setSource(Base64.encode(fStringByteConverter.convert(scheduler.getSource())));
			schedulerEntry.setSubject(scheduler.getSubject());
			schedulerEntry.setClusterWide(scheduler.isClusterWide());
			schedulerList.add(schedulerEntry);
		}		
		
		config.setRealmSchedulerSet(schedulerSet);

	}

}
