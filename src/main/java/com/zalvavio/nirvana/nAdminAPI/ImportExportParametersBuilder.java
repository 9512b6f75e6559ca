/*
 * Holds the selection for an import or export: sixteen category flags, an auto-convert flag and
 * three name filters. Instances come only from createParametersBuilder, and every setter returns
 * the same object so calls can chain. There is no separate build step. The builder itself is the
 * parameter object, read back through its getters. Its fields are plain mutable state with no
 * synchronization, shared by every holder of the reference.
 */
package com.zalvavio.nirvana.nAdminAPI;

public final class ImportExportParametersBuilder {

	/**
	 * Every flag starts false and each filter starts null, so a fresh builder selects nothing
	 * until enableAll or individual setters run.
	 */
	private boolean processRealms = false;
	private boolean processCluster = false;
	private boolean processRealmAcl = false;
	private boolean processRealmCfg = false;
	private boolean processChannels = false;
	private boolean processChannelAcls = false;
	private boolean processDatagroups = false;
	private boolean processJoins = false;
	private boolean processQueues = false;
	private boolean processQueueAcls = false;
	private boolean processInterfaces = false;
	private boolean processPlugins = false;
	private boolean processVia = false;
	private boolean processScheduler = false;
	private boolean processJndi = false;
	private boolean processDurables = false;
	/**
	 * enableAll does not touch autoConvert, so only setAutoConvert can change it.
	 */
	private boolean autoConvert = false;
	/**
	 * Filters are stored exactly as given, with no validation or parsing here, and null is the
	 * default.
	 */
	private String channelfilter = null;
	private String queuefilter = null;
	private String datagroupfilter = null;

	/**
	 * This is the only way to get an instance, because the constructor is private.
	 */
	public static ImportExportParametersBuilder createParametersBuilder() {
		return new ImportExportParametersBuilder();
	}

	private ImportExportParametersBuilder() {
	}

	public boolean processRealms() {
		return processRealms;
	}

	public boolean processCluster() {
		return processCluster;
	}

	public boolean processRealmAcl() {
		return processRealmAcl;
	}

	public boolean processRealmCfg() {
		return processRealmCfg;
	}

	public boolean processChannels() {
		return processChannels;
	}

	public boolean processChannelAcls() {
		return processChannelAcls;
	}

	public boolean processDatagroups() {
		return processDatagroups;
	}

	public boolean processJoins() {
		return processJoins;
	}

	public boolean processQueues() {
		return processQueues;
	}

	public boolean processQueueAcls() {
		return processQueueAcls;
	}

	public boolean processInterfaces() {
		return processInterfaces;
	}

	public boolean processPlugins() {
		return processPlugins;
	}

	public boolean processVia() {
		return processVia;
	}

	public boolean processScheduler() {
		return processScheduler;
	}

	public boolean processJndi() {
		return processJndi;
	}

	public boolean processDurables() {
		return processDurables;
	}

	/**
	 * Named differently from the process getters but simply returns the autoConvert flag.
	 */
	public boolean doAutoConvert() {
		return autoConvert;
	}

	public String getChannelfilter() {
		return channelfilter;
	}

	public String getQueuefilter() {
		return queuefilter;
	}

	public String getDatagroupfilter() {
		return datagroupfilter;
	}

	/**
	 * Sets all sixteen process flags to true but leaves autoConvert and the three filters
	 * unchanged. Later setters can still switch single flags off; for example,
	 * enableAll().setJndiProcessing(false) leaves fifteen categories selected.
	 */
	public ImportExportParametersBuilder enableAll() {
		this.processRealms = true;
		this.processCluster = true;
		this.processRealmAcl = true;
		this.processRealmCfg = true;
		this.processChannels = true;
		this.processChannelAcls = true;
		this.processDatagroups = true;
		this.processJoins = true;
		this.processQueues = true;
		this.processQueueAcls = true;
		this.processInterfaces = true;
		this.processPlugins = true;
		this.processVia = true;
		this.processScheduler = true;
		this.processJndi = true;
		this.processDurables = true;
		return this;
	}

	/**
	 * Each setter overwrites its flag, so the last call wins. Returning this allows chains such as
	 * createParametersBuilder().setRealmsProcessing(true).setQueuesProcessing(true).
	 */
	public ImportExportParametersBuilder setRealmsProcessing(boolean processRealms) {
		this.processRealms = processRealms;
		return this;
	}

	public ImportExportParametersBuilder setClusterProcessing(boolean processCluster) {
		this.processCluster = processCluster;
		return this;

	}

	public ImportExportParametersBuilder setRealmAclProcessing(boolean processRealmAcl) {
		this.processRealmAcl = processRealmAcl;
		return this;

	}

	public ImportExportParametersBuilder setRealmCfgProcessing(boolean processRealmCfg) {
		this.processRealmCfg = processRealmCfg;
		return this;
	}

	public ImportExportParametersBuilder setChannelsProcessing(boolean processChannels) {
		this.processChannels = processChannels;
		return this;

	}

	public ImportExportParametersBuilder setChannelAclsProcessing(boolean processChannelAcls) {
		this.processChannelAcls = processChannelAcls;
		return this;

	}

	public ImportExportParametersBuilder setDatagroupsProcessing(boolean processDatagroups) {
		this.processDatagroups = processDatagroups;
		return this;

	}

	public ImportExportParametersBuilder setJoinsProcessing(boolean processJoins) {
		this.processJoins = processJoins;
		return this;
	}

	public ImportExportParametersBuilder setQueuesProcessing(boolean processQueues) {
		this.processQueues = processQueues;
		return this;
	}

	public ImportExportParametersBuilder setQueueAclsProcessing(boolean processQueueAcls) {
		this.processQueueAcls = processQueueAcls;
		return this;

	}

	public ImportExportParametersBuilder setInterfacesProcessing(boolean processInterfaces) {
		this.processInterfaces = processInterfaces;
		return this;

	}

	public ImportExportParametersBuilder setPluginsProcessing(boolean processPlugins) {
		this.processPlugins = processPlugins;
		return this;

	}

	public ImportExportParametersBuilder setViaProcessing(boolean processVia) {
		this.processVia = processVia;
		return this;

	}

	public ImportExportParametersBuilder setSchedulerProcessing(boolean processScheduler) {
		this.processScheduler = processScheduler;
		return this;

	}

	public ImportExportParametersBuilder setJndiProcessing(boolean processJndi) {
		this.processJndi = processJndi;
		return this;

	}

	public ImportExportParametersBuilder setDurablesProcessing(boolean processDurables) {
		this.processDurables = processDurables;
		return this;
	}

	/**
	 * Passing null restores the default of no channel filter.
	 */
	public ImportExportParametersBuilder setChannelfilter(String channelfilter) {
		this.channelfilter = channelfilter;
		return this;
	}

	public ImportExportParametersBuilder setQueuefilter(String queuefilter) {
		this.queuefilter = queuefilter;
		return this;
	}

	public ImportExportParametersBuilder setDatagroupfilter(String datagroupfilter) {
		this.datagroupfilter = datagroupfilter;
		return this;
	}

	/**
	 * Independent of enableAll, so auto-convert must be requested explicitly even when every
	 * category is enabled.
	 */
	public ImportExportParametersBuilder setAutoConvert(boolean autoConvert) {
		this.autoConvert = autoConvert;
		return this;
	}

}
