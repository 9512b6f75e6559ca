/*
 * Runs the SASL login of fSaslClientLoginContext inside a JAAS login module. authenticate accepts
 * only SaslCredentials, runs doLogin on them and records the username on success. commit then
 * needs that username before it hands over to the superclass. logout and abort clear the username,
 * and logout also logs the context out of the driver.
 */
package com.zalvavio.foundation.security.sasl;

import com.zalvavio.foundation.drivers.fDriver;
import com.softwareag.security.jaas.login.SagAbstractLoginModule;
import com.softwareag.security.jaas.login.SagCredentials;

import javax.security.auth.login.LoginException;

/**
 * Performs the SASL login of fSaslClientLoginContext within a JAAS LoginModule.
 */
public class fSaslClientLoginModule extends SagAbstractLoginModule {

  private String userid;
  private SaslCredentials creds;

  /**
   * Carries the context, driver and message channel that doLogin needs, so they can pass through
   * JAAS as credentials.
   */
  public static class SaslCredentials extends SagCredentials {
    private static final long serialVersionUID = 1L;
    
    private final fSaslClientLoginContext ctx;
    private final fDriver driver;
    private final fSaslClientLoginContext.ClientMessage loginProtocol;
    public SaslCredentials(fSaslClientLoginContext ctx,
                           fDriver driver,
                           fSaslClientLoginContext.ClientMessage loginProtocol) {
      this.ctx = ctx;
      this.driver = driver;
      this.loginProtocol = loginProtocol;
    }
  }
  
  protected void initConfiguration() {
    userid = null;
    creds = null;
  }

  protected boolean authenticate(final SagCredentials credentials) {
    if (!(credentials instanceof SaslCredentials)) {
      return false;
    }
    creds = (SaslCredentials) credentials;
    // Any exception from doLogin, such as a failed SASL exchange, gives false instead of
    // propagating, so userid is not set.
    try {
      creds.ctx.doLogin(creds.driver, creds.loginProtocol);
    } catch (Exception ex) {
      return false;
    }
    userid = creds.ctx.getUsername();
    creds.setUserName(userid);
    return true;
  }

  public boolean logout() throws LoginException {
    if (userid == null) {
      return false;
    }

    // creds is cleared only after the context logout returns; on failure the LoginException leaves
    // both creds and userid in place.
    try {
      if (creds != null) {
        creds.ctx.logout(creds.driver);
        creds = null;
      }
    } catch (Exception ex) {
      throw new LoginException(ex.toString());
    }
    
    userid = null;
    return true;
  }

  @Override
  public boolean commit() throws LoginException {
    if (userid == null)
    {
      return false;

    }
    createUserPrincipal = "true";
    super.commit();
    return true;
  }

  /**
   * Always returns true, because a logout failure is swallowed and userid is cleared anyway.
   */
  public boolean abort() {
    try {
      logout();
    } catch (LoginException ex) {
      // The abort completes even when the session cannot be closed.
    }
    userid = null;
    return true;
  }

}
