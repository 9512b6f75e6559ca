package com.zalvavio.foundation.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Chooses the connections whose protocol exchanges are logged. The HTTPDebugConnections
 * property is a comma separated list of connection id fragments; "*" selects every connection.
 */
public final class fDebugConfigManager {

	/**
	 * The property is read once, when the class loads. Later changes to it are not seen.
	 */
	private static final fDebugConfigManager sInstance = new fDebugConfigManager();

	private final List<String> myEntries = new ArrayList<String>();

	private fDebugConfigManager() {
		String list = fSystemConfiguration.getProperty("HTTPDebugConnections");
		if (list != null) {
			for (String item : list.split(",")) {
				// Blank items, as from ",," or a trailing comma, are skipped.
				if (!item.trim().isEmpty()) {
					myEntries.add(item.trim());
				}
			}
		}
	}

	/** Returns the process-wide manager. */
	public static fDebugConfigManager getInstance() {
		return sInstance;
	}

	/** Returns the entry that selects the connection id for debug, or null when none does. */
	public String getConfig(String connectionId) {
		for (String entry : myEntries) {
			// Entries are tried in list order and the first match is returned. "*" matches even a
			// null id.
			if (entry.equals("*") || (connectionId != null && connectionId.contains(entry))) {
				return entry;
			}
		}
		return null;
	}
}
