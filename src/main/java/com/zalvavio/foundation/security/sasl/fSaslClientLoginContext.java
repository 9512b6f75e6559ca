package com.zalvavio.foundation.security.sasl;

import com.zalvavio.foundation.base.fException;
import com.zalvavio.foundation.drivers.fDriver;
import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.security.auth.fAuthConstants;
import com.zalvavio.foundation.security.auth.fAuthenticationException;
import com.zalvavio.foundation.security.auth.fSAGInternalUserRepositoryAdapter;
import com.zalvavio.foundation.security.fClientLoginContext;
import com.zalvavio.foundation.security.fDefaultLoginContext;
import com.zalvavio.foundation.security.fDefaultResponse;
import com.zalvavio.foundation.security.fLoginContext;
import com.zalvavio.foundation.security.fLoginContextSSLAttributes;
import com.zalvavio.foundation.security.fLoginResponse;
import com.zalvavio.foundation.security.fSubject;
import com.zalvavio.foundation.utils.fSystemConfiguration;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Arrays;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.sasl.RealmCallback;
import javax.security.sasl.RealmChoiceCallback;
import javax.security.sasl.Sasl;
import javax.security.sasl.SaslClient;
import javax.security.sasl.SaslException;

/**
 * SASL-based Login-Context for the client-side in order to obtain a fSubject from the client perspective. The client side code uses the
 * driver protocol, username and password provided to obtain and use an appropriate {@link SaslClient} to create an initial SASL negotiation with the server.
 * 
 */
public class fSaslClientLoginContext extends fDefaultLoginContext implements fLoginContextSSLAttributes
{
  /**
   * The name of the system property for the JAAS key used for a JAAS-based client login
   */
  public static final String SYSPROP_JAASKEY = "Nirvana.auth.client.jaaskey";
  
  /**
   * A dummy value used to indicate that no JAAS authentication must be performed. Using this value for the system property
   * {@link #SYSPROP_JAASKEY} forces a "regular"/non-JAAS-based login to the server.
   */
  private static final String JAASKEY_COMPAT_NOAUTH = "noauth";
  
  /** The list of preferred SASL mechanisms tried in order of preference */
  private static final String[] MECHPREFS = {"PLAIN","CRAM-MD5","DIGEST-MD5","EXTERNAL"};
  
  /**
   * Any override to the mechanisms preference, set via a System-property.
   */
  private static String MECH_OVERRIDE = fSystemConfiguration.getProperty("Nirvana.sasl.client.mechanism");
  
  /**
   * Whether the client should pre-hash its password when a CRAM-MD5 or DIGEST-MD5 mechanism is used.
   */
  private static boolean PASSWORD_PREHASH = Boolean.parseBoolean(fSystemConfiguration.getProperty("Nirvana.sasl.client.enablePrehash"));
  
  static void setMechOverride(String mech) {
    MECH_OVERRIDE = mech;
  }
  
  public static void setPasswordPrehash(boolean flag) {
    PASSWORD_PREHASH = flag;
  }
  
  /**
   * The hashing algorithm to use if the client opts to prehash their passwords.
   */
  private static final String HASH_TYPE = fSystemConfiguration.getProperty("Nirvana.sasl.client.prehashtype");
  
  /**
   * The SASL session context byte - 0xFE
   */
  private static final byte[] CTXTYPE_SASL = {(byte)254};
  
  private final String driver_protocol ;
  private final CredentialsHolder creds;
  private fLoginResponse loginrsp ;
  private String keyStorePath;
  private String keyStorePass;
  private String keyStoreCert;
  private String trustStorePath;
  private String trustStorePass;
  private String sslProtocol;
  private String[] enabledCiphers;
  private String pkcs11NSSConfigFile;
  private String pkcs11NSSName;
  
  private boolean isCramOrDigest = false;

  String getUsername() {
    return creds.username;
  }
  
  fLoginResponse getLoginResponse() {
    return loginrsp ;
  }

  private static int session_id_counter = 0;
  private int session_id;
  /**
   * The ID only labels debug log lines, and locking on the class keeps the counter consistent
   * across threads within one JVM.
   */
  private void setDebugSessionID() {
    // note that this doesn't have to be unique across JVMs, just within the JVM 
    synchronized (getClass()) {
      session_id = ++session_id_counter;
    }
  }
  private static String debugPrefix(int session_id) {
    return "SASL-ClientLoginContext/" + session_id + ": [debug] ";
  }
  private String debugPrefix() {
    return debugPrefix(session_id);
  }
  
