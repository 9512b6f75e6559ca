package com.zalvavio.foundation.drivers.shm;

import com.zalvavio.foundation.base.fTimer;
import com.zalvavio.foundation.drivers.configuration.fSharedMemoryConfig;
import com.zalvavio.foundation.drivers.fDriver;
import com.zalvavio.foundation.drivers.fServerDriver;
import com.zalvavio.foundation.drivers.handlers.fAcceptHandler;
import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.security.fServerLoginContext;
import com.zalvavio.foundation.utils.fStringByteConverter;
import com.zalvavio.foundation.utils.fUtilities;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteOrder;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.locks.LockSupport;

/**
 * Server side of the shared-memory transport. It holds an exclusive lock file on the base
 * directory, owns the connectRequest map, and creates one fSHMDriver per handshake in
 * performAccept.
 */
public class fSHMServerDriver extends fServerDriver
{
    private final DirectBufferAccess myBufferAccess;
    private final MappedByteBuffer myMap;
    private final File myMemoryMapPath;
    private final fSharedMemoryConfig myConfig;
    private final FileLock lockChannel;
    private final File lockFile;
    private final FileOutputStream fos;
    private final MemoryMap myMemoryMap;
    private final int myBufferSize;
    protected final fServerLoginContext myContext = fServerLoginContext.getInstance("shm");
    private long myCurrentId;

    /**
     * Constructor
     * 
     * @param config The shared memory configuration
     * @param handler The accept handler
     * @throws IOException
     */
    @SuppressFBWarnings("RV_RETURN_VALUE_IGNORED_BAD_PRACTICE")
    public fSHMServerDriver(fSharedMemoryConfig config, fAcceptHandler handler) throws IOException
    {
        super(handler, config);
        myConfig = config;
        String directory = fixDirectory(myConfig.getBaseDirectory());
        myConfig.setBaseDirectory(directory);
        myMemoryMapPath = new File(myConfig.getBaseDirectory());
        lockFile = new File(myConfig.getBaseDirectory() + File.separator + "umSHMDriver.lck");
        if (myMemoryMapPath.exists() == false)
        {
            myMemoryMapPath.mkdirs();
        }
        else
        {
            
            // A leftover lock file can be deleted only if no live process still holds it. A lock
            // that cannot be taken, or a failed delete, is taken to mean the directory is in use.
            if ((lockFile.exists() == true))
            {
                boolean inUse;
                try (FileOutputStream probe = new FileOutputStream(lockFile, true))
                {
                    FileLock probeLock = probe.getChannel().tryLock();
                    inUse = probeLock == null;
                    if (!inUse)
                        probeLock.release();
                }
                catch (OverlappingFileLockException e)
                {
                    inUse = true;
                }
                if (inUse || lockFile.delete() == false)
                    throw new IOException("SHM folder " + config.getBaseDirectory() + " already in use, unable to start driver.");
            }
        }
        fos = new FileOutputStream(lockFile);
        // Exclusive lock held for the driver's lifetime and released in close.
        lockChannel = fos.getChannel().lock();
        // Clear old connection request file
        File del = new File(config.getBaseDirectory() + "/connectRequest");
        if(del.exists() && !del.delete())
        {
            fConstants.logger.warn("SHM> Unable to delete connect request file : " + del.getName());
        }
        /*
         * The connectRequest file is 8192 bytes long. Offset 0 holds the connection flag
         * (0 = free, 1 = client request, 2 = server response). Offset 9 holds the random
         * id sent by the client, which the server echoes back. Offset 17 holds the name
         * length and the buffer size, offset 25 the name of the connection, which is
         * appended to the server path to find the files to be used.
         */
        myMemoryMap = new MemoryMap(config.getBaseDirectory() + "/connectRequest", 8192);
        // The map is cleared and the flag, id and length fields are zeroed, so clients never act
        // on state left by an earlier server.
        myMemoryMap.clearAll();
        myMap = myMemoryMap.getMap();
        myMap.order(ByteOrder.nativeOrder());
        myBufferAccess = new DirectBufferAccess(myMap);
        myBufferAccess.putLongVolatile(0, 0);
        myBufferAccess.putLongVolatile(9, 0);
        myBufferAccess.putLongVolatile(17, 0);
        myMemoryMap.flush();
        myCurrentId = 0;
        if (myConfig.getAuthTimeOut() == 0)
        {
            myConfig.setAuthTimeOut(30000);
        }
        fConstants.logger.info("SHM> Created SHM Server driver bound to directory : " + myMemoryMapPath);
        // The buffer size is rounded up to a power of two, for example 1000 becomes 1024. This
        // rounded value is what clients receive and what both ends map.
        myBufferSize = fUtilities.findNextPowerOfTwo(config.getBufferSize());
        start();
    }

    @Override
    public boolean validate(fDriver driver) throws IOException
    {
        return true;
    }

    @Override
    public void setAuthenticationTimeout(long timeout)
    {}

    @Override
    public void close() throws IOException
    {
        super.close();
        myBufferAccess.close();
        // Allow time for waiting drivers to exit
        try
        {
            // Gives clients that are parked on the connect map time to notice the close before it
            // is unmapped.
            Thread.sleep(100);
        }
        catch (InterruptedException e)
        {}
        myMemoryMap.close();
        lockChannel.release();
        fos.close();
        lockFile.delete();
        // Clear old connection request file
        File del = new File(myConfig.getBaseDirectory() + "/connectRequest");
        if(del.exists() && !del.delete())
        {
            fConstants.logger.info("SHM> Unable to remove the connectRequest file");
        }
    }

