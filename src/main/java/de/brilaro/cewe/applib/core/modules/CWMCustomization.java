/*
 * Decides, once per module start, which customization the app runs under and how the first-run
 * partner setup gets completed. cwModuleCreate loads the shared configuration and picks the active
 * customization from a raw XML resource. It fills the XTCI client data and device statistics. If
 * setup is not yet complete, it tries three sources in turn: a campaign reference (CREF) from
 * several providers, checked against the XTCI ordering and keyaccount services; a keyaccount group
 * with a single non-generic entry; and a legacy setup file. CREF state lives in the
 * CWCCustomization held in mConfig and is persisted by committing the CWMConfiguration module.
 */
package de.brilaro.cewe.applib.core.modules;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.brilaro.wdg.MemoryManager;

import de.brilaro.cewe.app.CWModule;
import de.brilaro.cewe.app.CWModuleManager;
import de.brilaro.cewe.app.CriticalModuleException;
import de.brilaro.cewe.app.modules.CWMConfiguration;
import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.AppLibSpecificsFactory;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ReferralReceiver;
import de.brilaro.cewe.applib.core.analytics.AbsAnalyticsCewe;
import de.brilaro.cewe.applib.core.analytics.AnalyticsAdjust;
import de.brilaro.cewe.applib.core.analytics.actions.RetailerAction;
import de.brilaro.cewe.applib.core.modules.cref.CREFProvider;
import de.brilaro.cewe.applib.core.modules.cref.CREF_Adjust;
import de.brilaro.cewe.applib.core.modules.cref.CREF_SharedPreferences;
import de.brilaro.cewe.applib.core.modules.cref.CREF_StubInstallerTelekom;
import de.brilaro.cewe.applib.core.modules.cref.CREF_Telekom;
import de.brilaro.cewe.applib.core.modules.cref.CREF_Type;
import de.brilaro.cewe.applib.core.modules.setup.legacy.AppSetupData;
import de.brilaro.cewe.applib.core.modules.setup.legacy.RewritingObjectInputStream;
import de.brilaro.cewe.resources.module.CWMResources;
import de.brilaro.cewe.resources.provider.keyaccountgroupprovider.KeyaccountGroupProvider;
import de.brilaro.cewe.xtci.CREF;
import de.brilaro.cewe.xtci.CWCXTCIService;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.cewe.xtci.XTCIClientData;
import de.brilaro.cewe.xtci.XTCIException;
import de.brilaro.cewe.xtci.enums.KeyaccountsVisibility;
import de.brilaro.cewe.xtci.internal.XTCIImpl;
import de.brilaro.cewe.xtci.model.Country;
import de.brilaro.cewe.xtci.model.Keyaccount;
import de.brilaro.cewe.xtci.model.Language;
import de.brilaro.cewe.xtci.model.OrderingDetailsResponse;
import de.brilaro.cewe.xtci.model.SessionStatistics;
import de.brilaro.core.app.ModuleDependency;
import de.brilaro.core.collections.TypedMap;
import de.brilaro.core.i18n.CountryCode;
import de.brilaro.core.i18n.UtilI8N;
import de.brilaro.core.text.UtilText;
import de.brilaro.core.xml.dom.FormatException;
import de.brilaro.core.xml.dom.XML;
import de.brilaro.core.xml.dom.XMLDocument;
import de.brilaro.core.xml.dom.XMLElement;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

import javax.xml.parsers.ParserConfigurationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

import std.services.ServiceContainer;
import std.services.Services;

/**
 * Photoworld Functionallity
 */
public class CWMCustomization extends CWModule {
   private Logger mLogger = LoggerFactory.getLogger(getClass());
   private boolean        mIsInitialSetup    = true;
   private AbsApplicationCewe mContext;
   private String             mCustomer;
   private CWCCustomization mConfig;
   /**
    * mConfig, mCustomization and mRef are all filled during cwModuleCreate, so the getters and the
    * public checks that read mConfig work only after the module has been created.
    */
   public static final String ID = CWMCustomization.class.getName();
   private ServiceContainer.DeclaredModule mRef;
   private PhotoworldCustomization mCustomization;

   public CWMCustomization(Context context, ModuleDependency... dependencies) {
      super(ID, dependencies);
      // The build flavor stored here is what every isCust check compares against, after
      // lowercasing it.
      this.mContext = AbsApplicationCewe.getInstance(context);
      this.mCustomer = mContext.getBuildFlavor();
   }

