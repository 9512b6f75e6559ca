/*
 * After reading with the inherited readStream, a handler whose driver is a channel driver
 * registers the socket channel on its own selector and keeps reading while a short timed select
 * reports it readable. A live-instance counter is shared with the spin-lock handler, raised on
 * construction and lowered in close.
 */
package com.zalvavio.foundation.io;

import com.zalvavio.foundation.drivers.fDriver;
import com.zalvavio.foundation.drivers.nio.fChannelDriver;
import com.zalvavio.foundation.threads.fLongLivedTask;

import java.io.IOException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;

/**
 * Deprecated - do not use.
 * 
 * After reading the available data this handler keeps polling the socket
 * channel with a selector for a short spin time, reading again while data
 * keeps arriving.
 *
 */
@Deprecated
public class fConnectionAsyncSelectReadHandler extends fConnectionAsyncReadHandler implements fLongLivedTask {
	
	/**
	 * Stays null when the driver is not a channel driver or opening fails, so execute then reads
	 * only once per run.
	 */
	private Selector mySelector;
	private SocketChannel mySocket;

	public fConnectionAsyncSelectReadHandler( fConnection aConn ) {
		super(aConn);
		
		fDriver driver = myConnection.getDriver();
		if( driver instanceof fChannelDriver ) {
			fChannelDriver channelDriver = (fChannelDriver) driver;
			
			try {
				mySelector = Selector.open();
				mySocket = channelDriver.getChannel().getSocketChannel();
			} catch (IOException e) {
			}
		}
		fConnectionAsyncSpinLockReadHandler.InstanceCount.incrementAndGet();
	}
	
    public void close() {
    	fConnectionAsyncSpinLockReadHandler.InstanceCount.decrementAndGet();
    	try {
			if( mySelector != null ) {
				mySelector.close();
			}
		} catch (IOException e) {
		}
    	super.close();
    }

	public void execute() {
		if( isClosed ){
				myConnection.close(false);
				return;
		}
		try {
			readStream();

			if( mySelector != null ) {
				do {
					mySocket.register(mySelector, SelectionKey.OP_READ);
					readStream();
					mySelector.selectedKeys().clear();
					// Waits up to spinTime; an idle socket leaves the key set empty, ending the
					// loop.
					mySelector.select(fConnectionAsyncSpinLockReadHandler.spinTime);
				} while(mySelector.selectedKeys().size() != 0);

				// Interest zero stops the selector reporting this channel between runs.
				mySocket.register(mySelector, 0);
			}
		} catch (Throwable a) {
			// Marking closed makes later executions return early.
			myConnection.close(false);
			myConnection.myHandler.closeHandler();
			isClosed = true;
		} 
	}

}
