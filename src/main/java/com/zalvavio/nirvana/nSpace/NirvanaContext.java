package com.zalvavio.nirvana.nSpace;

import com.zalvavio.nirvana.base.nConstants;
import com.zalvavio.nirvana.client.nChannel;
import com.zalvavio.nirvana.client.nChannelAttributes;
import com.zalvavio.nirvana.client.nChannelIterator;
import com.zalvavio.nirvana.client.nChannelNotFoundException;
import com.zalvavio.nirvana.client.nConsumeEvent;
import com.zalvavio.nirvana.client.nEventProperties;
import com.zalvavio.nirvana.client.nIllegalArgumentException;
import com.zalvavio.nirvana.client.nRequestTimedOutException;
import com.zalvavio.nirvana.client.nSession;
import com.zalvavio.nirvana.client.nSessionAttributes;
import com.zalvavio.nirvana.client.nSessionFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import javax.naming.Binding;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameClassPair;
import javax.naming.NameNotFoundException;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.NotContextException;
import javax.naming.OperationNotSupportedException;
import javax.naming.RefAddr;
import javax.naming.Reference;
import javax.naming.Referenceable;
import javax.naming.spi.NamingManager;

/**
 * A flat naming context kept in the realm: every binding is one event on the channel
 * nConstants.sDefContextChannelName, tagged with the name and carrying the property "alias" = name.
 * A Referenceable value is stored as its Reference (class, factory, factory location, addresses
 * and, for connection factories, their typed properties) and rebuilt through NamingManager on
 * lookup; any other value must be Serializable and is stored serialised.
 */
public class NirvanaContext implements Context
{
	/**
	 * These keys are written into every stored binding, so renaming one leaves existing bindings
	 * unreadable by this class.
	 */
	private static final String ALIAS = "alias";
	private static final String CLASS = "className";
	private static final String IS_REF = "reference";
	private static final String FACTORY = "factory";
	private static final String FACTORY_LOCATION = "factoryLocation";
	/**
	 * Addresses are numbered from 0. A Reference with two addresses stores refAddrs = 2, then
	 * refType0, refContent0, refType1 and refContent1.
	 */
	private static final String ADDR_COUNT = "refAddrs";
	private static final String ADDR_TYPE = "refType";
	private static final String ADDR_CONTENT = "refContent";
	/** How long (ms) reading one binding may wait for the realm. */
	private static final long READ_WAIT = 5000;

	private final Hashtable<Object, Object> env;
	private final NirvanaContextCacheKey key;
	private final nSession session;
	private final nChannel channel;
	/**
	 * The creator counts as the first user.
	 */
	private int usage = 1;

	/**
	 * Connects to the realm at url with no environment.
	 * @param url the realm url
	 * @throws NamingException if the realm cannot be reached or the naming channel not opened
	 */
	public NirvanaContext(String url) throws NamingException { this(null, url); }

	/**
	 * Connects to the realm at url as the environment's principal and credentials, if any.
	 * @param environment the JNDI environment, may be null
	 * @param url the realm url
	 * @throws NamingException if the realm cannot be reached or the naming channel not opened
	 */
	@SuppressWarnings("unchecked")
	public NirvanaContext(Hashtable environment, String url) throws NamingException
	{
		// The key takes the environment as passed, before PROVIDER_URL is added. So two contexts
		// on one url, opened with and without that entry, get different keys.
		key = new NirvanaContextCacheKey(environment, url);
		// Copied so that addToEnvironment and removeFromEnvironment never reach the caller's
		// table.
		env = environment == null ? new Hashtable<Object, Object>() : new Hashtable<Object, Object>(environment);
		// A PROVIDER_URL the caller gave is kept even if it differs from url; the session still
		// connects to url.
		if (url != null) env.putIfAbsent(PROVIDER_URL, url);
		Object user = env.get(SECURITY_PRINCIPAL), pass = env.get(SECURITY_CREDENTIALS);
		nSession s = null;
		try
		{
			nSessionAttributes attr = new nSessionAttributes(url);
			// With no principal the session is made without credentials; a principal without
			// credentials passes a null password.
			s = user == null ? nSessionFactory.create(attr) : nSessionFactory.create(attr, user.toString(), pass == null ? null : pass.toString());
			s.init();
			channel = openChannel(s);
			// Assigned only once the channel is open; on any failure the session made so far is
			// closed below.
			session = s;
		}
		catch (Exception e)
		{
			// Close failures are ignored so the exception reported is the one that stopped the
			// open.
			if (s != null) try { nSessionFactory.close(s); } catch (Exception ignored) { }
			throw naming("Unable to open naming context on " + url, e);
		}
	}

