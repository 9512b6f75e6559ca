package com.zalvavio.nirvana.nAdminAPI;

import com.zalvavio.foundation.collections.SortedVector;
import com.zalvavio.foundation.collections.Vector;
import com.zalvavio.foundation.drivers.configuration.fDriverConfig;
import com.zalvavio.foundation.security.fAclEntry;
import com.zalvavio.foundation.security.fAclGroup;
import com.zalvavio.foundation.security.fAclList;
import com.zalvavio.foundation.security.fPrincipal;
import com.zalvavio.foundation.security.fSubject;

import java.util.BitSet;
import java.util.Iterator;

/**
 * Represents a base nirvana interface.
 */
public abstract class nBaseInterface
{
    /**
     * Name
     */
    protected String myName;
    /**
     * Protocol
     */
    protected String myProtocol;
    /**
     * Autostart
     */
    protected boolean myAutoStart = true;
    /**
     * Adapter
     */
    protected String myAdapter;
    /**
     * Port
     */
    protected int myPort;


    /**
     * Default constructor.
     */
    protected nBaseInterface()
    {
        super();
    }

    protected nBaseInterface(fDriverConfig config, nInterfaceManager manager) throws nAdminIllegalArgumentException
    {

        super();
        if (config == null)
        {
            throw new nAdminIllegalArgumentException("fDriverConfig Can not be NULL");
        }
        myName = config.getName();
        myProtocol = config.getProtocol();
        myAdapter = config.getAdapter();
        myPort = config.getPort();
    }

    /**
     * Determines if the interface should be started when the node starts.
     * @return Start when node starts
     */
    public boolean willAutostart()
    {
        return myAutoStart;
    }

    /**
     * Sets the nodes AutoStart status. If set to true this interface will be 
     * started when the Enterprise messaging server node starts
     * @param aAutoStart <code>true</code> on start
     */
    public void setAutostart(boolean aAutoStart)
    {
        myAutoStart = aAutoStart;
    }

    /**
     * Gets the interface name
     * @return The name
     */
    public String getName()
    {
        return myName;
    }

    /**
     * Gets the interface URL.
     * This is in the form ( protocol://adapter:port )
     * @return The URL
     */
    public String getURL()
    {
        return myProtocol + "://" + myAdapter + ":" + myPort;
    }

    /**
     * Gets the interface adapter. Could be either the IP address on the monitor 
     * device or the monitor device name.
     * @return The adapter
     */
    public String getAdapter()
    {
        return myAdapter;
    }

    /**
     * Gets the interface port.
     * @return The port
     */
    public int getPort()
    {
        return myPort;
    }

    protected void convertTofAclList(nACL aAcl, fAclList aList) throws nBaseAdminException, nNodeException
    {
        for (int i = 0; i < aAcl.myACL.size(); i++)
        {
            Vector principals = new Vector();
            fSubject subject;
            nACLEntry nentry = (nACLEntry) aAcl.myACL.elementAt(i);
            if (nentry.mySubject instanceof nSecurityGroup)
            {
                subject = new fAclGroup(nentry.getSubject());
            }
            else
            {
                Object principal = new fPrincipal(nentry.getSubject());
                principals.add(principal);
                subject = new fSubject(principals, null, null);
            }
            BitSet bitSet = ((nACLEntry) aAcl.myACL.elementAt(i)).getBitSet();
            long bitvalue = 0;
            try
            {
                bitvalue = convertBitMap(bitSet);
                aList.add(subject, bitvalue);
            }
            catch (Exception e)
            {
                if (e.getMessage().equalsIgnoreCase("Elements not in order") || e.getMessage().equalsIgnoreCase("Duplicates not allowed"))
                {
                    throw new nNodeException("Duplicate or not in order : " + this.getName());
                }
                else
                {
                    throw new nBaseAdminException("Unknown exception thrown constructing the realm: " + this.getName() + " : ");
                }
            }
        }
    }