    @Override
    public synchronized void remove(fDriver driver)
    {
        super.remove(driver);
        fSHMDriver shmDriver = (fSHMDriver) driver;
        // The connection files are handed to the caretaker for deletion rather than deleted here,
        // since the peer may still have them mapped.
        FileCareTaker.getsInstance().pushForDelete(shmDriver.getFileName());
    }

    @Override
    public fDriver performAccept() throws IOException
    {
        // If the value is non-0 we have an incoming connection
        while (0 == myBufferAccess.spinWhileEqual(0, 0, 10000L))
        {
            // Wait to get new connection;
            if (isClosed())
            {
                throw new IOException("SHM Server Driver: Driver Closed");
            }
        }
        //Connection timeout for handshake + creating files
        long timeOutTicks = fTimer.getTicks() + myConfig.getAuthTimeOut();
        fConstants.logger.info("Detected incoming client connection on : " + myMemoryMapPath);
        // Random non-zero number from the client
        long clientId = myBufferAccess.getLongVolatile(9);
        // Make sure we have a non-zero value
        while (!isClosed() && clientId == 0 && timeOutTicks > fTimer.getTicks())
        {
            // Wait for connecting client to write
            LockSupport.parkNanos(1);
            clientId = myBufferAccess.getLongVolatile(9);
        }
        if (isClosed())
        {
            throw new IOException("SHM Driver closed during accept call");
        }
        else if (clientId == 0)
        {
            myBufferAccess.putLongVolatile(0, 0);
            throw new IOException("SHM> Server timed out waiting for remote ID to be sent");
        }
        myCurrentId++;
        // A per-server counter keeps names unique for the life of this driver. Stale files with
        // the same name from a previous run are deleted below.
        String name = "/NirvanaMemoryMap" + myCurrentId;
        //Create the specific memory mapped files incoming and outgoing
        if(SHMConstants.sDebug)
        {
            fDriver.log("SHM> Creating new memory map files for communication : " + myMemoryMapPath + name);
        }
        File inFile = new File(myMemoryMapPath, name + fSHMDriver.OUT_EXT);
        if (inFile.exists() && !inFile.delete())
        {
            fConstants.logger.warn("SHM> Unable to delete base file " + inFile.getName());
        }
        File outFile = new File(myMemoryMapPath, name + fSHMDriver.IN_EXT);
        if (outFile.exists() && !outFile.delete())
        {
            fConstants.logger.warn("SHM> > Unable to delete base file " + outFile.getName());
        }
        if(SHMConstants.sDebug)
        {
            fDriver.log("SHM> Sending file name to incoming client");
        }
        //Write the specific file name + buffer size
        myMap.position(25);
        myMap.put(fStringByteConverter.convert(name));
        myMap.position(17);
        myMap.putInt(name.length());
        myMap.putInt(myBufferSize);
        //Setup the client ID so that only the specific client can connect
        myBufferAccess.putLongVolatile(9, clientId);
        //Set the connection flag to say we have the file ready to read
        myBufferAccess.putLongVolatile(0, 2);
        if(SHMConstants.sDebug)
        {
            fDriver.log("SHM> Waiting for confirmation");
        }
        //Wait for the client to read it
        while ((2 == myBufferAccess.getLongVolatile(0)) && !isClosed() && timeOutTicks > fTimer.getTicks())
        {
            // Wait for the client to read and clear the value
            LockSupport.parkNanos(1);
        }
        if (isClosed())
        {
            throw new IOException("SHM Driver closed during accept call " + outFile.getName());
        }
        //We can now safely set the client ID to 0 as only this client can connect
        myBufferAccess.putOrderedLong(9, 0);
        //If it is 2 still we timed out
        if (2 == myBufferAccess.getLongVolatile(0))
        {
            // The slot is freed on timeout so that later clients are not blocked behind a client
            // that never answered.
            myBufferAccess.putLongVolatile(0, 0);
            throw new IOException("SHM> Server timed out waiting for handshake completion");
        }
        if(SHMConstants.sDebug)
        {
            fDriver.log("SHM> Completed connection handshake with client");
        }
        // Maps the pair just named, which the client opens with the suffixes reversed.
        return new fSHMDriver(myMemoryMapPath, name, myBufferSize, myContext);
    }

    @Override
    public String getName() throws IOException
    {
        return "Shared Memory Driver";
    }

    /**
     * Attempt to find a path in the file system given on all platforms
     * @param directory The path to find
     * @return a formatted path relative to the OS root directories
     * @throws IOException if the path is invalid
     */
    private String fixDirectory(String directory) throws IOException
    {
        
        // Paths starting with "/" are returned as they are. Any other path must begin with one of
        // the file system roots, which excludes relative paths.
        if (directory.startsWith("/"))
        {
            return directory;
        }
        Path pathToLink = Paths.get(directory);
        File[] roots = File.listRoots();
        for( int i = 0; i<roots.length;i++)
        {
            if(pathToLink.startsWith(Paths.get(roots[i].getAbsolutePath())))
            {
                return pathToLink.toString();
            }
        }
        throw new IOException("Invalid path : " + directory);
    }
}
