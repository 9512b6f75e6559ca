/*
 * Holds the listener settings of one driver (name, protocol, adapter, port, pool and buffer sizes,
 * feature flags) and streams them through the event I/O classes. For sorting, equals and hashCode,
 * identity is the name alone, while deepEquals compares every setting. writeExternal emits the
 * fixed fields, an optional alias, a flag byte, a long of further flags, the selector pool size,
 * and finally the fDefaultSecureObject data. readExternal must mirror that order. readOldExternal
 * and readOrigExternal accept shorter layouts and leave the missing fields at their current or
 * default values.
 */
package com.zalvavio.foundation.drivers.configuration;

import com.zalvavio.foundation.base.fExternalable;
import com.zalvavio.foundation.collections.SortedObject;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.security.fDefaultSecureObject;

import java.io.IOException;
import java.util.Objects;

public class fDriverConfig extends fDefaultSecureObject implements fExternalable,SortedObject {
	public static final long INTERFACE_CONNECT = 32;
	protected String myName;

	protected String myProtocol;

	protected boolean myAutoStart = true;

	protected boolean myAdvertise = true;

	protected String myAdapter;

	protected int myPort;

	protected int myBacklog = 100;

	protected int myAuthTimeOut = 10000; // default 10 seconds

	protected String myAdapterAlias;

	protected boolean allowInterRealm = true;

	protected boolean allowClientConnections = true;

	protected boolean enableWebSockets = true;

	/**
	 * Packed into bit 1 of the long flag word. fHTTPConfig sets it just before writing and reads
	 * it back to decide whether a custom-header section follows.
	 */
	protected boolean hasExtraConfig;

    /**
     * Packed into bit 2 of the long flag word. It tells fHTTPConfig whether a CORS section follows
     * in the stream.
     */
    protected boolean hasCORSConfig;

	public static final int DEFAULT_READ_BUFFER_SIZE = 1310720;

	public static final int DEFAULT_WRITE_BUFFER_SIZE = 1310720;

	public static final boolean DEFAULT_ALLOW_NIO = true;

	public static final int DEFAULT_ACCEPT_POOL_SIZE = 10;

	public static final int DEFAULT_SELECT_POOL_SIZE = 2;

	protected int myReadBufferSize = DEFAULT_READ_BUFFER_SIZE;

	protected int myWriteBufferSize = DEFAULT_WRITE_BUFFER_SIZE;

	protected boolean allowNIO = DEFAULT_ALLOW_NIO;

	/**
	 * Holds the accept pool size. The base class getThreadCount ignores it, but fBaseDriverConfig
	 * returns it.
	 */
	protected int myPoolSize = DEFAULT_ACCEPT_POOL_SIZE;

	protected int selectorPoolSize = DEFAULT_SELECT_POOL_SIZE;

	protected boolean enablePolicyServer = false;

	protected boolean enableHTTP1_1 = true;

    protected boolean nativeCometAllowed = true;

    protected boolean myEnableGZIP = true;

	/**
	 * Neither the stream methods nor the copy constructor touch this field; only deepEquals and
	 * the accessors use it.
	 */
	protected boolean isVirtual = false;

	public fDriverConfig() {
		super(false, false);
	}

	public fDriverConfig(String aName, String aProtocol, String anAdapter, int aPort) {
		this(aName, aProtocol, anAdapter, aPort, true);
	}

	public fDriverConfig(String aName, String aProtocol, String anAdapter, int aPort, boolean anAutostart) {
		super(false, false);
		myName = aName;
		myProtocol = aProtocol;
		myAutoStart = anAutostart;
		myPort = aPort;
		myAdapter = anAdapter;
	}

	/**
	 * Copies the settings field by field from other, which must not be null because its fields are
	 * read directly.
	 */
	public fDriverConfig(fDriverConfig other) {
		myName = other.myName;
		myProtocol = other.myProtocol;
		myAutoStart = other.myAutoStart;
		myAdvertise = other.myAdvertise;
		myAdapter = other.myAdapter;
		myPort = other.myPort;
		myPoolSize = other.myPoolSize;
		myBacklog = other.myBacklog;
		myAuthTimeOut = other.myAuthTimeOut;
		myAdapterAlias = other.myAdapterAlias;
		allowInterRealm = other.allowInterRealm;
		allowClientConnections = other.allowClientConnections;
		enableWebSockets = other.enableWebSockets;
		hasExtraConfig = other.hasExtraConfig;
		hasCORSConfig = other.hasCORSConfig;
		myReadBufferSize = other.myReadBufferSize;
		myWriteBufferSize = other.myWriteBufferSize;
		allowNIO = other.allowNIO;
		selectorPoolSize = other.selectorPoolSize;
		enablePolicyServer = other.enablePolicyServer;
		enableHTTP1_1 = other.enableHTTP1_1;
		nativeCometAllowed = other.nativeCometAllowed;
		myEnableGZIP = other.myEnableGZIP;
	}

