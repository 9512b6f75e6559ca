package com.zalvavio.foundation.base;

import com.zalvavio.foundation.collections.Vector;
import com.zalvavio.foundation.vm.VMHelper;

import java.util.Enumeration;

/**
 * A specialist class to monitor objects
 *
 */
public class fMonitor implements Runnable {
    private static fMonitor ourInstance = new fMonitor();
    private Vector<fMonitorable> myList = new Vector<fMonitorable>();
    private Thread myThread;

    /**
     *
     * @return the singleton monitor instance
     */
    public static fMonitor getInstance() {
        return ourInstance;
    }

    /**
     * Allow garbage collection
     */
    public void shutdown() {
        // Emptying the list makes the monitor thread stop after its current sleep and pass.
        myList.removeAllElements();

    }

    /**
     * Return size
     *
     * @return the size
     */
    public int size() {
        return myList.size();
    }

    /**
     * Add
     *
     * @param m Monitorable object
     */
    public synchronized void add(fMonitorable m) {
        myList.add(m);

        // The size check is always true after the add. The real test is whether a thread is
        // already running, so at most one monitor thread exists.
        if ((myList.size() > 0) && (myThread == null)) {
            myThread = VMHelper.allocateThread(this);
            myThread.setName("UM-Monitor-Thread");
            // As a daemon, the monitor thread does not keep the VM alive.
            myThread.setDaemon(true);
            myThread.start();

        }
    }

    /**
     * Delete
     *
     * @param m Monitorable object
     */
    public synchronized void del(fMonitorable m) {
        myList.remove(m);
    }

    /**
     * List
     *
     * @return List of monitorable objects
     */
    public Enumeration<fMonitorable> list() {
        return myList.elements();
    }

    /**
     * Constructor
     */
    private fMonitor() {

    }

    /**
     * Every minute, rectifies each monitored object whose state is not OK; stops once the list is empty.
     */
    public void run() {
        boolean exit = true;
        int loop = 0;

        while (exit) {
            try {
                // The sleep comes before the first check, so a newly added object waits up to a
                // minute before its first check.
                Thread.sleep(60000);
            } catch (InterruptedException in) {
            }
            // The list is walked without the monitor lock, so a concurrent add or del can
            // shift the indexes during a pass.
            for (loop = 0; loop < myList.size(); loop++) {
                try {
                    fMonitorable monitorable = (fMonitorable) myList.elementAt(loop);

                    // Only objects whose state is not OK are rectified.
                    if (monitorable.state() != fMonitorState.OK) {
                        monitorable.rectify();
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }

            // This block locks the same monitor as add, so add either sees the thread still
            // running or sees myThread cleared and starts a new one.
            synchronized(this)
            {
                if (myList.size() > 0) {
                    exit = true;
                } else {
                    exit = false;
                    // Allow a later add() to start a new monitor thread
                    myThread = null;
                }
            }
        }
    }
}
