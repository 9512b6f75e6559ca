package com.zalvavio.foundation.drivers.configuration;

import com.zalvavio.foundation.base.fExternalable;
import com.zalvavio.foundation.collections.Hashtable;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;

import java.io.IOException;
import java.util.Enumeration;

/**
 * Helper class to keep track of plugin configurations in the realm
 * 
 * 
 */
public class fPluginConfig implements fExternalable {
	/**
	 * A plugin entry holds its name, its mount point and string key/value settings.
	 */
	private String myName;
	private String myMount;
	private Hashtable<String, String> myConfig;
	
	/**
	 * The map is created here so that readExternal can fill it; the other constructor stores the
	 * caller's map as given, without copying it.
	 */
	public fPluginConfig() {
		myConfig = new Hashtable<String, String>();
	}
	
	/**
	 * Construct the configuration 
	 * @param name name of the plugin to bind
	 * @param mount the mount point to bind it on
	 * @param config any configuration required to make the plugin run
	 */
	public fPluginConfig(String name, String mount, Hashtable<String,String> config) {
		myName = name;
		myMount = mount;
		myConfig = config;
	}
	
	/**
	 * Get the name of the plugin to load
	 * @return the name 
	 */
	public String getName() {
		return myName;
	}
	
	/**
	 * Get the configuration for this object
	 * @return the config 
	 */
	public Hashtable getConfig() {
		return myConfig;
	} 
	
	/**
	 * Get the mount point that this plugin is attached to
	 * @return the mount point
	 */
	public String getMount() {
		return myMount;
	}

	/**
	 * The format is name, mount, entry count, then key and value pairs. A null map would fail here
	 * when size() is called.
	 */
	@Override
	public void writeExternal(fEventOutputStream out) throws IOException {
		out.writeString(myName);
		out.writeString(myMount);
		out.writeInt(myConfig.size());
		Enumeration keys = myConfig.keys();
		while (keys.hasMoreElements()) {
			String key = (String)keys.nextElement();
			String value = myConfig.get(key);
			out.writeString(key);
			out.writeString(value);
		}
	}
	
	/**
	 * Entries are added to the existing map without clearing it first, so reading into a populated
	 * instance merges the old and new keys.
	 */
	@Override
	public void readExternal(fEventInputStream in) throws IOException {
		myName = in.readString();
		myMount = in.readString();
		int i = in.readInt();
		for (int j = 0; j < i; j++) {
			String key = in.readString();
			String value = in.readString();
			myConfig.put(key,  value);
		}
	}
}
