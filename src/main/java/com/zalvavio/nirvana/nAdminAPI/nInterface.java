package com.zalvavio.nirvana.nAdminAPI;

import com.zalvavio.foundation.drivers.configuration.fBaseDriverConfig;
import com.zalvavio.foundation.drivers.configuration.fDriverConfig;

public abstract class nInterface extends nBaseInterface {

    protected int myBacklog = 100;

    protected int myAuthTimeOut = 10000;

    private String myAdapterAlias;

    /**
     * Buffer sizes start from the client-wide socket defaults until set here or copied from a
     * driver config.
     */
    private int myRecvBufferSize = com.zalvavio.nirvana.client.nConstants.getSocketReceiveBufferSize();
    private int mySendBufferSize = com.zalvavio.nirvana.client.nConstants.getSocketSendBufferSize();
    private boolean allowForInterRealmComms = true;

    private boolean allowClientConnections = true;

    private boolean allowNIO = true;

    protected int myPoolSize = 10; // amount of threads to launch to dish out message

    private int selectThreadSize = 2;

    protected boolean enablePolicyServer = false;

    protected boolean myAdvertise = true;

    private nACL myACLs = null;

    private nInterfaceManager myManager;

    public boolean isAllowNIO() {
        return allowNIO;
    }

    public void setAllowNIO(boolean allowNIO) {
        this.allowNIO = allowNIO;
    }

    public int getSelectThreadSize() {
        return selectThreadSize;
    }

    public void setSelectThreadSize(int selectThreadSize) {
        this.selectThreadSize = selectThreadSize;
    }

    public boolean isInterRealmAllow() {
        return allowForInterRealmComms;
    }

    public void setInterRealmAllow(boolean allowForInterRealmComms) {
        this.allowForInterRealmComms = allowForInterRealmComms;
    }

    public boolean isClientConnectionsAllowed() {
        return allowClientConnections;
    }

    public void setAllowClientConnections(boolean allowClientConnections) {
        this.allowClientConnections = allowClientConnections;
    }

    public int getSendBufferSize() {
        return mySendBufferSize;
    }

    public void setSendBufferSize(int mySendBufferSize) {
        this.mySendBufferSize = mySendBufferSize;
    }

    public int getRecvBufferSize() {
        return myRecvBufferSize;
    }

    public void setRecvBufferSize(int myRecvBufferSize) {
        this.myRecvBufferSize = myRecvBufferSize;
    }

    /**
     * Returns true if advertisments are turned on
     * Default: true
     *
     * @return true if advertisments are turned on
     */
    public boolean canAdvertise() {
        return myAdvertise;
    }

    /**
     * Sets the myAdvertise to the specified value (true if advertisments should be turned on)
     * Default: true
     *
     * @param myAdvertise true to turn advertisments on
     */
    public void setAdvertise(boolean myAdvertise) {
        this.myAdvertise = myAdvertise;
    }

    /**
     * Returns the driver URL instead of the default object description
     *
     * @return The driver URL
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return getURL();
    }

    /**
     * Gets the back log value of the accept() method of ServerSocket objects.
     * Default: 100
     *
     * @return the back log value
     */
    public int getBacklog() {
        return myBacklog;
    }

    /**
     * Sets the back log value of the accept() method of ServerSocket objects.
     * Default: 100
     *
     * @param backlog the new back log value
     * @throws nAdminIllegalArgumentException Thrown if an invalid property is set
     */
    public void setBacklog(int backlog) throws nAdminIllegalArgumentException {
        // Backlog range is inclusive, 1 to 1000. For example, 0 or 1001 throws, while 1 and 1000
        // are accepted.
        if (backlog < 1 | backlog > 1000) {
            throw new nAdminIllegalArgumentException("Backlog must be between 1 and 1000");
        }
        myBacklog = backlog;
    }

    /**
     * Get the amount of threads in the interfaces threadpool
     *
     * @return The amount of threads in the threadpool
     */
    public int getThreadCount() {
        return myPoolSize;
    }

