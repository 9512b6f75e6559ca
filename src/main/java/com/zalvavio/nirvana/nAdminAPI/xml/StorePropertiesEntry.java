package com.zalvavio.nirvana.nAdminAPI.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * JAXB binds each field directly to an XML attribute. Every field is a wrapper type, so an
 * attribute left out of the document stays null and is not forced to a default.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "StorePropertiesEntry")
public class StorePropertiesEntry {

    /**
     * When this attribute is absent, the getter returns null. Callers must tell "not set" apart
     * from false.
     */
    @XmlAttribute(name = "HonorCapacityWhenFull")
    protected Boolean honorCapacityWhenFull;
    @XmlAttribute(name = "SyncOnEachWrite")
    protected Boolean syncOnEachWrite;
    @XmlAttribute(name = "SyncMaxBatchSize")
    protected Integer syncMaxBatchSize;
    @XmlAttribute(name = "SyncBatchTime")
    protected Integer syncBatchTime;
    @XmlAttribute(name = "PerformAutomaticMaintenance")
    protected Boolean performAutomaticMaintenance;
    @XmlAttribute(name = "ClientMergeEngineClassname")
    protected String clientMergeEngineClassname;
    @XmlAttribute(name = "EnableCaching")
    protected Boolean enableCaching;
    @XmlAttribute(name = "CacheOnReload")
    protected Boolean cacheOnReload;
    @XmlAttribute(name = "EnableReadBuffering")
    protected Boolean enableReadBuffering;
    /**
     * This is a Long, unlike the Integer sizes around it, so values above Integer.MAX_VALUE
     * survive unmarshalling.
     */
    @XmlAttribute(name = "ReadBufferSize")
    protected Long readBufferSize;
    @XmlAttribute(name = "FanoutArchiveTarget")
    protected String fanoutArchiveTarget;
    @XmlAttribute(name = "Priority")
    protected Integer priority;
    @XmlAttribute(name = "EnableMulticast")
    protected Boolean enableMulticast;
    @XmlAttribute(name = "MultiFileEventsPerSpindle")
    protected Integer multiFileEventsPerSpindle;
    @XmlAttribute(name = "StampDictionary")
    protected Integer stampDictionary;
    
