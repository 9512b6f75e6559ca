package com.zalvavio.foundation.logger;

import com.zalvavio.foundation.utils.fSystemConfiguration;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

public class fLoggingFactory
{
    private static ClassLoader myClassLoader;

    public final static String LOG_FRAMEWORK = "LOG_FRAMEWORK";
    public final static String LOGGER_LOGBACK = "LOGBACK";
    public final static String LOGGER_LOG4J2 = "LOG4J2";
    public final static String LOGGER_FLOGGER = "FLOGGER";
    public final static String LOGBACK_ADAPTER_CLASSNAME = "com.softwareag.um.extensions.logger.logback.LogbackAdapter";
    public final static String LOG4J2_ADAPTER_CLASSNAME = "com.softwareag.um.extensions.logger.log4j2.Log4J2Adapter";
    /**
     * The cache is keyed only by loggerClassName, so a later call with the same name but another
     * channel gets the first logger back. The map is not synchronized.
     */
    private static Map<String, fLogging> loggerMap = new HashMap<String, fLogging>();
    private static boolean isUsingFLogger = true;
    private static boolean missingLogFramework = false;

    /**
     * The LOG_FRAMEWORK property selects Logback or Log4J2; fLogger is used
     * by default or when the selected framework cannot be loaded
     *
     * @param loggerClassName   the class name of the logger (or channel name for fLogger)
     * @param channelName    the logging channel name (only applicable for fLogger)
     * @return instance of logging interface
     */
    public static fLogging getLogger(String loggerClassName, String channelName)
    {
        return createLogger(loggerClassName, channelName);
    }

    /**
     * The LOG_FRAMEWORK property selects Logback or Log4J2; fLogger is used
     * by default or when the selected framework cannot be loaded
     *
     * @param loggerClassName   the class name of the logger (or channel name for fLogger)
     * @return instance of logging interface
     */
    public static fLogging getLogger(String loggerClassName)
    {
        return createLogger(loggerClassName, null);
    }

    /**
     * @return true if using fLogger; else, false
     */
    public static boolean usingFLogger()
    {
        return isUsingFLogger;
    }

    private static fLogging createLogger(String loggerClassName, String channelName)
    {
        // A null result is never cached, so a failed lookup tries again on the next call.
        if (loggerMap.containsKey(loggerClassName))
        {
            return loggerMap.get(loggerClassName);
        }

        fLogging logger = null;
        String logFramework =  fSystemConfiguration.getProperty(LOG_FRAMEWORK,LOGGER_FLOGGER);

        // Once an adapter has failed, no framework adapter is tried again for the life of the
        // process, and every later logger falls back to fLogger.
        if (!missingLogFramework)
        {
            if (logFramework.equalsIgnoreCase(LOGGER_LOGBACK))
            {
                logger = instantiateAdapter(LOGBACK_ADAPTER_CLASSNAME, loggerClassName, logFramework);
                if (logger != null)
                {
                    isUsingFLogger = false;
                }
            }
            else if (logFramework.equalsIgnoreCase(LOGGER_LOG4J2))
            {
                logger = instantiateAdapter(LOG4J2_ADAPTER_CLASSNAME, loggerClassName, logFramework);
                if (logger != null)
                {
                    isUsingFLogger = false;
                }
            }
        }

        // An unrecognised LOG_FRAMEWORK value matches no branch, so logger stays null and fLogger
        // is used.
        if (logger == null)
        {
            logger = instantiateFLoggerAdapter(channelName);
        }

        if (logger != null)
        {
            loggerMap.put(loggerClassName, logger);
        }

        return logger;
    }

    private static fLogging instantiateFLoggerAdapter(String channelName)
    {
        if (channelName == null)
        {
            // With no channel, every caller shares the default logger that writes to System.err or
            // LOGFILE.
            return new fLoggingImpl(fLogger.getLog());
        }
        else
        {
            return new fLoggingImpl(fLogger.getInstance(channelName));
        }
    }

    private static fLogging instantiateAdapter(String adapterClassName, String loggerClassName, String logFramework)
    {
        fLogging logger = null;
        Class<? extends fLogging> loggerAdapter =  loadAdapterClass(adapterClassName);
        if(loggerAdapter == null)
        {
            return null;
        }
        try
        {
            // Adapters must declare a constructor that takes one String, the logger class name.
            Constructor<? extends fLogging> constructor =
                    loggerAdapter.getDeclaredConstructor(String.class);
            logger = constructor.newInstance(loggerClassName);
        }
        catch (Throwable t)
        {
            System.err.println("Failed to load specified logging framework. Will revert to the default logging framework. You may be missing " + logFramework + " jars.");
            missingLogFramework = true;
        }
        return logger;
    }


    private static Class<? extends  fLogging> loadAdapterClass(String adapterClassName)
    {
        ClassLoader cl;
        // A class loader set through setClassLoader takes priority; otherwise the calling thread's
        // context loader is used.
        if (myClassLoader == null)
             cl = Thread.currentThread().getContextClassLoader();
        else
             cl = myClassLoader;

        Class<? extends fLogging> loggerAdapter = null;
        try
        {
            loggerAdapter = cl.loadClass(adapterClassName).asSubclass(fLogging.class);
        }
        catch (ClassNotFoundException e)
        {
            System.err.println("Failed to load specified logging framework. Will revert to the default logging framework. You may be missing the umExtensions jar.");
            missingLogFramework = true;
        }
        return loggerAdapter;
    }


    public static void setClassLoader(ClassLoader classloader)
    {
        myClassLoader = classloader;
    }
}
