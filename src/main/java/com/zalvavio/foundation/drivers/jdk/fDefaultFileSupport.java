/*
 * Renames files through java.io.File, deleting an existing target first when replacing is allowed.
 */
package com.zalvavio.foundation.drivers.jdk;

import com.zalvavio.foundation.fConstants;

import java.io.File;
import java.io.IOException;

/**
 * File operations through java.io.File.
 */
public class fDefaultFileSupport implements fFileSupport
{
	public void renameFile(File aSource, File aTarget, boolean replaceExisting) throws IOException
	{
		// With replaceExisting false an existing target is an error; otherwise it is deleted
		// before the rename, so a rename that then fails leaves the old target already gone.
		if (aTarget.exists())
		{
			if (!replaceExisting)
			{
				throw new IOException("Failed to rename file " + aSource.getAbsolutePath() + " to " + aTarget.getAbsolutePath() + ", the target exists");
			}
			if (!aTarget.delete())
			{
				throw new IOException("Failed to delete existing file " + aTarget.getAbsolutePath());
			}
		}
		// renameTo reports failure only by returning false, turned here into an IOException.
		if (!aSource.renameTo(aTarget))
		{
			throw new IOException("Failed to rename file " + aSource.getAbsolutePath() + " to " + aTarget.getAbsolutePath());
		}
	}

	/**
	 * Logs a failure of a reflective file operation.
	 * @param aMessage the message
	 * @param anException the cause
	 */
	protected void log(String aMessage, ReflectiveOperationException anException)
	{
		fConstants.logger.warn(aMessage + " - " + anException);
	}
}
