/*
 * Serves one fixed controller path from the JDK's HttpServer on a loopback port and drives
 * XTCIImpl against it directly. The handler records the request method and body in lastRequest and
 * replies with whatever the test put into answer. So each test sets answer before its call and
 * inspects lastRequest afterwards. The fields shared with the handler thread are volatile, so its
 * writes are visible to the test thread.
 */
package de.brilaro.cewe.xtci.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;

import de.brilaro.cewe.xtci.XTCIClientData;
import de.brilaro.cewe.xtci.XTCIException;
import de.brilaro.cewe.xtci.XTCIServerData;
import de.brilaro.cewe.xtci.model.SessionResponse;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * XTCIImpl against a local HTTP double of the order server: the request is the marshalled model
 * POSTed to the controller URL, the answer is unmarshalled, and an error code in the head becomes
 * an XTCIException.
 */
public class XTCIImplTest {
    private HttpServer server;
    private volatile String lastRequest;
    private volatile String answer;
    private XTCIServerData serverData;

    @Before
    public void start() throws Exception {
        // Port 0 picks a free port, and the base URL is built from the bound port. The DTD URL
        // sits beside the controller URL, so the request's DOCTYPE can be checked against it.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/xtci2.3/controller", exchange -> {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = exchange.getRequestBody()) {
                // The body is read in full before replying, so the whole marshalled request is
                // captured and the client's POST completes.
                in.transferTo(body);
            }
            lastRequest = exchange.getRequestMethod() + " " + body.toString("UTF-8");
            byte[] out = answer.getBytes(StandardCharsets.UTF_8);
            // Status 200 is sent with the exact length, even for error answers, so errors can only
            // come from the errorcode in the head.
            exchange.sendResponseHeaders(200, out.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(out);
            }
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/xtci2.3/";
        serverData = XTCIServerData.create(new URL(base + "controller"), new URL(base + "dtd"));
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private static XTCIClientData client() {
        return XTCIClientData.create(4711, 55, "test-client", "1.0", Locale.GERMANY);
    }

    @Test
    public void createSessionMarshalsRequestAndReadsResponse() throws Exception {
        answer = "<session_response server_timestamp=\"2026-12-14T10:00:00+0000\"><head><errorcode>0</errorcode></head>"
                + "<content><ocsid>S-42</ocsid><valid_until>2026-12-14T11:00:00+0000</valid_until></content></session_response>";

        // Besides the server and client data, the arguments are null, the push token, false, null
        // and an empty list. Of these, only the push token is checked in the request.
        SessionResponse response = new XTCIImpl().createSession(serverData, client(), null, "push-1", false, null,
                Collections.<String>emptyList());

        assertEquals("S-42", response.getContent().getOcsid().getValue());
        // valid_until lies one hour (3600000 ms) after server_timestamp, which holds only if both
        // values are parsed with their zone offsets.
        assertEquals(3600000L, response.getContent().getValidUntil().getValue().getTime() - response.getServerTimestamp().getTime());
        assertTrue(lastRequest, lastRequest.startsWith("POST "));
        assertTrue(lastRequest, lastRequest.contains("<!DOCTYPE session_request SYSTEM \"" + serverData.getDtdUrl() + "\""));
        // Whitespace is stripped before matching, so the check holds however the marshaller
        // indents the elements.
        assertTrue(lastRequest, lastRequest.replaceAll("\\s", "").contains("<keyaccount_id>4711</keyaccount_id><client_id>55</client_id>"));
        assertTrue(lastRequest, lastRequest.contains("<push_token>push-1</push_token>"));
    }

    @Test
    public void errorCodeInHeadBecomesXTCIException() throws Exception {
        // The head's errorcode 68 must map to XTCI_68_USERALREADYEXISTS, and the errortext must
        // start the exception message.
        answer = "<userupdate_response><head><errorcode>68</errorcode><errortext>user exists</errortext></head></userupdate_response>";
        try {
            new XTCIImpl().getUser(serverData, "S-42");
            fail("expected an XTCIException");
        } catch (XTCIException e) {
            assertEquals(XTCIException.XTCI_68_USERALREADYEXISTS, e.getErrorcode());
            assertTrue(e.getMessage(), e.getMessage().startsWith("user exists"));
            // Checked inside catch, this shows the session id went out before the error answer was
            // turned into an exception.
            assertTrue(lastRequest, lastRequest.replaceAll("\\s", "").contains("<session_id>S-42</session_id>"));
        }
    }
}
