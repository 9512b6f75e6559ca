/*
 * Contract for objects that remove themselves given one boolean flag, failing with a removal or
 * node exception.
 */
package com.zalvavio.nirvana.nAdminAPI;

public interface nRemovable
{
    void remove(boolean p0) throws nUnsupportedRemoveException, nNodeException;
}
