package com.zalvavio.foundation.utils;

import com.zalvavio.foundation.collections.fOrderedProperties;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * This class is used to centralise configurable settings for the entire universal messaging system.
 *
 * Settings are looked up in the system properties first, then in the configure.props properties file.
 */
public class fSystemConfiguration {
    /**
     * Fixed once during class initialisation; later changes to the security manager are not seen.
     */
    private static final boolean isApplet; // Should never need to change, so immutable
    private static String myDataDir; // Defaults to current working directory
    private static fOrderedProperties myConfigProps; // Legacy config props read from configure.props properties file

    static {
        boolean applet = false;
        SecurityManager sm = System.getSecurityManager();
        if (sm != null) {
            // Without property access (e.g. in an applet) System.getProperty() would throw
            try {
                sm.checkPropertiesAccess();
            } catch (SecurityException ignore) {
                applet = true;
            }
        }
        isApplet = applet;
        // Created before the DATADIR and UM_CONFIGURATION_FILE lookups below. It is still empty
        // then, so those two names can only come from system properties.
        myConfigProps = new fOrderedProperties();
        myDataDir = getProperty("DATADIR");
        if (myDataDir == null) {
            myDataDir = ".";
        } else {
            myDataDir = myDataDir.replace('/', File.separatorChar);
            myDataDir = myDataDir.replace('\\', File.separatorChar);
        }
        // UM_CONFIGURATION_FILE overrides the default path, which is DATADIR/data/configure.props.
        File _configPropsFile = new File(getProperty("UM_CONFIGURATION_FILE", myDataDir
                + File.separatorChar
                + "data"
                + File.separatorChar
                + "configure.props"));
        if (_configPropsFile.exists()) {
            BufferedInputStream bis = null;
            try {
                bis = new BufferedInputStream(new FileInputStream(_configPropsFile));
                // Any failure here is swallowed so that class initialisation never fails because
                // of this optional file.
                myConfigProps.load(bis);
            } catch (Exception ignore) {
                // Consume catastrophic errors
            } finally {
                if (bis != null) {
                    try {
                        bis.close();
                    } catch (IOException e) {
                        // Ignore IOException here
                    }
                }
            }
        }
    }
    /**
     * This method should always be used to access system properties. It looks the property up in
     * {@link System#getProperty(String)} and then in the configuration properties file.
     *
     * @param propertyName The name of the property we are interested in
     * @return The value, if set or defined. Returns null, if not defined by any of the aforementioned means
     */
    public static String getProperty(String propertyName) {
        return getProperty(propertyName, null);
    }

    /**
     * System properties take precedence over configure.props. In applet mode neither source is
     * read.
     */
    public static String getProperty(String propertyName, String defaultValue) {
        if (isApplet) {
            // We cannot use System.getProperty() in an applet, so return the default value
            return defaultValue;
        }
        String value = System.getProperty(propertyName);
        if (value == null) {
            // Check to see if the property exists in the local properties file as a last resort ...
            try {
                value = myConfigProps.getProperty(propertyName, defaultValue);
            } catch (Exception ignore) {
                value = defaultValue;
            }
        }
        return value;
    }

    public static boolean isAnApplet() {
        return isApplet;
    }

    static String getDataDir() {
        return myDataDir;
    }

    /**
     * Takes the value as given: separators are not normalised and configure.props is not read
     * again.
     */
    static void setDataDir(String dataDir) {
        myDataDir = dataDir;
    }
}