  public fSaslClientLoginContext(String protocol, String username, String password) {
    super(username) ;
    creds = new CredentialsHolder(username, password);
    // Lowercased so that the nhp and nhps checks in doLogin match whatever case the caller used.
    driver_protocol = protocol.toLowerCase();
  }
  
  @Override
  public fLoginResponse login(fDriver driver) throws fException {
    try {
      return login(driver,
                   new fEventInputStream(driver.getInputStream()),
                   new fEventOutputStream(driver.getOutputStream()));
    } catch (Exception ex) {
      // An fException is rethrown as it is; anything else is wrapped along with the driver class
      // name.
      if (ex instanceof fException) {
        throw (fException) ex;
      } else {
        throw new fException("SASL-Authentication failed with driver=" + 
                             ((driver == null) ? null : driver.getClass().getName()), ex);
      }
    }
  }

  @Override
  public fLoginResponse login(fDriver driver, fEventInputStream eis, fEventOutputStream eos)
      throws fAuthenticationException, IOException {
    fLoginContext lc = null;
    
    // check for JAAS-based login, even though SASL-based login is used
    String jaaskey = fSystemConfiguration.getProperty(SYSPROP_JAASKEY);

    if (fAuthConstants.sDebug) {
      setDebugSessionID();
      fConstants.logger.log(debugPrefix() + "Authenticating user=" + creds.username + " with JAAS=" + jaaskey + 
                            " - driver=" + ((driver == null) ? null : driver.getClass().getName()));
    }
    // Any JAAS key other than "noauth" replaces the whole SASL exchange with a JAAS login.
    if ((jaaskey != null) && (!jaaskey.equals(JAASKEY_COMPAT_NOAUTH))) {
      // do regular JAAS based authentication and be done with it, no need for a SASL login then
      try {
        loginrsp = JaasHelper.doLogin(jaaskey, driver, eis, eos, this, creds.username, creds.password.toCharArray());
        lc = this;
      }
      catch (Exception ex) {
        if (fAuthConstants.sDebug) {
          fConstants.logger.log(debugPrefix() + "JAAS authentication failed for user=" + creds.username + " - " + ex);
        }
        if (ex instanceof fAuthenticationException) {
          throw (fAuthenticationException) ex;
        } else if (ex instanceof IOException) {
          throw (IOException) ex;
        } else {
          throw new fAuthenticationException(ex);
        }
      }
    } else {
      // do regular SASL-based authentication with the appropriate protocol/message handling
      ClientMessage loginProtocol = new ClientMessage(eis, eos);
      try {
        lc = doLogin(driver, loginProtocol);
      } catch (Exception ex) {
        if (fAuthConstants.sDebug) {
          fConstants.logger.log(debugPrefix() + "SASL negotiation failed - " + ex);
        }
        if (ex instanceof fAuthenticationException) {
          throw (fAuthenticationException) ex;
        } else if (ex instanceof IOException) {
          throw (IOException) ex;
        } else {
          throw new fAuthenticationException(ex);
        }
      }
    }
    
    // bind the resulting identity to the driver
    
    final fSubject subject;
    // When this context did the login, whether through JAAS or a finished SASL exchange, the
    // subject is the lowercased username plus the local host name; a fallback context supplies its
    // own subject instead.
    if (lc == this) {
      String localHostName = InetAddress.getLocalHost().getHostName();
      subject = new fSubject(creds.username.toLowerCase(), localHostName);
    } else {
      subject = lc.getSubject();
    }
    
    setSubject(subject);
    // A null driver still gets a subject on this context; it just isn't bound to a driver.
    if (driver != null) {
      driver.setSubject(subject);
    }
    
    return loginrsp;
  }
  
