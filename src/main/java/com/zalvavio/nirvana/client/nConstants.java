/*
 * Holds client tuning settings as static accessors. Most of them forward to static state kept
 * elsewhere: the base package's nConstants, fConnectionSettings, fDefaultSocketHelper,
 * fPriorityQueueFactory, fThread, fMemoryManager, fEventRuleConstants and fAuthFactory. Because
 * all of that state is static, a change applies process-wide rather than per connection. The only
 * mutable state held here is maxUnackedEvents and the level of the package logger. Two setters
 * check their input: setWriteHandlerType ignores codes other than 1, 2 and 3, and
 * setPriorityQueueCount rejects counts outside 1 to 10.
 */
package com.zalvavio.nirvana.client;

import com.zalvavio.foundation.collections.multiq.fPriorityQueueFactory;
import com.zalvavio.foundation.drivers.jdk.fDefaultSocketHelper;
import com.zalvavio.foundation.drivers.proxy.fAuthFactory;
import com.zalvavio.foundation.filters.fEventRuleConstants;
import com.zalvavio.foundation.io.fConnectionSettings;
import com.zalvavio.foundation.logger.fLogLevel;
import com.zalvavio.foundation.logger.fLogging;
import com.zalvavio.foundation.logger.fLoggingFactory;
import com.zalvavio.foundation.memory.fMemoryManager;
import com.zalvavio.foundation.threads.fThread;

public class nConstants
{
  /**
   * Named after the package rather than the class, so setClientLogLevel, enableDebug and
   * isDebugEnabled act on the logger for the whole client package.
   */
  static final fLogging logger = fLoggingFactory.getLogger(nConstants.class.getPackage().getName());  
  
  /**
   * Write handler codes accepted by setWriteHandlerType and returned by getWriteHandlerType; they
   * are stored in fConnectionSettings.sMyWriteHandlerType.
   */
  public static final int sStandardWriteHandler = 3;
  public static final int sDirectWriteHandler = 2;
  public static final int sQueuedWriteHandler = 1;
  
  public static void setWriteHandlerType(int sMyWriteHandlerType)
  {
	// The three valid codes fall through to one shared assignment. For example, 2 is stored, while
	// 0 or 4 reach default and throw nothing.
	switch(sMyWriteHandlerType)
	{
	 case sStandardWriteHandler:
		  case sDirectWriteHandler:
		   case sQueuedWriteHandler:
		     // Set to the value passed in if it is valid
		     fConnectionSettings.sMyWriteHandlerType = sMyWriteHandlerType;
		     break;
		     
		   default:
		     // Unknown handler type, keep the current setting
		     break;  
	}
  }
  
  public static void honour3rdPartyCookies(boolean honour)
  {
	 fConnectionSettings.setHonour3rdPartyCookies(honour);
  }
  
  public static boolean isHonouring3rdPartyCookies()
  {
	 return fConnectionSettings.getHonour3rdPartyCookies();  
  }
  
  public static int getWriteHandlerType()
  {
	  return fConnectionSettings.sMyWriteHandlerType;
  }
  
  /**
   * Holds no state of its own, like the other accessors down to getBlockLimit. Each forwards to
   * the same-named setting in the base nConstants, so a value set through either class is read
   * back through both.
   */
  public static int getInitialConnectionTimeout()
  {
    return com.zalvavio.nirvana.base.nConstants.getInitialConnectionTimeout();
  }

  public static void setInitialConnectionTimeout(int timeout)
  {
    com.zalvavio.nirvana.base.nConstants.setInitialConnectionTimeout(timeout);
  }

  public static long getEVENTWAIT()
  {
    return com.zalvavio.nirvana.base.nConstants.getEVENTWAIT();
  }

  public static void setEVENTWAIT(long wait)
  {
    com.zalvavio.nirvana.base.nConstants.setEVENTWAIT(wait);
  }

  public static void setKeepAliveInterval(long interval)
  {
    com.zalvavio.nirvana.base.nConstants.setKeepAliveInterval(interval);
  }

  public static long getKeepAliveInterval()
  {
    return com.zalvavio.nirvana.base.nConstants.getKeepAliveInterval();
  }

  public static int getSubLowWater()
  {
    return com.zalvavio.nirvana.base.nConstants.getSubLowWater();
  }

  public static void setSubLowWater(int mark)
  {
    com.zalvavio.nirvana.base.nConstants.setSubLowWater(mark);
  }