    protected nACL convertToAdminAPI(fAclList list) throws nBaseAdminException, nNodeException
    {
        SortedVector svector = new SortedVector();
        nACL nACL;
        Iterator iter = list.getIterator();
        while (iter.hasNext())
        {
            fAclEntry entry = (fAclEntry) iter.next();
            if (!entry.getSubject().isGroup())
            {
                fPrincipal principal = ((fPrincipal) (entry.getSubject().getPrincipals().elementAt(0)));
                BitSet bitSet = convertLong(entry.getPriv());
                try
                {
                    svector.add(createACLEntry(principal.getName(), bitSet));
                }
                catch (Exception e)
                {
                    if ((e.getMessage() == null))
                    {
                        throw new nBaseAdminException("Null pointer thrown constructing the ACL Entry :" + principal.getName());
                    }
                    else
                    {
                        if (e.getMessage().equalsIgnoreCase("Elements not in order") || e.getMessage().equalsIgnoreCase("Duplicates not allowed"))
                        {
                            throw new nNodeException(this.getName() + " : " + principal.getName());
                        }
                        else
                        {
                            throw new nBaseAdminException("Unknown exception thrown create ACL Entry: " + this.getName() + " : " + principal.getName());
                        }
                    }
                }
            }
            else
            {
                BitSet bitSet = convertLong(entry.getPriv());
                try
                {
                    svector.add(createACLEntry(new nSecurityGroup((fAclGroup) entry.getSubject()), bitSet));
                }
                catch (Exception e)
                {
                    if ((e.getMessage() == null))
                    {
                        throw new nBaseAdminException("Null pointer thrown constructing the ACL Entry :");
                    }
                    else
                    {
                        if (e.getMessage().equalsIgnoreCase("Elements not in order") || e.getMessage().equalsIgnoreCase("Duplicates not allowed"))
                        {
                            throw new nNodeException(this.getName() + " : " );
                        }
                        else
                        {
                            throw new nBaseAdminException("Unknown exception thrown create ACL Entry: " + this.getName() + " : ");
                        }
                    }
                }
            }

        }

        nACL = new nACL(svector);
        return nACL;
    }

    protected nACLEntry createACLEntry(String name, BitSet bitset) throws nAdminIllegalArgumentException
    {
        return new nInterfaceViaEntry(name, bitset);
    }

    protected nACLEntry createACLEntry(nSecurityGroup grp, BitSet bitset) throws nAdminIllegalArgumentException
    {
        return new nInterfaceViaEntry(grp, bitset);
    }

    /**
     * Packs the bits of the given set into a long, bit i of the set becoming bit i of the value.
     */
    protected long convertBitMap(BitSet bitSet)
    {
        long bitvalue = 0;
        long inc = 1;
        for (int ii = 0; ii < bitSet.size(); ii++)
        {
            if (bitSet.get(ii))
            {
                bitvalue = bitvalue | inc;
            }
            inc = inc * 2;
        }
        return bitvalue;
    }

    /**
     * Unpacks the lower 54 bits of the given value into a bit set.
     */
    protected BitSet convertLong(long bitv)
    {
        BitSet bitSet = new BitSet();
        long bmask = 1;
        for (int i = 0; i < 54; i++)
        {
            if ((bitv & bmask) != 0x0)
            {
                bitSet.set(i);
            }
            bmask *= 2;
        }
        return bitSet;
    }

    /**
     * Constructs the object.
     * @param name The Inetrface name
     * @param aProtocol The interface protocol
     * @param aAdapter The interface adapter
     * @param aPort The interface port
     * @param aAutoStart Will this node be autostarted
     * @throws nAdminIllegalArgumentException This is thrown if any of the parameters are illegal
     */
    protected nBaseInterface(String name, String aProtocol, String aAdapter, int aPort, boolean aAutoStart) throws nAdminIllegalArgumentException
    {
        if (aAdapter == null || aAdapter.equals(" ") || aAdapter.equals("") || aAdapter.equals("\u00000"))
            throw new nAdminIllegalArgumentException("Adapter can not be " + aAdapter);
        if ((aPort < 1) || (aPort > 65536))
            throw new nAdminIllegalArgumentException("Port can not be " + aPort);

        myName = name;
        myProtocol = aProtocol;
        myAutoStart = aAutoStart;
        myPort = aPort;
        myAdapter = aAdapter.trim();
    }

    protected void setName(String aName)
    {
    	myName = aName;
    }
   
    
    
    protected abstract fDriverConfig convert(); 



    /**
     * Constructs a fDriverConfig object from this object.
     * @param aConfig The configuration to use for the fDriverConfig object. 
     */
    protected void convert(fDriverConfig aConfig)
    {
        aConfig.setAdapter(myAdapter);
        aConfig.setPort(myPort);
        aConfig.setAutoStart(myAutoStart);
    }

    
}
