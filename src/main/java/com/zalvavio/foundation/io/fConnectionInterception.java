package com.zalvavio.foundation.io;

import com.zalvavio.foundation.drivers.fDriver;

import java.io.IOException;

/** Used to intercept connection attempts before they are passed to the Event Handler.

This can be overridden to stream the data
 * 
 *
 */
public interface fConnectionInterception {
	/** Returns a byte[] that we expect to see at the start of every stream 
   	 * 
   	 * @return The unique header
   	 */
	public byte[] getUniqueHeader(); 
	
	/** How many bytes into the stream should we start looking for the unique header
	 * 
	 * @return the offset
	 */
	public byte getStreamOffset(); 
	
	/** Should we accept this connection
	 * 
	 * @param driver - The driver to send data out on
	 * @param eventIn - The unconverted input stream
	 * @param eventOut - The unconverted output stream
	 * @param uniqueHeader - A copy of the header we found in the stream
	 * 
	 * @return true to accept this connection, false to allow the default Event handler to process
	 */
	public boolean acceptDriver(fDriver driver, fEventInputStream eventIn, fEventOutputStream eventOut, byte[] uniqueHeader) throws IOException;

	/** Get the name of this Connection Plugin
	 * 
	 * @return The name
	 */
	public String getName();

	/** Register this connection
	 * 
	 */
	public void register();

	/** Set the class loader used to create the class
	 * 
	 * @param loader The ClassLoader to use with this class
	 */
	public void setClassLoader(ClassLoader loader);

	/** Set whether the connection requires that the remote user is has valid enterprise login credentials or not
	 * 
	 * @param restricted = true if this connection is only available to authenticated users
	 */
	public void setRestricted(boolean restricted);

	/** Returns the state of this connection is restricted or not
	 * 
	 * @return true if only remotely authenticated users can connect with this connection
	 */
	public boolean isRestricted();
}
