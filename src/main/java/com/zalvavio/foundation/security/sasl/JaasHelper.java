/*
 * Runs the client side of a JAAS login over an event stream pair. doLogin wraps the streams in a
 * JaasClientMessage, hands it to SaslCredentials together with the context and driver, and drives
 * a LoginContext for the given realm. If the context holds a login response afterwards, that
 * response is returned as is. Otherwise the single SagCredentials left in the subject is sent
 * after a JAAS selector byte, and the server's boolean verdict decides success.
 */
package com.zalvavio.foundation.security.sasl;

import com.zalvavio.foundation.drivers.fDriver;
import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.security.auth.fAuthConstants;
import com.zalvavio.foundation.security.auth.fAuthenticationException;
import com.zalvavio.foundation.security.fDefaultResponse;
import com.zalvavio.foundation.security.fLoginResponse;
import com.softwareag.security.jaas.login.SagCallbackHandler;
import com.softwareag.security.jaas.login.SagCredentials;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.Set;

import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

/**
 * Client-side JAAS login handling for fSaslClientLoginContext.
 */
class JaasHelper {
    /**
     * Throws fAuthenticationException when the subject lacks exactly one SagCredentials or when
     * the server answers false; LoginException and IOException propagate unchanged.
     */
    static fLoginResponse doLogin(String nirvanaRealm, fDriver driver, fEventInputStream is, fEventOutputStream os, fSaslClientLoginContext context, String username, char[] password) throws fAuthenticationException, IOException, LoginException {
        JaasClientMessage message = new JaasClientMessage(is, os);
        SagCredentials saslcreds = new fSaslClientLoginModule.SaslCredentials(context, driver, message);
        saslcreds.setUserName(username);
        saslcreds.setPassword(password);
        // The realm name selects the JAAS configuration entry; the callback handler answers name
        // and password callbacks from saslcreds.
        LoginContext lc = new LoginContext(nirvanaRealm, new SagCallbackHandler(saslcreds));
        lc.login();
        if (fAuthConstants.sDebug) {
            fConstants.logger.log(Defs.JAASLoginContext2String(lc, saslcreds.getUserName()));
        }
        lc.logout();
        // A non-null response means the login modules already finished the exchange through the
        // context, so no credentials are sent here.
        fLoginResponse ret = context.getLoginResponse();
        if (ret == null) {
            // send the SAG credentials left in the subject by the login modules
            Set c = lc.getSubject().getPrivateCredentials(SagCredentials.class);
            // Zero matches and several matches are both rejected, since only one credentials
            // object can be sent.
            if (c.size() != 1) {
                throw new fAuthenticationException("JAAS authentication did not set expected SAG credentials for user=" + username + " - count=" + c.size() + "/" + lc.getSubject());
            }
            SagCredentials creds = (SagCredentials) c.iterator().next();
            // Order matters: selector byte, then serialized credentials, then a blocking read of
            // the verdict.
            message.sendContextSelector(CTXTYPE_JAAS);
            message.sendCredentials(creds);
            if (!message.isAuthenticated()) {
                throw new fAuthenticationException("JAAS authentication failed for user=" + username);
            }
            ret = new fDefaultResponse(true);
        }
        return ret;
    }

    private static final byte[] CTXTYPE_JAAS = new byte[] { Defs.AuthType_JAAS };

    private static class JaasClientMessage extends fSaslClientLoginContext.ClientMessage {
        public JaasClientMessage(fEventInputStream is, fEventOutputStream os) {
            super(is, os);
        }

        /**
         * Java-serializes the credentials in memory and writes them as one byte array. The flush
         * pushes the array to the server before isAuthenticated blocks waiting for a reply.
         */
        public void sendCredentials(SagCredentials creds) throws IOException {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(baos);
            oos.writeObject(creds);
            this.os.writeByteArray(baos.toByteArray());
            this.os.flush();
        }

        /**
         * Blocks for the single boolean that fExtAuthServerLoginContext.login writes in its
         * finally block; true means accepted.
         */
        public boolean isAuthenticated() throws IOException {
            return this.is.readBoolean();
        }
    }
}
