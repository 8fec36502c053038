/*
 * Serves stored orders over HTTP from an embedded Jetty server. start tries the given ports in
 * order and keeps the first that starts. A single OrderServlet handles every path: it answers
 * /system.xml with a small XML description, and it treats any other path as access code, then file
 * name, served from the order's local files. The servlet reports progress through
 * TransferJettyCallback: transferStarted on the first request, onOrderReceived after order.txt,
 * imageTransferred for each other file, and transferEnded once enough images are out and the order
 * is removed.
 */
package de.brilaro.cewe.applib.print.ui.task.dfm_order.cabletransfer.webserver;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import de.brilaro.cewe.applib.print.ui.task.dfm_order.DfmOrderManager;
import de.brilaro.cewe.applib.print.ui.task.dfm_order.model.DfmOrder;
import de.brilaro.core.io.UtilIO;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

public class Jetty {

    private static final String LOG_TAG = "Webserver";
    private Server jettyServer = null;
    private final Context androidContext;
    private final int[] ports;
    /**
     * Holds -1 until a start succeeds, then the port that started.
     */
    private int port;
    private final TransferJettyCallback callback;

    public Jetty(Context androidContext, int[] ports, TransferJettyCallback transferJettyCallback) {
        this.androidContext = androidContext;
        this.ports = ports;
        this.port = -1;
        this.callback = transferJettyCallback;
    }

    public int getPort() {
        return port;
    }

    /**
     * Returns true without change when already running. Each attempt builds a new Server and
     * OrderServlet, so servlet counters begin at zero on every start. A failed attempt clears
     * jettyServer and the loop moves to the next port; if every port fails it returns false and
     * port keeps its previous value.
     */
    public synchronized boolean start() {
        if (jettyServer == null) {
            for (int candidatePort : ports) {
                jettyServer = new Server(candidatePort);

                ServletContextHandler servletContextHandler = new ServletContextHandler();
                servletContextHandler.setContextPath("/");

                OrderServlet orderServlet = new OrderServlet(androidContext, callback);
                ServletHolder servletHolder = new ServletHolder(orderServlet);
                servletContextHandler.addServlet(servletHolder, "/*");
                jettyServer.setHandler(servletContextHandler);

                try {
                    jettyServer.start();
                    port = candidatePort;
                    Log.d(LOG_TAG, "Jetty started at Port " + port);
                    break;
                } catch (Exception e) {
                    Log.e(LOG_TAG, "Failed to start Jetty on port " + candidatePort + ": " + e.getLocalizedMessage());
                    jettyServer = null;
                }
            }
        }
        return jettyServer != null;
    }

    /**
     * Not running counts as success. If stopping throws, jettyServer is kept, so stop can be
     * retried and start will not create a second server.
     */
    public synchronized boolean stop() {
        if (jettyServer != null) {
            try {
                jettyServer.stop();
                Log.d(LOG_TAG, "Jetty stopped");
                jettyServer = null;
            } catch (Exception e) {
                Log.e(LOG_TAG, "Failed to stop Jetty: " + e.getLocalizedMessage());
                return false;
            }
        }
        return true;
    }

    public static class OrderServlet extends HttpServlet {

        private final Context androidContext;
        private final TransferJettyCallback callback;
        /**
         * Counts files other than order.txt served by this servlet across all requests and orders,
         * and nothing here resets it.
         */
        private int imagesServed;
        private boolean started;

        OrderServlet(Context androidContext, TransferJettyCallback transferJettyCallback) {
            this.androidContext = androidContext;
            this.callback = transferJettyCallback;
            this.imagesServed = 0;
            this.started = false;
        }

        @Override
        protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
            Log.d(LOG_TAG, "GET " + request.getRequestURI());

            // Fires transferStarted once per servlet instance, on the first GET of any path.
            if (!started) {
                started = true;
                Log.d(LOG_TAG, "Transfer started.");
                callback.transferStarted();
            }