  fLoginContext doLogin(final fDriver driver, final ClientMessage msgVisitor)
      throws fException, IOException, ClassNotFoundException {
    // if an MECH_OVERRIDE is set use this mechanism only or fallback to our defaults
    final String[] mechs = MECH_OVERRIDE == null ? MECHPREFS : new String[] { MECH_OVERRIDE };
    final String hostName = driver.getConnectionDetails().getHost();
    final String protocol = "NirvanaSASL";
    // The result becomes the server name in the Digest URI, so it has to match the name the server
    // expects.
    final String serverName = Defs.checkAgainstLocalHostNames(hostName, hostName);
    fConstants.logger.debug(debugPrefix() + "client using Digest URI for server: " + serverName);
  
    SaslClient client = null;
    for (String mech : mechs) {
      // Set on every attempt so that the password callback, which runs while the client is
      // created, knows whether the mechanism being tried is CRAM-MD5 or DIGEST-MD5.
      isCramOrDigest = mech.equalsIgnoreCase("DIGEST-MD5") || mech.equalsIgnoreCase("CRAM-MD5"); 
      client = Sasl.createSaslClient(new String[]{mech}, null, protocol, serverName, null, creds);
      if (client != null) {
        break;
      }
    }
    // Every mechanism in the list failed to give a client, including a single overridden one, so
    // no SASL login can start.
    if (client == null) {
      throw new SaslException("Failed to create SASL client for mechs=" + Arrays.asList(mechs) + ", proto=" + protocol);
    }
    String  saslmech = client.getMechanismName();
    byte[]  response = null;
    try {
      // A mechanism with an initial response gets an empty challenge so that it answers at once;
      // otherwise the first response is null and only the mechanism name is sent.
      byte[]  svrchallenge = client.hasInitialResponse() ? Message.NULLMSG : null; 
  
      // The selector byte has to go out before any SASL data so the server reads what follows as a
      // SASL exchange.
      msgVisitor.sendContextSelector(CTXTYPE_SASL); // indicate a SASL login - 0xFE
  
      if (fAuthConstants.sDebug) {
        fConstants.logger.log(debugPrefix() + "Mechanism=" + saslmech + ", srvname=" + serverName +
                              ", initial challenge=" + ((svrchallenge == null) ? null : (svrchallenge.length + "/" + new String(svrchallenge))) + 
                              " - state=" + msgVisitor.status);
      }
      // Status byte from the server: 1 means more challenges follow, 2 means the server has
      // finished, 3 means failure (raised in readChallenge) and 4 hands off to a non-SASL login
      // context.
      while (!client.isComplete()) {
        // send response
        response = (svrchallenge == null) ? null : client.evaluateChallenge(svrchallenge);
        if (fAuthConstants.sDebug) {
          fConstants.logger.log(debugPrefix() + "Constructed response=" + ((response == null) ? null : (response.length + "/" + new String(response))) +
                                " - state=" + msgVisitor.status + ", complete=" + client.isComplete());
        }
        // When the server has already finished (status 2), any further response from the client
        // means the two sides disagree about how many steps the exchange has.
        if (msgVisitor.status == 2 && response != null) {
          throw new SaslException("Protocol out of sync during SASL-" + client.getMechanismName() + " for user=" + creds.username + " - " + new String(response));
        }
        // A completed client with no final data has nothing left to send, so no extra frame is
        // written.
        if (!client.isComplete() || response != null) {
          msgVisitor.sendResponse(saslmech, response);
        }
        // The mechanism name goes only with the first response, and later frames carry just the
        // payload.
        saslmech = null;
        if (msgVisitor.status == 1) {
          // we're not yet finished, more steps needed
          svrchallenge = msgVisitor.readChallenge(client.getMechanismName(), creds.username);

          if (fAuthConstants.sDebug) {
            fConstants.logger.log(debugPrefix() + "Received challenge=" + ((svrchallenge == null) ? null : (svrchallenge.length + "/" + new String(svrchallenge))) + " - state=" + msgVisitor.status);
          }
        }
        
        // note: we may well have updated the status in the branch above
        if (msgVisitor.status == 4) {
          final fLoginContext lc ;
          // The nhp and nhps protocols have no fallback login context, so status 4 on them fails
          // with code 1.
          if (driver_protocol.equals("nhp") || driver_protocol.equals("nhps")) {
            throw new fAuthenticationException(1) ;
          }
          else {
            // The fallback context logs in over the same driver, and its subject is used instead
            // of this one.
            lc = fClientLoginContext.getInstance(driver_protocol, creds.username.toLowerCase());
            loginrsp = lc.login(driver);
          }
          return lc;
        }
      }
      
      // the SASL client completed the exchange, so treat the client as authenticated
      loginrsp = new fDefaultResponse(true);
    } finally {
      try {
        // The client is disposed on every exit path, including a thrown exception or the status 4
        // hand-off; a failure to dispose is only logged, so it never hides the real result.
        client.dispose();
      } catch (Throwable wrnex) {
        fConstants.logger.log(debugPrefix() + "Failed to dispose of " + 
                              client.getClass().getName() + " for mech=" + saslmech + " - " + wrnex);
      }
    }
    return this;
  }

