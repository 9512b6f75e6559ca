package com.zalvavio.foundation.drivers.shm;

import com.zalvavio.foundation.base.fException;
import com.zalvavio.foundation.base.fTimer;
import com.zalvavio.foundation.drivers.fConnectionDetails;
import com.zalvavio.foundation.drivers.fDriver;
import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.security.fLoginContext;
import com.zalvavio.foundation.security.fSubject;
import com.zalvavio.foundation.utils.fStringByteConverter;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteOrder;
import java.nio.MappedByteBuffer;
import java.util.Random;
import java.util.concurrent.locks.LockSupport;

/**
 * Shared-memory driver: one end of a connection made of two memory-mapped files in a common
 * directory, one written by the server and one by the client. The client constructor runs the
 * connectRequest handshake, the server constructor maps files already named by the accept.
 */
public class fSHMDriver extends fDriver
{
    /** File extension that determines that client will write the file */
    public static final String OUT_EXT = "_srv_out";
    /** File extension that determines that server will write the file */
    public static final String IN_EXT = "_srv_in";
    private MemoryMappedInputStream myInputStream;
    private MemoryMappedOutputStream myOutputStream;
    private MemoryMap serverConnectMap;
    private DirectBufferAccess dba;
    
    /** Holds an instance of the wrapper for the file on disk */
    private File myFile = null;

    /* Timeout for connection */
    private long myTimeout = 10000;
    private volatile boolean isClosed;