   @Override
   public void reset(CWModuleManager manager) {
      super.reset(manager);
      // mRef is only set in the finally block of cwModuleCreate, so a reset before creation has no
      // service registration to remove.
      if (mRef != null) {
         mRef.remove();
      }
   }

   public boolean isInitialSetup() {
      // Starts as true and becomes false only when cwModuleCreate finds the setup already
      // complete, before any CREF or fallback work.
      return mIsInitialSetup;
   }

   @Override
   protected void cwModuleCreate(CWModuleManager manager) throws CriticalModuleException {
      try {
         CWMConfiguration mConfigModule = manager.<CWMConfiguration>getModule(CWMConfiguration.class);
         TypedMap config = mConfigModule.getConfiguration();
         CWMSetup.CWCSetup cfgSetup = new CWMSetup.CWCSetup(config);
         mConfig = new CWCCustomization(config);
         mCustomization = createActiveCustomization(config);
         mConfig.setKeyaccountGroupId(mCustomization.getId());
         mConfig.isFancyStoryboardEnabled();

         CWCXTCIService xtci = new CWCXTCIService(config);
         xtci.setClientId(mCustomization.getClientId());
         xtci.setClientName(mCustomization.getClientName());
         xtci.setSoftwareSource("MB");
         xtci.setClientVersion(mContext.getCEWEVersionName());
         xtci.setInstallDate(new Date(getAppFirstInstallTime(getContext())));
         xtci.setLastUpdate(new Date(getAppLastUpdateTime(getContext())));
         // The stored keyaccount is checked for null before the rewrite, because
         // rewriteKeyaccountId takes an int and unboxing null would throw.
         if (xtci.getEntry(CWCXTCIService.XTCI_KEYACCOUNT_ID).getInteger() != null) {
            xtci.setKeyaccount(rewriteKeyaccountId(xtci.getEntry(CWCXTCIService.XTCI_KEYACCOUNT_ID).getInteger()));
         }
         updateStatistics(xtci);
         // Statistics and client data are already written above, so they are refreshed on every
         // start even when nothing else needs doing.
         if (cfgSetup.isSetupComplete()) {
            mLogger.info("nothing to do, setup is complete");
            mIsInitialSetup = false;
            return;
         }
         /*
		 * Sollte der Nutzer ein UTM Herkunft haben, verwenden wir ihn. außer wir wissen, dass es schon vorher gab
		 * und ansonsten, dass er den Setup noch nicht abgeschlossen hat.
		 */

         //Nur bei Kunden, die brodcast ermöglichen,
         //den CREF zusammenpuffern
         if (mCustomization.supportsCampaign) {
            /*
            * Wenn wir noch nicht fertig sind, wollen wir eine CREF Belohnung suchen
            */
            mConfig.setUTMKeyaccount(null);  //erstmal reset
            // Both values are cleared only in memory here; getCREF sets the type again when a
            // provider delivers a reference, and setCampaignData or getCREF commits the result.
            mConfig.setCREFType(null);  //erstmal reset

            /*
            * Ein CREF merken wir uns immer mit, aber er bringt uns nicht automatisch ein Konfigblatt
            */
            CREF cref = getCREF(manager);
            if (cref != null) {
               // True only when checkCREF verified the keyaccount and the success callback
               // completed the setup without throwing; an exception from that callback also yields
               // false.
               boolean success = finishSetup(manager, config, cref); //checkt den cref, ob er wirklich was wert ist
               if (success) {
                  mConfig.setUTMKeyaccount(cref.getKeyaccount());
                  setCampaignData(manager, mConfigModule, xtci, cref);
                  return;
               } else {
                  // The campaign is recorded even when the reference could not be verified, and
                  // control falls through to the group and legacy fallbacks below.
                  setCampaignData(manager, mConfigModule, xtci, cref);
                  //weitermachen
               }
            }
         }

         /**
          * Wir konnten keinen brauchbaren CREF finden, oder haben überhaupt
          * keine breite kundenbasis.
          */
         if (cfgSetup.isSetupComplete()) {
            //Egal was gesucht wurde, wir haben immernoch ein komplettes Konfig
            return;
         }

         /* erstmal schauen, ob wir in dem adressbuch was passendes finden */
         CWMResources resources = manager.getModule(CWMResources.class);
         // Same rule as hasAlreadyEverythingForSetup: only a group with exactly one entry, and
         // that entry not generic, can finish setup without user choice; zero or several entries
         // fall through to the legacy file.
         List<KeyaccountGroupProvider.Entry> keyaccounts = resources.getFactory().getKeyaccountGroupProvider().getEntries(
               mConfig.getKeyaccountGroup());
         if (keyaccounts.size() == 1) {
            KeyaccountGroupProvider.Entry entry = keyaccounts.get(0);
            if (entry != null && !entry.isGeneric()) {
               mLogger.warn("yeah, found out that I can already complete the whole setup thingy");
               // The country comes from the entry's locale, so for example an entry with locale
               // de_DE finishes setup for country code DE.
               CWMSetup.finishSetup(
                     getContext(),
                     manager,
                     entry.getKeyaccountId(),
                     CountryCode.getByCode(entry.getLocale().getCountry()),
						/*
						* Scheiß egal wer das war, es war keine Person, no cref sondern der Systemzustand
						*/
                     AbsAnalyticsCewe.PartnerSelectionType.AUTO);
               return;
            }
         }

		/*
		* Der letzte Rettungsanker ist das alte Konfig. Haben wir eins gefunden, nutzen wir das und löschen es.
		*/
         AppSetupData appsetup = RewritingObjectInputStream.loadLegacy(mContext);
         // The partner keyaccount wins over the plain keyaccount: partner 5 and keyaccount 7 give
         // 5, while a null partner gives 7.
         if (appsetup != null) {
            mLogger.info("yeah, found out that I can already complete the whole setup thingy using legacy stuff");
            Integer kpartner = appsetup.getKeyaccountPartner();
            Integer keyaccountId = kpartner == null ? appsetup.getKeyaccount() : kpartner;
            CWMSetup.finishSetup(
                  mContext,
                  manager,
                  keyaccountId,
                  CountryCode.getByCode(appsetup.getCountryISOCode()),
						/*
						* Scheiß egal wer das war, es war keine Person, no cref sondern der Systemzustand
						*/
                  AbsAnalyticsCewe.PartnerSelectionType.AUTO);
            // Deleted only after finishSetup returned, so if that call throws, the legacy file is
            // kept and can be used on a later start.
            RewritingObjectInputStream.deleteLegacy(mContext);
         }
      } catch (Exception e) {
         throw new CriticalModuleException(e);
      } finally {
         // Runs after early returns and after failures, so the service is provided even when
         // creation throws CriticalModuleException.
         mRef = Services.provide(mContext, this);
         mRef.start();
      }
   }

