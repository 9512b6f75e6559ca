/*
 * Runs the server side of a SASL login over a driver's event streams and records the authenticated
 * subject on this context and on the driver. The client's mechanism name is read first; if
 * authentication is disabled the exchange is acknowledged and handed to the default login context.
 * Otherwise the mechanism is checked against a configured list, PLAIN is verified here via
 * fAuthentication, and other mechanisms run through a javax.security.sasl.SaslServer whose
 * CredentialsHandler fetches passwords from the directory. Each reply is a status byte plus
 * payload; configuration is read once in the static initializer.
 */
package com.zalvavio.foundation.security.sasl;

import com.zalvavio.foundation.base.fException;
import com.zalvavio.foundation.drivers.fDriver;
import com.zalvavio.foundation.drivers.fHTTPDSession;
import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.security.auth.fAdapterDirectory;
import com.zalvavio.foundation.security.auth.fAttribute;
import com.zalvavio.foundation.security.auth.fAuthConstants;
import com.zalvavio.foundation.security.auth.fAuthentication;
import com.zalvavio.foundation.security.auth.fAuthenticationException;
import com.zalvavio.foundation.security.fDefaultResponse;
import com.zalvavio.foundation.security.fDefaultServerLoginContext;
import com.zalvavio.foundation.security.fLoginResponse;
import com.zalvavio.foundation.security.fServerLoginContext;
import com.zalvavio.foundation.security.fSubject;
import com.zalvavio.foundation.utils.fSystemConfiguration;
import com.softwareag.security.jaas.login.SagCredentials;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.naming.NamingException;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.sasl.AuthorizeCallback;
import javax.security.sasl.RealmCallback;
import javax.security.sasl.Sasl;
import javax.security.sasl.SaslException;
import javax.security.sasl.SaslServer;

/**
 * Each instance serves one login exchange; newInstance hands out a fresh one, so the per-session
 * debug id is not shared between connections.
 */
public class fSaslServerLoginContext extends fDefaultServerLoginContext {
    @Deprecated
    public static final boolean authenticationMandatory;
    /**
     * True only when the configuration value equals "Y" ignoring case (default "N"); it lets a
     * PLAIN authorization-ID differ from the authenticated ID, and it also governs
     * AuthorizeCallback decisions.
     */
    public static final boolean ALT_AUTHID_PERMITTED;
    /**
     * Null means every mechanism is allowed; otherwise it holds the trimmed names from
     * configuration, matched ignoring case.
     */
    private static final String[] ENABLED_MECHANISMS;
    /**
     * Canonical local host name resolved at class load, or "localhost" if the lookup threw; used
     * to derive the server name given to the SASL provider.
     */
    private static final String URI_hostname;
    /**
     * Charset for converting directory passwords between bytes and chars; defaults to UTF-8.
     */
    private static final String PASSWD_CHARSET;
    /**
     * Set only when debug logging is on, otherwise it stays 0; it appears only in debug prefixes.
     */
    private int session_id;
    private static int session_id_counter;
    
    public fSaslServerLoginContext() {
    }
    
    private void setDebugSessionID() {
        // The shared counter is read and incremented inside a lock on the runtime class;
        // pre-increment makes the first session 1, leaving 0 for contexts with no session such as
        // CredentialsHandler.
        synchronized (getClass()) {
            this.session_id = ++fSaslServerLoginContext.session_id_counter;
        }
    }
    
    /**
     * For id 7 this yields "SASL-ServerLoginContext/7: [debug] ".
     */
    private static String debugPrefix(final int session_id) {
        return "SASL-ServerLoginContext/" + session_id + ": [debug] ";
    }
    
    private String debugPrefix() {
        return debugPrefix(this.session_id);
    }
    
    @Deprecated
    public static boolean isExempt(final fSubject sub) {
        return fAuthentication.isExempt(sub);
    }
    
    @Override
    public fServerLoginContext newInstance() {
        return new fSaslServerLoginContext();
    }
    
    @Override
    public fLoginResponse login(final fDriver driver) throws fException {
        try {
            final fEventInputStream is = new fEventInputStream(driver.getInputStream());
            final fEventOutputStream os = new fEventOutputStream(driver.getOutputStream());
            return this.login(driver, is, os);
        }
        catch (Exception e) {
            if (e instanceof fException) {
                throw (fException)e;
            }
            throw new fException("SASL-Authentication failed with driver=" + ((driver == null) ? null : driver.getClass().getName()), e);
        }
    }
    
