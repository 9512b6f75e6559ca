/*
 * Login result carried as one byte on the wire: 1 means authenticated and 0 means not. It also
 * holds a local policy-request flag that is never serialized, so that flag is lost when the
 * response is read on the other side.
 */
package com.zalvavio.foundation.security;

import com.zalvavio.foundation.base.fBaseTransportObject;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;

import java.io.IOException;

public class fDefaultResponse extends fBaseTransportObject implements fLoginResponse {
    private static final byte[] sSuccess = new byte[]{1};
    private static final byte[] sFailed = new byte[]{0};

    public fDefaultResponse(boolean response)
    {
        super();
        myResponse = response;
    }

    public fDefaultResponse()
    {
        this(false);
    }



    private boolean myResponse = false;
    private boolean isPolicy = false;

    public void readExternal(fEventInputStream in) throws IOException
    {
        // Read as a boolean to match the single byte that writeExternal emits.
        myResponse = in.readBoolean();
    }

    public void writeExternal(fEventOutputStream out) throws IOException
    {
        out.write(myResponse ? sSuccess : sFailed);
    }

    public int getSize()
    {
        return 1;
    }

    public boolean authenticated()
    {

        return myResponse;
    }

    public boolean isPolicyRequest()
    {
        return isPolicy;
    }

    /**
     * Package-private; the server login context sets it when no subject could be loaded.
     */
    void enablePolicyRequest()
    {
        isPolicy = true;
    }
}
