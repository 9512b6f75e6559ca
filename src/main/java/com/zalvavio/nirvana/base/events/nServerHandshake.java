/*
 * Handshake event, type 66, that carries session and connection settings: session id, transaction
 * TTL, buffer limit, realm, client host and user, platform and build details, and a set of boolean
 * options. The two-argument constructor fills in Java and operating system details from system
 * properties, while the no-argument constructor leaves them null. On the wire, the request id from
 * nSynchronous comes first, then three longs, nine strings, one flags byte, an extended flags
 * long, and two optional trailing strings whose presence the flags decide. Because of this,
 * performRead and performWrite must always change together.
 */
package com.zalvavio.nirvana.base.events;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.utils.fSystemConfiguration;
import com.zalvavio.nirvana.base.nRuntime;

import java.io.IOException;

public class nServerHandshake extends nSynchronous {
    private long mySessionId;

    private long myTransactionTTL;

    private long myMaxBufferSize;

    private String myRealmName;

    private String myClientHostname;

    private String myClientUser;

    private String myJavaVersion;

    private String myOSVersion;

    private String myOSName;

    private String myBuildName;

    private String myBuildDate;

    private String myServerRNames;

    private String myDataStreamId;

    private String myMasterRealmName;

    /**
     * Requests the master realm name; the name is written and read only when both this flag and
     * isMemberOfCluster are true.
     */
    private boolean myGetMasterRealm;

    private boolean myRequestClusterClosure;

    private boolean myCompressedBuffers;

    private boolean myEnableDataStream;

    private boolean isMemberOfCluster;

    private boolean requestPriorityConnection;
    
    /**
     * The five fields from here on travel in the extended flags long. If a received flags byte
     * lacks bit 0x80, performRead leaves them at their current values, which are false on a new
     * object.
     */
    private boolean myMulticastSupport = false;

    private boolean isAdmin = false;
    
    private boolean followTheMaster = false;
    
    private boolean myMaxBufferSizeClientCheck = false;
    
    private boolean unthrottledConnection = false;

	public static final String java = "Java";
	public static final String dotnet = ".Net";
	public static final String cplus = "C++";
	public static final String javascript = "JavaScript";

    /**
     * Not part of the wire form: neither performRead nor performWrite touches it, so it is lost
     * when the handshake is serialised and read back.
     */
    private nRemoteClientStateEvent myOptionalData;
    
    public nRemoteClientStateEvent getOptionalData()
    {
      return myOptionalData;
    }

    public void setOptionalData(nRemoteClientStateEvent optionalData)
    {
      myOptionalData = optionalData;
    }

    public void setBuildName(String buildName) {
        myBuildName = buildName;
    }

	public void setBuildDate(String buildDate) {
        myBuildDate = buildDate;
    }

    public boolean getDisconnectIfClusterFails() {
        return myRequestClusterClosure;
    }

    public void setDisconnectIfClusterFails(boolean disconnectIfClusterFails) {
        myRequestClusterClosure = disconnectIfClusterFails;
    }

    /**
     * Writes the same isSync flag that setSynchronous on nSynchronous sets.
     */
    public void setSyncMode(boolean mode) {
        this.isSync = mode;
    }

    public nServerHandshake() {
        super(66);
    }

    /**
     * Builds the handshake for the local process. The Java version is stored with a prefix, so a
     * java.version value X becomes "Java X"; the operating system name and version come straight
     * from their properties. The build name comes from nRuntime, while the build date is a fixed
     * string.
     */
    public nServerHandshake(long sessionID, long transactionTTL) {
        this();
        this.mySessionId = sessionID;
        this.myTransactionTTL = transactionTTL;
        myJavaVersion = "Java " + fSystemConfiguration.getProperty("java.version");
        myOSName = fSystemConfiguration.getProperty("os.name");
        myOSVersion = fSystemConfiguration.getProperty("os.version");
        this.myBuildName = nRuntime.sReleaseDetails;
        this.myBuildDate = "February 14 2019";
    }

    public String getRealmName() {
        return myRealmName;
    }

    public boolean sendMasterRealm() {
        return myGetMasterRealm;
    }

    public void setSendMasterRealm(boolean yes) {
        myGetMasterRealm = yes;
    }

    public boolean isCompressedBuffers() {
        return myCompressedBuffers;
    }

    public String getClientUser() {
        return myClientUser;
    }

    public void setClientUser(String user) {
        myClientUser = user;
    }

    public String getClientHostName() {
        return myClientHostname;
    }

    public void setClientHostName(String host) {
        myClientHostname = host;
    }

    public void setRealmName(String name) {
        myRealmName = name;
    }

    public long getSessionId() {
        return mySessionId;
    }

    public void setSessionId(long sessionId) {
        mySessionId = sessionId;
    }

