package com.zalvavio.foundation.memory;

import com.zalvavio.foundation.base.fBaseApplication;
import com.zalvavio.foundation.base.fTimer;
import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.logger.fLogLevel;
import com.zalvavio.foundation.threads.fThread;

import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The fMemoryManager is responsible for monitoring the JVM's memory usage, if
 * the usage goes above a certain threshold it will generate a memory event to all subscribers. 
 * The fMemoryManager will also monitor the usage of objects which are registered as fMemoryUsers.
 */

public final class fMemoryManager extends fThread
{

  private static final class MemoryManagerHelper
  {
    /**
     * Holder idiom: the manager and its daemon thread are created on the first getInstance() call,
     * and class initialization makes that happen once.
     */
    private static final fMemoryManager INSTANCE = new fMemoryManager();
  }
  
  static final Long             UpdateEvent        = 0L;
  static final Long             OutOfMemoryEvent   = 1L;

  private static int sDelayTime = 2000;
  
  private static boolean enableWeakReferenceCleanup = false;
  private static final int      sMyRetryCount      = 3;
  //based on TB, GB, MB, KB and then actual memory values
  private static final long sTB = 1024L * 1024L * 1024L * 1024L;
  private static final long sGB = 1024L * 1024L * 1024L;
  private static final long sMB = 1024L * 1024L;
  private static final long sKB = 1024L;
  
  private final Collection<fMemoryTrigger> myTriggers = new CopyOnWriteArrayList<fMemoryTrigger>();
  private final Collection<fMemoryUser>         myUsers            = new CopyOnWriteArrayList<fMemoryUser>();
  private final fRunTime        myRuntime;
  private long                  myTotalMemory         = 0L;
  private long                  myFreeMemory          = 0L;
  private long                  myDefinedMemory       = 0L;
  private boolean               myOutOfMemExc         = false;
  private long                  myRunCount            = 0L;
  private long                  myIdleCounter         = 0L;
  private long                  myLastLog             = 0L;
  private long                  myLastRunTime;
  private long                  myOutOfMemoryErrors   = 0L;
  private long                  myLastOOME            = 0L;
  private int                   myOutOfMemoryExceptions = 0;
  private long          myWarningThreshold;
  private long          myEmergencyThreshold;
  private float   sWarningPercent               = 0.85f;            // default of 85%
  private float   sEmergencyPercent             = 0.95f;            // default of 95%
  private boolean   runThread = false;
  private boolean   threadExit = false;

  /**
   * Returns a reference to the memory manager
   * 
   * @return
   */
  public static fMemoryManager getInstance()
  {
    return MemoryManagerHelper.INSTANCE;
  }

  private WeakReference<MemoryMonitor> myJVMMemoryMonitor;

  @SuppressWarnings("unused")
  public static class MemoryMonitor
  {
    private fMemoryManager myManager;
    MemoryMonitor(fMemoryManager aManager)
    {
      myManager = aManager;
    }
    
    @Override
    public void finalize() throws Throwable
    {
      myManager.callMemoryUsers(Long.MAX_VALUE, true);
      super.finalize();
      
      //re-enable
      if(enableWeakReferenceCleanup)
        myManager.myJVMMemoryMonitor  = new WeakReference<fMemoryManager.MemoryMonitor>(new MemoryMonitor(myManager));
    }
  }
  
  private fMemoryManager()
  {
    if(enableWeakReferenceCleanup)
      myJVMMemoryMonitor  = new WeakReference<fMemoryManager.MemoryMonitor>(new MemoryMonitor(this));
    
    runThread = true;
    threadExit = false;
    myRuntime = new fRunTime();
    myLastRunTime = fTimer.getTicks();
    myLastLog = fTimer.getTicks();
    setMaxMemory(myRuntime.maxMemory());
    setName("MemoryManagement");
    setDaemon(true);
    start();
  }

  /**
   * returns true if the memory manager can use explicit GC calls
   * 
   * @return
   */
  public boolean isEnableGC()
  {
    return myRuntime.enableGC;
  }

