/*
 * Serves a folder's children in two pages from a JDK HttpServer on a free loopback port. It checks
 * that the NodeList from Folder.getChildren reports the server's count and returns nodes by index
 * across both pages. The Session's Endpoint points both the metadata and content URLs at that
 * server.
 */
package de.brilaro.acd;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import de.brilaro.core.json.JSONObject;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * A folder's children listed page by page from a drive server on a loopback port (the HTTP client
 * reads the Android build).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class NodeListTest {
    /**
     * Builds a node's JSON with its name equal to its id, version 1 and fixed dates.
     */
    private static String node(String id, String kind) {
        return "{\"id\":\"" + id + "\",\"kind\":\"" + kind + "\",\"name\":\"" + id + "\",\"version\":1,"
                + "\"createdDate\":\"2015-03-09T14:05:07.123Z\",\"modifiedDate\":\"2015-03-09T14:05:07.123Z\"}";
    }

    /** A page with a node of another kind among its files: each index still gives the node listed at it. */
    @Test
    public void aNodeOfAnotherKindKeepsTheIndexesOfTheNodesAfterIt() throws Exception {
        // Port 0 lets the system pick a free port, and backlog 0 leaves the queue length to the
        // default.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/nodes/f/children", exchange -> {
            // getQuery is null on a request with no query; String.valueOf turns that into "null"
            // so contains still works, and only a request carrying startToken=next gets the second
            // page.
            boolean second = String.valueOf(exchange.getRequestURI().getQuery()).contains("startToken=next");
            // The count of 5 includes the ASSET node: the first page holds a, x and b, the second
            // c and d, so indexes 0 to 4 are a, x, b, c, d.
            String page = second
                    ? "{\"count\":5,\"data\":[" + node("c", "FILE") + "," + node("d", "FILE") + "]}"
                    : "{\"count\":5,\"nextToken\":\"next\",\"data\":[" + node("a", "FILE") + "," + node("x", "ASSET") + "," + node("b", "FILE") + "]}";
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
            Session session = new Session(Service.create(null), new ACDToken("bearer", 3600, "token", "refresh"),
                    new Endpoint(new JSONObject("{\"metadataUrl\":\"" + url + "\",\"contentUrl\":\"" + url + "\"}")));
            Folder folder = new Folder(session, new JSONObject(node("f", "FOLDER")));
            NodeList children = folder.getChildren().get();

            // Index 2 must still be b, not shifted by the ASSET x, and indexes 3 and 4 must come
            // from the second page.
            assertEquals(5, children.getSize());
            assertEquals("b", children.get(2).get().getId());
            assertEquals("c", children.get(3).get().getId());
            assertEquals("d", children.get(4).get().getId());
        } finally {
            // stop(0) shuts the server down without waiting for open exchanges.
            server.stop(0);
        }
    }
}
