package com.zalvavio.foundation.io;

import com.zalvavio.foundation.drivers.fDriver;
import com.zalvavio.foundation.drivers.fDriverFactory;

/**
 * This is the default connection factory for foundation, it simply creates connections
 */
public class fDefaultConnectionFactory implements fConnectionFactory
{

	/**
	 * Create a foundation connection
	 */
	public fConnection establishConnection(fDriverFactory aDriverFactory, fBaseEventFactory anEventFactory, 
			int aMaxBufferSize, boolean allowOverflow, int writeHandlerType) throws Exception
	{
		// The event input stream is built before anything is written, so replies can be read as
		// soon as the server answers.
		fDriver driver = aDriverFactory.connect(1);
		fEventInputStream dIn = new fEventInputStream(driver.getInputStream(), anEventFactory, aMaxBufferSize);
		// Init output pipe, Wrap the output socket
		fEventOutputStream dOut = new fEventOutputStream(driver.getOutputStream(), anEventFactory);
		// Send our handler type
		dOut.write(new byte[]{(byte)(writeHandlerType)});
		return new fConnection(driver, dOut, dIn, anEventFactory, true);
	}
}
