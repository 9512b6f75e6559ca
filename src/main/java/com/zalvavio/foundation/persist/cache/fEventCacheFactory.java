/*
 * Maps a cache type to a new event cache: FIXED_WEAK_REFERENCE yields a weak-reference cache sized
 * by CACHE_SIZE, while NULL or any other constant yields an fNullCache.
 */
package com.zalvavio.foundation.persist.cache;

import com.zalvavio.foundation.persist.fPersistentConstants;

public class fEventCacheFactory {
    public enum CACHE_TYPE {
        NULL,
        FIXED_WEAK_REFERENCE,

    }


    private fEventCacheFactory() {
    }

    public static fEventCache create(CACHE_TYPE cacheType){

        switch (cacheType) {
            case FIXED_WEAK_REFERENCE:
                return new fFixedSizeWeakEventCache(fPersistentConstants.CACHE_SIZE);
            case NULL:
            default:
                return new fNullCache();
        }
    }
}
