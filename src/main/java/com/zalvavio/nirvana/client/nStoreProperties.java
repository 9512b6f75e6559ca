package com.zalvavio.nirvana.client;

import com.zalvavio.foundation.base.fEventDictionary;

/**
  * Used to set various properties associated with a channels store
 */
public final class nStoreProperties {
	/**
	 * All settings live in this shared dictionary under string keys; a missing key means the
	 * getter falls back to its default.
	 */
	private fEventDictionary myParameters;
	

	/**
	 * Copies all properties of the given object to this object
	 * @param props The properties object to copy
	 */
	public void copy(nStoreProperties props) {
		// Each value is copied through its setter, so out-of-range values get the same checks as
		// direct calls. The first exception stops the copy and is only logged, which can leave
		// this object partly copied.
		try{
		this.setCacheOnReload(props.getCacheOnReload());
		this.setEnableCaching(props.getEnableCaching());
		this.setEnableReadBuffering(props.getEnableReadBuffering());
		this.setHonorCapacityWhenFull(props.getHonorCapacityWhenFull());
		this.setPerformAutomaticMaintenance(props.getPerformAutomaticMaintenance());
		this.setReadBufferSize(props.getReadBufferSize());
		this.setSyncBatchTime(props.getSyncBatchTime());
		this.setSyncMaxBatchSize(props.getSyncMaxBatchSize());
		this.setSyncOnEachWrite(props.canSyncOnEachWrite());
		this.setClientMergeEngineClassname(props.getClientMergeEngineClassname());
		this.setFanoutArchiveTarget(props.getFanoutArchiveTarget());
		this.setPriority(props.getPriority());
		this.setStampDictionary(props.getStampDictionary());
		this.enableMulticast(props.enableMulticast());
		this.setMultiFileEventsPerSpindle(props.getMultiFileEventsPerSpindle());
		}catch(Exception e){
			com.zalvavio.nirvana.base.nConstants.logger.error("Exception in nStoreProperties : " + e.getMessage());
		}
	}
	
	/**
	 * If true then new publish events will be rejected when the channel is full.
	 * @return true if capacity should be honored
	 */
	public boolean getHonorCapacityWhenFull(){
		if(myParameters.containsKey("HonourCapacity")) {
			return myParameters.getBoolean("HonourCapacity");
		}
		return false;
	}

	/**
	 * Set if new event received should be rejected when the channel is full
	 * @param val true if new events should be reject when channel is full
	 */
	public void setHonorCapacityWhenFull(boolean val){
		myParameters.put("HonourCapacity", val);
	}

	/**
	 * Shall the events for this channel be flushed on persistent media each time
	 * they are stored?
	 * @return true if this will occur
	 */
	public boolean canSyncOnEachWrite(){
		if(myParameters.containsKey("SyncOnWrite")) {
			return myParameters.getBoolean("SyncOnWrite");
		}
		return false;
	}
	
	/**
	 * Flushes the events for this channel to persistent media on each write.
	 * @param val true if this action should occur
	 */
	public void setSyncOnEachWrite(boolean val){
		// False removes the key instead of storing false; the getter returns false in both cases.
		if(val == true){
			myParameters.put("SyncOnWrite", true);
		}else{
			myParameters.remove("SyncOnWrite");
		}
	}

	/**
	 * The maximum number of messages to flush to persistent 
	 * media at a time.
	 */
	public int getSyncMaxBatchSize(){
		if(myParameters.containsKey("SyncBatchSize")) {
			return myParameters.getInt("SyncBatchSize");
		}
		return 0;
	}
	
	/**
	 * Sets the maximum number of messages to flush to persistent 
	 * media at a time.
	 * @param size >= 1 and < 1000, otherwise the setting is removed
	 */
	public void setSyncMaxBatchSize(int size){
		// Values outside 1 to 999 remove the key, so the getter reports 0. For example, 1000
		// clears the setting and 999 is stored.
		if((size < 1) || (size >= 1000)){
			myParameters.remove("SyncBatchSize");
		}else{
			myParameters.put("SyncBatchSize", size);
		}
	}

	/**
	 * The number of milliseconds to wait to accumulate events for up to a maximum of 
	 * MaxBatchSize before the accumulated events are flushed to persistent media
	 */
	public int getSyncBatchTime(){
		if(myParameters.containsKey("SyncTime")) {
			return myParameters.getInt("SyncTime");
		}
		return 0;
	}
	
	/**
	 * The number of milliseconds to wait to accumulate events for up to a maximum of 
	 * MaxBatchSize before the accumulated events are flushed to persistent media
	 * @param val > 1 and < 1000, otherwise the setting is removed
	 */
	public void setSyncBatchTime(int val){
		// The range check is exclusive at both ends: 1 and 1000 remove the key, so only 2 to 999
		// are stored.
		if((val <= 1) || (val >= 1000)){
			myParameters.remove("SyncTime");
		}else{
			myParameters.put("SyncTime", val);
		}
	}

	/**
	 * Should automatic routine maintenance routines be run against the store 
	 * files
	 */
	public boolean getPerformAutomaticMaintenance(){
		if(myParameters.containsKey("PerformMaint")) {
			return myParameters.getBoolean("PerformMaint");
		}
		return false;
	}