    /** Custom exit handler */
    private final CloseExitHandler myCloseHandler;
    /**
     * Client driver constructor
     * @param serverPath The server directory to connect to
     * @param context The security context
     * @throws IOException
     */
    public fSHMDriver(String serverPath, fLoginContext context) throws IOException
    {
        super(context);
        try
        {
            // The handshake leaves the connect map and its buffer access open, and the finally
            // below closes both on success and on failure, so neither lives past construction.
            connectToServer(serverPath);
            // Registered for timeout monitoring only after the streams exist, so the monitor never
            // sees a driver whose hasTimedOut would find no input stream.
            SHMDriverTimeOutMonitor.getInstance().add(this);
            myType = "shm";
            myCloseHandler = new CloseExitHandler();
        }
        finally
        {
            if(null != serverConnectMap)
            {
                try
                {
                    serverConnectMap.close();
                }
                catch (Exception e)
                {}
            }
            if(null != dba)
            {
                dba.close();
            }
        }
    }
    @Override
    public boolean isIPC()
    {
	return true;
    }
    /**
     * Server driver constructor
     * @param baseDirectory The directory holding the memory mapped files
     * @param id The base name of the connection files
     * @param bufferSize The size of the memory mapped buffers
     * @param context The security context
     * @throws IOException
     */
    public fSHMDriver(File baseDirectory, String id, int bufferSize, fLoginContext context) throws IOException
    {
        super(context);
        setupStreams(baseDirectory, id, OUT_EXT, IN_EXT, bufferSize);
        myType = "shm";
        SHMDriverTimeOutMonitor.getInstance().add(this);
        myCloseHandler = new CloseExitHandler();
    }
    /*
     * Retrieves the specific file and buffer size from the server
     * 
     * The handshake uses the memory mapped file serverPath/connectRequest (8192 bytes).
     * The client waits for the flag at offset 0 to be 0, sets it to 1 and writes a random
     * non-zero id at offset 9. The server echoes the id at offset 9 and sets the flag to 2,
     * having written the name length and buffer size at offset 17 and the name at offset 25.
     */
    private void connectToServer(String serverPath) throws IOException
    {
        if(SHMConstants.sDebug)
        {
            log("SHM> Connecting to server on path : " + serverPath);
        }
        File serverDir = new File(serverPath);
        String connectRequestPath = serverPath + "/connectRequest";
        // Mapped at 8192 bytes, the same size the server maps, so the offsets 0, 9, 17 and 25
        // agree on both sides.
        serverConnectMap = new MemoryMap(connectRequestPath, 8192);       
        MappedByteBuffer map = serverConnectMap.getMap();
        // The server writes the name length and buffer size in native order, and the reads at
        // offset 17 must match it.
        map.order(ByteOrder.nativeOrder());
        
        dba = new DirectBufferAccess(map); 
        boolean connected = false;
        //Wait until the previous client has finished
        Random r = new Random(System.nanoTime());
        // A fixed 20000 ms budget covers both the wait for a free slot and every retry after
        // losing to another client.
        long timeOutTicks = fTimer.getTicks() + 20000L;
        while (!isClosed && !connected)
        {
            //We have an accept request at index 0. If it's 0 then it's a new connection
            while (0 != dba.getLongVolatile(0) && timeOutTicks > fTimer.getTicks())
            {
                //Wait for the server to set it to 0
                LockSupport.parkNanos(1);
            }
            // If it's not 0 then we have a timeout
            if(0 != dba.getLongVolatile(0))
            {
                throw new IOException("SHM> Client timed out waiting for server to respond on " + connectRequestPath);
            }
            // Request incoming connection
            if(SHMConstants.sDebug)
            {
                log("SHM> Setting flag to active : " + serverPath);
            }
            // Claiming the slot is not atomic: two clients may both see 0 and write 1. The random
            // id written next decides which of them the server answers.
            dba.putOrderedLong(0, 1);
            
            //Client handshake
            long clientId = r.nextLong();
            //ensure a non 0 id
            while(clientId == 0)
            {
                clientId = r.nextLong();
            }
            //Send incoming client message
            dba.putOrderedLong(9, clientId);
            //Wait for server message
            while((2 != dba.getLongVolatile(0)) && (timeOutTicks > fTimer.getTicks()))
            {
                //Wait for server to accept
                LockSupport.parkNanos(1);
            }
            if(2 != dba.getLongVolatile(0))
            {
                throw new IOException("SHM> Client timed out waiting for server to respond");
            }
            //Server has set the connection to ourselves
            if(dba.getLongVolatile(9) == clientId)
            {
                connected = true;
            }
            //Another client beat us can try again
            if(!connected && timeOutTicks < fTimer.getTicks())
            {
                throw new IOException("SHM> Client timed out waiting for server to respond on " + connectRequestPath);
            }
        }
        if(SHMConstants.sDebug)
        {
            log("SHM> Server confirmed connection, reading in specific file");
        }
        //Get the specific path
        map.position(17);
        int nameLen = map.getInt();
        int buffSize = map.getInt();
        // Rejects lengths that would read past the 8192-byte map. For example, 25 + 8167 = 8192 is
        // the largest name that fits. The flag is reset first so the server and other clients are
        // not left waiting on a slot that will never clear.
        if (nameLen <= 0 || nameLen > map.capacity() - 25 || buffSize <= 0)
        {
            dba.putOrderedLong(0, 0);
            throw new IOException("SHM> Invalid connection details received on " + connectRequestPath);
        }
        byte name[] = new byte[nameLen];
        map.position(25);
        map.get(name);
        //Set the server state to initial
        dba.putOrderedLong(0, 0);
        String pathAndName = fStringByteConverter.convert(name);
        // The name comes from the shared file, so both derived files must resolve directly inside
        // the server directory. Separators or ".." segments that lead elsewhere are refused.
        checkInDirectory(serverDir, new File(serverDir, pathAndName + IN_EXT));
        checkInDirectory(serverDir, new File(serverDir, pathAndName + OUT_EXT));
        if(SHMConstants.sDebug)
        {
            log("SHM> Creating streams on " + serverDir + pathAndName);
        }
        // The suffixes are swapped relative to the server constructor, so this side reads what the
        // server writes and writes what it reads.
        setupStreams(serverDir, pathAndName, IN_EXT, OUT_EXT, buffSize);
    }
    /**
     * Canonical paths are compared so that links and relative segments are resolved before the
     * parent is checked.
     */
    private static void checkInDirectory(File directory, File file) throws IOException
    {
        File parent = file.getCanonicalFile().getParentFile();
        if (parent == null || !parent.equals(directory.getCanonicalFile()))
        {
            throw new IOException("SHM> Invalid connection file name : " + file.getName());
        }
    }

