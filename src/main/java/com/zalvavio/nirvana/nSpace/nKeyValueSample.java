package com.zalvavio.nirvana.nSpace;

public class nKeyValueSample
{
	public static void usage()
	{
		System.out.println("java com.zalvavio.nirvana.nSpace.nKeyValueSample RNAME Key Value");
		System.out.println("RNAME = The Nirvana Realm RNAME");
		System.out.println("Key - The Key name used by the name space to assign the value to");
		System.out.println("Value - The value assigned to the key");
	}

	public static void main(String args[])
	{
		// Fewer than three arguments exits with status 1. Arguments after the third are ignored.
		if (args.length < 3)
		{
			usage();
			System.exit(1);
		}
		nKeyValueSample sample = new nKeyValueSample();
		try
		{
			// The lookup opens its own context and reads back the value just bound.
			sample.doBind(args[0], args[1], args[2]);
			sample.doLookup(args[0], args[1]);
		} catch (Exception e)
		{
			// Failures are only printed, so the process still exits normally.
			e.printStackTrace();
		}
	}

	/**
	 * This example sample will associate the value sent in to the key given in
	 * the namespace presented in the URL
	 * 
	 * @param url
	 * @param key
	 * @param value
	 * @throws Exception
	 */
	public void doBind(String url, String key, String value) throws Exception
	{
		// Built directly, not through NirvanaContextFactory, so it is not shared through the
		// factory's cache.
		NirvanaContext nc = new NirvanaContext(url);
		nc.bind(key, value);
		nc.close();
	}

	/**
	 * This example will lookup a given key in the address space and print the
	 * value associated with it
	 * 
	 * @param url
	 * @param key
	 * @throws Exception
	 */
	public void doLookup(String url, String key) throws Exception
	{
		NirvanaContext nc = new NirvanaContext(url);
		// The cast assumes a String was bound under this key.
		String value = (String) nc.lookup(key);
		System.out.println("Key is : " + key + " and Value is : " + value);
		nc.close();
	}

}
