package com.zalvavio.nirvana.nAdminAPI;

/**
 * ClusteredTransientStoreException can be thrown wherever a Clustered transient activity
 * generates a problem within the realm.
 */
public class nClusteredTransientStoreException extends nBaseAdminException {
    /**
     * Carries the reason text straight through to the base admin exception.
     */
    public nClusteredTransientStoreException(String reason) {
        super(reason);
    }
}
