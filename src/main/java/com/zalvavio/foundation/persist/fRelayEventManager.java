/*
 * An event manager for a relay that keeps nothing. Puts are accepted and discarded, lookups find
 * nothing, and maintenance, sync and purge calls do nothing. Only the relay name given at
 * construction is kept, and getName returns it.
 */
package com.zalvavio.foundation.persist;

import com.zalvavio.foundation.base.fException;
import com.zalvavio.foundation.filters.fFilter;
import com.zalvavio.foundation.io.fBaseEvent;

import java.io.IOException;

public class fRelayEventManager extends fEventManager
{
  private String myName;

  public fRelayEventManager(String p_relayName)
  {
    super(0, null, false);
    this.myName = p_relayName;
  }

  protected int releaseStoreSpace(boolean force)
  {
    return 0;
  }

  /**
   * Reports success without storing the event.
   */
  public boolean putEvent(fBaseEvent p_event) {
    return true;
  }

  public int purgeEvents(long nid) {
    return 0;
  }

  public int purgeEvents(long from, long to) {
    return 0;
  }

  public int purgeEvents(long from, long to, fFilter filter) {
    return 0;
  }

  /**
   * Always null, since nothing is ever kept.
   */
  public fBaseEvent getEvent(long eid) {
    return null;
  }

  public int getEvents(long from, Object[] data) {
    return 0;
  }

  public long getEventTimeStored(long key) throws fException {
    return 0L;
  }

  public boolean containsEvent(long nid)
  {
    return false;
  }

  public void updateEventId() throws IOException {
  }

  public long usedSpace() {
    return 0L;
  }

  public void performSync() throws IOException {
  }

  public long getPreviousKey(long eid) {
    return 0L;
  }

  public void performMaintenance(fMaintenanceListener p_listener)
  {
  }

  public void performMaintenance() {
  }

  public void performMaintenance(String filename) {
  }

  public void performMaintenance(String filename, fMaintenanceListener p_listener, fEventModifier p_Modifier)
  {
  }

  public void performMaintenance(fEventModifier p_Modifier) {
  }

  public long getPercentFree() {
    return 0L;
  }

  public long size() {
    return 0L;
  }

  public long checkCapacity(long nid) {
    return 0L;
  }

  public synchronized long maintainCache(long watermark)
  {
    return 0L;
  }

  public long checkTTL(long p_checkAgainst) {
    return 0L;
  }

  public long getUsage() {
    return 0L;
  }

  public String getName() {
    return this.myName;
  }

  public float getCacheHitRatio() {
    return 0.0F;
  }

  protected long eventHolderSizeEstimate() {
    return 0L;
  }

  /**
   * Reports neither memory nor disk support, consistent with having no storage.
   */
  public boolean supportMemory() {
    return false;
  }

  public boolean supportDisk() {
    return false;
  }
}