            // Compares case-insensitively. Any other URI, including "/", goes to serveOrderFile
            // without its leading slash.
            if (request.getRequestURI().equalsIgnoreCase("/system.xml")) {
                serveSystemXml(response);
            } else {
                serveOrderFile(response, request.getRequestURI().substring(1));
            }
        }

        private void serveSystemXml(HttpServletResponse response) throws IOException {
            String systemXml = "<digifoto>\n" +
                    "    <system type=\"transfer\" version=\"" + getAppVersion() + "\" date=\"" + getCurrentDate() + "\" />\n" +
                    "</digifoto>\n";
            response.setContentType("application/xml");
            response.setStatus(200);
            PrintWriter pw = response.getWriter();
            pw.print(systemXml);
        }

        private void serveOrderFile(HttpServletResponse response, String name) {
            if (name.equals("favicon.ico")) {
                response.setStatus(404);
                return;
            }

            // A name without a slash, such as "abc", can't carry an access code, so it gets 404.
            if (!name.contains("/")) {
                response.setStatus(404);
                return;
            }

            // The first segment is the access code and the last is the file name. For example,
            // "ABC123/img/1.jpg" gives code "ABC123" and file "1.jpg", and middle segments are
            // ignored.
            String[] tokens = name.split("/");
            String orderAccessCode = tokens[0];
            String filename = tokens[tokens.length - 1];

            try {
                DfmOrder order = DfmOrderManager.getByAccessCode(androidContext, orderAccessCode);
                File file = DfmOrderManager.getLocalFile(androidContext, order, filename);
                try (FileInputStream fIs = new FileInputStream(file)) {
                    long numBytes = UtilIO.transfer(fIs, response.getOutputStream());
                    response.setContentLengthLong(numBytes);
                }

                // Takes the type from the end of the whole path; anything not ending in txt, png
                // or jpg is sent as application/binary.
                String contentType = "application/binary";
                if (name.endsWith("txt")) {
                    contentType = "text/plain";
                } else if (name.endsWith("png")) {
                    contentType = "image/png";
                } else if (name.endsWith("jpg")) {
                    contentType = "image/jpg";
                }
                response.setContentType(contentType);
                response.setHeader("Content-Disposition", "filename=\"" + filename + "\"");
                response.setStatus(200);

                // Commits the response before the callbacks and any order removal run.
                response.flushBuffer();

                if (filename.equals("order.txt")) {
                    Log.d(LOG_TAG, "Received order: " + order.toString());
                    callback.onOrderReceived(order);
                } else {
                    imagesServed++;
                    Log.d(LOG_TAG, "Transferred image: " + imagesServed + " (" + filename + ")");
                    callback.imageTransferred(imagesServed);
                    // When the counter reaches the order's image count, the order is removed and
                    // transferEnded fires. Later image requests keep incrementing the counter and
                    // fire again.
                    if (imagesServed >= order.getNumImageFiles()) {
                        Log.d(LOG_TAG, "Now Removing order: " + order.toString());
                        DfmOrderManager.removeOrder(androidContext, order);
                        Log.d(LOG_TAG, "Transfer ended.");
                        callback.transferEnded();
                    }
                }
            } catch (IOException e) {
                // Any IOException from the lookup or the copy is answered with 404.
                e.printStackTrace();
                Log.w(LOG_TAG, "Didn't find requested file " + name + ": " + e.getLocalizedMessage());
                response.setStatus(404);
                return;
            }
        }

        private String getAppVersion() {
            try {
                PackageInfo pInfo = androidContext.getPackageManager().getPackageInfo(androidContext.getPackageName(), 0);
                return pInfo.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                Log.e(LOG_TAG, e.getLocalizedMessage());
            }
            // Falls back to "0" when the package info is not found.
            return "0";
        }

        /**
         * Uses the same pattern as Util.currentIsoDateString, with the default locale passed
         * explicitly.
         */
        private String getCurrentDate() {
            TimeZone tzInfo =TimeZone.getDefault();
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
            dateFormat.setTimeZone(tzInfo);
            return dateFormat.format(new Date());
        }

    }

}
