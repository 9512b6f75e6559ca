/*
 * A named principal that travels over the wire as its encoded name bytes followed by an int hash.
 * The main constructor lowercases names and passes them through fReverseDNSUtility.sanitiseV6,
 * unless they contain the forwarded: marker. equals compares names, while the hash is cached at
 * construction, can be replaced by setHashCode and is taken from the stream on read. When the
 * ALLOWFORWARDING setting is present, a received forwarded name is replaced by a Base64-decoded
 * part of it and marked through isForwarded.
 */
package com.zalvavio.foundation.security;

import com.zalvavio.foundation.base.fBaseTransportObject;
import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.utils.Base64;
import com.zalvavio.foundation.utils.fReverseDNSUtility;
import com.zalvavio.foundation.utils.fStringByteConverter;
import com.zalvavio.foundation.utils.fSystemConfiguration;

import java.io.IOException;

/**
 * fPrincipal class holds a principal association
 */
public class fPrincipal extends fBaseTransportObject
{
    /**
     * True when the ALLOWFORWARDING property exists with any value; read once at class load.
     */
    private static final boolean sAllowForwarding = (fSystemConfiguration.getProperty("ALLOWFORWARDING") != null);
    private String m_Name = null;
    /**
     * Encoded name sent by writeExternal; after a forwarded read it still holds the received form,
     * not the decoded name.
     */
    private byte[] m_NameBytes = null;
    /**
     * Cached hash returned by hashCode; it is not recomputed when m_Name changes.
     */
    private int hashCode;
    private boolean forwarded = false;

    /**
     * Constructor that sets the principal based on the string passed in
     * 
     * @param s a <code>String</code> object
     */
    public fPrincipal(String s)
    {
        super();
        try
        {
            // Forwarded names are kept verbatim, case included.
            if (!s.contains("forwarded:"))
            {
                m_Name = fReverseDNSUtility.sanitiseV6(s.toLowerCase());
            }
            else
            {
                m_Name = s;
            }
            hashCode = m_Name.hashCode();
            m_NameBytes = fStringByteConverter.convert(m_Name);
        }
        catch (Throwable t)
        {
            // On failure, such as a null argument, the error is only logged; the name and bytes
            // stay null and the hash 0.
            fConstants.logger.error(t);
        }
    }

    /**
     * Creates an anonymous principal
     */
    public fPrincipal()
    {
        m_Name = "anonymous";
        hashCode = m_Name.hashCode();
        try
        {
            m_NameBytes = fStringByteConverter.convert(m_Name);
        }
        catch (Throwable t)
        {
            fConstants.logger.error(t);
        }
    }
    
    
    /**
     * Method that returns the principal
     * 
     * @return <code>String</code> object
     */
    public String getName()
    {
        return m_Name;
    }

    /**
     * Hashcode of the principal name
     * 
     * @return <code>int</code> hashcode
     */
    @Override
    public int hashCode()
    {
        return hashCode;
    }

    /**
     * Sets the hashcode of the principal and can be used for merging
     */
    public void setHashCode(int lHashCode)
    {
        // Changes both hashCode and what writeExternal sends, while equals still compares names,
        // so two equal principals can report different hashes after this call.
        hashCode = lHashCode;
    }
    
    public String toString()
    {
        return m_Name;
    }

    /**
     * equals checks to see if the string names match
     */
    public boolean equals(Object aObject)
    {
        if (aObject instanceof fPrincipal)
        {
            fPrincipal p = (fPrincipal) aObject;
            // A case-sensitive exact match on the stored names.
            return m_Name.equals(p.m_Name);
        }
        return false;
    }

    @Override
    public void readExternal(fEventInputStream aStream) throws IOException
    {
        m_NameBytes = aStream.readByteArray();
        m_Name = fReverseDNSUtility.sanitiseV6(fStringByteConverter.convert(m_NameBytes));
        if (sAllowForwarding && m_Name.contains("forwarded:"))
        {
            this.forwarded = true;
            String temp = m_Name.substring("forwarded:".length());
            // The name becomes the Base64 decoding of the text after the forwarded: prefix, up to
            // the first @; without an @, substring throws StringIndexOutOfBoundsException.
            m_Name = fStringByteConverter.convert(Base64.decode(temp.substring(0, temp.indexOf("@"))));
        }
        // Read order matches writeExternal: the byte array first, then the int hash.
        hashCode = aStream.readInt();
    }

    @Override
    public void writeExternal(fEventOutputStream aStream) throws IOException
    {
        aStream.writeByteArray(m_NameBytes);
        aStream.writeInt(hashCode);
    }

    public int getSize()
    {
        // Needs m_NameBytes to be set, so it throws NullPointerException when construction failed
        // to encode the name.
        return 4 + m_NameBytes.length;
    }

    boolean isForwarded()
    {
        // Set only by readExternal.
        return forwarded;
    }

}
