/*
 * Formats text log lines with a timestamp, an optional level tag and the thread name, writes them
 * to a PrintStream, keeps the last twenty in a ring buffer and passes each one to registered
 * listeners. A shared default instance starts on standard error, and each named channel gets its
 * own instance held in a static map. Both constructors run setupLogs, which reads the level,
 * history manager and file name from configuration; when a file name is set, it wraps an
 * fFixedLogStream in the PrintStream. The level and history manager are static, so every instance
 * shares them. Rolling goes through the fixed stream, which calls back into LogRollHandler to
 * write the lines that roll listeners supply.
 */
package com.zalvavio.foundation.logger;

import com.zalvavio.foundation.utils.fSystemConfiguration;

import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * All events can be logged here for recreating a specific event outcome
 * 
 */
public class fLogger
{
    /** Names for events */
    public static final String[] sNames = new String[]
    { "TRACE", "DEBUG", "INFO", "WARN", "ERROR", "FATAL", "LOG" };

    /** Constants for events */
    public static final int sTrace = 0;
    public static final int sDebug = 1;
    public static final int sInfo = 2;
    public static final int sWarn = 3;
    public static final int sError = 4;
    public static final int sFatal = 5;
    public static final int sLog = 6;
    /**
     * sOff has no entry in sNames, and every level check requires alev < sOff, so setting the
     * threshold to sOff suppresses all output.
     */
    public static final int sOff = 7;

    /**
     * Copy-on-write lists let doReport and closeExistingStream iterate without a lock while other
     * threads add or remove listeners.
     */
    private final List<fLogListener> myListeners = new CopyOnWriteArrayList<fLogListener>();
    private final List<fLogRollListener> myRollListeners = new CopyOnWriteArrayList<fLogRollListener>();
    /**
     * A ring buffer of the last 20 formatted lines. myHistoryIdx is the next slot to write, and
     * myHistorySize counts the filled slots, capped at the array length.
     */
    private final String[] myHistory = new String[20];
    private final LogRollHandler logRollHandler;

    private static final Map<String, fLogger> instances = new HashMap<String, fLogger>();

    /** The default log manager */
    public static String sDefaultLogManager = "1";

    // Property is in bytes
    public static int sDefaultLogSize = Integer.getInteger("LOGSIZE",100000000);

    private fFixedLogStream myFixedLog;
    private PrintStream myPs;

    private int myHistoryIdx = 0;
    private int myHistorySize = 0;

    /**
     * setupLogs sets this from the LogFileDepth system property, defaulting to 10;
     * fVersionedLogHistoryManager reads it when rolling.
     */
    public static int sRolledLogFileDepth;

    /** whether or not we embed the logging type in the front of each message */
    public static boolean sEmbedTag = false;

    /** whether or not we embed the thread from which the log was raised */
    public static boolean sDisplayThread = true;

    /**
     * These initializers must stay above the one that creates log. Its constructor runs setupLogs,
     * which may overwrite both fields, and placing them later would reset the configured values to
     * these defaults.
     */
    private static fLogHistoryManager myLogManager = new fVersionedLogHistoryManager();
    /**
     * With the default threshold sFatal, only FATAL and LOG lines pass until LOGLEVEL or
     * setLogLevel lowers it.
     */
    private static int myLogLevel = sFatal;

    /**
     * This is created during class initialisation, and setupLogs may redirect it from System.err
     * to a file named by LOGFILE.
     */
    public static fLogger log = new fLogger(System.err);

    /**
     * Returns the default logger, creating it if needed
     */
    synchronized static fLogger getLog()
    {
        if (log != null)
        {
            return (log);
        }

        log = new fLogger(System.err);

        return (log);
    }

    synchronized static fLogger getInstance(String channelName)
    {
        // The channel constructor already registers itself in instances, so the put below stores
        // the same object again.
        if (instances.containsKey(channelName))
        {
            return instances.get(channelName);
        }
        else
        {
            instances.put(channelName, new fLogger(channelName));
            return instances.get(channelName);
        }
    }

    /**
     * Unlike getLog, this is unsynchronized and never creates an instance, so it returns whatever
     * log holds.
     */
    static fLogger getInstance()
    {
        return log;
    }

    /**
     * In an applet, setupLogs is skipped, so no configuration is read and output stays on the
     * given stream.
     */
    private fLogger(PrintStream aStream)
    {
        myPs = aStream;
        logRollHandler = new LogRollHandler(this, this.myRollListeners);

        if ((!fSystemConfiguration.isAnApplet()))
        {
            setupLogs(null);
        }
    }