	private static nChannel openChannel(nSession s) throws Exception
	{
		try
		{
			return s.findChannel(new nChannelAttributes(nConstants.sDefContextChannelName));
		}
		catch (nChannelNotFoundException e)
		{
			// The first context on a realm creates the naming channel, as a persistent channel.
			return s.createChannel(new nChannelAttributes(nConstants.sDefContextChannelName, 0, 0, nChannelAttributes.PERSISTENT_TYPE));
		}
	}

	private static NamingException naming(String msg, Exception e)
	{
		// A NamingException passes through unchanged, so NameNotFoundException and its kin keep
		// their type.
		if (e instanceof NamingException) return (NamingException) e;
		NamingException ne = new NamingException(msg + ": " + e.getMessage());
		ne.setRootCause(e);
		return ne;
	}

	/** Reads every binding of the naming channel, by name, in publish order. */
	private Map<String, nConsumeEvent> bindings() throws NamingException
	{
		// Keyed by tag, so a name with several events keeps its latest event at the position of
		// its first. With events tagged a, b, a, the order is a, b, and a holds the third event.
		Map<String, nConsumeEvent> map = new LinkedHashMap<String, nConsumeEvent>();
		try
		{
			long count = channel.getEventCount();
			// An empty channel returns at once, without making an iterator.
			if (count <= 0) return map;
			nChannelIterator it = channel.createIterator(0L);
			try
			{
				// The count read first bounds the loop, as a read past the last event waits.
				for (; count > 0; count--)
				{
					nConsumeEvent evt = it.getNext(READ_WAIT);
					// A null read still counts against the count.
					if (evt != null) map.put(evt.getEventTag(), evt);
				}
			}
			catch (nRequestTimedOutException e)
			{
				// fewer events than counted (purged meanwhile): keep those read
			}
			finally
			{
				// Closed on a timeout too.
				it.close();
			}
		}
		catch (Exception e)
		{
			throw naming("Unable to read the naming context", e);
		}
		return map;
	}

	private nConsumeEvent find(String name) throws NamingException
	{
		// Every lookup reads the whole channel, so its cost grows with the number of bindings.
		nConsumeEvent evt = bindings().get(name);
		if (evt == null) throw new NameNotFoundException(name);
		return evt;
	}

