package com.zalvavio.foundation.security;

import com.zalvavio.foundation.base.fBaseTransportObject;
import com.zalvavio.foundation.collections.ByteArrayWrapper;
import com.zalvavio.foundation.collections.Vector;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.utils.fReverseDNSUtility;
import com.zalvavio.foundation.utils.fStringByteConverter;

import java.io.IOException;

/**
 * A simple class to hold information about a subject: its principals
 * and credentials, used to check permissions where appropriate.
 */

public class fSubject extends fBaseTransportObject
{
    /**
     * Type tag written first by writeExternal. A leading 1 on read is not a tag: it is the
     * principal count of the older layout, meaning exactly one principal and no mask.
     */
    public static final int Subject = 0;
    public static final int Group = 2;
    private final boolean isAuthenticated;
    
    // Cached host and user parts of the key
    private String myHost = null;
    private String myUser = null;
    
    /**
     * Package-visible. Set by the constructors and by readExternalfSubject, and filled from the
     * first principal by toString if still null.
     */
    String m_key = null;
    private byte[] myHostByte;
    private byte[] myUserByte;
    private byte[][] myPrincipalByte;
	private ByteArrayWrapper myUserWrapper;
    private ByteArrayWrapper[] myPrincipalWrapper;
    protected long mask = 0;
    private Vector<fPrincipal> m_Principals = null;
    private Vector<fCredential> m_PubCredentials = null;
    /**
     * Private credentials are never written by writeExternal, so a subject read from a stream
     * never has them.
     */
    private transient Vector<fCredential> m_PriCredentials = null;
    private transient boolean _isGroup = false;
    
    /**
     * Create an empty fSubject
     * 
     */
    public fSubject()
    {
    	// The no-argument form always yields an unauthenticated subject.
    	this(false);
    }
    
    
    /**
     * Create an empty fSubject - hiding the constructor to enforce getting 
     * the authentication right - this can only be changed by using the known
     * constructors.
     * @param isAuthenticated
     */
    private fSubject(boolean isAuthenticated)
    {
        m_Principals = new Vector<fPrincipal>();
        m_PubCredentials = new Vector<fCredential>();
        m_PriCredentials = new Vector<fCredential>();
        
        this.isAuthenticated = isAuthenticated;
    }

    /**
     * Create a new fSubject with the details supplied - for internal use
     *
     * @param m_Principals Details to add into the new fSubject
     * @param m_PubCredentials Details to add into the new fSubject
     * @param m_PriCredentials Details to add into the new fSubject
     */
    public fSubject (Vector <fPrincipal> m_Principals, Vector <fCredential> m_PubCredentials, Vector <fCredential> m_PriCredentials, boolean isAuthenticated)
    {
        this.m_Principals = m_Principals;
        this.m_PubCredentials = m_PubCredentials;
        this.m_PriCredentials = m_PriCredentials;
        // The principal list must not be empty. elementAt(0) throws on an empty list.
        this.m_key = m_Principals.elementAt(0).toString();
        this.isAuthenticated = isAuthenticated;
    }
    
    /**
     * Create a new fSubject with the name details supplied
     *
     * @param name the name to initialise the fSubject with
     */
    public fSubject (String name, boolean authenticated)
    {
    	this(authenticated);

        // Unlike addPrincipal, this does not lowercase the name. The first principal gets the same
        // string as the key.
        this.m_key = fReverseDNSUtility.sanitiseV6(name);

        fPrincipal principal = new fPrincipal(m_key);
        m_Principals.add(principal);
    }

    public fSubject (String name){
    	this(name, false);
    }
    
    /**
     * Create a new fSubject with the name details supplied
     * @param user
     * @param domain
     * @param isAuthenticated
     */
    public fSubject (String user, String domain, boolean isAuthenticated){
    	// For example, user "bob" and domain "host1" give the key "bob@host1", so getUser returns
    	// "bob" and getHost returns "host1".
    	this(user+"@"+domain, isAuthenticated);
    }
    
    public fSubject (String user, String domain){
    	this(user, domain, false);
    }


