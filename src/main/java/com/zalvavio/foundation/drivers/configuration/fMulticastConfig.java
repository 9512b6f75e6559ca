package com.zalvavio.foundation.drivers.configuration;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;

import java.io.IOException;
import java.util.Objects;

/**
 * The driver configuration for multicast communication channels - protocol
 * name 'multicast'
 * 
 */
public class fMulticastConfig extends fDriverConfig {
	/**
	 * Signature codes index sDigestNames, so each value must stay within that array's bounds;
	 * setSignatureType ignores anything outside 0..3.
	 */
	public static final byte sNoSignature = 0;
	public static final byte sCRC32Signature = 1;
	public static final byte sMD5Signature = 2;
	public static final byte sSHASignature = 3;
	/**
	 * No Encryption
	 */
	public static final byte sNoEncryption = 0;

	/**
	 * AES 128 Encryption
	 */
	public static final byte sAES_128 = 1;

	/**
	 * AES 192 Encryption
	 */
	public static final byte sAES_192 = 2;

	/**
	 * AES 256 Encryption
	 */
	public static final byte sAES_256 = 3;

	/**
	 * Ack mode flag
	 */
	public static final byte sAckMode = 0;
	/**
	 * Nack mode flag
	 */
	public static final byte sNackMode = 1;
	
	/**
	 * Broadcast mode flag
	 */
	public static final byte sBroadcast = 2;
	
	/**
	 * Friendly names for multicast mode
	 */
	public static final String[] sMode = new String[] { "ACK-Window","NACK-Window", "Broadcast" };

	/**
	 * Signature digest names
	 */
	public static final String[] sDigestNames = new String[] { "None", "CRC", "MD5", "SHA" };

	/**
	 * Encryption 
	 */
	public static final String[] sEncryptionType = new String[] { "", "AES", "AES", "AES" };

	/**
	 * Key sizes in bits, indexed by the encryption level code, so level 2 maps to 192 bits; the
	 * arrays sEncryptionType, sEncryptionLevel and sEncryptionName must keep the same length and
	 * order.
	 */
	public static final int[] sEncryptionLevel = new int[] { 0, 128, 192, 256 };

	/**
	 * AES encyption names
	 */
	public static final String[] sEncryptionName = new String[] { "None", "AES-128", "AES-192", "AES-256" };

	/**
	 * AES/CBC mode using padding
	 */
	public static String sEncryptionAESEncryptionPadding = "AES/CBC/PKCS5Padding";
	
	
	/**
	 * Driver is used for Cluster multicasting
	 */
	public static final byte sClusterUse = (byte)0x01;
	
	/**
	 * Driver is used for Datagroup multicasting
	 */
	public static final byte sDataGroupUse = (byte)0x02;
	
	/**
	 * Driver is used for Channel multicasting
	 */
	public static final byte sChannelUse = (byte)0x04;
	

	/**
	 * Driver is used for Status Update multicasting
	 */
	public static final byte sStatusUpdateUse = (byte)0x08;
	

	
	
	//Driver Config
	private String myMulticastAddress;
	/**
	 * Several multicast settings are stored in inherited driver fields rather than in their own
	 * fields: packet size in myWriteBufferSize, last port in myPoolSize, QOS in myBacklog, TTL in
	 * myAuthTimeOut, compression in enableWebSockets, encryption flag in allowNIO and session id
	 * size in selectorPoolSize.
	 */
	private int myOutstandingPacketsQueueSize;
	private int myActivePort;
	private int myAckWindowSize;
	private long myClientEstablishmentTimeout;
	private int myServerUnAckedWindowSize;
	private int myRotateEncryptionKeyCount;
	private int myRotateEncryptionKeyTime;
	private int myFlusherInterval;
	private int myKeepAliveInterval;
	private int maxOutstandingPackets;
	private int myPeakTime;
	private int myPeakTimeIntervals;
	private int myPeakTimeDelay;
	private int myPeakTimeThreshold;
	private byte myCRCType;
	private byte myEncryptionLevel;
	private byte myMode;
	private byte myMulticastUse;
	private boolean allowLoopback;
	private String myLocalBindingAdapter;
	

	/**
	 * Creates the config with the relevant default values
	 */
	public fMulticastConfig() {
		// setup() must run after the superclass constructor, because it overwrites inherited
		// fields such as myPort, myWriteBufferSize and myBacklog with multicast defaults.
		super();

		setup();
	}

