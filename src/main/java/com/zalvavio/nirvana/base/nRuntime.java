/*
 * Holds process-wide build constants and feature switches, all fixed once when the class is
 * initialised. On a client every licence-driven switch is true. On a server each one is read from
 * the licence manager, and an unreadable boolean entry counts as enabled while an unreadable
 * number becomes -1. After those switches are set, setupMask turns some of them into a boolean
 * function mask and sets the connection water marks; asString and main print the resulting
 * settings. acceptClientVersion compares release strings by their first two numeric parts.
 */
package com.zalvavio.nirvana.base;

import com.zalvavio.foundation.base.fRuntime;
import com.zalvavio.foundation.io.fConnectionSettings;
import com.zalvavio.foundation.utils.fEnvironment;
import com.zalvavio.foundation.utils.fSystemConfiguration;

import java.util.StringTokenizer;

public final class nRuntime extends fRuntime
{
	/**
	 * Empty on a client and taken from the licence company id on a server; setupMask later copies
	 * it into fRuntime.sCoName.
	 */
	public static String sCoName = getCompanyIdName();
	public static final String sServerName = "Universal Messaging"; //$NON-NLS-1$
	public static final String sAdminName = "Enterprise Manager"; //$NON-NLS-1$
	public static final String sAdminJMSName = "JMS Enterprise Manager"; //$NON-NLS-1$
	public static final String sAdminViewerName = "Enterprise Viewer"; 
	/**
	 * Not final, so it can be reassigned; while it still holds its starting value,
	 * acceptClientVersion accepts every client.
	 */
	public static String sReleaseDetails = "10.3.0.4.118207"; 
	
	public static final String sBuildNumber = "Build 118207"; //$NON-NLS-1$
	private static final String sDefaultBuildStamp = "12-Feb-1964"; //$NON-NLS-1$
	public static final String sBuildDate = "February 14 2019"; //$NON-NLS-1$

	/**
	 * True only when sBuildDate equals the default stamp; the static block below passes this to
	 * fEnvironment.
	 */
	public static final boolean sDevelopersBuild = sBuildDate.equals(sDefaultBuildStamp);
	public static final String sInterRealmProtocolVersion = "1";//$NON-NLS-1$

	/**
	 * This pattern is shared by the licence-driven switches. !isServer() short-circuits, so the
	 * licence is consulted only on a server, and a missing or unreadable entry counts as enabled.
	 */
	public static final boolean sSupportAMQP = !isServer()||getValueAsBoolean("AMQP");
	public static final boolean sSupportMQTT = !isServer()||getValueAsBoolean("MQTT");

	public static final boolean sSupportSTOMP = false;
	public static final boolean sSupportXMPP = false;

	public static final boolean sSupportServerExtension = false;

	public static final long sBuildMode = 0;
	/**
	 * -1 on a client. On a server the value comes from the licence, and it is also -1 when the
	 * entry cannot be read.
	 */
	public static final long sMaxNoOfChannels = (isServer())?getValueAsLong("MaxResources"):-1;
	public static final long sMaxNoOfConnections = -1;
	public static final boolean sSupportMixedChannels = (!isServer())||getValueAsBoolean("MixedChannels");
	public static final boolean sSupportSimpleChannels = (!isServer())||getValueAsBoolean("SimpleChannels");
	public static final boolean sSupportReliableChannels = (!isServer())||getValueAsBoolean("ReliableChannels");
	public static final boolean sSupportPersistantChannels = (!isServer())||getValueAsBoolean("PersistentChannels");
	public static final boolean sSupportTransientChannels= (!isServer())||getValueAsBoolean("TransientChannels");
	public static final boolean sSupportOffHeapChannels= (!isServer())||getValueAsBoolean("OffHeapChannels");
	public static final boolean sSupportJDBCChannels = false;
	public static final boolean sSupportPlugins = (!isServer())||getValueAsBoolean("Plugins");

	public static final boolean sSupportFederatedNames= (!isServer())||getValueAsBoolean("FederatedNames");
	public static final boolean sSupportJoins = (!isServer())||getValueAsBoolean("Joins");
	public static final boolean sSupportPublishKeys = (!isServer())||getValueAsBoolean("PublishKeys");
	public static final boolean sEnhancedAdminFunction = (!isServer())||getValueAsBoolean("EnhancedAdmin"); 
	public static final boolean sEnableClustering = (!isServer())||getValueAsBoolean("Clustering"); 
	public static final boolean sEnableScheduling = (!isServer())||getValueAsBoolean("Scheduling"); 
	public static final boolean sEnableCompression = true;
	public static final boolean sEnableJMX = false;
	public static final boolean sSupportSnoop = (!isServer())||getValueAsBoolean("Snoop"); 
	public static final boolean sEnablePolicyServer = (!isServer())||getValueAsBoolean("PolicyServer"); 
	public static final boolean sEnableClusterSites = (!isServer())||getValueAsBoolean("ClusterSites"); 
	/**
	 * Unlike the other switches this one is not final, so it can be reassigned at run time.
	 */
	public static boolean sEnableThreadPooling = true;
	