	public fSubject(Vector<fPrincipal> m_Principals, Vector<fCredential> m_PubCredentials,
			Vector<fCredential> m_PriCredentials) {
		this(m_Principals, m_PubCredentials, m_PriCredentials, false);
	}


	public boolean isGroup()
    {
        return _isGroup;
    }

    
    /**
     * Get the list of fPrincipals in this fSubject
     *
     * @return a list of fPrincipals for this fSubject
     */
    public Vector<fPrincipal> getPrincipals()
    {
        return m_Principals;
    }

    
    /**
     * Get the fPrivateCredentials for this fSubject
     *
     * @return Get the fPrivateCredentials for this fSubject
     */
    Vector<fCredential> getPrivateCredentials()
    {
        return m_PriCredentials;
    }

    
    /**
     * Get the fCredentials for this fSubject
     *
     * @return Get the fCredentials for this fSubject
     */
    public Vector<fCredential> getPublicCredentials()
    {
        return m_PubCredentials;
    }
    
    
    /**
     * Get the key for this subject - use for adding into User Permissioning
     * and for checking permission
     *
     * @return get the key for this subject
     */
    public String getKey()
    {
        return this.toString();
    } 

    
    /**
     * Return the host for this fSubject
     *
     * @return Return the host for this fSubject
     */
    public synchronized String getHost()
    {
        if (myHost == null)
        {
            String key = getKey();
            // With no '@', indexOf gives -1, so the substring starts at 0 and the whole key
            // becomes the host.
            myHost = key.substring(key.indexOf("@") + 1, key.length());
        }
        return myHost;
    }

    
    /**
     * Get the byte representation of the host
     *
     * @return get the byte representation of the host
     */
    public byte[] getHostByte()
    {
        if (myHostByte == null)
        {
            myHostByte = fStringByteConverter.convert(getHost());
        }
        return myHostByte;
    }
    
    
    public ByteArrayWrapper getUserByteWrapper() {
    	if (myUserWrapper == null) {
    		myUserWrapper = new ByteArrayWrapper(getUserByte());
    	}
    	return myUserWrapper;
    }
    
    /**
     * Get the user byte representation of the user
     *
     * @return get the user byte representation of the user
     */
    public byte[] getUserByte()
    {
        if (myUserByte == null)
        {
            myUserByte = fStringByteConverter.convert(getUser());
        }
        return myUserByte;
    }

    
    /**
     * Get the user byte representation of the user
     *
     * @param i the number of the principal
     * @return get the user byte representation of the user
     */
    public byte[] getPrincipalByte(int i)
    {
        if (myPrincipalByte == null)
        {
            // The array is sized to the principal count at the first call. An index at or beyond
            // that count throws, even if principals were added later.
            myPrincipalByte = new byte[m_Principals.size()][];
        }
        if (myPrincipalByte[i] == null)
        {
            myPrincipalByte[i] = fStringByteConverter.convert(getUser(getPrincipal(i)));
        }
        return myPrincipalByte[i];
    }
    
    public ByteArrayWrapper getPrincipalByteWrapper(int i) {
    	if (myPrincipalWrapper == null) {
    		// Sized once, the same way as myPrincipalByte, so the same index limit applies.
    		myPrincipalWrapper = new ByteArrayWrapper[m_Principals.size()];
    	}
        if (myPrincipalWrapper[i] == null)
        {
        	myPrincipalWrapper[i] = new ByteArrayWrapper(getPrincipalByte(i));
        }
        return myPrincipalWrapper[i];
    }

    
    /**
     * Add a fPrincipal to the fSubject
     *
     * @param name Add a fPrincipal to the fSubject
     */
    void addPrincipal(String name)
    {
    	
    	// Principals added this way are lowercased. Those built by the name constructors are not.
    	fPrincipal principal = new fPrincipal (name.toLowerCase());
        this.m_Principals.add(principal);
    }
    
