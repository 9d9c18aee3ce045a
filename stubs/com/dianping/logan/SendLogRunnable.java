package com.dianping.logan;

/*
 * Stand-in for Logan's SendLogRunnable (com.dianping.logan, a logging library that no registry
 * serves): the upload task the logger hands a log file to. A subclass uploads in sendLog and calls
 * finish() when done.
 */

import java.io.File;

public abstract class SendLogRunnable {

    public abstract void sendLog(File logFile);

    /** Tells the logger that this upload ended; no logger worker waits here. */
    protected void finish() {
    }
}
