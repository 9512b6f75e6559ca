package com.zalvavio.foundation.base;

import com.zalvavio.foundation.memory.fMemoryManager;
import com.zalvavio.foundation.threads.fTask;

/**
 * Class to hold application wide references
 *
 */
public abstract class fBaseApplication {
    /**
     * A default application exists from class load, so getApplication never returns null before
     * any subclass is built.
     */
    private static fBaseApplication myApplication = new fDefaultApplication();
    private boolean exitOnDiskSpace = true;
    private boolean exitOnMemorySpace = true;
    private boolean exitOnIOErrors = true;
    /**
     * Unlike the other exit flags, no constructor sets this one, so it stays false until
     * setExitOnInterfaceFailure is called.
     */
    private boolean exitOnInterfaceFailure = false;
    private String myName = "Application";
    /**
     * These are the starting values for file retries and timeout; they apply until the setters
     * change them.
     */
    private int myFileRetryCount = 10;
    private long myFileTimeout = 500;

    /**
     * base application object
     *
     * @param name application name
     */
    public fBaseApplication(String name) {
        // This constructor turns on exit for disk, memory and IO errors.
        this(name, true, true, true);
    }

    /**
     * base application object
     *
     * @param name application name
     * @param exitOnDiskSpace controls if the base should exit if out of disk space
     * @param exitOnMemorySpace controls if the base should exit if out of memory
     * @param exitOnIOErrors controls if the base should exit on IO exceptions
     */
    public fBaseApplication(String name, boolean exitOnDiskSpace, boolean exitOnMemorySpace, boolean exitOnIOErrors) {
        myName = name;
        this.exitOnDiskSpace = exitOnDiskSpace;
        this.exitOnMemorySpace = exitOnMemorySpace;
        this.exitOnIOErrors = exitOnIOErrors;
        // Every constructed instance replaces the global application, so the last one built wins
        // unless setApplication is called later.
        myApplication = this;

        // The memory manager singleton is started only when memory errors should end the
        // application.
        if (this.exitOnMemorySpace) {
            //Get an instance to init the memory manager singleton
            fMemoryManager.getInstance();
        }
    }

    /**
     * @return the application object
     */
    public static fBaseApplication getApplication() {
        return myApplication;
    }

    /**
     * Set an application specific shutdown implementation
     *
     * @param application the application object to use
     */
    public static void setApplication(fBaseApplication application) {
        myApplication = application;
    }

    /**
     * Abstract shutdown - to be implemented by the Application class
     *
     * @param reason The reason for shutting down
     */
    public abstract void shutdown(String reason);

    /**
     * Called if there is a disk space error
     *
     * @param message the message
     */
    public void diskSpaceError(String message) {
        if (exitOnDiskSpace) {
            applicationClosure(message);
        } else {
            // When exit is off, the error is only printed to standard out, and the caller carries
            // on.
            System.out.println(message);
        }
    }

    /**
     * Set to true if you want to Exit when an interface failure occurs
     *
     * @param state true to exit on interface failure
     */
    public void setExitOnInterfaceFailure(boolean state) {
        exitOnInterfaceFailure = state;
    }

    /**
     * Indicates if we should exit on interface error or not.
     *
     * @return true or false
     */
    public boolean getExitOnInterfaceFailure() {
        return exitOnInterfaceFailure;
    }

    /**
     * Called if there is a interface error. The behaviour will be determined by the setExitOnInterfaceFailure value
     *
     * @param message The reason for the failure
     */
    public void interfaceError(String message) {
        if (exitOnInterfaceFailure) {
            applicationClosure(message);
        } else {
            System.out.println(message);
        }
    }

    /**
     * Called if there is a out of memory error
     *
     * @param message the message
     */
    public void memoryError(String message) {
        if (exitOnMemorySpace) {
            applicationClosure(message);
        } else {
            System.out.println(message);
        }
    }

    /**
     * Called if there is a file descriptor error
     *
     * @param message the message
     */
    public void fileDescriptorError(String message) {
        if (exitOnIOErrors) {
            // The prefix is added only on the exit path; the non-exit path prints the bare
            // message.
            applicationClosure(" fatal environment error : " + message);
        } else {
            System.out.println(message);
        }
    }

    /**
     * Called if there is a file operation error
     *
     * @param message the message
     */
    public void fileOperationFailure(String message) {
        if (exitOnIOErrors) {
            applicationClosure(" fatal file I/O error occurred : " + message);
        } else {
            System.out.println(message);
        }
    }

    /**
     * If shutdown returns normally, this method does not end the VM itself. Only a Throwable from
     * shutdown leads to System.exit(1).
     */
    private void applicationClosure(String message) {
        try {
            System.out.println(myName + " shutting down due to " + message);
            shutdown(message);
        } catch (Throwable t) {
            System.exit(1);
        }

    }

    /**
     * @return the myFileTimeout
     */
    public long getFileTimeout() {
        return myFileTimeout;
    }

    /**
     * @param myFileTimeout the myFileTimeout to set
     */
    public void setFileTimeout(long myFileTimeout) {
        this.myFileTimeout = myFileTimeout;
    }

    /**
     * @return the myFileRetryCount
     */
    public int getFileRetryCount() {
        return myFileRetryCount;
    }

    /**
     * @param myFileRetryCount the myFileRetryCount to set
     */
    public void setFileRetryCount(int myFileRetryCount) {
        this.myFileRetryCount = myFileRetryCount;
    }

    /**
     *
     * @return true if the application will exit upon disk space error
     */
    public boolean exitOnDiskError() {
        return exitOnDiskSpace;
    }

    /**
     *
     * @param exitOnDiskError true if the application will exit on disk space error
     */
    public void exitOnDiskError(boolean exitOnDiskError) {
        this.exitOnDiskSpace = exitOnDiskError;
    }

    /**
     * @return the exitOnIOErrors
     */
    public boolean isExitOnIOErrors() {
        return exitOnIOErrors;
    }

    /**
     * @param exitOnIOErrors the exitOnIOErrors to set
     */
    public void setExitOnIOErrors(boolean exitOnIOErrors) {
        this.exitOnIOErrors = exitOnIOErrors;
    }

    /**
     * Report a stalled thread pool
     *
     * @param myThreadPoolName the thread pool
     * @param myTask the task that stalled the thread pool
     */
    public void reportThreadPoolStall(String myThreadPoolName, fTask myTask) {
    }
}