    private fPrincipal getPrincipal (int index){
    	// Only indexes past the end give null. A negative index reaches elementAt and throws.
    	if (index >= m_Principals.size()){
    		return null;
    	}
    	return m_Principals.elementAt(index);
    }

    
    public fPrincipal getPrincipalUser (int index){
    	if (index >= m_Principals.size()){
    		return null;
    	}
    	return m_Principals.elementAt(index);
    }

    
    /**
     * Get the number of fPrincipals that are associated with this fSubject
     *
     * @return Get the number of fPrincipals that are associated with this fSubject
     */
    public int getNumberOfPrincipals()
    {
        return m_Principals.size();
    }

    
    /**
     * Get the user name associated with this subject
     * 
     * @return Get the user name associated with this subject
     */
    public String getUser()
    {
        if (myUser == null)
        {
            String key = getKey();
            // With no '@', or with '@' first (as in "@host"), myUser stays null. It is then
            // recomputed on every call.
            int i = key.indexOf("@");
            if (i > 0)
            {
                myUser = key.substring (0, i);
            }
        }
        return myUser;
    }

    
    /**
     * Get the user name associated with this fPrincipal
     *
     * @param principal Get the user name associated with this fPrincipal
     * @return the user name associated with this fPrincipal
     */
    public String getUser(fPrincipal principal)
    {
        // Unlike getUser(), a name without '@' is returned whole, not as null.
        int i = principal.toString().indexOf("@");
        if (i > 0)
        {
            return principal.toString().substring(0, i);
        }
        else
        {
            return principal.toString();
        }
    }

    /**
     * Get the string for this fSubject - the group name for groups,
     * otherwise the key taken from the first principal.
     *
     * @return the string version of this fSubject
     */
    public String toString()
    {
        // A group returns its name, which is m_key. It never falls back to the first principal.
        if (isGroup()){
            return this.getName();
        }
        if (m_key == null){
            m_key = this.m_Principals.elementAt(0).toString();
        }
        return m_key;
    }
    
    /**
     * Return the hashcode for this subject
     *
     * @return the hashcode for this subject
     */
    public int hashCode()
    {
        // Uses m_key when set, otherwise the first principal, and 0 when there is neither. m_key
        // is not filled here.
        String key = m_key;
        if (key == null && !m_Principals.isEmpty())
        {
            key = m_Principals.elementAt(0).toString();
        }
        return (key == null) ? 0 : key.hashCode();
    }
    
    /**
     * Return TRUE if subject is equivalent
     *
     * @return TRUE/FALSE
     */
    public boolean equals(Object o)
    {
        if (o == this)
        {
            return true;
        }
        else if (!(o instanceof fSubject))
        {
            return false;
        }
        else
        {
            fSubject s = (fSubject) o;
            if (!s.canEqual(this)) return false;
            if (this.m_Principals.size() != s.m_Principals.size())
            {
                return false;
            }
            // The comparison depends on order: the same principals in a different order do not
            // compare equal.
            for (int lp = 0; lp < this.m_Principals.size(); lp++)
            {
                if (!this.m_Principals.get(lp).equals(s.m_Principals.get(lp))) return false;
            }
        }
        return true;               
    }

    private boolean canEqual(Object other) {
        return (other instanceof fSubject);
    }

    public void readExternal(fEventInputStream dis) throws IOException
    {
        int type = dis.readInt();
        // Values above 3 are rejected. Type 1 is the old single-principal layout, with no mask
        // before it.
        if (type <= 3)
        {
            if (type == 1)
            {
                readExternalfSubject(dis,type);
            }
            else
            {
                mask = dis.readLong();
                // A group carries no principal list here. The rest of a group body is read only
                // through parseFromExternal, as an fAclGroup.
                _isGroup = (type == Group);
                if (!isGroup())
                {
                    int num = dis.readInt();
                    readExternalfSubject(dis,num);
                }
            }
        }
        else
        {
            throw new IOException("Unexpected value");
        }
    }