    /**
     * myPs is only set if setupLogs opens a file. Otherwise it stays null, and the println failure
     * is absorbed by doReport's inner catch, so lines still reach history and listeners.
     */
    private fLogger(String channel)
    {
        logRollHandler = new LogRollHandler(this, this.myRollListeners);

        setupLogs(channel);

        instances.put(channel, this);
    }

    public static void setDisplayThread(boolean aDisplayThread)
    {
        sDisplayThread = aDisplayThread;
    }

    /**
     * This is the same test that report applies before formatting.
     */
    boolean canLog(int alev)
    {
        return (alev >= getLogLevel() && alev < sOff);
    }

    void registerRollListener(fLogRollListener aListener)
    {
        myRollListeners.add(aListener);
    }

    void removeRollListener(fLogRollListener aListener)
    {
        myRollListeners.remove(aListener);
    }

    void delAllRollListeners()
    {
        myRollListeners.clear();
    }

    /**
     * This does nothing when output is a plain stream rather than a fixed log file.
     */
    void rollFile()
    {
        if (this.myFixedLog != null)
        {
            myFixedLog.rollFile();
        }
    }

    /**
     * Closing first writes the roll listeners' closing lines and the closed banner to the old
     * stream before it is replaced.
     */
    void setOut(PrintStream aStream)
    {
        // Close existing stream
        closeExistingStream();

        myPs = aStream;
    }

    /**
     * Change the output file
     * 
     * @param aFileName
     *            the new file
     * @throws IOException
     */
    public static void setOut(String aFileName) throws IOException
    {
        getLog().setOutInternal(aFileName);
    }

    /**
     * The header line goes through report at sLog, so it is written unless the threshold is sOff.
     */
    void setOutInternal(String aFileName) throws IOException
    {
        // Close existing stream
        closeExistingStream();

        // Open the new file
        myFixedLog = new fFixedLogStream(aFileName, myLogManager, this, logRollHandler);
        myPs = new PrintStream(myFixedLog);
        report(sLog, "  Copyright (c) Acme Corp. All rights reserved", false);
    }

    void addListener(fLogListener aListener)
    {
        myListeners.add(aListener);
    }

    void delListener(fLogListener aListener)
    {
        myListeners.remove(aListener);
    }

    void delAllListeners()
    {
        myListeners.clear();
    }

    void close()
    {
        closeExistingStream();
    }

    /**
     * Formatting, writing and the history update happen under the lock, so lines from different
     * threads do not interleave. If formatting throws, the outer catch leaves message empty and
     * listeners still receive it.
     */
    private void doReport(int alev, String aMess, boolean flushed)
    {
        StringBuilder sb = new StringBuilder();
        String message = "";

        synchronized (this)
        {
            try
            {

                // flushed=true writes aMess bare, with no time, tag or thread prefix;
                // closeExistingStream uses this for its banner.
                if (!flushed)
                {
                	appendDateString(sb);

                    if (sEmbedTag)
                    {
                        sb.append("[").append(sNames[alev]).append("] ");
                    }

                    if (sDisplayThread)
                    {
                        sb.append("[").append(Thread.currentThread().getName()).append("] ");
                    }

                    sb.append(aMess);
                }
                else
                {
                    sb.append(aMess);
                }

                message = sb.toString();

                try
                {
                    myPs.println(message);
                }
                catch (Exception e)
                {
                    // Ignore write failures
                }

                // After the twentieth write, the index goes 19 to 20 and wraps to 0, while the
                // size stays at 20 and the oldest entry is overwritten.
                myHistory[myHistoryIdx] = message;
                myHistoryIdx++;
                myHistorySize = (myHistorySize < myHistory.length ? myHistorySize + 1 : myHistorySize);
                myHistoryIdx = (myHistoryIdx == myHistory.length ? 0 : myHistoryIdx);
            }
            catch (Throwable th)
            {
                // Can't think of anything to do
            }
        }

        // Listeners run on the calling thread after the lock is released, so their order across
        // threads may differ from the file order.
        for (fLogListener listener : myListeners)
        {
            listener.report(alev, message);
        }
    }

    void report(int alev, String aMess, boolean flushed)
    {
        // With threshold sInfo (2), sWarn (3) passes and sDebug (1) is dropped; sOff (7) is also
        // dropped despite being above the threshold.
        if ((getLogLevel() <= alev) && (alev < sOff))
        {
            doReport(alev, aMess, flushed);
        }
    }

    public void report(int alev, String aMess)
    {
        report(alev, aMess, false);
    }

