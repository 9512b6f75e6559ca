package com.zalvavio.foundation.security.auth;

import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.utils.fSystemConfiguration;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Set;

/**
 * Abstract class encapsulating reloading directory from a file, and common operations for directories.
 */
public abstract class fFileDirectory extends fLookupAdapter
{
    public static final String SYSPROP_REPOPATH = "Nirvana.auth.filedirectory.path";
    /**
     * The property is in seconds and converted to milliseconds: the default 2 gives 2000 ms.
     */
    public static final long MAXRELOADFREQ =  getReloadFrequency("Nirvana.auth.minreloadtime", 2) * 1000; // default 2s
    
    protected abstract void loadUsers(fMemoryDirectory userTable, InputStream stream) throws IOException;

    /**
     * Get the path of the directory file
     * 
     * @return the path as a File
     */
    public File getPath()
    {
        return dtoryPath;
    }
    private final File dtoryPath;
    
    /**
     * Volatile, so readers see either the old directory or a fully built new one, swapped in by a
     * single write.
     */
    private volatile fMemoryDirectory directory;
    
    private volatile long lastModified;
    private volatile long lastChecked;
    
    fFileDirectory(final String path)
    {
        this.dtoryPath = new File(path);
    }
    
    /**
     * Perform the directory lookup
     */
    @Override
    public List<fAttribute> lookup(String username, List<String> attrnames) throws IOException
    {
        reloadUsers();
        // The field is read once, so the null check and the lookup use the same instance even if a
        // reload swaps it.
        final fMemoryDirectory directory = this.directory;
        if(directory == null){
            return null;
        }
        return directory.lookup(username, attrnames);
    }

    /**
     * Get the number of users
     */
    public int size() throws IOException
    {
        reloadUsers();
        // These methods do not check for null. If the first load threw, directory is still null.
        return directory.size();
    }

    /**
     * Does the account exist ?
     */
    public boolean exists(String username) throws IOException
    {
        reloadUsers();
        return directory.exists(username);
    }

    /**
     * Get a list of all of the usernames
     */
    public Set<String> getUsernames() throws IOException {
        reloadUsers();
        return directory.getUsernames();
    }

    private void reloadUsers() throws IOException {
        
        final long newtime = System.currentTimeMillis();
        // lastChecked starts at 0, so the first call always checks. It only advances after a
        // reload, so a check that finds the file unchanged does not start a new quiet period.
        if((newtime - lastChecked) < MAXRELOADFREQ){
            // If sufficient time has not elapsed since the last time we checked, don't check.
            return;
        }
        
        final long lastReloadTime = dtoryPath.lastModified();
        
        // File.lastModified gives 0 for a missing file. The directory becomes empty and the
        // timestamps stay as they were, so the next call checks again.
        if(lastReloadTime == 0){
            directory = new fMemoryDirectory();
            return;
        }
        
        // Only a strictly newer timestamp triggers a reload.
        if(lastReloadTime <= lastModified){
            return; // no change since last modified
        }
        
        fMemoryDirectory newdirectory = new fMemoryDirectory();
        final FileInputStream istream = new FileInputStream(dtoryPath);
        try{
            // If loading throws, nothing is published and the timestamps stay, so the next call
            // retries.
            loadUsers(newdirectory, istream);
        }finally{
            istream.close();
        }
        
        // Done before publishing, so readers never see the directory without username attributes.
        newdirectory.ensureUsernameAttributes();

        // Publish the new directory and record the reload times
        this.directory = newdirectory;
        this.lastModified = lastReloadTime;
        this.lastChecked = newtime;
        // size and getUsernames call reloadUsers again. Because the timestamps are already
        // updated, those calls return without reloading.
        fConstants.logger.log("Directory="+this.getClass().getName()+" loaded userfile="+dtoryPath.getAbsolutePath()+" - entries="+size()+"/"+getUsernames());
    }

    private static long getReloadFrequency(final String propname, final long defaultvalue){
        final String strval = fSystemConfiguration.getProperty(propname, String.valueOf(defaultvalue));
        try{
            return Long.parseLong(strval);
        }catch(Throwable t){
            // Parse failures fall back to the default instead of failing class initialisation.
            System.out.println("Failed to parse system-property as an Int, falling back to default="+defaultvalue+" - "+propname+"="+strval+" - "+t);
            return defaultvalue;
        }
    }
    
    @Override
    public String toString()
    {
        try
        {
            // size and getUsernames can trigger a reload and throw, hence the catch.
            return this.getClass().getSimpleName()+"/size="+size()+"/"+getUsernames();
        }
        catch (Exception e)
        {
            return this.getClass().getSimpleName()+"/"+e;
        }
    }
}
