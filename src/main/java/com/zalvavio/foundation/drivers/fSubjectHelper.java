/*
 * Supports server-side SSL client authentication. loadValidator builds an optional certificate
 * revocation validator from an SSL driver configuration. extractSubject turns a peer's certificate
 * chain into an fSubject holding principals and serial-number credentials. It consults the
 * validator held by an fServerLoginContext and checks each certificate's dates; on any failure it
 * closes the socket and returns null. extractCN pulls the CN values out of a distinguished name
 * for the CN@host principal, and all methods are static and keep no state between calls.
 */
package com.zalvavio.foundation.drivers;

import com.zalvavio.foundation.collections.Vector;
import com.zalvavio.foundation.drivers.configuration.fBaseSSLConfig;
import com.zalvavio.foundation.drivers.configuration.fDriverConfig;
import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.security.fConnectionValidator;
import com.zalvavio.foundation.security.fCredential;
import com.zalvavio.foundation.security.fLoginContext;
import com.zalvavio.foundation.security.fPrincipal;
import com.zalvavio.foundation.security.fServerLoginContext;
import com.zalvavio.foundation.security.fSubject;
import com.zalvavio.foundation.utils.fReverseDNSUtility;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.net.Socket;
import java.util.StringTokenizer;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.security.cert.CertificateExpiredException;
import javax.security.cert.CertificateNotYetValidException;
import javax.security.cert.X509Certificate;

public class fSubjectHelper
{
    /**
     * Returns null for a configuration that is not an fBaseSSLConfig, and also when no CRL is set.
     * With a CRL class name, that class is loaded by reflection and built through its (String,
     * String) constructor from the config name and the CRL value. Without a class name, an
     * fCRLHandler is built from the CRL alone. Any failure, including a class that is not an
     * fConnectionValidator, is logged as fatal and rethrown as an IOException whose message starts
     * "Unable to load CRL".
     */
    public static fConnectionValidator loadValidator(fDriverConfig aConfig) throws IOException
    {
        fConnectionValidator customValidator = null;
        if(!(aConfig instanceof fBaseSSLConfig))
        {
            return null;
        }
        fBaseSSLConfig theSSLConfig = (fBaseSSLConfig)aConfig;
        if (theSSLConfig.getCRL() !=null)
        {
            try
            {
                if (theSSLConfig.getCRLClassName() !=null)
                {
                    Class<?> clazzFactory = Class.forName(theSSLConfig.getCRLClassName());
                    if (clazzFactory != null)
                    {
                        // Find the proper constructor
                        Class<?>[] parameterTypes = new Class<?>[2];
                        parameterTypes[0] = String.class;
                        parameterTypes[1] = String.class;
                        Constructor<?> cons = null;
                        Object obj = null;
                        // getConstructor throws NoSuchMethodException when there is no public
                        // (String, String) constructor, and the catch below turns that into an
                        // IOException.
                        cons = clazzFactory.getConstructor(parameterTypes);
                        if (cons != null)
                        {
                            Object parameterImpl[] = new Object[2];
                            parameterImpl[0] = aConfig.getName();
                            parameterImpl[1] = theSSLConfig.getCRL();

                            obj = cons.newInstance(parameterImpl);
                        }
                        else
                        {
                            obj = clazzFactory.newInstance();
                        }

                        if(!(obj instanceof fConnectionValidator))
                        {
                            throw new Exception("Class "+theSSLConfig.getCRLClassName()+" is not of required type, please contact support");
                        }
                        customValidator = (fConnectionValidator) obj;

                        fConstants.logger.log("Security, loaded certificate revocation class "+theSSLConfig.getCRLClassName());
                    }
                }
                else
                {
                    customValidator = new fCRLHandler(theSSLConfig.getCRL());
                }
            }
            catch(Exception e)
            {
                fConstants.logger.fatal(e);
                throw new IOException("Unable to load CRL : "+e.getMessage());
            }

        }
        return customValidator;
    }

