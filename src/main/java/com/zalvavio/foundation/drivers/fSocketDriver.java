package com.zalvavio.foundation.drivers;

import com.zalvavio.foundation.base.fException;
import com.zalvavio.foundation.drivers.jdk.fJDKHelper;
import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.security.fDefaultLoginContext;
import com.zalvavio.foundation.security.fLoginContext;
import com.zalvavio.foundation.utils.fReverseDNSUtility;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;

/** Superclass for all driver suites that can connect via a socket
 *
 */
public class fSocketDriver extends fDriver
{
    /**
     * The socket driver
     */
     Socket mySocket;
    /**
     * The underlying output stream
     */
    private OutputStream out;
    /**
     * The underlying input stream
     */
    private InputStream in;

    /**
     * A plain socket driver is never secure
     * @return false
     */
    public boolean isSecure()
    {
        return false;
    }

   /** Constructs the fDriver from a raw socket
    *
    * @param aSocket the connected socket to use
    * @param context the context to use
    * @throws Exception if there are problems constructing the socket driver
    */
   public fSocketDriver(Socket aSocket,fLoginContext context)
       throws Exception
   {
        super(context);
        mySocket = aSocket;
        // Every constructor sets the type from protocol index 0, whatever protocol id is set
        // later.
        myType = fConnectionDetails.getProtocolString(0);
        socketSetup();
   }

   /**
    * Constructs the fDriver
    * @param host the remote host to connect to
    * @param port the remote port to connect to
    * @param context the login context
    * @throws Exception if there are problems constructing the client side socket
    */
   public fSocketDriver(String host,int port,fLoginContext context)
       throws Exception
   {
        super(context);

        myType = fConnectionDetails.getProtocolString(0);
        createSocket(host,port);

        try
        {
            // Tuning failures are only logged. The connection still goes ahead with default
            // options.
            fJDKHelper.setupSocket(mySocket);
        }
        catch (Exception e)
        {
            fConstants.logger.info(
                "Unable to set socket options for optimal performance : " +
                e.getMessage());
        }

        socketSetup();
    }

    /**
     * Leaves mySocket and the streams unset. The caller must assign mySocket and call socketSetup
     * before any I/O.
     */
    fSocketDriver(fLoginContext context) throws Exception
    {
        super(context);
        myType = fConnectionDetails.getProtocolString(0);
    }

    /** Creates the actual socket connect to a server
     * @param host the remote host to connect to
     * @param port the remote port to connect to
     */
    protected void createSocket(String host,int port) throws IOException
    {
        mySocket = fJDKHelper.createSocket(host,port);
    }

    /** Constructs the input and output streams
     */
    void socketSetup() throws Exception
    {
        in = new BufferedInputStream(new SocketInput(mySocket.getInputStream()));
        // The inner wrappers sit under the buffers, so setLastRead is called once per underlying
        // read or flush, not once per byte the caller asks for.
        out = new BufferedOutputStream(new
                    SocketOutput(mySocket.getOutputStream()));

    }


    /**
     * This function will always return false
     * @return false
     */
    public boolean supportAsyncReading()
    {
        return false;
    }

    /**
     * This function will always return false
     * @return false
     */
    public boolean supportAsyncWriting()
    {
        return false;
    }

	/**
	 * This function is called to get the unique identifier of this driver. The
	 * ID will be in the format of address:port of the remote end.
	 *
	 *@return the ID of this driver to register against.
     */
    public String getId()
    {
        if(this.myID == null)
        {
            this.myID = mySocket.getInetAddress().getHostAddress() +
                ":" + mySocket.getPort();
        }

        return this.myID;
    }

    /**
     * This function is called to get the local identifier of this driver. The
     * ID will be in the format of address:port of the local end.
     *
     *@return the local ID of this driver.
     */
    public String getLocalId()
    {
        if(this.myLocalID == null)
        {
            this.myLocalID = mySocket.getLocalAddress().getHostAddress() +
                ":" + mySocket.getLocalPort();
        }

        return this.myLocalID;
    }

    public int getLocalPort()
    {
        return mySocket.getLocalPort();
    }

    public void updateResource(String resource, Object[] params)
    throws fException
    {
        // Only a default login context can change resource. For other contexts the call does
        // nothing.
        if(this.myAuthHandler instanceof fDefaultLoginContext)
        {
            fDefaultLoginContext context = (fDefaultLoginContext) myAuthHandler;
            context.setResource(resource, params);
            setSubject(context.getSubject());
        }
    }

    public int getTimeout()
    {
        try
        {
            // Any failure is reported as 0, which is the same value as no timeout.
            return mySocket.getSoTimeout();
        }
        catch (Exception e)
        {
            return 0;
        }
    }

