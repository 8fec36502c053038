/*
 * Polls a socket once a second and closes it when its latest read or write time is older than the
 * timeout. The thread's own start time is the baseline. The loop stops when the socket is closed
 * elsewhere or setActive(false) is called. The thread then returns without further action.
 */
package de.brilaro.android.core.network;

import org.slf4j.LoggerFactory;

import java.io.IOException;

/**
 * Closes a socket on which neither reading nor writing has happened for a while, so a stalled connection
 * doesn't block its reader forever.
 */
public class WatchDogThread extends Thread {
    public static final long DEFAULT_TIMEOUT_MS = 60_000;
    private static final long CHECK_INTERVAL_MS = 1_000;

    private final WatchDogSocket mSocket;
    private final long mTimeout;
    private volatile boolean mActive = true;

    public WatchDogThread(WatchDogSocket socket) {
        this(socket, DEFAULT_TIMEOUT_MS);
    }

    public WatchDogThread(WatchDogSocket socket, long timeoutMs) {
        super("WatchDogSocket");
        // Daemon, so this thread alone does not keep the process running.
        setDaemon(true);
        mSocket = socket;
        mTimeout = timeoutMs;
    }

    public void setActive(boolean active) {
        mActive = active;
        if (!active) {
            // Interrupting wakes the sleeping run loop, which then returns at once.
            interrupt();
        }
    }

    @Override
    public void run() {
        long started = System.currentTimeMillis();
        while (mActive && !mSocket.isClosed()) {
            try {
                Thread.sleep(CHECK_INTERVAL_MS);
            } catch (InterruptedException e) {
                return;
            }
            // The thread start is the baseline. With the 60 s default, a socket idle since the
            // last write closes between 60 and about 61 seconds later, given the one-second
            // polling.
            long last = Math.max(started, Math.max(mSocket.getLastReadTime(), mSocket.getLastWrittenTime()));
            // mActive is checked again after the sleep, so a deactivation that came in meanwhile
            // never closes the socket.
            if (mActive && System.currentTimeMillis() - last > mTimeout) {
                LoggerFactory.getLogger(WatchDogThread.class).warn("closing idle socket {}", mSocket);
                try {
                    // The thread returns after closing, whether or not close threw.
                    mSocket.close();
                } catch (IOException e) {
                    // already closed
                }
                return;
            }
        }
    }
}
