/*
 * Names of system properties; each constant's value is the property key itself.
 */
package com.zalvavio.nirvana.base;

public class EnvironmentProperties {

    public static final String DEFAULT_EVENTS_PER_SPINDLE_PROP = "com.softwareag.um.client.store.EventPerSpindle";
    public static final String JNDI_CF_URL_OVERRIDE_PROP = "com.softwareag.um.jndi.cf.url.override";
}
