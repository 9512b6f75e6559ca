package com.zalvavio.foundation.security;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A named security group: a subject whose members are subjects (user@host, with "*" allowed
 * as user or host) and other groups. A subject belongs to the group when a member matches it,
 * directly or through a nested group. Observers (ACL lists, group stores) are told of every
 * membership change and, with an {@link fDeregisterGroupUpdate}, of the group's removal.
 * <p>
 * External form: int {@link fSubject#Group}, long mask, string name, int member count, then each
 * member in its own external form (so nested groups are written whole).
 */
public class fAclGroup extends fSubject
{
	/**
	 * Copy-on-write lets contains, lookup and writeExternal iterate without the lock. The lock
	 * only keeps indexOf and the set or remove at that index together.
	 */
	private final CopyOnWriteArrayList<fSubject> myMembers = new CopyOnWriteArrayList<fSubject>();
	/**
	 * Observers are not part of the group's state and are not written with it.
	 */
	private final transient Notifier myNotifier = new Notifier();

	/**
	 * Creates an unnamed group, to be filled by readExternal.
	 */
	public fAclGroup()
	{
		super();
	}

	/**
	 * @param name the group name
	 */
	public fAclGroup(String name)
	{
		super();
		m_key = name;
	}

	/**
	 * @param name the group name
	 * @param members the initial members
	 */
	public fAclGroup(String name, Collection<fSubject> members)
	{
		this(name);
		for (fSubject s : members)
		{
			add(s);
		}
	}

	@Override
	public boolean isGroup()
	{
		return true;
	}

	/**
	 * A group has no user@host form: its user is its name.
	 */
	@Override
	public String getUser()
	{
		return getName();
	}

	/**
	 * Adds a member, replacing a member of the same name.
	 *
	 * @param member a subject or a group
	 * @throws IllegalArgumentException if the member is this group or a group containing it
	 */
	public void add(fSubject member)
	{
		// contains searches nested groups, so a group holding this one at any depth is refused.
		// Without this, contains and lookup would recurse forever. Example: adding B to A when B
		// already holds A.
		if (member.isGroup() && (member.getName().equalsIgnoreCase(getName()) || ((fAclGroup) member).contains(getName())))
		{
			throw new IllegalArgumentException("Cyclic group membership: " + member.getName() + " in " + getName());
		}
		synchronized (myMembers)
		{
			// Members are matched by toString, ignoring case, so "Bob@host" takes the place and
			// position of "bob@host".
			int idx = indexOf(member.toString());
			if (idx >= 0)
			{
				myMembers.set(idx, member);
			}
			else
			{
				myMembers.add(member);
			}
		}
		// Observers run outside the members lock. They are told even when the replacing member is
		// identical.
		myNotifier.fire(this);
	}

	/**
	 * Removes the member of the same name as the given subject.
	 *
	 * @param member the member to remove
	 * @return true if it was a member
	 */
	public boolean remove(fSubject member)
	{
		return remove(member.toString());
	}

	/**
	 * Removes a direct member by name (case-insensitive).
	 *
	 * @param name the member's name (user@host or group name)
	 * @return true if it was a member
	 */
	public boolean remove(String name)
	{
		boolean removed;
		synchronized (myMembers)
		{
			int idx = indexOf(name);
			removed = idx >= 0 && myMembers.remove(idx) != null;
		}
		if (removed)
		{
			// Observers are told only when a member was actually removed.
			myNotifier.fire(this);
		}
		return removed;
	}

	/**
	 * Tells whether a member of this name is in the group or in a nested group.
	 *
	 * @param name the member's name (user@host or group name), case-insensitive
	 * @return true if found
	 */
	public boolean contains(String name)
	{
		if (name == null)
		{
			return false;
		}
		for (fSubject m : myMembers)
		{
			// Depth-first through nested groups. The walk ends because add refuses cycles.
			if (name.equalsIgnoreCase(m.toString()) || (m.isGroup() && ((fAclGroup) m).contains(name)))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Finds the member through which the subject belongs to this group: a subject member matching
	 * it (user and host equal or "*"), a nested group containing it, or, for a group, the member
	 * group of that name.
	 *
	 * @param subject the subject or group looked for
	 * @return the direct member that matches, or null
	 */
	public fSubject lookup(fSubject subject)
	{
		for (fSubject m : myMembers)
		{
			// A group is found only by a member group of its name, at any depth. A plain subject
			// is found only by plain members.
			if (m.isGroup())
			{
				if ((subject.isGroup() && m.getName().equalsIgnoreCase(subject.getName())) || ((fAclGroup) m).lookup(subject) != null)
				{
					return m;
				}
			}
			else if (!subject.isGroup() && matches(m, subject))
			{
				return m;
			}
		}
		return null;
	}

	/**
	 * Same as {@link #lookup(fSubject)}.
	 *
	 * @param subject the subject looked for
	 * @return the matching member, or null
	 */
	public fSubject get(fSubject subject)
	{
		return lookup(subject);
	}

	/**
	 * @return a copy of the direct members
	 */
	public Collection<fSubject> getMembers()
	{
		return new ArrayList<fSubject>(myMembers);
	}

	/**
	 * @param o an observer told of membership changes and of deregistration
	 */
	public void addObserver(Observer o)
	{
		myNotifier.addObserver(o);
	}

	/**
	 * @param o the observer to stop telling
	 */
	public void deleteObserver(Observer o)
	{
		myNotifier.deleteObserver(o);
	}

	/**
	 * Announces that the group is removed: observers get an fDeregisterGroupUpdate, then are
	 * dropped.
	 */
	public void deregister()
	{
		// Observers get the removal before they are dropped. Reversed, nobody would hear it.
		myNotifier.fire(new fDeregisterGroupUpdate(this));
		myNotifier.deleteObservers();
	}

	@Override
	public void writeExternal(fEventOutputStream dos) throws IOException
	{
		// The tag comes first so that fSubject.parseFromExternal can pick the subject type.
		// readExternal checks it.
		dos.writeInt(Group);
		dos.writeLong(mask);
		dos.writeString(getName());
		// One snapshot, so the count written matches the members that follow even if the group
		// changes meanwhile.
		Collection<fSubject> members = getMembers();
		dos.writeInt(members.size());
		for (fSubject m : members)
		{
			m.writeExternal(dos);
		}
	}

	@Override
	void writeExternalCompatible(fEventOutputStream dos) throws IOException
	{
		// The old subject layout cannot hold a group, so the tagged form is written.
		writeExternal(dos);
	}

	@Override
	public void readExternal(fEventInputStream dis) throws IOException
	{
		int type = dis.readInt();
		if (type != Group)
		{
			throw new IOException("Expected a group, found subject type " + type);
		}
		mask = dis.readLong();
		// The body reader is separate for callers that have already read the tag and mask.
		readExternalfAclGroup(dis);
	}

	/**
	 * Reads the group body (name and members) that follows the type tag and mask.
	 *
	 * @param dis the stream
	 */
	public void readExternalfAclGroup(fEventInputStream dis) throws IOException
	{
		String name = dis.readString();
		int count = dis.readInt();
		// A negative count is reported as an IOException rather than failing in the list
		// constructor.
		if (count < 0)
		{
			throw new IOException("Invalid group member count: " + count);
		}
		// Members are parsed into a local list first, so a stream failure leaves the name and
		// members unchanged.
		ArrayList<fSubject> members = new ArrayList<fSubject>(count);
		for (int i = 0; i < count; i++)
		{
			members.add(fSubject.parseFromExternal(dis));
		}
		synchronized (myMembers)
		{
			// Name and members change together under the lock.
			m_key = name;
			myMembers.clear();
			myMembers.addAll(members);
		}
		myNotifier.fire(this);
	}

	@Override
	public boolean equals(Object o)
	{
		// Equality is by name only, ignoring case and members. hashCode lower-cases the name to
		// agree.
		return o instanceof fAclGroup && (getName() == null ? ((fAclGroup) o).getName() == null : getName().equalsIgnoreCase(((fAclGroup) o).getName()));
	}

	@Override
	public int hashCode()
	{
		return getName() == null ? 0 : getName().toLowerCase().hashCode();
	}

	private int indexOf(String name)
	{
		// Callers hold the myMembers lock, since the index found is used for set or remove.
		for (int i = 0; i < myMembers.size(); i++)
		{
			if (myMembers.get(i).toString().equalsIgnoreCase(name))
			{
				return i;
			}
		}
		return -1;
	}

	private static boolean matches(fSubject member, fSubject subject)
	{
		if (member.toString().equalsIgnoreCase(subject.toString()))
		{
			return true;
		}
		String mu = member.getUser();
		String su = subject.getUser();
		// A member without a user matches only by exact toString.
		if (mu == null || su == null)
		{
			return false;
		}
		String mh = member.getHost();
		// "*" stands for any user or host. For example, "*@hostA" matches "bob@HOSTA".
		return (mu.equals("*") || mu.equalsIgnoreCase(su)) && (mh.equals("*") || mh.equalsIgnoreCase(subject.getHost()));
	}

	/**
	 * Relays changes to the observers (Observable's change flag is protected).
	 */
	private static final class Notifier extends Observable
	{
		void fire(Object arg)
		{
			// Without setChanged, notifyObservers tells no one.
			setChanged();
			notifyObservers(arg);
		}
	}
}
