package com.zalvavio.foundation.security;

import com.zalvavio.foundation.logger.fLogging;

import java.io.PrintStream;

/**
* LicenseManager provides utility methods
* for validating and showing license information
*/
public interface LicenseManager
{
	/**
	* Validate the specified licence
	* @return
	*        true if the licence is valid, otherwise false.
	* 
	* */
	public boolean validate();
	
	/**
	 * Reports whether the licence has passed its expiry.
	 */
	public boolean isExpired();
	
	public boolean isTrial();
	
	/**
	* Returns the companyId of the licence
	* @return companyId
	* */
	public String getCompanyId();

	
	/**
	 * True when a licence file was found at the searched location.
	 */
	public boolean hasLicenseFile();
	
	
	/**
	 * The handle methods apply the behaviour for each licence state: none, trial, expired or
	 * production.
	 */
	public void handleNoLicenseFile();
	
	public void handleTrialLicenseFile();

	public void handleExpiredLicenseFile();

	
	public void handleProductionLicenseFile();
	
	/**
	* Return a line delimited String that contains all information
	* pertinent to the current licence
	* */
	public String getLicenseInformation();
	
	/**
	 * Returns the number of unlicensed hours
	 * 
	 */
	public double getUnLicensedHours();
	
	/**
	 * Returns the path that the Manager is searching for a license
	 * 
	 */
	public String getFullPathOfLicense();
	
	
	/**
	 * Typed accessors for licence fields by key; each may throw when the key is absent or cannot
	 * be converted.
	 */
	public boolean getValueAsBoolean(final String key) throws Exception;
	
	public long getValueAsLong(final String key) throws Exception;
	
	public String getValue(final String key) throws Exception;
	
	public void printFormattedLicence(PrintStream out);
	
	public void logFormattedLicense(fLogging out);
	
}