	/**
	 * Create the Driver Configuration with default values
	 * 
	 * @param psName name of the configuation
	 * @param psBindingAdapter the adapter that this will bind to
	 * @param piPort the port it should monitor
	 */
	public fMulticastConfig(String psName, String psBindingAdapter, int piPort) {
		// Every constructor in this chain calls setup() again after delegating, so defaults are
		// applied up to three times; the result is the same because setup() only assigns
		// constants.
		this(psName, psBindingAdapter, piPort, true);

		setup();
		myPort = piPort;
	}

	/**
	 * Create the Driver Configuration with default values
	 * 
	 * @param psName name of the configuation
	 * @param psBindingAdapter the adapter that this will bind to
	 * @param piPort the port it should monitor
	 * @param pbAutoStart the auto start flag
	 */
	public fMulticastConfig(String psName, String psBindingAdapter, int piPort, boolean pbAutoStart) {
		this(psName, "multicast", psBindingAdapter, piPort, pbAutoStart);

		setup();
		myPort = piPort;
	}

	/**
	 * Create the Driver Configuration with default values
	 * 
	 * @param psName name of the configuation
	 * @param paProtocol the protocol that it should use
	 * @param psBindingAdapter the adapter that this will bind to
	 * @param piPort the port it should monitor
	 * @param pbAutoStart the auto start flag
	 */
	public fMulticastConfig(String psName, String paProtocol, String psBindingAdapter, int piPort, boolean pbAutoStart) {
		// setup() sets myPort to 1, so piPort is assigned again afterwards to keep it as the
		// first port.
		super(psName, paProtocol,  psBindingAdapter,  piPort,  pbAutoStart);

		setup();
		myPort = piPort;
	}
	
	/**
	 * Create a copy from another object
	 * 
	 * @param poDriver the config to clone
	 */
	public fMulticastConfig(fMulticastConfig poDriver) {
		// setup() is not called, so every field, including the inherited ones set by the
		// superclass copy, comes from poDriver.
		super(poDriver);

		myMulticastAddress = poDriver.myMulticastAddress;
		myOutstandingPacketsQueueSize = poDriver.myOutstandingPacketsQueueSize;
		myActivePort = poDriver.myActivePort;
		myAckWindowSize = poDriver.myAckWindowSize;
		myClientEstablishmentTimeout = poDriver.myClientEstablishmentTimeout;
		myServerUnAckedWindowSize = poDriver.myServerUnAckedWindowSize;
		myRotateEncryptionKeyCount = poDriver.myRotateEncryptionKeyCount;
		myRotateEncryptionKeyTime = poDriver.myRotateEncryptionKeyTime;
		myFlusherInterval = poDriver.myFlusherInterval;
		myKeepAliveInterval = poDriver.myKeepAliveInterval;
		maxOutstandingPackets = poDriver.maxOutstandingPackets;
		myPeakTime = poDriver.myPeakTime;
		myPeakTimeDelay = poDriver.myPeakTimeDelay;
		myPeakTimeIntervals = poDriver.myPeakTimeIntervals;
		myPeakTimeThreshold = poDriver.myPeakTimeThreshold;
		myCRCType = poDriver.myCRCType;
		myEncryptionLevel = poDriver.myEncryptionLevel;
		myMode = poDriver.myMode;
		myMulticastUse = poDriver.myMulticastUse;
		myLocalBindingAdapter = poDriver.myLocalBindingAdapter;
	    allowLoopback = poDriver.allowLoopback;
	}
	
	/**
	 * Updates this config with feilds from the passed config
	 * @param udpConfig the config to update from (to load into running instance)
	 */
	public void update(fMulticastConfig udpConfig) {
		
		// Only tunable values are copied, so a running instance keeps its address, active port,
		// local binding adapter, ports and buffer sizes; selectorPoolSize is the one inherited
		// field that is refreshed.
		myOutstandingPacketsQueueSize = udpConfig.myOutstandingPacketsQueueSize;
		myAckWindowSize = udpConfig.myAckWindowSize;
		myClientEstablishmentTimeout = udpConfig.myClientEstablishmentTimeout;
		myServerUnAckedWindowSize = udpConfig.myServerUnAckedWindowSize;
		myRotateEncryptionKeyCount = udpConfig.myRotateEncryptionKeyCount;
		myRotateEncryptionKeyTime = udpConfig.myRotateEncryptionKeyTime;
		myCRCType = udpConfig.myCRCType;
		myEncryptionLevel = udpConfig.myEncryptionLevel;
		myFlusherInterval = udpConfig.myFlusherInterval;
		myKeepAliveInterval = udpConfig.myKeepAliveInterval;
		maxOutstandingPackets = udpConfig.maxOutstandingPackets;
		myPeakTime = udpConfig.myPeakTime;
		myPeakTimeIntervals = udpConfig.myPeakTimeIntervals;
		myPeakTimeDelay = udpConfig.myPeakTimeDelay;
		myPeakTimeThreshold = udpConfig.myPeakTimeThreshold;
		myMulticastUse = udpConfig.myMulticastUse;
		selectorPoolSize = udpConfig.selectorPoolSize;
		myMode = udpConfig.myMode;
		allowLoopback = udpConfig.allowLoopback;
	}

