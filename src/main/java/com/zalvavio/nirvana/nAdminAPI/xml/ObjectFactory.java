package com.zalvavio.nirvana.nAdminAPI.xml;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * This object contains factory methods for each 
 * Java content interface and Java element interface 
 * in this package. 
 * <p>An ObjectFactory allows you to programatically 
 * construct new instances of the Java representation 
 * for XML content. The Java representation of XML 
 * content can consist of schema derived interfaces 
 * and classes representing the binding of schema 
 * type definitions, element declarations and model 
 * groups.  Factory methods for each of these are 
 * provided in this class.
 * 
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * Create a new ObjectFactory that can be used to create new instances of schema derived classes for this package
     * 
     */
    public ObjectFactory() {
    }

    /**
     * Create an instance of {@link ChannelJoinEntry }
     * 
     */
    public ChannelJoinEntry createChannelJoinEntry() {
        // Each factory method returns a new, empty instance on every call with all fields at their
        // defaults, so nothing is shared between callers.
        return new ChannelJoinEntry();
    }

    /**
     * Create an instance of {@link RealmGroupACLEntry }
     * 
     */
    public RealmGroupACLEntry createRealmGroupACLEntry() {
        return new RealmGroupACLEntry();
    }

    /**
     * Create an instance of {@link QueueEntry }
     * 
     */
    public QueueEntry createQueueEntry() {
        return new QueueEntry();
    }

    /**
     * Create an instance of {@link ChannelAttributesEntry }
     * 
     */
    public ChannelAttributesEntry createChannelAttributesEntry() {
        return new ChannelAttributesEntry();
    }

    /**
     * Create an instance of {@link DurableSet }
     * 
     */
    public DurableSet createDurableSet() {
        // The returned set has no entries; its contents must be filled in by the caller before
        // use.
        return new DurableSet();
    }

    /**
     * Create an instance of {@link DurableEntry }
     * 
     */
    public DurableEntry createDurableEntry() {
        return new DurableEntry();
    }

    /**
     * Create an instance of {@link StorePropertiesEntry }
     * 
     */
    public StorePropertiesEntry createStorePropertiesEntry() {
        return new StorePropertiesEntry();
    }

    /**
     * Create an instance of {@link QueuePermissionSet }
     * 
     */
    public QueuePermissionSet createQueuePermissionSet() {
        return new QueuePermissionSet();
    }

    /**
     * Create an instance of {@link QueueACLEntry }
     * 
     */
    public QueueACLEntry createQueueACLEntry() {
        return new QueueACLEntry();
    }

    /**
     * Create an instance of {@link QueueGroupACLEntry }
     * 
     */
    public QueueGroupACLEntry createQueueGroupACLEntry() {
        return new QueueGroupACLEntry();
    }

    /**
     * Create an instance of {@link ClusterEntry }
     * 
     */
    public ClusterEntry createClusterEntry() {
        return new ClusterEntry();
    }

    /**
     * Create an instance of {@link ClusterMember }
     * 
     */
    public ClusterMember createClusterMember() {
        return new ClusterMember();
    }

    /**
     * Create an instance of {@link ClusterSite }
     * 
     */
    public ClusterSite createClusterSite() {
        return new ClusterSite();
    }

    /**
     * Create an instance of {@link SiteMember }
     * 
     */
    public SiteMember createSiteMember() {
        return new SiteMember();
    }

    /**
     * Create an instance of {@link ChannelJoinSet }
     * 
     */
    public ChannelJoinSet createChannelJoinSet() {
        return new ChannelJoinSet();
    }

    /**
     * Create an instance of {@link EventsSet }
     * 
     */
    public EventsSet createEventsSet() {
        return new EventsSet();
    }

    /**
     * Create an instance of {@link Event }
     * 
     */
    public Event createEvent() {
        return new Event();
    }

    /**
     * Create an instance of {@link EventAttribSet }
     * 
     */
    public EventAttribSet createEventAttribSet() {
        return new EventAttribSet();
    }

    /**
     * Create an instance of {@link EventAttrib }
     * 
     */
    public EventAttrib createEventAttrib() {
        return new EventAttrib();
    }

    /**
     * Create an instance of {@link EventPropSet }
     * 
     */
    public EventPropSet createEventPropSet() {
        return new EventPropSet();
    }

    /**
     * Create an instance of {@link EventProp }
     * 
     */
    public EventProp createEventProp() {
        return new EventProp();
    }

    /**
     * Create an instance of {@link SecurityGroupSubjectEntry }
     * 
     */
    public SecurityGroupSubjectEntry createSecurityGroupSubjectEntry() {
        return new SecurityGroupSubjectEntry();
    }

    /**
     * Create an instance of {@link InterfaceACLEntry }
     * 
     */
    public InterfaceACLEntry createInterfaceACLEntry() {
        return new InterfaceACLEntry();
    }

    /**
     * Create an instance of {@link DataGroupPublisherEntry }
     * 
     */
    public DataGroupPublisherEntry createDataGroupPublisherEntry() {
        return new DataGroupPublisherEntry();
    }

    /**
     * Create an instance of {@link QueueSet }
     * 
     */
    public QueueSet createQueueSet() {
        return new QueueSet();
    }

    /**
     * Create an instance of {@link RealmSecurityGroupSet }
     * 
     */
    public RealmSecurityGroupSet createRealmSecurityGroupSet() {
        return new RealmSecurityGroupSet();
    }

    /**
     * Create an instance of {@link RealmSecurityGroup }
     * 
     */
    public RealmSecurityGroup createRealmSecurityGroup() {
        return new RealmSecurityGroup();
    }

    /**
     * Create an instance of {@link RealmSecurityGroupEntry }
     * 
     */
    public RealmSecurityGroupEntry createRealmSecurityGroupEntry() {
        return new RealmSecurityGroupEntry();
    }

    /**
     * Create an instance of {@link SecurityGroupReferenceEntry }
     * 
     */
    public SecurityGroupReferenceEntry createSecurityGroupReferenceEntry() {
        return new SecurityGroupReferenceEntry();
    }

    /**
     * Create an instance of {@link RealmEntry }
     * 
     */
    public RealmEntry createRealmEntry() {
        return new RealmEntry();
    }

    /**
     * Create an instance of {@link RealmACLEntry }
     * 
     */
    public RealmACLEntry createRealmACLEntry() {
        return new RealmACLEntry();
    }

    /**
     * Create an instance of {@link RealmConfiguration }
     * 
     */
    public RealmConfiguration createRealmConfiguration() {
        // The configuration starts with no groups or items set.
        return new RealmConfiguration();
    }

    /**
     * Create an instance of {@link ConfigGroup }
     * 
     */
    public ConfigGroup createConfigGroup() {
        return new ConfigGroup();
    }

    /**
     * Create an instance of {@link ConfigItem }
     * 
     */
    public ConfigItem createConfigItem() {
        return new ConfigItem();
    }

    /**
     * Create an instance of {@link ChannelACLEntry }
     * 
     */
    public ChannelACLEntry createChannelACLEntry() {
        return new ChannelACLEntry();
    }

    /**
     * Create an instance of {@link NestedGroupEntry }
     * 
     */
    public NestedGroupEntry createNestedGroupEntry() {
        return new NestedGroupEntry();
    }

    /**
     * Create an instance of {@link ConflationAttributesEntry }
     * 
     */
    public ConflationAttributesEntry createConflationAttributesEntry() {
        return new ConflationAttributesEntry();
    }

    /**
     * Create an instance of {@link RealmSchedulerSet }
     * 
     */
    public RealmSchedulerSet createRealmSchedulerSet() {
        return new RealmSchedulerSet();
    }

    /**
     * Create an instance of {@link Scheduler }
     * 
     */
    public Scheduler createScheduler() {
        return new Scheduler();
    }

    /**
     * Create an instance of {@link ClusterSet }
     * 
     */
    public ClusterSet createClusterSet() {
        return new ClusterSet();
    }

    /**
     * Create an instance of {@link ChannelPermissionSet }
     * 
     */
    public ChannelPermissionSet createChannelPermissionSet() {
        return new ChannelPermissionSet();
    }

    /**
     * Create an instance of {@link ChannelGroupACLEntry }
     * 
     */
    public ChannelGroupACLEntry createChannelGroupACLEntry() {
        return new ChannelGroupACLEntry();
    }

    /**
     * Create an instance of {@link RealmInterfaceSupportedCipherSet }
     * 
     */
    public RealmInterfaceSupportedCipherSet createRealmInterfaceSupportedCipherSet() {
        return new RealmInterfaceSupportedCipherSet();
    }

    /**
     * Create an instance of {@link RealmInterfaceSupportedCipher }
     * 
     */
    public RealmInterfaceSupportedCipher createRealmInterfaceSupportedCipher() {
        return new RealmInterfaceSupportedCipher();
    }

    /**
     * Create an instance of {@link DataGroupSet }
     * 
     */
    public DataGroupSet createDataGroupSet() {
        return new DataGroupSet();
    }

    /**
     * Create an instance of {@link DataGroupEntry }
     * 
     */
    public DataGroupEntry createDataGroupEntry() {
        return new DataGroupEntry();
    }

    /**
     * Create an instance of {@link DataGroupAttributesEntry }
     * 
     */
    public DataGroupAttributesEntry createDataGroupAttributesEntry() {
        return new DataGroupAttributesEntry();
    }

    /**
     * Create an instance of {@link NirvanaRealm }
     * 
     */
    public NirvanaRealm createNirvanaRealm() {
        // The new realm has null name and exportDate, both required attributes, so they must be
        // set before marshalling if the output is to validate.
        return new NirvanaRealm();
    }

    /**
     * Create an instance of {@link RealmPermissionSet }
     * 
     */
    public RealmPermissionSet createRealmPermissionSet() {
        return new RealmPermissionSet();
    }

    /**
     * Create an instance of {@link RealmSet }
     * 
     */
    public RealmSet createRealmSet() {
        return new RealmSet();
    }

    /**
     * Create an instance of {@link ChannelSet }
     * 
     */
    public ChannelSet createChannelSet() {
        return new ChannelSet();
    }

    /**
     * Create an instance of {@link ChannelEntry }
     * 
     */
    public ChannelEntry createChannelEntry() {
        return new ChannelEntry();
    }

    /**
     * Create an instance of {@link ChannelKeySet }
     * 
     */
    public ChannelKeySet createChannelKeySet() {
        return new ChannelKeySet();
    }

    /**
     * Create an instance of {@link ChannelKeyEntry }
     * 
     */
    public ChannelKeyEntry createChannelKeyEntry() {
        return new ChannelKeyEntry();
    }

    /**
     * Create an instance of {@link RealmInterfaceSet }
     * 
     */
    public RealmInterfaceSet createRealmInterfaceSet() {
        return new RealmInterfaceSet();
    }

    /**
     * Create an instance of {@link InterfaceGroupACLEntry }
     * 
     */
    public InterfaceGroupACLEntry createInterfaceGroupACLEntry() {
        return new InterfaceGroupACLEntry();
    }

    /**
     * Create an instance of {@link RealmInterfaceSSLConfig }
     * 
     */
    public RealmInterfaceSSLConfig createRealmInterfaceSSLConfig() {
        return new RealmInterfaceSSLConfig();
    }

    /**
     * Create an instance of {@link InterfacePermissionSet }
     * 
     */
    public InterfacePermissionSet createInterfacePermissionSet() {
        return new InterfacePermissionSet();
    }

    /**
     * Create an instance of {@link PluginConfigEntryType }
     * 
     */
    public PluginConfigEntryType createPluginConfigEntryType() {
        // The plugin entry classes hold lists of this type, so new list items are built here.
        return new PluginConfigEntryType();
    }

    /**
     * Create an instance of {@link RealmInterfacePluginEntry }
     * 
     */
    public RealmInterfacePluginEntry createRealmInterfacePluginEntry() {
        // Plugin entry types are built one by one; each holds its own configuration list, created
        // empty on first access.
        return new RealmInterfacePluginEntry();
    }

    /**
     * Create an instance of {@link NirvanaPasswordPluginEntry }
     * 
     */
    public NirvanaPasswordPluginEntry createNirvanaPasswordPluginEntry() {
        return new NirvanaPasswordPluginEntry();
    }

    /**
     * Create an instance of {@link RealmInterfaceEntry }
     * 
     */
    public RealmInterfaceEntry createRealmInterfaceEntry() {
        // Interface entry variants each have their own factory method; use the one matching the
        // element wanted on output.
        return new RealmInterfaceEntry();
    }

    /**
     * Create an instance of {@link RealmSHMConfigurationEntry }
     * 
     */
    public RealmSHMConfigurationEntry createRealmSHMConfigurationEntry() {
        return new RealmSHMConfigurationEntry();
    }

    /**
     * Create an instance of {@link NirvanaProxyPassThroughPluginEntry }
     * 
     */
    public NirvanaProxyPassThroughPluginEntry createNirvanaProxyPassThroughPluginEntry() {
        return new NirvanaProxyPassThroughPluginEntry();
    }

    /**
     * Create an instance of {@link RealmMulticastBasicConfigurationEntry }
     * 
     */
    public RealmMulticastBasicConfigurationEntry createRealmMulticastBasicConfigurationEntry() {
        return new RealmMulticastBasicConfigurationEntry();
    }

    /**
     * Create an instance of {@link NirvanaXMLPluginEntry }
     * 
     */
    public NirvanaXMLPluginEntry createNirvanaXMLPluginEntry() {
        return new NirvanaXMLPluginEntry();
    }

    /**
     * Create an instance of {@link RealmNHPInterfaceEntry }
     * 
     */
    public RealmNHPInterfaceEntry createRealmNHPInterfaceEntry() {
        return new RealmNHPInterfaceEntry();
    }

    /**
     * Create an instance of {@link CustomHeadersConfigEntryType }
     * 
     */
    public CustomHeadersConfigEntryType createCustomHeadersConfigEntryType() {
        return new CustomHeadersConfigEntryType();
    }

    /**
     * Create an instance of {@link NirvanaFilePluginEntry }
     * 
     */
    public NirvanaFilePluginEntry createNirvanaFilePluginEntry() {
        return new NirvanaFilePluginEntry();
    }

    /**
     * Create an instance of {@link NirvanaStatusPluginEntry }
     * 
     */
    public NirvanaStatusPluginEntry createNirvanaStatusPluginEntry() {
        return new NirvanaStatusPluginEntry();
    }

    /**
     * Create an instance of {@link JavascriptConfigEntryType }
     * 
     */
    public JavascriptConfigEntryType createJavascriptConfigEntryType() {
        return new JavascriptConfigEntryType();
    }

    /**
     * Create an instance of {@link RealmNHPSInterfaceEntry }
     * 
     */
    public RealmNHPSInterfaceEntry createRealmNHPSInterfaceEntry() {
        return new RealmNHPSInterfaceEntry();
    }

    /**
     * Create an instance of {@link NirvanaServletPluginEntry }
     * 
     */
    public NirvanaServletPluginEntry createNirvanaServletPluginEntry() {
        return new NirvanaServletPluginEntry();
    }

    /**
     * Create an instance of {@link RealmMulticastAdvancedConfigurationEntry }
     * 
     */
    public RealmMulticastAdvancedConfigurationEntry createRealmMulticastAdvancedConfigurationEntry() {
        return new RealmMulticastAdvancedConfigurationEntry();
    }

    /**
     * Create an instance of {@link NirvanaRESTPluginEntry }
     * 
     */
    public NirvanaRESTPluginEntry createNirvanaRESTPluginEntry() {
        return new NirvanaRESTPluginEntry();
    }

    /**
     * Create an instance of {@link RealmMulticastConfigurationEntry }
     * 
     */
    public RealmMulticastConfigurationEntry createRealmMulticastConfigurationEntry() {
        return new RealmMulticastConfigurationEntry();
    }

    /**
     * Create an instance of {@link RealmMulticastSecurityConfigurationEntry }
     * 
     */
    public RealmMulticastSecurityConfigurationEntry createRealmMulticastSecurityConfigurationEntry() {
        return new RealmMulticastSecurityConfigurationEntry();
    }

    /**
     * Create an instance of {@link RealmNSPSInterfaceEntry }
     * 
     */
    public RealmNSPSInterfaceEntry createRealmNSPSInterfaceEntry() {
        return new RealmNSPSInterfaceEntry();
    }

    /**
     * Create an instance of {@link RealmNSPInterfaceEntry }
     * 
     */
    public RealmNSPInterfaceEntry createRealmNSPInterfaceEntry() {
        return new RealmNSPInterfaceEntry();
    }

}