	/**
	 * @return the myName
	 */
	public String getName() {
		return myName;
	}

	/**
	 * @param aName
	 *            the myName to set
	 */
	public void setName(String aName) {
		myName = aName;
	}

	/**
	 * @return the myProtocol
	 */
	public String getProtocol() {
		return myProtocol;
	}

	/**
	 * @return the myAdvertise
	 */
	public boolean canAdvertise() {
		return myAdvertise;
	}

	/**
	 * @param advertise
	 *            the myAdvertise to set
	 */
	public void setAdvertise(boolean advertise) {
		myAdvertise = advertise;
	}

	/**
	 * @return the myAdapter
	 */
	public String getAdapter() {
		return myAdapter;
	}

	/**
	 * @param adapter
	 *            the myAdapter to set
	 */
	public void setAdapter(String adapter) {
		myAdapter = adapter;
	}

	/**
	 * @param aPort
	 *            the myPort to set
	 */
	public void setPort(int aPort) {
		myPort = aPort;
	}

	/**
	 * @return the myPort
	 */
	public int getPort() {
		return myPort;
	}

	/**
	 * @return the URL
	 */
	public String getURL() {
		return myProtocol + "://" + myAdapter + ":" + myPort;
	}

	/**
	 * @return the myAutoStart
	 */
	public boolean getAutoStart() {
		return myAutoStart;
	}

	/**
	 * @param autoStart
	 *            the myAutoStart to set
	 */
	public void setAutoStart(boolean autoStart) {
		myAutoStart = autoStart;
	}

	/**
	 * @return the myAuthTimeOut
	 */
	public int getAuthTimeOut() {
		return myAuthTimeOut;
	}

	/**
	 * @param authTimeOut
	 *            the myAuthTimeOut to set
	 */
	public void setAuthTimeOut(int authTimeOut) {
		myAuthTimeOut = authTimeOut;
	}

	public boolean isAllowInterRealm() {
		return allowInterRealm;
	}

	public void setAllowInterRealm(boolean allowInterRealm) {
		this.allowInterRealm = allowInterRealm;
	}

	public boolean isAllowClientConnections() {
		return allowClientConnections;
	}

	public void setAllowClientConnections(boolean allowClientConnections) {
		this.allowClientConnections = allowClientConnections;
	}

	/**
	 * @see com.zalvavio.foundation.collections.SortedObject#lessThan(long)
	 */
	@Override
    public boolean lessThan(long objectId) {
		return false;
	}

	/**
	 * @see com.zalvavio.foundation.collections.SortedObject#equals(long)
	 */
	@Override
    public boolean equals(long objectId) {
		return false;
	}

	/**
	 * @see com.zalvavio.foundation.collections.SortedObject#lessThan(java.lang.Object)
	 */
	@Override
    public boolean lessThan(Object object) {
		if (object instanceof String) {
			return compare((String) object) < 0;
		} else if (object instanceof fDriverConfig) {
			return compare(((fDriverConfig) object).myName) < 0;
		} else {
			return false;
		}
	}

	@Override
    public boolean equals(Object object) {
		return isMatch(object);
	}

  @Override
  public int hashCode() {
    // Hashes the name alone so that configs equal by name land in the same bucket. A null name
    // hashes to 0.
    return myName == null ? 0 : myName.hashCode();
  }

    public boolean isMatch(Object object) {
		if (object instanceof String) {
			return compare((String) object) == 0;
		} else if (object instanceof fDriverConfig) {
			return compare(((fDriverConfig) object).myName) == 0;
		} else {
			return false;
		}
	}

