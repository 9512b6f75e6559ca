/*
 * Holds process-wide persistence settings in static fields. Some are read from system
 * configuration at class load, and most can be changed through static setters. fMultiFileStore
 * reads getBufferSize when constructed, so changing that value affects only stores built later.
 */
package com.zalvavio.foundation.persist;

import com.zalvavio.foundation.utils.fEnvironment;
import com.zalvavio.foundation.utils.fSystemConfiguration;

public class fPersistentConstants
{
  public static final boolean sDebug = fEnvironment.isDebugEnabled("EventManager");

  protected static final int sMixed = 0;
  protected static final int sPeristent = 1;

  protected static final int sMyEventHeaderSize = 12;

  protected static final int sEventHeaderSize = 16;

  /**
   * Indexed by sMixed (0) and sPeristent (1).
   */
  protected static final String[] sMyNames = { "Mixed", "Persistent" };

  /**
   * Falls back to the maintenance threshold; a non-numeric property makes parseInt throw during
   * class initialization.
   */
  protected static int sMaxFileSize = Integer.parseInt(fSystemConfiguration.getProperty("MaxFileSize", getMaintenanceThresholdFileSize()+""));

  protected static int sMaxMemSize = Integer.parseInt(fSystemConfiguration.getProperty("MaxMemSize", getMaintenanceMemoryThreshold()+""));
  /**
   * Defaults to 10000 when the property is unset.
   */
  public static final int CACHE_SIZE = Integer.parseInt(fSystemConfiguration.getProperty("CACHE_SIZE", "10000"));
  protected static int sMyPageSize = 5000;
  private static boolean sAllowCaching = false;

  private static boolean sEnableBufferedReads = true;

  private static long sMaxSyncTime = 1000L;

  private static int sDefaultBatchSize = 50;

  private static int sMaxTimeBetweenSync = 20;

  private static int sBufferSize = 32768;

  private static int sFactoryBufferSize = 1048576;

  private static int sMaxCacheableSize = 1048576;
  public static final String PERSISTED_STORE_FILE_EXTENSION = ".mem";

  /**
   * Takes effect from the next read, with no validation.
   */
  public static void setMaxFileSize(int maxFileSize)
  {
    sMaxFileSize = maxFileSize;
  }

  public static int getMaxMemSize()
  {
    return sMaxMemSize;
  }

  public static void setMaxMemSize(int maxMemSize) {
    sMaxMemSize = maxMemSize;
  }

  public static int getMaxCacheableSize() {
    return sMaxCacheableSize;
  }

  public static void setMaxCacheableSize(int p_maxCacheableSize) {
    sMaxCacheableSize = p_maxCacheableSize;
  }

  public static int getPageSize() {
    return sMyPageSize;
  }

  public static void setPageSize(int pageSize) {
    sMyPageSize = pageSize;
  }

  public static boolean getAllowCaching() {
    return sAllowCaching;
  }

  public static void setAllowCaching(boolean p_allowCaching) {
    sAllowCaching = p_allowCaching;
  }

  public static int getFactoryBufferSize()
  {
    return sFactoryBufferSize;
  }

  public static void setFactoryBufferSize(int size) {
    sFactoryBufferSize = size;
  }

  public static int getBufferSize()
  {
    return sBufferSize;
  }

  public static void setBufferSize(int bufferSize) {
    sBufferSize = bufferSize;
  }

  public static int getDefaultBatchSize()
  {
    return sDefaultBatchSize;
  }

  public static void setDefaultBatchSize(int defaultBatchSize) {
    sDefaultBatchSize = defaultBatchSize;
  }

  public static int getMaxTimeBetweenSync()
  {
    return sMaxTimeBetweenSync;
  }

  public static void setMaxTimeBetweenSync(int maxTimeBetweenSync) {
    sMaxTimeBetweenSync = maxTimeBetweenSync;
  }

  public static int getMaintenanceThresholdFileSize() {
    return 104857600;
  }
  public static int getMaintenanceMemoryThreshold() {
    return 104857600;
  }
  public static long getMaxSyncTime() {
    return sMaxSyncTime;
  }
  public static void setMaxSyncTime(long maxSyncTime) {
    sMaxSyncTime = maxSyncTime;
  }
}
