/*
 * Wraps an fCustomHeader made of a key, a value and a user-agents string, and reads and writes its
 * fields through getters and setters. The protected constructor and getHeader pass the underlying
 * header in and out of the package.
 */
package com.zalvavio.nirvana.nAdminAPI;

import com.zalvavio.foundation.drivers.configuration.fCustomHeader;
import com.zalvavio.nirvana.client.nIllegalArgumentException;

public class nCustomHeader
{

    private fCustomHeader myHeader;

    protected nCustomHeader(fCustomHeader header )
    {
        myHeader = header;
    }
   
    public nCustomHeader( String key, String value, String userAgents ) throws nIllegalArgumentException
    {
        // Only the key is checked: a null or empty key throws, while value and userAgents go on to
        // fCustomHeader unchecked.
        if (key != null && key.length() != 0)
        {
            myHeader = new fCustomHeader(key, value, userAgents);
        }
        else
        {
            throw new nIllegalArgumentException("Key must be at least 1 or more characters");
        }
    }
   
    public String getKey()
    {
        return myHeader.getMyKey();
    }

    public String getValue()
    {
        return myHeader.getMyValue();
    }

    public String getUserAgents()
    {
        return myHeader.getMyUserAgents();
    }

    public void setMyValue(String myValue)
    {
        myHeader.setMyValue(myValue);
    }

    public void setMyUserAgents(String myUserAgents)
    {
        myHeader.setMyUserAgents(myUserAgents);
    }
    protected fCustomHeader getHeader()
    {
        return myHeader;
    }
}