	/**
	 * Returns the multicast address 
	 * 
	 * @return Returns the multicast address
	 */
	public String getMulticastAddress() {
		return myMulticastAddress;
	}

	/**
	 * Sets the multicast address
	 * 
	 * @param myMulticastAddress The multicast address to use
	 */
	public void setMulticastAddress(String myMulticastAddress) {
		this.myMulticastAddress = myMulticastAddress;
	}

	/**
	 * Returns the specific network interface to bind to, may be
	 * null if no bind required
	 * 
	 * @return Returns the myBindingAdapter.
	 */
	public String getBindingAdapter() {
		return myAdapter;
	}

	/**
	 * The network interface to bind to, may be null if no bind required
	 * 
	 * @param psBindingAdapter The myBindingAdapter to set.
	 */
	public void setBindingAdapter(String psBindingAdapter) {
		myAdapter = psBindingAdapter;
	}

    /**
     * Returns the size of the multicast packet
     * 
     * @return Returns the size of the multicast packet
     */
    public int getPacketSize() {
        return myWriteBufferSize;
    }

    /**
     * Sets the size of the multicast packet
     * 
     * @param myBufferSize The size of the multicast packet
     */
    public void setPacketSize(int myBufferSize) {
        this.myWriteBufferSize = myBufferSize;
    }

    /**
     * Returns the buffer size of the multicast adapter
     * 
     * @return Returns the buffer size of the multicast adapter
     */
    public int getAdapeterBufferSize() {
        return myReadBufferSize;
    }

    /**
     * Sets the buffer size of the multicast adapter
     * 
     * @param bufferSize the size of the adapter buffer to use
     */
    public void setAdapterBufferSize(int bufferSize) {
        this.myReadBufferSize = bufferSize;
    }

	/**
	 * Returns the first port that the driver will monitor - can be used in
	 * conjunction with the lastPort to choose a random port from a specific
	 * range
	 * 
	 * @return Returns the monitored port.
	 */
	public int getFirstPort() {
		return myPort;
	}

	/**
	 * The first port that the driver will monitor - can be used in conjunction
	 * with the lastPort to choose a random port from a specific range
	 * 
	 * @param piPort The first port that the driver will monitor..
	 */
	public void setFirstPort(int piPort) {
		myPort = piPort;
	}

	/**
	 * Returns the last port that the driver will monitor - can be used in
	 * conjunction with the firstPort to choose a random port from a specific
	 * range
	 * 
	 * @return Returns the last port that the driver will monitor.
	 */
	public int getLastPort() {
		// The last port is stored in the inherited pool size field, so it defaults to 65000
		// through setup().
		return myPoolSize;
	}

	/**
	 * The last port that the driver will monitor - can be used in conjunction
	 * with the firstPort to choose a random port from a specific range
	 * 
	 * @param piLastPort The last port that the driver will monitor.
	 * 
	 */
	public void setLastPort(int piLastPort) {
		myPoolSize = piLastPort;
	}

	/**
	 * This option provides an indication to the underlying transport of the
	 * desired service type.
	 * 
	 * @return Returns the myQualityOfService.
	 */
	public byte getQOS() {
		// The QOS is held in the int backlog field and narrowed to a byte here, so values above
		// 127 come back negative.
		return (byte)myBacklog;
	}

	/**
	 * This option provides an indication to the underlying transport of the desired
	 * service type.
	 * 
	 * @param poQualityOfService The myQualityOfService to set.
	 */
	public void setQOS(byte poQualityOfService) {
		this.myBacklog = poQualityOfService;
	}

	/**
	 * The (time to live) TTL option takes an 0<=TTL<=255 argument. The TTL
	 * value is used by IP to specify the lifespan of a packet. It is typically
	 * used in multicasting to control how far datagrams will reach. Setting
	 * the value to 0 means datagrams will not be sent beyond the host.
	 * 
	 * @return Returns the myTimeToLive.
	 */
	public short getTTL() {
		// The TTL is held in the auth timeout field; setup() sets it to 255, the largest TTL.
		return (short) myAuthTimeOut;
	}

