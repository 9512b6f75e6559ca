/*
 * Interface configuration of adapter type "rdma". The public constructor names it "unassigned",
 * the buffer size maps onto the inherited receive buffer size, the timeout onto the inherited auth
 * timeout, and convert produces an fRDMAConfig.
 */
package com.zalvavio.nirvana.nAdminAPI;

import com.zalvavio.foundation.drivers.configuration.fDriverConfig;
import com.zalvavio.foundation.drivers.configuration.fRDMAConfig;

public class nRDMAInterface extends nInterface
{
    public nRDMAInterface(final String adapter, final int port, final boolean isSecure) throws nAdminIllegalArgumentException {
        super("unassigned", "rdma", adapter, port, isSecure);
    }
    
    /**
     * Same value as getRecvBufferSize, so setting either changes both views.
     */
    public int getBufferSize() {
        return this.getRecvBufferSize();
    }
    
    public void setBufferSize(final int size) {
        this.setRecvBufferSize(size);
    }
    
    /**
     * Stored in seconds in the inherited myAuthTimeOut.
     */
    public void setTimeout(final int authTimeOutInSeconds) {
        this.myAuthTimeOut = authTimeOutInSeconds;
    }
    
    public int getTimeout() {
        return this.myAuthTimeOut;
    }
    
    protected nRDMAInterface() {
    }
    
    protected nRDMAInterface(final String name, final String adapterType, final String adapter, final int port, final boolean isSecure) throws nAdminIllegalArgumentException {
        super(name, adapterType, adapter, port, isSecure);
    }
    
    protected nRDMAInterface(final fRDMAConfig config, final nInterfaceManager manager) throws nAdminIllegalArgumentException {
        super(config, manager);
    }
    
    @Override
    protected fDriverConfig convert() {
        // The driver config carries only name, type, adapter and port.
        final fRDMAConfig converted = new fRDMAConfig(this.getName(), "rdma", this.getAdapter(), this.getPort());
        return (fDriverConfig)converted;
    }
}