    public long getTransactionTTL() {
        return myTransactionTTL;
    }

    public void setTransactionTTL(long transactionTTL) {
        myTransactionTTL = transactionTTL;
    }

    public String getJavaVersion() {
        return myJavaVersion;
    }

    public String getOSVersion() {
        return myOSVersion;
    }

    public String getOSName() {
        return myOSName;
    }

    public boolean isMemberOfCluster() {
        return this.isMemberOfCluster;
    }

    public void setMemberOfCluster(boolean aBool) {
        this.isMemberOfCluster = aBool;
    }

    public void setMasterRealm(String myMasterRealmName) {
        this.myMasterRealmName = myMasterRealmName;
    }

    public String getMasterRealm() {
        return myMasterRealmName;
    }

    public void setJavaVersion(String javaVersion) {
        this.myJavaVersion = javaVersion;
    }

    public void setOSName(String osName) {
        this.myOSName = osName;
    }

    public void setOSVersion(String osVersion) {
        this.myOSVersion = osVersion;
    }

    public long getMaxBufferSize() {
        return myMaxBufferSize;
    }

    public void setMaxBufferSize(long maxBufferSize) {
        myMaxBufferSize = maxBufferSize;
    }

    public void setMaxBufferSizeClientCheck(boolean bool) {
        this.myMaxBufferSizeClientCheck = bool;
    }

    public boolean getMaxBufferSizeClientCheck() {
        return this.myMaxBufferSizeClientCheck;
    }
    
    public String getBuildName() {
        return myBuildName;
    }

    public String getBuildDate() {
        return myBuildDate;
    }

    public String getServerRNames() {
        return myServerRNames;
    }

    public String getDataStreamId() {
        return myDataStreamId;
    }

    public void setDataStreamId(String dataStreamId) {
        myDataStreamId = dataStreamId;
    }

    /**
     * Joins the names with commas, so {a, b, c} gives a,b,c. The first element replaces any
     * earlier value, an empty array leaves the field unchanged, and a null array throws
     * NullPointerException on the length check.
     */
    public void setServerRNames(String[] rNames) {
        for (int i = 0; i < rNames.length; i++) {
            if (i > 0) {
                myServerRNames = myServerRNames + "," + rNames[i];
            } else {
                myServerRNames = rNames[i];
            }
        }
    }

	public boolean isMulticastSupport() {
		return myMulticastSupport;
	}

	public void setMulticastSupport(boolean myMulticastSupport) {
		this.myMulticastSupport = myMulticastSupport;
	}

	@Deprecated
	public boolean isRequestPriorityConnection() {
		return requestPriorityConnection;
	}

	@Deprecated
	public void setRequestPriorityConnection(boolean requestPriorityConnection) {
		this.requestPriorityConnection = requestPriorityConnection;
	}

	public boolean isEnableDataStream() {
		return myEnableDataStream;
	}

	public void setEnableDataStream(boolean bVal){
		myEnableDataStream=bVal;
	}

    public void setAdmin(boolean bAdmin) {
        this.isAdmin = bAdmin;
    }

    public boolean isAdmin() {
        return this.isAdmin;
    }

    public boolean isFollowTheMaster() {
        return followTheMaster;
    }

    public void setFollowTheMaster(boolean followTheMaster) {
        this.followTheMaster = followTheMaster;
    }
    
    public void setRequestUnthrottledConnection(boolean bool)
    {
      unthrottledConnection = bool;
    }
    
    public boolean isRequestUnthrottledConnection()
    {
      return unthrottledConnection;
    }

    /**
     * Sets the platform strings to empty rather than null, and resets the build name and date to
     * this runtime's values instead of clearing them.
     */
    public void clearServerDetails()
    {
      myBuildDate = "February 14 2019";
      myBuildName = nRuntime.sReleaseDetails;
      myJavaVersion = "";
      myOSName = "";
      myOSVersion = "";
    }

    public String getEventName() {
        return "Server Handshake";
    }