	/**
	 * The (time to live) TTL option takes an 0<=TTL<=255 argument.
	 * 
	 * @param piTimeToLive The myTimeToLive to set.
	 * 
	 */
	public void setTTL(short piTimeToLive) {
		this.myAuthTimeOut = piTimeToLive;
	}

	/**
	 * @return Returns the myServerUnAckedWindowSize.
	 */
	public int getUnAckedWindowSize() {
		return myServerUnAckedWindowSize;
	}

	/**
	 * @param piUnAckedWindowSize the myServerUnAckedWindowSize to set.
	 */
	public void setUnAckedWindowSize(int piUnAckedWindowSize) {
		this.myServerUnAckedWindowSize = piUnAckedWindowSize;
	}

	/**
	 * @return Returns the myRotateEncryptionKeyCount.
	 */
	public int getRotateEncryptionKeyCount() {
		return myRotateEncryptionKeyCount;
	}

	/**
	 * @param piRotateEncryptionKeyCount the myRotateEncryptionKeyCount to set.
	 */
	public void setRotateEncryptionKeyCount(int piRotateEncryptionKeyCount) {
		this.myRotateEncryptionKeyCount = piRotateEncryptionKeyCount;
	}

	/**
	 * @return Returns the myRotateEncryptionKeyTime.
	 */
	public int getRotateEncryptionKeyTime() {
		return myRotateEncryptionKeyTime;
	}

	/**
	 * @param piRotateEncryptionKeyTime the myRotateEncryptionKeyTime to set.
	 */
	public void setRotateEncryptionKeyTime(int piRotateEncryptionKeyTime) {
		this.myRotateEncryptionKeyTime = piRotateEncryptionKeyTime;
	}

	/**
	 * What type of signature the driver is using
	 * @return the signature type - defaults to no signature
	 */
	public byte getSignatureType() {
	    return myCRCType;
	}

	/**
	 * Sets the signature type, ignoring values outside the known range
	 * @param piType the signature type
	 */
	public void setSignatureType(byte piType) {
	    // Out-of-range codes are silently ignored, so the previous signature type stays in place.
	    if (piType < sDigestNames.length && piType >= 0) {
	        myCRCType = piType;
		}
	}

    /**
     * the mode of the multicast driver.
     * @return the mode of multicast
     */
    public byte getMode() {
        return myMode;
    }

    /**
     * @param axMode the mode of multicast
     */
    public void setMode(byte axMode) {
        // Unlike the signature and encryption setters, this one does not check its value.
        // readExternal recovers the mode from the high four bits of one byte, so only values 0..15
        // come back after serialization.
        this.myMode = axMode;
    }
	/**
	 * @return true if compression is enabled
	 */
	public boolean enableCompression() {
		// Compression is stored in the inherited WebSockets flag.
		return enableWebSockets;
	}

	/**
	 * @param allowCompression allow compression on this driver
	 */
	public void setEnableCompression(boolean allowCompression) {
		this.enableWebSockets = allowCompression;
	}

	/**
	 * The encryption level of the driver
	 * @return the encryption level - defaults to no encryption
	 */
	public byte getEncryptionLevel() {
	    return myEncryptionLevel;
	}

	/**
	 * Sets the encryption level
	 * @param piStrength the strength
	 */
	public void setsEncryptionLevel(byte piStrength) {
	    // The bound check uses the length of sEncryptionType, which is 4, so levels 0..3 are
	    // accepted and any other value is ignored.
	    if (piStrength < sEncryptionType.length && piStrength >= 0) {
	        myEncryptionLevel = piStrength;
		}
	}
	
	/**
	 * Set the addresspool size for the multicast client. The address pool size must be larger than the expected 
	 * client pool size in most cases. The default is 32 bytes.
	 * @param size the new size of the address pool
	 */
	public void setUniqueSessionIdSize(int size) {
		selectorPoolSize = size;
	}

	/**
	 * Gets the address pool size for the multicast client.
	 * @return the address pool size
	 */
	public int getUniqueSessionIdSize() {
		return selectorPoolSize;
	}
	
	/**
	 * The flusher interval inside the multicast
	 * @return Returns the flusher interval inside the multicast
	 */
	public int getFlushInterval() {
		return myFlusherInterval;
	}

	/**
	 * The flusher interval inside the multicast
	 * @param piFlusherInterval The flusher interval inside the multicast
	 */
	public void setFlushInterval(int piFlusherInterval) {
		this.myFlusherInterval = piFlusherInterval;
	}

