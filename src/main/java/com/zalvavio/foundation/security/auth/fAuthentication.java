/*
 * Settles at class load whether authentication is enabled or mandatory, whether a JAAS key is
 * configured, and which users are exempt from permission checks, then resolves usernames through
 * one of two backends. Both authenticate overloads reject empty input, then use JAAS when JAASKEY
 * is set, otherwise the fAdapterDirectory singleton when authentication is enabled, and otherwise
 * throw. Static fields initialise in textual order, so JAASKEY and exemptUsers are already loaded
 * when the static block logs them. isExempt combines the super-user list, a name prefix and the
 * exempt list loaded from a file.
 */
package com.zalvavio.foundation.security.auth;

import com.zalvavio.foundation.drivers.fSubjectHelper;
import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.foundation.security.fDefaultSecureObject;
import com.zalvavio.foundation.security.fSubject;
import com.zalvavio.foundation.security.sasl.Defs;
import com.zalvavio.foundation.utils.fSystemConfiguration;
import com.softwareag.security.jaas.login.SagCallbackHandler;
import com.softwareag.security.jaas.login.SagCredentials;
import com.softwareag.security.jaas.principals.SagUserPrincipal;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

import javax.naming.NamingException;
import javax.security.auth.Subject;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

/**
 * Representation of current state of the authentication subsystem.
 * 
 * Authentication can be enabled or disabled. It can be "mandatory" - which
 * means that you must authenticate in order to perform any action.
 */
public class fAuthentication 
{
    // System-Property - are we enabled?
    public static final boolean authenticationEnabled = "Y".equalsIgnoreCase(
            fSystemConfiguration
                    .getProperty("Nirvana.auth.enabled", "N"));

    // System-Property - are we mandatory?
    public static final boolean authenticationMandatory = "Y".equalsIgnoreCase(fSystemConfiguration
            .getProperty("Nirvana.auth.mandatory", "N"))
            && authenticationEnabled;

    // System-Property - name of the JAAS key that identifies the authentication stack
    public static final String SYSPROP_JAASKEY = "Nirvana.auth.server.jaaskey";
    
    // System-Property - list of users exempt from requiring access control checks
    public static final String SYSPROP_EXEMPTUSERS = "Nirvana.auth.exempt";

    
    /**
     * Not final, and read directly by the routing code; when null, JAAS is skipped and the
     * directory adapter is used instead.
     */
    public static String JAASKEY = fSystemConfiguration.getProperty(SYSPROP_JAASKEY);
    
    // A list of exempt users - users that are exempt from permission checking
    private static final ArrayList<String> exemptUsers = getExemptUsers();
    
	/**
	 * Any username beginning with this prefix is exempt; the match is case-sensitive, unlike the
	 * name comparisons in isExempt.
	 */
	private static final String REALM_EXEMPTION_STRING = "realm-" ;

    // Print a line to the log indicating the state of the Authentication enablement
    static
    {
        // With two exempt users this prints something like "Exempt=2/[admin, ops]"; a null list
        // prints "n/a".
        fConstants.logger.log("Server Authentication: Enabled="
                + authenticationEnabled + ", Mandatory="
                + authenticationMandatory 
                + ", JAAS-key="+JAASKEY
                + ", SuperUser="+fDefaultSecureObject.getDefaultSuperUser().getName()
                + ", Exempt="+((exemptUsers == null) ? "n/a" : (exemptUsers.size()+"/"+exemptUsers)));
    }

    /**
     * Attempt to authenticate the admin user with the supplied password. 
     * @param username
     * @param password
     * @return The username that was authenticated, or throws exception if not authenticated.
     * @throws fAuthenticationException if there is a problem authenticating, the username is blank or no authentication backend is configured
     * @throws IOException
     */
    public static String authenticate(String username, String password) throws fAuthenticationException, IOException
    {
        // Rejected before any backend is contacted, so neither JAAS nor the directory ever sees an
        // empty name.
        if (username == null || username.length() == 0){
        	throw new fAuthenticationException("Authentication failure - no username supplied.");
        }
        
        // A non-null JAASKEY takes precedence here even when authenticationEnabled is false, since
        // only isEnabledDirectory checks that flag.
        if(JAASKEY != null){
            String authenticatedusername = authenticateJAAS(username, password);
            if(authenticatedusername != null){
            	// A null result means the login succeeded but extractUser found no usable user
            	// principal, which is still treated as a failure.
            	return authenticatedusername.toLowerCase();
            }
            throw new fAuthenticationException("Authentication failure - no authenticated user found.");
        }else if(isEnabledDirectory()){
            try
            {
                // A NamingException from the directory is wrapped below; an IOException propagates
                // to the caller unchanged.
                boolean authenticated = fAdapterDirectory.getInstance().verifyPassword(username, password);
                if(!authenticated){
                    throw new fAuthenticationException("Authentication failed - directory adapter rejected the username/password.");
                }
                // The caller's own name is returned, lowercased, rather than a name supplied by
                // the directory.
                return username.toLowerCase();
            }
            catch (NamingException e)
            {
                throw new fAuthenticationException(e);
            }
    	}else{
    		throw new fAuthenticationException("Authentication failure - no authentication backend configured.");
    	}
    }
    