    /**
     * Checks every setting, including isVirtual, that equals ignores. The fDefaultSecureObject
     * state is not compared.
     */
    public boolean deepEquals(Object obj) {
		if (obj instanceof fDriverConfig) {
			fDriverConfig other = (fDriverConfig) obj;
			return Objects.equals(myName, other.myName)
			    && Objects.equals(myProtocol, other.myProtocol)
					&& Objects.equals(myAdapterAlias, other.myAdapterAlias)
			    && Objects.equals(myAdapter, other.myAdapter)
					&& myAdvertise == other.myAdvertise
					&& myPort == other.myPort
					&& myAutoStart == other.myAutoStart
					&& myAuthTimeOut == other.myAuthTimeOut
					&& allowInterRealm == other.allowInterRealm
					&& allowClientConnections == other.allowClientConnections
					&& isVirtual == other.isVirtual
					&& enableWebSockets == other.enableWebSockets
					&& myReadBufferSize == other.myReadBufferSize
					&& myWriteBufferSize == other.myWriteBufferSize
					&& allowNIO == other.allowNIO
					&& myPoolSize == other.myPoolSize
					&& selectorPoolSize == other.selectorPoolSize
					&& enablePolicyServer == other.enablePolicyServer
					&& enableHTTP1_1 == other.enableHTTP1_1
					&& nativeCometAllowed == other.nativeCometAllowed
					&& myEnableGZIP == other.myEnableGZIP
					&& myBacklog == other.myBacklog;
		}
		return false;
	}

	@Override
    public void writeExternal(fEventOutputStream anOutputStream) throws IOException {
		anOutputStream.writeString(myName);
		anOutputStream.writeString(myProtocol);
		anOutputStream.writeString(myAdapter);
		anOutputStream.writeBoolean(myAutoStart);
		anOutputStream.writeBoolean(myAdvertise);
		anOutputStream.writeInt(myPort);
		anOutputStream.writeInt(myPoolSize);
		anOutputStream.writeInt(myBacklog);
		anOutputStream.writeInt(myAuthTimeOut);
		anOutputStream.writeBoolean(allowInterRealm);
		anOutputStream.writeInt(myReadBufferSize);
		anOutputStream.writeInt(myWriteBufferSize);
		// Writes a presence flag before the optional alias so the reader knows whether a string
		// follows.
		anOutputStream.writeBoolean(myAdapterAlias != null);
		if (myAdapterAlias != null) {
			anOutputStream.writeString(myAdapterAlias);
		}

		// Bit layout: 1 allowNIO, 4 policy server, 8 clients disallowed, 16 HTTP/1.1 disabled, 32
		// WebSockets disabled, 64 native comet, 128 long follows. Bit 2 is not used. With the
		// defaults the byte is 1|64|128 = 193, stored as the signed byte -63.
		byte bitfield = 0;
		if (allowNIO) {
			// The increment sets bit 1 only because this is the first flag applied while the byte
			// is still 0.
			bitfield ++;
		}
		if (enablePolicyServer) {
			bitfield |= 4;
		}
		if (!allowClientConnections) {
			bitfield |= 8;
		}
		if (!enableHTTP1_1)  {
			bitfield |= 16;
		}
		if (!enableWebSockets) {
			bitfield |= 32;
		}
        if (nativeCometAllowed) {
            bitfield |= 64;
        }
        // high bit marks that the extended long bitfield follows
        bitfield |= 128;


		// Bit 128 is always set here, so readExternal always expects the long that follows.
		anOutputStream.writeByte(bitfield);

        // Long flags: 1 extra config, 2 CORS, 4 GZIP. Subclasses rely on them to know which
        // optional sections they appended.
        long bitfield2 = 0;
        if (hasExtraConfig) {
            bitfield2 |= 1;
        }
        if (hasCORSConfig) {
            bitfield2 |= 2;
        }
        if (myEnableGZIP) {
            bitfield2 |= 4;
        }
        anOutputStream.writeLong(bitfield2);
		anOutputStream.writeInt(selectorPoolSize);
		// The secure-object data comes last, after the selector pool size, and readExternal reads
		// it in the same position.
		super.writeExternal(anOutputStream);
	}

