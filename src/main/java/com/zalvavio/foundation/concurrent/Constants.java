/*
 * Decides once, when the class loads, whether spin waiting is enabled, and fixes the spin count
 * and lock wait that go with that choice. The static block first reads CORE_SPIN and checks it
 * against the core count, then reads SPIN_COUNT and SPIN_WAIT overrides, and finally measures a
 * spin count on this machine if none was given. The three public fields are final, so callers only
 * read results computed at class load.
 */
package com.zalvavio.foundation.concurrent;

import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.utils.fEnvironment;
import com.zalvavio.foundation.utils.fSystemConfiguration;

public class Constants {
    private static final long DEFAULT_SPIN_COUNT = 1;
    private static final long DEFAULT_LOCK_WAIT = 500000;
    public static final long SPIN_COUNT;
    public static final long LOCK_WAIT;
    public static final boolean sEnabled; 

    static
    {
        boolean coreSpin = Boolean.parseBoolean(fSystemConfiguration.getProperty("CORE_SPIN",fEnvironment.getCoreSpin()));
        if(coreSpin)
        {
            int coreCount = 8; // default
            try
            {
                // A CORE_COUNT that fails to parse keeps the threshold at 8 cores.
                coreCount = Integer.parseInt(fSystemConfiguration.getProperty("CORE_COUNT",fEnvironment.getCoreCount()));
            }
            catch (NumberFormatException noCount) {}
            
            // Spinning stays on only if the available processors reach the threshold; for example,
            // 6 processors against 8 turns it off.
            coreSpin = Runtime.getRuntime().availableProcessors() >= coreCount; // to take advantage of low latency we need a lot of cores 
            if(!coreSpin)
            {
                fConstants.logger.log("Environment:> Disabling Spin threads as there is not enough CPU cores detected. To obtain the best low latency result more than "+coreCount+" cores are needed, however if you wish to override this set -DCORE_COUNT=n where n is the desired number of cores");
                System.err.println("Environment:> Disabling Spin threads as there is not enough CPU cores detected. To obtain the best low latency result more than "+coreCount+" cores are needed, however if you wish to override this set -DCORE_COUNT=n where n is the desired number of cores");
            }
        }
        else
        {
            fConstants.logger.log("Environment:> Disabling high performance threads due to CORE_SPIN not being set, if low latency is required please set -DCORE_SPIN=true");
            System.err.println("Environment:> Disabling high performance threads due to CORE_SPIN not being set, if low latency is required please set -DCORE_SPIN=true");
        }
        
        
        long spinCount = DEFAULT_SPIN_COUNT;
        long lockWait = DEFAULT_LOCK_WAIT;        
        // These flags record whether an explicit value parsed, so an override is never replaced by
        // measurement.
        boolean spinCountUnset = true;
        boolean spinWaitUnset = true;
        try
        {
            // A value that fails to parse throws NumberFormatException, which keeps the default.
            spinCount = Long.parseLong(fSystemConfiguration.getProperty("SPIN_COUNT"));
            spinCountUnset = false;
        }
        catch (NumberFormatException noSpin) {}
        
        try
        {
            lockWait = Long.parseLong(fSystemConfiguration.getProperty("SPIN_WAIT"));
            spinWaitUnset = false;
        }
        catch (NumberFormatException noWait) {}
        
        // calculate a good value for the spin count 
        // this will depend on the speed of the user machine 
        if(coreSpin)
        {
            if(spinCountUnset)
            {
                // Counts how many nanoTime checks fit in a 10 ms busy loop.
                long end = System.nanoTime() + 10000000; // take the amount of time a spin would take : run till that 10 milliseconds
                long iterations = 0;
                while (end > System.nanoTime())
                {
                    iterations++;
                }
                
                long iterationsPerWindow = iterations; // work out the number of iterations we are doing
                long start = System.nanoTime();
                for(int i=0;i<1000000;i++) System.nanoTime();  
                // Multiplies the window's iteration count by the time for a million nanoTime
                // calls, divides by a million, then doubles; 400000 iterations and 25000000 ns
                // give 20000000.
                spinCount = (iterationsPerWindow * ((System.nanoTime()-start))/1000000)*2;             
            }
            if(spinWaitUnset)
            {
                // With spinning on and no SPIN_WAIT, the wait drops from 500000 to 1.
                lockWait = 1;
            } 
        }
        
        sEnabled = coreSpin;
        LOCK_WAIT = (int)lockWait;
        SPIN_COUNT = spinCount;             
    }
}