    @Override
    public fLoginResponse login(final fDriver driver, final fEventInputStream is, final fEventOutputStream os) throws IOException, fException {
        // The debug id is assigned only when debug is on, so the shared counter is untouched
        // otherwise.
        if (fAuthConstants.sDebug) {
            this.setDebugSessionID();
        }
        String dest;
        // A null driver is treated as a local connection, both for the server name and, later, for
        // the subject's remote address.
        if (driver == null) {
            dest = "localhost";
        }
        else {
            dest = driver.getConnectionDetails().getHost();
        }
        final String srvname = Defs.checkAgainstLocalHostNames(dest, fSaslServerLoginContext.URI_hostname);
        final ServerMessage sasl = new ServerMessage(is, os);
        // The mechanism name is the first item on the stream and is read before either branch, so
        // the disabled path still consumes it.
        final String mechtype = sasl.readMechanism();
        if (fAuthConstants.sDebug) {
            fConstants.logger.log(this.debugPrefix() + "New session with mechanism=" + mechtype + "/enabled=" + fAuthentication.authenticationEnabled + "/" + isMechanismEnabled(mechtype) + ", remote=" + dest + ", srvname=" + srvname + " - driver=" + ((driver == null) ? null : driver.getClass().getName()));
        }
        fSubject sub;
        fLoginResponse loginResponse;
        // With authentication disabled, the client's first message is still read and answered with
        // status 4 so the exchange stays in step; HTTP sessions are then closed and rejected,
        // while other drivers continue through the default login context on the same streams,
        // which supplies the subject.
        if (!fAuthentication.authenticationEnabled) {
            sasl.readMessage();
            sasl.sendChallenge((byte)4, null);
            if (!(driver instanceof fHTTPDSession)) {
                final fServerLoginContext nlc = new fDefaultServerLoginContext();
                loginResponse = nlc.login(driver, is, os);
                sub = nlc.getSubject();
                if (fAuthConstants.sDebug) {
                    fConstants.logger.log(this.debugPrefix() + "Accepted user without authentication - Subject=" + sub);
                }
            }
            else {
                driver.close();
                throw new fAuthenticationException(2);
            }
        }
        else {
            try {
                // The client is sent status 3 before the exception; SaslException is an
                // IOException, so the catch below rethrows it unwrapped.
                if (!isMechanismEnabled(mechtype)) {
                    sasl.sendChallenge((byte)3, null);
                    throw new SaslException("SASL-" + mechtype + " not enabled");
                }
                String login;
                // This match is case-sensitive although isMechanismEnabled is not, so "plain"
                // passes the check and goes to the Java SASL provider instead.
                if (mechtype.equals("PLAIN")) {
                    final SagCredentials saslCredentials = new SagCredentials();
                    extractTransportCredentials(saslCredentials, driver);
                    login = this.loginSaslPlain(sasl, saslCredentials);
                    // Status 2 is sent only after the PLAIN check returns; a failed check has
                    // already sent status 3 inside loginSaslPlain.
                    sasl.sendChallenge((byte)2, null);
                }
                else {
                    login = this.loginJavaAPI(mechtype, srvname, sasl);
                }
                // The subject is keyed by the lowercased login, so "Alice" and "alice" produce the
                // same subject name; the debug line still shows the original.
                final String lcLogin = login.toLowerCase();
                final String remote = (driver == null) ? "localhost" : getRemoteAddress(driver);
                sub = new fSubject(lcLogin, remote, true);
                loginResponse = new fDefaultResponse(true);
                if (fAuthConstants.sDebug) {
                    fConstants.logger.log(this.debugPrefix() + "Authenticated user=" + login + " as " + sub);
                }
            }
            catch (Exception e) {
                if (fAuthConstants.sDebug) {
                    fConstants.logger.log(this.debugPrefix() + "SASL negotiation failed - " + e);
                }
                if (e instanceof IOException) {
                    throw (IOException)e;
                }
                if (e instanceof fException) {
                    throw (fException)e;
                }
                throw new fException(e);
            }
        }
        // Reached only on success; a null driver gets no subject, but this context always does.
        this.setSubject(sub);
        if (driver != null) {
            driver.setSubject(sub);
        }
        return loginResponse;
    }
    
