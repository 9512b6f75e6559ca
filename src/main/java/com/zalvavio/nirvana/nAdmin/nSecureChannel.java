/*
 * Pairs a channel's attributes with its access control list and serialises them back to back,
 * attributes first and ACL second, each through its own externalisation. readExternal replaces
 * both with fresh objects.
 */
package com.zalvavio.nirvana.nAdmin;

import com.zalvavio.foundation.base.fExternalable;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.security.fAclList;
import com.zalvavio.nirvana.base.nChannelAttributes;

import java.io.IOException;

public class nSecureChannel implements fExternalable
{
    private nChannelAttributes myAttributes;
    private fAclList myACL;

    /**
     * Attributes stay null here, so getName throws until readExternal has run.
     */
    public nSecureChannel()
    {
        myACL = new fAclList();
    }

    /**
     * Both references are stored without checks; writeExternal needs both to be non-null.
     */
    public nSecureChannel(nChannelAttributes aAttributes, fAclList anACL)
    {
        myAttributes = aAttributes;
        myACL = anACL;
    }
    public String getName()
    {
        return myAttributes.getName(); 
    }
    
    public nChannelAttributes getAttributes()
    {
        return myAttributes;
    }
    
    public fAclList getACL()
    {
        return myACL;
    }
    
    @Override
    public void readExternal(fEventInputStream aIn) throws IOException
    {
       myAttributes = new nChannelAttributes();
       myAttributes.readExternal(aIn);
       myACL = new fAclList();
       myACL.readExternal(aIn);
    }

    @Override
    public void writeExternal(fEventOutputStream aOut) throws IOException
    {
        myAttributes.writeExternal(aOut);
        myACL.writeExternal(aOut);
    }

}
