package com.zalvavio.foundation.persist;

/**
 * Handed to a store's performMaintenance by the owner that wants to follow the maintenance run.
 */
public interface fMaintenanceListener
{
}
