/*
 * Chooses and builds the client-side login context for a connection protocol, and builds the
 * subject a client context logs in as. The static getInstance methods map a protocol string onto a
 * concrete context, and once reset has cleared the shared static switch they return an anonymous
 * context instead. The instance setters store a virtual host name and extra principals that
 * createSubject reads later, so they must be called before it.
 */
package com.zalvavio.foundation.security;

import com.zalvavio.foundation.collections.Vector;
import com.zalvavio.foundation.drivers.fConnectionDetails;
import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.security.sasl.fSaslClientLoginContext;
import com.zalvavio.foundation.utils.fStringByteConverter;
import com.zalvavio.foundation.utils.fSystemConfiguration;

public abstract class fClientLoginContext extends fLoginContext
{
    private static boolean useContext = true;
    private String myVirtualHostName;
    private String[] myPrincipals;

    /**
     * @param protocol
     * @param user
     * @param type
     */
    public static fLoginContext getInstance(String protocol, String user, String type)
    {

        // Every call yields a SASL client context built from all three arguments; no protocol
        // matching happens here.
        return new fSaslClientLoginContext(protocol, user, type);

    }
    
    /**
     * This switch is process-wide and nothing here sets it back: afterwards the two-argument and
     * one-argument getInstance return an anonymous context for any protocol.
     */
    public static void reset()
    {
    	useContext = false;
    }

    /**
     * Create the LoginContext that corresponds to the specified protocol.
     * 
     * @param protocol
     *        protocol string
     * @param user
     *        userId to login as
     */
    public static fLoginContext getInstance(String protocol, String user)
    {
        if (!useContext)
        {
            return new fAnonymousLoginContext();
        }

        fClientLoginContext context = null;
        // we need to instantiate the appropriate implementation.
        try
        {

            // Protocol strings are compared, ignoring case, against fConnectionDetails indices: 0,
            // 1, 12 and 13 give a default context, 2 and 3 an SSL context, 4 an anonymous one and
            // 5 an SSL anonymous one; any other string leaves context null.
            if (protocol.equalsIgnoreCase(fConnectionDetails.getProtocolString(0)))
            {
                context = new fDefaultLoginContext(user);
            }
            else if (protocol.equalsIgnoreCase(fConnectionDetails.getProtocolString(2)))
            {
                context = new fSSLLoginContext(user);
            }
            else if (protocol.equalsIgnoreCase(fConnectionDetails.getProtocolString(1)))
            {
                context = new fDefaultLoginContext(user);
            }
            else if (protocol.equalsIgnoreCase(fConnectionDetails.getProtocolString(3)))
            {
                context = new fSSLLoginContext(user);
            }
            else if (protocol.equalsIgnoreCase(fConnectionDetails.getProtocolString(4)))
            {
                context = new fAnonymousLoginContext();
            }
            else if (protocol.equalsIgnoreCase(fConnectionDetails.getProtocolString(5)))
            {
                context = new fSSLAnonymousLoginContext();
            }
            else if (protocol.equalsIgnoreCase(fConnectionDetails.getProtocolString(12)))
            {
                context = new fDefaultLoginContext(user);
            }
            else if (protocol.equalsIgnoreCase(fConnectionDetails.getProtocolString(13)))
            {
                context = new fDefaultLoginContext(user);
            }

        }
        catch (Exception e)
        {
            // A failure while building a context is only logged, so the caller receives null, the
            // same as for an unknown protocol.
            fConstants.logger.error(e);
        }

        return context;
    }

    /**
     * create the LoginContext that corresponds to the specified protocol
     * 
     * @param protocol
     *        protocol string
     */
    public static fLoginContext getInstance(String protocol)
    {

        return getInstance(protocol, null);
    }

    fClientLoginContext()
    {
    }

    fClientLoginContext(fSubject theSubject)
    {
        super(theSubject);
    }

    public void setVirtualHostName(String virtualHostName)
    {
        myVirtualHostName = virtualHostName;
    }

    public void setPrincipals(String[] principals)
    {
        myPrincipals = principals;
    }

    void createSubject(String realm, String user)
    {
        // add single principal as this is the identity
        fPrincipal principal = new fPrincipal(user + "@" + realm);
        Vector<fPrincipal> p = new Vector<fPrincipal>();
        p.addElement(principal);
        Vector<fCredential> c = null;

        // A configured user.virtualRealm property takes precedence over the name from
        // setVirtualHostName; with neither set, no credential vector is created and c stays null.
        String virtualRealm = fSystemConfiguration.getProperty("user.virtualRealm", myVirtualHostName);
        if (virtualRealm != null)
        {
            c = new Vector<fCredential>();
            c.add(new fCredential("virtualRealm", fStringByteConverter.convert(virtualRealm)));
        }

        setSubject(new fSubject(p, c, null));

        // add the extra array of principals
        for (int x = 0; myPrincipals != null && x < myPrincipals.length; x++)
        {
            // Extra principals are qualified with the same realm, so principal admin and realm
            // corp give admin@corp; they are added only after setSubject so they land on the newly
            // set subject.
            m_Subject.addPrincipal((myPrincipals[x] + "@" + realm));
        }

    }

}
