package com.zalvavio.foundation.drivers;

import com.zalvavio.foundation.base.fException;
import com.zalvavio.foundation.io.fByteArrayQueueInputStream;
import com.zalvavio.foundation.security.fLoginContext;
import com.zalvavio.foundation.security.fSubject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The Class fMultiplexDriver. A multiplex driver can be used to multiplex a single fDriver pipe into multiple fDrivers.
 */
public class fMultiplexDriver extends fDriver
{

    private int myId;
    private fMultiplexManager myManager;
    private OutputStream myOutputStream;
    private fByteArrayQueueInputStream myInputStream;

    /**
     * get an output stream.
     * 
     * @return the output stream
     * @throws IOException Signals that an I/O exception has occurred.
     */
    @Override
    public OutputStream getOutputStream() throws IOException
    {
        // Each call wraps the same buffering stream, so all writers share one buffer.
        return this.createOutputStream(myOutputStream);
    }

    /**
     * Gets the prime key for this driver.
     * 
     * @return the prime key
     */
    @Override
    public String getId()
    {
        // Id 0 uses the manager's id alone; other ids get a suffix, such as "-3".
        if (myId == 0) return myManager.getID();
        return myManager.getID() + "-" + myId;
    }

    /**
     * close the driver if its open.
     * 
     * @throws IOException close errors
     * @throws fException driver specific error
     */
    @Override
    public void close() throws IOException, fException
    {
        if (isClosed) return;

        int count = 0;
        try
        {
            // Gives the reader up to 10 x 100 ms = 1 second to drain queued input before closing,
            // notifying it each time.
            while ((myInputStream.available() != 0) && count < 10)
            {
                if (myListener != null)
                {
                    myListener.dataReady();
                }
                try
                {
                    Thread.sleep(100);
                }
                catch (InterruptedException e)
                {
                    // Nothing to do
                }
                count++;
            }
        }
        catch (Exception ex)
        {
            // Nothing to do ..
        }
        // Failures from the manager while releasing this id are ignored so the streams below still
        // close.
        super.close();
        try
        {
            myManager.close(myId);
        }
        catch (Exception e)
        {
            // Ignored
        }
        myOutputStream.close();
        myInputStream.close();

        // A last notice after the streams close lets the reader find end of stream.
        if (myListener != null)
        {
            myListener.dataReady();
        }
    }

    /**
     * Gets the manager for this driver.
     * 
     * @return the manager
     */
    public fMultiplexManager getManager()
    {
        return myManager;
    }

    /**
     * register a Listener.
     * 
     * @param aListener AyncListener class to execute on data arrival
     * @throws Exception async exception
     */
    @Override
    public void registerListener(fAsyncReadListener aListener) throws Exception
    {
        super.registerListener(aListener);
        // Data queued before registration is announced at once.
        if (myInputStream.available() != 0 && aListener != null)
        {
            aListener.dataReady();
        }
    }

    /**
     * Gets the type of connection.
     * 
     * @return the type
     */
    @Override
    public String getType()
    {
        return myManager.getType();
    }

    /**
     * get an input stream.
     * 
     * @return the input stream
     * @throws IOException Signals that an I/O exception has occurred.
     */
    @Override
    public InputStream getInputStream() throws IOException
    {
        return this.createInputStream(myInputStream);
    }

    /**
     * set driver socket timeout.
     * 
     * @param aNewTimeout the new timeout
     */
    @Override
    public void setTimeout(int aNewTimeout)
    {
        // Not used

    }

    /**
     * get driver socket timeout.
     * 
     * @return the timeout
     */
    @Override
    public int getTimeout()
    {
        return 0;
    }

    /**
     * get driver socket Local Id.
     * 
     * @return the local id
     */
    @Override
    public String getLocalId()
    {
        return myManager.getLocalId() + "-" + myId;
    }

    /**
     * get driver socket Local port.
     * 
     * @return the local port
     */
    @Override
    public int getLocalPort()
    {
        return 0;
    }

    /**
     * queries to see is Asynchronous reading is supported.
     * 
     * @return true, if supported
     */
    @Override
    public boolean supportAsyncReading()
    {
        return true;
    }

    /**
     * queries to see is Asynchronous writing is supported.
     * 
     * @return true, if supported
     */
    @Override
    public boolean supportAsyncWriting()
    {
        return false;
    }

    /**
     * Gets the connection details for the driver.
     * 
     * @return the connection details
     */
    @Override
    public fConnectionDetails getConnectionDetails()
    {
        return myManager.getConnectionDetails();
    }

    /**
     * Is this a secure connection?
     * 
     * @return true if the connection is secure
     */
    @Override
    public boolean isSecure()
    {
        return myManager.isSecure();
    }

    /**
     * The subject for this connection
     * 
     * @return the subject.
     */
    @Override
    public fSubject getSubject()
    {
        if (mySubject == null) return myManager.getSubject();
        return mySubject;
    }

    protected fMultiplexDriver(int aId, fMultiplexManager aManager, fLoginContext aCD)
    {
        super(aCD);
        myId = aId;
        myManager = aManager;
        myOutputStream = new InnerOutputStream();
        myInputStream = new fByteArrayQueueInputStream();
    }

    /**
     * Called with data for this id, queued for the input stream.
     */
    protected void push(byte[] aData)
    {
        myInputStream.push(aData);
    }

    /**
     * The Class InnerOutputStream buffers written data and sends it through the manager on flush.
     */
    protected class InnerOutputStream extends ByteArrayOutputStream
    {
        /**
         * The Constructor.
         */
        public InnerOutputStream()
        {
            super();
        }

        /**
         * Close.
         * 
         * @throws IOException Signals that an I/O exception has occurred.
         */
        @Override
        public void close() throws IOException
        {
            super.close();
            try
            {
                fMultiplexDriver.this.close();
            }
            catch (fException e)
            {
                throw new IOException(e.getMessage());
            }
        }

        /**
         * Flush.
         * 
         * @throws IOException Signals that an I/O exception has occurred.
         */
        @Override
        public void flush() throws IOException
        {
            // Flushing after this driver or the manager is closed throws, so queued bytes are not
            // sent on a dead link.
            if (myManager.isConnected() == false || isClosed)
            {
                throw new IOException("Stream has been closed");
            }
            super.flush();
            byte[] data = toByteArray();
            // The buffer is reset before sending, so each flush sends only the bytes written since
            // the last flush.
            reset();
            myManager.send(myId, data);
        }
    }
}
