/*
 * Shared constants and helpers for SASL and JAAS authentication: two auth-type marker bytes, the
 * SASL mechanism names, a DIGEST-MD5 realm read from system configuration, a debug formatter for a
 * JAAS login context, and a hostname check. The check reports "localhost" when a hostname refers
 * to this machine. It compares the name against a fixed synonym list, then the addresses of the
 * interface bound to the local host, then the local host's own name and address, and returns the
 * caller's fallback if nothing matches.
 */
package com.zalvavio.foundation.security.sasl;

import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.utils.fSystemConfiguration;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Set;

import javax.security.auth.Subject;
import javax.security.auth.login.LoginContext;

public class Defs {
    /**
     * JaasHelper sends AuthType_JAAS as a one-byte context selector ahead of serialized JAAS
     * credentials.
     */
    public static final byte AuthType_SASL = (byte) 0xfe;
    public static final byte AuthType_JAAS = (byte) 0xfd;

    public static final String MECHNAME_PLAIN = "PLAIN";
    public static final String MECHNAME_EXTERNAL = "EXTERNAL";
    public static final String MECHNAME_ANON = "ANONYMOUS";
    public static final String MECHNAME_CRAMMD5 = "CRAM-MD5";
    public static final String MECHNAME_DIGESTMD5 = "DIGEST-MD5";

    private static final String local_hostname = "localhost";
    /**
     * Compared case-insensitively; covers the IPv4 loopback literal and the IPv6 loopback in both
     * compressed and full form.
     */
    private static final List<String> localHostSynonyms = Arrays.asList(new String[] { "localhost", "localhost.local", "localhost.localdomain", "localhost6", "localhost6.localdomain6", "loopback", "127.0.0.1", "::1", "0:0:0:0:0:0:0:1" });
    /**
     * Read once when the class loads; the default realm applies when the property is absent.
     */
    public static final String DIGESTMD5_REALM = fSystemConfiguration.getProperty("Nirvana.sasl.digestmd5.realm", "UMREALM_DMD5");

    /**
     * Builds a single debug line; when the subject is null it says so, otherwise it gives count
     * and contents for the principals, public credentials and private credentials.
     */
    public static String JAASLoginContext2String(LoginContext lc, String username) {
        Subject s = lc.getSubject();
        if (s == null) {
            return "JAAS Subject is null for username=" + username;
        }
        Set principals = s.getPrincipals();
        return "JAAS Subject for username=" + username + " has principals=" + principals.size() + "/" + principals + "; public creds=" + s.getPublicCredentials().size() + "/" + s.getPublicCredentials() + "; private=" + s.getPrivateCredentials().size() + "/" + s.getPrivateCredentials();
    }

    /**
     * Returns "localhost" if the given hostname refers to this machine, otherwise the fallback.
     */
    static String checkAgainstLocalHostNames(String hostname, String fallback) {
        // If there are any protocol-specific portions in the hostname,
        // (e.g. IPv6 zone), then remove them as we are trying to compare
        // simple hostname and literal IP address here
        if (hostname.contains("%")) {
            // Drops the zone suffix, e.g. "fe80::1%eth0" becomes "fe80::1", so it can match plain
            // literals and names.
            hostname = hostname.split("%")[0];
        }
        // Check against localhost synonyms
        for (String h : localHostSynonyms) {
            if (hostname.equalsIgnoreCase(h)) {
                return local_hostname;
            }
        }
        // Either lookup failure is logged as a warning and the method falls through to return the
        // fallback.
        try {
            final InetAddress localhostinet = InetAddress.getLocalHost();
            // The result is null when no interface owns the local address; only the getLocalHost
            // comparisons below then apply.
            final NetworkInterface iface = NetworkInterface.getByInetAddress(localhostinet);
            if (iface != null) {
                Enumeration<InetAddress> ifaceaddrs = iface.getInetAddresses();
                while (ifaceaddrs.hasMoreElements()) {
                    InetAddress ifaceaddr = ifaceaddrs.nextElement();
                    // Each interface address is matched by canonical name, host name and literal
                    // address, each stripped of its zone suffix; getCanonicalHostName may perform
                    // a reverse name lookup.
                    if (hostname.equalsIgnoreCase(ifaceaddr.getCanonicalHostName().split("%")[0]) || hostname.equalsIgnoreCase(ifaceaddr.getHostName().split("%")[0]) || hostname.equalsIgnoreCase(ifaceaddr.getHostAddress().split("%")[0])) {
                        return local_hostname;
                    }
                }
            }

            // Compare against results from InetAddress.getLocalHost()
            if (hostname.equalsIgnoreCase(localhostinet.getCanonicalHostName().split("%")[0]) || hostname.equalsIgnoreCase(localhostinet.getHostName().split("%")[0]) || hostname.equalsIgnoreCase(localhostinet.getHostAddress().split("%")[0])) {
                return local_hostname;
            }
        } catch (UnknownHostException ex) {
            fConstants.logger.warn("Unable to find localhost", ex);
        } catch (SocketException ex) {
            fConstants.logger.warn("Unable to find network interface for localhost", ex);
        }

        // Not a synonym for localhost
        return fallback;
    }
}
