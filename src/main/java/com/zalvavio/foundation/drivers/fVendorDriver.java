/*
 * Lets implementers remove a given fDriver and report their fUsage.
 */
package com.zalvavio.foundation.drivers;

public interface fVendorDriver
{   
	public void remove(fDriver aDriver);
	public fUsage getUsage();	
}
