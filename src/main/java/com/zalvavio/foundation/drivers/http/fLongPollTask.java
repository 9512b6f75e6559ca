/*
 * Holds one poll request's client driver and header with a queue deadline; run answers the poll
 * through flushIO, ignoring an IOException, then releases the client driver.
 */
package com.zalvavio.foundation.drivers.http;

import java.io.IOException;

public class fLongPollTask {
	private long myTimeout;
	private final fHTTPDriver myClientDriver;
	private final fHTTPHeader myClientHeader;
	private final fLongPollDriver myDriver;
	
	public fLongPollTask(fLongPollDriver driver, fHTTPDriver clientDriver, fHTTPHeader clientHeader) {
		myDriver = driver;
		myClientDriver = clientDriver;
		myClientHeader = clientHeader;
	}
	
	public void setTimeout(long timeout) {
		myTimeout = timeout;
	}
	public long getTimeout() {
		return myTimeout;
	}

	public void run() {
		try {
	         myDriver.flushIO(myClientDriver, myClientHeader);
		} catch(IOException ex) {
			
		}		
        myClientDriver.deallocate();		
	}
}