    public void setTimeout(int timeout)
    {
        try
        {
            mySocket.setSoTimeout(timeout);
        }
        catch (Exception e)
        {
            fConstants.logger.error(
                "Unable to set time out on socket : Exception > " +
                e.getMessage());
        }
    }

    public fConnectionDetails getConnectionDetails()
    {
        int port = 0;
        int protoType = 0;
        // The reverse lookup runs before the try, so it is not covered by the catch below.
        String host = fReverseDNSUtility.resolveAddress(mySocket.getInetAddress());
        try
        {
            // This is the remote port, paired with the remote host.
            port = mySocket.getPort();
            if (this.myProtocolId != null)
            {
                protoType = fConnectionDetails.getProtocolType(this.myProtocolId);
            }
        }
        catch (Exception e) {}

        return new fConnectionDetails(
            protoType,
            host,
            port,
            "");
    }

    public InputStream getInputStream() throws IOException
    {
        return createInputStream(in);
    }

    public OutputStream getOutputStream() throws IOException
    {
        return createOutputStream(out);
    }

    /**
    * Closes the fSocketDriver for further reads and writes.
    * Unless this function is called the fSocketDriver will continue to exist.
    * This function will close the socket connection.
    *
    *@throws IOException propagates exceptions thrown when the underlying
    *socket connection is closed.
	 * @throws fException if there is a problem closing the connection
    */
   public void close() throws IOException, fException
   {
      // The base close runs first. If it throws, the socket stays open.
      super.close();

      try
      {
          // Disable SO_LINGER before closing the socket
          mySocket.setSoLinger(false,10);
      }
      catch (Exception e) {}

      mySocket.close();
      if(fConstants.logger.isDebugEnabled())
      {
        // getId still works after close because it uses the cached id or stored addresses.
        fConstants.logger.debug("Protocol: NSP: "+getId()+" disconnected.");
      }
   }

    /**
     * The socket input stream that this socket driver uses
     */
    public class SocketInput extends java.io.InputStream
    {
        /**
         * The underlying stream
         */
        private InputStream mySource;

        /**
         * Creates a new socket input stream
         * @param is the underlying stream to use to read data
         */
        SocketInput(InputStream is)
        {
            this.mySource = is;
        }

        /**
         * Returns the number of bytes available for reading
         */
        public int available() throws IOException
        {
            return mySource.available();
        }

        /**
         * Reads data from the underlying stream and updates the last read time
         */
        public int read(byte[] b) throws IOException
        {
            setLastRead();
            return mySource.read(b);
        }

        /**
         * Reads data from the underlying stream and updates the last read time
         */
        public int read(byte[] b, int off, int len) throws IOException {
            // The read time is stamped before the call, so a read that blocks still counts as
            // activity at its start.
            setLastRead();
            return mySource.read(b, off, len);
        }

        /**
         * Reads one byte from the underlying stream and updates the last read time
         */
        public int read() throws IOException
        {
            setLastRead();
            return mySource.read();
        }

        /**
         * Not supported
         */
        public long skip(long n) throws IOException
        {
            throw new IOException("Not Supported");
        }

        /**
         * Not supported
         */
        public void close() throws IOException 
        {
            // Closing through the stream is refused, so only the driver's close can end the
            // socket.
            throw new IOException("Not Supported");
        }

        /**
         * Not supported
         */
        public synchronized void mark(int readLimit)
        {
            // mark and markSupported throw Error rather than returning. This stream must always
            // stay wrapped by a buffer that does not probe them.
            throw new Error("Not Supported");
        }

        /**
         * Not supported
         */
        public synchronized void reset() throws IOException
        {
            throw new IOException("Not Supported");
        }

        /**
         * Not supported
         */
        public boolean markSupported()
        {
            throw new Error("Not Supported");
        }

    }

    /**
     * The socket driver output stream
     */
    public class SocketOutput extends java.io.OutputStream
    {
        /**
         * The underlying source stream
         */
        private OutputStream mySource;

        /**
         * Constructs the output stream
         * @param source the source stream
         */
        SocketOutput(OutputStream source)
        {
            this.mySource = source;
        }

        /**
         * Flushes all outstanding data to the writer and updates the last read time
         */
        public void flush() throws IOException
        {
            // Only flush marks activity. Writes alone do not update the last read time.
            setLastRead();
            mySource.flush();
        }

        /**
         * Writes the byte array to the underlying stream
         */
        public void write(byte[] b) throws IOException
        {
            mySource.write(b);
        }

        /**
         * Writes a byte array to the underlying stream
         */
        public void write(byte[] b,
                          int off,
                          int len)
                          throws IOException
        {
            mySource.write(b,off,len);
        }

        /**
         * Writes a single byte to the underlying stream
         */
        public void write(int b) throws IOException
        {
            mySource.write(b);
        }
    }
    
    public InetAddress getLocalAddress()
    {
        return this.mySocket.getLocalAddress();
    }
}