	/**
	 * If true then automatic routine maintenance routines are run against the store 
	 * files
	 * @param val true if the action should occur
	 */
	public void setPerformAutomaticMaintenance(boolean val){
		myParameters.put("PerformMaint", val);
	}
	
	/**
	 * Allows events being published on this channel to also be published on
	 * another channel
	 * @return the target channel
	 */
	public String getFanoutArchiveTarget(){
		return myParameters.getString("FanoutArchiveTarget");
	}
	
	/**
	 * Allows events being published on this channel to also 
	 * be published on another channel
	 * @param channel the channel the events should also be published on
	 */
	public void setFanoutArchiveTarget(String channel){
		if(channel != null){
			myParameters.put("FanoutArchiveTarget", channel);
		}else{
			myParameters.remove("FanoutArchiveTarget");
		}
	}
	
	/**
	 * The class name used to decide how data merges work
	 * @return the class used to merge events, null if none
	 */
	public String getClientMergeEngineClassname(){
		return myParameters.getString("MergeClassName");
	}
	
	/**
	 * Sets the class name used to decide how data merges work
	 * @param merge The class used to merge events, null if none 
	 */
	public void setClientMergeEngineClassname(String merge){
		if(merge != null){
			myParameters.put("MergeClassName", merge);
		}else{
			myParameters.remove("MergeClassName");
		}
	}
	
	/**
	 * If true then the channel will be cached in memory, this is by default true
	 * @return true if caching is enable
	 */
	public boolean getEnableCaching(){
		if(myParameters.containsKey("EnableCaching")) {
			return myParameters.getBoolean("EnableCaching");
		}
		// Caching is on by default, so a missing key reads as true.
		return true;
	}

	/**
	 * Enables store caching
	 * @param val true if caching should be enabled
	 */
	public void setEnableCaching(boolean val){
		myParameters.put("EnableCaching", val);
	}
	
	/**
	 * If true then the channel will be automatically cached in memory after a reload.
	 * This is by default true
	 * @return true if the channel should be cached in memory after a reload.
	 */
	public boolean getCacheOnReload(){
		if(myParameters.containsKey("CacheOnReload")) {
			return myParameters.getBoolean("CacheOnReload");
		}
		return true;
	}

	/**
	 * If true then the channel will be automatically cached in memory after a reload.
	 * @param cache true if the channel should be cached in memory after a reload.
	 */
	public void setCacheOnReload(boolean cache){
		myParameters.put("CacheOnReload", cache);
	}
	
	/**
	 * Should the realm buffer events for subscribers.
	 * @return true if read event will be buffered in memory
	 * @deprecated
	 */
	@Deprecated
	public boolean getEnableReadBuffering(){
		if(myParameters.containsKey("EnableStoreBuffering")) {
			return myParameters.getBoolean("EnableStoreBuffering");
		}
		return true;
	}

	/**
	 * Should the realm buffer events for subscribers.
	 * @param val true if data should be buffered
	 * @deprecated
	 */
	@Deprecated
	public void setEnableReadBuffering(boolean val){
		myParameters.put("EnableStoreBuffering", val);
	}
	
	/**
	 * The amount of memory allocated for caching of read events.
	 * @return The amount of memory allocted for caching of read events.
	 * @deprecated
	 */
	@Deprecated
	public long getReadBufferSize(){
		if(myParameters.containsKey("StoreBufferSize")) {
			return myParameters.getLong("StoreBufferSize");
		}
		// The default is 10240 when the key is missing; the setter removes the key for values of
		// 1024 or less, so they also read back as 10240.
		return 10 * 1024;
	}

	/**
	 * The amount of memory allocated for caching of read events.
	 * @param val the amount of memory allocted for caching of read events, must be over 1024
	 * @deprecated
	 */
	@Deprecated
	public void setReadBufferSize(long val){
		if(val <= 1024){
			myParameters.remove("StoreBufferSize");
		}else{
			myParameters.put("StoreBufferSize", val);
		}
	}

	/**
	 * Sets the priority of the channel, a value from 0 to 9.
	 * @param priority the priority
	 * @throws nIllegalArgumentException if the priority is out of range
	 */
	public void setPriority(int priority) throws nIllegalArgumentException {
		// Accepts 0 to 9 inclusive, matching getPriority's range check.
		if (priority < 0 || priority > 9) {
			throw new nIllegalArgumentException("Invalid priority level set : " + priority + ". Must be a value between 1 and 10");
		} else {
			myParameters.put("Priority", priority);
		}
	}

	/**
	 * Gets the priority of the channel, a value from 0 to 9.
	 * 
	 * Default 4, also returned when the stored value is out of range
	 * @return priority
	 */
	public int getPriority() {
		// Missing or out-of-range stored values both read back as 4.
		int retVal = 4;
		
		if (myParameters.containsKey("Priority")) {
			retVal = myParameters.getInt("Priority");
			
			if (retVal < 0 || retVal > 9) {
				retVal = 4;
			} 
		} 
		
		return retVal;
	}
	
