/*
 * Single-method contract returning an engine state as an int.
 */
package com.zalvavio.nirvana.nAdmin;

public interface nClusterEngineStateMonitor {

	public int getState();

}
