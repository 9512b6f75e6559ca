package com.zalvavio.foundation.base;

/**
 * Interface to monitor an object
 *
 */
public interface fMonitorable {

    /**
     * @return the state of this object
     */
    public fMonitorState state();

    /**
     * Fix this object
     *
     * @throws Exception exception
     */
    public void rectify() throws Exception;
}