    /**
     * @return the honorCapacityWhenFull
     */
    public Boolean isHonorCapacityWhenFull()
    {
        return honorCapacityWhenFull;
    }
    /**
     * @param honorCapacityWhenFull the honorCapacityWhenFull to set
     */
    public void setHonorCapacityWhenFull(Boolean honorCapacityWhenFull)
    {
        this.honorCapacityWhenFull = honorCapacityWhenFull;
    }
    /**
     * @return the syncOnEachWrite
     */
    public Boolean isSyncOnEachWrite()
    {
        return syncOnEachWrite;
    }
    /**
     * @param syncOnEachWrite the syncOnEachWrite to set
     */
    public void setSyncOnEachWrite(Boolean syncOnEachWrite)
    {
        this.syncOnEachWrite = syncOnEachWrite;
    }
    /**
     * @return the syncMaxBatchSize
     */
    public Integer getSyncMaxBatchSize()
    {
        return syncMaxBatchSize;
    }
    /**
     * @param syncMaxBatchSize the syncMaxBatchSize to set
     */
    public void setSyncMaxBatchSize(Integer syncMaxBatchSize)
    {
        this.syncMaxBatchSize = syncMaxBatchSize;
    }
    /**
     * @return the syncBatchTime
     */
    public Integer getSyncBatchTime()
    {
        return syncBatchTime;
    }
    /**
     * @param syncBatchTime the syncBatchTime to set
     */
    public void setSyncBatchTime(Integer syncBatchTime)
    {
        this.syncBatchTime = syncBatchTime;
    }
    /**
     * @return the performAutomaticMaintenance
     */
    public Boolean isPerformAutomaticMaintenance()
    {
        return performAutomaticMaintenance;
    }
    /**
     * @param performAutomaticMaintenance the performAutomaticMaintenance to set
     */
    public void setPerformAutomaticMaintenance(Boolean performAutomaticMaintenance)
    {
        this.performAutomaticMaintenance = performAutomaticMaintenance;
    }
    /**
     * @return the clientMergeEngineClassname
     */
    public String getClientMergeEngineClassname()
    {
        return clientMergeEngineClassname;
    }
    /**
     * @param clientMergeEngineClassname the clientMergeEngineClassname to set
     */
    public void setClientMergeEngineClassname(String clientMergeEngineClassname)
    {
        this.clientMergeEngineClassname = clientMergeEngineClassname;
    }
    /**
     * @return the enableCaching
     */
    public Boolean isEnableCaching()
    {
        return enableCaching;
    }
    /**
     * @param enableCaching the enableCaching to set
     */
    public void setEnableCaching(Boolean enableCaching)
    {
        this.enableCaching = enableCaching;
    }
    /**
     * @return the cacheOnReload
     */
    public Boolean isCacheOnReload()
    {
        return cacheOnReload;
    }
    /**
     * @param cacheOnReload the cacheOnReload to set
     */
    public void setCacheOnReload(Boolean cacheOnReload)
    {
        this.cacheOnReload = cacheOnReload;
    }
    /**
     * @return the enableReadBuffering
     */
    public Boolean isEnableReadBuffering()
    {
        return enableReadBuffering;
    }
    /**
     * @param enableReadBuffering the enableReadBuffering to set
     */
    public void setEnableReadBuffering(Boolean enableReadBuffering)
    {
        this.enableReadBuffering = enableReadBuffering;
    }
    /**
     * @return the readBufferSize
     */
    public Long getReadBufferSize()
    {
        return readBufferSize;
    }
    /**
     * @param readBufferSize the readBufferSize to set
     */
    public void setReadBufferSize(Long readBufferSize)
    {
        this.readBufferSize = readBufferSize;
    }
    /**
     * @return the fanoutArchiveTarget
     */
    public String getFanoutArchiveTarget()
    {
        return fanoutArchiveTarget;
    }
    /**
     * @param fanoutArchiveTarget the fanoutArchiveTarget to set
     */
    public void setFanoutArchiveTarget(String fanoutArchiveTarget)
    {
        this.fanoutArchiveTarget = fanoutArchiveTarget;
    }
    /**
     * @return the priority
     */
    public Integer getPriority()
    {
        return priority;
    }
    /**
     * @param priority the priority to set
     */
    public void setPriority(Integer priority)
    {
        this.priority = priority;
    }
    /**
     * @return the enableMulticast
     */
    public boolean isEnableMulticast()
    {
        // A null check is needed because returning the null Boolean would auto-unbox and throw
        // NullPointerException.
        if (enableMulticast == null)
        {
            return false;
        }
        return enableMulticast;
    }
    /**
     * @param enableMulticast the enableMulticast to set
     */
    public void setEnableMulticast(Boolean enableMulticast)
    {
        this.enableMulticast = enableMulticast;
    }
    /**
     * @return the multiFileEventsPerSpindle
     */
    public Integer getMultiFileEventsPerSpindle()
    {
        return multiFileEventsPerSpindle;
    }
    /**
     * @param multiFileEventsPerSpindle the multiFileEventsPerSpindle to set
     */
    public void setMultiFileEventsPerSpindle(Integer multiFileEventsPerSpindle)
    {
        this.multiFileEventsPerSpindle = multiFileEventsPerSpindle;
    }
    /**
     * @return the stampDictionary
     */
    public Integer getStampDictionary()
    {
        return stampDictionary;
    }
    /**
     * @param stampDictionary the stampDictionary to set
     */
    public void setStampDictionary(Integer stampDictionary)
    {
        this.stampDictionary = stampDictionary;
    }
}
