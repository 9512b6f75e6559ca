/*
 * Holds the round-robin layer's messages and its settings, which are read once from system
 * properties when the class loads. It sends trace and log calls to the shared nJMS logger. It also
 * parses and checks round-robin URLs, which are runs of parenthesised realm URLs.
 * getConnectionGroupsFromUrl pulls the groups out through validateRoundRobinUrlInternal.
 * checkRealmUniqueness builds on the same parsing, connecting to every realm so that no two groups
 * reach the same realm over the same protocol.
 */
package com.zalvavio.nirvana.nJMS.roundRobin;

import com.zalvavio.foundation.logger.fLogLevel;
import com.zalvavio.nirvana.client.nIllegalArgumentException;
import com.zalvavio.nirvana.client.nRealm;
import com.zalvavio.nirvana.client.nSession;
import com.zalvavio.nirvana.client.nSessionAttributes;
import com.zalvavio.nirvana.client.nSessionFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.jms.JMSException;

/**
 * This class contains the various constants that is used by the roundRobin
 * protocol classes.
 */

@Deprecated
public class Constants {
	
	static final String NOT_SUPPORTED = "Not Supported in Round Robin mode.";
	static final String INCORRECT_URL = "Connection URL should have the following format: \"(<valid realm url>)*\"";
	/**
	 * Both checks default to on; only the exact text "true", in any case, keeps them enabled once
	 * a property is set.
	 */
	private static boolean validateConnectionUrl = Boolean.parseBoolean(System.getProperty("UM_ROUND_ROBIN_VALIDATE_CONNECTION_URL", "true"));
	private static boolean shouldCheckUniqueRealms = Boolean.parseBoolean(System.getProperty("UM_ROUND_ROBIN_CHECK_UNIQUE_REALMS", "true"));
	static final boolean followTheMaster = Boolean.parseBoolean(System.getProperty("UM_ROUND_ROBIN_FOLLOW_THE_MASTER", Boolean.toString(com.zalvavio.nirvana.nJMS.Constants.isFollowTheMaster())));
	/**
	 * Parsed once; a non-numeric value makes Long.parseLong throw NumberFormatException while the
	 * class initialises.
	 */
	static final long reconnectionAttemptInterval = Long.parseLong(System.getProperty("UM_ROUND_ROBIN_RECONNECTION_ATTEMPT_INTERVAL","5000"));

	/**
	 * Callers test this before building trace strings, so the concatenation is skipped when
	 * tracing is off.
	 */
	static boolean canTrace() {
		return com.zalvavio.nirvana.nJMS.Constants.logger.canLog(fLogLevel.TRACE);
	}

	static void trace(final String message) {
		com.zalvavio.nirvana.nJMS.Constants.logger.trace(message);
	}

	static void trace(final Throwable e) {
		com.zalvavio.nirvana.nJMS.Constants.logger.fatal(e);
	}

	static void log(final String message) {
		com.zalvavio.nirvana.nJMS.Constants.logger.report(fLogLevel.INFO, message);
	}

	static void log(final Throwable e) {
		com.zalvavio.nirvana.nJMS.Constants.logger.report(fLogLevel.INFO, e);
	}

	static void log(final int severity, final String message) {
		com.zalvavio.nirvana.nJMS.Constants.logger.report(fLogLevel.INFO, message);
	}

	/**
	 * Extracts the realm urls (host,username,password,options) present between parentheses in a round robin url
	 * @param url
	 * @return arraylist of realm urls
	 * @throws JMSException
	 */
	static ArrayList<String> getConnectionGroupsFromUrl(String url) throws JMSException {
		// Validation runs only while the property is enabled; either way find extracts each
		// parenthesised group, and a url without parentheses yields an empty list.
		Matcher match = validateRoundRobinUrlInternal(url, validateConnectionUrl);
		
		ArrayList<String> groups = new ArrayList<>();
		
		while (match.find()) {
			String connectionString = match.group(1);
			groups.add(connectionString);
		}
		
		return groups;
	}
	
	public static void validateRoundRobinUrl(String url) throws JMSException {
		validateRoundRobinUrlInternal(url, true);
	}
	