   /**
    * Writes the reference's string form into three places: the XTCI campaign, an analytics
    * campaign event and the stored CREF. It then commits the configuration module. An IOException
    * from the commit reaches cwModuleCreate and becomes a CriticalModuleException.
    */
   private void setCampaignData(CWModuleManager manager, CWMConfiguration cfg, CWCXTCIService xtci, CREF cref) throws
           IOException {
      xtci.setCampaign(cref.toString());
      manager.getModule(CWMAnalytics.class).getAnalytics().eventCampaign(cref.toString());
      mConfig.setCREF(cref.toString());
      cfg.commit();
   }

   /**
    * this updates all statistics about the device
    */
   private void updateStatistics(CWCXTCIService xtci) {

      int screenWidth=0, screenHeight=0;
      DisplayMetrics dm = null;
      // From API 17 getRealMetrics reports the full physical display size; older versions fall
      // back to the resource metrics.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
         WindowManager windowManager=  (WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE);
         dm = new DisplayMetrics();
         windowManager.getDefaultDisplay().getRealMetrics(dm);
         screenWidth= dm.widthPixels;
         screenHeight= dm.heightPixels;
      } else {
         dm = mContext.getResources().getDisplayMetrics();
         screenWidth = dm.widthPixels;
         screenHeight = dm.heightPixels;
      }

      // Points use the physical dpi rather than the density bucket: 1080 pixels at an xdpi of 480
      // gives 1080 / (480 / 160) = 360.
      int widthDp = (int) (screenWidth / (dm.xdpi / DisplayMetrics.DENSITY_DEFAULT));
      int heightDp = (int) (screenHeight / (dm.ydpi / DisplayMetrics.DENSITY_DEFAULT));

      XTCIClientData.Statistics stats = xtci.getXTCIClientStatistics();
      SessionStatistics sessionStatistics = new SessionStatistics(stats);
      // The reported dpi is the mean of both axes, so an xdpi of 400 and a ydpi of 410 give 405.0.
      sessionStatistics.setScreenDPI((dm.xdpi + dm.ydpi) / 2.0);
      sessionStatistics.setScreenResolution(dm.widthPixels, dm.heightPixels);
      sessionStatistics.setScreenPoints(widthDp, heightDp);