    /**
     * Password lookups are done by CredentialsHandler against the directory, so the mechanism is
     * refused without directory support. A realm property is supplied only for DIGEST-MD5,
     * compared ignoring case.
     */
    private String loginJavaAPI(final String mechtype, final String srvname, final ServerMessage sasl) throws IOException, ClassNotFoundException {
        if (!fAuthentication.isEnabledDirectory()) {
            throw new SaslException("SASL-" + mechtype + " requires Directory support");
        }
        final CredentialsHandler cbh = new CredentialsHandler();
        Map<String, String> props = null;
        if (mechtype.equalsIgnoreCase("DIGEST-MD5")) {
            props = new HashMap<String, String>();
            props.put("com.sun.security.sasl.digest.realm", Defs.DIGESTMD5_REALM);
        }
        final SaslServer session = Sasl.createSaslServer(mechtype, "NirvanaSASL", srvname, props, cbh);
        // createSaslServer returns null when no installed factory supports the mechanism; the
        // client gets status 3 first.
        if (session == null) {
            sasl.sendChallenge((byte)3, null);
            throw new SaslException("SASL-" + mechtype + " not supported");
        }
        try {
            // Each round reads one client message, lets the provider evaluate it, and replies with
            // status 1 while incomplete or 2 with the final challenge; a null message is replaced
            // by Message.NULLMSG before evaluation.
            while (!session.isComplete()) {
                final byte[] tmp = sasl.readMessage();
                if (fAuthConstants.sDebug) {
                    fConstants.logger.log(this.debugPrefix() + "Received response=" + ((tmp == null) ? null : (tmp.length + "/" + new String(tmp))));
                }
                byte[] challenge;
                try {
                    challenge = session.evaluateResponse((tmp == null) ? Message.NULLMSG : tmp);
                }
                catch (SaslException e) {
                    // An evaluation failure reaches the client as status 3 before the exception
                    // propagates.
                    sasl.sendChallenge((byte)3, null);
                    throw e;
                }
                if (fAuthConstants.sDebug) {
                    fConstants.logger.log(this.debugPrefix() + "Sending challenge=" + ((challenge == null) ? null : (challenge.length + "/" + new String(challenge))) + " - complete=" + session.isComplete());
                }
                sasl.sendChallenge(session.isComplete() ? ((byte)2) : ((byte)1), challenge);
            }
            // The authorization ID is what CredentialsHandler approved through AuthorizeCallback.
            final String login = session.getAuthorizationID();
            return login;
        }
        finally {
            // Disposal failures are logged unconditionally and swallowed, so they never replace
            // the returned login or an exception already in flight.
            try {
                session.dispose();
            }
            catch (Throwable e2) {
                fConstants.logger.log(this.debugPrefix() + "Failed to dispose of " + session.getClass().getName() + " for mech=" + mechtype + " - " + e2);
            }
        }
    }
    
    /**
     * Only one client message is read for PLAIN. Only fAuthenticationException triggers the
     * status-3 reply; IOException and NamingException propagate without one.
     */
    private String loginSaslPlain(final ServerMessage sasl, final SagCredentials saslCredentials) throws fAuthenticationException, IOException, ClassNotFoundException, NamingException {
        final byte[] response = sasl.readMessage();
        if (fAuthConstants.sDebug) {
            fConstants.logger.log(this.debugPrefix() + "Received PLAIN response=" + ((response == null) ? null : Integer.valueOf(response.length)));
        }
        String login = null;
        fAuthenticationException ex = null;
        try {
            login = processSaslPlainResponse(response, this.session_id, saslCredentials);
        }
        catch (fAuthenticationException e) {
            ex = e;
        }
        if (ex != null) {
            sasl.sendChallenge((byte)3, null);
            throw ex;
        }
        return login;
    }
    
    /**
     * Public entry for a sub-range of a buffer; debug messages use session id 0.
     */
    public static String processSaslPlainResponse(final byte[] response, final int offset, final int count, final boolean altauth, final SagCredentials saslCredentials) throws fAuthenticationException, IOException, NamingException {
        return processSaslPlainResponse(response, offset, count, altauth, 0, saslCredentials);
    }
    