  /**
   * Sets the explicit GC flag
   * 
   * @param anEnableGC
   */
  public void setEnableGC(boolean anEnableGC)
  {
    myRuntime.enableGC = anEnableGC;
    log(fLogLevel.LOG, "Setting explicit GC to " + myRuntime.enableGC);
  }

  /**
   * Adds a memory user to the fMemoryManager for monitoring
   * 
   * @param aRealm
   */
  public void addMemoryUser(fMemoryUser aRealm)
  {
    myUsers.add(aRealm);
  }

  /**
   * Removes a memory user from the fMemoryManager for monitoring
   * 
   * 
   * @param aRealm
   */
  public void delMemoryUser(fMemoryUser aRealm)
  {
    myUsers.remove(aRealm);
  }

  /**
   * Returns the count of out of memory errors that the JVM has thrown
   * 
   * @return
   */
  public long getOutOfMemoryErrors()
  {
    return myOutOfMemoryErrors;
  }

  /**
   * Returns the name of this Memory Manager
   */
  public String getName()
  {
    return "Memory Manager";
  }

  /**
   * Returns the count of out of memory exceptions that the JVM has thrown
   * 
   * @return
   */
  public long getOutOfMemoryExceptions()
  {
    return myOutOfMemoryExceptions;
  }

  /**
   * returns the total memory which is on the heap
   * 
   * @return
   */
  public long getTotalMemory()
  {
    return myTotalMemory;
  }
  
  /**
   * Check if our warning threshold has been reached
   * @return
   */
  public boolean hasReachedThreshold()
  {
    return (myFreeMemory < (myTotalMemory - myWarningThreshold));
  }

  /**
   * Called when the JVM throws an out of memory exception.
   * The Thread.sleep should allow Java time to gc the objects
   * if running low
   */
  public void outOfMemoryHandler()
  {
    myOutOfMemoryErrors++;
    long _myRunCount = this.myRunCount;
    this.myOutOfMemExc = true;
    int _myWaitCount = 0;
    int _mySeconds = 0;
    // we wait for a period of time for an update to be run
    while (this.myRunCount == _myRunCount)
    {
      try
      {
        Thread.sleep(10);
        _myWaitCount++;
        if (_myWaitCount == 100)
        {
          _mySeconds++;
          _myWaitCount = 0;
          myRuntime.completeFreeAndGC();
        }
        if(_mySeconds == 10)
        {
          fConstants.logger.log("MemoryManager: Exceeded 10 second delay waiting on memory manager to release memory");
          return;
        }
      }
      catch (Exception e)
      {
      }
    }
  }

  /**
   * Allocates a byte buffer of the requested size
   * 
   * @param aSize
   *          the size of buffer to allocate
   * @return an array of byte[] of the requested size
   */
  public final byte[] allocateBuffer(int aSize)
  {
    return new byte[aSize];
  }
  
  /**
   * Allocates a byte buffer of the requested size, retrying after an out of
   * memory error
   * 
   * @param aSize
   *          the size of buffer to allocate
   * @param aMemoryHandler
   *          notified of each out of memory error, may be null
   * @return an array of byte[] of the requested size
   */
  public final byte[] allocateBuffer(int aSize,
      fMemoryExceptionHandler aMemoryHandler)
  {
    byte[] _myByteBuffer = null;
    int _myRetryCount = 0;
    // Up to three attempts are made, each followed by a wait in outOfMemoryHandler for a manager
    // pass. After the third failure an OutOfMemoryError is thrown.
    while (_myByteBuffer == null && _myRetryCount < sMyRetryCount)
    {
      try
      {
        _myByteBuffer = new byte[aSize];
      }
      catch (OutOfMemoryError e)
      {
        if (aMemoryHandler != null)
          aMemoryHandler.handleMemoryException(e);
        _myRetryCount++;
        outOfMemoryHandler();
      }
    }

    if (_myByteBuffer == null)
    {
      handleOutOfMemoryException(null);
      fBaseApplication
          .getApplication()
          .memoryError(
              "MemoryManager : FATAL OOME, Failed to allocate buffer of size "
                  + aSize);
      throw new OutOfMemoryError(
          "MemoryManager : FATAL OOME, Failed to allocate buffer of size "
              + aSize);
    }

    return _myByteBuffer;
  }