  public static int getSubHighWater()
  {
    return com.zalvavio.nirvana.base.nConstants.getSubHighWater();
  }

  public static void setSubHighWater(int mark)
  {
    com.zalvavio.nirvana.base.nConstants.setSubHighWater(mark);
  }

  public static int getConnectionQueueHighWater()
  {
    return com.zalvavio.nirvana.base.nConstants.getConnectionQueueHighWater();
  }

  public static void setConnectionQueueHighWater(int mark)
  {
    com.zalvavio.nirvana.base.nConstants.setConnectionQueueHighWater(mark);
  }

  public static int getConnectionQueueLowWater()
  {
    return com.zalvavio.nirvana.base.nConstants.getConnectionQueueLowWater();
  }

  public static void setConnectionQueueLowWater(int mark)
  {
    com.zalvavio.nirvana.base.nConstants.setConnectionQueueLowWater(mark);
  }

  public static int getConnectionBlockWeighting()
  {
    return com.zalvavio.nirvana.base.nConstants.getConnectionBlockWeighting();
  }

  public static void setConnectionBlockWeighting(int weighting)
  {
    com.zalvavio.nirvana.base.nConstants.setConnectionBlockWeighting(weighting);
  }

  public static void setBlockLimit(int limit)
  {
    com.zalvavio.nirvana.base.nConstants.setBlockLimit(limit);
  }

  public static void setAccessWaitLimit(int limit)
  {
    com.zalvavio.nirvana.base.nConstants.setAccessWaitLimit(limit);
  }

  public static void setPushWaitLimit(int limit)
  {
    com.zalvavio.nirvana.base.nConstants.setPushWaitLimit(limit);
  }

  public static int getPushWaitLimit()
  {
    return com.zalvavio.nirvana.base.nConstants.getPushWaitLimit();
  }

  public static int getAccessWaitLimit()
  {
    return com.zalvavio.nirvana.base.nConstants.getAccessWaitLimit();
  }

  public static int getBlockLimit()
  {
    return com.zalvavio.nirvana.base.nConstants.getBlockLimit();
  }
  
  public static void setClientLogLevel(int level)
  {
    logger.setLogLevel(fLogLevel.valueFrom(level));
  }
  
  public static void enableDebug(boolean enabled)
  {
    logger.setLogLevel(fLogLevel.DEBUG);
  }
  
  public static boolean isDebugEnabled()
  {
    return logger.isDebugEnabled();
  }
  
  public static boolean attemptReconnectAfterAccessChange()
  {
    return (com.zalvavio.nirvana.base.nConstants.doReconnectAfterACLRevoked());
  }
  
  public static void setReconnectAfterAccessChange(boolean reconnect)
  {
    com.zalvavio.nirvana.base.nConstants.setReconnectAfterACLRevoked(reconnect);
  }
  
  public static boolean attemptReconnectImmediately()
  {
    return (com.zalvavio.nirvana.base.nConstants.getReconnectImmediately());
  }
  
  public static void setReconnectImmediately(boolean reconnect)
  {
    com.zalvavio.nirvana.base.nConstants.setReconnectImmediately(reconnect);
  }
  
  public static long getReconnectInterval()
  {
    return (com.zalvavio.nirvana.base.nConstants.getReconnectInterval());
  }
  
  public static void setReconnectInterval(long interval)
  {
    com.zalvavio.nirvana.base.nConstants.setReconnectInterval(interval);
  }
  
  /**
   * A negative event id, kept apart from the -1 used by NON_EXISTING_EVENT_ID and START_EVENT_ID.
   */
  public static final long CHAN_DELETED_EVENT_ID = -2;
  
  static final long NON_EXISTING_EVENT_ID = -1;  
  static final long START_EVENT_ID = -1;
  
  /**
   * Assigns the base class's public static field directly instead of going through a setter.
   */
  public static void setDefaultStoreCapacity(int capacity)
  {
    com.zalvavio.nirvana.base.nConstants.DEFAULT_STORE_CAPACITY = capacity;
  }
  public static void setDefaultStoreTTL(int ttl)
  {
    com.zalvavio.nirvana.base.nConstants.DEFAULT_STORE_TTL = ttl;
  }
  
  public static void setPermittedKeepAlivesMissed(int missed)
  {
    com.zalvavio.nirvana.base.nConstants.setPermittedKeepAlivesMissed(missed);
  }
  
  public static void setProxyAuthenticatorHelper(nProxyAuthenticatorHelper helper)
  {
    fAuthFactory.setUserAuthenticationCallback(helper);
  }
  