    /**
     * Reads the fields in exactly the order performWrite writes them, starting with the request id
     * through nSynchronous; any change to one side has to be made on the other.
     */
    protected void performRead(fEventInputStream _inputStream) throws IOException {
        super.performRead(_inputStream);

        mySessionId = _inputStream.readLong();
        myTransactionTTL = _inputStream.readLong();
        myMaxBufferSize = _inputStream.readLong();
        myRealmName = _inputStream.readString();
        myClientHostname = _inputStream.readString();
        myClientUser = _inputStream.readString();
        myJavaVersion = _inputStream.readString();
        myOSName = _inputStream.readString();
        myOSVersion = _inputStream.readString();
        myBuildName = _inputStream.readString();
        myBuildDate = _inputStream.readString();
        myServerRNames = _inputStream.readString();

        // Bit 0x01 is the master realm request, 0x02 disconnect if the cluster fails, 0x04
        // compressed buffers, 0x08 enable data stream, 0x10 a data stream id follows, 0x20 cluster
        // member, 0x40 priority connection, and 0x80 an extended flags long follows.
        byte bools = _inputStream.readByte();

        myGetMasterRealm = ((bools & 0x01) != 0);
        myRequestClusterClosure = ((bools & 0x02) != 0);
        myCompressedBuffers = ((bools & 0x04) != 0);
        myEnableDataStream = ((bools & 0x08) != 0);
        this.isMemberOfCluster = ((bools & 0x20) != 0);
        this.requestPriorityConnection = ((bools & 0x40) != 0);
        
        // The byte is sign-extended when masked, but every mask fits in the low eight bits. A byte
        // of 0xA1 therefore still yields 0x80 here, and 0x01 and 0x20 above.
        if ((bools & 0x80) != 0)
        {
          long bools2 = _inputStream.readLong();
          this.myMulticastSupport = ((bools2 & 0x01) != 0);
          this.isAdmin = ((bools2 & 0x02) != 0);
          this.myMaxBufferSizeClientCheck = ((bools2 & 0x04) != 0);
          this.followTheMaster = ((bools2 & 0x08) != 0);
          this.unthrottledConnection = ((bools2 & 0x10) != 0);
        }

        // This is checked after the extended flags because the data stream id string is written
        // after the long. If no id is present, myDataStreamId keeps its prior value.
        if ((bools & 0x10) != 0) {
            myDataStreamId = _inputStream.readString();
        }

        // Both flags were decoded from the byte above, so the reader agrees with the writer on
        // whether the master realm string is present.
        if (this.isMemberOfCluster && myGetMasterRealm) {
            myMasterRealmName = _inputStream.readString();
        }
    }

    protected void performWrite(fEventOutputStream _outputStream) throws IOException {
        super.performWrite(_outputStream);

        _outputStream.writeLong(mySessionId);
        _outputStream.writeLong(myTransactionTTL);
        _outputStream.writeLong(myMaxBufferSize);
        _outputStream.writeString(myRealmName);
        _outputStream.writeString(myClientHostname);
        _outputStream.writeString(myClientUser);
        _outputStream.writeString(myJavaVersion);
        _outputStream.writeString(myOSName);
        _outputStream.writeString(myOSVersion);
        _outputStream.writeString(myBuildName);
        _outputStream.writeString(myBuildDate);
        _outputStream.writeString(myServerRNames);

        // The flag bits must match the masks decoded in performRead. For example, a cluster member
        // asking for the master realm gives 0x01 | 0x20 plus 0x80, which is 0xA1.
        byte bools = 0x00;

        if (myGetMasterRealm) {
            bools = (byte) (bools | 0x01);
        }

        if (myRequestClusterClosure) {
            bools = (byte) (bools | 0x02);
        }

        if (myCompressedBuffers) {
            bools = (byte) (bools | 0x04);
        }

        if (myEnableDataStream) {
            bools = (byte) (bools | 0x08);
        }

        // Bit 0x10 depends only on whether a data stream id is set, not on myEnableDataStream, and
        // tells the reader to expect the trailing id string.
        if (myDataStreamId != null) {
            bools = (byte) (bools | 0x10);
        }

        if (isMemberOfCluster) {
            bools = (byte) (bools | 0x20);
        }
        
        if (requestPriorityConnection) {
            bools = (byte) (bools | 0x40);
        }

        // Flags that the extended flags long follows
        bools = (byte) (bools | 0x80);
        // The extended flags are built as a byte and widened to a long by writeLong. The highest
        // bit used is 0x10, so widening never sets extra bits.
        byte bools2 = 0x00;
        if (this.myMulticastSupport) bools2 = (byte) (bools2 | 0x01);
        if (this.isAdmin) bools2 = (byte) (bools2 | 0x02);
        if (this.myMaxBufferSizeClientCheck) bools2 = (byte) (bools2 | 0x04);
        if (this.followTheMaster) bools2 = (byte) (bools2 | 0x08);
        if (this.unthrottledConnection) bools2 = (byte) (bools2 | 0x10);
        // The byte always carries 0x80, so the extended long is always written and must follow
        // immediately for the reader.
        _outputStream.writeByte(bools);
        _outputStream.writeLong(bools2);
        if (myDataStreamId != null) {
            _outputStream.writeString(myDataStreamId);
        }

        // This must use the same condition as performRead, or the reader would consume or skip a
        // string it should not.
        if (this.isMemberOfCluster && myGetMasterRealm) {
            _outputStream.writeString(this.myMasterRealmName);
        }
    }
}
