/*
 * Holds a zone name and a unique identifier. Equality and hashing use only the identifier, so
 * zones with the same name but different identifiers are unequal, and a copy made by the copy
 * constructor equals its source.
 */
package com.zalvavio.nirvana.nAdmin;

import java.util.UUID;

/**
 * nBaseZone represents the base class for a (named) zone object 
 */
public class nBaseZone {
	protected final String zoneName;
	protected final String uniqueIdentifier;

	public nBaseZone(String zoneName) {
		this(zoneName, (String) null);
	}

	public nBaseZone(nBaseZone zone) {
		this.zoneName = zone.getName();
		this.uniqueIdentifier = zone.getUniqueIdentifier();
	}

	public nBaseZone(String zoneName, String uniqueIdentifier) {
		this.zoneName = zoneName;
		// A null identifier is replaced by a random UUID string, so each such zone is distinct.
		this.uniqueIdentifier = (uniqueIdentifier == null) ? UUID.randomUUID().toString() : uniqueIdentifier;
	}

	public String getName() {
		return zoneName;
	}

	public String getUniqueIdentifier() {
		return uniqueIdentifier;
	}

	@Override
	public boolean equals(Object obj) {
		return obj != null && obj instanceof nBaseZone
				&& getUniqueIdentifier().equals(((nBaseZone) obj).getUniqueIdentifier());
	}

	@Override
	public int hashCode() {
		return getUniqueIdentifier().hashCode();
	}
}
