package com.zalvavio.nirvana.nAdmin.events;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.nirvana.nAdmin.nSecureRealm;

import java.io.IOException;
import java.util.Vector;

/**
 * Allow users to view a list of realms
 * @see com.zalvavio.nirvana.nAdmin.nSecureRealm
 */
public class nRealmMap extends nSynchronousAdmin
{
    /**
     * Null means no list was set, which is distinct from an empty list on the wire.
     */
    private Vector myRealmList = null;
    /**
     * Only scratch space for writeExternal. After a write it still references the last realm
     * written.
     */
    private transient nSecureRealm myRealm;

    /**
     * Constructor
     */
    public nRealmMap()
    {
        super(56);
    }

    /**
     * Add a new realm.
     * @param realm the new realm
     * @exclude
     */
    public void addRealm(nSecureRealm realm)
    {
        // The list is created lazily, so getRealms stays null until a realm is added or read.
        if (myRealmList == null)
        {
            myRealmList = new Vector();
        }
        myRealmList.addElement(realm);
    }
    
    /**
     * Returns the list of realms
     * @return a list of realms, or null if none were set
     */
    public Vector getRealms()
    {
        return myRealmList;
    }
    
    /**
     * @see com.zalvavio.nirvana.nAdmin.events.nSynchronousAdmin#readExternal(fEventInputStream)
     */
    public void readExternal(fEventInputStream input) throws IOException
    {
        super.readExternal(input);
        // A false flag leaves myRealmList unchanged. A true flag with count 0 yields an empty
        // Vector.
        boolean ok = input.readBoolean();
        if (ok)
        {
            myRealmList = new Vector();
            int count = input.readInt();
            for (int i = 0; i < count; i++)
            {
                nSecureRealm g = new nSecureRealm();
                g.readExternal(input);
                myRealmList.addElement(g);
            }
        }
    }
    
    /**
     * @see com.zalvavio.nirvana.nAdmin.events.nSynchronousAdmin#writeExternal(fEventOutputStream)
     * @exclude
     */
    public void writeExternal(fEventOutputStream output) throws IOException
    {
        super.writeExternal(output);
        // Null writes false, while an empty list writes true followed by 0, so the receiver can
        // tell the two cases apart.
        if (myRealmList != null)
        {
            output.writeBoolean(true);
            output.writeInt(myRealmList.size());
            for (int i = 0; i < myRealmList.size(); i++)
            {
                myRealm = (nSecureRealm) myRealmList.elementAt(i);
                myRealm.writeExternal(output);
            }
        }
        else
        {
            output.writeBoolean(false);
        }
    }
    
    /**
     * Get event name
     * @return the name of the event
     * @exclude
     */
    public String getEventName()
    {
        return "Realm List";
    }
}
