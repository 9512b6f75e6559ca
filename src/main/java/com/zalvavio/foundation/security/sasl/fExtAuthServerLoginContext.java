/*
 * Runs the server side of a JAAS login. It reads credentials from the client, authenticates them
 * and writes a boolean verdict, then on success binds an fSubject to this context and the driver.
 * The wire format is chosen by the jaascompat property: 'F' reads the compat format, 'N' reads
 * Java-serialized credentials, and any other value inspects the first six bytes. Serialized input
 * goes through an ObjectInputStream that accepts only a SagCredentials root and member classes
 * from a short package list. When debugging is on, a per-session id is added to log lines.
 */
package com.zalvavio.foundation.security.sasl;

import com.zalvavio.foundation.base.fException;
import com.zalvavio.foundation.drivers.fDriver;
import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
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

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

public class fExtAuthServerLoginContext extends fDefaultServerLoginContext {
    /**
     * Only 'F' and 'N' change behaviour; the default "Y", or any other first letter, means
     * auto-detect in receiveCredentials.
     */
    private static final char COMPATMODE = fSystemConfiguration.getProperty("Nirvana.auth.server.jaascompat", "Y").toUpperCase().charAt(0);

    // JAAS-type values used by the old-compat credentials format
    private static final int COMPAT_JAASTYPE_SERVER = 0;
    /**
     * First byte of a compat message: 0 is followed by username and password strings, 1 by
     * serialized credentials.
     */
    private static final int COMPAT_JAASTYPE_MUTUAL = 1;

    // Java serialisation stream header magic bytes
    private static final byte STREAM_MAGIC1 = (byte) 0xAC;
    private static final byte STREAM_MAGIC2 = (byte) 0xED;

    // auto-increment ID to help tie-up debug lines for session stepping
    private static int session_id_counter;
    /**
     * Assigned only when debugging is on, so it stays 0 otherwise.
     */
    private int session_id;

    private void setDebugSessionID() {
        // The lock on the class object lets concurrent instances take distinct ids from the static
        // counter.
        synchronized (this.getClass()) {
            this.session_id = ++session_id_counter;
        }
    }

    private String debugPrefix() {
        return "JAAS-ServerLoginContext/" + this.session_id + ": [debug] ";
    }

    @Override
    public fServerLoginContext newInstance() {
        // Each session gets a fresh context, so per-session fields such as session_id are not
        // shared.
        return new fExtAuthServerLoginContext();
    }

    @Override
    public fLoginResponse login(fDriver driver) throws fException {
        try {
            return this.login(driver, new fEventInputStream(driver.getInputStream()), new fEventOutputStream(driver.getOutputStream()));
        } catch (Exception e) {
            if (e instanceof fException) {
                throw (fException) e;
            }
            throw new fException("JAAS-Authentication failed with driver=" + (driver == null ? null : driver.getClass().getName()), e);
        }
    }

    @Override
    public fLoginResponse login(fDriver driver, fEventInputStream is, fEventOutputStream os) throws IOException, fException {
        if (fAuthConstants.sDebug) {
            this.setDebugSessionID();
        }

        boolean okay = false;
        Object sagretobj = null;
        String username_retrieved = null;
        SagCredentials sagcreds = null;

        try {
            if (fAuthConstants.sDebug) {
                fConstants.logger.log(this.debugPrefix() + "New session with driver=" + (driver == null ? null : driver.getClass().getName()) + ", compat=" + COMPATMODE);
            }

            sagretobj = this.receiveCredentials(is);
            if (fAuthConstants.sDebug) {
                fConstants.logger.log(this.debugPrefix() + "Authenticating SAG-JAAS credentials=" + (sagretobj == null ? null : sagretobj.getClass().getName() + "/" + sagretobj));
            }
            // A ClassCastException here is not caught locally; false is still sent and the outer
            // login wraps the exception.
            sagcreds = (SagCredentials) sagretobj;

            // copy transport details from the driver into the credentials
            this.extractTransportCredentials(sagcreds, driver);

            // With authentication disabled, any well-formed credentials are accepted and the
            // username comes from the credentials themselves.
            if (!fAuthentication.authenticationEnabled) {
                okay = true;
            } else {
                username_retrieved = fAuthentication.authenticate(sagcreds);
                okay = true;
            }
        } catch (IOException ioe) {
            if (fAuthConstants.sDebug) {
                fConstants.logger.log(this.debugPrefix() + "Authentication failed - " + ioe);
            }
            throw ioe;
        } catch (ClassNotFoundException cnfe) {
            if (fAuthConstants.sDebug) {
                fConstants.logger.log(this.debugPrefix() + "Authentication failed - " + cnfe);
            }
            throw new fException(cnfe);
        } finally {
            os.writeBoolean(okay);
            os.flush();
        }

        if (!okay) {
            String username = sagcreds == null ? null : sagcreds.getUserName() + "/" + sagcreds;
            if (fAuthConstants.sDebug) {
                fConstants.logger.log(this.debugPrefix() + "Failed to authenticate username=" + username);
            }
            throw new fAuthenticationException("Failed to authenticate JAAS-based credentials for username=" + username);
        }

        // prefer the username returned by authentication, otherwise the lowercased credentials username
        String username = username_retrieved == null ? sagcreds.getUserName().toLowerCase() : username_retrieved;

        // remote address of the client
        String remote = driver == null ? "localhost" : this.getRemoteAddress(driver);

        // The subject records the remote address, or "localhost" without a driver, and whether
        // authentication was enabled.
        fSubject subj = new fSubject(username, remote, fAuthentication.authenticationEnabled);
        if (fAuthConstants.sDebug) {
            fConstants.logger.log(this.debugPrefix() + "Authenticated user=" + username + " as " + subj);
        }
        setSubject(subj);
        if (driver != null) {
            driver.setSubject(subj);
        }

        return new fDefaultResponse(true);
    }