	/**
	 * The size of the out going queue for this driver
	 * @return The size of the out going queue for this driver
	 */
	public int getOutstandingPacketsQueueSize() {
		return myOutstandingPacketsQueueSize;
	}

	/**
	 * The size of the out going queue for this driver
	 * @param piOutstandingPacketsQueueSize The size of the out going queue for this driver
	 */
	public void setOutstandingPacketsQueueSize(int piOutstandingPacketsQueueSize) {
		this.myOutstandingPacketsQueueSize = piOutstandingPacketsQueueSize;
	}

	/**
	 * The encryption flag of the driver
	 * @return true if encryption is enabled
	 */
	public boolean enableEncryption() {
	    // The encryption on/off flag is stored in the inherited NIO flag, separately from
	    // myEncryptionLevel.
	    return allowNIO;
	}

	/**
	 * Enables or disables encryption
	 * @param enable true to use encryption
	 */
	public void setEnableEncryption(boolean enable) {
	    allowNIO = enable;
	}

    /**
     * The keep alive time for clients in miliseconds
     * @return the keep alive time
     */
    public int getKeepAliveTime() {
        return myKeepAliveInterval;
    }

    /**
     * Sets the keep alive time
     * @param timeOutTime the time out time
     */
    public void setKeepAliveTime(int timeOutTime) {
        this.myKeepAliveInterval = timeOutTime;
    }

    /**
     * The port the server will use to send all of it's packets.
     * @return the active port - defaults to -1
     */
    public int getActivePort() {
        return myActivePort;
    }

    /**
     * Sets the active port, note this must be outside of the pool range. IF left
     * as -1 a free port will be used.
     * @param activePort the active port
     */
    public void setActivePort(int activePort) {
        this.myActivePort = activePort;
    }

    /**
     * The max outstanding packets the driver will send before asking for Acks
     * @return the number of packets that will be sent before requesting Acks
     */
    public int getMaxOutstandingPackets() {
        return maxOutstandingPackets;
    }

    /**
     * Sets the max number of outstanding packets
     * @param i the max number of outstanding packets
     */
    public void setMaxOutstandingPackets(int i) {
        this.maxOutstandingPackets = i;
    }

    /**
     * Returns the threshold value for peak time
     * @return the time in ms of the peak time
     */
    public int getPeakTime() {
        return myPeakTime;
    }

    /**
     * Set the threshold value for peak time
     * @param peakTime the time in ms of the peak time
     */
    public void setPeakTime(int peakTime) {
        this.myPeakTime = peakTime;
    }

    /**
     * Returns the number of intervals for peak time to apply
     * @return the number of intervals for peak time to apply
     */
    public int getPeakTimeIntervals() {
        return myPeakTimeIntervals;
    }

    /**
     * Sets the number of intervals to allow in a peak time 
     * @param peakTimeIntervals the number of intervals to allow in a peak time 
     */
    public void setPeakTimeIntervals(int peakTimeIntervals) {
        this.myPeakTimeIntervals = peakTimeIntervals;
    }

    /**
     * Gets the delay between peak time clearing
     * @return delay between peak time clearing
     */
    public int getPeakTimeDelay() {
        return myPeakTimeDelay;
    }

    /**
     * Sets the delay between peak time intervals
     * @param peakTimeDelay sets the delay between peak time intervals
     */
    public void setPeakTimeDelay(int peakTimeDelay) {
        this.myPeakTimeDelay = peakTimeDelay;
    }

    /**
     * The threshold for peak time detection
     * @return the threshold for peak time detection
     */
    public int getPeakTimeThreshold() {
        return myPeakTimeThreshold;
    }

    /**
     * Sets the threshold the server should check for peak time
     * @param peakTimeThreshold the peek time threshold to use
     */
    public void setPeakTimeThreshold(int peakTimeThreshold) {
        this.myPeakTimeThreshold = peakTimeThreshold;
    }

	/**
	 * The number of packets that can be received from this client before an Ack is sent
	 * @param windowFilterSize the number of packets
	 */
	public void setAckWindowSize(int windowFilterSize) {
		myAckWindowSize = windowFilterSize;
	}
	
	/**
	 * The number of packets that can be received from this client before an Ack is sent
	 * @return the number of packets under which no Ack is needed
	 */
	public int getAckWindowSize() {
		return myAckWindowSize;
	}

	
	/**
	 * Sets how this multicast will be used
	 * @param use one of the static flags for use
	 */
	public void setMulticastUse(byte use) {
		this.myMulticastUse = use;
	}
	