  //--------------------------------------------
  // helper classes
  //--------------------------------------------
  
  /**
   * Holder of a (SASL) callback to be invoked based on the particular SASL mech (as found in MECHPREFS);
   * details, including username and password, are held as members
   */
  public class CredentialsHolder implements CallbackHandler {
    public final String username ;
    private final String password ;
    public CredentialsHolder(String username, String password) {
      // A null password becomes empty so the callbacks never pass null to toCharArray.
      if (password == null) {
        password = "";
      }
      this.username = username ;
      this.password = password ;
    }
    @Override
    public void handle(Callback[] callbacks) {
      for (Callback cb : callbacks) {
        if (fAuthConstants.sDebug) {
          // debugPrefix(0) is used because the handler can run before a session ID has been
          // assigned.
          fConstants.logger.log(debugPrefix(0) + "Callback=" + cb + "/" + callbacks.length);
        }
        if (cb instanceof NameCallback) {
          NameCallback nc = (NameCallback) cb;
          if (fAuthConstants.sDebug) {
            fConstants.logger.log(debugPrefix(0) + "NameCallback: Default=" + nc.getDefaultName() + ", Current=" + nc.getName());
          }
          nc.setName(username);
        } else if (cb instanceof PasswordCallback) {
          PasswordCallback pc = (PasswordCallback) cb;
          // Prehashing applies only when both the mechanism is CRAM-MD5 or DIGEST-MD5 and the
          // prehash flag is set; the server then has to compare against the same hash type.
          if(isCramOrDigest && PASSWORD_PREHASH) {
            // Hash Password if it's going to be sent over the wire
            pc.setPassword(fSAGInternalUserRepositoryAdapter.hashedPassword(username, password, HASH_TYPE).toCharArray());
          } else {
            // default to plain text password
            pc.setPassword(password.toCharArray());
          }
        } else if (cb instanceof RealmCallback) {
          RealmCallback rc = (RealmCallback) cb;
          if (fAuthConstants.sDebug) {
            fConstants.logger.log(debugPrefix(0) + "RealmCallback: " + 
                                  rc.getPrompt() + " Default=" + rc.getDefaultText() + ", Current=" + rc.getText());
          }
          // The realm is never asked for; the mechanism's default is always accepted.
          rc.setText(rc.getDefaultText()) ; // use default
        } else if (cb instanceof RealmChoiceCallback) {
          RealmChoiceCallback rc = (RealmChoiceCallback) cb;
          if (fAuthConstants.sDebug) {
            fConstants.logger.log(debugPrefix(0) + "RealmChoiceCallback: " + 
                                  rc.getPrompt() + " Choices=" + Arrays.asList(rc.getChoices()) + "/Default=" + rc.getDefaultChoice() + 
                                  ", Selected=" +  Arrays.asList(rc.getSelectedIndexes()) + "/allowmult=" + rc.allowMultipleSelections());
          }
          // Only the default realm is picked, even when more than one may be selected.
          rc.setSelectedIndex(rc.getDefaultChoice()) ;
        }
      }
    }
  }
  
  /**
   * Sends client SASL frames and reads server challenges, tracking the status byte the server last
   * sent.
   */
  static class ClientMessage extends Message
  {
    public ClientMessage(fEventInputStream is, fEventOutputStream os) {
      super(is, os);
    }
    
    /**
     * Starts at 1 so that the first pass through the loop reads a challenge.
     */
    public byte status = 1 ;
    public byte[] readChallenge(String saslmech, String username) throws fAuthenticationException, IOException,
        ClassNotFoundException
    {
      // The status byte comes before each challenge and is kept so that doLogin can branch on it.
      status = is.readByte() ;
      if(status == 3) {
        throw new fAuthenticationException("Authentication failed during SASL-" + saslmech + " for user=" + username) ;
      }
      return readMessage() ;
    }
    
    /**
     * Writes the context selector bytes that tell the server which kind of login follows.
     */
    public void sendContextSelector(byte[] cbytes) throws IOException
    {
      os.write(cbytes);
    }
    
    public void sendResponse(String saslmech, byte[] responsebuf) throws IOException
    {
      // A null name means this is not the first frame, so only the payload is written.
      if (saslmech != null) {
        os.writeString(saslmech);
      }
      write(responsebuf);
      // Flushed so that the server gets the frame before this side blocks reading the next
      // challenge.
      os.flush() ;
    }
  }