    public void report(int alev, Throwable myThrowable)
    {
        if ((getLogLevel() <= alev) && (alev < sOff))
        {
            // The lock is held across the message and the trace so they stay adjacent. The nested
            // report re-enters the same monitor, which Java allows.
            synchronized (this)
            {
                report(alev, getMessage(myThrowable), false);
                if (myPs != null)
                {
                    myThrowable.printStackTrace(myPs);
                }
            }
        }
    }

    void report(int alev, String aMess, Throwable myThrowable)
    {
        if ((getLogLevel() <= alev) && (alev < sOff))
        {
            synchronized (this)
            {
                report(alev, aMess, false);
                report(alev, getMessage(myThrowable), false);
                if (myPs != null)
                {
                    myThrowable.printStackTrace(myPs);
                }
            }
        }
    }

    /**
     * This returns the history newest first. For example, with 3 entries at slots 0..2, hIdx
     * starts at 0 and hist[2]=slot 0, hist[1]=slot 1, hist[0]=slot 2. When the buffer is full,
     * reading starts at myHistoryIdx, the oldest slot, and wraps past the end.
     */
    String[] getHistory()
    {
        String[] hist = null;

        synchronized (this)
        {
            hist = new String[myHistorySize];
            int hIdx = myHistoryIdx;
            hIdx = (myHistorySize == myHistory.length ? hIdx : 0);

            for (int c = myHistorySize; c > 0; c--)
            {
                hIdx = (hIdx == myHistory.length ? 0 : hIdx);
                hist[c - 1] = myHistory[hIdx++];
            }
        }

        return (hist);
    }

    public static void setLogManager(String alogmanager)
    {
        sDefaultLogManager = alogmanager;

        // Only "0", "1" and "2" replace the manager; any other value is stored but keeps the
        // current manager, which is still pushed to the open streams below.
        if (sDefaultLogManager.equalsIgnoreCase("0"))
        {
            myLogManager = new fLogHistoryManager();
        }
        else if (sDefaultLogManager.equalsIgnoreCase("1"))
        {
            myLogManager = new fDatedLogHistoryManager();
        }
        else if (sDefaultLogManager.equalsIgnoreCase("2"))
        {
            myLogManager = new fVersionedLogHistoryManager();
        }

        if (log != null && log.myFixedLog != null)
        {
            log.myFixedLog.setLogHistoryManager(myLogManager);
        }
        
        for(fLogger l : instances.values())
        {
            if (l != null && l.myFixedLog != null)
            {
                l.myFixedLog.setLogHistoryManager(myLogManager);
            }           
        }
    }

    /*
     * Set the debug level of the fOut Log File
     */
    public static void setLogLevel(int alev)
    {
        myLogLevel = alev;
        // The confirmation is logged at sLog through the default logger, so it is dropped when the
        // new level is above sLog.
        fLogger.getLog().report(fLogger.sLog, "Setting log level to " + fLogLevel.valueFrom(alev));
    }

    /*
     * Get the debug level of the fOut Log File
     * 
     * @returns logLevel
     */
    public static int getLogLevel()
    {
        return myLogLevel;
    }

    /**
     * Throwable.toString gives the class name and the message. When there is no message,
     * Class.toString gives the word "class" and the class name.
     */
    private String getMessage(Throwable myThrowable)
    {
        if (myThrowable != null)
        {
            if (myThrowable.getMessage() != null)
            {
                return (myThrowable.toString());
            }
            else
            {
                return (myThrowable.getClass().toString());
            }
        }
        else
        {
            return ("Unknown exception raised, is Null");
        }
    }

    private void setupLogs(String chan)
    {
        // These shared statics are re-read each time any instance is created, so opening a channel
        // can reset the level and manager for all loggers.
        sEmbedTag = Boolean.getBoolean("EmbedTag");
        sRolledLogFileDepth = Integer.getInteger("LogFileDepth", 10);

        String level = fSystemConfiguration.getProperty("LOGLEVEL", null);
        // A blank value is skipped, and a non-numeric one is ignored by the empty catch, keeping
        // the current level.
        if ((level != null) && (level.length() != 0) && (level.trim().length() >= 1))
        {
            try
            {
                myLogLevel = Integer.parseInt(level);
            }
            catch (Exception ex)
            {
            }
        }

        // A name matching none of the three leaves the current manager in place.
        String manName = fSystemConfiguration.getProperty("LOGMANAGER", "OLDMANAGER");

        if (manName != null)
        {
            if (manName.equalsIgnoreCase("OLDMANAGER"))
            {
                myLogManager = new fLogHistoryManager();
            }
            else if (manName.equalsIgnoreCase("DATEMANAGER"))
            {
                myLogManager = new fDatedLogHistoryManager();
            }
            else if (manName.equalsIgnoreCase("NUMBERMANAGER"))
            {
                myLogManager = new fVersionedLogHistoryManager();
            }
        }

        // LOGFILE overrides the channel name, so when it is set, every channel opens the same file
        // name. The default constructor passes null, so only LOGFILE gives it a file.
        String fname = fSystemConfiguration.getProperty("LOGFILE", chan);

        if (fname != null)
        {
            try
            {
                // Open the file
                myFixedLog = new fFixedLogStream(fname, myLogManager, this, logRollHandler);
                myPs = new PrintStream(myFixedLog);
                report(sLog, "  Copyright (c) Acme Corp. All rights reserved", false);
            }
            catch (Exception ex)
            {
                // The failure goes only to the process's standard error, and myPs keeps its
                // previous value.
                ex.printStackTrace();
            }
        }
    }