    public void readExternalfSubject(fEventInputStream dis, int size) throws IOException
    {
        // The principal list is replaced. Public credentials are replaced only when the flag is
        // true; otherwise the existing list stays.
        m_Principals = new Vector<fPrincipal>();
        for (int i = 0; i < size; i++)
        {
            fPrincipal p = new fPrincipal();
            p.readExternal(dis);
            m_Principals.add(p);
        }

        boolean pub = dis.readBoolean();
        if (pub == true)
        {
            int num = dis.readInt();
            m_PubCredentials = new Vector<fCredential>();
            for (int i = 0; i < num; i++)
            {
                fCredential credential = new fCredential();
                credential.readExternal(dis);
                m_PubCredentials.add(credential);
            }
        }

        // At least one principal must have been read. A count of zero makes elementAt(0) throw.
        this.m_key = this.m_Principals.elementAt(0).toString();
    }
    
    void writeExternalCompatible (fEventOutputStream dos) throws IOException
    {
        this.writeExternalfSubjectOld(dos);
    }

    public void writeExternal (fEventOutputStream dos) throws IOException
    {
        this.writeExternalfSubject(dos);
    }

    /**
     * Old layout: count, principals, credential flag, then credentials, with no type tag or mask.
     * readExternal can read it back only when the count is 1.
     */
    private void writeExternalfSubjectOld (fEventOutputStream dos) throws IOException
    {
        dos.writeInt(this.m_Principals.size());
        if (this.m_Principals.size() != 0)
        {
            for (int i = 0;i < this.m_Principals.size(); i++)
            {
                this.m_Principals.elementAt(i).writeExternal(dos);
            }
        }
        if (m_PubCredentials != null)
        {
            dos.writeBoolean(true);
            int size = m_PubCredentials.size();
            dos.writeInt(size);
            if (size != 0)
            {
                for (int i = 0; i < this.m_PubCredentials.size(); i++)
                {
                    this.m_PubCredentials.elementAt(i).writeExternal(dos);
                }
            }
        }
        else
        {
            dos.writeBoolean(false);
        }
    }
    
    private void writeExternalfSubject (fEventOutputStream dos) throws IOException
    {
        // Always tagged Subject (0), so readers take the branch that reads mask, then count.
        dos.writeInt(Subject);
        dos.writeLong(mask);
        dos.writeInt(this.m_Principals.size());
        if (this.m_Principals.size() != 0)
        {
            for (int i = 0; i < this.m_Principals.size(); i++)
            {
                this.m_Principals.elementAt(i).writeExternal(dos);
            }
        }
        if (m_PubCredentials != null)
        {
            dos.writeBoolean(true);
            int size = m_PubCredentials.size();
            dos.writeInt(size);
            if (size != 0)
            {
                for (int i = 0; i < this.m_PubCredentials.size(); i++)
                {
                    this.m_PubCredentials.elementAt(i).writeExternal(dos);
                }
            }
        }
        else
        {
            dos.writeBoolean(false);
        }
    }
    
    /**
     * A fixed estimate. It covers one 4-byte int plus the 1-byte flag, and 4 more bytes when
     * public credentials exist. That gives 9 or 5, whatever the principal and credential contents.
     */
    public int getSize()
    {
        int size = 0;
        size += 4;
        if (this.m_PubCredentials != null)
        {
            size += 1;
            size += 4;
        }
        else
        {
            size += 1;
        }
        return size;
    }

    public String getName()
    {
        return m_key;
    }

    /**
     * Parse into the correct type from the stream
     *
     * @param dis
     * @throws IOException
     */
    public static fSubject parseFromExternal(fEventInputStream dis) throws IOException
    {
        fSubject rtn = null;
        int size = dis.readInt();
        // Group leads to fAclGroup with mask then group body. A tag of 1 means one principal and
        // no mask. Any other tag means mask, count, then principals.
        if (size == fSubject.Group)
        {
            rtn = new fAclGroup();
            rtn.mask = dis.readLong();
            ((fAclGroup)rtn).readExternalfAclGroup(dis);
        }
        else
        {
            rtn = new fSubject();
            if (size == 1)
            {
                rtn.readExternalfSubject(dis, size);
            }
            else
            {
                rtn.mask = dis.readLong();
                size = dis.readInt();
                rtn.readExternalfSubject(dis, size);
            }
        }
        return rtn;
    }

    public boolean isAuthenticated() {
		return isAuthenticated;
	}
    
}
