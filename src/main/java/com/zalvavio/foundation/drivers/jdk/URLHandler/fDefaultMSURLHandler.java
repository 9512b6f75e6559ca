package com.zalvavio.foundation.drivers.jdk.URLHandler;

import com.zalvavio.foundation.vm.VMHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

/**
 * DefaultMSHandler
 */
public class fDefaultMSURLHandler extends fDefaultURLHandler{
	

	/**
	 * Constructor
	 */
	public fDefaultMSURLHandler(URL url, SSLSocketFactory socketFactory) throws IOException {
		super();
		con = url.openConnection();
		// A supplied socket factory is only honoured on HTTPS connections; any other connection
		// type fails at construction rather than silently ignoring it.
		if ( socketFactory != null){
			if ( con instanceof HttpsURLConnection ){
				((HttpsURLConnection)con).setSSLSocketFactory(socketFactory);
			}
			else{
				throw new IOException("Unable to honour setting the defined SSL socket factory");
			}
		}
	}

	/**
	 * Start a flush 
	 */
	public void startFlush(){}
	
	/**
	 * Flush has been completed
	 */
	public void endFlush(){}
	
	/**
	 * Get the inputStream
	 * @return the inputstream for this channel
	 * @throws IOException 
	 */
	public InputStream getInputStream() throws IOException{
		// Created lazily and once, so the pump thread and pipe exist only if the stream is asked
		// for, and repeated calls share one pipe.
		if ( myIs == null)
			myIs = new fURLInputStream(con.getInputStream());
		return myIs;
	}

	/**
	 * Call connect on the underlying connection
	 * @throws IOException 
	 * 
	 * @see java.net.URLConnection#connect()
	 */
	public void connect() throws IOException{
		con.connect();
	}

	/**
	 * Check the response
	 * @return the response
	 * @throws IOException 
	 */
	public fHTTPResponse isResponseOK() throws IOException{
		String resp = null;
		// Getting the input stream forces the request to complete, so the status line at header
		// position 0 is available on the next line.
		InputStream is = con.getInputStream();
		
		// Header field 0 is the status line of the response, e.g. "HTTP/1.1 200 OK".
		resp = con.getHeaderField(0);
		
		fHTTPResponse httpResp = new fHTTPResponse(resp);
		
		is.close();
		return httpResp;
	}

	
	/**
	 * Abort the connection, does nothing for this handler
	 */
	public void abort(){}


	/**
	 * Close the link
	 */
	public void close(){
		super.close();
	}

	
	/**
	 * Set the connect timeout on the connection
	 * @param readTimeOut the timeout in milliseconds
	 */
	public void setConnectTimeOut(int readTimeOut){
		con.setConnectTimeout(readTimeOut);
	}
	

	/**
	 * InputStream for the URL connection
	 *
	 */
	public class fURLInputStream extends InputStream implements Runnable{
		/**
		 * Data flows from the connection stream through a background thread into the pipe, and
		 * callers read from the pipe end.
		 */
		private InputStream myBaseInputStream;
		private PipedOutputStream mySink;
		private PipedInputStream myIs;
		private boolean canRun = true;

		Thread myThread;
		
		/**
		 * Constructor of the URLInputStream
		 * @param is the baseInputStream
		 * @throws IOException if we cannot create the linked inputStream
		 */
		public fURLInputStream(InputStream is) throws IOException{
			myBaseInputStream = is;
			mySink = new PipedOutputStream();
			myIs = new PipedInputStream(mySink);

			// Daemon, so a read blocked on the connection never keeps the JVM alive.
			myThread = VMHelper.allocateThread(this);
			myThread.setDaemon(true);
			myThread.start();

			
		}

		/**
		 * Reads bytes from the piped stream
		 *      
		 */
		public int read(byte[] b) throws IOException {
			return read(b, 0, b.length);
		}

		/**
		 * Reads bytes from the piped stream
		 *      
		 */
		public int read(byte[] b, int off, int len) throws IOException {
			return myIs.read(b, off, len);
		}

		/**
		 * Blocking Byte Read
		 */    
		public int read() throws IOException {
			return myIs.read();
		}

		
		/**
		 * Closes connection
		 */
		public void close() throws IOException {
			// Guards the pipe teardown so it runs once; the outer handler close still runs on
			// every call.
			if ( canRun == true){
				canRun = false;
				mySink.close();
				myIs.close();
				// The pump thread itself calls close at end of stream, so it must not interrupt
				// itself.
				if ( myThread.isAlive() && myThread != Thread.currentThread()){
					myThread.setName("Awaiting close from read");
					myThread.interrupt();
				}
			}
			fDefaultMSURLHandler.this.close();
		}

		public void run(){
			int read = 0;
			int off = 0;
			byte[] data = new byte[1024];
	
			try{
				while(canRun == true){
					try{
						int avail = 0;
						int count = 0;
						// Polls up to two times, 100 ms apart, waiting for at least 4 bytes; after
						// that it reads whatever is available, waiting for at least 1 byte.
						while(avail < 4 &&count < 2&& canRun == true){
							avail = myBaseInputStream.available();
							if ( avail < 4){
								count++;
								Thread.sleep(100);
							}
						}
						// Caps one read at the 1024-byte local buffer.
						if ( avail > data.length)
							avail = data.length;
						if ( avail < 1)
							avail = 1;
						if ( canRun ){
							read = myBaseInputStream.read(data, 0, avail);
							if ( read != -1){
								off = 0;
								mySink.write(data, off, read);
								mySink.flush();
							}
							else{
								// End of stream from the connection closes the pipe, so readers
								// see end of stream too.
								close();
							}
						}
					}catch(Exception e1){
						// Any failure, including a closed pipe, stops the loop and closes both
						// ends.
						canRun = false;
						try{
							close();
							myBaseInputStream.close();
						}catch(Exception e){
						}	
					}
					
				}
			}catch(Throwable t){
				try{
					close();
				}catch(IOException e){
					
				}
			}
			
		}
		
	}
}
