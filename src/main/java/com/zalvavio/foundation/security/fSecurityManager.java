/*
 * Keeps one process-wide instance that holds three kinds of subject: admins read once from a
 * security file when the instance is created, default super users built lazily (one "user@address"
 * principal per local host address), and a wildcard "everyone" subject and group. The super-user
 * list uses double-checked locking on a volatile field, while the everyone user and group are
 * created lazily without locking. Calling init builds the super-user list ahead of its first use.
 */
package com.zalvavio.foundation.security;

import com.zalvavio.foundation.base.fFile;
import com.zalvavio.foundation.collections.Vector;
import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.utils.fEnvironment;
import com.zalvavio.foundation.utils.fReverseDNSUtility;
import com.zalvavio.foundation.utils.fSystemConfiguration;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.security.Principal;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class fSecurityManager
{
    /**
     * Fallback user name when the "user.name" property is missing or blank.
     */
    private final static String sDefaultUsername="anonymous";
    /**
     * Created eagerly, so loadAdmins runs when the class is initialised.
     */
    private static final fSecurityManager myInstance = new fSecurityManager();
    /**
     * Filled only by the constructor; getAdmins hands out this same vector.
     */
    private final Vector<fSubject> msAdmins;
    private fSubject msEveryoneUser;
    /**
     * Volatile so the double-checked lazy initialisation in getSuperUsers publishes a fully built
     * list.
     */
    private volatile List<fSubject> msDefaultSuperUser;
    private fAclGroup everyoneGroup;
    
    public static fSecurityManager getInstance()
    {
        return myInstance;
    }
    
    private fSecurityManager()
    {
        msAdmins = loadAdmins();
    }

    public void init()
    {
        getSuperUsers();
    }
    public fSubject getDefaultSuperUser()
    {
        // Order follows fReverseDNSUtility.getLocalHosts(); if that returns no hosts the list is
        // empty and get(0) throws IndexOutOfBoundsException.
        return getSuperUsers().get(0);
    }
    private final Object suLock = new Object();
    List<fSubject> getSuperUsers()
    {
        if ( msDefaultSuperUser == null )
        {
            synchronized ( suLock )
            {
                // Checked again under the lock so only the first of several racing threads builds
                // the list.
                if ( msDefaultSuperUser == null )
                {
                    List<fSubject> ret = new LinkedList<fSubject>();
                    String username = fSystemConfiguration.getProperty("user.name",sDefaultUsername);
                    // A blank value such as "   " is replaced with the default name.
                    if ( !username.equals(sDefaultUsername) && username.trim().length() == 0 )
                    {
                        username = sDefaultUsername;
                    }
                    for(String ip : fReverseDNSUtility.getLocalHosts())
                    {
                        Vector<fPrincipal> phantomKey = new Vector<fPrincipal>();
                        phantomKey.add(new fPrincipal(username+"@"+ip));
                        ret.add(new fSubject(phantomKey, null, null));
                    }                
                    msDefaultSuperUser = ret;
                }
            }
        }
        return msDefaultSuperUser;
    }

    fSubject getEveryoneUser()
    {
        // Not synchronized; concurrent first callers may each create and store their own instance.
        if ( msEveryoneUser == null )
        {
            Vector<fPrincipal> phantomKey = new Vector<fPrincipal>();
            phantomKey.add(new fPrincipal("*@*"));
            msEveryoneUser = new fSubject(phantomKey, null, null);
        }
        return msEveryoneUser;
    }
    public Vector<fSubject> getAdmins()
    {
        return msAdmins;
    }

    /**
     * Each line is trimmed, then every non-empty line that does not start with '#' becomes a
     * one-principal subject, so " ops@host " yields "ops@host" and "  # note" is skipped. A
     * missing file gives an empty vector. A read error is logged and the subjects read up to that
     * point are kept.
     */
    private static Vector<fSubject> loadAdmins()
    {
        Vector<fSubject> ret = new Vector<fSubject>();
        
        // The SECURITYFILE property overrides the location reported by fEnvironment.
        String f = fSystemConfiguration.getProperty("SECURITYFILE",fEnvironment.getSecurityFileLocation());
        if ( f != null )
        {
            File aSecurityFile = new File(f);
            if ( fFile.exists(aSecurityFile) )
            {
                BufferedReader reader=null;            
                try
                {
                    FileReader fileReader = new FileReader(aSecurityFile);
                    reader = new BufferedReader(fileReader);
                    String line;
                    while ( (line=reader.readLine()) != null )
                    {
                        line = line.trim();
                        if ( line.length() > 0 )
                        {
                            if ( line.charAt(0) != '#' )
                            {
                                Vector<fPrincipal> phantomKey = new Vector<fPrincipal>();
                                phantomKey.add(new fPrincipal(line));
                                ret.add(new fSubject(phantomKey, null, null));
                            }
                        }
                    }
                }
                catch(Exception e)
                {
                    fConstants.logger.error(e);
                }
                finally
                {
                    // The reader is closed in finally whether or not reading failed; a close
                    // failure is only logged.
                    try
                    {
                        if ( reader != null)
                            reader.close();
                    }
                    catch(Exception e)
                    {
                        fConstants.logger.info("close failed on "+f+" - "+e);
                    }
                }
            }            
        }
        return ret;
    }

    public fAclGroup getEveryoneGroup()
    {
        // Lazy and unsynchronized, like getEveryoneUser.
        if ( everyoneGroup == null )
        {
            ArrayList<fSubject> users = new ArrayList<fSubject>();
            // A single wildcard subject makes up the whole "Everyone" group.
            users.add(new fSubject("*","*"));
            everyoneGroup = new fAclGroup("Everyone",users);
        }
        return everyoneGroup;
    }
}
