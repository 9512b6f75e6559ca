/*
 * Adds setters for the socket and pool settings that fDriverConfig stores, and overrides its fixed
 * getBacklog and getThreadCount so that they return the stored values instead. Configs built with
 * the four-argument constructor start with autostart on.
 */
package com.zalvavio.foundation.drivers.configuration;

public class fBaseDriverConfig extends fDriverConfig {
    
	public fBaseDriverConfig(){
		
	}
	
	public fBaseDriverConfig(String aName,String aProtocol,String anAdapter,int aPort){
		// Delegates with autostart set to true.
		this(aName, aProtocol, anAdapter, aPort, true);
	}
	public fBaseDriverConfig(String aName,String aProtocol,String anAdapter,int aPort,boolean anAutostart){
		super(aName, aProtocol, anAdapter, aPort, anAutostart);
		
	}
	
	
	/**
	 * @return the myAdapterAlias
	 */
    public String getAdapterAlias() {
		return myAdapterAlias;
	}
	/**
	 * @param adapterAlias the myAdapterAlias to set
	 */
    public void setAdapterAlias(String adapterAlias) {
		myAdapterAlias = adapterAlias;
	}
	
	  /**
	   * Overrides the parent's constant 100 and returns the stored backlog, which also defaults to
	   * 100 but can now be changed.
	   */
	  public int getBacklog(){
		  return myBacklog;
	  }

	  public void setBacklog(int backlog) {
	      myBacklog = backlog;
	  }
	  
	  /**
	   * Overrides the parent's constant 1 and returns myPoolSize, which defaults to
	   * DEFAULT_ACCEPT_POOL_SIZE (10).
	   */
	  public int getThreadCount(){
		  return myPoolSize;
	  }

	  public void setThreadCount(int threadCount) {
	      myPoolSize = threadCount;
	  }

	public int getReadBufferSize() {
		return myReadBufferSize;
	}
	public void setReadBufferSize(int aReadBufferSize) {
		myReadBufferSize = aReadBufferSize;
	}
	public int getWriteBufferSize() {
		return myWriteBufferSize;
	}
	public void setWriteBufferSize(int aWriteBufferSize) {
		myWriteBufferSize = aWriteBufferSize;
	}

	public boolean isAllowNIO() {
		return allowNIO;
	}

	public void setAllowNIO(boolean allowNIO) {
		this.allowNIO = allowNIO;
	}

	public int getSelectorPoolSize() {
		return selectorPoolSize;
	}

	public void setSelectorPoolSize(int aSelectorPoolSize) {
		selectorPoolSize = aSelectorPoolSize;
	}
	
}
