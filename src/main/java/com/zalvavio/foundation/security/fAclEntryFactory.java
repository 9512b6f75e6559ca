package com.zalvavio.foundation.security;

import java.util.HashMap;
import java.util.Map;

/**
 * Makes the entries that ACL lists store, sharing one fSubject per subject name between all
 * lists (many channels carry the same ACL subjects). Each entry made takes a reference on its
 * subject and delEntry gives it back; a subject no list uses is forgotten. Entries themselves
 * are never shared, since lists change their privileges in place.
 */
public final class fAclEntryFactory
{
	private static final fAclEntryFactory sInstance = new fAclEntryFactory();

	private final Map<String, SharedSubject> mySubjects = new HashMap<String, SharedSubject>();

	private fAclEntryFactory()
	{
	}

	/**
	 * @return the single factory
	 */
	public static fAclEntryFactory getInstance()
	{
		return sInstance;
	}

	/**
	 * Makes an entry for the subject and privileges, on the shared subject of that name.
	 *
	 * @param subject the subject
	 * @param priv the privileges
	 * @return a new entry
	 */
	public synchronized fAclEntry createEntry(fSubject subject, long priv)
	{
		// Subjects are keyed by name, so a later subject object with a name already present is not
		// stored; the entry gets the first object of that name.
		SharedSubject shared = mySubjects.get(subject.getName());
		if (shared == null)
		{
			shared = new SharedSubject(subject);
			mySubjects.put(subject.getName(), shared);
		}
		// Every createEntry must be matched by one delEntry, or the subject stays in the map.
		shared.count++;
		return new fAclEntry(shared.subject, priv);
	}

	/**
	 * Gives back the reference an entry for this subject held; unknown subjects are ignored.
	 *
	 * @param subject the entry's subject
	 * @param priv the entry's privileges
	 */
	public synchronized void delEntry(fSubject subject, long priv)
	{
		SharedSubject shared = mySubjects.get(subject.getName());
		// At zero the subject is forgotten, and the next createEntry for that name stores the
		// subject object it is given.
		if (shared != null && --shared.count <= 0)
		{
			mySubjects.remove(subject.getName());
		}
	}

	private static final class SharedSubject
	{
		final fSubject subject;
		int count;

		SharedSubject(fSubject subject)
		{
			this.subject = subject;
		}
	}
}