    /**
     * Gets the protocol part of the driver
     *
     * @return the protocol
     */
    public String getProtocol() {
        return myProtocol;
    }

    /**
     * This gets the authentication timeout.
     * Default: 10000
     *
     * @return the auth time out
     */
    public int getAuthTimeOut() {
        return myAuthTimeOut;
    }

    /**
     * Gets the adapter alias value so the IP address can be set for the driver
     *
     * @return the adapter alias value so the IP address
     */
    public String getAdapaterAlias() {
        return myAdapterAlias;
    }

    /**
     * Sets the adapter alias value either using an IP address, IP address alias (see ifconfig) or the Java Hostname alias
     *
     * @param _adapterAlias the new adapter IP alias
     */
    public void setAdapterAlias(String _adapterAlias) {
        myAdapterAlias = _adapterAlias;
    }

    /**
     * Set the authentication timeout.
     * Default: 10000
     *
     * @param _authTimeOut the new new auth time out
     * @throws nAdminIllegalArgumentException Thrown if an invalid property is set
     */
    public void setAuthTimeOut(int _authTimeOut) throws nAdminIllegalArgumentException {
        // Inclusive range 100 to 600000. The default of 10000 lies inside it.
        if (_authTimeOut < 100 | _authTimeOut > 600000) {
            throw new nAdminIllegalArgumentException("timeout must be between 100 and 600000");
        }
        myAuthTimeOut = _authTimeOut;
    }

    /**
     * Sets the amount of threads in the interfaces threadpool
     *
     * @param count the new thread count, between 1 and 1024
     * @throws nAdminIllegalArgumentException Thrown if the count is out of range
     */
    public void setThreadCount(int count) throws nAdminIllegalArgumentException {
        // Inclusive range 1 to 1024. For example, 0 throws and 1024 is accepted.
        if (count < 1 | count > 1024) {
            throw new nAdminIllegalArgumentException("ThreadCount must be between 1 and 1024");
        }

        myPoolSize = count;
    }

    /**
     * Gets the ACL list for the interface
     * Default: empty list
     *
     * @return The ACL list for the interface
     */
    public nACL getViaList() {
        // Lazily creates an empty ACL so callers never receive null, for example after an ACL
        // conversion failed in a constructor.
        if (myACLs == null) {
            myACLs = new nACL();
        }

        return myACLs;
    }

    /**
     * Sets the acl list and pushes it to the manager if it has changed.
     *
     * @param acl The new list to use
     * @throws nInsufficientPrivilegesException
     * @throws nNodeException
     * @throws nBaseAdminException if the ACL could not be converted or applied
     */
    public void setViaList(nACL acl) throws nInsufficientPrivilegesException, nNodeException, nBaseAdminException {
        synchronized (this) {
            // Compares by identity, so passing the list already held (for example the one from
            // getViaList after editing it) keeps it and only runs the push below.
            if (myACLs != acl) {

                myACLs = acl;
            }
        }
        // Locks the ACL now held in myACLs (the new one, if it was just swapped in), so a
        // concurrent change on that list cannot interleave with the shape check and reset.
        synchronized (myACLs) {
            try {
                // Pushes to the manager only when the list reports a changed shape. An unchanged
                // list costs no conversion or manager call.
                if (myACLs.changedShape()) {
                    fDriverConfig config = convert();
                    myManager.setACL(config);
                    // Reset only after the manager accepted the config. If convert or setACL
                    // throws, the change flag stays set and the next call retries the push.
                    myACLs.resetChange();
                }
            } catch (Throwable t) {
                // Any Throwable, including runtime errors from convert or the manager, is rethrown
                // as nBaseAdminException with only the message kept. The original stack trace is
                // not chained.
                throw new nBaseAdminException("Failed to convert ACL request:" + t.getMessage());
            }
        }
    }