  /**
   * Does nothing, buffers are left to the garbage collector
   * 
   * @param aBuffer
   */
  public void release(byte[] aBuffer)
  {
    // Do nothing!
  }

  /**
   * Allocates an Object array of the requested size, retrying after an out of
   * memory error
   * 
   * @param aSize
   *          the size of array to allocate
   * @return an array of Object[] of the requested size
   */
  public Object[] allocateObjectArray(int aSize)
  {
    Object[] _myByteBuffer = null;
    int _myRetryCount = 0;
    while (_myByteBuffer == null && _myRetryCount < sMyRetryCount)
    {
      try
      {
        _myByteBuffer = new Object[aSize];
      }
      catch (OutOfMemoryError e)
      {
        _myRetryCount++;
        outOfMemoryHandler();
      }
    }

    if (_myByteBuffer == null)
    {
      handleOutOfMemoryException(null);
      fBaseApplication
          .getApplication()
          .memoryError(
              "MemoryManager : FATAL OOME, Failed to allocate buffer of size "
                  + aSize);
      throw new OutOfMemoryError(
          "MemoryManager : FATAL OOME, Failed to allocate buffer of size "
              + aSize);
    }

    return _myByteBuffer;
  }

  /**
   * Returns the amount of free memory
   * 
   * @return
   */
  public long getFreeMemory()
  {
    return myFreeMemory;
  }

  /**
   * Sets the expected maximum memory available
   * 
   * @param aMaxMemory
   */
  public void setMaxMemory(long aMaxMemory)
  {
    myDefinedMemory = aMaxMemory;
    updateValues();
  }

  /**
   * Shuts down the fMemoryManager
   */
  public void shutdown()
  {
    runThread = false;
    // This interrupts the calling thread, not the manager thread. The loop that follows waits up
    // to 20 × 100 ms, about two seconds, for run() to set threadExit.
    Thread.currentThread().interrupt();
    int count = 0;
    while(!threadExit && count < 20)
    {
      try
      {
        Thread.sleep(100);
      }
      catch (InterruptedException e)
      {
      }
      count++;
    }
  }

  /**
   * Returns the threshold for activating memory handlers
   * 
   * @return
   */
  public float getWarningThreshold()
  {
    return sWarningPercent;
  }

  public float getEmergencyThreshold()
  {
    return sEmergencyPercent;
  }

  public void setWarningThreshold(float aPercent)
  {
    sWarningPercent = aPercent;
    updateValues();
  }

  public void setEmergencyThreshold(float aPercent)
  {
    sEmergencyPercent = aPercent;
    updateValues();
  }

  public static int getScheduledDelay()
  {
    return sDelayTime;
  }

  public static void setScheduledDelay(int aDelay)
  {
    sDelayTime = aDelay;
  }

  public long reSchedule()
  {
    return sDelayTime;
  }

  /**
   * Returns the current memory usage as a percentage
   * @return
   */
  public long currentUsage()
  {
    updateValues();
    // Integer division: for example, with 1,000,000,000 total and 150,000,000 free, the divisor is
    // 10,000,000 and the result is 100 - 15 = 85. A total below 100 bytes makes the divisor zero
    // and throws ArithmeticException.
    return (100 - (myFreeMemory / (myTotalMemory / 100)));
  }
  
  /**
   * Returns the warning memory threshold
   * @return
   */
  public long getWarningMemoryThreshold()
  {
    return myWarningThreshold;
  }
  
  /**
   * Returns the emergency memory threshold
   * @return
   */
  public long getEmergencyMemoryThreshold()
  {
    return myEmergencyThreshold;
  }
  
