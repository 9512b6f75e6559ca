/*
 * Works out a version token that names the JVM-specific package used by the drivers, and loads the
 * fUnSafe implementation from that package. getVersion maps the running JVM to ibm or to a form
 * such as v1_8. validateVersion then confirms that an fURLHelper class exists in that package and
 * otherwise substitutes v1_7. The static block runs before any subclass such as fJDKHelper is
 * initialised, and getUnsafe returns null when no fUnSafeImpl loads.
 */
package com.zalvavio.foundation.drivers.jdk;

import com.zalvavio.foundation.utils.fSystemConfiguration;

/**
 * Base class for JVM specific functionality
 * 
 *
 */
public class fJDKHelperBase
{

    /** Vendor substring that identifies an IBM JVM */
    public final static String sIBMIdentifier = "ibm";
    
    /**
     * Matched as prefixes of java.version; a JVM whose version starts with none of them, such as
     * 11.0.2, gets a null version and then the default.
     */
    private static String[] sSupported = new String[] { "1.5", "1.6", "1.7", "1.8", "1.9", sIBMIdentifier };
    private static final String sDefaultVersion = "1.7";
    protected static fUnSafe myUnSafe;

    static
    {
        setup();
    }

    private static void setup()
    {
        // Failures are printed to standard output and leave myUnSafe null.
        String aVersion = getVersion();
        try
        {

            loadUnSafeSupport(aVersion);
        } catch (Exception e)
        {
            System.out.println("Failed to load the Unsafe utility due to: " + e.getMessage());
        }

    }

    public static String getVersion()
    {
        String version = fSystemConfiguration.getProperty("java.version");
        String vendor = fSystemConfiguration.getProperty("java.vm.vendor");
        if (vendor == null)
        {
            vendor = fSystemConfiguration.getProperty("java.vendor");
        }

        // An IBM vendor returns the ibm token before any version parsing, so the IBM helpers are
        // used regardless of the Java version.
        if (vendor.toLowerCase().contains(sIBMIdentifier))
        {
            return sIBMIdentifier; // IBM JDK
        }

        boolean found = false;
        for (int x = 0; x < sSupported.length; x++)
        {
            if (version.startsWith(sSupported[x]))
            {
                found = true;
            }
        }

        if (found)
        {
            // Keeps the major.minor part: 1.8.0_292 becomes 1.8, which below becomes v1_8.
            String subbedVersion = version.substring(0, 3);
            try
            {
                if ((int) (Float.parseFloat(subbedVersion) * 10.0) > 19)
                {
                    version = sDefaultVersion; // Fall back to the default version
                }
            } catch (Throwable e)
            {
            }
            if (version.startsWith("1.4.1"))
            {
                version = "v1_4_1";
            } else
            {
                if (version != null)
                {
                    version = version.substring(0, 3);
                    if (version.charAt(1) == '.')
                    {
                        version = "v" + version.charAt(0) + "_" + version.charAt(2);
                    }
                }
            }
        } else
        {
            version = null;
        }

        return (validateVersion(version));

    }

    public static float getVersionAsFloat()
    {
        float ret = 0;
        // For ibm, the real version is read again and the first matching prefix is returned, so
        // 1.8.0 gives 1.8. A token such as v1_7 becomes 1.7 after stripping v and replacing _ with
        // a dot. Anything unparseable, such as an IBM 11.0.2, yields 0.
        String version = fJDKHelper.getVersion();
        if (version.equals(sIBMIdentifier))
        {
            version = fSystemConfiguration.getProperty("java.version");
            for (int x = 0; x < sSupported.length; x++)
            {
                if (version.startsWith(sSupported[x]))
                {
                    return Float.parseFloat(sSupported[x]);
                }
            }
        }

        try
        {
            if (version.startsWith("v"))
            {
                version = version.substring(1);
            }
            if (version.contains("_"))
            {
                version = version.replace("_", ".");
            }
            ret = Float.parseFloat(version);
        } catch (NumberFormatException e)
        {
        }
        return ret;
    }

    /**
     * A null version, or one whose package has no fURLHelper class, becomes v1_7, derived from
     * sDefaultVersion; otherwise the version is returned unchanged.
     */
    private static String validateVersion(String version)
    {
        String newVersion = version;
        if (version == null)
        {
            String subbedVersion = sDefaultVersion.substring(0, 3);
            if (subbedVersion.charAt(1) == '.')
            {
                newVersion = "v" + subbedVersion.charAt(0) + "_" + subbedVersion.charAt(2);
            }
        } else
        {
            String myMapping = "com.zalvavio.foundation.drivers.jdk." + version + ".fURLHelper";
            try
            {
                Class.forName(myMapping);
            } catch (ClassNotFoundException e)
            {
                String subbedVersion = sDefaultVersion.substring(0, 3);
                if (subbedVersion.charAt(1) == '.')
                {
                    newVersion = "v" + subbedVersion.charAt(0) + "_" + subbedVersion.charAt(2);
                }
            }
        }
        return newVersion;
    }

    /**
     * Leaves myUnSafe null when the class does not implement fUnSafe; a missing class throws to
     * setup.
     */
    private static void loadUnSafeSupport(String aVersion) throws Exception
    {
        if (aVersion == null)
        {
            return;
        }
        String myMapping = "com.zalvavio.foundation.drivers.jdk." + aVersion + ".fUnSafeImpl";
        Class clazz = Class.forName(myMapping);

        if (clazz != null)
        {
            Object o = clazz.newInstance();
            if (o instanceof fUnSafe)
            {
                myUnSafe = (fUnSafe) o;
            }
        }
    }

    public static fUnSafe getUnsafe()
    {
        return myUnSafe;
    }

}
