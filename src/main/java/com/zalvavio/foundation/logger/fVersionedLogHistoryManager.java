package com.zalvavio.foundation.logger;

import com.zalvavio.foundation.base.fFile;
import com.zalvavio.foundation.utils.fSystemConfiguration;

import java.io.File;
import java.io.IOException;

/**
 * This is a stanadrd log history manager implementation which rolls log file
 * with name and a number.
 * 
 * 
 */
public class fVersionedLogHistoryManager extends fLogHistoryManager
{
    private static int sHistorySize;
    
    static
    {
        // Reads the depth once when this class is loaded; manageHistory reads it again on every
        // roll, so later changes still apply.
        sHistorySize = fLogger.sRolledLogFileDepth;
    }
    /**
     * Class constructor
     * 
     * 
     */
    public fVersionedLogHistoryManager()
    {
        super();
    }

    /**
     * Get the depth of the log history
     * 
     * 
     * @returns the depth
     */
    private static int setupHistory()
    {
        int his = fLogger.sRolledLogFileDepth;

        String h = fSystemConfiguration.getProperty("LOGHISTORY");
        if (h != null)
        {
            try
            {
                his = Integer.parseInt(h);
            }
            catch (Throwable th)
            {
                his = fLogger.sRolledLogFileDepth;
            }
        }

        return (his);
    }

    /**
     * Called to manage the log file and its history. This should roll all old
     * log files up.
     * 
     * @param algfna
     *            the name of the log file
     * @throws IOException
     */
    @Override
    public void manageHistory(String algfna) throws IOException
    {
        
        sHistorySize = fLogger.sRolledLogFileDepth;
        // Goes from the highest number down so each rename moves into a slot that is already
        // empty; with depth 10, name.10 is deleted and name.9 becomes name.10.
        for (int i = fLogger.sRolledLogFileDepth; i >= 0; i--)
        {
            File of = new File(algfna + "." + i);
            if (of.exists())
            {
                if (i == sHistorySize)
                {
                    // Remove the file
                    of.delete();
                }
                else
                {
                    File nf = new File(algfna + "." + (i + 1));
                    // Roll up the old file
                    fFile.rename(of, nf, true, 2, 10L);
                }
            }
        }

        // Roll the last file into the .0 space
        File of = new File(algfna + ".0");
        // Moves the live file into .0, which is empty after the loop unless a rename above failed.
        fFile.rename(new File(algfna), of, false, 2, 10L);
    }
}
