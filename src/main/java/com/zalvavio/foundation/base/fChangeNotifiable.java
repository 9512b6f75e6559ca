package com.zalvavio.foundation.base;

/**
 * Told when the content it watches (for example a store) has changed.
 */
public interface fChangeNotifiable {

	/** Called after the watched content changed. */
	void hasChanged();
}
