package com.zalvavio.foundation.base;

import com.zalvavio.foundation.security.LicenseManager;
import com.zalvavio.foundation.utils.fSystemConfiguration;

/**
 * Generic methods used throughout the jNSpace
 */
public class fRuntime
{
	public static final String sCopywrite              = "  Copyright (c) Sample Vendor Corp. All rights reserved";
	/**
	 * Read once when the class loads; later changes to the property have no effect.
	 */
	public static final boolean sThrowErrorOnReadOnly  = Boolean.parseBoolean(fSystemConfiguration.getProperty("ThrowErrorOnReadOnly", "false"));
    public static String sCoName = "Sample Vendor";

    protected static boolean isServer = false;
    
	public static void setIsServer( boolean server) {
		fRuntime.isServer = server; 
	}

	public static boolean isServer(){
		return isServer;
	}
	
	private static LicenseManager myLicenceManager;

    /**
     * A License manager for this product set; exits the process if one is already installed
     * @param lm 
     */
    public static void setLicenseManager( LicenseManager lm )  {
        // A second install ends the whole process with status 1, even if the same manager is
        // passed again.
        if(myLicenceManager != null){
            System.err.println("Attempting to reset the license manager");
            System.exit(1);
        }
        myLicenceManager = lm;
    }

    /**
     * Gets the installed licence manager
     * @return LicenseManager the licence manager
     */
    public static LicenseManager getLicenseManager()  {
        // Null until setLicenseManager has been called.
        return myLicenceManager;
    }
}