    /**
     * For "\0alice\0secret" the parts are [null, "alice", "secret"]; the returned ID is whatever
     * fAuthentication.authenticate yields. For "bob\0alice\0secret", authenticated as "alice",
     * "bob" is returned only when altauth is true; otherwise the login is rejected.
     */
    private static String processSaslPlainResponse(final byte[] response, final int offset, final int count, final boolean altauth, final int session_id, final SagCredentials saslCredentials) throws fAuthenticationException, IOException, NamingException {
        final ArrayList<String> namepwd = parseSaslPlainResponse(response, offset, count);
        final String authzid = namepwd.get(0);
        final String login = namepwd.get(1);
        final String password = namepwd.get(2);
        if (fAuthConstants.sDebug) {
            fConstants.logger.log(debugPrefix(session_id) + "Authenticating PLAIN username=" + login + " - authorisation-ID=" + authzid + "/allowed=" + altauth);
        }
        saslCredentials.setUserName(login);
        // A missing password element becomes a null password rather than an empty array.
        saslCredentials.setPassword((password == null) ? null : password.toCharArray());
        if (authzid != null) {
            // The authorization ID is attached as an extended property only when the client sent
            // one.
            saslCredentials.setExtendedProperty("SASL_AUTHORIZATION_ID", authzid);
        }
        final String authid = fAuthentication.authenticate(saslCredentials);
        // A null from authenticate means the credentials were rejected.
        if (authid == null) {
            throw new fAuthenticationException("SASL-PLAIN authentication failed on username=" + login);
        }
        if (authzid != null && !authzid.equals(authid)) {
            if (!altauth) {
                throw new fAuthenticationException("SASL-PLAIN authentication failed - rejecting alternative authorisation-ID=" + authzid + " for user=" + authid);
            }
            if (fAuthConstants.sDebug) {
                fConstants.logger.log(debugPrefix(session_id) + "authorisation-ID=" + authzid + " is acting identity for authentication-ID=" + authid);
            }
            return authzid;
        }
        return authid;
    }
    
    // PLAIN response layout: authzid NUL authcid NUL passwd; an empty element yields null
    public static ArrayList<String> parseSaslPlainResponse(final byte[] response, final int offset, final int count) throws fAuthenticationException {
        // Scans [offset, offset+count) and splits at every zero byte; elements are decoded with
        // the platform default charset, not PASSWD_CHARSET.
        final ArrayList<String> namepwd = new ArrayList<String>();
        int start = offset;
        final int endoffset = offset + count;
        for (int j = offset; j != endoffset; ++j) {
            if (response[j] == 0) {
                namepwd.add(parseResponseElement(response, start, j));
                start = j + 1;
            }
        }
        // The text after the last NUL is always added, even if empty, so "\0\0" gives [null, null,
        // null] and passes the size check.
        namepwd.add(parseResponseElement(response, start, endoffset));
        // Exactly two NULs are required: "a\0b" fails with NULs=1 and "a\0b\0c\0d" with NULs=3.
        if (namepwd.size() != 3) {
            throw new fAuthenticationException("Invalid SASL-Plain response - NULs=" + (namepwd.size() - 1));
        }
        return namepwd;
    }
    
    /**
     * Uses the whole array and the configured alternative-ID permission, with debug session id 0.
     */
    public static String processSaslPlainResponse(final byte[] response, final SagCredentials saslCredentials) throws fAuthenticationException, IOException, NamingException {
        return processSaslPlainResponse(response, 0, response.length, fSaslServerLoginContext.ALT_AUTHID_PERMITTED, 0, saslCredentials);
    }
    
    /**
     * Same as the public whole-array form but carries the caller's session id for debug prefixes.
     */
    private static String processSaslPlainResponse(final byte[] response, final int session_id, final SagCredentials saslCredentials) throws fAuthenticationException, IOException, NamingException {
        return processSaslPlainResponse(response, 0, response.length, fSaslServerLoginContext.ALT_AUTHID_PERMITTED, session_id, saslCredentials);
    }
    
    public static ArrayList<String> parseSaslPlainResponse(final byte[] response) throws fAuthenticationException {
        return parseSaslPlainResponse(response, 0, response.length);
    }
    
    /**
     * An empty element yields null, so callers test for absence rather than an empty string.
     */
    private static String parseResponseElement(final byte[] response, final int start, final int end) {
        final int size = end - start;
        if (size == 0) {
            return null;
        }
        return new String(response, start, size);
    }
    
