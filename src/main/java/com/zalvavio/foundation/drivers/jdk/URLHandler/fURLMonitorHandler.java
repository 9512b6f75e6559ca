package com.zalvavio.foundation.drivers.jdk.URLHandler;

import com.zalvavio.foundation.base.fTimer;
import com.zalvavio.foundation.collections.Vector;
import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.threads.fThread;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;

/**
 * Monitor for the url handler to ensure we do not get stuck on closed channels etc
 * 
 *
 */
public class fURLMonitorHandler implements fURLHandler{
	
	/**
	 * One monitor thread is shared by all handlers; it is created under the list lock so only one
	 * starts.
	 */
	private static fURLRequestMonitor myMonitor;
	private static Vector myDisconnectList = new Vector();
	private long myDisconnectTime;
	private fURLHandler myHandler;
	
	/**
	 * Constructor
	 * @param handler the underlying handler
	 */
	public fURLMonitorHandler(fURLHandler handler) {
		// Shares the list's lock with the monitor's exit path, which sets the field back to null,
		// so a new monitor is started once the old one has stopped.
		synchronized (myDisconnectList) {
			if ( myMonitor == null){
				myMonitor = new fURLRequestMonitor();
			}
		}
		myHandler = handler;
	}

	
	/**
	 * Close the link
	 */
	public void close(){
		// Registered before the blocking close so the monitor can abort it if it hangs; the time
		// stamp marks when the 60 second limit starts.
		synchronized ( myDisconnectList ){
			myDisconnectTime = fTimer.getTicks();
			myDisconnectList.addElement(this);
		}
		// Runs outside the lock so a hung close does not block the monitor or other handlers.
		myHandler.close();
		synchronized (myDisconnectList) {
			myDisconnectList.remove(this);
		}
	}


	/**
	 * Set the read timeout on the connection
	 * @param readTimeOut the timeout in milliseconds
	 */
	public void setReadTimeOut(int readTimeOut){
		myHandler.setReadTimeOut(readTimeOut);
	}
	

	/**
	 * Set request property
	 * @param key key to set
	 * @param value value to set
	 */
	public void setRequestProperty(String key, String value){
		myHandler.setRequestProperty(key, value);
	}
	
	
	/**
	 * Get a header value from the url connection
	 * @param name the name of the header to retrieve
	 * @return the header value
	 */
	public String getHeaderField(String name){
		return myHandler.getHeaderField(name);
	}


	/**
	 * Get a header value from the url connection
	 * @param pos the position of the header
	 * @return the header value
	 */
	public String getHeaderField(int pos){
		return myHandler.getHeaderField(pos);		
	}
	

	/**(non-Javadoc)
	 * @see com.zalvavio.foundation.drivers.jdk.URLHandler.fURLHandler#getInputStream()
	 */
	public InputStream getInputStream() throws IOException{
		return myHandler.getInputStream();
	}

	/**
	 * Start a flush 
	 */
	public void startFlush(){
		// A flush is tracked the same way as a close, from now until the matching end of the
		// flush.
		synchronized ( myDisconnectList ){
			myDisconnectTime = fTimer.getTicks();
			myDisconnectList.addElement(this);
		}
		myHandler.startFlush();
	}
	
	/**
	 * Flush has been completed
	 */
	public void endFlush(){
		// If the flush throws, this handler stays in the list and is later aborted by the monitor.
		myHandler.endFlush();
		synchronized (myDisconnectList) {
			myDisconnectList.remove(this);
		}
	}
	
	/**
	 * Do input
	 * @param val do input
	 */
	
	public void setDoInput(boolean val){
		myHandler.setDoInput(val);
	}
	
	/**
	 * Do output
	 * @param val do output
	 */
	public void setDoOutput(boolean val){
		myHandler.setDoOutput(val);
	}

	/**
	 * Set the default state of caching
	 * @param val the state in which to set it to
	 */
	public void setDefaultUseCaches(boolean val){
		myHandler.setDefaultUseCaches(val);
	}
	
	/**
	 * Set the current state of caching
	 * @param val the state in which to set it to
	 */
	public void setUseCaches(boolean val){
		myHandler.setUseCaches(val);
	}
	
	/**
	 * Get outputstream
	 * @return the output stream of the connection or null if doOutput is false;
	 */
	public OutputStream getOutputStream() throws ConnectException, IOException {
		return myHandler.getOutputStream();
	}


	/**
	 * (non-Javadoc)
	 * @see com.zalvavio.foundation.drivers.jdk.URLHandler.fURLHandler#connect()
	 */
	public void connect()throws IOException{
		myHandler.connect();
	}


	/**
	 * Check that the response was good
	 * 
	 */
	public fHTTPResponse isResponseOK() throws IOException{
		return myHandler.isResponseOK();
	}


	
	/**
	 * Abort the connection
	 */
	public void abort() {
		myHandler.abort();
	}
	
	/**
	 * Set the connect timeout on the connection, ignored by this handler
	 * @param readTimeOut the timeout in milliseconds
	 */
	public void setConnectTimeOut(int readTimeOut){
		//Intentionally ignored
	}

	
	/**
	 * This is a monitor for URL requests that are still using the blocking calls and able to block infinitely
	 * It checks that a flush or disconnect request has not been active for more than 60 seconds, 
	 * it will then proceed to explicitly abort the connection
	 * 
	 */
	private static class fURLRequestMonitor extends fThread{

		/**
		 * Constructor of the monitor
		 */
		public fURLRequestMonitor() {
			setDaemon(true);
			setName("URLDriver-RequestMonitor");
			start();
		}
		

		/**
		 * Runs checks on the pending flush and disconnect requests
		 */
		public void run(){
			int count = 0;
			while ( true){
				try{
					count++;
					// The list is checked every third 10 second sleep, so about every 30 seconds;
					// a stuck call is aborted somewhere between 60 and about 90 seconds.
					if ( count == 3 ){
						count = 0;
						// The list is read without its lock, so entries may be added or removed
						// during the scan.
						for ( int i = 0; i < myDisconnectList.size();i++){
							fURLMonitorHandler url = ((fURLMonitorHandler)myDisconnectList.elementAt(i));
							if ( url.myDisconnectTime + 60000 < fTimer.getTicks()){
								//stuck on this connection
								fConstants.logger.info("fURLDriver : Stuck in disconnect call for 60 seconds... this is bad... Attempting a manual disconnect");
								url.abort();
							}
						}
					}

					try{
						Thread.sleep(10000);
					}
					catch(InterruptedException e){
						// Interruption is the only way out; clearing the field lets the next
						// constructor start a new monitor.
						synchronized ( myDisconnectList){
							myMonitor = null;	
							return;
						}
					}
				}
				catch(Throwable e){
					
				}
			}
		}
	}
}