  /**
   * The stored callback is cast back to nProxyAuthenticatorHelper, so a callback of another type
   * set directly on fAuthFactory makes this throw ClassCastException.
   */
  public static nProxyAuthenticatorHelper getProxyAuthenticatorHelper()
  {
    return (nProxyAuthenticatorHelper)fAuthFactory.getUserAuthenticationCallback();
  }
  
  
  public static void setCertificateAlias(String sCertificateAlias)
  {
	  fConnectionSettings.sCertificateAlias = sCertificateAlias;
  }
  
  public static void resetCertificateAlias()
  {
	  fConnectionSettings.sCertificateAlias = "";    
  }
  
  @Deprecated
  public static void setDataGroupQueueSize(int size)
  {
    //Do nothing
  }
  
  /**
   * Fixed at -1; no value passed to setDataGroupQueueSize is kept.
   */
  @Deprecated
  public static int getDataGroupQueueSize()
  {
    return -1;
  }
  
  
  /**
   * Writes a static default in fDefaultSocketHelper that the matching getter reads back unchanged;
   * no range check is made here.
   */
  public static void setSocketReceiveBufferSize(int defaultReceiveBufferSize)
  {
    fDefaultSocketHelper.defaultReceiveBufferSize = defaultReceiveBufferSize;
  }
  
  public static void setSocketSendBufferSize(int defaultSendBufferSize)
  {
    fDefaultSocketHelper.defaultSendBufferSize = defaultSendBufferSize;
  }
  
  public static int getSocketReceiveBufferSize()
  {
    return fDefaultSocketHelper.defaultReceiveBufferSize;
  }
  
  public static int getSocketSendBufferSize()
  {
    return fDefaultSocketHelper.defaultSendBufferSize;
  }
  
  @Deprecated
  public static void setEnabledPriorityQueues(boolean enabled)
  {
    //Do nothing
  }
  
  @Deprecated
  public static boolean getEnabledPriorityQueues()
  {
    return false;
  }
  
  public static void setPriorityQueueCount(int sPriorityQueueNumber)
  {
    // Inclusive range 1 to 10. For example, 0 or 11 throws before the factory field is touched, so
    // the previous count stays in place.
    if (sPriorityQueueNumber < 1 || sPriorityQueueNumber > 10)
    {
      throw new IllegalArgumentException ();
    }
    fPriorityQueueFactory.sPriorityQueueNumber = sPriorityQueueNumber;
  }
  
  
  public static int getPriorityQueueCount()
  {
    return getEnabledPriorityQueues()?fPriorityQueueFactory.sPriorityQueueNumber:0;
  }
  
  /**
   * Stored on fThread as a static, so it is shared by every caller in the process.
   */
  public static void setThreadReuseQueueSize(int sMyReuseSize)
  {
	  fThread.sMyReuseSize = sMyReuseSize;
  }
  
  public static int getThreadReuseQueueSize()
  {
	  return fThread.sMyReuseSize;
  }
  
  /**
   * Starts at -1 until setMaxUnackedEvents is called; this class only stores and returns it.
   */
  private static int maxUnackedEvents = -1;

  
  public static void setMaxUnackedEvents(int maxUnackedEvents)
  {
	  nConstants.maxUnackedEvents = maxUnackedEvents;
  }
  
  public static int getMaxUnackedEvents()
  {
	  return nConstants.maxUnackedEvents;
  }
  
  /**
   * Goes through the fMemoryManager singleton, so the flag is process-wide.
   */
  public static void setEnableAutoGC(boolean enable)
  {
	  fMemoryManager.getInstance().setEnableGC(enable);
  }
  
  public static boolean getEnableAutoGC()
  {
	  return fMemoryManager.getInstance().isEnableGC();
  }
  
  /**
   * Passes straight to fEventRuleConstants, and getSupportExtendedFiltering reads back its
   * canSupportExtended result.
   */
  public static void setSupportExtendedFiltering(boolean support)
  {
	  fEventRuleConstants.setSupportExtended(support);
  }

  public static boolean getSupportExtendedFiltering()
  {
    return(fEventRuleConstants.canSupportExtended());
  }
  
/**
 * Constant answers kept for old callers; the stripJMSMessageIdPrefix stub likewise always returns
 * false.
 */
@Deprecated
public static boolean allowStoreCaching()
{
	return true;
}
  
@Deprecated
public static boolean stripJMSMessageIdPrefix() 
{
	return false;
}
 



}
