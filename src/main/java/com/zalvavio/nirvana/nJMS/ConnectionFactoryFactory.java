/*
 * Rebuilds a JMS connection factory from a JNDI Reference. getObjectInstance picks the concrete
 * factory class from the reference's class name, and populateProperties then takes the resource
 * name from the first address. It gathers extended settings either from a JSON string carried in
 * the factory class location or from the address's own extended content. Both routes end in the
 * table-based populateExtendedProperties, which copies unrecognised keys into the factory's
 * dynamic properties and resolves each known setting from a named system setting, the table value
 * or a built-in default. The lookup context is attached last, to both the factory and its
 * destination.
 */
package com.zalvavio.nirvana.nJMS;

import com.zalvavio.foundation.base.fEventDictionary;
import com.zalvavio.foundation.utils.fSystemConfiguration;
import com.zalvavio.nirvana.base.json.JSONConverter;
import com.zalvavio.nirvana.client.nDurableAttributes;
import com.zalvavio.nirvana.nSpace.ExtendedStringRefAddr;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

import javax.jms.QueueConnectionFactory;
import javax.jms.TopicConnectionFactory;
import javax.jms.XAConnectionFactory;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.RefAddr;
import javax.naming.Reference;
import javax.naming.StringRefAddr;
import javax.naming.spi.ObjectFactory;

public class ConnectionFactoryFactory implements ObjectFactory
{
    public ConnectionFactoryFactory()
    {
        if(Constants.trace) Constants.logger.info("[TRACE] Constructing " + this.getClass().getSimpleName());
    }
    