    /**
     * Returns null at once when requireClientCertificate is false, without touching the session or
     * socket. Otherwise a subject is returned only if three things hold: any connection validator
     * accepts the peer, the chain is verified, and every certificate is within its validity dates.
     * A failure in any of them closes the socket and yields null.
     */
    public static fSubject extractSubject(String serviceName, Socket socket,
            SSLSession sslSession, boolean requireClientCertificate, fLoginContext authHandler)
    {
        fSubject retVal = null;
        // Starts true and is only ever cleared; each check below can set it false, and a single
        // false discards the subject built from the chain.
        boolean valid = true;
        X509Certificate certs[] = null;
        if (requireClientCertificate)
        {
            try
            {
                certs = sslSession.getPeerCertificateChain();
                Vector<fPrincipal> principals = new Vector<fPrincipal>();
                Vector<fCredential> credentials = new Vector<fCredential>();
                fPrincipal principal = null;

                // The validator runs before the per-certificate checks; a false result and any
                // Throwable it raises both count as a rejection.
                try
                {
                    if(authHandler instanceof fServerLoginContext)
                    {
                        fServerLoginContext sHandler = (fServerLoginContext)authHandler;

                        // throws exception
                        if(sHandler.getConnectionValidator()!=null && !sHandler.getConnectionValidator().isValid(serviceName, socket.getRemoteSocketAddress(), sslSession.getPeerCertificates()))
                        {
                            valid=false;
                        }
                    }

                }
                catch(Throwable t)
                {
                    t.printStackTrace();
                    valid=false;
                }

                // Every certificate is checked even after one fails, so each expired or
                // not-yet-valid entry gets its own log line.
                for (int i = 0; i < certs.length; i++)
                {

                    try
                    {
                        certs[i].checkValidity();

                        //The first certificate also yields a CN@host principal
                        if (i==0)
                        {
                            // extractCN joins all CN values of the leaf subject, and the host part
                            // comes from a reverse lookup of the peer address; for example
                            // CN=client1 from a peer resolving to hostA gives client1@hostA.
                            String hostnameFromClientCert = extractCN(certs[i].getSubjectDN().getName());
                            String hostnameFromSocket = fReverseDNSUtility.resolveAddress(socket.getInetAddress());
                            principal = new fPrincipal(hostnameFromClientCert +"@"+hostnameFromSocket);
                            principal.setHashCode(0x62);
                            principals.add(principal);
                        }
                        principal = new fPrincipal(certs[i].getSubjectDN().toString());
                        // Hash codes step down from the CN@host principal's 0x62: certificate 0
                        // gets 0x61, certificate 1 gets 0x60, and so on.
                        principal.setHashCode(0x62 - (i + 1));
                        principals.add(principal);

                        credentials.add(new fCredential("SerialNumber", certs[i]
                                .getSerialNumber().toByteArray()));
                    }
                    catch (CertificateExpiredException cee)
                    {
                        fConstants.logger.log("Certificate has expired, id=" + socket
                                        .getInetAddress().toString() + " Not After:"
                                        + certs[i].getNotAfter().toString());
                        valid = false;
                    }
                    catch (CertificateNotYetValidException cnvae)
                    {
                        fConstants.logger.log("Certificate not yet valid, id=" + socket
                                        .getInetAddress().toString() + " Not Before:"
                                        + certs[i].getNotBefore().toString());
                        valid = false;
                    }
                }
                // The subject is built even when valid is false; the block below replaces it with
                // null in that case.
                retVal = new fSubject(principals, credentials, null, true);
            }
            catch (SSLPeerUnverifiedException puve)
            {
                fConstants.logger.log("SSL Peer unverified. Peer host = " + socket
                                        .getInetAddress().toString() + " Reason:"
                                        + puve.getMessage()
                                        );
                valid = false;
            }

            // Closing the socket ends the session for the caller; close failures are ignored
            // because the result is null either way.
            if (!valid)
            {
                fConstants.logger
                                .log("Session will now be terminated for " + socket
                                        .getInetAddress().toString());
                try
                {
                    socket.close();
                }
                catch (Exception c)
                {}

                retVal = null;
            }
            else
            {
                if (fConstants.logger.isDebugEnabled())
                {
                    fConstants.logger.debug("Certificate validated successfully for "
                                    + socket.getInetAddress().toString());
                    for (int i = 0; i < certs.length; i++)
                    {
                        fConstants.logger.debug("Cert[" + i + "] DN = "
                                        + certs[i].getSubjectDN().toString());
                        fConstants.logger.debug("Cert[" + i
                                        + "] Serial Number = "
                                        + certs[i].getSerialNumber()
                                                        .toString());
                    }
                }
            }
        }
        return retVal;
    }
    
    /**
     * Splits the name on every comma and keeps tokens whose part before the first '=' is CN in any
     * case. Their trimmed values are joined with no separator: "CN=host1, O=Org" gives "host1",
     * "CN=a,CN=b" gives "ab", and a name with no CN gives the empty string.
     */
    public static String extractCN(String Name)
    {
        StringTokenizer tok = new StringTokenizer(Name, ",");
        StringBuilder sb = new StringBuilder();
        String token;
        while(tok.hasMoreTokens())
        {
            token = tok.nextToken();
            int ix = token.indexOf("=");
            
            if(ix!=-1)
            {
                String type = token.substring(0,ix).trim();
                if (type.equalsIgnoreCase("CN"))
                {
                    sb.append(token.substring(ix+1).trim());
                }
            }
        }
       
        return sb.toString();
    }
}