	/** Rebuilds the value of a binding event. */
	private Object toObject(String name, nConsumeEvent evt) throws NamingException
	{
		nEventProperties props = evt.getProperties();
		try
		{
			// The presence of the key, not its value, marks a stored Reference.
			if (props != null && props.containsKey(IS_REF))
			{
				Reference ref = new Reference(props.getString(CLASS), props.getString(FACTORY), props.getString(FACTORY_LOCATION));
				int count = props.getInt(ADDR_COUNT);
				for (int i = 0; i < count; i++)
					ref.add(new ExtendedStringRefAddr(props.getString(ADDR_TYPE + i), props.getString(ADDR_CONTENT + i), props));
				// When no factory builds the object, NamingManager returns the Reference itself.
				return NamingManager.getObjectInstance(ref, new nNameImpl(name), this, env);
			}
			byte[] data = evt.getEventData();
			// An event with no data reads as null; ObjectInputStream would throw EOFException on
			// empty input.
			if (data == null || data.length == 0) return null;
			try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data)))
			{
				// The class of the stored object must be loadable here; otherwise
				// ClassNotFoundException surfaces as a NamingException.
				return in.readObject();
			}
		}
		catch (Exception e)
		{
			throw naming("Unable to rebuild the object bound to " + name, e);
		}
	}

	/** Publishes the binding event of name. */
	private void publish(String name, Object obj) throws NamingException
	{
		nEventProperties props = new nEventProperties();
		props.put(ALIAS, name);
		byte[] data = new byte[0];
		try
		{
			// A Referenceable whose getReference returns null falls through to the Serializable
			// branch and is stored as null.
			Object value = obj instanceof Referenceable ? ((Referenceable) obj).getReference() : obj;
			if (value instanceof Reference)
			{
				Reference ref = (Reference) value;
				props.put(IS_REF, true);
				props.put(CLASS, ref.getClassName());
				if (ref.getFactoryClassName() != null) props.put(FACTORY, ref.getFactoryClassName());
				if (ref.getFactoryClassLocation() != null) props.put(FACTORY_LOCATION, ref.getFactoryClassLocation());
				props.put(ADDR_COUNT, ref.size());
				for (int i = 0; i < ref.size(); i++)
				{
					RefAddr addr = ref.get(i);
					props.put(ADDR_TYPE + i, addr.getType());
					// Contents are stored with toString, so they come back as Strings whatever
					// their original type.
					if (addr.getContent() != null) props.put(ADDR_CONTENT + i, addr.getContent().toString());
				}
				// The factory's own properties go into the same event, which toObject hands to
				// every address.
				if (obj instanceof com.zalvavio.nirvana.nJMS.ConnectionFactoryImpl)
					props.merge(new nEventProperties(((com.zalvavio.nirvana.nJMS.ConnectionFactoryImpl) obj).getProperties()), true);
			}
			else if (value == null || value instanceof Serializable)
			{
				// A null value is listed with the class name java.lang.Object.
				props.put(CLASS, value == null ? Object.class.getName() : value.getClass().getName());
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				try (ObjectOutputStream out = new ObjectOutputStream(bytes))
				{
					out.writeObject(value);
				}
				data = bytes.toByteArray();
			}
			else
			{
				throw new OperationNotSupportedException("Only Referenceable or Serializable objects can be bound: " + value.getClass().getName());
			}
			// The event tag is the name, which is what bindings keys on.
			channel.publish(new nConsumeEvent(name, props, data));
		}
		catch (Exception e)
		{
			throw naming("Unable to bind " + name, e);
		}
	}

	/** Removes every binding event of name. */
	private void purge(String name) throws NamingException
	{
		try
		{
			long last = channel.getLastEID();
			// A negative last id means an empty channel, so nothing is purged. Quotes are doubled
			// for the selector: the name it's gives alias = 'it''s'.
			if (last >= 0) channel.purgeEvents(0, last, ALIAS + " = '" + name.replace("'", "''") + "'");
		}
		catch (Exception e)
		{
			throw naming("Unable to unbind " + name, e);
		}
	}

	/** Returns the context a non-empty name denotes, or null for this one. */
	private Context target(String name) throws NamingException
	{
		// The empty name means this context.
		if (name.isEmpty()) return null;
		Object o = lookup(name);
		if (o instanceof Context) return (Context) o;
		throw new NotContextException(name);
	}

	/** Looks up the object bound to name; the empty name gives this context, used once more. */
	public Object lookup(String name) throws NamingException
	{
		if (name.isEmpty())
		{
			// The caller gets this context as one more user, so it must close it like any other.
			incrementUsage();
			return this;
		}
		return toObject(name, find(name));
	}

	/** See {@link #lookup(String)}. */
	public Object lookup(Name name) throws NamingException { return lookup(nNameImpl.toString(name)); }

	/** Binds obj to name, which must not be bound yet. */
	public void bind(String name, Object obj) throws NamingException
	{
		if (name.isEmpty()) throw new NamingException("Cannot bind the empty name");
		// Reads every binding first, so binding costs one full read of the channel.
		if (bindings().containsKey(name)) throw new NameAlreadyBoundException(name);
		publish(name, obj);
	}

	/** See {@link #bind(String, Object)}. */
	public void bind(Name name, Object obj) throws NamingException { bind(nNameImpl.toString(name), obj); }

	/** Binds obj to name, replacing any binding it has. */
	public void rebind(String name, Object obj) throws NamingException
	{
		if (name.isEmpty()) throw new NamingException("Cannot bind the empty name");
		// Purge comes first. The purge selector matches on alias, so purging after the publish
		// would remove the new event as well.
		purge(name);
		publish(name, obj);
	}

	/** See {@link #rebind(String, Object)}. */
	public void rebind(Name name, Object obj) throws NamingException { rebind(nNameImpl.toString(name), obj); }

	/** Removes the binding of name; an unbound name is not an error. */
	public void unbind(String name) throws NamingException { purge(name); }

	/** See {@link #unbind(String)}. */
	public void unbind(Name name) throws NamingException { unbind(nNameImpl.toString(name)); }

	/** Moves the binding of oldName to newName, which must not be bound yet. */
	public void rename(String oldName, String newName) throws NamingException
	{
		Map<String, nConsumeEvent> all = bindings();
		nConsumeEvent evt = all.get(oldName);
		if (evt == null) throw new NameNotFoundException(oldName);
		if (all.containsKey(newName)) throw new NameAlreadyBoundException(newName);
		// A copy is made before the alias changes. The data is reused as is, so the value is moved
		// without being rebuilt.
		nEventProperties props = evt.getProperties() == null ? new nEventProperties() : new nEventProperties(evt.getProperties());
		props.put(ALIAS, newName);
		try
		{
			// The new binding is published before the old one is purged. A failed publish leaves
			// oldName bound; a failed purge leaves both names bound.
			channel.publish(new nConsumeEvent(newName, props, evt.getEventData() == null ? new byte[0] : evt.getEventData()));
		}
		catch (Exception e)
		{
			throw naming("Unable to bind " + newName, e);
		}
		purge(oldName);
	}

	/** See {@link #rename(String, String)}. */
	public void rename(Name oldName, Name newName) throws NamingException { rename(nNameImpl.toString(oldName), nNameImpl.toString(newName)); }

	/** Lists the names bound in the context name with the class names of their objects. */
	public NamingEnumeration<NameClassPair> list(String name) throws NamingException
	{
		Context ctx = target(name);
		// A name that denotes another context is listed by that context, under its empty name.
		if (ctx != null) return ctx.list("");
		nNamingEnumerationImpl<NameClassPair> list = new nNamingEnumerationImpl<NameClassPair>();
		for (Map.Entry<String, nConsumeEvent> e : bindings().entrySet())
		{
			nEventProperties props = e.getValue().getProperties();
			// For a Reference this is the class the Reference names, not the Reference class.
			list.add(new NameClassPair(e.getKey(), props == null ? null : props.getString(CLASS)));
		}
		return list;
	}

	/** See {@link #list(String)}. */
	public NamingEnumeration<NameClassPair> list(Name name) throws NamingException { return list(nNameImpl.toString(name)); }

	/** Lists the bindings of the context name, with their objects. */
	public NamingEnumeration<Binding> listBindings(String name) throws NamingException
	{
		Context ctx = target(name);
		if (ctx != null) return ctx.listBindings("");
		nNamingEnumerationImpl<Binding> list = new nNamingEnumerationImpl<Binding>();
		for (Map.Entry<String, nConsumeEvent> e : bindings().entrySet())
		{
			nEventProperties props = e.getValue().getProperties();
			// Every object is rebuilt here, so one binding that cannot be rebuilt fails the whole
			// listing.
			list.add(new Binding(e.getKey(), props == null ? null : props.getString(CLASS), toObject(e.getKey(), e.getValue())));
		}
		return list;
	}

	/** See {@link #listBindings(String)}. */
	public NamingEnumeration<Binding> listBindings(Name name) throws NamingException { return listBindings(nNameImpl.toString(name)); }

	/** Not supported: the context is flat. */
	public void destroySubcontext(String name) throws NamingException { throw new OperationNotSupportedException("Subcontexts are not supported"); }

	/** Not supported: the context is flat. */
	public void destroySubcontext(Name name) throws NamingException { destroySubcontext(nNameImpl.toString(name)); }

	/** Not supported: the context is flat. */
	public Context createSubcontext(String name) throws NamingException { throw new OperationNotSupportedException("Subcontexts are not supported"); }

	/** Not supported: the context is flat. */
	public Context createSubcontext(Name name) throws NamingException { return createSubcontext(nNameImpl.toString(name)); }

	/** Same as lookup: links are not followed specially. */
	public Object lookupLink(String name) throws NamingException { return lookup(name); }

	/** Same as lookup: links are not followed specially. */
	public Object lookupLink(Name name) throws NamingException { return lookup(name); }

	/** @return the parser of this context's names */
	public NameParser getNameParser(String name) throws NamingException { return new nNameParserImpl(new nNameImpl(name)); }

	/** @return the parser of this context's names */
	public NameParser getNameParser(Name name) throws NamingException { return new nNameParserImpl(name); }

	/** @return prefix followed by name */
	public Name composeName(Name name, Name prefix) throws NamingException { return ((Name) prefix.clone()).addAll(name); }

	/** @return prefix followed by name */
	public String composeName(String name, String prefix) throws NamingException { return composeName(new nNameImpl(name), new nNameImpl(prefix)).toString(); }

	/** Sets an environment property, returning its previous value. */
	public Object addToEnvironment(String propName, Object propVal) throws NamingException { return env.put(propName, propVal); }

	/** Removes an environment property, returning its previous value. */
	public Object removeFromEnvironment(String propName) throws NamingException { return env.remove(propName); }

	/** @return the environment of this context, never null */
	public Hashtable<?, ?> getEnvironment() throws NamingException { return env; }

	/** Gives up one use of this context; the realm session closes with the last use. */
	public void close() throws NamingException
	{
		try
		{
			// When usage has reached 0, close does nothing.
			if (getUsage() > 0) NirvanaContextFactory.closeContext(this);
		}
		catch (nIllegalArgumentException e)
		{
			throw naming("Unable to close the naming context", e);
		}
	}

	/** @return the empty name: the context is the root of its namespace */
	public String getNameInNamespace() throws NamingException { return ""; }

	/** Counts one more user of this context. */
	public synchronized void incrementUsage() { usage++; }

	/** Counts one user fewer. */
	public synchronized void decrementUsage() { usage--; }

	/** @return the number of users of this context, 1 when created */
	public synchronized int getUsage() { return usage; }

	/** @return the key this context is cached under */
	public NirvanaContextCacheKey getKey() { return key; }

	/** Closes the realm session of this context. */
	public void actualClose() throws nIllegalArgumentException { nSessionFactory.close(session); }

	/**
	 * Cache key of a context: its environment (may be null) and its url.
	 */
	public static class NirvanaContextCacheKey
	{
		private final Hashtable<?, ?> env;
		private final String url;

		/**
		 * @param env the environment, copied; may be null
		 * @param url the realm url
		 */
		public NirvanaContextCacheKey(Hashtable<?, ?> env, String url)
		{
			// Copied so later changes to the caller's table cannot alter this key's equality or
			// hash.
			this.env = env == null ? null : new Hashtable<Object, Object>(env);
			this.url = url;
		}

		@Override
		public boolean equals(Object o)
		{
			if (!(o instanceof NirvanaContextCacheKey)) return false;
			NirvanaContextCacheKey k = (NirvanaContextCacheKey) o;
			// Hashtable equality compares entries, so keys built from two tables with the same
			// contents match.
			return Objects.equals(env, k.env) && Objects.equals(url, k.url);
		}

		@Override
		public int hashCode()
		{
			return Objects.hash(env, url);
		}
	}
}
