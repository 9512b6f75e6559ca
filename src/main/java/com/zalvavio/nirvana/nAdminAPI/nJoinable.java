package com.zalvavio.nirvana.nAdminAPI;

/**
 * A remote resource that obtains data from another resource in the network 
 * 
 * 
 */
public interface nJoinable
{
	/**
	 * Create a join from this resource to aChannel.
	 * @param aChannel the resource to join from
	 * @param aSource is this join a source join or a destination join
	 * @param aHop the no of hops to allow the remote resource to jump over
	 * @param aSelector the subscription to join
	 * @throws nUnsupportedJoinException if the relationship is not supported
	 * @throws nBaseAdminException various other error scenarios
	 */
	public void join(nNode aChannel, boolean aSource, int aHop, String aSelector) throws nUnsupportedJoinException, nBaseAdminException;

	/**
	 * Create a join from this resource to aChannel.
	 * @param aChannel the resource to join from
	 * @param aSource is this join a source join or a destination join
	 * @param aHop the no of hops to allow the remote resource to jump over
	 * @param aSelector the subscription to join
	 * @param aByPassLocalCheck bypass the local join authorisation check
	 * @throws nUnsupportedJoinException if the relationship is not supported
	 * @throws nBaseAdminException various other error scenarios
	 */
	public void join(nNode aChannel, boolean aSource, int aHop, String aSelector, boolean aByPassLocalCheck) throws nUnsupportedJoinException, nBaseAdminException;

	/**
	 * Create a join from this resource to aChannel.
	 * @param aChannel the resource to join from
	 * @param aSelector the subscription to join
	 * @throws nUnsupportedJoinException if the relationship is not supported
	 * @throws nBaseAdminException various other error scenarios
	 */
	public void join(nNode aChannel, String aSelector) throws nUnsupportedJoinException, nBaseAdminException;

}
