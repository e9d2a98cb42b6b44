package com.valsalia.license;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Logger;

/**
 * Checks the licence file after a trial period. The vendor's licence key is no part of this
 * project, so no file passes the check: once the trial is over the program ends.
 */
public class LicenseManager {

    private static final Logger logger = Logger.getLogger(LicenseManager.class.getName());
    /** The trial period: 30 minutes. */
    private static final long TRIAL = 30 * 60 * 1000L;
    /** The time between two checks after the trial: one minute. */
    private static final long PERIOD = 60 * 1000L;

    /** The licence file to check. */
    public static File file;

    /**
     * Starts a daemon timer that checks the licence file after the trial period and then every
     * minute.
     */
    public static void startTimer() {
        // A daemon thread, so the timer does not keep the JVM running after the other threads end.
        Timer timer = new Timer("Licence", true);
        // The first check runs after TRIAL (30 minutes), and later checks follow every PERIOD (one
        // minute).
        timer.schedule(new TimerTask() {

            @Override
            public void run() {
                check();
            }
        }, TRIAL, PERIOD);
    }

    /**
     * Refuses the licence file, since no key exists to verify it, and ends the program.
     */
    private static void check() {
        logger.severe("The trial period is over and the licence file " + file + " could not be verified.");
        // Ends the whole JVM with status 1, including any running process or open window.
        System.exit(1);
    }
}
