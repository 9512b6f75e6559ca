package com.zalvavio.foundation.security.auth;

import com.zalvavio.foundation.utils.fSystemConfiguration;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

import javax.naming.NamingException;

/**
 * The default directory of fAdapterDirectory: a user file read from the path in the
 * system property {@link fFileDirectory#SYSPROP_REPOPATH} (default DATADIR/users.txt) and
 * reloaded when it changes. Each line is "username:password", where the password is either
 * a hash made by {@link #hashedPassword(String, String, String)} ("{ALG}base64") or plain
 * text; blank lines and lines starting with '#' are skipped.
 */
public class fSAGInternalUserRepositoryAdapter extends fFileDirectory
{
	/** Hash algorithm used when none is named */
	public static final String DEFAULT_HASH_TYPE = "SHA-512";

	/**
	 * Creates the directory on the configured user file.
	 */
	public fSAGInternalUserRepositoryAdapter()
	{
		super(defaultPath());
	}

	private static String defaultPath()
	{
		// The property wins. Otherwise DATADIR, or the current directory when that is unset:
		// DATADIR d gives d/users.txt.
		String path = fSystemConfiguration.getProperty(SYSPROP_REPOPATH);
		if (path == null)
		{
			String dir = fSystemConfiguration.getProperty("DATADIR");
			path = (dir == null ? "." : dir) + "/users.txt";
		}
		return path;
	}

	@Override
	protected void loadUsers(fMemoryDirectory userTable, InputStream stream) throws IOException
	{
		BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8));
		String line;
		while ((line = reader.readLine()) != null)
		{
			// Only the whole line is trimmed. The password is everything after the first colon and
			// may itself contain colons.
			line = line.trim();
			int sep = line.indexOf(':');
			// sep <= 0 skips lines with no colon or with an empty user name.
			if (line.length() == 0 || line.charAt(0) == '#' || sep <= 0)
			{
				continue;
			}
			// A later line for the same user (in any case) replaces the earlier password.
			userTable.setAttribute(line.substring(0, sep).trim(), fMemoryDirectory.ATTR_PASSWORD, line.substring(sep + 1));
		}
	}

	/**
	 * Checks the password against the user's stored one, hashing it first with the stored
	 * hash's algorithm when the stored one is a hash.
	 */
	@Override
	public boolean verifyPassword(String username, String password) throws NamingException, IOException
	{
		if (username == null || password == null)
		{
			return false;
		}
		fAttribute stored = lookup(username, fMemoryDirectory.ATTR_PASSWORD);
		// A user without a password never verifies.
		if (stored == null || stored.getValue() == null)
		{
			return false;
		}
		String expected = stored.getValue().toString();
		String given = password;
		int end = expected.indexOf('}');
		// "{SHA-512}..." makes the given password hashed with SHA-512 before comparing. "{}" or a
		// missing '}' is compared as plain text.
		if (expected.startsWith("{") && end > 1)
		{
			// An unknown algorithm throws IllegalArgumentException out of verifyPassword.
			given = hashedPassword(username, password, expected.substring(1, end));
		}
		// MessageDigest.isEqual compares every byte rather than stopping at the first difference.
		return MessageDigest.isEqual(expected.getBytes(StandardCharsets.UTF_8), given.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Hashes a password salted with the lower-cased user name, in the form stored in the user
	 * file: "{ALG}" followed by the Base64 digest.
	 *
	 * @param username the user
	 * @param password the plain password
	 * @param hashType a MessageDigest algorithm, or null for {@link #DEFAULT_HASH_TYPE}
	 * @return the hashed password
	 */
	public static String hashedPassword(String username, String password, String hashType)
	{
		// A null or blank type gives SHA-512; any other name is upper-cased, and that form goes
		// into the prefix.
		String alg = (hashType == null || hashType.trim().length() == 0) ? DEFAULT_HASH_TYPE : hashType.trim().toUpperCase();
		try
		{
			MessageDigest md = MessageDigest.getInstance(alg);
			// Salted with the lower-cased user name, so the hash does not depend on how the name
			// is capitalised.
			byte[] digest = md.digest((username.toLowerCase() + ":" + password).getBytes(StandardCharsets.UTF_8));
			return "{" + alg + "}" + Base64.getEncoder().encodeToString(digest);
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new IllegalArgumentException("Unknown password hash type=" + alg, e);
		}
	}
}
