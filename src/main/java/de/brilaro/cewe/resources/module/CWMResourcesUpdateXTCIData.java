/*
 * Module that keeps the article and address-layout data in the resource factory in step with the
 * XTCI service at startup. On create it picks the discount types allowed for articles from the
 * APM2019_ENABLED flag. mustRebuild then compares the stored keyaccount, locale, server URL,
 * blocked-article hash and address-layout validity against current values. When any differ,
 * processUpdate runs synchronously on a pooled connection and its failure aborts creation;
 * otherwise it runs as a background task followed by a configuration commit. processUpdate
 * refreshes or rebuilds the article data, then updates address layouts on a worker thread it waits
 * for and sets session parameters on one it does not.
 */
package de.brilaro.cewe.resources.module;

import de.brilaro.cewe.app.CWModule;
import de.brilaro.cewe.app.CWModuleManager;
import de.brilaro.cewe.app.CriticalModuleException;
import de.brilaro.cewe.app.modules.CWMConfiguration;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.resources.CWResourcesFactory;
import de.brilaro.cewe.resources.internal.ImplArticleProvider;
import de.brilaro.cewe.resources.provider.addresslayoutprovider.AddressLayoutProvider;
import de.brilaro.cewe.xtci.CWMXTCIService;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.cewe.xtci.XTCIService;
import de.brilaro.cewe.xtci.enums.DiscountType;
import de.brilaro.cewe.xtci.model.Country;
import de.brilaro.cewe.xtci.model.Language;
import de.brilaro.cewe.xtci.model.OrderingDetailsResponse;
import de.brilaro.core.app.ModuleDependency;
import de.brilaro.core.concurrent.Forked;
import de.brilaro.core.concurrent.SimpleCondition;
import de.brilaro.core.concurrent.ThreadUtils;
import de.brilaro.core.lang.HashCalculator;
import de.brilaro.core.lang.Objects;
import de.brilaro.core.log.Log;

import java.io.IOException;
import java.sql.Connection;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import lombok.SneakyThrows;
import org.slf4j.LoggerFactory;

public class CWMResourcesUpdateXTCIData extends CWModule
{
   /**
    * Configuration key read as a boolean on create; when true, PHOTO_BASE_PRICE is added to the
    * usable discount types.
    */
   public static final String APM2019_ENABLED = "APM2019_ENABLED";

   public static final String ID = CWMResourcesUpdateXTCIData.class.getName();
   private CWResourcesFactory factory;
   /**
    * Worker threads forked for the address-layout work run in this group, created under the
    * uppermost thread group.
    */
   private ThreadGroup mThreads = new ThreadGroup(ThreadUtils.getUppermostThreadGroup(), "xtci-update");

   public CWMResourcesUpdateXTCIData(ModuleDependency... deps)
   {
      super(ID, ModuleDependency.mergeVar(deps,
         new ModuleDependency(CWMResources.ID),
         new ModuleDependency(CWMConfiguration.ID),
         new ModuleDependency(CWMXTCIService.ID)));
   }

   @SneakyThrows
   @Override protected void cwModuleCreate(CWModuleManager moduleManager) throws CriticalModuleException
   {
      final CWMConfiguration env = moduleManager.getModule(CWMConfiguration.class);
      final CWMResources res = moduleManager.getModule(CWMResources.class);
      final CWMXTCIService xtci = moduleManager.getModule(CWMXTCIService.class);
      // The cast assumes the factory's article provider is an ImplArticleProvider; any other
      // implementation throws ClassCastException here.
      final ImplArticleProvider articleProvider = (ImplArticleProvider) res.getFactory().getArticleProvider();
      final AddressLayoutProvider addressLayoutProvider = res.getFactory().getAddressLayoutProvider();

      List<DiscountType> usableDiscounts;
      boolean apm2019Enabled = env.getConfiguration().getEntry(APM2019_ENABLED).getBoolean();
      if (apm2019Enabled)
      {
         usableDiscounts = Collections.unmodifiableList(Arrays.asList(DiscountType.QUANTITY, DiscountType.QUANTITY_FOR_TRANSFER, DiscountType.INHERITED_FOR_ADDONS, DiscountType.THRESHOLD_FOR_TRANSFER, DiscountType.PHOTO_BASE_PRICE));
      }
      else
      {
         usableDiscounts = Collections.unmodifiableList(Arrays.asList(DiscountType.QUANTITY, DiscountType.QUANTITY_FOR_TRANSFER, DiscountType.INHERITED_FOR_ADDONS, DiscountType.THRESHOLD_FOR_TRANSFER));
      }

      // Either mustRebuild's result replaces this value or the method exits with an exception.
      boolean needsRebuild = true;
      try
      {
         needsRebuild = mustRebuild(articleProvider, addressLayoutProvider, xtci.getXTCI(), usableDiscounts);
      } catch (EntityNotFoundException e)
      {
         throw new CriticalModuleException(e);
      }
      // A mismatch means the stored data cannot be used, so the update runs in the creating thread
      // with isInitial true, and any failure becomes a CriticalModuleException.
      if (needsRebuild)
      {
         // first synchronous
         try (Connection tx = res.getFactory().getConnectionPool().getConnection())
         {
            processUpdate(moduleManager, tx, articleProvider, addressLayoutProvider, xtci, true, usableDiscounts);
         } catch (Exception e)
         {
            throw new CriticalModuleException("an update of the initial db was not possible", e);
         }
      }
      else
      {
         // The data already matches, so a refresh runs in the background with isInitial false. The
         // connection is closed before env.commit, which runs only if processUpdate returned
         // normally.
         moduleManager.executeBackground("optional resource update", new Callable<Void>()
         {
            @Override public Void call() throws Exception
            {
               try (Connection tx = res.getFactory().getConnectionPool().getConnection())
               {
                  processUpdate(moduleManager, tx, articleProvider, addressLayoutProvider, xtci, false, usableDiscounts);
               }
               env.commit();
               return null;
            }
         });
      }

   }

