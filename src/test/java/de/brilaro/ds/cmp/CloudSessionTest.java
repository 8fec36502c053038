/*
 * Signs a DataSourceCeweMyPhotos in against PhotoCloudStandIn, an in-process photo cloud started
 * on a free port and reached through API.apiURLOverride. The tests check session renewal and the
 * refusal of an incomplete token. stop clears the override and stops any running cloud after each
 * test, so a later test never reaches a stopped server. signedIn repeats the two-step sign-in:
 * root authentication with credentials and client data, then handing the resulting token back
 * through updateAuthentication. The tests run under Robolectric with a plain Application.
 */
package de.brilaro.ds.cmp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.brilaro.cewe.cmp2.API;
import de.brilaro.cewe.cmp2.CWVersion;
import de.brilaro.cewe.cmp2.photoAlbums.CMPAlbum;
import de.brilaro.cewe.xtci.standin.PhotoCloudStandIn;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import std.Result;
import std.datasource.DSErr;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.ds.DSAuthenticationToken;

/**
 * The photo cloud's session as the data source keeps it, against the photo-cloud stand-in: a session
 * that is over is renewed with the refresh token of the sign-in before the next request (the data
 * source sent the expired session, and the photo read threw a ClassCastException on the cloud's refusal).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CloudSessionTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private PhotoCloudStandIn cloud;

    @After
    public void stop() {
        if (cloud != null) {
            cloud.stop();
        }
        API.apiURLOverride = null;
    }

    /** A photo of the signed-in user is read after the session has run out (the cloud's sessions last about a second here). */
    @Test
    public void anExpiredSessionIsRenewed() throws Exception {
        // a photo of the user's first event, from a cloud with the usual sessions
        cloud = PhotoCloudStandIn.start(0, new File("stubs/cmp-server/data"), tmp.newFolder("work"));
        // Points the API at this cloud before any data source is created.
        API.apiURLOverride = cloud.getUrl().toString();
        DataSourceCeweMyPhotos ds = signedIn();
        // The first event and its first photo id are taken from the default data. The second cloud
        // is built from a copy of the same files, so it holds a photo with that id.
        CMPAlbum event = ds.getApi().photoEvents.get().get().get(0);
        String photo = ds.getApi().photoEvents.allPhotos(event.getId()).get().get().get(0).getId();
        // The first cloud stops before the second one starts; only the photo id is carried over.
        cloud.stop();

        // the same photos in a cloud whose sessions are over after 1.2 s
        File data = tmp.newFolder("data");
        // Copies the data tree file by file. walk visits each directory before its contents, so
        // the target folder already exists when a file is copied into it.
        Path from = new File("stubs/cmp-server/data").toPath();
        try (Stream<Path> files = Files.walk(from)) {
            for (Path p : (Iterable<Path>) files::iterator) {
                Path to = data.toPath().resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) {
                    Files.createDirectories(to);
                } else {
                    Files.copy(p, to, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        File props = new File(data, "server.properties");
        // Only the session length line changes: 0.02 minutes is 1.2 s.
        Files.writeString(props.toPath(), Files.readString(props.toPath()).replace("session_minutes=60", "session_minutes=0.02"));
        cloud = PhotoCloudStandIn.start(0, data, tmp.newFolder("work2"));
        API.apiURLOverride = cloud.getUrl().toString();
        ds = signedIn();
        // Sleeping 1.5 s outlasts the 1.2 s session. The read below therefore starts with an
        // expired session and can only succeed if the data source renews it with the refresh
        // token.
        Thread.sleep(1500);
        DataSourceCeweMyPhotosTransaction tx = new DataSourceCeweMyPhotosTransaction(ds);
        // Reads the photo by its child id at a 100×100 size and returns its byte count. An ok
        // result with more than zero bytes means the image came through.
        Result<Integer, DSErr> read = tx.read(Id.createChild(DataSourceCeweMyPhotos.PHOTO_ID, photo), tx.mapSize(100, 100).get(),
                in -> Result.ok(in.readAllBytes().length));
        assertTrue("not read: " + read, read.isOk());
        assertTrue(read.get() > 0);
    }

    /** The token of a session handed over as JSON has no refresh token: with no session left it is refused (it threw a NullPointerException). */
    @Test
    public void aTokenWithoutRefreshTokenIsRefused() {
        // The token carries only client data, with a null session token and no refresh token.
        // updateAuthentication therefore has no session to renew and must answer
        // AuthenticationDenied.
        DSAuthenticationToken.AuthDataToken token = new DSAuthenticationToken.AuthDataTokenBuilder()
                .put(DataSourceCeweMyPhotos.AUTH_TOKEN, null)
                .put(DataSourceCeweMyPhotos.AUTH_API_KEY, "standin-myphotos-key")
                .put(DataSourceCeweMyPhotos.AUTH_LOCALIZED_CLIENT_NAME, "Android MPS")
                .put(DataSourceCeweMyPhotos.AUTH_DEVICE_NAME, "test device")
                .put(DataSourceCeweMyPhotos.AUTH_VERSION, CWVersion.createTest().toString())
                .put(DataSourceCeweMyPhotos.AUTH_TRADING_PARTNER_ID, "4711").create();
        Result<?, DSErr> refused = new DataSourceCeweMyPhotos().updateAuthentication(token, true);
        assertEquals(DSErr.DSErrType.AuthenticationDenied, refused.getErr().getType());
    }

    /** The data source signed in as the app signs in (SourceCWCloud.loginAndHandleError). */
    private static DataSourceCeweMyPhotos signedIn() {
        // The client data go into the extra map, with the same API key, client name, device name,
        // version and trading partner id that the refused-token test uses.
        DataSourceCeweMyPhotos ds = new DataSourceCeweMyPhotos();
        Map<String, String> extra = new HashMap<>();
        extra.put(DataSourceCeweMyPhotos.AUTH_API_KEY, "standin-myphotos-key");
        extra.put(DataSourceCeweMyPhotos.AUTH_LOCALIZED_CLIENT_NAME, "Android MPS");
        extra.put(DataSourceCeweMyPhotos.AUTH_DEVICE_NAME, "test device");
        extra.put(DataSourceCeweMyPhotos.AUTH_VERSION, CWVersion.createTest().toString());
        extra.put(DataSourceCeweMyPhotos.AUTH_TRADING_PARTNER_ID, "4711");
        // Root authentication uses credentials the cloud's data holds. The assertion message
        // prints the result, so a failed sign-in shows its error.
        Result<DSAuthenticationToken.AuthDataToken, DSErr> signIn = ds.updateRootAuthentication("anna@mail.example", "summer2026", extra);
        assertTrue("not signed in: " + signIn, signIn.isOk());
        // the sign-in's token (user and refresh token) handed to the data source, as SourceCWCloud does with the kept one
        assertTrue(ds.updateAuthentication(signIn.get(), true).isOk());
        return ds;
    }
}
