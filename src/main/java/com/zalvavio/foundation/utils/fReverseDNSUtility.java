package com.zalvavio.foundation.utils;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Host name helpers for principals of the form user@host: reverse lookups (cached, since they can
 * be slow), the list of this machine's names and addresses, and one text form for IPv6 addresses.
 */
public final class fReverseDNSUtility {

	/**
	 * The cache is keyed by address text and only ever gains entries, so it grows with each
	 * distinct address seen.
	 */
	private static final ConcurrentHashMap<String, String> sCache = new ConcurrentHashMap<String, String>();

	private fReverseDNSUtility() {
	}

	/** Returns the host name of the address, or its address text when it has no name. */
	public static String resolveAddress(InetAddress address) {
		if (address == null) {
			return null;
		}
		// Each address is looked up at most once. When the address has no name,
		// getCanonicalHostName returns the address text, which is then written in the one IPv6
		// form.
		return sCache.computeIfAbsent(address.getHostAddress(), k -> sanitiseV6(address.getCanonicalHostName()));
	}

	/** Returns the host name of an address given as text, or the text itself when it cannot be resolved. */
	public static String resolveAddress(String address) {
		if (address == null) {
			return null;
		}
		try {
			return resolveAddress(InetAddress.getByName(sanitiseV6(address)));
		} catch (UnknownHostException e) {
			// An unresolvable name comes back exactly as given, not normalised.
			return address;
		}
	}

	/**
	 * Gives an IPv6 address (alone or as the host part after the last '@') its one text form: no
	 * brackets, no zone suffix, every group written out (so "::1" becomes "0:0:0:0:0:0:0:1").
	 * Anything that is not an IPv6 literal is returned unchanged.
	 */
	public static String sanitiseV6(String name) {
		if (name == null) {
			return null;
		}
		// The last '@' splits user from host, so a user part holding '@' stays whole. With no '@',
		// at is -1 and the whole text is the host.
		int at = name.lastIndexOf('@');
		String host = name.substring(at + 1);
		if (host.startsWith("[") && host.endsWith("]")) {
			host = host.substring(1, host.length() - 1);
		}
		// Only text that looks like an IPv6 literal reaches getByName, so no host name lookup is
		// started here.
		if (host.indexOf(':') < 0 || !host.matches("[0-9a-fA-F:.]+(%[\\w.-]+)?")) {
			return name;
		}
		try {
			String text = InetAddress.getByName(host).getHostAddress();
			int zone = text.indexOf('%');
			// The zone is dropped and the user part kept; "u@[fe80::1%eth0]" becomes
			// "u@fe80:0:0:0:0:0:0:1".
			return name.substring(0, at + 1) + (zone < 0 ? text : text.substring(0, zone));
		} catch (UnknownHostException e) {
			return name;
		}
	}

	/** Returns this machine's host names and the addresses of its network interfaces. */
	public static List<String> getLocalHosts() {
		// The set drops duplicates, such as the same address from the host name and an interface,
		// and keeps first-seen order.
		Set<String> hosts = new LinkedHashSet<String>();
		try {
			InetAddress local = InetAddress.getLocalHost();
			hosts.add(local.getHostName());
			hosts.add(local.getCanonicalHostName());
			hosts.add(sanitiseV6(local.getHostAddress()));
		} catch (UnknownHostException e) {
			// no resolvable host name: the interface addresses still count
		}
		try {
			for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				for (InetAddress address : Collections.list(nif.getInetAddresses())) {
					hosts.add(sanitiseV6(address.getHostAddress()));
				}
			}
		} catch (SocketException e) {
			// interfaces cannot be listed
		}
		// Always present, even when neither lookup above succeeded.
		hosts.add("localhost");
		return new ArrayList<String>(hosts);
	}
}
