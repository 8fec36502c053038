/*
 * Multiplexes many local socket connections over one accessory input/output stream pair. A
 * receiver thread feeds raw chunks to receive(). receive() rebuilds packages from their header
 * length across chunk boundaries, splits chunks that hold more than one package, and routes each
 * package by its (srcPort, dstPort) pair to a UsbMuxConnection that it creates on demand. A
 * CONNECT gets an answer, a CLOSE removes the connection, and every other type is forwarded as
 * payload. Connections send their replies back through send(). pause() and resume() run on short
 * background threads under a shared lock, which also guards the connection map.
 */
package de.brilaro.cewe.applib.print.ui.task.dfm_order.cabletransfer.aoa;

import android.util.Log;
import android.util.Pair;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/* This class is the "server" counterpart on the Android Device
 *  - We receive AoA data and decode the contained DfmAndroidMuxPackages and forward their contents to a local socket
 *  - Data returned from the socket is wrapped in a DfmAndroidMuxPackage and sent to the PC, too
 * In other words: Act as a proxy server between AoA Communication and a regular local socket.
 */
public class UsbMuxManager implements UsbMuxMessageReceiver, UsbMuxMessageSender {

    private static final String LOG_TAG = "UsbMuxManager";

    private final FileInputStream inputStream;
    private final FileOutputStream outputStream;

    /**
     * The lock is static, so pause and resume are serialised across all manager instances, not
     * only this one.
     */
    private static final Object stateMutex = new Object();
    private Thread receiverThread = null;
    private UsbMuxReceiver receiver = null;

    /**
     * Header of the package being assembled; null means the next chunk must start with a header.
     */
    private DfmAndroidMuxHeader currentHeader = null;

    // keep track of how many bytes are already received of a package.
    // note: a package could also have several AoA frames.
    private int currentBytes = 0;

    /**
     * Keys compare by both port values, so each port pair maps to at most one connection.
     */
    private final Map<Pair<Integer, Integer>, UsbMuxConnection> connectionMap;

    public UsbMuxManager(FileInputStream inputStream, FileOutputStream outputStream) {
        this.inputStream = inputStream;
        this.outputStream = outputStream;

        connectionMap = new HashMap<>();
    }

    public void start() {
        resume();
    }

    public void stop() {
        pause();
    }

