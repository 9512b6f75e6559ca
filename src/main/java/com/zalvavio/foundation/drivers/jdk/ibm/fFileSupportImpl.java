package com.zalvavio.foundation.drivers.jdk.ibm;

import com.zalvavio.foundation.drivers.jdk.fDefaultFileSupport;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class fFileSupportImpl extends fDefaultFileSupport {

	    
	/**
	 * Computed once at class load; on runtimes without java.nio.file every rename goes straight to
	 * the standard rename.
	 */
	private static final boolean isNioFilesApiAvailable = isNioFilesApiAvailable();

	/**
	 * Renames the specified file to a new path name
	 * If the java.nio.file.Files API is available it is used first: an atomic move is attempted and, 
	 * if that fails with an IOException, a non-atomic move is done (some file systems, e.g. NFS may not support atomic 
	 * rename operations).
	 * If the NIO API is unavailable or cannot be invoked, the standard rename is used.
	 * <p>
	 * Note that depending on underlying OS, the {link File#renameTo()} operation could not report errors in some cases.
	 *
	 * @param source
	 * 	the file to be renamed
	 * @param target
	 * 	new file path
	 * @param replaceExisting
	 * 	set to true to overwrite any existing file at new path
	 * @throws IOException 
	 */
	public void renameFile(File source, File target, boolean replaceExisting) throws IOException {
		if (source == null) {
			throw new IllegalArgumentException("File to rename must not be null");
		} else if (source.isDirectory()) {
			throw new IllegalArgumentException("File to rename must not be a directory");
		}
		if(target == null){
			throw new IllegalArgumentException("File to rename to must not be null");
		}
		if (isNioFilesApiAvailable) {
			try {
				// Use NIO2 APIs if available
				renameFileJava7(source, target, replaceExisting);
				return;
			} catch (ReflectiveOperationException e) {
				if (e instanceof InvocationTargetException) {
					Throwable t = ((InvocationTargetException)e).getTargetException();
					// An IOException thrown by Files.move is a real rename failure, so it is
					// passed on rather than retried with the standard rename.
					if (t instanceof IOException) {
						//Just rethrow the IOException here and don't log.
						throw (IOException) t;
					}
				}
				// Only reflection problems reach here, and they fall back to the standard rename.
				log("Failed to rename file " + source + " to file " + target + " using Java NIO API, " +
						"falling back to standard rename", e);
			}
		}
		super.renameFile(source, target, replaceExisting);
	}

	/**
	 * Perform the move with Java NIO APIs
	 * 
	 * @throws ReflectiveOperationException 
	 */
	void renameFileJava7(File source, File target, boolean overwriteExisting) throws IOException, ReflectiveOperationException {
		// Check if the target file exists depending on the replaceExisting flag
		if (target.exists() && !overwriteExisting) {
			// This existence check and the move are separate steps, so a file created in between
			// may still be replaced by the atomic move.
			throw new IOException("Failed to rename file " + source.getAbsolutePath() + " to " + target.getAbsolutePath() +
					". New file " + target.getAbsolutePath() + " exists and replaceExisting is false");
		} else {
			// Try atomic rename operation first if supported, if it fails use non-atomic one
			try {
				// An atomic move may replace an existing target on some platforms, which is why
				// the existence check above runs first.
				renameFileJava7(source, target, CopyOption.ATOMIC);
			} catch (ReflectiveOperationException e) {
				if (e instanceof InvocationTargetException
						&& (((InvocationTargetException) e).getTargetException() instanceof IOException)) {
					log("Failed to rename file " + source + " to file " + target + " using atomic move, " +
							"falling back to non-atomic", e);
					// The non-atomic retry passes the replace option only when overwriting was
					// asked for; with no option, Files.move fails if the target exists.
					renameFileJava7(source, target, overwriteExisting ? CopyOption.REPLACE_EXISTING : null);
				} else {
					throw e;
				}
			}
		}
	}

	/**
	 * Rename file using NIO2 API
	 * 
	 * @throws ReflectiveOperationException 
	 */
	private void renameFileJava7(File source, File target, CopyOption option) throws ReflectiveOperationException {
		// Java API definition:
		// public static Path move(Path source, Path target, CopyOption... options)
		// Java API usage:
		// Files.move(source.toPath(), target.toPath());
		
		// For reflection we need array of the required type
		Object optionsArray = Array.newInstance(Class.forName("java.nio.file.CopyOption"), option == null ? 0 : 1);
		if (option != null) {
			Array.set(optionsArray, 0, createCopyOption(option));
		}
		
		// Get Path instances using reflection
		Method pathMethod = source.getClass().getMethod("toPath");
		Object sourcePath = pathMethod.invoke(source);
		Object targetPath = pathMethod.invoke(target);
		Class<?> pathClass = Class.forName("java.nio.file.Path");
		
		// Call move method
		Method moveMethod = Class.forName("java.nio.file.Files").getMethod("move", pathClass, pathClass, optionsArray.getClass());
		// Null receiver because Files.move is static; exceptions it throws arrive wrapped in
		// InvocationTargetException.
		moveMethod.invoke(null, sourcePath, targetPath, optionsArray);
	}

	
	private static Object createCopyOption(CopyOption option) throws ReflectiveOperationException {
		if (option == null) {
			throw new IllegalArgumentException("Copy option must not be null");
		}
		String pathOption;
		if (option == CopyOption.ATOMIC) {
			pathOption = "ATOMIC_MOVE";	
		} else if (option == CopyOption.REPLACE_EXISTING) {
			pathOption = "REPLACE_EXISTING";
		} else {
			throw new IllegalArgumentException("Unsupported copy option: " + option);
		}
		// Load enum value with reflection
		// Java API usage: StandardCopyOption.ATOMIC_MOVE
		Method enumValueOf = Class.forName("java.lang.Enum").getMethod("valueOf", Class.class, String.class);
		Class<?> pathEnum = Class.forName("java.nio.file.StandardCopyOption");
		// The same as StandardCopyOption.valueOf(name), done by reflection so the class needs no
		// compile-time link to java.nio.file.
		return enumValueOf.invoke(null, pathEnum, pathOption);
	}

	private static boolean isNioFilesApiAvailable() {
		try {
			// Ensure that the main classes for NIO2 are loaded
			Class.forName("java.nio.file.Files");
			return true;
		} catch (Throwable t) {}
		return false;
	}

}