      sessionStatistics.setCPUCores(Runtime.getRuntime().availableProcessors());
      sessionStatistics.setDevice(Build.MANUFACTURER + " " + Build.MODEL);
      sessionStatistics.setDistributionChannel("PlayStore");
      sessionStatistics.setRAM(MemoryManager.getPhysicalMemorySize());
      sessionStatistics.setFreeDiskSpace(mContext.getFilesDir().getFreeSpace());
      sessionStatistics.setSoftwareSource("MB");
      sessionStatistics.setOS("Android");
      sessionStatistics.setOSVersion(Build.VERSION.SDK_INT + "");
      sessionStatistics.setOSArch(System.getProperty("os.arch"));
      // The wrapper is filled from the existing statistics, so values not set here are kept when
      // the result is written back.
      xtci.setXTCIClientStatistics(sessionStatistics.asStatistics());
   }






   public boolean isCustPixum() {
      // Like every check below, the flavor is lowercased first, so a flavor written in mixed case
      // still matches.
      return mCustomer.toLowerCase().equals("photoworldpixum");
   }

   public boolean isCustKruidvat() {
      return mCustomer.toLowerCase().equals("photoworldkruidvat");
   }

   public boolean isCustLeclerc() {
      return mCustomer.toLowerCase().equals("photoworldleclerc");
   }

   public boolean isCustHartlauer() {
      return mCustomer.toLowerCase().equals("photoworldhartlauer");
   }

   public boolean isCustSmartphoto() {
      return mCustomer.toLowerCase().equals("photoworldsmartphoto");
   }

   public boolean isCustDm() {
      return mCustomer.toLowerCase().equals("photoworlddm");
   }

   public boolean isCustFnac() {
      return mCustomer.toLowerCase().equals("photoworldfnac");
   }

   public boolean isCustPhooto() {
      return mCustomer.toLowerCase().equals("photoworldphooto");
   }

   public boolean isCustSmilebooks() {
      return mCustomer.toLowerCase().equals("photoworldsmilebooks");
   }


   public boolean isCustMigros() {
      return mCustomer.toLowerCase().equals("photoworldmigros");
   }

   public boolean isCustSystemeU() {
      return mCustomer.toLowerCase().equals("photoworldsysteme_u");
   }

   public boolean isCustCardiety() {
      return mCustomer.toLowerCase().equals("cardiety");
   }

   public boolean isSingleCustomer() {
      // True when the flavor matches any one of the twelve isCust checks above.
      return isCustDm() || isCustFnac() || isCustHartlauer() || isCustKruidvat() || isCustLeclerc() ||
            isCustMigros() || isCustPhooto() || isCustPixum() || isCustSmartphoto() || isCustSmilebooks() ||
			isCustSystemeU()|| isCustCardiety();
   }

   /**
    * Returns an entry, if shop only has 1 choice and that choice is an non
    * generic one.
    */
   public KeyaccountGroupProvider.Entry hasAlreadyEverythingForSetup(CWMResources res) throws EntityNotFoundException {
      KeyaccountGroupProvider pro = res.getFactory().getKeyaccountGroupProvider();
      List<KeyaccountGroupProvider.Entry> entries = pro.getEntries(mConfig.getKeyaccountGroup());
      if (entries.size() == 1) {
         KeyaccountGroupProvider.Entry entry = entries.get(0);
         if (entry != null && !entry.isGeneric()) {
            return entry;
         }
      }
      return null;
   }


   /**
    * This tries to match an UTM cref to a keyaccount and finishes the setup.
    * For this we need to
    * - contact xtci
    * - get all ordering details
    * - get all keyaccounts on this id and locale and then, compare if
    * utm keyaccount can be found
    *
    * @return true if setup was now completed
    */
   private boolean finishSetup(final CWModuleManager cewe, TypedMap config, CREF usableCref) {
      // Success completes the setup through CWMSetup with the verified keyaccount and country;
      // onFailure does nothing, since checkCREF already logs the error.
      return checkCREF(cewe, config, usableCref, new OnCREFCheckFinished() {
         @Override
         public void onSuccess(int keyaccount, String country) throws Exception {
            CWMSetup.finishSetup(getContext(), cewe, keyaccount, CountryCode.getByCode(country),
                    AbsAnalyticsCewe.PartnerSelectionType.AUTO);
         }

         @Override
         public void onFailure(Exception e) {
         }
      });
   }

   /**
    * Returns true only, if the given cref is valid and matches a keyaccount required for this build variant.
    */
   public boolean checkCREF(CWModuleManager cewe, CREF usableCref) {
      // Passing a null callback makes this a pure check: a valid reference returns true, but no
      // setup is finished.
      CWMConfiguration mConfigModule = cewe.getModule(CWMConfiguration.class);
      TypedMap config = mConfigModule.getConfiguration();
      return checkCREF(cewe, config, usableCref, null);
   }

   private boolean checkCREF(final CWModuleManager cewe, TypedMap config, CREF usableCref,
                             OnCREFCheckFinished onfinish) {
      // Every failure, including an exception thrown by the success callback, ends in the catch
      // block: it logs the error, calls onFailure if given, and returns false.
      try {
         //old settings are invalud
         config = TypedMap.copy(config);
         CWCXTCIService xtci = new CWCXTCIService(config);
         xtci.setKeyaccount(usableCref.getKeyaccount());

         XTCIImpl xtciImpl = new XTCIImpl();
         // A network request to the ordering details service under the reference's keyaccount; its
         // country and language fix the locale being checked.
         OrderingDetailsResponse details = xtciImpl.getOrderingDetails(xtci.getXTCIServerData(), xtci.getXTCIClientData());

         /*
			 * Die auf dem Gerät vor Ort gemachte Auswahl des Kunden gibt das Land und die Sprache vor.
			 * Dadurch sollte die Liste der Länder und die Liste der Sprachen genau einen Eintrag enthalten.
			 */
         Country country = details.getContent().getCountries().getCountries().get(0);
         Language language = details.getContent().getLanguages().getLanguages().get(0);
         /*
			 * Ist die Größe eins, wollen wir nurnoch wissen, ob dieses Land mit der Sprache (also der Locale)
			 * in der List der für uns konfigurierten Keyaccounts gibt.
			 */
         Locale desiredLocale = new Locale(language.getId(), country.getId());

         CWMResources resources = cewe.getModule(CWMResources.class);
         // Returns null when the group has no entry for that locale; the first branch then simply
         // fails to match, while in the second branch the call on a null entry throws and the
         // catch returns false.
         KeyaccountGroupProvider.Entry entry = resources.getFactory().getKeyaccountGroupProvider().getEntry(mConfig.getKeyaccountGroup(),
                 desiredLocale);

         // For these two flavors the reference is accepted only if it names exactly the keyaccount
         // the group lists for the locale, and that group keyaccount is reported to the callback.
         if (isCustKruidvat() || isCustPixum()) {
            /*
				* Pixum unterstützt ebenfalls nur einen Kunden zur Zeit und kann auf gleiche Weise behandelt werden,
				*
				* Das Kunden Keyaccount verwenden wir statt des UTM keyaccounts
				*/
            if (entry != null) {
               // A reference without a keyaccount fails to unbox here, and the catch returns
               // false.
               if (entry.getKeyaccountId() == usableCref.getKeyaccount().intValue()) {
                  mLogger.warn("got Kruidvat keyaccount {} and verified it to {}", entry, desiredLocale);
                  if (onfinish != null) {
                     onfinish.onSuccess(entry.getKeyaccountId(), desiredLocale.getCountry());
                  }
                  return true;
               }
            }
         } else {
            /*
			* Standardherangehensweise bei allen anderen Partnern ist, den vom UTM vorgegebenen keyaccount zu verwenden
			*/
            List<Keyaccount> kas = xtciImpl.getKeyaccounts(
                    xtci.getXTCIServerData(),
                    xtci.getXTCIClientData(),
                    entry.getKeyaccountId(),
                    1,//order partner
                    null,
                    KeyaccountsVisibility.ALL).getContent().getKeyaccounts();
            for (Keyaccount ka : kas) {
               if (ka.getId() == usableCref.getKeyaccount().intValue()) {
                  mLogger.warn("got UTM keyaccount {} and verified it to {}", ka, desiredLocale);
                  if (onfinish != null) {
                     onfinish.onSuccess(ka.getId(), desiredLocale.getCountry());
                  }
                  return true;
               }
            }
         }
         // Reaching this line means nothing matched, so it throws to share the logging, callback
         // and false result of the catch block.
         throw new RuntimeException("was not able to verify keyaccount " + usableCref.getKeyaccount());
      } catch (Exception e) {
         LoggerFactory.getLogger(getClass()).error("failed to finishSetup by cref", e);
         if (onfinish != null) {
            onfinish.onFailure(e);
         }
         return false;
      }
   }

   /**
    * onSuccess may throw, and checkCREF treats that as a failed check.
    */
   private interface OnCREFCheckFinished {
      public void onSuccess(int keyaccount, String country) throws Exception;

      void onFailure(Exception e);
   }


   public Context getContext() {
      return mContext;
   }

   public PhotoworldCustomization getCustomization() {
      return mCustomization;
   }

   @Override
   protected void cwModuleDestroy(CWModuleManager manager) {
      // Same cleanup as reset: removes the registration that cwModuleCreate set up in its finally
      // block.
      if (mRef != null) {
         mRef.remove();
      }
   }

   public CWCCustomization getConfiguration() {
      return mConfig;
   }

   /**
    * BE AWARE, this contains many exceptions. This method can raise InternalError or RuntimeExceptions.
    */
   private PhotoworldCustomization createActiveCustomization(TypedMap cfg) throws IOException,
           ParserConfigurationException, SAXException, FormatException {
      /*
       * An dieser Stelle lesen wir die konfig aus der raw ressource.
       * Die aktive Keyaccount-Gruppe kann über die Konfiguration überschrieben werden.
       */

      String activeId = mConfig.getOverrideKeyaccountGroupId();
      // A blank override counts as no override: "  " becomes null, so the active attribute of the
      // XML root is used.
      if (activeId != null && activeId.trim().length() == 0) {
         activeId = null;
      }
      // The stream is closed in the finally block whether a customization is returned or an error
      // is thrown.
      InputStream in = getContext().getResources().openRawResource(R.raw.customizations);
      try {
         XMLDocument doc = XML.load(in);
         String doc_active = doc.getDocumentElement().getAttribute("active");
         if (activeId != null) {
            mLogger.warn("OVERRIDE ACTIVE CUSTOMIZATION FROM XML: {} instead of {}", activeId, doc_active);
         } else {
            activeId = doc_active;
         }
         List<XMLElement> children = doc.getDocumentElement().getChildElements();
         // The first child whose keyaccountGroup attribute equals the active id wins; any later
         // duplicates are never read.
         for (XMLElement child : children) {
            String customerId = child.getAttribute("keyaccountGroup");
            if (!activeId.equals(customerId)) {
               continue; // keine Konfiguration für diesen Kunden
            }
            // The xtci and etc children must exist for the matching customization, since their
            // attributes are read without null checks.
            int clientId = child.getChildElement("xtci").getAttributeAsInt("clientId");
            String clientName = child.getChildElement("xtci").getAttribute("clientName");

            /**
             * Dieses Gerüst ermöglicht dann "Broadcast / UTM Parameter" als
             * Mechanismus zu prüfen.
             */
            boolean broadcastFlag = child.getChildElement("etc").getAttributeAsBoolean("campaignBroadcast");

            /*
            * Deaktivierte Länder entnehmen wir obigem XML und parsen diese
             */
            Set<Locale> mDeactivatedCountries = new HashSet<>();

            //einmal durch alle deaktivierecountry durchlaufen
            List<XMLElement> deactivatedCountries = child.getChildElement("deactivatedCountries").getChildElements();
            // Each locale must parse; one bad value makes the whole customization fail with a
            // RuntimeException.
            for (XMLElement deactivatedCountry : deactivatedCountries) {
               String value = deactivatedCountry.getAttribute("locale");
               Locale locale = UtilI8N.getLocaleFromString(value);
               if (locale == null) {
                  throw new RuntimeException("you misconfigured customizations.xml");
               }
               mDeactivatedCountries.add(locale);
            }
            // Optional; without it, articles stays null and the configuration entry is not
            // touched.
            XMLElement deactivatedArticles = child.getChildElement("deactivatedArticles");
            String articles = null;
            if (deactivatedArticles != null) {
               articles = deactivatedArticles.getAttribute("articles");
               if (articles != null) {
                  // The current value is read only for the debug log line below.
                  String currentConfig = cfg.getEntry("disabledArticles").getValue();
                  LoggerFactory.getLogger(getClass()).debug("currentConfig={} und buildtype={}", currentConfig, AppLibSpecificsFactory
                        .getAppSpecifics().getBuildType());

                  // Sets only the entry's default value, not the value itself, for
                  // disabledArticles.
                  cfg.getEntry("disabledArticles").setDefaultValue(articles);
               }
            }
            /**
             * Falls keine angegeben sind, bleibt die Menge leer.
             */
            Set<String> deactivatedPMs = new TreeSet<>(); //alphabet hilft ...
            // A pipe-separated list such as "b|a|b" yields the sorted set {a, b}; a missing
            // attribute leaves the set empty.
            String tag = child.getChildElement("etc").getAttribute("deactivatedProjectManagers");
            if (tag != null) {
               String[] pms = UtilText.split(tag, '|');
               for (String pm : pms) {
                  deactivatedPMs.add(pm);
               }
            }

            return new PhotoworldCustomization(activeId,
                  mDeactivatedCountries,
                  broadcastFlag,
                  clientId,
                  clientName,
                  deactivatedPMs,
                  articles);
         }
         // No child matched the active id, so the module cannot be created.
         throw new InternalError("active declaration from raw/customizations is undeclared: " + activeId);
      } finally {
         in.close();
      }

   }

   /**
    * Providers are asked in list order and the first non-null reference wins, so the stub
    * installer file takes precedence over both preference stores, the Adjust provider and the
    * CREF_Telekom provider.
    */
   private CREF getCREF(CWModuleManager cewe) throws InterruptedException, XTCIException {
      CWMAnalytics analyticsModule = (CWMAnalytics) cewe.getPendingModule(CWMAnalytics.ID);
      AnalyticsAdjust adjust = analyticsModule.getAnalytics(AnalyticsAdjust.class);

      CWMConfiguration mConfigModule = cewe.getModule(CWMConfiguration.class);
      List<CREFProvider> providers = new ArrayList<>();
      providers.add(new CREF_StubInstallerTelekom(getContext()));
      providers.add(new CREF_SharedPreferences(getContext(), "cref"));
      providers.add(new CREF_SharedPreferences(getContext(), "CREF_FIREBASE"));
      providers.add(new CREF_Adjust(getContext(), adjust));
      // The CREF_Telekom provider is only consulted until the device has been marked;
      // setTelekomDevice marks it now if this provider already returns a reference.
      if (!mConfig.isTelekomDevice()) {
         CREF_Telekom t = new CREF_Telekom(getContext());
         providers.add(t);
         setTelekomDevice(mConfigModule, t);
      } else {
         // On an already marked device, a stored reference whose creative info is "telekom" is
         // wiped and committed, so it is not carried into the lookup below.
         if (mConfig.getCREF() != null && mConfig.getCREF().getCreativeInfo().equals("telekom")) {
            /*
            Bereinigt die von der Telekom stammenden CREF-Daten.
            */
            mConfig.setUTMKeyaccount(null);
            mConfig.setCREF(null);
            mConfig.setCREFType(null);
            try {
               mConfigModule.commit();
            } catch (IOException e) {
               LoggerFactory.getLogger(getClass()).error("Failed to commit CREF-reset!");
            }
         }
      }

      for (CREFProvider provider : providers) {
         try {
            CREF crefObj = provider.getCREF();
            if (crefObj != null) {
               // Only the "cref" preference store sets a type and fires a retailer event; a
               // reference from the "CREF_FIREBASE" store is returned with no type set.
               if (provider instanceof CREF_SharedPreferences) {
                  if (((CREF_SharedPreferences) provider).getPreferencesTag().equals("cref")) {
                     mConfig.setCREFType(CREF_Type.UTM);
                     analyticsModule.getAnalytics().eventRetailer(RetailerAction.GOOGLEPLAY);
                  }
               } else if (provider instanceof CREF_Adjust) {
                  mConfig.setCREFType(CREF_Type.ADJUST);
                  analyticsModule.getAnalytics().eventRetailer(RetailerAction.ADJUST);
               } else if (provider instanceof CREF_StubInstallerTelekom) {
                  mConfig.setCREFType(CREF_Type.STUB);
                  //Wir setzen diese Eigenschaft auf dem Client Device. Zur Laufzeit werden wir immer wissen, dass das
                  //ein Telekom Device ist
                  setTelekomDevice(mConfigModule, provider);
                  analyticsModule.getAnalytics().eventRetailer(RetailerAction.STUB_TELEKOM);
               } else if (provider instanceof CREF_Telekom) {
                  mConfig.setCREFType(CREF_Type.TELEKOM_PREINST);
                  analyticsModule.getAnalytics().eventRetailer(RetailerAction.STUB_TELEKOM);
               }
               // Runs whichever provider delivered, so the stub installer's file is removed once
               // any reference has been found.
               CREF_StubInstallerTelekom.deleteCREFFileIfExists(getContext());

               try {
                  mConfigModule.commit();
               } catch (IOException e) {
                  LoggerFactory.getLogger(getClass()).error("Failed to commit CREF-reset!");
               }

               // A failing commit is only logged; the reference is still returned.
               return crefObj;
            } else {
               LoggerFactory.getLogger(getClass()).error("{} delivered no cref", provider);
            }
         } catch (Exception e) {
            LoggerFactory.getLogger(getClass()).error("failed to get data from crefprovider", e);
         }
      }
      // Null when no provider delivered a reference.
      return null;
   }

   /**
    * Diese Methode löscht alle gespeicherten CREFS aus den SharedPreferences sowie das Fingerprint
    */
   public void killallCREFs(CWModuleManager cewe) {
      CWMConfiguration mConfigModule = cewe.getModule(CWMConfiguration.class);
      //Google Play
      new ReferralReceiver.CREFStore(getContext(), "cref").clearCREF();
      //google analytics
      new ReferralReceiver.CREFStore(getContext(), "CREF_FIREBASE").clearCREF();
      //adjust
       CWMAnalytics.removeAdjustFingerPrint(getContext());
      mConfig.setUTMKeyaccount(null);
      mConfig.setCREF(null);
      mConfig.setCREFType(null);
      try {
         mConfigModule.commit();
      } catch (IOException e) {
         LoggerFactory.getLogger(getClass()).error("Failed to commit CREF-reset!");
      }
   }



   private void setTelekomDevice(CWMConfiguration cfg, CREFProvider provider) {
      try {
         // Calls getCREF a second time on the provider; the device is marked and committed only
         // when a reference comes back, and any error is logged, not thrown.
         if (provider.getCREF() != null) {
            mConfig.setTelekomDevice(true);
            cfg.commit();
         }
      } catch (Exception e1) {
         LoggerFactory.getLogger(getClass()).error("failed to get data from crefprovider", e1);
      }
   }

   public static long getAppFirstInstallTime(Context context) {
      try {
         // Newer API levels read the install time from PackageInfo; older ones use the APK file's
         // modification time. A missing package gives 0, which cwModuleCreate turns into the epoch
         // date.
         if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.firstInstallTime;
         } else {
            final ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), 0);
            final String sourceDir = applicationInfo.sourceDir;
            final File app = new File(sourceDir);
            return app.lastModified();
         }

      } catch (PackageManager.NameNotFoundException e) {
         return 0;
      }
   }

   public static long getAppLastUpdateTime(Context context) {
      try {
         // On old API levels this falls back to the same APK modification time as
         // getAppFirstInstallTime, so both dates match there.
         if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.lastUpdateTime;
         } else {
            final ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), 0);
            final String sourceDir = applicationInfo.sourceDir;
            final File app = new File(sourceDir);
            return app.lastModified();
         }

      } catch (PackageManager.NameNotFoundException e) {
         return 0;
      }
   }



   private int rewriteKeyaccountId(int input){
      // Maps exactly one keyaccount id to another; every other id passes through unchanged, for
      // example 500 stays 500.
      if(input ==14695){
         return 12611;
      }else{
         return input;
      }
   }


   /**
    * Holds one parsed entry of the customizations resource. cwModuleCreate reads the
    * supportsCampaign field directly, which the enclosing class can do with this private field.
    */
   public static class PhotoworldCustomization {
      private String id;
      private Set<Locale> deactivatedCountries;

      private boolean supportsCampaign;
      private int clientId;
      private String clientName;
      private Set<String> deactivatedProjectManagers;
      private String defaultDeactivatedArticles;

      public PhotoworldCustomization(String activeId, Set<Locale> mDeactivatedCountries,
                                     boolean broadcastFlag,
                                     int clientId,
                                     String clientName,
                                     Set<String> deactivatedProjectManagers,
                                     String defaultDeactivatedArticles) {
         this.id = activeId;
         // Callers get a read-only view of the countries set, while the project managers set is
         // stored and returned as passed in.
         this.deactivatedCountries = Collections.unmodifiableSet(mDeactivatedCountries);
         this.supportsCampaign = broadcastFlag;
         this.clientId = clientId;
         this.clientName = clientName;
         this.deactivatedProjectManagers = deactivatedProjectManagers;
         this.defaultDeactivatedArticles = defaultDeactivatedArticles;

      }

      /**
       * returns true only, if campaign broadcast is enabled for this customization.
       */
      public boolean supportsCampaign() {
         return supportsCampaign;
      }

      public String getId() {
         return id;
      }

      public boolean isSupportsCampaign() {
         // Returns the same field as supportsCampaign().
         return supportsCampaign;
      }

      public int getClientId() {
         return clientId;
      }

      public String getClientName() {
         return clientName;
      }

      public Set<Locale> getDeactivatedCountries() {
         return deactivatedCountries;
      }

      public Set<String> getDeactivatedProjectManagers() {
         return deactivatedProjectManagers;
      }

      public String getDefaultDeactivatedArticles() {
         return defaultDeactivatedArticles;
      }
   }
}
