/*
 * Works out process-wide memory flags once, when the class loads: whether file mapping can be used
 * on this platform, whether off-heap page swapping is on, and two debug switches. The static
 * helpers send messages to the shared logger, and debugMsg writes only when sDebug is set.
 */
package com.zalvavio.foundation.system.memory;

import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.utils.fEnvironment;
import com.zalvavio.foundation.utils.fSystemConfiguration;

public class Constants {
	public static final boolean sMappingSupported;
    public static final boolean sEnableSwapping;

	public static final boolean sDebug;
	public static final boolean sValidate;


	static {
		int version = 0;
		boolean sun_sparc = false;
		boolean sun = false;
        boolean hp_ux = false;

		try {
            // If any property lookup or parse throws, the catch keeps whatever flags were already
            // set and leaves version at 0.
            String OS = fSystemConfiguration.getProperty("os.name").toLowerCase();

			hp_ux = OS.contains("hp-ux");
            sun = OS.startsWith("sunos");
			sun_sparc = (fSystemConfiguration.getProperty("os.arch").startsWith("sparc"));

			String[] versions = fSystemConfiguration.getProperty("java.version").split("\\.");
			// Takes the second dot-separated part, so "1.8.0_x" gives 8 while "17.0.2" gives 0.
			version = Integer.parseInt(versions[1]);

		} catch (Exception x) {
		}

		// Mapping is always off on hp-ux. Otherwise it is off only when all three hold, for
		// example sunos on sparc with version 8.
		sMappingSupported = ((version != 8) || !sun_sparc || !sun) && !hp_ux;

        String paging = fSystemConfiguration.getProperty("OffHeapPaging", "true");
		boolean enablePageing = true;
		if (paging != null) {
			// Only a value equal to "true", ignoring case, turns swapping on, and an unset
			// property defaults to on.
			enablePageing = Boolean.parseBoolean(paging);
			if (enablePageing) {
				fConstants.logger.log("Enabling Off Heap memory page swapping");
			} else {
				fConstants.logger.log("Disabling Off Heap memory page swapping");
			}
		}
		sEnableSwapping = enablePageing;

		sDebug = fEnvironment.isDebugEnabled("MappedMemory");
		sValidate = fEnvironment.isDebugEnabled("MemoryValidate");
	}

	public static void debugMsg(String debug) {
		if (sDebug) { System.err.println("[**** (DEBUG MODE) ****] MappedMemory> " + debug); }
		if (sDebug) { fConstants.logger.info(debug); }
	}

	public static void debugMsg(Throwable t) {
		if (sDebug) { fConstants.logger.log(t); }
	}
	
	public static void log(String debug) {
		fConstants.logger.info("PagedManager> " + debug);
	}

	public static void log(Throwable t) {
		fConstants.logger.log(t);
	}

	

}