	/**
	 * Gets the version of the dictionary for the store
	 * @return the version of the dictionary
	 **/
	public int getStampDictionary()
	{
		// Unlike the other getters, this one reads the key without first checking it exists.
		return myParameters.getInt("StampDictionary");
	}

	/**
	 * Sets a default dictionary version for the stores. Must be one of 1, -1 or 0.
	 * @exception IllegalArgumentException if the given value is not one of 1,-1,0
	 */
	public void setStampDictionary(int stampVer)
	{
		// Only -1, 0 and 1 are accepted; anything else throws an unchecked
		// IllegalArgumentException rather than nIllegalArgumentException.
		if ( stampVer !=  1 && stampVer !=  -1 && stampVer != 0 )
		{
			throw new IllegalArgumentException("StampDictionary must have one of the following values: [1, -1, 0].");
		}
		myParameters.put("StampDictionary", stampVer);
		myParameters.put("StampDictionary", stampVer);
	}
	
	
	/**
	 * The multi file events per spindle setting of the store. A setting of 0 means this feature is disabled
	 * @return the setting, 0 if not set
	 */
	public int getMultiFileEventsPerSpindle() {
		if (myParameters.containsKey("multiFileEventsPerSpindle")) {
			return myParameters.getInt("multiFileEventsPerSpindle");
		}
		return 0;
	}
	
	/**
	 * Sets the multi file events per spindle setting of the store. A setting of 0 means this feature is disabled
	 * @param value the setting
	 */
	public void setMultiFileEventsPerSpindle(int value) {
		myParameters.put("multiFileEventsPerSpindle", value);
	}
	
	/**
	 * Checks if the channel is multicast eligible.
	 * @return true if the channel is multicast eligible
	 */
	public boolean enableMulticast(){
		if(myParameters.containsKey("EnableMulticast")) {
			return myParameters.getBoolean("EnableMulticast");
		}
		return false;
	}
	
	/**
	 * If true then the channel will be multicast eligible.
	 * @param enable true if channel will be multicast eligible
	 */
	public void enableMulticast(boolean enable){
  		// Removes any old entry before storing the new one; the stored flag always ends up equal
  		// to the argument.
  		if(myParameters.containsKey("EnableMulticast")){
  			myParameters.remove("EnableMulticast");
  		}
		myParameters.put("EnableMulticast", enable);
	}
	
	/** 
		* Compare this object to another object to see if they are equal
		* @param obj The object to compare with 
		* @return true if equal
		* @see java.lang.Object#equals(Object)
		*/ 
	@Override
	public boolean equals(Object obj)
	  {
	    if(obj == null)
	    {
	      return false;
	    }
	    else if(obj == this)
	    {
	      return true;
	    }
	      
	    // Compares setting by setting through the getters, so a missing key and its explicit
	    // default count as equal. The merge class name is not compared, and hashCode is not
	    // overridden.
	    if ((obj instanceof nStoreProperties) == false)
	    {
	      return false;
	    }
	    if(getPerformAutomaticMaintenance() != ((nStoreProperties)obj).getPerformAutomaticMaintenance()){return false;}
	    if(getHonorCapacityWhenFull() != ((nStoreProperties)obj).getHonorCapacityWhenFull()){return false;}
	    if(getEnableCaching() != ((nStoreProperties)obj).getEnableCaching()){return false;}
	    if(getCacheOnReload() != ((nStoreProperties)obj).getCacheOnReload()){return false;}
		if(getEnableReadBuffering() != ((nStoreProperties)obj).getEnableReadBuffering()){return false;}
		if(enableMulticast() != ((nStoreProperties)obj).enableMulticast()){return false;}
	    if(getReadBufferSize() != ((nStoreProperties)obj).getReadBufferSize()){return false;}
		if(canSyncOnEachWrite() != ((nStoreProperties)obj).canSyncOnEachWrite()){return false;}
		if(getSyncMaxBatchSize() != ((nStoreProperties)obj).getSyncMaxBatchSize()){return false;}
		if(getSyncBatchTime() != ((nStoreProperties)obj).getSyncBatchTime()){return false;}
		
		// Two null targets are equal; a null target never equals a non-null one.
		if(getFanoutArchiveTarget() != null){
			if(((nStoreProperties)obj).getFanoutArchiveTarget() == null){return false;}
			if(!getFanoutArchiveTarget().equals(((nStoreProperties)obj).getFanoutArchiveTarget())){return false;}
		}else{
			if(((nStoreProperties)obj).getFanoutArchiveTarget() != null){return false;}
		}
		
		if(getPriority() != ((nStoreProperties)obj).getPriority()) {
			return false;
		}
		if(getMultiFileEventsPerSpindle() != ((nStoreProperties)obj).getMultiFileEventsPerSpindle()){return false;}
		if(getStampDictionary() != ((nStoreProperties)obj).getStampDictionary()){return false;}

	    return true;
	  }

	/**
	 * Creates a new instance of nStoreProperties 
	 * @param params the dictionary to use to store parameters
	 */
	protected nStoreProperties(fEventDictionary params) {
		myParameters = params;
	}
	

}
