package com.zalvavio.foundation.utils;

import java.io.File;
import java.util.Locale;

/**
 * Facts about the environment the process runs in: user, directories, core settings and the
 * per-area debug switches.
 */
public final class fEnvironment {

	/**
	 * Volatile so that a flag set on one thread is seen by the threads that read it.
	 */
	private static volatile boolean sDeveloperBuild = false;

	private fEnvironment() {
	}

	/** Marks the running code as a developer (unstamped) build. */
	public static void setIsDeveloperBuild(boolean developerBuild) {
		sDeveloperBuild = developerBuild;
	}

	/**
	 * Returns true when debug output is switched on for the named area: the DEBUG property is a
	 * comma separated list of area names (case ignored), ALL switches on every area. A developer
	 * build also reads the DEBUG environment variable.
	 */
	public static boolean isDebugEnabled(String area) {
		// Read on every call, so a changed property takes effect at once.
		String list = fSystemConfiguration.getProperty("DEBUG");
		// The environment variable is used only when the property is absent. A set property, even
		// an empty one, wins.
		if (list == null && sDeveloperBuild) {
			list = System.getenv("DEBUG");
		}
		// A null area is never enabled, even when the list holds ALL.
		if (list == null || area == null) {
			return false;
		}
		for (String item : list.split(",")) {
			// Locale.ROOT keeps case folding independent of the default locale; in Turkish, "I"
			// would otherwise not fold to "i".
			String name = item.trim().toLowerCase(Locale.ROOT);
			if (name.equals("all") || name.equals(area.toLowerCase(Locale.ROOT))) {
				return true;
			}
		}
		return false;
	}

	/** Returns the name of the user running the process. */
	public static String getUsername() {
		String user = fSystemConfiguration.getProperty("user.name");
		return user == null ? "unknown" : user;
	}

	/** Returns the CORE_COUNT environment variable (used when the property is not set), or null. */
	public static String getCoreCount() {
		return System.getenv("CORE_COUNT");
	}

	/** Returns the CORE_SPIN environment variable (used when the property is not set), or null. */
	public static String getCoreSpin() {
		return System.getenv("CORE_SPIN");
	}

	/** Returns the data directory (DATADIR, default the working directory). */
	public static String getDataDir() {
		return fSystemConfiguration.getDataDir();
	}

	/** Returns the base directory (BASEDIR, default the data directory). */
	public static String getBaseDir() {
		String dir = fSystemConfiguration.getProperty("BASEDIR");
		return dir == null ? getDataDir() : dir;
	}

	/** Returns the default location of the security file: DATADIR/data/security.conf. */
	public static String getSecurityFileLocation() {
		// For example, a data directory of /opt/app on Unix gives /opt/app/data/security.conf.
		return getDataDir() + File.separator + "data" + File.separator + "security.conf";
	}
}