	/**
	 * When the flag is true the url is checked before the matcher is returned; when false it is
	 * returned untouched.
	 */
	private static Matcher validateRoundRobinUrlInternal(String url, boolean skip) throws JMSException {
		//Extracts realm urls present between parentheses
		final Pattern pattern = Pattern.compile("\\((.*?)\\)");
		Matcher matcher = pattern.matcher(url);
		
		if(skip) {
			// shortcut for url validation
			if(!matcher.matches()) {
				throw new JMSException(Constants.INCORRECT_URL);
			} 
			
			matcher.reset();
			// validated each URL parsed from round robin
			while(matcher.find()) {
				try {
					// Each group must parse as session attributes; a parse failure is reported as
					// the generic url format error.
					new nSessionAttributes(matcher.group(1));
				} catch(nIllegalArgumentException e) {
					throw new JMSException(Constants.INCORRECT_URL);
				}
			}
			// Reset so the caller's find loop starts again from the first group.
			matcher.reset();
		}
		
		return matcher;
	}
	
	public static void checkRealmUniqueness(String url, String user, String password) throws JMSException{
		if(shouldCheckUniqueRealms) {
			
			LinkedList<LinkedList<nRealm>> allConnectionsRealmsList = getConnectionGroups(url,user,password);

			// Takes groups off the front one at a time and compares each realm against every later
			// group, so each pair of groups is checked once and realms within one group are never
			// compared.
			while(allConnectionsRealmsList.size()>1) {
				LinkedList<nRealm> realmList1 = allConnectionsRealmsList.remove();

				for(nRealm realm1 : realmList1) {

					for(LinkedList<nRealm> realmList2 : allConnectionsRealmsList) {
						checkDuplicateRealms(realm1,realmList2);
					}
				}
			}
		}
	}
	
	private static void checkDuplicateRealms (nRealm realm1, LinkedList<nRealm> realmList2) throws JMSException {
		for(nRealm realm2 : realmList2) {
			
			// A duplicate needs the same realm name and at least one protocol string in common.
			if(!realm1.getName().equals(realm2.getName())) {
				continue;
			}
			
			for(String prot1 : realm1.getProtocols()) {
				for(String prot2 : realm2.getProtocols()) {
					//if the realm names are same, and the protocols are same, throw error
					if(prot1.equals(prot2)) {
						String exceptionString = "Realm duplication detected: " + realm1.getName() + "(" + Arrays.toString(realm1.getProtocols()) +
								") and " + realm2.getName() + "(" + Arrays.toString(realm2.getProtocols()) + ")";
						throw new JMSException(exceptionString);
					}
				}
			}
		}
	}
	
	private static LinkedList<LinkedList<nRealm>> getConnectionGroups(String url, String user, String password) throws JMSException {
		LinkedList<LinkedList<nRealm>> globalRealmList = new LinkedList<LinkedList<nRealm>>();
		
		//needed to display error message for connection detail, if needed
		String connectionDetail = null;
		
		for(String att : getConnectionGroupsFromUrl(url)) {
			LinkedList<nRealm> localRealmList = new LinkedList<nRealm>();
			nSession session = null;
			
			try {
				nSessionAttributes sessionAttributes = new nSessionAttributes(att);
				
				int realmCount = sessionAttributes.getNumberOfConnections();
				
				for(int i = 0; i < realmCount; i++) {
					connectionDetail = sessionAttributes.getConnectionDetail(i);
					// One session per connection detail, opened only to read that realm's realm
					// list and then closed.
					session = nSessionFactory.create(new nSessionAttributes(connectionDetail),user,password);
					session.init();
					//bulk add
					localRealmList.addAll(Arrays.asList(session.getRealms()));
					nSessionFactory.close(session);
				}
			}
			catch (Exception e) {
				if(Constants.canTrace()) {
					Constants.trace("[RR] Error while checking realm uniqueness for " + connectionDetail);
				}
			}
			
			globalRealmList.add(localRealmList);
		}
		// Empty only when the url gave no groups at all.
		if(globalRealmList.isEmpty()) {
			throw new JMSException("Unable to validate realm uniqueness for url:" + url);
		}
		return globalRealmList;
	}
}