	@Override
    public void readExternal(fEventInputStream anInputStream) throws IOException {
		myName = anInputStream.readString();
		myProtocol = anInputStream.readString();
		myAdapter = anInputStream.readString();
		myAutoStart = anInputStream.readBoolean();
		myAdvertise = anInputStream.readBoolean();
		myPort = anInputStream.readInt();
		myPoolSize = anInputStream.readInt();
		myBacklog = anInputStream.readInt();
		myAuthTimeOut = anInputStream.readInt();
		allowInterRealm = anInputStream.readBoolean();
		myReadBufferSize = anInputStream.readInt();
		myWriteBufferSize = anInputStream.readInt();
		// When the presence flag is false, myAdapterAlias keeps whatever value it already had
		// rather than being reset to null.
		if (anInputStream.readBoolean()) {
			myAdapterAlias = anInputStream.readString();
		}
		byte bitfield = anInputStream.readByte();
		allowNIO = (bitfield & 1) != 0;
		enablePolicyServer = (bitfield & 4) != 0;
		// Bits 8, 16 and 32 are inverted, so a clear bit means the feature is enabled.
		allowClientConnections = (bitfield & 8) == 0;
		enableHTTP1_1 = (bitfield & 16) == 0;
		enableWebSockets = (bitfield & 32) == 0;
        nativeCometAllowed = (bitfield & 64) != 0;

		// When bit 128 is clear, no long is read and the three long-flag fields keep their current
		// values. The selector pool size is read either way.
		if ((bitfield & 128) != 0) {
            long bitfield2 = anInputStream.readLong();
            hasExtraConfig = (bitfield2 & 1) != 0;

            hasCORSConfig= (bitfield2 & 2) != 0;

            myEnableGZIP= (bitfield2 & 4) != 0;
        }

		selectorPoolSize = anInputStream.readInt();
		super.readExternal(anInputStream);
	}

	/**
	 * Reads a layout that ends after the optional alias, with no flag byte, long flags or selector
	 * pool size. Those fields keep their current values before the secure-object data is read.
	 */
	public void readOldExternal(fEventInputStream anInputStream) throws IOException {
		myName = anInputStream.readString();
		myProtocol = anInputStream.readString();
		myAdapter = anInputStream.readString();
		myAutoStart = anInputStream.readBoolean();
		myAdvertise = anInputStream.readBoolean();
		myPort = anInputStream.readInt();
		myPoolSize = anInputStream.readInt();
		myBacklog = anInputStream.readInt();
		myAuthTimeOut = anInputStream.readInt();
		allowInterRealm = anInputStream.readBoolean();
		myReadBufferSize = anInputStream.readInt();
		myWriteBufferSize = anInputStream.readInt();
		if (anInputStream.readBoolean()) {
			myAdapterAlias = anInputStream.readString();
		}
		super.readExternal(anInputStream);
	}

	/**
	 * Reads a still shorter layout that has no inter-realm flag or buffer sizes. Those three
	 * fields are reset to true and the default sizes instead of being read.
	 */
	public void readOrigExternal(fEventInputStream anInputStream) throws IOException {
		myName = anInputStream.readString();
		myProtocol = anInputStream.readString();
		myAdapter = anInputStream.readString();
		myAutoStart = anInputStream.readBoolean();
		myAdvertise = anInputStream.readBoolean();
		myPort = anInputStream.readInt();
		myPoolSize = anInputStream.readInt();
		myBacklog = anInputStream.readInt();
		myAuthTimeOut = anInputStream.readInt();
		allowInterRealm = true;
		myReadBufferSize = DEFAULT_READ_BUFFER_SIZE;
		myWriteBufferSize = DEFAULT_WRITE_BUFFER_SIZE;
		if (anInputStream.readBoolean()) {
			myAdapterAlias = anInputStream.readString();
		}

		super.readExternal(anInputStream);
	}

	/**
	 * A null myName equals only a null name and sorts before any non-null name. A null name with a
	 * non-null myName sorts before it and is not equal.
	 */
	private int compare(String name) {
		if (myName == null) {
			return name == null ? 0 : -1;
		}
		if (name == null) {
			return 1;
		}
		return myName.compareTo(name);
	}

	/**
	 * @return the default thread count
	 */
	public int getThreadCount() {
		// Returns a constant that ignores myPoolSize. fBaseDriverConfig overrides this to return
		// the stored value.
		return 1;
	}

	/**
	 * @return the default backlog
	 */
	public int getBacklog() {
		// Returns a constant regardless of myBacklog. fBaseDriverConfig overrides it.
		return 100;
	}

	/**
	 * @param isVirtual whether this is a virtual protocol
	 */
	public void setVirtual(boolean isVirtual)
	{
		this.isVirtual = isVirtual;
	}

	/**
	 * @return true if the driver is virtual
	 */
	public boolean isVirtual()
	{
		return this.isVirtual;
	}
}