  private void updateValues()
  {
    long _myFreeTmp = myRuntime.freeMemory();
    long _myTotalTmp = myRuntime.totalMemory();
    // When the defined maximum is larger than the current heap, the heap can still grow. Total is
    // then reported as the defined maximum and free as that maximum minus the bytes in use. For
    // example, 4 GB defined, a 1 GB heap and 200 MB free give 4 GB total and 3.2 GB free.
    if (myDefinedMemory > _myTotalTmp)
    {
      long _myUsage = _myTotalTmp - _myFreeTmp;
      myTotalMemory = myDefinedMemory;
      myFreeMemory = myTotalMemory - _myUsage;
    }
    else
    {
      myTotalMemory = _myTotalTmp;
      myFreeMemory = _myFreeTmp;
    }
    
    // The thresholds are byte counts of allowed usage, not amounts of free memory. Callers compare
    // free memory against total minus threshold; with 1000 MB total and 0.85 that is 850 MB, so
    // the warning fires when free drops under 150 MB.
    myWarningThreshold = (long) (myTotalMemory * sWarningPercent);
    myEmergencyThreshold = (long) (myTotalMemory * sEmergencyPercent);
  }

  /**
   * Logs a memory analysis (at most every 10 seconds), requests a GC and
   * notifies the triggers of the out of memory event.
   */
  public void handleOutOfMemoryException(Throwable anException)
  {
    myOutOfMemoryExceptions++;
    // The full analysis is logged at most once per 10 seconds. Calls in between only request a GC,
    // which keeps repeated failures from flooding the log.
    if ((myLastOOME + 10000) < fTimer.getTicks())
    {
      myLastOOME = fTimer.getTicks();
      if (anException != null) fConstants.logger.log(anException);
      log(fLogLevel.LOG, "Out Of Memory Exception has been raised by the JVM, will attempt to produce memory analysis");
      log(fLogLevel.LOG, "Thread name which raised exception : " + Thread.currentThread().getName());
      log(fLogLevel.LOG, "Current number of threads          : " + Thread.activeCount());
      log(fLogLevel.LOG, "Current Memory usage : " + currentUsage() + "%");
      log(fLogLevel.LOG, "Current Heap Size    : " + myRuntime.totalMemory());
      log(fLogLevel.LOG, "Current Free Size    : " + myRuntime.freeMemory());
      log(fLogLevel.LOG, "Requesting Garbage Collection");
      myRuntime.gc();
      log(fLogLevel.LOG, "Current Memory usage : " + currentUsage() + "%");
      log(fLogLevel.LOG, "Current Heap Size    : " + myRuntime.totalMemory());
      log(fLogLevel.LOG, "Current Free Size    : " + myRuntime.freeMemory());
      log(fLogLevel.LOG, "Scanning Memory users with a threshold of " + sMB);
      for (fMemoryUser _myUser : myUsers)
      {
        if (_myUser.getUsage() > sMB) log(fLogLevel.LOG, "  " + _myUser.getName() + " is currently using " + _myUser.getUsage());
      }
    }
    else
    {
      log(fLogLevel.LOG, "Requesting Garbage Collection");
      myRuntime.gc();      
    }
    
    
    // Triggers are notified on every call, whether or not the analysis was logged in this window.
    for (fMemoryTrigger _myTrigger : myTriggers)
      _myTrigger.update(OutOfMemoryEvent);
    
    try
    {
      // The one second pause gives the collector and any memory users time to free space before
      // the caller retries.
      Thread.sleep(1000);
    }
    catch (Exception e)
    {
    }
  }

  private void log(fLogLevel anEvent, String aMessage)
  {
    // Logging is silent until at least one memory user has registered.
    if (myUsers.size() > 0 && fConstants.logger.canLog(anEvent))
    {
      fConstants.logger.report(anEvent, "MemoryManager: " + aMessage);
    }
  }

  /**
   *
   * Returns whether finalize() cleanup of the MemoryManager is enabled or not
   *
   * @return boolean
   */
  
  public boolean isWeakReferenceEnabled()
  {
    return enableWeakReferenceCleanup;
  }
  
  /** 
   * Enables or Disables finalize() cleanup of the MemoryManager
   * depending on the value passed in.
   * 
   * @param value
   */
  public void setWeakReferenceEnabled(boolean value)
  {
    // Only need to change WeakRef state if value is different
    if(enableWeakReferenceCleanup != value)
    {
      if (value)
      {
          // Only enable if Weak Ref has been disabled
          enableWeakReferenceCleanup = true;
          myJVMMemoryMonitor  = new WeakReference<fMemoryManager.MemoryMonitor>(new MemoryMonitor(this));
      } 
      else
      {
          // Disable Weak ref by setting flag
          enableWeakReferenceCleanup = false;
      }
    }
  }

