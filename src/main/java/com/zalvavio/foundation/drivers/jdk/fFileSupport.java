package com.zalvavio.foundation.drivers.jdk;

import java.io.File;
import java.io.IOException;

/**
 * JVM-specific file operations.
 */
public interface fFileSupport
{
	/**
	 * Renames a file.
	 * @param aSource the file to rename
	 * @param aTarget the new path
	 * @param replaceExisting true to overwrite a file at the new path
	 * @throws IOException if the rename fails
	 */
	public void renameFile(File aSource, File aTarget, boolean replaceExisting) throws IOException;
}