  /* (non-Javadoc)
   * @see com.zalvavio.foundation.security.fLoginContextSSLAttributes#setKeyStore(java.lang.String, java.lang.String, java.lang.String)
   */
  @Override
  public void setKeyStore(String keyStorePath, String keyStorePass, String keyStoreCert)
  {
    this.keyStorePath = keyStorePath;
    this.keyStorePass = keyStorePass;
    this.keyStoreCert = keyStoreCert;
  }

  /* (non-Javadoc)
   * @see com.zalvavio.foundation.security.fLoginContextSSLAttributes#setTrustStore(java.lang.String, java.lang.String)
   */
  @Override
  public void setTrustStore(String trustStorePath, String trustStorePass)
  {
    this.trustStorePath = trustStorePath;
    this.trustStorePass = trustStorePass;
  }

  /* (non-Javadoc)
   * @see com.zalvavio.foundation.security.fLoginContextSSLAttributes#setSSLProtocol(java.lang.String)
   */
  @Override
  public void setSSLProtocol(String protocol)
  {
    this.sslProtocol = protocol;
  }

  /* (non-Javadoc)
   * @see com.zalvavio.foundation.security.fLoginContextSSLAttributes#setEnabledCiphers(java.lang.String[])
   */
  @Override
  public void setEnabledCiphers(String[] ciphers)
  {
    this.enabledCiphers = ciphers;
  }

  /* (non-Javadoc)
   * @see com.zalvavio.foundation.security.fLoginContextSSLAttributes#setPKCS11NSSConfigFile(java.lang.String)
   */
  @Override
  public void setPKCS11NSSConfigFile(String pkcs11NSSConfigFile)
  {
    this.pkcs11NSSConfigFile = pkcs11NSSConfigFile;
    
  }

  /* (non-Javadoc)
   * @see com.zalvavio.foundation.security.fLoginContextSSLAttributes#setPKCS11NSSName(java.lang.String)
   */
  @Override
  public void setPKCS11NSSName(String pkcs11NSSName)
  {
    this.pkcs11NSSName = pkcs11NSSName;
    
  }

  /* (non-Javadoc)
   * @see com.zalvavio.foundation.security.fLoginContextSSLAttributes#getKeyStorePath()
   */
  @Override
  public String getKeyStorePath()
  {
    return keyStorePath;
  }

  /* (non-Javadoc)
   * @see com.zalvavio.foundation.security.fLoginContextSSLAttributes#getKeyStorePass()
   */
  @Override
  public String getKeyStorePass()
  {
    return keyStorePass;
  }

  /* (non-Javadoc)
   * @see com.zalvavio.foundation.security.fLoginContextSSLAttributes#getKeyStoreCert()
   */
  @Override
  public String getKeyStoreCert()
  {
    return keyStoreCert;
  }

  /* (non-Javadoc)
   * @see com.zalvavio.foundation.security.fLoginContextSSLAttributes#getTrustStorePath()
   */
  @Override
  public String getTrustStorePath()
  {
    return trustStorePath;
  }

  /* (non-Javadoc)
   * @see com.zalvavio.foundation.security.fLoginContextSSLAttributes#getTrustStorePass()
   */
  @Override
  public String getTrustStorePass()
  {
    return trustStorePass;
  }

  /* (non-Javadoc)
   * @see com.zalvavio.foundation.security.fLoginContextSSLAttributes#getProtocol()
   */
  @Override
  public String getProtocol()
  {
    return sslProtocol;
  }

  /* (non-Javadoc)
   * @see com.zalvavio.foundation.security.fLoginContextSSLAttributes#getEnabledCiphers()
   */
  @Override
  public String[] getEnabledCiphers()
  {
    return enabledCiphers;
  }

  /* (non-Javadoc)
   * @see com.zalvavio.foundation.security.fLoginContextSSLAttributes#getPKCS11NSSConfigFile()
   */
  @Override
  public String getPKCS11NSSConfigFile()
  {
    return pkcs11NSSConfigFile;
  }

  /* (non-Javadoc)
   * @see com.zalvavio.foundation.security.fLoginContextSSLAttributes#getPKCS11NSSName()
   */
  @Override
  public String getPKCS11NSSName()
  {
    return pkcs11NSSName;
  }
}
