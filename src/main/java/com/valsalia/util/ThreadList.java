package com.valsalia.util;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Starts threads as they are added and waits for all of them at the end.
 */
public class ThreadList {

    private final List<Thread> threads = new ArrayList<Thread>();

    /**
     * Starts the thread and keeps it for join.
     */
    public synchronized void add(Thread thread) {
        threads.add(thread);
        // The thread is listed and started under one lock, so join never sees a listed thread that
        // has not been started.
        thread.start();
    }

    /**
     * Waits until every added thread has ended. An interrupt stops the waiting and is logged.
     */
    public void join() {
        List<Thread> list;
        synchronized (this) {
            // Copied so the waiting holds no lock and add stays free. Threads added after the copy
            // are not waited for.
            list = new ArrayList<Thread>(threads);
        }
        try {
            for (Thread thread : list) {
                thread.join();
            }
        } catch (InterruptedException ex) {
            // The interrupt flag stays cleared, and the threads after the interrupted join are not
            // waited for.
            Logger.getLogger(ThreadList.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
}