    private Object receiveCredentials(fEventInputStream is) throws IOException, ClassNotFoundException {
        // A forced mode skips the byte inspection entirely.
        if (COMPATMODE == 'F') {
            return this.receiveCredentialsCompat(is);
        }
        if (COMPATMODE == 'N') {
            return this.receiveCredentialsSAG(is);
        }

        // assume non-compat if it's got a serialisation stream header at start (byte at
        // index 4 is magic1, byte at index 5 is magic2)
        // -- it'd be just too weird if a compat message included this.
        byte[] buf = new byte[6];
        // Any short read is rejected, e.g. reading 5 bytes throws IllegalArgumentException.
        // rollback then pushes the 6 bytes back, so the chosen reader starts from the first byte.
        int nb = is.read(buf);
        if (nb != buf.length) {
            throw new IllegalArgumentException("Insufficient credentials data for any compat mode - read=" + nb);
        }
        is.rollback(buf);
        // A leading 0 could be a compat server-type byte; only when bytes 4 and 5 also hold the
        // serialization magic 0xAC 0xED is the serialized reader used. Any other first byte, e.g.
        // 1 for mutual, goes to the compat reader, which handles or rejects it.
        if (buf[0] == COMPAT_JAASTYPE_SERVER) {
            if (buf[4] == STREAM_MAGIC1 && buf[5] == STREAM_MAGIC2) {
                return this.receiveCredentialsSAG(is);
            }
            return this.receiveCredentialsCompat(is);
        }
        return this.receiveCredentialsCompat(is);
    }

    private Object receiveCredentialsSAG(fEventInputStream is) throws IOException, ClassNotFoundException {
        byte[] bytes = is.readByteArray();
        ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
        // resolveClass runs once per class descriptor. The first one resolved must be a
        // SagCredentials subtype and becomes rootClass, and each later class must pass
        // isAllowedCredentialsMember. Proxy classes are refused until the root is resolved.
        ObjectInputStream ois = new ObjectInputStream(bais) {
            private boolean rootResolved;
            private Class<?> rootClass;

            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                Class<?> cls = super.resolveClass(desc);
                if (!this.rootResolved) {
                    if (!SagCredentials.class.isAssignableFrom(cls)) {
                        throw new InvalidClassException(desc.getName(), "Unexpected credentials type");
                    }
                    this.rootResolved = true;
                    this.rootClass = cls;
                } else if (!isAllowedCredentialsMember(cls, this.rootClass)) {
                    throw new InvalidClassException(desc.getName(), "Unexpected credentials content type");
                }
                return cls;
            }

            @Override
            protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
                if (!this.rootResolved) {
                    throw new InvalidClassException("Unexpected credentials type");
                }
                return super.resolveProxyClass(interfaces);
            }
        };
        // A rejected class aborts with InvalidClassException, an IOException, which login logs and
        // rethrows after sending false.
        return ois.readObject();
    }

    private static boolean isAllowedCredentialsMember(Class<?> cls, Class<?> root) {
        // Arrays are unwrapped to their element type, e.g. String[][] is checked as String.
        while (cls.isArray()) {
            cls = cls.getComponentType();
        }
        // Supertypes of the root, such as Object or its interfaces, are allowed.
        if (cls.isPrimitive() || cls.isAssignableFrom(root)) {
            return true;
        }
        String pkg = packageOf(cls);
        // Packages must match exactly, so java.util.HashMap passes but a class in
        // java.util.concurrent does not.
        return pkg.equals("java.lang") || pkg.equals("java.util") || pkg.equals("java.math")
                || pkg.equals("java.security.cert") || pkg.equals(packageOf(SagCredentials.class)) || pkg.equals(packageOf(root));
    }

    private static String packageOf(Class<?> cls) {
        String name = cls.getName();
        // For a class in the default package there is no dot, lastIndexOf gives -1, and the result
        // is "".
        return name.substring(0, Math.max(0, name.lastIndexOf('.')));
    }

    private Object receiveCredentialsCompat(fEventInputStream is) throws IOException, ClassNotFoundException {
        // Type 1 delegates to the serialized reader and type 0 reads two strings. Any other value
        // throws IllegalArgumentException, which login does not catch itself; false is still sent,
        // and the outer login wraps the exception.
        byte jaastype = is.readByte();
        if (fAuthConstants.sDebug) {
            fConstants.logger.log(this.debugPrefix() + "Receiving credentials in compat-mode=" + jaastype);
        }
        if (jaastype == COMPAT_JAASTYPE_MUTUAL) {
            return this.receiveCredentialsSAG(is);
        }
        if (jaastype != COMPAT_JAASTYPE_SERVER) {
            throw new IllegalArgumentException("Invalid JAAS-type compat-mode=" + jaastype);
        }
        String username = is.readString();
        String password = is.readString();
        // The strings are read in the order username, then password.
        return fAuthentication.constructCredentials(username, password);
    }
}
