/*
 * Caches one properties file and reloads it only when the file's modification time or length
 * differs from the values recorded at the last successful load. If the file is missing, get()
 * first creates it with a comment-only header and then loads it. propertiesChanged() applies the
 * same time-or-length test without loading anything.
 */
package com.zalvavio.foundation.utils;

import com.zalvavio.foundation.base.fFile;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

public class propertiesLoader {

    private final String myUsersFile;
    private final Properties props;
    private long fileLastMod;
    private long fileLength;

    public propertiesLoader(String fileName) {
        myUsersFile = fileName;
        props = new Properties();
    }

    public Properties get() {
        File file = new File(myUsersFile);
        if (!file.exists()) {
            try {
                // Zeroing both markers makes the check below see a change, so the newly written
                // file gets loaded on this same call.
                fileLastMod = 0;
                fileLength = 0;
                file.createNewFile();
                OutputStream os = fFile.openFileOutputStream(file);
                os.write(fStringByteConverter.convert("# This is the properties file for debugging config\n\r"
                                                      + "# The format of the file is as below, n is a sequential number starting at zero.\n\r"
                                                      + "# adapter_n ip address\n\r"
                                                      + "# ie adapter_0 127.0.0.1"));
                os.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (file.lastModified() != fileLastMod || file.length() != fileLength) {
            // The old entries are cleared first so that keys removed from the file do not survive
            // a reload.
            props.clear();
            InputStream is = null;
            try {
                is = fFile.openFileInputStream(myUsersFile);
                // If loading fails, the markers keep their old values, so the next call to get()
                // tries again.
                props.load(is);
                is.close();
                // The markers are recorded only after a complete load, so an interrupted read is
                // not treated as up to date.
                fileLastMod = file.lastModified();
                fileLength = file.length();
            } catch (IOException e) {
                try {
                    if (is != null) {
                        is.close();
                    }
                } catch (IOException e1) {}
            }
        }
        return props;
    }

    public boolean propertiesChanged() {
        File file = new File(myUsersFile);
        return (props == null || file.lastModified() != fileLastMod || file.length() != fileLength);
    }

}