	/**
	 * Returns how this multicast will be used
	 * @return how this multicast will be used
	 */
	public byte getMulticastUse() {
		return myMulticastUse;
	}

	
	/**
	 * Returns the time before a client is considered dropped
	 * @return the timeout in milliseconds
	 */
	public long getClientEstablishmentTimeout() {
		return myClientEstablishmentTimeout;
	}

	
	/**
	 * Sets the time before a client is considered dropped
	 * @param clientEstablishmentTimeout tiemout in milliseconds
	 */
	public void setClientEstablishmentTimeout(long clientEstablishmentTimeout) {
		this.myClientEstablishmentTimeout = clientEstablishmentTimeout;
	}
	
	/**
	 * The local binding adapter (used in Multicast req/ack)
	 * @return the local binding adapter
	 */
	public String getLocalBindingAdapter() {
		return myLocalBindingAdapter;
	}

	
	/**
	 * The local binding adapter (used in Multicast req/ack)
	 * @param localBindingAdapter the local binding adapter
	 */
	public void setLocalBindingAdapter(String localBindingAdapter) {
		this.myLocalBindingAdapter = localBindingAdapter;
	}
	
	/**
	 * If loopback is enabled on the multicast driver
	 * @return true if loopback to be enabled
	 */
	public boolean isAllowLoopback() {
		return allowLoopback;
	}

	/**
	 * If loopback should be enabled
	 * @param allowLoopback true if should be enabled
	 */
	public void setAllowLoopback(boolean allowLoopback) {
		this.allowLoopback = allowLoopback;
	}

	/**
	 * Setup the defaults
	 */
	private void setup() {
		myWriteBufferSize = 1450;
		// The adapter buffer defaults to 1450 * 100000 = 145,000,000 bytes; a much larger packet
		// size would overflow int here.
		myReadBufferSize = myWriteBufferSize * 100000;
		myMode = sAckMode;
		// Together with myPoolSize = 65000, the default port range is 1..65000.
		myPort =1;
		myPoolSize = 65000;
		myBacklog = 16;
		myAuthTimeOut = 255;
		enableWebSockets = false;
		selectorPoolSize = 32;
		myClientEstablishmentTimeout = 60000;
		myServerUnAckedWindowSize = 9000;
		myRotateEncryptionKeyCount = 5000;
		// 60000 ms * 10 = 600,000 ms.
		myRotateEncryptionKeyTime = 60000 * 10; // ten mins
		myCRCType = sNoSignature;
		myFlusherInterval = 10;
		myKeepAliveInterval = 1000;
		myPeakTime = 100;
		myPeakTimeIntervals = 10;
		myPeakTimeDelay = 1000;  
		myPeakTimeThreshold = 100;
		// -1 means no fixed active port, so a free port is used.
		myActivePort = -1;
		myOutstandingPacketsQueueSize = 20000;
		maxOutstandingPackets = 20000;
		myAckWindowSize = 500;
		myMulticastUse = 0;
		myLocalBindingAdapter = "";
		allowLoopback = false;
	}

	/**
	 * Tests to see if this object deeply equals the passed object
	 * 
	 * @param poDriver object to compare against
	 * @return returns true if this deeply equals the passed object, false otherwise
	 */
	@Override
	public boolean deepEquals(Object poDriver) {
		if (poDriver instanceof fMulticastConfig) {
			fMulticastConfig loc = (fMulticastConfig) poDriver;
			// The packet size, ports, QOS and TTL live in inherited fields and are compared, if at
			// all, by super.deepEquals. myMulticastAddress and myLocalBindingAdapter go through
			// Objects.equals so that null values compare safely.
			return super.deepEquals(poDriver)
					&& this.myOutstandingPacketsQueueSize == loc.myOutstandingPacketsQueueSize
					&& this.myActivePort == loc.myActivePort
					&& this.myAckWindowSize == loc.myAckWindowSize
					&& this.myClientEstablishmentTimeout == loc.myClientEstablishmentTimeout
					&& this.myServerUnAckedWindowSize == loc.myServerUnAckedWindowSize
					&& this.myRotateEncryptionKeyCount == loc.myRotateEncryptionKeyCount
					&& this.myRotateEncryptionKeyTime == loc.myRotateEncryptionKeyTime
					&& this.myFlusherInterval == loc.myFlusherInterval
					&& this.myKeepAliveInterval == loc.myKeepAliveInterval
					&& this.maxOutstandingPackets == loc.maxOutstandingPackets
					&& this.myPeakTime == loc.myPeakTime
					&& this.myPeakTimeIntervals == loc.myPeakTimeIntervals
					&& this.myPeakTimeDelay == loc.myPeakTimeDelay
					&& this.myPeakTimeThreshold == loc.myPeakTimeThreshold
					&& this.myCRCType == loc.myCRCType
					&& this.myEncryptionLevel == loc.myEncryptionLevel
					&& this.myMode == loc.myMode
					&& this.myMulticastUse == loc.myMulticastUse
					&& this.allowLoopback == loc.allowLoopback 
					&& Objects.equals(this.myLocalBindingAdapter, loc.myLocalBindingAdapter)
					&& Objects.equals(this.myMulticastAddress, loc.myMulticastAddress);
		} else {
			return false;
		}
	}