    /**
     * Sets the manager used to apply ACL changes of this interface
     *
     * @param manager the interface manager
     */
    public void setManager(nInterfaceManager manager) {
        myManager = manager;
    }

    protected nInterface() {
        super();

    }

    protected nInterface(String scheme, String otherDetails, String autoConnectTag, int clientThreadPoolSize) throws nAdminIllegalArgumentException {
        this(scheme, otherDetails, autoConnectTag, clientThreadPoolSize, true);
    }

    protected nInterface(String scheme, String otherDetails, String autoConnectTag, int clientThreadPoolSize, boolean isEncrypted) throws nAdminIllegalArgumentException {
        super(scheme, otherDetails, autoConnectTag, clientThreadPoolSize, isEncrypted);
    }

    protected nInterface(fBaseDriverConfig config, nInterfaceManager manager) throws nAdminIllegalArgumentException {
        super(config, manager);
        myManager = manager;
        synchronized (this) {
            try {
                myACLs = convertToAdminAPI(config.getACL());
            } catch (nBaseAdminException e) {
                // an ACL that cannot be converted stops construction, so no empty list replaces it
                throw new nAdminIllegalArgumentException("Failed to convert ACL: " + e.getMessage());
            }
        }
        // Values are copied from the config as they are, without the range checks that setBacklog,
        // setAuthTimeOut and setThreadCount apply.
        myPoolSize = config.getThreadCount();
        myBacklog = config.getBacklog();
        myAuthTimeOut = config.getAuthTimeOut();
        myAdvertise = config.canAdvertise();
        myAutoStart = config.getAutoStart();
        myAdapterAlias = config.getAdapterAlias();
        mySendBufferSize = config.getWriteBufferSize();
        myRecvBufferSize = config.getReadBufferSize();

        allowForInterRealmComms = config.isAllowInterRealm();
        allowClientConnections = config.isAllowClientConnections();

        allowNIO = config.isAllowNIO();
        selectThreadSize = config.getSelectorPoolSize() ;
    }

    /**
     * Only the manager and ACL are taken from this config type. Pool size, backlog, timeouts,
     * buffer sizes and flags keep their field defaults.
     */
    protected nInterface(fDriverConfig config, nInterfaceManager manager) throws nAdminIllegalArgumentException {
        super(config, manager);
        myManager = manager;
        synchronized (this) {
            try {
                myACLs = convertToAdminAPI(config.getACL());
            } catch (nBaseAdminException e) {
                // leave the ACL unset; getViaList creates an empty one
            }
        }
    }

    protected void convert(fBaseDriverConfig config) {
        super.convert(config);
        // This may be a new driver config so ensure we create all the empty lists.
        try {
            // Clears the target list first, so converting into a config that already holds entries
            // replaces them instead of appending duplicates.
            config.getACL().clear();

            // Ensures an ACL exists, so the config always gets a list, empty if none was ever set.
            if (myACLs == null) {
                myACLs = new nACL();
            }
            convertTofAclList(myACLs, config.getACL());
        } catch (Exception e) {
            // A failed ACL conversion is printed and rethrown, so the config is not taken as
            // converted with an emptied or partial ACL list.
            e.printStackTrace();
            throw new IllegalStateException("Failed to convert ACL: " + e.getMessage(), e);
        }
        config.setAdvertise(myAdvertise);
        config.setBacklog(myBacklog);
        config.setAuthTimeOut(myAuthTimeOut);
        config.setThreadCount(myPoolSize);
        // A null alias leaves whatever alias the config already holds untouched.
        if (myAdapterAlias != null) {
            config.setAdapterAlias(myAdapterAlias);
        }
        config.setWriteBufferSize(mySendBufferSize);
        config.setReadBufferSize(myRecvBufferSize);

        config.setAllowInterRealm(allowForInterRealmComms);
        config.setAllowClientConnections(allowClientConnections);

        config.setAllowNIO(allowNIO);
        config.setSelectorPoolSize(selectThreadSize);
    }
}
