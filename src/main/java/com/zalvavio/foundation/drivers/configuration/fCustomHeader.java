/*
 * Holds one extra header as three strings: key, value and a user-agents string. They are written
 * to and read from the event streams in that fixed order. Equality and hashing cover all three
 * fields. The key has no setter, so it is set only by the three-argument constructor or by
 * readExternal.
 */
package com.zalvavio.foundation.drivers.configuration;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;

import java.io.IOException;
import java.util.Objects;

public class fCustomHeader {

	private String myKey;
	private String myValue;
	private String myUserAgents;

	/**
	 * Leaves all fields null. fHTTPConfig.readExternal creates headers this way and then fills
	 * them from the stream.
	 */
	public fCustomHeader() {
	}

	public fCustomHeader(String aKey, String aValue, String aUserAgents) {
		myKey = aKey;
		myValue = aValue;
		myUserAgents = aUserAgents;
	}

	/**
	 * @return the myKey
	 */
	public String getMyKey() {
		return myKey;
	}

	/**
	 * @return the myValue
	 */
	public String getMyValue() {
		return myValue;
	}

	/**
	 * @return the myUserAgents
	 */
	public String getMyUserAgents() {
		return myUserAgents;
	}

	/**
	 * @param aMyValue
	 *            the myValue to set
	 */
	public void setMyValue(String aMyValue) {
		myValue = aMyValue;
	}

	/**
	 * @param aMyUserAgents
	 *            the myUserAgents to set
	 */
	public void setMyUserAgents(String aMyUserAgents) {
		myUserAgents = aMyUserAgents;
	}

	public void writeExternal(fEventOutputStream anOutputStream) throws IOException {
		anOutputStream.writeString(myKey);
		anOutputStream.writeString(myValue);
		anOutputStream.writeString(myUserAgents);
	}

	/**
	 * Must read in exactly the order writeExternal writes (key, value, user agents), or every
	 * later field in the enclosing stream shifts.
	 */
	public void readExternal(fEventInputStream anInputStream) throws IOException {
		myKey = anInputStream.readString();
		myValue = anInputStream.readString();
		myUserAgents = anInputStream.readString();
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if ((o == null) || (getClass() != o.getClass())) return false;

		fCustomHeader that = (fCustomHeader) o;

		if (!Objects.equals(getMyKey(), that.getMyKey())) return false;
		if (!Objects.equals(getMyValue(), that.getMyValue())) return false;
		return Objects.equals(getMyUserAgents(), that.getMyUserAgents());
	}

	@Override
	public int hashCode() {
		// Combines the three hashes with the multiplier 31 and counts a null field as 0, which
		// keeps it consistent with equals, since Objects.equals treats two nulls as equal.
		int result = getMyKey() != null ? getMyKey().hashCode() : 0;
		result = 31 * result + (getMyValue() != null ? getMyValue().hashCode() : 0);
		result = 31 * result + (getMyUserAgents() != null ? getMyUserAgents().hashCode() : 0);
		return result;
	}
}