    /**
     * With no configured list, every mechanism name is accepted.
     */
    public static boolean isMechanismEnabled(final String mechanism) {
        if (fSaslServerLoginContext.ENABLED_MECHANISMS == null) {
            return true;
        }
        for (int j = 0; j != fSaslServerLoginContext.ENABLED_MECHANISMS.length; ++j) {
            if (mechanism.equalsIgnoreCase(fSaslServerLoginContext.ENABLED_MECHANISMS[j])) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Returns the first name in the caller's order that is enabled, or null if none is or the
     * array is empty; with no configured list it is simply mechlist[0].
     */
    public static String getEnabledMechanism(final String[] mechlist) {
        for (int j = 0; j != mechlist.length; ++j) {
            final String mech = mechlist[j];
            if (isMechanismEnabled(mech)) {
                return mech;
            }
        }
        return null;
    }
    
    /**
     * " PLAIN , DIGEST-MD5" becomes ["PLAIN", "DIGEST-MD5"]; a blank or whitespace-only value
     * returns null, which means all mechanisms are allowed rather than none.
     */
    private static String[] getEnabledMechanisms(final String propname) {
        final String prop = fSystemConfiguration.getProperty(propname);
        if (prop == null) {
            return null;
        }
        final String[] plist = prop.split(",");
        for (int j = 0; j != plist.length; ++j) {
            plist[j] = plist[j].trim();
        }
        if (plist.length == 1 && plist[0].length() == 0) {
            return null;
        }
        return plist;
    }
    
    static {
        // Runs once at class load, so configuration changes made later are not seen by this class.
        ALT_AUTHID_PERMITTED = "Y".equalsIgnoreCase(fSystemConfiguration.getProperty("Nirvana.auth.permit_altuser", "N"));
        ENABLED_MECHANISMS = getEnabledMechanisms("Nirvana.sasl.server.mechanisms");
        PASSWD_CHARSET = fSystemConfiguration.getProperty("Nirvana.password.charset", "UTF-8");
        String hname;
        try {
            // The host lookup happens at class load; any failure is logged at info level and falls
            // back to "localhost".
            hname = InetAddress.getLocalHost().getCanonicalHostName();
        }
        catch (Exception e) {
            fConstants.logger.info("SaslServerLoginContext failed to determine local hostname - " + e);
            hname = "localhost";
        }
        URI_hostname = hname;
        authenticationMandatory = fAuthentication.authenticationMandatory;
    }
    
    /**
     * Answers the SASL provider's callbacks from the directory. A NameCallback stores the username
     * and fetches its password, which a later PasswordCallback hands over once and then clears, so
     * these depend on the provider asking for the name first. An AuthorizeCallback succeeds only
     * after a name was seen and when the authorization ID is absent, equal to the authentication
     * ID, or alternative IDs are permitted.
     */
    public static class CredentialsHandler implements CallbackHandler
    {
        private final fAdapterDirectory dtory;
        private String username;
        private char[] password;
        
        public CredentialsHandler() {
            // The directory instance is taken once, when the handler is constructed.
            this.dtory = fAdapterDirectory.getInstance();
        }
        
        @Override
        public void handle(final Callback[] callbacks) throws IOException {
            for (final Callback cb : callbacks) {
                if (fAuthConstants.sDebug) {
                    fConstants.logger.log(debugPrefix(0) + "Callback=" + cb + "/" + callbacks.length);
                }
                if (cb instanceof AuthorizeCallback) {
                    final AuthorizeCallback ac = (AuthorizeCallback)cb;
                    if (fAuthConstants.sDebug) {
                        fConstants.logger.log(debugPrefix(0) + "AuthorizeCallback: AuthenticationID=" + ac.getAuthenticationID() + ", AuthorisationID=" + ac.getAuthorizationID() + "/" + ac.getAuthorizedID() + "/" + ac.isAuthorized());
                    }
                    final String authnid = ac.getAuthenticationID();
                    final String authzid = ac.getAuthorizationID();
                    // With alternative IDs disallowed, authnid "alice" and authzid "bob" are
                    // refused, while a null or equal authzid is accepted.
                    final boolean authed = this.username != null && (fSaslServerLoginContext.ALT_AUTHID_PERMITTED || authzid == null || authzid.equals(authnid));
                    ac.setAuthorized(authed);
                }
                else if (cb instanceof NameCallback) {
                    final NameCallback nc = (NameCallback)cb;
                    if (fAuthConstants.sDebug) {
                        fConstants.logger.log(debugPrefix(0) + "NameCallback: Default=" + nc.getDefaultName() + ", Current=" + nc.getName());
                    }
                    // The name is taken from the callback's default, which the provider fills in,
                    // not from a prompt answer.
                    this.username = nc.getDefaultName();
                    try {
                        // Lookup failures become IOException so they fit the handle signature and
                        // abort the provider's evaluation.
                        this.password = (char[])this.getDirectoryPassword(this.username, (Class<?>)char[].class);
                    }
                    catch (Exception e) {
                        throw new IOException("SASL-Server failed on Directory=" + this.dtory + " lookup for username=" + this.username + " - " + e);
                    }
                }
                else if (cb instanceof PasswordCallback) {
                    final PasswordCallback pc = (PasswordCallback)cb;
                    // The password is null if the directory had no PASSWORD attribute; the
                    // provider decides how to treat that.
                    pc.setPassword(this.password);
                    // Cleared so the password is released after one use and a second
                    // PasswordCallback gets null.
                    this.password = null;
                }
                else {
                    // Callback types other than these four are skipped without error.
                    if (!(cb instanceof RealmCallback)) {
                        continue;
                    }
                    final RealmCallback rc = (RealmCallback)cb;
                    if (fAuthConstants.sDebug) {
                        fConstants.logger.log(debugPrefix(0) + "RealmCallback: " + rc.getPrompt() + " Default=" + rc.getDefaultText() + ", Current=" + rc.getText());
                    }
                    // The realm offered by the provider is accepted unchanged.
                    rc.setText(rc.getDefaultText());
                }
            }
        }
        
        /**
         * Converts the stored PASSWORD attribute to the requested type. A missing attribute
         * returns null, while a present attribute with a null value is treated as an empty
         * password. Strings, char arrays and byte arrays are converted through PASSWD_CHARSET; any
         * other stored type is an error.
         */
        private Object getDirectoryPassword(final String username, final Class<?> pwd_type) throws fAuthenticationException, IOException, UnsupportedEncodingException, NamingException {
            final fAttribute attr = this.dtory.lookup(username, "PASSWORD");
            if (attr == null) {
                return null;
            }
            Object value = attr.getValue();
            if (value == null) {
                value = "";
            }
            if (value instanceof String) {
                if (pwd_type == char[].class) {
                    return String.class.cast(value).toCharArray();
                }
                return String.class.cast(value).getBytes(fSaslServerLoginContext.PASSWD_CHARSET);
            }
            else if (value instanceof char[]) {
                if (pwd_type == char[].class) {
                    return value;
                }
                final CharBuffer cbuf = CharBuffer.wrap(char[].class.cast(value));
                final ByteBuffer bbuf = Charset.forName(fSaslServerLoginContext.PASSWD_CHARSET).encode(cbuf);
                // The encoder's backing array may be larger than its content, so it is returned
                // directly only when it spans exactly the encoded bytes; otherwise the remaining
                // bytes are copied out.
                if (bbuf.hasArray() && bbuf.arrayOffset() == 0 && bbuf.position() == 0 && bbuf.limit() == bbuf.array().length) {
                    return bbuf.array();
                }
                final byte[] rc = new byte[bbuf.limit() - bbuf.position()];
                bbuf.get(rc);
                return rc;
            }
            else if (value instanceof byte[]) {
                if (pwd_type == byte[].class) {
                    return value;
                }
                final ByteBuffer bbuf2 = ByteBuffer.wrap(byte[].class.cast(value));
                final CharBuffer cbuf2 = Charset.forName(fSaslServerLoginContext.PASSWD_CHARSET).decode(bbuf2);
                if (cbuf2.hasArray() && cbuf2.arrayOffset() == 0 && cbuf2.position() == 0 && cbuf2.limit() == cbuf2.array().length) {
                    return cbuf2.array();
                }
                // length() is the number of remaining chars, so the copy holds exactly the decoded
                // password.
                final char[] rc2 = new char[cbuf2.length()];
                cbuf2.get(rc2);
                return rc2;
            }
            else {
                if (fAuthConstants.sDebug) {
                    fConstants.logger.log(debugPrefix(0) + "Directory password has unexpected type=" + value.getClass().getName() + " - " + pwd_type.getName() + " for username=" + username);
                }
                throw new fAuthenticationException("Sasl-ServerLoginContext failed to resolve password type=" + value.getClass().getName() + " as " + pwd_type.getName() + " for username=" + username);
            }
        }
    }
    
    /**
     * Adds mechanism reading and status-plus-payload replies to the inherited Message streams.
     */
    private static class ServerMessage extends Message
    {
        public ServerMessage(final fEventInputStream is, final fEventOutputStream os) {
            super(is, os);
        }
        
        public String readMechanism() throws IOException {
            return this.is.readString();
        }
        
        /**
         * One status byte precedes the payload, and flushing ensures the client receives the reply
         * before the server blocks on its next read.
         */
        public void sendChallenge(final byte alertnum, final byte[] msg) throws IOException {
            this.os.writeByte(alertnum);
            this.write(msg);
            this.os.flush();
        }
    }
}
