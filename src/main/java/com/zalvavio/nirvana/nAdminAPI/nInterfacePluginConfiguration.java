/*
 * Wraps a plugin details object so callers can read each plugin's name, description and
 * configuration keys, where getDescription(String) returns the configuration value stored under
 * that key, cast to String.
 */
package com.zalvavio.nirvana.nAdminAPI;

import com.zalvavio.nirvana.nAdmin.nPluginDetails;

import java.util.Enumeration;

public class nInterfacePluginConfiguration 
{
        private nPluginDetails myDetails;

        public String getName() 
        {
                        return myDetails.getName();
        }

        public String getDescription() {
                        return myDetails.getDescription();
        }

        public Enumeration getKeys() {
                        return myDetails.getConfig().keys();
        }

        public String getDescription(String name) 
        {
                        return (String) myDetails.getConfig().get(name);
        }

        protected nInterfacePluginConfiguration(nPluginDetails detail) {
                        myDetails = detail;
        }
}