	/**
	 * Returns a string representation of this config object
	 * 
	 * @return a string representation of this config object
	 */
	@Override
	public String toString() {
		// Only the cluster, datagroup and channel bits are reported; the status update bit (0x08)
		// is not shown.
		return "Multicast Address : " + this.myMulticastAddress
		+ " Bound to physical : " + this.myAdapter
		+ " Is for Cluster: " + ((myMulticastUse & sClusterUse) != 0)
		+ " Is for DataGroups: " + ((myMulticastUse & sDataGroupUse) != 0)
		+ " Is for Channel: " + ((myMulticastUse & sChannelUse) != 0);
	}
	
	/**
	 * Read multicast config
	 * 
	 * @param poDataInput the object to load it from
	 * @throws IOException on error
	 */
	@Override
	public void readExternal(fEventInputStream poDataInput) throws IOException {
		super.readExternal(poDataInput);
			// Fields must be read in exactly the order writeExternal writes them; any reorder or
			// insertion breaks the format in both directions.
			myMulticastAddress = poDataInput.readString();
			myServerUnAckedWindowSize = poDataInput.readInt();
			myRotateEncryptionKeyCount = poDataInput.readInt();
			myRotateEncryptionKeyTime = poDataInput.readInt();
			myCRCType = poDataInput.readByte();
			// One byte carries two values: the low four bits are the signature type and the high
			// four are the mode. For example, 0x13 gives mode 1 and CRC type 3. The byte is
			// sign-extended when it is shifted, so a mode of 8 or more would come back negative.
			myMode = (byte)(myCRCType >> 4);
			myCRCType &= 0x0F;
			myEncryptionLevel = poDataInput.readByte();
			myFlusherInterval = poDataInput.readInt();
			myKeepAliveInterval = poDataInput.readInt();
			myPeakTime = poDataInput.readInt();
			myPeakTimeIntervals = poDataInput.readInt();
			myPeakTimeDelay = poDataInput.readInt();
			myPeakTimeThreshold = poDataInput.readInt();
			myOutstandingPacketsQueueSize = poDataInput.readInt();
			myActivePort = poDataInput.readInt();
			maxOutstandingPackets = poDataInput.readInt();
			myAckWindowSize = poDataInput.readInt();
			myMulticastUse = poDataInput.readByte();
			// The top bit of the use byte carries the loopback flag and the lower seven bits carry
			// the use flags. If the bit is clear, allowLoopback keeps its current value instead of
			// being reset to false.
			if ( ((myMulticastUse & (byte)0x80) != 0) ) {
				myMulticastUse = (byte)(myMulticastUse & (byte)0x7F);
				allowLoopback = true;
			}
			myClientEstablishmentTimeout = poDataInput.readLong();
			
			// The reserved tail is 16 bytes unless the flag is true, in which case it is 4.
			// writeExternal always writes true followed by 4 zero bytes.
			int len = 16;
			if (poDataInput.readBoolean()) { 
				// we have a number of bytes
				len = 4;
			}
			for(int i=0; i < len; i++) { // just reads reserved bytes
				poDataInput.readByte();
			}
		
	}

