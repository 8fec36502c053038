/*
 * Bridges one mux channel, identified by a source and destination port, to a TCP socket on
 * localhost at the destination port. open() makes the connection, and start() then runs run() on
 * its own thread. That thread reads the socket, wraps each chunk in a DATA header and passes it to
 * the shared sender. Bytes coming in from the mux go to the socket through write(). close() clears
 * the run flag and shuts the socket down, and stop() interrupts the thread. open() must succeed
 * before start(), because run() does nothing while the socket is null.
 */
package de.brilaro.cewe.applib.print.ui.task.dfm_order.cabletransfer.aoa;

import android.util.Log;

import de.brilaro.cewe.applib.print.ui.task.dfm_order.cabletransfer.util.Util;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.Arrays;

public class UsbMuxConnection implements Runnable {

    private static final String LOG_TAG = "UsbMuxConnection";

    /**
     * Caps how long open() blocks when nothing listens on the local port.
     */
    private static final int SOCKET_CONNECT_TIMEOUT_MS = 500; // wait max for .5 seconds

    private Thread runner = null;
    /**
     * Loop flag for run(); it is set when run() starts and cleared by close() or by a read error.
     */
    private boolean doRun = false;

    private UsbMuxMessageSender muxSender;
    private int srcPort;
    private int dstPort;

    private SocketAddress socketAddress;
    private Socket socket;

    /**
     * Does not connect; the socket stays null until open() is called.
     */
    UsbMuxConnection(UsbMuxMessageSender muxSender, int srcPort, int dstPort) {
        this.muxSender = muxSender;
        this.srcPort = srcPort;
        this.dstPort = dstPort;

        this.socketAddress = null;
        this.socket = null;
    }


    /**
     * Has no effect while a runner exists; after stop() clears it, a new thread can be created.
     */
    public void start() {
        if (runner == null) {
            runner = new Thread(this);
            runner.start();
        }
    }

    public void stop() {
        if (runner != null) {
            runner.interrupt();
            runner = null;
        }
    }

    @Override
    public void run() {
        doRun = true;

        // If open() never succeeded, the thread ends here at once.
        if (socket != null && socket.isConnected()) {
            // Each read becomes one DATA package, so a package never carries more than this many
            // payload bytes.
            final int readBufferSize = 8180;
            byte[] readBuffer = new byte[readBufferSize];

            int rcvd = 0;

            while (doRun) {
                try {
                    rcvd = socket.getInputStream().read(readBuffer);

                    // The doRun check separates a peer hang-up from close(): close() clears doRun
                    // first, so the end of stream caused by shutdownInput() exits the loop instead
                    // of reconnecting.
                    if (doRun && rcvd < 0) {
                        Log.w(LOG_TAG, "run() Socket End-of-Stream is reached but we should be running. Trying to recreate..");
                        // The socket is nulled before open() because open() returns early while a
                        // socket exists.
                        socket.close();
                        socket = null;
                        if (open()) {
                            Log.d(LOG_TAG, "run() Recreation succeeded!");
                            // Since reconnecting was succesful, we'd have to start over again.
                            continue;
                        }

                        Log.w(LOG_TAG, "run() Couldn't recreate socket, exiting");
                        break;
                    } else {
                        if (rcvd > 0) {
                            DfmAndroidMuxHeader header = new DfmAndroidMuxHeader();
                            // Length counts the header plus the payload; for example, 100 bytes
                            // read gives SIZE + 100.
                            header.length = DfmAndroidMuxHeader.SIZE + rcvd;
                            header.type = 4; // DATA
                            header.version = 1;
                            header.reserved = 0;
                            header.srcPort = srcPort;
                            header.dstPort = dstPort;

                            byte[] headerBytes = header.toBytes(true);
                            // Only the first rcvd bytes are copied, so leftover bytes from
                            // earlier, longer reads are never sent.
                            muxSender.send(Util.concat(headerBytes, Arrays.copyOfRange(readBuffer, 0, rcvd)));
                        }
                    }
                } catch (IOException e) {
                    // A read error ends the loop without trying to reconnect.
                    Log.e(LOG_TAG, "run() Error while reading socket: " + e.getLocalizedMessage());
                    doRun = false;
                }
            }
        }
    }


    /**
     * Returns true without checking an existing socket. On failure it resets the socket to null so
     * that a later call retries.
     */
    public boolean open() {
        if (socket != null) return true;

        if (socketAddress == null) {
            // The address is built once and reused for every reconnect.
            socketAddress = new InetSocketAddress("localhost", dstPort);
        }

        Log.d(LOG_TAG, "open() Creating new socket for destination port " + dstPort);
        socket = new Socket();

        try {
            socket.setKeepAlive(true);
            socket.connect(socketAddress, SOCKET_CONNECT_TIMEOUT_MS);
        } catch (IOException e) {
            Log.e(LOG_TAG, "open() Failed to connect to " + dstPort + ": " + e.getLocalizedMessage());
            socket = null;
            return false;
        }

        return true;
    }

    public void close() {
        Log.d(LOG_TAG, "close() Closing UsbMuxConnection (running: " + doRun + ")");

        doRun = false;
        if (socket != null) {
            try {
                socket.shutdownInput();
                socket.shutdownOutput();
            } catch (IOException e) {
                // ignored, get rid of the connection (maybe the other side closed already)
            }
            socket = null;
        }
    }

    /**
     * True only while a socket is held whose connect succeeded.
     */
    public boolean isConnected() {
        return socket != null && socket.isConnected();
    }

    /**
     * Needs a socket from open(). Write errors are logged and not reported to the caller.
     */
    public void write(byte[] data) {
        try {
            socket.getOutputStream().write(data);
            Log.d(LOG_TAG, "write() " + data.length + " bytes sent to " + dstPort);
        } catch (IOException e) {
            Log.e(LOG_TAG, "write() Failed to write to socket (" + dstPort + "): " + e.getLocalizedMessage());
        }
    }

    /**
     * Sums the part lengths and then copies the parts in order; for example, parts of 3 and 5
     * bytes give 8 bytes.
     */
    private static byte[] concat(byte[]... data) {
        int sumByteCount = 0;
        for (byte[] part : data) {
            sumByteCount += part.length;
        }

        byte[] result = new byte[sumByteCount];

        int offset = 0;
        for (byte[] part : data) {
            System.arraycopy(part, 0, result, offset, part.length);
            offset += part.length;
        }

        return result;
    }

}
