/*
 * Deploys the bundled resource database into a temporary folder and checks both a successful and a
 * failing deployment. The factory reaches its frontend through the standard message bus, so each
 * test registers the frontend under CWResourcesFactory.MBUS_ALIAS before constructing the factory.
 * The frontend allows any deployment and answers every retryable error with FAIL. Construction
 * performs the deployment itself, so a wrong checksum surfaces as a RuntimeException from the
 * constructor.
 */
package de.brilaro.cewe.resources;

import de.brilaro.cewe.resources.module.CWMResources;
import de.brilaro.cewe.xtci.enums.DeliveryType;
import de.brilaro.core.i18n.CurrencyCode;
import de.brilaro.core.i18n.Money;
import de.brilaro.core.mbus.MessageBusFactory;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Deploys the bundled resource database (class-path zip named in Version) the way the app does and
 * reads articles, prices and the locale tag of the wiz repository from it.
 */
public class CWResourcesFactoryTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Allows every deployment regardless of size and ignores progress and completion. Returning
     * FAIL on retryable errors makes the deployment give up instead of retrying, which the
     * checksum test needs in order to end within its timeout.
     */
    private final CWResourceFactoryFrontend frontend = new CWResourceFactoryFrontend() {
        @Override
        public boolean canDeploy(long originalFileSize) {
            return true;
        }

        @Override
        public void onProgress(Progress progress) {
        }

        @Override
        public void onDeploymentComplete(long durationMillis) {
        }

        @Override
        public OnError onRetryableError(Throwable t) {
            return OnError.FAIL;
        }
    };

    @Test
    public void deploysBundledZipAndReadsArticlePrices() throws Exception {
        // Must happen before the factory is constructed, because construction already deploys and
        // reports to the frontend.
        MessageBusFactory.getStandardBus().registerServiceWeakly(CWResourcesFactory.MBUS_ALIAS, CWResourceFactoryFrontend.class, frontend);
        File dir = tmp.newFolder("res");
        CWResourcesFactory factory = new CWResourcesFactory(dir, new CWMResources.ResourceDatabase(Version.getZipFilename(),
                Version.getDatabaseFilename(), Version.getDatabaseMD5(), Version.getDatabaseSize(), Version.getDatabaseCompressedSize()), null);
        try {
            // the MD5 over the extracted entries matched, so the marker holds the expected hash
            assertEquals(Version.getDatabaseMD5(), new String(Files.readAllBytes(new File(dir, "hash").toPath()), StandardCharsets.UTF_8).trim());
            assertTrue(new File(dir, Version.getDatabaseFilename()).isFile());

            ArticleProvider articles = factory.getArticleProvider();
            assertTrue(articles.getArticles(ArticleCategory.Photobook).contains(6001));
            assertEquals(ArticleCover.Hard, articles.getCover(6001));
            assertEquals(ArticlePaper.BookPhotopaperGlossy, articles.getPaper(6001));
            assertEquals("Photobook A4", articles.getName(6001));

            // Money values count cents, as the print line below shows with 100 × 9 = 900. So 2995
            // is the base price in EUR cents.
            Money base = articles.getArticleBasePrice(6001);
            assertEquals(CurrencyCode.getByCode("EUR"), base.getCurrency());
            assertEquals(2995, base.getValue());
            // 100 prints take the discount tier of 9 cents each
            assertEquals(900, articles.getArticlePriceMultipliedByQuantity(9001, 100, DeliveryType.MAIL_ORDER, false).getValue());

            // the construction manual of the photobook, adjusted to the article's page step
            assertEquals(2, factory.getConstructionManualsProvider().getConstructionManualPhotobook(6001).getProduction().getPages().getStepsSinglePages());

            // layout templates are found through the layout metas built from them
            assertEquals(2, factory.getLayoutProvider().getTemplateById("L2_split").getLayout().getImageAreas().size());

            // the German tag of the tag list is merged into master
            factory.customize("3.4.0", "mps", Locale.GERMANY);
            assertTrue(factory.getTemplateProvider().getTemplates("cwphotobook", 6001).contains("Frei_Klassisch"));
        } finally {
            // destroy runs in finally, so the factory is torn down even when an assertion fails.
            factory.destroy();
        }
    }

    /** A bundled zip whose checksum is not the expected one is not extracted again and again: the downloads are tried, then the deployment fails. */
    @Test(timeout = 60000)
    public void aBundledZipOfAnotherChecksumEndsTheDeployment() throws Exception {
        // The expected MD5 given here is not the bundled zip's, so verification fails. With the
        // frontend answering FAIL, the constructor then throws instead of extracting again.
        MessageBusFactory.getStandardBus().registerServiceWeakly(CWResourcesFactory.MBUS_ALIAS, CWResourceFactoryFrontend.class, frontend);
        try {
            new CWResourcesFactory(tmp.newFolder("res"), new CWMResources.ResourceDatabase(Version.getZipFilename(),
                    Version.getDatabaseFilename(), "0123456789abcdef0123456789abcdef", Version.getDatabaseSize(), Version.getDatabaseCompressedSize()), null);
            fail("deployed a database of another checksum");
        } catch (RuntimeException e) {
            // Only the message is checked, so a RuntimeException carrying any other message fails
            // the test.
            assertEquals("failed to deploy", e.getMessage());
        }
    }
}