    private void closeExistingStream()
    {
        if (myPs != null)
        {
            // Closing lines go through report at sLog, so they pass the level check and get the
            // normal prefix before the bare banner.
            for (fLogRollListener listener : this.myRollListeners)
            {
                for (String string : listener.logFileClosing())
                {
                    report(sLog, string, false);
                }
            }
            report(sLog, "--------- Log File Closed ---------", true);
            myPs.println();
            myPs.println();
            // The standard streams are flushed with blank lines but left open, because other code
            // shares them.
            if ((myPs != System.err) && (myPs != System.out))
            {
                myPs.close();
            }
        }

        if (myFixedLog != null)
        {
            try
            {
                myFixedLog.close();
            }
            catch (IOException e)
            {
            }
        }
    }

    /**
     * This shares the same list object as myRollListeners, so listeners registered later are seen
     * when the fixed stream calls back.
     */
    private static class LogRollHandler implements fLogRollHandler
    {
        private final fLogger logger;
        private final List<fLogRollListener> logRollListeners;

        LogRollHandler(fLogger logger, List<fLogRollListener> logRollListeners)
        {
            this.logger = logger;
            this.logRollListeners = logRollListeners;
        }

        @Override
        public void writeToLog(List<List<String>> logEntriesBatched)
        {
            for (List<String> batch : logEntriesBatched)
            {
                for (String singleEntry : batch)
                {
                    // Each supplied string is logged as its own line at sLog with the usual
                    // prefix, in listener then entry order.
                    logger.report(sLog, singleEntry, false);
                }
            }
        }

        @Override
        public List<List<String>> collectLogClosing()
        {
            // This holds one inner list per roll listener, in registration order.
            List<List<String>> ret = new ArrayList<List<String>>();
            for (fLogRollListener listener : this.logRollListeners)
            {
                ret.add(listener.logFileClosing());
            }
            return ret;
        }

        @Override
        public List<List<String>> collectLogOpening()
        {
            List<List<String>> ret = new ArrayList<List<String>>();
            for (fLogRollListener listener : this.logRollListeners)
            {
                ret.add(listener.logFileOpening());
            }
            return ret;
        }
    }

    
    /**
     * Starting at epoch zero forces the first call to build prefix and suffix, unless that call
     * falls in the very first second of the epoch.
     */
    private Date dt = new Date(0);
    private String prefix;
    private String suffix;

    /**
     * Append date string onto the provided StringBuilder
     * 
     * @param sb
     *            the provided StringBuilder to which the date string gets
     *            appended
     */
    private void appendDateString(StringBuilder sb)
    {
        // prefix and suffix are rebuilt at most once per second. Only the millisecond part changes
        // between calls, and the caller's lock guards these fields.
        long timeNow = System.currentTimeMillis();
        long sec = ((timeNow / 1000) * 1000);
        long milli = (timeNow % 1000);

        if (dt.getTime() != sec)
        {
            dt.setTime(sec);

            // Date.toString has the form "EEE MMM dd HH:mm:ss zzz yyyy". The first 19 characters
            // run through the seconds, and the remainder is the zone and year, so milliseconds are
            // inserted between them.
            String str = dt.toString();

            prefix = "[" + str.substring(0, 19) + ".";
            suffix = str.substring(19) + "] ";
        }

        sb.append(prefix);

        // The milliseconds are zero-padded to three digits: 7 becomes "007", 42 becomes "042", and
        // 123 is appended unchanged.
        if (milli < 100)
        {
            if (milli >= 10)
            {
                sb.append("0");
            }
            else
            {
                sb.append("00");
            }
        }

        sb.append(milli);
        sb.append(suffix);
    }

}
