package com.zalvavio.foundation.drivers.jdk.URLHandler;

import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.util.StringTokenizer;

/**
 * This handles proxy auth
 * 
 *
 */
public class fDefaultAuthenticator extends Authenticator{

	private String myUsername, myPassword;
	
	/**
	 * Constructor of the default proxy authenticator.  User and pass are not defined
	 */
	public fDefaultAuthenticator(){}
	
	/**
	 * Constructor of the default proxy authenticator from a <username>:<password> string
	 */
	public fDefaultAuthenticator(String userPass){
		if ( userPass != null ){
			// Splits on the first colon after the user name only; a password keeps any colon of
			// its own, and an input with no colon fails on the second token.
			StringTokenizer st = new StringTokenizer(userPass, ":");
			myUsername = st.nextToken();
			myPassword = st.nextToken("").substring(1);
		}
		else{
			// With no input string, the same fixed value is used for both user name and password.
			myUsername = "Nirvana";
			myPassword = "Nirvana";
		}
	}
	
	/**
	 * get the set username
	 * @return the username
	 */
	public String getUsername() {
		return myUsername;
	}

	/**
	 * get the set password
	 * @return the password
	 */
	public String getPassword() {
		return myPassword;
	}

	/**
	 * (non-Javadoc)
	 * @see java.net.Authenticator#getPasswordAuthentication()
	 */
	protected PasswordAuthentication getPasswordAuthentication() {
		// Returns the same credentials for every proxy that asks, and none to any other server.
		if (getRequestorType() != RequestorType.PROXY) return null;
		return new PasswordAuthentication(myUsername, myPassword.toCharArray());
	}

	
	/**
	 * Set the default proxy Authenticator from a <username>:<password> string
	 * Might throw if the string does not contain both a username and a password
	 */
	public static void setAuthenticator(String userPass) {
		// Installs a JVM-wide default, replacing any authenticator set earlier.
		Authenticator.setDefault(new fDefaultAuthenticator(userPass));
	}
}
