package com.zalvavio.nirvana.nAdminAPI;

import com.zalvavio.nirvana.nAdmin.nBaseClusterConversionStatus;

/**
 * Interface to provide status info when a cluster is converting.
 */
public interface nClusterConversionStatus extends nBaseClusterConversionStatus
{

    /**
     * Redeclared only to keep the signature on this public interface; current and total report
     * progress toward completion.
     */
    @Override
    public void status(String aId, long current, long total, int aClusterPort);
}
