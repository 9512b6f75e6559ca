package com.zalvavio.foundation.drivers.configuration;

/**
 * RDMA Configuration
 * 
 * 
 */
public class fRDMAConfig extends fBaseDriverConfig {

	/**
	 * Construct a new configuration with default values
	 */
	public fRDMAConfig() {
		super();
	}

	/**
	 * Create a new config with the specified values
	 * @param name the name of the driver instance
	 * @param protocol the protocol (derived from a single driver)
	 * @param bindingAdapter the adapter to bind to 
	 * @param port the port it should listen on
	 */
	public fRDMAConfig(String name, String protocol, String bindingAdapter,
			int port) {
		// Defaults autoStart to true.
		this(name, protocol, bindingAdapter, port, true);
	}

	/**
	 * Create a new config with the specified values
	 * @param name the name of the driver instance
	 * @param protocol the protocol (derived from a single driver)
	 * @param bindingAdapter the adapter to bind to 
	 * @param port the port it should listen on
	 * @param autoStart should it automatically start this driver 
	 */
	public fRDMAConfig(String name, String protocol, String bindingAdapter,
			int port, boolean autoStart) {
		// All state is held by fBaseDriverConfig; this class adds no fields of its own.
		super(name, protocol, bindingAdapter, port, autoStart);
	}
}
