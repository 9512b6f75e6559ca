package com.zalvavio.foundation.configuration;

/**
 * Bound to a configuration group and told whenever the group's values change.
 */
public interface fConfigurationListener {

	/** Returns the listener's name, used in error messages. */
	String getName();

	/** Applies the group's current values. */
	void configure(fConfigObject group);
}