	/**
	 * Write multicast config
	 * 
	 * @param poDataOutput the out put to write to
	 * @throws IOException on error
	 */
	@Override
	public void writeExternal(fEventOutputStream poDataOutput) throws IOException
	{
		super.writeExternal(poDataOutput);
		poDataOutput.writeString(myMulticastAddress);
		poDataOutput.writeInt(myServerUnAckedWindowSize);
		poDataOutput.writeInt(myRotateEncryptionKeyCount);
		poDataOutput.writeInt(myRotateEncryptionKeyTime);
		byte crc = myCRCType;
		// This packs the mode into the high four bits; it relies on myCRCType staying within
		// 0..15, which setSignatureType ensures.
		crc |= (myMode << 4);
		poDataOutput.writeByte(crc);
		poDataOutput.writeByte(myEncryptionLevel);
		poDataOutput.writeInt(myFlusherInterval);
		poDataOutput.writeInt(myKeepAliveInterval);
		poDataOutput.writeInt(myPeakTime);
		poDataOutput.writeInt(myPeakTimeIntervals);
		poDataOutput.writeInt(myPeakTimeDelay);
		poDataOutput.writeInt(myPeakTimeThreshold);
		poDataOutput.writeInt(myOutstandingPacketsQueueSize);
		poDataOutput.writeInt(myActivePort);
		poDataOutput.writeInt(maxOutstandingPackets);
		poDataOutput.writeInt(myAckWindowSize);
		byte multicastUse = myMulticastUse;
		if (allowLoopback) {
			// This sets the loopback bit without changing the stored use flags; readExternal
			// strips the bit off again.
			multicastUse = (byte) ((byte)myMulticastUse | (byte)0x80);
		}
		poDataOutput.writeByte(multicastUse);
		poDataOutput.writeLong(myClientEstablishmentTimeout);
		// The reader takes true to mean that 4 reserved bytes follow, not 16.
		poDataOutput.writeBoolean(true); // four reserved bytes follow
		poDataOutput.writeByte((byte)0);
		poDataOutput.writeByte((byte)0);
		poDataOutput.writeByte((byte)0);
		poDataOutput.writeByte((byte)0);
	}
	
	/**
	 * Clones the driver config and returns it
	 * @return a copy of this config
	 */
	public fMulticastConfig getClone() {
		// The constructor runs setup() first, and the copies below then overwrite every default.
		// Some inherited fields are assigned twice, which has no effect.
		fMulticastConfig clone = new fMulticastConfig();
		
		clone.myMulticastAddress = myMulticastAddress;
		clone.myServerUnAckedWindowSize = myServerUnAckedWindowSize;
		clone.myRotateEncryptionKeyCount = myRotateEncryptionKeyCount;
		clone.myRotateEncryptionKeyTime = myRotateEncryptionKeyTime;
		clone.myCRCType = myCRCType;
		clone.myEncryptionLevel = myEncryptionLevel;
		clone.myFlusherInterval = myFlusherInterval;
		clone.myKeepAliveInterval = myKeepAliveInterval;
		clone.myPeakTime = myPeakTime;
		clone.myPeakTimeIntervals = myPeakTimeIntervals;
		clone.myPeakTimeDelay = myPeakTimeDelay;
		clone.myPeakTimeThreshold = myPeakTimeThreshold;
		clone.myOutstandingPacketsQueueSize = myOutstandingPacketsQueueSize;
		clone.myActivePort = myActivePort;
		clone.maxOutstandingPackets = maxOutstandingPackets;
		clone.myAckWindowSize = myAckWindowSize;
		clone.myMulticastUse = myMulticastUse;
		clone.myClientEstablishmentTimeout = myClientEstablishmentTimeout;
		clone.myMode = myMode;
		clone.myAdapter = myAdapter;
		clone.myWriteBufferSize = myWriteBufferSize;
		clone.myReadBufferSize = myReadBufferSize;
		clone.myPort = myPort;
		clone.myPoolSize = myPoolSize;
		clone.myBacklog = myBacklog;
		clone.myAuthTimeOut = myAuthTimeOut;
		clone.enableWebSockets = enableWebSockets;
		clone.selectorPoolSize = selectorPoolSize;
		clone.allowNIO = allowNIO;
		clone.myName = myName;
		clone.myAutoStart = myAutoStart;
		clone.myProtocol = myProtocol;
		clone.myAdvertise = myAdvertise;
		clone.myPort = myPort;
		clone.myPoolSize = myPoolSize;
		clone.myAdapterAlias = myAdapterAlias;
		clone.allowClientConnections = allowClientConnections;
		clone.allowInterRealm = allowInterRealm;
		clone.hasExtraConfig = hasExtraConfig;
		clone.selectorPoolSize = selectorPoolSize;
		clone.enablePolicyServer = enablePolicyServer;
		clone.enableHTTP1_1 = enableHTTP1_1;
		clone.nativeCometAllowed = nativeCometAllowed;
		clone.allowLoopback = allowLoopback;
		clone.myLocalBindingAdapter = myLocalBindingAdapter;
		return clone;
	}
}