  /**
   * Execution loop which is a pause time between updates
   */
  public void run()
  {
    try
    {
      while (runThread)
      {
        try
        {
          // The sleep happens before each pass, so the first check runs one delay after start.
          // runThread is checked again after waking so a shutdown during the sleep skips the pass.
          Thread.sleep(sDelayTime);
          if (runThread) execute();
        }
        catch (Throwable t)
        {
          fConstants.logger.warn(t);
        }
      }
    }
    finally
    {
      // Set on any exit from the loop, including a thrown Error, so shutdown() can stop waiting.
      threadExit = true;
    }
  }

  /**
   * The main execution of logic which the memory manager runs.
   */
  public void execute()
  {
    updateValues();
    long _myFreeTmp;
    boolean _myEmergency = false;
    _myFreeTmp = myFreeMemory;
    // we reset the enableGC flag back to what the user wants
    if (myFreeMemory < (myTotalMemory - myEmergencyThreshold))
    {
      _myEmergency = true;
      callMemoryUsers(myEmergencyThreshold, true);
      myRuntime.setOverride();
      myRuntime.gc();
      gcFlagCheck(_myFreeTmp);
    }
    else if (myFreeMemory < (myTotalMemory - myWarningThreshold))
    {
      // This flag is set on the warning path too. That stops the post-OOME release below from
      // running a second time in the same pass.
      _myEmergency = true;
      callMemoryUsers(myWarningThreshold, false);
      myRuntime.setOverride();
      myRuntime.gc();
      gcFlagCheck(_myFreeTmp);
      // A second release attempt follows the GC. Unless 5 seconds have passed since the first
      // attempt, callMemoryUsers returns at once because of its own pacing.
      callMemoryUsers(myWarningThreshold, false);
      myRuntime.gc();
    }
    else
    {
      // Usage is back under the warning level, so explicit GC returns to the state the user chose.
      myRuntime.resetOverride();
    }

    // This responds to an OOME reported through outOfMemoryHandler. A normal release is tried
    // first; if that does not free enough, or is skipped by pacing, an emergency release follows.
    if (myOutOfMemExc && !_myEmergency)
    {
      if (!callMemoryUsers(myWarningThreshold, false))
        callMemoryUsers(myWarningThreshold, true);
      myOutOfMemExc = false;
    }

    // An idle GC and free-memory log runs at most once every 30 seconds.
    if (myIdleCounter < fTimer.getTicks())
    {
      myRuntime.gc();
      updateValues();
      log(fLogLevel.LOG, "Monitor: Memory Free, Before "
          + memoryToString(_myFreeTmp) + ", After "
          + memoryToString(myFreeMemory));
      myIdleCounter = fTimer.getTicks() + 30000;
    }

    // This counter is bumped before the triggers are notified. It is what releases threads waiting
    // in outOfMemoryHandler.
    myRunCount++;

    for (fMemoryTrigger _myTrigger : myTriggers)
      _myTrigger.update(UpdateEvent);
  }

  private void gcFlagCheck(long aFreeTmp)
  {
    // Rate-limits the log to once per 10 seconds; the message depends on whether explicit GC is
    // active.
    if ((myLastLog + 10000) < fTimer.getTicks())
    {
      myLastLog = fTimer.getTicks();
      updateValues();
      if (!myRuntime.enableGC)
        log(fLogLevel.LOG, "Warning, Low free memory detected, "
            + memoryToString(myFreeMemory)
            + ", this may lead to out of memory exceptions if not handled.");
      else
        log(fLogLevel.LOG, "Memory usage exceeds " + (sWarningPercent * 100.0)
            + "%, Free memory before = " + memoryToString(aFreeTmp)
            + ", After = " + memoryToString(myFreeMemory));
    }
  }

