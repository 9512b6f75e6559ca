/*
 * Describes one realm in a cluster: its name, whether it can be master, an optional site name, a
 * prime-site flag and a byte realm id. Identity is the realm name: equals, isMatch, lessThan and
 * hashCode all use it, and the comparisons accept another member or a bare String. writeExternal
 * packs five flags into one byte and writes the optional fields only when present, and
 * readExternal must read them back in the same order.
 */
package com.zalvavio.nirvana.nAdmin;

import com.zalvavio.foundation.base.fBaseTransportObject;
import com.zalvavio.foundation.collections.SortedObject;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;

import java.io.IOException;

/**
 * The <code>nClusterMember</code> represents the details of a realm
 * participating in the cluster
 */
public final class nClusterMember extends fBaseTransportObject implements SortedObject {

	private String myRealmName;
	private String mySiteName;
	private boolean canBeMaster;
	private boolean isPrimeSite;
	/**
	 * -1 means no id is assigned, and writeExternal omits the id byte in that case.
	 */
	private byte myUniqueRealmId = -1;
	private boolean isUIDClusterWide = false;
	
	public nClusterMember() {
		super();
	}

	public nClusterMember(String realmName, boolean isMaster) {
		super();
		this.myRealmName = realmName;
		this.canBeMaster = isMaster;
	}

	public String getName() {
		return myRealmName;
	}

	public String getSiteName() {
		return mySiteName;
	}

	public void setSiteName(String siteName) {
		this.mySiteName = siteName;
	}

	public boolean canBeMaster() {
		return canBeMaster;
	}

	/**
	 * Returns TRUE if this node is a Prime Site
	 * 
	 * @return true if this node is a Prime Site
	 */
	public boolean isPrimeSite() {
		return isPrimeSite;
	}

	/**
	 * Sets this node as the Prime Site
	 * 
	 * @param isPrime whether this node is the Prime Site
	 */
	public void setPrimeSite(boolean isPrime) {
		isPrimeSite = isPrime;
	}

	@Override
	public boolean lessThan(long compareValue) {
		// Numeric comparisons never order or match; ordering is by name only.
		return false;
	}

	@Override
	public boolean equals(long compareValue) {
		return false;
	}

	public boolean lessThan(Object compareValue) {
		return compare(compareValue) < 0;
	}

	/**
	 * Returns the name's compareTo result for a member or a String, and -1 for any other type, so
	 * an unknown object counts as greater than this member and never matches.
	 */
	private int compare(Object compareValue) {
		if (compareValue instanceof nClusterMember) {
			nClusterMember member = (nClusterMember) compareValue;
			return compare(member.myRealmName);
		}
		if (compareValue instanceof String) {
			return myRealmName.compareTo((String) compareValue);
		}

		return -1;
	}

	public boolean isMatch(Object compareValue) {
		return compare(compareValue) == 0;
	}

	@Override
	public boolean equals(Object compareValue) {
		// Delegates to name comparison, so a member equals a String holding its realm name, and
		// hashCode agrees because both use the name.
		return isMatch(compareValue);
	}

	@Override
	public int hashCode() {
		return myRealmName == null ? 0 : myRealmName.hashCode();
	}

	public byte getUniqueRealmId() {
		return myUniqueRealmId;
	}

	public void setUniqueRealmId(byte uniqueRealmId) {
		myUniqueRealmId = uniqueRealmId;
	}

	public boolean isUIDClusterWide() {
		return isUIDClusterWide;
	}

	@Override
	public synchronized void writeExternal(fEventOutputStream dos) throws IOException {
		dos.writeString(myRealmName);

		// Bit flags: 1 master, 2 site name present, 4 prime site, 8 realm id set, 16 id
		// cluster-wide; for example, a master with a site name gives 3.
		byte b = 0;

		if (canBeMaster) {
			b = (byte) (b + 1);
		}
		if (mySiteName != null) {
			b = (byte) (b + 2);
		}
		if (isPrimeSite) {
			b = (byte) (b + 4);
		}
		if (myUniqueRealmId != -1) {
			b = (byte) (b + 8);
		}
		if (isUIDClusterWide) {
			b = (byte) (b + 16);
		}

		dos.writeByte(b);

		if (mySiteName != null) {
			dos.writeString(mySiteName);
		}
		// The optional fields follow the flag byte in a fixed order: site name, then id.
		if (myUniqueRealmId != -1) {
			dos.writeByte(myUniqueRealmId);
		}

	}

	@Override
	public void readExternal(fEventInputStream dis) throws IOException {
		myRealmName = dis.readString();
		byte myByte = dis.readByte();
		canBeMaster = (myByte & 1) != 0;

		if ((myByte & 2) != 0) {
			mySiteName = dis.readString();
		}
		else {
			mySiteName = null;
		}

		isPrimeSite = (myByte & 4) != 0;

		// When bit 8 is clear, the field keeps its current value rather than resetting to -1.
		if ((myByte & 8) != 0) {
			myUniqueRealmId = dis.readByte();
		}

		isUIDClusterWide = (myByte & 16) != 0;

	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("\t" + myRealmName + "\n");
		builder.append("\tCan be master " + canBeMaster() + "\n");
		// Prime-site state is printed only when a site name is set.
		if(mySiteName != null){
			builder.append("\tSite Name " + mySiteName + "\n");
			builder.append("Is Prime Site " + isPrimeSite + "\n");
		}
		return builder.toString();
	}

	public void setClusterWide(boolean isClusterWide) {
		isUIDClusterWide = isClusterWide;
	}
}
