package com.zalvavio.nirvana.nAdminAPI;

/**
 * Observable update which contains details of the current update that has occured
 */
public final class nZoneUpdate
{
	/**
	 * Operation codes returned by operation(); nZoneManager sends ADD on set and DELETE on
	 * removal.
	 */
	public static final int ZONE_ADD_NODE = 0;
	public static final int ZONE_DELETE_NODE = 1;
	
	private final nZone zone;
	private final int operation;
	
	nZoneUpdate(nZone zone,int operation)
	{
		this.zone = zone;
		this.operation = operation;
	}
	
	public nZone getZone()
	{
		return zone;
	}
	
	public int operation()
	{
		return operation;
	}

	
	
}
