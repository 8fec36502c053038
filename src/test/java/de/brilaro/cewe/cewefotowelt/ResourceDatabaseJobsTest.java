/*
 * Plants a fake resource database and a hash file in the app's files directory before the app
 * starts, launches to the start screen, and then checks that the start-up check replaced both with
 * the bundled ones. The AppHarness rule owns the app's lifecycle, and the files have to be written
 * before app.start so that the check finds them there. The last assertion reads the catalogue
 * through the resources module to show that the app works on the redeployed database.
 */
package de.brilaro.cewe.cewefotowelt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.resources.Version;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The resource database's check at start, in a JVM of its own. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ResourceDatabaseJobsTest {
    @Rule
    public AppHarness app = new AppHarness();

    /**
     * The database an older version of the app deployed (its hash is not the bundled one's) is
     * replaced at start by the bundled database, and the app works on it.
     */
    @Test
    public void anOlderResourceDatabaseIsRedeployedAtStart() throws Exception {
        File res = new File(RuntimeEnvironment.getApplication().getFilesDir(), "res");
        res.mkdirs();
        // The file name comes from Version, so the planted file sits at the exact path the
        // start-up check uses for the database.
        File db = new File(res, Version.getDatabaseFilename());
        Files.write(db.toPath(), "the database of an older version".getBytes(StandardCharsets.UTF_8));
        File hash = new File(res, "hash");
        // The test expects this content to have been overwritten with the bundled database's MD5
        // once the app has started.
        Files.write(hash.toPath(), "00000000000000000000000000000000".getBytes(StandardCharsets.UTF_8));
        app.start(true);
        app.launchToTheStartScreen();
        app.screen("target/resources-redeployed.png");
        // trim() lets the comparison ignore any whitespace around the hash in the file.
        assertEquals("not redeployed", Version.getDatabaseMD5(), new String(Files.readAllBytes(hash.toPath()), StandardCharsets.UTF_8).trim());
        // The planted text is only a few dozen bytes long, so a length above 1000 shows that the
        // file was replaced by the bundled database.
        assertTrue("old database kept", db.length() > 1000);
        // the catalogue is read from it: the order server's partner is the articles' key account
        assertEquals(AppHarness.PARTNER, ((AbsApplicationCewe) RuntimeEnvironment.getApplication()).getCEWEModuleManager()
                .getModule(de.brilaro.cewe.applib.core.modules.CWMResources.class).getFactory().getArticleProvider().getKeyaccount());
    }
}