	public static final boolean sEnableNIODrivers = true;
	
	public static final boolean sEnableHTTP_1_1 = true;
	
	public static final boolean sEnableWebSockets = (!isServer())||getValueAsBoolean("WebSockets");
	
	public static final boolean sEnableThrottlingOnMemoryThreshold = true;
	
	public static final boolean sEnableNativeComet = (!isServer())||getValueAsBoolean("NativeComet");
	
	public static final boolean sSyncWrites = false;
	
	/**
	 * Passed to fConnectionSettings by setupMask, with the high mark (3000) above the low mark
	 * (1000).
	 */
	final static int sHighWaterMark = 3000;
	final static int sLowWaterMark = 1000;
	
	public static final int sStoreCapacity = 0;
	public static final int sStoreTTL = 0;
	
	public static final boolean sSupportQueuePriority = (!isServer())||getValueAsBoolean("QueuePriority");
	
	public static final boolean sSupportClusterEnginePipelining = (!isServer())||getValueAsBoolean("ClusterEnginePipelining");
	
	public static final boolean sEnableMulticast = (!isServer())||getValueAsBoolean("Multicast");
	
	public static final boolean sEnableMessagingPriority = (!isServer())||getValueAsBoolean("MessagingPriority");
	
	public static final boolean sEnableHTTP = (!isServer())||getValueAsBoolean("HTTPSupport");
	
	public static final boolean sEnableSHM = (!isServer())||getValueAsBoolean("SharedMemory");
	
	public static final boolean sSupportJMSClients = (!isServer())||getValueAsBoolean("JMSClients");
	public static final boolean sSupportWebClients = (!isServer())||getValueAsBoolean("WebClients");
	public static final boolean sSupportMobileClients = (!isServer())||getValueAsBoolean("MobileClients");
	public static final boolean sSupportEnterpriseClients = (!isServer())||getValueAsBoolean("EnterpriseClients");
	
	public static final boolean sEnableDataGroups = (!isServer())||getValueAsBoolean("DataGroups");
	
	public static final boolean sEnableTerracottaIntegration = (!isServer())||getValueAsBoolean("TerracottaIntegration");
	
	public static final boolean sEnableBrokerless = (!isServer())||getValueAsBoolean("Brokerless");
	
	public static final boolean sEnableRDMA = (!isServer())||getValueAsBoolean("RDMA");
	
	/**
	 * Read from the ThrowErrorOnReadOnly configuration property, which defaults to false. Any
	 * value other than a case-insensitive "true" also gives false.
	 */
	public static final boolean sEnforceReadOnly = Boolean.parseBoolean(fSystemConfiguration.getProperty("ThrowErrorOnReadOnly", "false"));

    /**
     * 
     * @param property
     * @return a boolean with true or false depending if the property is enabled
     * NOTE: If the property cannot be found it returns TRUE
     */
    private static boolean getValueAsBoolean(String property)
    {
        try
        {
            // Any exception from the lookup becomes true, so a failed lookup enables the feature
            // rather than disabling it.
            return getLicenseManager().getValueAsBoolean(property);
        }
        catch (Exception e)
        {
            return true;
        }
    }

    /**
     * 
     * @param property
     * @return a long with number associated with the property
     * NOTE: If the property cannot be found it returns -1
     */
    private static long getValueAsLong(String property) 
    {
        try
        {
            // Any exception from the lookup becomes -1, the same value the client path uses.
            return getLicenseManager().getValueAsLong(property);
        }
        catch (Exception e)
        {
            return -1;
        }
    }

    private static String getCompanyIdName()
    {
        // This reads the isServer field, not the isServer() method used by the switches, and it
        // runs as the first static initialiser of this class.
        if (isServer)
        {
            return getLicenseManager().getCompanyId();
        }
        return "";
    }
    
    public static boolean[] getFunctionMask()
    {
        return FunctionMask;
    }
	
	/**
	 * Declared after every switch it reads. Java runs static initialisers in source order, so
	 * those switches are already set when setupMask runs; placed above them, it would see their
	 * default false values and clear those slots.
	 */
	private static final boolean[] FunctionMask = setupMask();

	// Tell the environment whether this is a developer build
	static
	{
		fEnvironment.setIsDeveloperBuild(sDevelopersBuild);
	}

    private static boolean[] setupMask()
    {
        fConnectionSettings.setHWMark(sHighWaterMark);
        fConnectionSettings.setLWMark(sLowWaterMark);
        // All 116 entries start true, and only the indices set below follow a switch, so a
        // disabled feature clears just its own slots.
        boolean tempMask[] = new boolean[116];
        for (int i = 0; i < tempMask.length; i++) 
        {
            tempMask[i] = true;
        }
        tempMask[25] = sSupportJoins;
        tempMask[26] = sSupportJoins;
        tempMask[27] = sSupportJoins;
        tempMask[29] = sSupportJoins;
        tempMask[30] = sSupportFederatedNames;
        tempMask[31] = sSupportFederatedNames;
        tempMask[83] = sSupportPlugins;
        tempMask[102] = sEnableClustering;
        tempMask[103] = sEnableScheduling;
        // Copies the company id into the base class during this class's static initialisation.
        fRuntime.sCoName = sCoName;
        return tempMask;
    }