   /**
    * Checks every condition instead of returning at the first mismatch, so each difference is
    * logged; only a missing stored keyaccount returns true at once. For example, a stored
    * keyaccount 12 against an XTCI keyaccount 15 logs and sets rebuild, and the locale, URL,
    * blocked-article and layout checks still run. An EntityNotFoundException from any later lookup
    * propagates to the caller.
    */
   public boolean mustRebuild(ImplArticleProvider provider, AddressLayoutProvider addressLayoutProvider, XTCIService xtci, List<DiscountType> discountTypes) throws EntityNotFoundException
   {
      boolean rebuild = false;
      int oldAccount = -1;
      try
      {
         oldAccount = provider.getKeyaccount();
      } catch (EntityNotFoundException e)
      {
         return true;
      }

      int newAccount = xtci.getClientData().getKeyaccountId();
      if (newAccount != oldAccount)
      {
         LoggerFactory.getLogger(CWMResourcesUpdateXTCIData.class).info("the current XTCIService keyaccount '{}' does not match the ArticleProvider's one '{}'", newAccount, oldAccount);
         rebuild = true;
      }
      // Here oldLocale holds the XTCI client locale and newLocale the provider's stored one; they
      // are compared as strings.
      String oldLocale = xtci.getClientData().getLocale().toString();
      String newLocale = provider.getLocale().toString();
      if (!oldLocale.equals(newLocale))
      {
         LoggerFactory.getLogger(CWMResourcesUpdateXTCIData.class).info("the current XTCIService locale '{}' does not match the ArticleProvider's one '{}'", oldLocale, newLocale);
         rebuild = true;
      }
      String oldUrl = xtci.getServerData().getUrl().toString();
      String newUrl = provider.getServerUrl();
      if (!oldUrl.equals(newUrl))
      {
         LoggerFactory.getLogger(CWMResourcesUpdateXTCIData.class).info("the current XTCIService server url '{}' does not match the ArticleProvider's one '{}'", oldUrl, newUrl);
         rebuild = true;
      }
      // The stored list and the list fetched fresh from the provider's configuration are compared
      // only through calcHashFromList.
      List<String> oldBlockedArticlesList = provider.getBlockedArticles();
      String oldBlockedArticlesHash = calcHashFromList(oldBlockedArticlesList);

      List<String> newBlockedArticlesList = ImplArticleProvider.fetchDeactivatedArticles(provider.getConfiguration());
      String newBlockedArticlesHash = calcHashFromList(newBlockedArticlesList);

      if (!oldBlockedArticlesHash.equals(newBlockedArticlesHash))
      {
         LoggerFactory.getLogger(CWMResourcesUpdateXTCIData.class).info("the current blocked Articles Hash '{}' does not match the ArticleProvider's one '{}'", newBlockedArticlesHash, oldBlockedArticlesHash);
         rebuild = true;
      }

      if (!addressLayoutProvider.isValid())
      {
         LoggerFactory.getLogger(CWMResourcesUpdateXTCIData.class).info("AddressLayoutProvider has not yet been initialized with valid content");
         rebuild = true;
      }

      return rebuild;
   }

