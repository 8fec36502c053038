/*
 * Builds DLC managers and the CWClient they talk through. A manager combines the configured cache
 * directory, the resource factory and the fonts module with a client. The client is built from the
 * XTCI client data (client id, packed version number, lowercase language, key account). Its
 * alternate API link is resolved lazily, first from the superclass and then from configuration,
 * with a fallback to an API URL fetched online and cached for an hour. If reading the client data
 * is interrupted, a client with zero numbers and an empty language is returned instead.
 */
package de.brilaro.cewe.applib.core.dlc;

import android.content.Context;

import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.modules.CWMConfiguration;
import de.brilaro.cewe.applib.core.modules.CWMFonts;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.utils.TimedCache;
import de.brilaro.cewe.cmp2.CWVersion;
import de.brilaro.cewe.resources.CWResourcesFactory;
import de.brilaro.cewe.resources.dlp.DLCManager;
import de.brilaro.cewe.resources.dlp.DLCManagerImpl;
import de.brilaro.cewe.resources.module.CWMResources;
import de.brilaro.cewe.xtci.XTCIClientData;
import de.brilaro.ds.onlineassets.CWClient;
import de.brilaro.ds.onlineassets.DataSourceOnlineAssets;

import java.io.File;
import java.util.concurrent.ExecutionException;

import org.slf4j.LoggerFactory;

import std.Result;
import std.annotations.NotInMain;
import std.datasource.DSErr;

/**
 * Provides methods to create instances of the DLCManager
 */
public class DLCManagerFactory {



    /**
     * Creates a new instance of the DLCManagerImpl.
     * This will take some time - do it in a background thread.
     *
     * @param controller The {@link UIController} to be used
     * @param client The {@link CWClient} to be used
     * @return a DLCManager instance
     */
    @NotInMain
    public static DLCManager createDLCManager(UIController controller, CWClient client){
        // The cache directory, resource factory and fonts module all come from modules reached
        // through the controller's application object.
        File cacheDir = controller.getCEWE().getModule(CWMConfiguration.class).getPhotoworldConfiguration().getCacheDir();
        CWResourcesFactory factory = controller.getCEWE().getModule(CWMResources.class).getFactory();
        return new DLCManagerImpl(cacheDir,factory, controller.getCEWE().getModule(CWMFonts.class), client);
    }

    /**
     * Creates a new instance of the DLCManagerImpl.
     * This will take some time - do it in a background thread.
     *
     * @param controller The {@link UIController} to be used
     * @return a DLCManager instance
     */
    @NotInMain
    public static DLCManager createDLCManager(UIController controller){
        // The client is built from the controller's activity, the same path the UIController
        // overload of createCWClient uses.
        return createDLCManager(controller, createCWClient((controller.getActivity())));
    }

    @NotInMain
    public static CWClient createCWClient (UIController controller){
        return createCWClient(controller.getActivity());
    }

    @NotInMain
    public static CWClient createCWClient(Context c) {
        try {

            // Reading the XTCI service and client data can throw InterruptedException, which the
            // outer catch handles.
            XTCIClientData cd = AbsApplicationCewe.getMXtciService(c).getConfigurationAbstraction().getXTCIClientData();

            int client = cd.getClientId();
            CWVersion sessionClientVersion = CWVersion.parse(cd.getClientVersion());
            CWVersion.VersionNumber versionNumber = sessionClientVersion.getNumber();
            // Packs the version into one integer as major*1000000 + minor*1000 + micro, so version
            // 6.4.2 becomes 6004002; the parts stay separable only while minor and micro are below
            // 1000.
            int version = versionNumber.getMajor() * 1000000 + versionNumber.getMinor() * 1000 + versionNumber.getMicro();


            String lang = cd.getLocale().getLanguage().toLowerCase();

            int keyaccount = cd.getKeyaccountId();
            return new CWClient(client, version, lang, keyaccount){
                // Looks for the link in order and stops at the first non-null value: the
                // superclass value, then the configured DLP server, then a fetched and cached API
                // URL.
                @Override
                public String getAlternateApiLink() {
                    String link = super.getAlternateApiLink();
                    if(link != null){
                        return link;
                    }

                    try {
                        CWMConfiguration configurationModule = AbsApplicationCewe.getInstance(c).getCEWEModuleManager().getModule(CWMConfiguration.class);

                        link = configurationModule.getPhotoworldConfiguration().getDlpServer();
                        if (link != null) {
                            return link;
                        }

                        String tok_spec = "ApiLink";

                        // The token is keyed by key account plus language and lives 60*60*1000 ms
                        // (one hour), so clients that differ in either field get separate cached
                        // links.
                        TimedCache.Token tok = new TimedCache.Token("transient:" + tok_spec, getKeyaccount() + getLanguage(), 60 * 60 * 1000);

                        // On a cache miss, the lambda fetches the API URL and turns a failed
                        // result into a thrown exception, which reaches the ExecutionException
                        // handler below.
                        link = TimedCache.loadOrFetch(UIController.getInstance(c), tok, () -> {

                            Result<String, DSErr> result = DataSourceOnlineAssets.getApiURL();
                            if (!result.isOk()) {
                                throw result.getErr().asException();
                            }

                            return result.get();
                        });
                    }catch(InterruptedException ex){
                        // Restores the interrupt flag. At this point link still holds the null
                        // configured server value, so both exception paths return null.
                        Thread.currentThread().interrupt();
                    }catch(ExecutionException ex){
                        LoggerFactory.getLogger(DLCManagerFactory.class).warn("could not load or fetch api link",ex);
                    }

                    return link;
                }
            };
        } catch (InterruptedException ex) {
            // The interrupt flag is restored and control falls through to a client built from
            // zeros and an empty language.
            Thread.currentThread().interrupt();
        }

        return new CWClient(0, 0, "", 0);
    }




}
