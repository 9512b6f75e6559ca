/*
 * Callback that receives progress as a percentage and remaining item count.
 */
package com.zalvavio.nirvana.nAdminAPI;

public interface nCommandStatus {
    // Callback interface
    public boolean status(int percentComplete, long itemsLeft);
}