	/**
	 * Builds a multi-line report: a header line with the company, name, build number and date,
	 * then the channel limit, then each feature switch as a label and value line, in groups
	 * separated by blank lines.
	 */
	static public String asString()
	{
		StringBuffer buff = new StringBuffer("Nirvana Runtime:\n");
		buff.append(sCoName).append(" : ").append(sServerName).append(" : Build Number : ").append(sBuildNumber).append(" built on ").append(sBuildDate).append("\n");
		buff.append("\n");
		helper(buff,"# Channels  :",sMaxNoOfChannels);
		buff.append("\n");
		helper(buff,"Mixed       :",sSupportMixedChannels);
		helper(buff,"Reliable    :",sSupportReliableChannels);
		helper(buff,"Persistent  :",sSupportPersistantChannels);
		helper(buff,"Simple      :",sSupportSimpleChannels);
		helper(buff,"Transient   :",sSupportTransientChannels);
		helper(buff,"OffHeap     :",sSupportOffHeapChannels);
		buff.append("\n");
		helper(buff,"Plugins     :",sSupportPlugins);
		helper(buff,"Federated   :",sSupportFederatedNames);
		helper(buff,"Joins       :",sSupportJoins);
		helper(buff,"Publish_Keys:",sSupportPublishKeys);
		helper(buff,"Clustering  :",sEnableClustering);
		helper(buff,"Sites       :",sEnableClusterSites);
		helper(buff,"Scheduling  :",sEnableScheduling);
		helper(buff,"Snoop       :",sSupportSnoop);
		helper(buff,"Policies    :",sEnablePolicyServer);
		helper(buff,"WebSockets  :",sEnableWebSockets);
		helper(buff,"NativeComet :",sEnableNativeComet);
		buff.append("\n");
		helper(buff,"Multicast   :",sEnableMulticast);
		helper(buff,"SHM         :",sEnableSHM);
		helper(buff,"RDMA        :",sEnableRDMA);
		helper(buff,"AMQP        :",sSupportAMQP);
		helper(buff,"MQTT        :",sSupportMQTT);
		return buff.toString();
	}

	/**
	 * The two overloads differ only in the type of the value, so asString can print both the
	 * switches and the channel limit.
	 */
	private static void helper(StringBuffer buff, String name, boolean value)
	{
		buff.append(name).append(value).append("\n");
	}
	
	private static void helper(StringBuffer buff, String name, long value)
	{
		buff.append(name).append(value).append("\n");
	}
	
	/**
	 * Otherwise both strings must be non-blank, and identical strings are accepted. For different
	 * strings the major.minor values decide: with status false the client must be at the same or a
	 * newer version and both values must be non-zero; with status true the two values must be
	 * equal. For example, running "2.5" against client "2.7" gives 2.05 <= 2.07, which is accepted
	 * when status is false and refused when it is true.
	 */
	public static boolean acceptClientVersion(String clientReleaseDetails, boolean status)
	{
		if (sReleaseDetails.equals("10.3.0.4.118207"))
			return true;
		else if (sReleaseDetails.trim().length() > 0 && clientReleaseDetails.trim().length() > 0)
		{
			if (sReleaseDetails.equals(clientReleaseDetails))
				return true;
			else 
			{
				float runningVersion = convertToVersion(sReleaseDetails);
				float clientVersion = convertToVersion(clientReleaseDetails);
				
				if (!status)
					return runningVersion <= clientVersion && runningVersion != 0 && clientVersion != 0;
				else
					return runningVersion == clientVersion && runningVersion != 0;				
			}					
		}
		else 
			return false;
	}

	/**
	 * Uses only the first two dot-separated parts, as major + minor/100, so "2.5.1" gives 2.05 and
	 * "2.12" gives 2.12. Fewer than two parts gives 0, and a non-numeric part throws
	 * NumberFormatException.
	 */
	private static float convertToVersion(String releaseDetails)
	{
		StringTokenizer st = new StringTokenizer (releaseDetails.trim(),".");
		float val = 0;
		if (st.hasMoreElements())
		{			
			String major = st.nextElement().toString();
			if (st.hasMoreElements())
			{				
				String minor = st.nextElement().toString();
				
				val = Integer.parseInt(major) + ((float) Integer.parseInt(minor) / 100);				
			}			
		}
		return val;
	}
	
    /**
     * Prints only the build identifier and date, not the feature report from asString.
     */
    public static void main(String[] args)
    {
        StringBuffer buff = new StringBuffer("Universal Build Information:\n");
        buff.append("\tBuild Identifier:").append(sBuildNumber).append("\n"); //$NON-NLS-1$ //$NON-NLS-2$
        buff.append("\t Build Date :").append(sBuildDate).append("\n"); //$NON-NLS-1$ //$NON-NLS-2$
        System.out.println(buff.toString());
    }    
}