    /**
     * Runs asynchronously so the caller never waits for the lock. Connections are closed but stay
     * in the map so that resume() can reopen them.
     */
    public void pause() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (stateMutex) {
                    if (receiverThread != null) {
                        // The stop flag is set before the interrupt; after a pause the receiver
                        // leaves the input stream open for the next resume.
                        receiver.stop();
                        receiverThread.interrupt();
                        receiver = null;
                        receiverThread = null;
                    }

                    for (UsbMuxConnection conn : connectionMap.values()) {
                        conn.close();
                        conn.stop();
                    }

                }
            }
        }).start();

    }

    /**
     * Starts a receiver only if none exists. For mapped connections, open() does nothing while a
     * socket is held and start() does nothing while a thread runs.
     */
    public void resume() {
        final UsbMuxManager manager = this;
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (stateMutex) {
                    Log.d(LOG_TAG, "resume() Receiver Thread: " + (receiverThread != null ? receiverThread.toString() : "null") + ", " + connectionMap.values().size() + " UsbMuxConnections");

                    if (receiverThread == null) {
                        receiver = new UsbMuxReceiver(inputStream, manager);
                        receiverThread = new Thread(receiver);
                        receiverThread.start();
                    }

                    for (UsbMuxConnection connection : connectionMap.values()) {
                        connection.open();
                        connection.start();
                    }
                }
            }
        }).start();

    }

    /**
     * Called from receive() and from every connection thread. Failures are only logged.
     */
    @Override
    public void send(byte[] data) {
        try {
            outputStream.write(data);
            Log.d(LOG_TAG, "send() Sent " + data.length + " bytes to Client.");
        } catch (IOException e) {
            Log.e(LOG_TAG, "send() failed: " + e.getLocalizedMessage());
        }
    }

    /**
     * When no header is pending, a chunk must hold a full header. A shorter chunk is dropped, and
     * true is returned so that listening continues.
     */
    @Override
    public boolean receive(byte[] data) {
        Pair<Integer, Integer> srcDstPortPair;
        UsbMuxConnection connection = null;

        boolean isHeader = false;
        if (currentHeader == null) {
            if (data.length >= DfmAndroidMuxHeader.SIZE) {
                currentHeader = DfmAndroidMuxHeader.fromBytes(Arrays.copyOfRange(data, 0, DfmAndroidMuxHeader.SIZE));
                isHeader = true;

                Log.d(LOG_TAG, "receive() New header received: " + currentHeader.toString());
            } else {
                Log.e(LOG_TAG, "receive() Didn't receive enough bytes to parse Header! (" + data.length + ")");
                return true;
            }
        }

        // For example, with a header length of 20, a 50-byte first chunk and currentBytes 0,
        // needed is 20. The chunk splits into 20 and 30 bytes: the first call finishes this
        // package and the second parses the next header.
        int needed = currentHeader.length - currentBytes;
        if (needed > 0 && data.length > needed) {
            if (isHeader) {
                // The header is cleared so that the first recursive call parses it again from the
                // same bytes and strips them as a header chunk.
                currentHeader = null;
            }
            return receive(Arrays.copyOfRange(data, 0, needed)) && receive(Arrays.copyOfRange(data, needed, data.length));
        }

        srcDstPortPair = new Pair<Integer, Integer>(currentHeader.srcPort, currentHeader.dstPort);

        // Any package for an unknown pair opens a local socket. If open fails, nothing is stored,
        // so the next package for that pair tries again.
        if (!connectionMap.containsKey(srcDstPortPair)) {
            Log.d(LOG_TAG, "receive() Creating new connection for: (" + currentHeader.srcPort + ", " + currentHeader.dstPort + ")");
            connection = new UsbMuxConnection(this, currentHeader.srcPort, currentHeader.dstPort);
            if (connection.open()) {
                connectionMap.put(srcDstPortPair, connection);
                connection.start();
            } else {
                connection = null;
            }
        } else {
            Log.d(LOG_TAG, "receive() Using existing connection for: (" + currentHeader.srcPort + ", " + currentHeader.dstPort + ")");
            connection = connectionMap.get(srcDstPortPair);
        }

        // The reply holds only a header with the same ports; type 2 means the local socket could
        // not be reached.
        if (currentHeader.type == 1) { // CONNECT
            DfmAndroidMuxHeader header = new DfmAndroidMuxHeader();
            header.length = DfmAndroidMuxHeader.SIZE;
            header.version = 1;
            header.srcPort = currentHeader.srcPort;
            header.dstPort = currentHeader.dstPort;
            header.reserved = 0;

            if (connection == null || !connection.isConnected()) {
                header.type = 2; // CONNECT_FAILED
                Log.d(LOG_TAG, "run() Received CONNECT from Client. Responding with CONNECT_FAILED");
            } else {
                header.type = 1; // CONNECT
                Log.d(LOG_TAG, "run() Received CONNECT from Client. Responding with CONNECT");
            }

            send(header.toBytes(true));

        } else if (currentHeader.type == 3 && connection != null) { // CLOSE
            Log.d(LOG_TAG, "run() Received CLOSE from Client. Closing USBMuxConnection");
            connection.close();
            connection.stop();
            connectionMap.remove(srcDstPortPair);
        } else {
            if (connection != null) {
                Log.d(LOG_TAG, "run() Received DATA from Client. Forwarding to UsbMuxConnection..");
                // The first chunk of a package starts with header bytes, which are stripped; later
                // chunks are pure payload.
                if (isHeader) {
                    connection.write(Arrays.copyOfRange(data, DfmAndroidMuxHeader.SIZE, data.length));
                } else {
                    connection.write(data);
                }
            } else {
                Log.w(LOG_TAG, "run() Received DATA for unknown UsbMuxConnection, discarding..");
            }
        }

        // For example, a package of SIZE + 100 that arrives as SIZE + 60 bytes and then 40 bytes
        // reaches its length after the second chunk, which resets the state.
        currentBytes += data.length;

        if (currentHeader.length == currentBytes) {
            currentHeader = null;
            currentBytes = 0;
        }

        return true;
    }

    /* This class is used asynchronously to constantly read from the AoA input stream. Then, the byte[] data are simply relayed
     * through the UsbMuxManager.
     */
    private class UsbMuxReceiver implements Runnable {
        private static final String LOG_TAG = "MuxReceiver";

        /**
         * Volatile because stop() is called from the pause thread while run() reads the flag.
         */
        private volatile boolean doRun = true;

        private final UsbMuxMessageReceiver muxReceiver;
        private final FileInputStream inputStream;

        UsbMuxReceiver(FileInputStream inputStream, UsbMuxMessageReceiver muxReceiver) {
            this.muxReceiver = muxReceiver;
            this.inputStream = inputStream;
        }

        @Override
        public void run() {
            byte[] readBuffer = new byte[8192];
            int rcvd = 0;

            Log.i(LOG_TAG, "run() UsbMuxReceiver running.");

            try {
                // Ends on stop(), on end of stream, or when receive() returns false. The flag is
                // checked only after a blocking read returns.
                while (this.doRun && (rcvd = inputStream.read(readBuffer)) != -1) {

                    Log.d(LOG_TAG, "run() Received " + rcvd + " Bytes");

                    if (!muxReceiver.receive(Arrays.copyOfRange(readBuffer, 0, rcvd))) {
                        break;
                    }
                }
            } catch (IOException e) {
            } finally {
                // The stream is closed only when the loop ended without stop(), so a paused
                // manager can read it again.
                if (doRun) {
                    Log.d(LOG_TAG, "closing input stream");
                    try {
                        inputStream.close();
                    } catch (IOException e) { /*just try*/ }
                    Log.d(LOG_TAG, "closed input stream");
                }
            }
        }

        public void stop() {
            doRun = false;
        }
    }
}