    /**
     * Anything that is not a Reference yields null, which under the JNDI ObjectFactory contract
     * signals that this factory cannot build the object.
     */
    @Override
    public Object getObjectInstance(Object obj, Name name, Context ctx, Hashtable<?, ?> environment) throws Exception
    {
        if(Constants.trace) Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".getObjectInstance()");
        if(obj instanceof Reference)
        {
            Reference ref = (Reference) obj;
            
            String className = ref.getClassName();
            ConnectionFactoryImpl cf = null;

            // Either this package's factory class name or the standard JMS interface name selects
            // the same implementation, so references written with either resolve; for example a
            // class name of javax.jms.TopicConnectionFactory yields a TopicConnectionFactoryImpl.
            if((TopicConnectionFactoryFactory.class.getName().equals(className)) || (TopicConnectionFactory.class.getName().equals(className)))
            {
                cf = new TopicConnectionFactoryImpl();
            }
            else if((QueueConnectionFactoryFactory.class.getName().equals(className) || (QueueConnectionFactory.class.getName().equals(className))))
            {
                cf = new QueueConnectionFactoryImpl();
            }
            else if((XAConnectionFactoryFactory.class.getName().equals(className) || (XAConnectionFactory.class.getName().equals(className))))
            {
                cf = new XAConnectionFactoryImpl();
            }
            else
            {
                // Any other class name, including the plain connection factory interface, falls
                // back to the generic implementation.
                cf = new ConnectionFactoryImpl();
            }
            
            populateProperties(cf, ref);
            
            // Set after populating, on both the factory and its embedded destination, so the two
            // share the context that produced them.
            cf.ctx = ctx;
            cf.myDestination.ctx = ctx;
            return cf;
        }
        return null;
    }
    
    /**
     * Only the first RefAddr is read, and it must be a StringRefAddr; otherwise nothing from the
     * reference is applied. The factory class location slot is reused to carry a JSON document of
     * settings.
     */
    private void populateProperties(ConnectionFactoryImpl cf, Reference ref) throws IOException, ClassNotFoundException
    {
        RefAddr refAddr = ref.get(0);
        String jsonProperties = ref.getFactoryClassLocation();
        
        if(refAddr instanceof StringRefAddr)
        {
            // The string content of the first address becomes the factory's RNAME whichever route
            // supplies the extended settings.
            cf.setRNAME((String) refAddr.getContent());
            
            // Extended properties come from the JSON factory location when present, otherwise from the ref addr itself
            if ((jsonProperties != null && !jsonProperties.isEmpty()) || !(refAddr instanceof ExtendedStringRefAddr))
            {
                // A non-empty JSON string wins even when the address is extended. A plain
                // StringRefAddr with no JSON enters the outer branch but fails this check, so no
                // extended settings are applied at all.
                if(jsonProperties != null && !jsonProperties.isEmpty())
                {
                    // The JSON is decoded from UTF-8 bytes and its top-level keys are copied into
                    // a Hashtable, so the same table-based routine handles both sources.
                    fEventDictionary props = JSONConverter.jsonToDictionary(jsonProperties.getBytes("UTF-8"), Integer.MAX_VALUE);
                    Enumeration<String> keys = props.getKeysAsStrings();
    
                    Hashtable<Object, Object> properties = new Hashtable<Object, Object>();
                    while (keys.hasMoreElements())
                    {
                        String key = keys.nextElement();
                        properties.put(key, props.get(key));
                    }
                    
                    populateExtendedProperties(properties, cf);
                }
            }
            else
            {
                // Reached only when no JSON is given and the address is an ExtendedStringRefAddr,
                // so the cast holds.
                populateExtendedProperties((ExtendedStringRefAddr) refAddr, cf);
            }
        } 
    }
    
    /**
     * Entry point for callers holding an extended address. Its extended content must be a
     * Hashtable, as the unchecked cast assumes.
     */
    @SuppressWarnings("unchecked")
    public static void populateExtendedProperties(ExtendedStringRefAddr refAddr, ConnectionFactoryImpl cf)
    {
        Hashtable<Object, Object> props = (Hashtable<Object, Object>) refAddr.getExtendedContent();
        populateExtendedProperties(props, cf);
    }
    
    @SuppressWarnings("unchecked")
    private static void populateExtendedProperties(Hashtable<Object, Object> props, ConnectionFactoryImpl cf)
    {
        // A null or empty table leaves every factory field unchanged, including those that would
        // otherwise receive built-in defaults.
        if(props != null && props.size() > 0)
        {
            // Keys already present in the factory's own property dictionary are skipped, so only
            // unrecognised keys land in the dynamic properties. Every key must be a String, or the
            // cast throws ClassCastException.
            fEventDictionary connProps = cf.getProperties();
            Iterator<Object> iter = props.keySet().iterator();
     
            while (iter.hasNext())
            {
                String key = (String) iter.next();
                if (!connProps.containsKey(key))
                {
                    cf.getDynamicProperties().put(key, props.get(key));
                }
            }
            
            // Each setting follows one pattern. The table value, or the Constants default rendered
            // as a string when the key is absent, is passed as the fallback to
            // fSystemConfiguration.getProperty under a named system setting. For example, if the
            // table holds "true" and no system setting exists, the field becomes true.
            cf.enableSingleSharedDurableAck = Boolean.valueOf(fSystemConfiguration.getProperty("nirvana.useSingleSharedDurableAck", props.get("JMS_my-channels_EnableSingleSharedDurableAck") != null ? props.get("JMS_my-channels_EnableSingleSharedDurableAck").toString() : ("" + Constants.getEnabledSingleSharedDurableAck())));
            cf.enableSingleQueueAck = Boolean.valueOf(fSystemConfiguration.getProperty("nirvana.useSingleQueueAck", props.get("JMS_my-channels_EnableSingleQueueAck") != null ? props.get("JMS_my-channels_EnableSingleQueueAck").toString() : ("" + Constants.getEnabledSingleQueueAck()))); 
            cf.onlySendConxExceptionOnReconFail = Boolean.valueOf(fSystemConfiguration.getProperty("nirvana.conxExceptionOnRetryFailure", props.get("JMS_my-channels_ConxExceptionOnRetryFailure") != null ? props.get("JMS_my-channels_ConxExceptionOnRetryFailure").toString() : ("" + Constants.getRetryCommit())));
            // Integer and long settings go through parseInt or parseLong, so a non-numeric value
            // from any source throws NumberFormatException and stops the remaining assignments.
            cf.maxReconAttempts = Integer.parseInt(fSystemConfiguration.getProperty("nirvana.MaxReconnectAttempts", props.get("JMS_my-channels_MaxReconnectAttempts") != null ? props.get("JMS_my-channels_MaxReconnectAttempts").toString() : ("" + Constants.getMaxReconAttempts())));
            cf.retryCommit = Boolean.valueOf(fSystemConfiguration.getProperty("nirvana.retryCommit", props.get("JMS_my-channels_RetryCommit") != null ? props.get("JMS_my-channels_RetryCommit").toString() : ("" + Constants.getRetryCommit())));
            cf.setEnableSerialDurable(Boolean.valueOf(fSystemConfiguration.getProperty("nirvana.enableSerialDurable", props.get("JMS_my-channels_EnableSerialDurable") != null ? props.get("JMS_my-channels_EnableSerialDurable").toString() : ("" + Constants.getEnableSerialDurable()))));
            cf.setEnableDurablePriority(Boolean.valueOf(fSystemConfiguration.getProperty("nirvana.enableDurablePriority", props.get("JMS_my-channels_EnableDurablePriority") != null ? props.get("JMS_my-channels_EnableDurablePriority").toString() : ("" + Constants.getEnableDurablePriority()))).booleanValue());
            cf.randomiseRNames = Boolean.valueOf(fSystemConfiguration.getProperty("nirvana.randomiseRNames", props.get("JMS_my-channels_RandomRNames") != null ? props.get("JMS_my-channels_RandomRNames").toString() : ("" + Constants.getRandomizeRNames())));
            cf.syncSendPersistent = Boolean.valueOf(fSystemConfiguration.getProperty("nirvana.syncSendPersistent", props.get("JMS_my-channels_SyncSendPersistent") != null ? props.get("JMS_my-channels_SyncSendPersistent").toString() : ("" + Constants.getSyncSendPersistent())));
            cf.syncWrites = Boolean.valueOf(fSystemConfiguration.getProperty("nirvana.syncWrites", props.get("JMS_my-channels_SyncWritesToDisc") != null ? props.get("JMS_my-channels_SyncWritesToDisc").toString() : ("" + Constants.getSyncWritesToDisc())));
            cf.syncQueueAcks = Boolean.valueOf(fSystemConfiguration.getProperty("nirvana.syncQueueAcks", props.get("JMS_my-channels_SyncQueueAcks") != null ? props.get("JMS_my-channels_SyncQueueAcks").toString() : ("" + Constants.getSyncQueueAcks())));
            cf.syncTopicAcks = Boolean.valueOf(fSystemConfiguration.getProperty("nirvana.syncTopicAcks", props.get("JMS_my-channels_SyncTopicAcks") != null ? props.get("JMS_my-channels_SyncTopicAcks").toString() : ("" + Constants.getSyncTopicAcks())));
            cf.syncBatchSize = Integer.parseInt(fSystemConfiguration.getProperty("nirvana.syncBatchSize", props.get("JMS_my-channels_SyncBatchSize") != null ? props.get("JMS_my-channels_SyncBatchSize").toString() : ("" + Constants.getSyncBatchSize())));
            cf.syncTime = Integer.parseInt(fSystemConfiguration.getProperty("nirvana.syncTime", props.get("JMS_my-channels_SyncTime") != null ? props.get("JMS_my-channels_SyncTime").toString() : ("" + Constants.getSyncTime())));
            cf.storeCapacity = Integer.parseInt(fSystemConfiguration.getProperty("nirvana.globalStoreCapacity", props.get("JMS_my-channels_GlobalStoreCapacity") != null ? props.get("JMS_my-channels_GlobalStoreCapacity").toString() : ("" + Constants.getGlobalStoreCapacity())));
            
            // The keys here and in the following groups that call toString directly have no
            // Constants fallback, so the table must contain them.
            cf.autoAckCount = Integer.parseInt(fSystemConfiguration.getProperty("nirvana.autoAckCount", props.get("JMS_my-channels_AutoAckCount").toString()));
            // Read straight from the table with a cast, bypassing system configuration. The stored
            // value must be a Boolean.
            cf.immediateReconnect = (Boolean) props.get("JMS_my-channels_ImmediateReconnect");
            cf.initialConnectionRetry = Integer.parseInt(fSystemConfiguration.getProperty("nirvana.initialRetryCount", props.get("JMS_my-channels_InitialConnectionRetryCount").toString()));
            // Timeout and permitted missed keep-alives fall back to the fixed strings "10000" and
            // "2" rather than to Constants when the key is absent.
            cf.connectionTimeout = Long.parseLong(fSystemConfiguration.getProperty("nirvana.ConnectionTimeout", props.get("JMS_my-channels_ConnectionTimeout") == null ? "10000":props.get("JMS_my-channels_ConnectionTimeout").toString()));
            cf.keepAlivesMissed = Integer.parseInt(fSystemConfiguration.getProperty("nirvana.PermittedKeepAlivesMissed", props.get("JMS_my-channels_PermittedKeepAlivesMissed") == null?"2":props.get("JMS_my-channels_PermittedKeepAlivesMissed").toString()));
            
            cf.redeliveredSize = Integer.parseInt(fSystemConfiguration.getProperty("nirvana.maxRedelivery", props.get("JMS_my-channels_RedliveredSize").toString()));
            cf.threadPoolSize = Integer.parseInt(fSystemConfiguration.getProperty("nirvana.messageThreadPoolSize", props.get("JMS_my-channels_ThreadPoolSize").toString()));
            cf.unAckedSize = Integer.parseInt(fSystemConfiguration.getProperty("nirvana.maxUnackedSize", props.get("JMS_my-channels_UnAckedSize").toString()));
            cf.useJMSEngine = Boolean.valueOf(fSystemConfiguration.getProperty("nirvana.useJMSEngine", props.get("JMS_my-channels_UseJMSEngine").toString()));
            
            cf.multiplex = Boolean.valueOf(fSystemConfiguration.getProperty("nirvana.enableMultiplexedConnections", props.get("JMS_my-channels_EnableMultiplexedConnections") != null ? props.get("JMS_my-channels_EnableMultiplexedConnections").toString() : ("" + Constants.enableMultiplexing())));
            
            // Like the immediate-reconnect flag, this comes from the table as-is; it is not looked
            // up in system configuration.
            cf.autoReconnectAfterACL = (Boolean) props.get("JMS_my-channels_AutoReconnectAfterACL");            
            cf.disconnectOnClusterFailure = Boolean.valueOf(fSystemConfiguration.getProperty("nirvana.discOnClusterFailure", props.get("JMS_my-channels_DisconnectAfterClusterFailure").toString())); 
            cf.windowSize = Integer.parseInt(fSystemConfiguration.getProperty("nirvana.queueWindowSize", props.get("JMS_my-channels_WindowSize").toString()));
            cf.isInfiniteWindow = Boolean.valueOf(fSystemConfiguration.getProperty("nirvana.useInfiniteWindowSize", props.get("JMS_my-channels_useInfiniteWindowSize") != null ? props.get("JMS_my-channels_useInfiniteWindowSize").toString() : ("" + Constants.isInfiniteWindow())));
            // The table value must be a Long; any other boxed type fails the cast.
            cf.reconnectInterval = (Long) props.get("JMS_my-channels_ReconnectInterval");
            cf.syncNamedTopicAcks = Boolean.valueOf(fSystemConfiguration.getProperty("nirvana.syncNamedTopicAcks", props.get("JMS_my-channels_SyncNamedTopicAcks") != null ? props.get("JMS_my-channels_SyncNamedTopicAcks").toString() : ("" + Constants.getSyncNamedTopicAcks())));
            cf.adapterBuffer = Integer.parseInt(fSystemConfiguration.getProperty("nirvana.adapterBuffer", props.get("JMS_my-channels_AdapterBuffer").toString()));
            cf.writeHandler = Integer.parseInt(fSystemConfiguration.getProperty("nirvana.writeHandler", props.get("JMS_my-channels_WriteHandler").toString()));
            cf.autoCreateResource = Boolean.valueOf(fSystemConfiguration.getProperty("nirvana.autoCreateResource", props.get("JMS_my-channels_AutoCreateResource") != null ? props.get("JMS_my-channels_AutoCreateResource").toString() : ("" + Constants.getEnabledAutoCreateResource())));
            // This setting is looked up under a system key with no dotted prefix, unlike the ones
            // around it.
            cf.followTheMaster  = Boolean.valueOf(fSystemConfiguration.getProperty("FollowTheMaster", props.get("JMS_my-channels_FollowMaster") != null ? props.get("JMS_my-channels_FollowMaster").toString() : ("" + Constants.isFollowTheMaster())));
            
            // The SSL store settings are strings, so the resolved value is stored directly, with
            // Constants supplying each default.
            cf.keyStorePath = fSystemConfiguration.getProperty("nirvana.ssl.keystore.path", props.get("JMS_my-channels_SSLKeyStorePath") != null ? props.get("JMS_my-channels_SSLKeyStorePath").toString() : (Constants.getKeyStorePath()));
            cf.keyStorePass = fSystemConfiguration.getProperty("nirvana.ssl.keystore.pass", props.get("JMS_my-channels_SSLKeyStorePass") != null ? props.get("JMS_my-channels_SSLKeyStorePass").toString() : (Constants.getKeyStorePass()));
            cf.keyStoreCert = fSystemConfiguration.getProperty("nirvana.ssl.keystore.cert", props.get("JMS_my-channels_SSLKeyStoreCert") != null ? props.get("JMS_my-channels_SSLKeyStoreCert").toString() : (Constants.getKeyStoreCert()));
            cf.trustStorePath = fSystemConfiguration.getProperty("nirvana.ssl.truststore.path", props.get("JMS_my-channels_SSLTrustStorePath") != null ? props.get("JMS_my-channels_SSLTrustStorePath").toString() : (Constants.getTrustStorePath()));
            cf.trustStorePass = fSystemConfiguration.getProperty("nirvana.ssl.truststore.pass", props.get("JMS_my-channels_SSLTrustStorePass") != null ? props.get("JMS_my-channels_SSLTrustStorePass").toString() : (Constants.getTrustStorePass()));
            // A null fallback is passed so the code can tell whether any source named a cipher
            // suite. A value such as "A,B" becomes a two-element array, while null selects the
            // Constants suite list.
            String suiteStr = fSystemConfiguration.getProperty("nirvana.ssl.ciphersuite", props.get("JMS_my-channels_SSLCipherSuite") != null ? props.get("JMS_my-channels_SSLCipherSuite").toString() : null);
            if(suiteStr != null)
            {
                try {
                    cf.cipherSuite = suiteStr.split(",");
                }
                catch (Exception e) {
                }
            }
            else
            {
                cf.cipherSuite = Constants.getCipherSuite();
            }
             
            cf.protocol = fSystemConfiguration.getProperty("nirvana.ssl.protocol", props.get("JMS_my-channels_SSLProtocol") != null ? props.get("JMS_my-channels_SSLProtocol").toString() : (Constants.getProtocol()));
            
           
            String typeStr = fSystemConfiguration.getProperty("nirvana.sharedDurableType", props.get("JMS_my-channels_SharedDurableType") != null ? props.get("JMS_my-channels_SharedDurableType").toString() : ("" + Constants.getSharedDurableType()));
            
            // Shared is assigned first and replaced only on an exact, case-sensitive match of
            // "SharedQueued", so any other string yields Shared.
            cf.defaultSharedDurableType = nDurableAttributes.nDurableType.Shared;
            if(typeStr.equals("SharedQueued"))
                cf.defaultSharedDurableType = nDurableAttributes.nDurableType.SharedQueued;

            cf.setEnableSharedDurable(Boolean.valueOf(fSystemConfiguration.getProperty("nirvana.enableSharedDurable", props.get("JMS_my-channels_EnableSharedDurable") != null ? props.get("JMS_my-channels_EnableSharedDurable").toString() : ("" + Constants.getEnableSharedDurable()))));

        }
    }
}