    /**
     * Follows the same routing as the username/password overload, but takes the name and password
     * from ready-made credentials.
     */
    public static String authenticate(SagCredentials credentials) throws fAuthenticationException, IOException
    {
    	// Don't allow null credentials
    	if (credentials == null){
    		throw new fAuthenticationException("Authentication failure - no credentials supplied.");
    	}
    	
        if(JAASKEY != null)
        {
            String authenticatedusername = authenticateJAAS(credentials);
            if(authenticatedusername != null){
            	return authenticatedusername.toLowerCase();
            }
            throw new fAuthenticationException("Authentication failure - no authenticated user found.");
        }else if(isEnabledDirectory())
        {
            try
            {
                String username = credentials.getUserName();
                char[] passwordArray = credentials.getPassword();
                // A null password array stays null instead of becoming a string, and is passed on
                // to the adapter as null.
                String password = passwordArray == null ? null : new String(passwordArray);
                boolean authenticated = fAdapterDirectory.getInstance().verifyPassword(username, password);
                if(!authenticated){
                    throw new fAuthenticationException("Authentication failed - directory adapter rejected the username/password.");
                }
                return username.toLowerCase();
            }
            catch (NamingException e)
            {
                throw new fAuthenticationException(e);
            }
        }else{
        	throw new fAuthenticationException("Authentication failure - no authentication backend configured.");
        }
    }
    
    private static String authenticateJAAS(String username, String password) throws fAuthenticationException
    {
    	// Wraps the pair in SagCredentials so that both JAAS paths share one implementation.
    	SagCredentials credentials = constructCredentials(username, password);
        return authenticateJAAS(credentials);       
    }
    
    private static String authenticateJAAS(SagCredentials credentials) throws fAuthenticationException{
    	try{
            // JAASKEY selects the login configuration entry; the callback handler supplies these
            // credentials to the login modules, and a rejected login surfaces as the
            // LoginException caught below.
            LoginContext jaasLogin = new LoginContext(JAASKEY, new SagCallbackHandler(credentials));
            jaasLogin.login();
            Subject subject = jaasLogin.getSubject();
            if (fAuthConstants.sDebug){
                fConstants.logger.log(Defs.JAASLoginContext2String(jaasLogin, credentials.getUserName()));
            }
            String authenticatedusername = extractUser(subject);
            // The name is read before logout because logout lets the login modules remove the
            // principals they added.
            jaasLogin.logout();
            return authenticatedusername;
    	}catch(LoginException le){
    		throw new fAuthenticationException("JAAS-Authentication failed on username="+credentials.getUserName(), le);
    	}
    }

