package com.zalvavio.foundation.drivers.http;

import com.zalvavio.foundation.drivers.configuration.fCustomHeader;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the custom response header lines configured on an HTTP interface. A header whose
 * user-agent list is empty or "*" goes to every client; otherwise only to clients whose
 * User-Agent contains one of the comma separated entries.
 */
public class fHTTPHeaderFactory {
	private final List<fCustomHeader> myHeaders;

	/**
	 * @param aHeaders the configured headers (may be null)
	 */
	public fHTTPHeaderFactory(List<fCustomHeader> aHeaders) {
		// The list is copied, so later changes to the caller's list don't change the headers sent.
		// Null becomes an empty list.
		myHeaders = aHeaders == null ? new ArrayList<>() : new ArrayList<>(aHeaders);
	}

	/** @return the number of configured headers */
	public int getSize() {
		return myHeaders.size();
	}

	/**
	 * @param aUserAgent the client's User-Agent (may be null)
	 * @return the matching "Name: value\r\n" lines, or null when none applies
	 */
	public String getHeaders(String aUserAgent) {
		StringBuilder sb = new StringBuilder();
		for (fCustomHeader h : myHeaders) {
			// A header with a null key is skipped, and a null value is sent as an empty value.
			if (h.getMyKey() != null && matches(h.getMyUserAgents(), aUserAgent)) {
				sb.append(h.getMyKey()).append(": ").append(h.getMyValue() == null ? "" : h.getMyValue()).append("\r\n");
			}
		}
		// This returns null rather than an empty string when nothing matches, including when no
		// headers are configured.
		return sb.length() == 0 ? null : sb.toString();
	}

	private static boolean matches(String anAgents, String aUserAgent) {
		if (anAgents == null || anAgents.trim().isEmpty() || anAgents.trim().equals("*")) {
			return true;
		}
		// When the header is restricted, a client that sends no User-Agent gets none of those
		// headers.
		if (aUserAgent == null) {
			return false;
		}
		for (String agent : anAgents.split(",")) {
			// This is a case-sensitive substring test. Empty entries, e.g. from ",,", are ignored.
			if (!agent.trim().isEmpty() && aUserAgent.contains(agent.trim())) {
				return true;
			}
		}
		return false;
	}
}
