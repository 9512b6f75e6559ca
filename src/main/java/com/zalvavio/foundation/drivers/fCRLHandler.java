/*
 * Checks peer certificate chains against an X.509 certificate revocation list read from a file.
 * The constructor finds the file and does the first load. Each isValid call then runs loadCRL
 * again, which parses the file again only when its modification time or length has changed, so an
 * updated list is picked up without rebuilding the handler. Both isValid overloads share the
 * single myCRL field, and while no list is loaded every chain is accepted.
 */
package com.zalvavio.foundation.drivers;

import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.security.fConnectionValidator;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.SocketAddress;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLEntry;
import java.util.Iterator;
import java.util.Set;

/**
 * This class will load a specified CRL and check for revocation before certificates are accepted
 *
 */
public class fCRLHandler implements fConnectionValidator
{
    /**
     * File given to the constructor; null when the name was empty.
     */
    private File myCRLFile;
    /**
     * Current revocation list; null when nothing has been loaded or the file was empty.
     */
    private X509CRL myCRL;
    /**
     * Length and modification time seen at the last load attempt. Both start at 0, so the first
     * loadCRL call parses unless the file reports 0 for both.
     */
    private long mySize;
    private long myLoadTime;

    /**
     * Constructor for the certificate revocation handler
     * 
     * @param aCRLFileName the path to the revocation list
     * @throws Exception
     */
    public fCRLHandler(String aCRLFileName) throws Exception
    {
        // An empty name skips loading and leaves myCRLFile null. The reload in isValid then fails
        // and is ignored, and with myCRL null every chain is accepted.
        if (aCRLFileName.length()>0)
        {
            myCRLFile = new File(aCRLFileName);

            if (!myCRLFile.exists())
            {
                fConstants.logger.log("CRL file "+aCRLFileName+" could not be located");
                throw new IOException("CRL File not found "+aCRLFileName);
            }
            
            loadCRL();
        }
    }
    
    /**
     * Loads the certificate revocation list
     * 
     * @throws Exception
     */
    protected void loadCRL() throws Exception
    {
        // The stamps are stored before parsing. A file that fails to parse is therefore not tried
        // again until it changes, and the list loaded earlier stays in use.
        if ((myLoadTime != myCRLFile.lastModified()) || (mySize != myCRLFile.length()))
        {
            myLoadTime = myCRLFile.lastModified();
            mySize = myCRLFile.length();
            
            if (myCRLFile.length()>0)
            {
                CertificateFactory cf = CertificateFactory.getInstance("X.509");   
                FileInputStream inStream = new FileInputStream(myCRLFile);   
                
                try   
                {
                  myCRL = (X509CRL)cf.generateCRL(inStream);   
                  // getRevokedCertificates returns null when the list has no entries, so it is
                  // checked before its size is taken.
                  if (myCRL.getRevokedCertificates() != null)
                  {
                      fConstants.logger.log("Loaded "+myCRL.getRevokedCertificates().size() + " revoked certificates from "+myCRLFile.getName());
                  }
                  else
                  {
                      fConstants.logger.log("Certificate revocation list is empty");
                  }
                }  
                finally
                {  
                    // Closed in finally so that the stream is released even when parsing throws.
                    inStream.close();   
                }
                
                displayCRL();
            }
            else
            {
                // A zero-length file clears the list, and isValid then accepts every chain.
                fConstants.logger.log("Certificate revocation list is empty");
                myCRL=null;
            }
        }
    }
    
    /**
     * Debugging method to display the contents of the CRL
     */
    protected void displayCRL()
    {
        fConstants.logger.info("---CRL---");
        fConstants.logger.info("type = "+myCRL.getType());
        fConstants.logger.info("version = "+myCRL.getVersion());
        fConstants.logger.info("issuer = "+myCRL.getIssuerDN().getName());
        fConstants.logger.info("signing algorithm = "+myCRL.getSigAlgName());
        fConstants.logger.info("signing OID = "+myCRL.getSigAlgOID());
        fConstants.logger.info("this update = "+myCRL.getThisUpdate());
        fConstants.logger.info("next update = "+myCRL.getNextUpdate());

        fConstants.logger.info("---Entries---");
        Set revokedSet = myCRL.getRevokedCertificates();
        
        if (revokedSet != null && !revokedSet.isEmpty())
        {
            for (Iterator iter = revokedSet.iterator(); iter.hasNext(); )
            {
                X509CRLEntry entry = (X509CRLEntry)iter.next();
                
                fConstants.logger.info("serial number = "+entry.getSerialNumber());
                fConstants.logger.info("revocation date = "+entry.getRevocationDate());
                fConstants.logger.info("extensions = "+entry.hasExtensions());
            }
        }
    }

    /**
     * Checks validity of each certificate
     * 
     * @param aSocketAddress peers address
     * @param aCertList the list of certificates supplied by peer
     * @return true if accepted
     */
    public boolean isValid(SocketAddress aSocketAddress,Certificate[] aCertList)
    {
        try
        {
            loadCRL();
        }
        catch(Exception ex)
        {
            // A failed reload leaves the previously loaded list in use
        }
        // With no list loaded there is nothing to revoke against, so the chain passes.
        if (myCRL==null)
        {
            return true;
        }
        
        // Certificates are checked in array order and the first revoked one rejects the whole
        // chain; an empty array is accepted.
        for (int i=0;i<aCertList.length;i++)
        {
            if (myCRL.isRevoked(aCertList[i]))
            {
                fConstants.logger.info("Certificate ["+i+"] validation requested for "+aCertList[i].toString()+" from "+aSocketAddress.toString()+" has been revoked");
                return false;
            }
        }
            
        return true;
    }

    @Override
    public boolean isValid(String sessionID, SocketAddress aSocketAddress,
            Certificate[] aCertList)
    {
        // The session ID plays no part in the revocation check.
        return isValid(aSocketAddress, aCertList);
    }
}
