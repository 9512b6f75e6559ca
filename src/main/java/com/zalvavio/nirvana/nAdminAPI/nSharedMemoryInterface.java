package com.zalvavio.nirvana.nAdminAPI;

import com.zalvavio.foundation.drivers.configuration.fDriverConfig;
import com.zalvavio.foundation.drivers.configuration.fSharedMemoryConfig;

/**
 * The directory path is kept in the inherited adapter field. Port 9000 is passed to the superclass
 * as a fixed value.
 */
public class nSharedMemoryInterface extends nInterface
{
    /** The default shared memory buffer size */
    public final static int sDefaultBufferSize = 1024000;

    /** The default shared memory timeout */
    public final static int sDefaultTimeout = 20000;

    /**
     * Constructor, Creates a new interface on localhost with the given auth timeout
     * 
     * @param aShutdownTimeout The auth timeout, capped at Integer.MAX_VALUE
     */
    public nSharedMemoryInterface(long aShutdownTimeout) throws nAdminIllegalArgumentException
    {
        super("unassigned", "shm", "localhost", 9000, true);
        // Values larger than an int are clamped. For example, 3,000,000,000 becomes 2147483647.
        // Negative values are cast unchanged.
        if (aShutdownTimeout > Integer.MAX_VALUE) {
            myAuthTimeOut = Integer.MAX_VALUE;
        } else {
            myAuthTimeOut = (int) aShutdownTimeout;
        }
        // Every public constructor applies the default buffer size of 1024000, which is stored as
        // the receive buffer size.
        setBufferSize(sDefaultBufferSize);
    }

    public nSharedMemoryInterface(String aDirectoryPath) throws nAdminIllegalArgumentException
    {
        super("unassigned", "shm", aDirectoryPath, 9000, true);
        myAuthTimeOut = sDefaultTimeout;
        setBufferSize(sDefaultBufferSize);
    }

    /**
     * Returns the directory path
     * 
     * @return the directory path
     */
    public String getDirectoryPath()
    {
        return myAdapter;
    }

    /**
     * Sets the directory path
     * 
     * @param aDirectoryPath the path
     */
    public void setDirectoryPath(String aDirectoryPath)
    {
        myAdapter = aDirectoryPath;
    }

    /**
     * Returns the buffer size
     * 
     * @return the buffer size
     */
    public int getBufferSize()
    {
        return getRecvBufferSize();
    }

    /**
     * Sets the shared memory buffer size
     * 
     * @param aBufferSize the buffer size
     */
    public void setBufferSize(int aBufferSize)
    {
        setRecvBufferSize(aBufferSize);
    }

    /**
     * Sets the shared memory auth timeout
     * 
     * @param aTimeout the timeout 
     */
    public void setTimeout(int aTimeout)
    {
        myAuthTimeOut = aTimeout;
    }

    /**
     * Returns the shared memory auth timeout
     * 
     * @return the timeout
     */
    public int getTimeout()
    {
        return myAuthTimeOut;
    }

    /**
     * Returns the complete URL for this interface
     * 
     * @return The URL
     */
    public String getURL()
    {
        return myProtocol + "://" + myAdapter;
    }

    protected nSharedMemoryInterface()
    {
        super();
    }

    protected nSharedMemoryInterface(String aName, String aProtocol, String aAdapter, int aPort, boolean aType) throws nAdminIllegalArgumentException
    {
        super(aName, aProtocol, aAdapter, aPort, aType);
    }

    /**
     * Copies the buffer size, timeout and inter-realm flag from the stored config. convert()
     * writes the same fields back.
     */
    protected nSharedMemoryInterface(fSharedMemoryConfig aDi, nInterfaceManager aManager) throws nAdminIllegalArgumentException
    {
        super(aDi, aManager);
        setBufferSize(aDi.getBufferSize());
        setTimeout(aDi.getTimeout());
        setInterRealmAllow(aDi.isAllowInterRealm());
    }

    protected fDriverConfig convert()
    {
        fSharedMemoryConfig theResult = new fSharedMemoryConfig(getName(), getDirectoryPath(), getBufferSize(), getTimeout());
        theResult.setAllowInterRealm(isInterRealmAllow());
        return theResult;
    }

}