  private static String memoryToString(long aTotal)
  {
    // A unit is used only once the value is more than twice its size. For example, 3 GB prints as
    // "3.0 GB", while 1.5 GB prints as "1536.0 MB".
    if (aTotal > (sTB * 2))
      return (round(aTotal, sTB) + " TB");
    else if (aTotal > (sGB * 2))
      return (round(aTotal, sGB) + " GB");
    else if (aTotal > (sMB * 2))
      return (round(aTotal, sMB) + " MB");
    else if (aTotal > (sKB * 2))
      return (round(aTotal, sKB) + " KB");
    else
      return (aTotal + " Bytes");
  }

  private static double round(long aTotal, long aBase)
  {
    // Truncates to two decimal places rather than rounding. For example, 2.999 becomes 2.99.
    double _myDouble = (double) aTotal / aBase;
    _myDouble = _myDouble * 100;
    _myDouble = Math.floor(_myDouble);
    _myDouble = _myDouble / 100;
    return _myDouble;
  }

  /**
   * Helper class to allow forced GC's
   * 
   */
  public class fRunTime
  {
    private final Runtime myRuntime;
    private boolean       enableGC           = false;
    /**
     * Set to false once setOverride has forced GC on. resetOverride then turns GC off again only
     * in that case, and never undoes a value the user set through setEnableGC.
     */
    private boolean       originalGCFlag     = true;

    fRunTime()
    {
      myRuntime = Runtime.getRuntime();
    }

    /**
     * Returns the maximum memory
     * 
     * @return
     */
    long maxMemory()
    {
      return myRuntime.maxMemory();
    }

    public long freeMemory()
    {
      return myRuntime.freeMemory();
    }

    public long totalMemory()
    {
      return myRuntime.totalMemory();
    }

    /**
     * sets the enableGC back to the state the user wants
     */
    void resetOverride()
    {
      if (enableGC && !originalGCFlag)
      {
        enableGC = false;
        log(fLogLevel.LOG, "Resetting overriding for GC disable flag since free memory has fallen below threshold");
      }
    }

    /**
     * This sets the enableGC to be true and overrides the user's setting
     */
    void setOverride()
    {
      if (!enableGC)
      {
        enableGC = true;
        originalGCFlag = false;
        log(fLogLevel.LOG, "Overriding GC disable flag due to memory usage");
      }
    }

    public void gc()
    {
      // Only the explicit collection is skipped when GC is disabled. completeFreeAndGC ignores
      // this flag.
      if (enableGC)
      {
        myRuntime.gc();
        log(fLogLevel.INFO, "Called System GC to force memory to be released");
      }
    }

    void completeFreeAndGC()
    {
      log(fLogLevel.LOG, "FATAL: Memory allocation has raised OOME, attempting to release and free objects.");
      System.runFinalization();
      myRuntime.gc();
    }
  }

  void delTrigger(fMemoryTrigger aTrigger)
  {
    myTriggers.remove(aTrigger);
  }

  void addTrigger(fMemoryTrigger aTrigger)
  {
    myTriggers.add(aTrigger);
  }

  /**
   * The aMemoryUser argument is a byte threshold compared against the raw JVM free memory. Calls
   * are paced: 5 seconds apart for normal requests, 100 ms for emergencies. A paced-out call
   * returns false without doing anything.
   */
  public boolean callMemoryUsers(long aMemoryUser, boolean emergency)
  {
    long _myCurrentTime = fTimer.getTicks();
    long _myPause = 5000;
    if (emergency)
      _myPause = 100;
    if(myLastRunTime + _myPause > _myCurrentTime)
      return false;
    myLastRunTime = _myCurrentTime;
    myRuntime.gc();
    // Users are asked to release only when free memory is still under the threshold after a GC.
    // One user failing is logged and does not stop the others.
    if (myRuntime.freeMemory() < aMemoryUser)
    {
      for (fMemoryUser _myUser : myUsers)
      {
        try
        {
          _myUser.releaseMemory(emergency);
        }
        catch (Throwable t)
        {
          fConstants.logger.warn(t);
        }
      }
      myRuntime.gc();
    }
    // Returns true only if free memory strictly exceeds the threshold after the release.
    return (myRuntime.freeMemory() > aMemoryUser);
  }
}