   /**
    * isInitial decides both the full rebuild and the address-layout reset. Articles are updated on
    * tx first, then the address layouts, then the XTCI session parameters, which read the layouts.
    */
   public void processUpdate(CWModuleManager moduleManager, Connection tx, final ImplArticleProvider articleProvider, final AddressLayoutProvider addressLayoutProvider, final CWMXTCIService xtci, final boolean isInitial, final List<DiscountType> usableDiscounts) throws Exception
   {

      OrderingDetailsResponse oldResponse;
      try
      {
         // A missing saved response becomes null, which forces the rebuild branch below.
         oldResponse = articleProvider.getOrderingDetailsResponse();
      } catch (EntityNotFoundException e)
      {
         LoggerFactory.getLogger(getClass()).error("No saved response found!");
         oldResponse = null;
      }

      OrderingDetailsResponse newResponse = xtci.getXTCI().getOrderingDetails();

      // Starts true so that a missing saved locale also forces the rebuild branch.
      boolean localeChanged = true;

      try
      {
         localeChanged = !xtci.getXTCI().getClientData().getLocale().equals(articleProvider.getLocale());
      } catch (EntityNotFoundException e)
      {
         LoggerFactory.getLogger(getClass()).error("No saved locale found!");
      }

      // The light path needs all four conditions: not initial, same locale, a saved response, and
      // content equal in important aspects. Then the provider only takes the new response.
      if (!isInitial && !localeChanged && oldResponse != null && oldResponse.getContent().equalsInImportantAspects(newResponse.getContent()))
      {
         LoggerFactory.getLogger(CWMResourcesUpdateXTCIData.class).info("orderingdetails has not changed since last check, no rebuild needed");
         articleProvider.update(tx, newResponse);
      }
      else
      {
         // Before rebuilding, the reloadable resource cache is reset and committed; a failed
         // commit is logged and the rebuild still goes ahead.
         xtci.getReloadableResourceCache().resetCache();
         try
         {
            xtci.getReloadableResourceCache().commit();
         } catch (IOException e)
         {
            LoggerFactory.getLogger(getClass()).error("Could not commit reloadable resource cache!", e);
         }
         LoggerFactory.getLogger(CWMResourcesUpdateXTCIData.class).info("orderingdetails has changed, rebuilding");
         articleProvider.update(tx, xtci.getXTCI(), usableDiscounts);
      }
      if (isInitial)
      {
         addressLayoutProvider.reset();
      }
      // Runs before setXTCIAddressParameters and blocks until done, so the layouts are updated
      // before the billing layout is looked up. An IOException from it leaves this method.
      updateAddressLayouts(addressLayoutProvider, xtci.getXTCI());
      setXTCIAddressParameters(addressLayoutProvider, xtci.getXTCI());
   }

   /**
    * Fire-and-forget: the caller does not wait. The worker builds a locale from the first language
    * and the first country in the ordering details. It looks up the private billing layout for
    * that country and the client's keyaccount, and passes its XTCI flags as session creation
    * arguments. Any exception, such as one from an empty country list, is only logged.
    */
   private void setXTCIAddressParameters(final AddressLayoutProvider addressLayoutProvider, final XTCIService xtci)
   {
      Forked.forkInto(mThreads, () -> {
         try
         {
            OrderingDetailsResponse orderingDetails = xtci.getOrderingDetails();

            Country orderingDetailsCountry = orderingDetails.getContent().getCountries().getCountries().get(0);
            Language orderingDetailsLanguage = orderingDetails.getContent().getLanguages().getLanguages().get(0);

            // java.util.Locale lower-cases the language and upper-cases the country, so ids "de"
            // and "at" give the country "AT" for the lookup below.
            Locale locale = new Locale(orderingDetailsLanguage.getId(), orderingDetailsCountry.getId());
            int keyaccountId = xtci.getClientData().getKeyaccountId();
            xtci.updateSessionCreationArgs(Arrays.asList(addressLayoutProvider.getAddressLayout(AddressLayoutProvider.LayoutType.BILLING_PRIVATE,
               locale.getCountry(), keyaccountId).gatherXTCIFlags()));

         } catch (Exception e)
         {
            Log.e(CWMResourcesUpdateXTCIData.class, "setXTCIAddressParameters failed", e);
         }


      });
   }

   /**
    * Runs updateFromXTCI on a worker in mThreads but blocks the caller until it finishes. An
    * IOException is handed back through mErr and rethrown in the calling thread.
    */
   private void updateAddressLayouts(AddressLayoutProvider layoutProvider, XTCIService xtci) throws IOException
   {
      SimpleCondition mSem = new SimpleCondition();
      AtomicReference mErr = new AtomicReference(null);
      Forked.forkInto(mThreads, () -> {
         try
         {
            layoutProvider.updateFromXTCI(xtci);
         } catch (InterruptedException e)
         {
            // no interruptions
         } catch (IOException e)
         {
            Log.e(CWMResourcesUpdateXTCIData.class, "updateAddressLayouts failed", e);
            mErr.set(e);
         } finally
         {
            // Signalling in finally releases the waiting caller on every exit from the try block,
            // including an ignored interrupt.
            mSem.signal();
         }
      });
      // Interrupts of the calling thread do not end this wait.
      mSem.awaitUninterruptibly();
      if (mErr.get() != null)
      {
         // Only IOExceptions are ever stored in mErr, so the cast holds.
         throw (IOException) mErr.get();
      }
   }

   @Override protected void cwModuleDestroy(CWModuleManager moduleManager)
   {
      if (factory != null)
      {
         factory.destroy();
      }
   }

   public CWResources getFactory()
   {
      return factory;
   }

   /**
    * Feeds each string to the calculator from Objects.getHashCalculator in list order and returns
    * the resulting hash.
    */
   private static String calcHashFromList(List<String> list)
   {
      HashCalculator hashCalculator = Objects.getHashCalculator();
      for (String s : list)
      {
         hashCalculator.update(s);
      }
      return hashCalculator.getHash();
   }
}
