// Stands in for the realm server (not in this repository): one configuration group of the realm stand-in, kept with the project's own config objects.
package com.zalvavio.standin;

import com.zalvavio.foundation.configuration.fConfigException;
import com.zalvavio.foundation.configuration.fConfigObject;
import com.zalvavio.foundation.configuration.fConfigObjectItem;
import com.zalvavio.foundation.configuration.fConfigurationListener;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A configuration group of one realm stand-in. Unlike the groups of fConfigManager, which are
 * shared by the whole process under DATADIR, each stand-in has its own, saved in the same layout
 * under its data folder ({@code DIR/RealmSpecific/<group>.cfg}), or in memory only without one.
 */
class StandInStoreConfig extends fConfigObject
{
	/**
	 * Loads the group from its file if it was saved before, else starts it empty.
	 *
	 * @param name the group name
	 * @param desc the group description
	 * @param readOnly true if clients may not change it
	 * @param dir the data folder of the stand-in, null to keep the group in memory
	 * @throws IOException if the saved group can't be read
	 */
	StandInStoreConfig(String name, String desc, boolean readOnly, File dir) throws IOException
	{
		File file = dir == null ? null : new File(new File(dir, "RealmSpecific"), name + ".cfg");
		InputStream in;
		if (file != null && file.length() > 0)
		{
			in = new FileInputStream(file);
		}
		else
		{
			// an empty group in the disk format of fConfigObject: name, description, flags, no item
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			fEventOutputStream out = new fEventOutputStream(bytes);
			out.writeString(name);
			out.writeString(desc);
			out.writeBoolean(readOnly);
			out.writeBoolean(false);
			out.writeInt(0);
			out.flush();
			in = new ByteArrayInputStream(bytes.toByteArray());
		}
		try (fEventInputStream dis = new fEventInputStream(in))
		{
			readExternalFromDisk(dis);
		}
		if (file != null)
		{
			file.getParentFile().mkdirs();
			afile = file.getPath();
		}
	}

	/**
	 * Adds an item unless the saved group has it already.
	 *
	 * @return this group
	 */
	StandInStoreConfig item(String key, Object value, String desc, int type, long min, long max) throws fConfigException
	{
		addKeyValuePair(key, String.valueOf(value), desc, null, type, min, max, false);
		return this;
	}

	/** @return the value of an item, null if there is none */
	String value(String key)
	{
		fConfigObjectItem item = find(key);
		return item == null ? null : item.getValue();
	}

	/**
	 * Binds a listener to this group.
	 *
	 * @param listener told of each committed change
	 */
	void listen(fConfigurationListener listener) throws fConfigException
	{
		addListener(listener);
	}

	/**
	 * Takes the values of a group sent by a client: every key must be one of this group's and fit
	 * its type; the group is then saved once and its listeners told.
	 *
	 * @param changed the group with the new values
	 * @throws fConfigException if the group is read only, or a key or value is not valid
	 */
	synchronized void commit(fConfigObject changed) throws fConfigException
	{
		if (isReadOnly())
		{
			throw new fConfigException("Config group " + getGroupName() + " is read only");
		}
		for (fConfigObjectItem item : changed.getObjects())
		{
			check(item.getKey(), item.getValue());
		}
		setWaitForWrite(true);
		try
		{
			for (fConfigObjectItem item : changed.getObjects())
			{
				changeKeyValuePair(item.getKey(), item.getValue(), false);
			}
		}
		finally
		{
			setWaitForWrite(false);
		}
		update(null);
	}

	private void check(String key, String value) throws fConfigException
	{
		fConfigObjectItem item = find(key);
		if (item == null)
		{
			throw new fConfigException("Key : " + key + " is not bound in " + getGroupName());
		}
		if (value == null)
		{
			throw new fConfigException("No value for " + key);
		}
		int type = item.getType();
		if (type == fConfig_BOOLEAN && !"true".equalsIgnoreCase(value) && !"false".equalsIgnoreCase(value))
		{
			throw new fConfigException(key + " must be true or false: " + value);
		}
		if (type == fConfig_INT || type == fConfig_LONG || type == fConfig_RANGE)
		{
			long v;
			try
			{
				v = Long.parseLong(value.trim());
			}
			catch (NumberFormatException e)
			{
				throw new fConfigException(key + " must be a number: " + value);
			}
			if (v < item.getMin() || v > item.getMax())
			{
				throw new fConfigException(key + " must be from " + item.getMin() + " to " + item.getMax() + ": " + value);
			}
		}
	}
}
