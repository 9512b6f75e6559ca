package com.zalvavio.foundation.io;

import java.io.IOException;

/** This interface defines the method that must be implemented by event factories.
 *  There is a base event factory for each version of the fProtocolNegotiation. A
 *  specific fBaseEventFactory implementation is automatically selected based on the
 *  negoiated version between two fConnections
 */
public interface fBaseEventFactory {
	/**
	 * Out-of-band request codes; they must not collide with ordinary event types used by the
	 * factory.
	 */
	public static int OOB_MULTIPLEX_REQUEST = 120;	

	public static int OOB_MULTICAST_REQUEST = 121;
	
	/**
	 * Marker value for multicast out-of-band data.
	 */
	public static int OOB_MULTICAST_MARKER = 8;

	public fBaseEvent getEvent( int eventType );
	public fBaseEvent getKeepAlive();
	public long getKeepAliveTime();
    public fBaseEvent getKeepAlive( fConnection myConnection );
	public void write( fBaseEvent anEvent, fEventOutputStream out ) throws IOException;
    public fBaseEvent read( fConnection myConnection, fOutOfBandEventHandler[] anOOBHandlers ) throws IOException ;
	public fBaseEvent read( fEventInputStream in ) throws IOException;
	public void close();
    public boolean enableCompression();
	public int getVersion();
	public boolean isMulticastEnabled();
}