    /**
     * Returns null when the subject is null or holds no SagUserPrincipal; otherwise returns the CN
     * of the first such principal, or its full name when no CN is found.
     */
    private static String extractUser(Subject subject)
    {
        if (subject == null)
        {
            if(fAuthConstants.sDebug){
                fConstants.logger.log("Subject is null - unable to extract user principal.");
            }
            return null;
        }
        if(fAuthConstants.sDebug)
        {
            Set<Principal> logset = subject.getPrincipals();
            if(logset == null || logset.size() == 0){
                fConstants.logger.log("Found no principals in the JAAS subject.");
            }else{
                fConstants.logger.log("Found the following principals in the JAAS subject:");
                for(Principal p : logset){
                    fConstants.logger.log(" - "+p.getName()+" : "+p.getClass().getName());
                }
            }
        }
        // Only SagUserPrincipal instances count; principals of other types are logged in debug
        // mode but otherwise ignored.
        Set<SagUserPrincipal> pset = subject.getPrincipals(SagUserPrincipal.class);
        if (pset.size() == 0)
        {
            fLogger.log.report(5, "No user principals found in authentication result.");
            return null;
        }
        if (pset.size() > 1)
        {
            fLogger.log.report(3, "Multiple user principals [" + pset.size() + "] found in authentication result. Using the first one for authorization.");
        }
        
        // Which principal counts as first depends on the set's iteration order.
        String username = pset.iterator().next().getName();
        final String cn = fSubjectHelper.extractCN(username);
        // Falls back to the raw principal name whenever fSubjectHelper.extractCN yields an empty
        // string.
        if(!cn.isEmpty()){
            return cn;
        }
        return username;
    }
    
    
    /**
     * Helper - construct a SagCredentials instance for authenticating against
     * @param username
     * @param password
     * @return
     */
    public static SagCredentials constructCredentials(String username, String password){
    	SagCredentials crd = new SagCredentials();
    	crd.setUserName(username);
    	// The password array is copied out of the string; the name is stored exactly as given,
    	// with no lowercasing.
    	crd.setPassword(password.toCharArray());
    	return crd;
    }
    
    /**
     * Helper method to return if the user is exempt.
     * @param user
     * @return True if this user should be exempt from permission checking.
     */
    public static boolean isExempt(fSubject user)
    {
    	// Checks run in order of cost: configured super users first, then the realm prefix, then
    	// the exempt file list, returning true at the first match.
    	String username = user.getName();
    	Iterator iterator = fDefaultSecureObject.getSuperUsers().iterator();
   		while (iterator.hasNext()) {
   			fSubject superuser = (fSubject) iterator.next();
   			if(superuser.getName().equalsIgnoreCase(username)) {
   				return true;
   			}
   		}
   		// This match stays case-sensitive, even though authenticated names are lowercased
   		// elsewhere.
   		if(username.startsWith(REALM_EXEMPTION_STRING)){
    		return true;
    	}
        // A null list means no exempt file was configured or it failed to load, so only the two
        // earlier checks apply.
        if (exemptUsers != null)
        {
            for (int j = 0; j != exemptUsers.size(); j++)
            {
                if (exemptUsers.get(j).equalsIgnoreCase(username))
                {
                    return true;
                }
            }
        }
        return false;
    }
    

    /**
     * At most one of this and isJAASEnabled is true; both are false when authentication is
     * disabled.
     */
    public static boolean isEnabledDirectory(){
        return authenticationEnabled && JAASKEY == null;
    }
    
    public static boolean isJAASEnabled(){
        return authenticationEnabled && JAASKEY != null;
    }
    
    
    /**
     * Helper method to find the list of users that should be exempt, either from
     * the "exempt" property, or failing that from the security file.
     * 
     * @return A List of Strings of users that are exempt from permission checking.
     */
    private static ArrayList<String> getExemptUsers(){
    	
        // The property value is a file path; SECURITYFILE is the fallback, and the value "-" turns
        // the exempt list off.
        String exemptfile = fSystemConfiguration
                .getProperty(fAuthentication.SYSPROP_EXEMPTUSERS);
        if (exemptfile == null)
        {
            exemptfile = fSystemConfiguration.getProperty("SECURITYFILE");
        }
        if (exemptfile == null || exemptfile.equals("-"))
        {
            return null;
        }
        ArrayList<String> users = new ArrayList<String>();
        try
        {
            // Each line becomes one trimmed entry, so a blank line adds an empty string, and
            // duplicates are kept.
            FileInputStream fis = new FileInputStream(exemptfile);
            InputStreamReader isr = null;
            try
            {
                isr = new InputStreamReader(fis);
                BufferedReader reader = new BufferedReader(isr, 4096);
                String line;
                while ((line = reader.readLine()) != null)
                {
                    users.add(line.trim());
                }
            }
            finally
            {
                if (isr != null)
                {
                    isr.close();
                }
                // Closing the reader already closes the underlying stream; this second close also
                // covers a failure while building the reader, and closing a FileInputStream twice
                // is harmless.
                fis.close();
            }
        }
        catch (Throwable e)
        {
            // Any Throwable, including a missing file, is logged and yields null, so class
            // initialisation still succeeds, just with no file-based exemptions.
            fConstants.logger.error("Failed to load exempt users from " + exemptfile + " - " + e);
            return null;
        }
        return users;
    }
    
}
