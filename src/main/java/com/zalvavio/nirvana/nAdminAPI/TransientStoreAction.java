/*
 * Enumerates three choices, FAIL, MIGRATE and LOCAL, with no data.
 */
package com.zalvavio.nirvana.nAdminAPI;

public enum TransientStoreAction {


    FAIL,

    MIGRATE,

    LOCAL;

}