    /**
     * createNewFile returning false is only logged, because the other side may already have
     * created the file. The memory-mapped streams then open it either way.
     */
    private void setupStreams(File baseDirectory, String baseName, String inFileSuffix, String outFileSuffix, int bufferSize) throws IOException
    {
        myFile = new File(baseDirectory.getAbsolutePath(), baseName);
        myID = myFile.getPath();
        
        File inFile = new File(baseDirectory, baseName + inFileSuffix);
        File outFile = new File(baseDirectory, baseName + outFileSuffix);
        
        if (inFile.createNewFile() == false)
        {
            fConstants.logger.info("Shared Memory Driver> Unable to create base file " + inFile.getName() + " - exists=" + inFile.exists());
        }
        if (outFile.createNewFile() == false)
        {
            fConstants.logger.info("Shared Memory Driver> Unable to create base file " + outFile.getName() + " - exists=" + outFile.exists());
        }
        myOutputStream = new MemoryMappedOutputStream(outFile, bufferSize, this);
        myInputStream = new MemoryMappedInputStream(inFile, bufferSize, this, 10000);
        
        //Wait for the remote reader to attach
        myOutputStream.waitForReader(10000);
    }
   
    @Override
    public void close() throws IOException,fException
    {
        // Set first, so a client still looping in connectToServer exits at its next check.
        isClosed = true;
        SHMDriverTimeOutMonitor.getInstance().remove(this);
        // Deregisters the shutdown hook, so a JVM exit does not close the driver a second time.
        myCloseHandler.shutdown();
        super.close();
        myOutputStream.close();
        myInputStream.close();
        if (null != serverConnectMap)
        {
            serverConnectMap.close();
        }
        if(null != dba)
        {
            dba.close();
        }
    }

    public boolean hasTimedOut()
    {
        return myInputStream.hasTimedOut();
    }

    /**
     * Return the name of the file
     * 
     * @return String
     */
    public String getFileName()
    {
        return myFile.getPath();
    }

    @Override
    public fSubject getSubject()
    {
        if (mySubject == null)
        {
            return new fSubject("anonymous@localhost");
        }
        return mySubject;
    }

    @Override
    public void setSubject(fSubject mySubject)
    {
        this.mySubject = mySubject;
    }

    @Override
    public InputStream getInputStream() throws IOException
    {
        return myInputStream;
    }

    @Override
    public OutputStream getOutputStream() throws IOException
    {
        return myOutputStream;
    }

    @Override
    public void setTimeout(int milliseconds)
    {
        myTimeout = milliseconds;
    }

    @Override
    public int getTimeout()
    {
        return (int) myTimeout;
    }

    @Override
    public String getId()
    {
        return myID;
    }

    @Override
    public String getLocalId()
    {
        return myID;
    }

    @Override
    public int getLocalPort()
    {
        return 0;
    }

    @Override
    public boolean supportAsyncReading()
    {
        return false;
    }

    @Override
    public boolean supportAsyncWriting()
    {
        return false;
    }

    @Override
    public fConnectionDetails getConnectionDetails()
    {
        try
        {
            return new fConnectionDetails("shm://" + myFile.getParent());
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public boolean isSecure()
    {
        return false;
    }
    
    /**
     * Shutdown hook that closes the driver when the JVM exits without an explicit close. Failures
     * are ignored because nothing can act on them during shutdown.
     */
    private class CloseExitHandler extends Thread
    {
        
        CloseExitHandler()
        {
            Runtime.getRuntime().addShutdownHook(this);
        }

        protected void shutdown()
        {
            try
            {
                Runtime.getRuntime().removeShutdownHook(this);
            }
            catch(Throwable t)
            {
            }
        }
        
        @Override
        public void run()
        {
            try
            {
                fSHMDriver.this.close();
            }
            catch(Exception e)
            {
            }
        }
    }
}
