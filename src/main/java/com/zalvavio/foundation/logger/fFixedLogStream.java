/*
 * Appends bytes to a named log file and, once the bytes written pass a size threshold, rolls the
 * file on the common thread pool. Writes add to a running size that starts from the existing file
 * length. Crossing the threshold schedules LogRollTask, which holds the shared synchronisation
 * object while it writes an end marker, closes the stream, lets the history manager handle the old
 * file and reopens the same name. A failed rename raises the threshold for the next attempt and,
 * outside server mode, stops further rolls. close marks the stream so that a pending roll does
 * nothing.
 */
package com.zalvavio.foundation.logger;

import com.zalvavio.foundation.base.fBaseApplication;
import com.zalvavio.foundation.base.fRuntime;
import com.zalvavio.foundation.threads.fTask;
import com.zalvavio.foundation.threads.fThreadPool;
import com.zalvavio.foundation.utils.fStringByteConverter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public final class fFixedLogStream extends OutputStream
{
  private FileOutputStream myOutput;
  private final String myLogName;
  /**
   * Lock the roll task holds while it swaps files, so writers that lock the same object cannot
   * interleave with a roll.
   */
  private final Object synchronisationObject;
  private fLogHistoryManager myHistoryManager;
  private static final byte[] sLogFileEnd = fStringByteConverter.convert("\n<<<<<<<<<< Log has been closed and a new one created >>>>>>>>>>>>");
  private long myCurrentLogSize;
  private final LogRollTask logRollTask;
  private volatile boolean isClosed;
  private static final long sMaxTimeToWaitForRoll = 5000;
  
  public fFixedLogStream(String aLogName, Object aSynchronisationObject) throws IOException
  {
    this(aLogName, new fLogHistoryManager(), aSynchronisationObject, null);
  }
  
  fFixedLogStream(String aLogName, fLogHistoryManager aHistoryManager, Object aSynchronisationObject, fLogRollHandler aLogRollHandler)
    throws IOException
  {
    myLogName = aLogName;
    logRollTask = new LogRollTask(aLogRollHandler);
    synchronisationObject = aSynchronisationObject;
    isClosed = false;
    try
    {
      // Counting starts from the current file length, so an existing log's old content counts
      // toward the next roll.
      myCurrentLogSize = new File(myLogName).length();
    }
    catch (Exception e)
    {
      myCurrentLogSize = 0;
    }
    myHistoryManager = aHistoryManager;
    // Append mode keeps the earlier content.
    myOutput = new FileOutputStream(myLogName, true);
  }
  /**
   * Message		:	[write method :]
   * Arguments:	:	int char
   * Returns	:	None
   * Throws		:	IOException
   * Description:	Write a single byte to the file.
   */
  @Override
	public final void write(int aByte)
    throws IOException
  {
    myOutput.write(aByte);
    // A single byte counts as 4 toward the roll threshold.
    myCurrentLogSize = myCurrentLogSize + 4;
    rollFileOnSizeExcess();
  }
  
  @Override
  public final void write(byte[] aData)
    throws IOException
  {
    myOutput.write(aData);
    myCurrentLogSize = myCurrentLogSize + aData.length;
    rollFileOnSizeExcess();
  }
  
  @Override
	public final void write(byte[] aData, int aStartIndex, int aNumBytes) throws IOException
  {
    myOutput.write(aData, aStartIndex, aNumBytes);
    myCurrentLogSize = myCurrentLogSize + aNumBytes;
    rollFileOnSizeExcess();
  }
  
  /**
   * Message		:	[flush method :]
   * Arguments:	:	None
   * Returns	:	None
   * Throws		:	IOException
   * Description:	Flushes the output to the file.
   */
  @Override
public synchronized final void flush() throws IOException
  {
    myOutput.flush();
  }
  
  /**
   * Schedules a roll, then polls every millisecond, at most 5000 times (about five seconds), until
   * reQueue clears isScheduled; after that limit it returns whether or not the roll has run.
   */
  final void rollFile()
  {
    logRollTask.schedule();
    int aWaitCount = 0;
    while (logRollTask.isScheduled.get() == true)
    {
      if (aWaitCount++ >= sMaxTimeToWaitForRoll)
      {
        break;
      }
      try
      {
        Thread.sleep(1);
      }
      catch (InterruptedException e)
      {}
    }
  }

  public void setLogHistoryManager(fLogHistoryManager aHistoryManager)
  {
    myHistoryManager = aHistoryManager;
  }

  @Override
	public void close()
    throws IOException
  {
    // A roll task that is already queued sees this flag and returns without touching the file.
    isClosed = true;
    myOutput.close();
  }

  private void rollFileOnSizeExcess()
  {
    // Repeating this is cheap: while a roll is pending, further writes over the limit queue
    // nothing more.
    if (myCurrentLogSize > getRolloutLogFileSize())
    {
      logRollTask.schedule();
    }
  }

  private FileOutputStream openNewFileStream(String aLogName)
    throws IOException
  {
    // Makes two attempts with a 10 ms pause between them; a second failure is rethrown to the roll
    // task.
    for (int i=0; i<2; i++)
    {
      try
      {
        FileOutputStream myOutput = new FileOutputStream(aLogName, true);
        return myOutput;
      }
      catch (IOException e)
      {
        if (i==0)
        {
          try
          {
            Thread.sleep(10);
          }
          catch (InterruptedException e1)
          {
          }
        }
        else
        {
          throw e;
        }
      }
    }
    return null;
  }

  private void closeExistingFileStream(FileOutputStream existingStream)
    throws IOException
  {
    try
    {
      // If writing the marker or closing fails, a single close is retried after 10 ms, and a
      // failure there propagates.
      existingStream.write(sLogFileEnd);
      existingStream.close();
    }
    catch (IOException e)
    {
        try
        {
          Thread.sleep(10);
        }
        catch (InterruptedException e1)
        {
        }
        existingStream.close();
    }
  }

  private int getRolloutLogFileSize()
  {
    // The threshold grows with each failed rename; after two failures it is 3 × sDefaultLogSize,
    // and a successful roll resets the count to 0.
    return (logRollTask.failedRolloutAttempts + 1) * fLogger.sDefaultLogSize;
  }

  private class LogRollTask implements fTask
  {
    private final fLogRollHandler logRollHandler;
    private final AtomicBoolean isScheduled = new AtomicBoolean(false);
    private int failedRolloutAttempts = 0;
    private boolean abandonRolloutAttempts = false;

    public LogRollTask(fLogRollHandler aLogRollHandler)
    {
      logRollHandler = aLogRollHandler;
    }
    
    void schedule()
    {
      // getAndSet lets only the first caller add the task until reQueue clears the flag.
      final boolean alreadyScheduled = isScheduled.getAndSet(true);
      if (!alreadyScheduled)
      {
        fThreadPool.getCommonThreadPool().addTask(this);
      }
    }
    
    @Override
	public void execute()
    {
      if (isClosed)
      {
        return;
      }
      if (abandonRolloutAttempts)
      {
        return;
      }
      try
      {
        // Entries are collected before the lock is taken, so only writing them and swapping the
        // file happen under it.
        List closingEntries = null;
        List openingEntries = null;
        if (logRollHandler != null)
        {
          closingEntries = logRollHandler.collectLogClosing();
          openingEntries = logRollHandler.collectLogOpening();
        }
        
        synchronized (synchronisationObject)
        {
          if (logRollHandler != null)
          {
            logRollHandler.writeToLog(closingEntries);
          }
          
          closeExistingFileStream(myOutput);
          
          IOException anExceptionOccurredWhilstRenaming = null;
          try
          {
            // A rename failure is kept rather than thrown, so the log is still reopened under the
            // same name and writing can continue.
            myHistoryManager.manageHistory(myLogName);
          }
          catch (IOException e)
          {
            anExceptionOccurredWhilstRenaming = e;
          }
          
          myOutput = openNewFileStream(myLogName);
          if (anExceptionOccurredWhilstRenaming == null)
          {
            // Only a successful rename resets the size, so after a failed one the old count stays
            // and the next roll waits for the raised threshold.
            myCurrentLogSize = 0;
            failedRolloutAttempts = 0;
            if (logRollHandler != null)
            {
              logRollHandler.writeToLog(openingEntries);
            }
          }
          else
          {
            failedRolloutAttempts++;
            if (fRuntime.isServer() == true)
            {
              // Write a notice to the log and carry on...
              myOutput.write(fStringByteConverter.convert("\n<<<<<<<<<<<<<< Failed to rename old log file " + myLogName + " whilst attempting to create a new log file. >>>>>>>>>>>>>>>>>>\n<<<<<<<<<<<<<< Reason: " + anExceptionOccurredWhilstRenaming.getMessage() + "\n"));
              if (fLogger.getLogLevel() <= 1)
              {
                // The trace goes through this stream's own write methods, so its bytes count
                // toward the size.
                anExceptionOccurredWhilstRenaming.printStackTrace(new PrintStream(fFixedLogStream.this));
              }
            }
            else
            {
              // Outside server mode one failed rename stops rolling for the life of this stream,
              // because execute returns early from then on.
              abandonRolloutAttempts = true;
              myOutput.write(fStringByteConverter.convert("\n<<<<<<<<<<<<<< Failed to rename log file - suppressing further roll out attempts >>>>>>>>>>>>>>>>>>"));
            }
          }
        }
      }
      catch (Exception e)
      {
        // Any other failure, such as both reopen attempts failing, is reported to the application
        // in server mode; otherwise rolling is abandoned and a notice is written to the current
        // stream.
        if (fRuntime.isServer() == true)
        {
          fBaseApplication.getApplication().fileOperationFailure("Exception thrown attempting to switch log files: " + e.toString());
        }
        else
        {
          try
          {
            abandonRolloutAttempts = true;
            e.printStackTrace();
            myOutput.write(fStringByteConverter.convert("\n<<<<<<<<<<<<<< Failed to roll out log file - suppressing further roll out attempts >>>>>>>>>>>>>>>>>> " + e.getMessage()));
          }
          catch (IOException anIOException)
          {
             anIOException.printStackTrace();
          }
        }
      }
    }

    @Override
	public boolean reQueue()
    {
      // Clears the flag so the next size excess can schedule the task again.
      isScheduled.getAndSet(false);
      return false;
    }
  }
}
