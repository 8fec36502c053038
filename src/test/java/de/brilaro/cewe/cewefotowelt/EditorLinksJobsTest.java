/*
 * Drives the app through deep links of its own URI scheme and checks which editor screen each one
 * opens. The first link launches the app, and every later link goes as a new intent to the
 * activity already running. In between, the poster project is exported on a background thread,
 * served by a JDK HttpServer on the loopback interface, and fetched through a link that carries
 * its URL. The downloaded import is told apart from the original by its project id. A screenshot
 * of each step is written under target/.
 */
package de.brilaro.cewe.cewefotowelt;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import com.sun.net.httpserver.HttpServer;

import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.postcard.ui.task.editor.UIS_EditorPostcard;
import de.brilaro.cewe.cewefotowelt.ui.task.editor.UIS_EditorPoster;
import de.brilaro.cewe.cewefotowelt.ui.task.editor.UIS_EditorWallDeco;
import de.brilaro.cewe.cewefotowelt.ui.task.project_download.UIS_WaitForDownload;
import de.brilaro.cewe.project.CWWorkspace;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import std.concurrent.Progress;

/**
 * The editor links, in a JVM of their own (the editors they open keep working in the
 * background).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorLinksJobsTest {
    @Rule
    public AppHarness app = new AppHarness();

    /**
     * A link to an article's editor creates the project and opens its editor (the wall deco's link
     * starts the app in the wall-deco editor, the poster's then opens the poster editor); a link to a
     * project file on a server (here one on this machine) downloads it, imports it and opens its editor;
     * from that editor the wall deco's link opens the wall-deco editor, and a postcard's link whose content
     * has no pages an empty postcard.
     */
    @Test
    public void editorLinksOpenTheEditor() throws Exception {
        app.start(true);
        String scheme = RuntimeEnvironment.getApplication().getString(R.string.app_uri_scheme);
        // A style and an empty pages list, URI-encoded so the braces and quotes survive as a query
        // parameter. All three article links reuse it.
        String content = Uri.encode("{\"style\":\"900001\",\"pages\":[]}");
        // Only this first link uses launch; it starts the app straight into the editor for article
        // 8201.
        app.launch(new Intent(Intent.ACTION_VIEW, Uri.parse(scheme + "://editor/8201?content=" + content)));
        assertTrue("no wall-deco editor; showing " + app.uis(), app.runUntil(() -> app.shows(UIS_EditorWallDeco.class), AppHarness.START_SECONDS));
        // A condition that never holds makes runUntil let the app run for the whole wait, here 3,
        // so the editor settles before the screenshot.
        app.runUntil(() -> false, 3);
        app.screen("target/link-editor-walldeco.png");
        // Delivered as a new intent, this link reaches the activity that is already showing the
        // wall-deco editor, instead of starting a fresh one.
        app.controller().newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(scheme + "://editor/8001?content=" + content)));
        assertTrue("no editor; showing " + app.uis(), app.runUntil(() -> app.shows(UIS_EditorPoster.class), 120));
        app.runUntil(() -> false, 3);
        app.screen("target/link-editor-article.png");
        CWWorkspace ws = AbsApplicationCewe.getWorkspace(app.activity());
        // The first poster's id is kept so the editor of the downloaded import can later be
        // recognised by a different id.
        String first = ((UIS_EditorPoster) app.uis()).getProject().getId();

        // the project as a file on a web server
        File cwx = new File(app.folder("web"), "poster.cwx");
        // The export runs in a FutureTask on its own thread. Meanwhile runUntil keeps the app's
        // loop turning on this thread, which a blocking get would stall. Progress updates are
        // ignored, and the task's value is whether the export result is OK.
        java.util.concurrent.FutureTask<Boolean> export = new java.util.concurrent.FutureTask<>(() -> ws.exportProject(first, cwx, new Progress.AbsProgress<Float>() {
            @Override
            protected void onProgressPublished(Float p) {
            }
        }, null).isOk());
        new Thread(export).start();
        // The && evaluates export.get() only once isDone holds, so it never blocks. A timeout
        // fails the assertion without calling get at all.
        assertTrue("not exported", app.runUntil(export::isDone, 60) && export.get());
        // Port 0 lets the system choose a free port on the loopback address, and a backlog of 0
        // leaves the queue length to the system default.
        HttpServer web = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        web.createContext("/projects/poster.cwx", x -> {
            // The file is read again on every request, so the server always sends what the export
            // wrote.
            byte[] body = Files.readAllBytes(cwx.toPath());
            // The exact body length is sent as Content-Length, and closing the response stream
            // afterwards completes the exchange.
            x.sendResponseHeaders(200, body.length);
            try (OutputStream out = x.getResponseBody()) {
                out.write(body);
            }
        });
        web.start();
        try {
            // The real port is only known after binding, so it is read back from the server's
            // address.
            String url = "http://127.0.0.1:" + web.getAddress().getPort() + "/projects/poster.cwx";
            app.controller().newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(scheme + "://editor?project_android=" + Uri.encode(url))));
            assertTrue("no download; showing " + app.uis(), app.runUntil(() -> app.shows(UIS_WaitForDownload.class), 30));
            // Both parts of the condition are needed: a poster editor is already showing, so only
            // a different project id proves the download was imported and opened.
            assertTrue("no editor of the download; showing " + app.uis(), app.runUntil(() -> app.shows(UIS_EditorPoster.class)
                    && !first.equals(((UIS_EditorPoster) app.uis()).getProject().getId()), 120));
        } finally {
            // In finally, the server is stopped even when an assertion above fails.
            web.stop(0);
        }
        app.runUntil(() -> false, 3);
        app.screen("target/link-editor-download.png");
        // The downloaded project has to be known to the same workspace as the exported original.
        assertTrue(ws.has(((UIS_EditorPoster) app.uis()).getProject().getId()).get());

        // the wall deco by its article id, from the poster's editor
        app.controller().newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(scheme + "://editor/8201?content=" + content)));
        assertTrue("no wall-deco editor; showing " + app.uis(), app.runUntil(() -> app.shows(UIS_EditorWallDeco.class), 120));
        app.runUntil(() -> false, 3);
        app.screen("target/link-editor-walldeco-new-intent.png");

        // a postcard by its article id, with content of no pages: an empty postcard
        app.controller().newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(scheme + "://editor/8601?content=" + content)));
        assertTrue("no postcard editor; showing " + app.uis(), app.runUntil(() -> app.shows(UIS_EditorPostcard.class), 120));
    }
}
