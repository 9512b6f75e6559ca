package com.zalvavio.nirvana.nAdminAPI;

import com.zalvavio.foundation.drivers.configuration.fDriverConfig;
import com.zalvavio.foundation.drivers.configuration.fSocketConfig;

public class nSocketInterface extends nInterface
{

    /**
     * Constructor, Creates a new interface bound to the given adapter and port
     * 
     * @param anAdapter The adapter to bind to
     * @param aPort The port to bind to
     * @throws nAdminIllegalArgumentException
     */

    public nSocketInterface(String anAdapter, int aPort) throws nAdminIllegalArgumentException
    {
        // Passes true for the SSL flag, which is the value given by the two-argument form.
        this(anAdapter, aPort, true);
    }

    public nSocketInterface(String anAdapter, int aPort, boolean anSSLStatus) throws nAdminIllegalArgumentException
    {
        // Uses "nsp" as the protocol and the placeholder name "unassigned".
        this("unassigned", "nsp", anAdapter, aPort, anSSLStatus);
    }

    protected nSocketInterface()
    {
        super();
    }

    protected nSocketInterface(String aName, String aType, String anAdapter, int aPort, boolean anSSLStatus) throws nAdminIllegalArgumentException
    {
        super(aName, aType, anAdapter, aPort, anSSLStatus);
    }

    protected nSocketInterface(fSocketConfig aDi, nInterfaceManager aManager) throws nAdminIllegalArgumentException
    {
        super(aDi, aManager);
        enablePolicyServer = aDi.isEnablePolicyServer();
    }

    /**
     * Returns true if the policy server is enabled
     * 
     * @return true if the policy server is enabled
     */
    public boolean isPolicyServerEnabled()
    {
        return enablePolicyServer;
    }

    /**
     * Enables or disables the policy server for this interface
     * 
     * @param aEnable if true enables the policy server, false disables this
     */
    public void enablePolicyServer(boolean aEnable)
    {
        this.enablePolicyServer = aEnable;
    }

    protected fDriverConfig convert()
    {
        fSocketConfig conf = new fSocketConfig(getName(), getAdapter(), getPort());
        convert(conf);
        return conf;
    }

    /**
     * Lets subclasses reuse the base conversion. The policy server flag is written after the
     * superclass fields.
     */
    protected void convert(fSocketConfig aConf)
    {
        super.convert(aConf);
        aConf.setEnablePolicyServer(enablePolicyServer);
    }

}
