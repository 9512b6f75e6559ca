/*
 * Pairs a driver configuration with its runtime status code, error text and the live driver
 * object. Ordering and matching delegate to the configuration and accept either a String or
 * another nDriverStatus. Only the configuration, status and error message are serialised;
 * readExternal does not restore the live driver, and getCurrentConnections depends on that driver.
 */
package com.zalvavio.nirvana.nAdmin;

import com.zalvavio.foundation.base.fExternalable;
import com.zalvavio.foundation.collections.SortedObject;
import com.zalvavio.foundation.drivers.configuration.fDriverConfig;
import com.zalvavio.foundation.drivers.configuration.fStreamHelper;
import com.zalvavio.foundation.drivers.fServerDriver;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;

import java.io.IOException;

/**
 * The class encapsulates the fDriverConfig and its run time status.
 */
public class nDriverStatus implements fExternalable, SortedObject {

	private fDriverConfig myConfig;
	private int myStatus;
	private String myErrMsg;
	private fServerDriver myActualDriver;

	/**
	 * These are the values stored in myStatus; the config constructor starts at s_stopped.
	 */
	public static final int s_stopped = 0;
	public static final int s_started = 1;
	public static final int s_paused = 2;
	public static final int s_error = 3;

	public nDriverStatus() {
		super();
	}

	public nDriverStatus(fDriverConfig config) {
		myConfig = config;
		myStatus = s_stopped;
		// The error text stays empty until setErrorMessage records one.
		myErrMsg = "";
	}

	public fServerDriver getServerDriver() {
		return myActualDriver;
	}

	public void setServerDriver(fServerDriver actualDriver) {
		myActualDriver = actualDriver;
	}

	public int getStatus() {
		return myStatus;
	}

	public void setStatus(int status) {
		myStatus = status;
	}

	public fDriverConfig getConfig() {
		return myConfig;
	}

	public int getCurrentConnections() {
		// Reads from the live driver, so setServerDriver must be called first.
		return myActualDriver.getCurrentConnections();
	}

	public String getErrorMessage() {
		return myErrMsg;
	}

	public void setErrorMessage(String errMsg) {
		myErrMsg = errMsg;
	}

	@Override
	public boolean lessThan(long id) {
		// Numeric ids never order or match; comparison is by configuration.
		return false;
	}

	@Override
	public boolean equals(long id) {
		return false;
	}

	public boolean lessThan(Object compareValue) {
		if (compareValue instanceof String)
			return myConfig.lessThan(compareValue);
		if (compareValue instanceof nDriverStatus) {
			return myConfig.lessThan(((nDriverStatus) compareValue).getConfig());
		}
		return false;
	}

	public boolean isMatch(Object compareValue) {
		// A String is compared by passing it to the configuration's equals, and a null
		// configuration never matches.
		if (compareValue instanceof String)
			return ((myConfig != null) && (myConfig.equals(compareValue)));
		if (compareValue instanceof nDriverStatus) {
			return ((myConfig != null) && (myConfig.equals(((nDriverStatus) compareValue).getConfig())));
		}
		return false;
	}

	@Deprecated
	@Override
	public boolean equals(Object compareValue) {
		return isMatch(compareValue);
	}

	@Override
	public int hashCode() {
		// Hashes the configuration, in line with equals delegating to it.
		return myConfig == null ? 0 : myConfig.hashCode();
	}

	public void writeExternal(fEventOutputStream dos) throws IOException {
		// Field order here must match readExternal: configuration, status, then error text.
		fStreamHelper.write(myConfig, dos);
		dos.writeInt(myStatus);
		dos.writeString(myErrMsg);
	}

	public void readExternal(fEventInputStream dis) throws IOException {
		myConfig = fStreamHelper.read(dis);
		myStatus = dis.readInt();
		myErrMsg = dis.readString();
	}

	@Override
	public String toString() {
		return myConfig.getName() + " bound to " + myConfig.getAdapter() + ":" + myConfig.getPort() + " Allow InterRealm:" + myConfig.isAllowInterRealm()+ " Allow Client Connection: " + myConfig.isAllowClientConnections() + "\n";
	}
}
