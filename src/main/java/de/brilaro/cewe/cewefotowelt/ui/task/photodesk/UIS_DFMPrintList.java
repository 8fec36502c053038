/*
 * Backs the DFM print list screen. Empty print format ids get a fixed default, and the formats
 * come from the project's store. Prices are computed on a background task from that store's price
 * list. Both the price and the price disclaimer depend on the store location read from the
 * project: without one, pricing fails with a NoData error and no disclaimer is shown. After a
 * successful check, the images are processed under a waiting dialog and the downloader moves on to
 * the next state.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.photodesk;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import de.brilaro.android.core.ui.dialogs.WaitingDialog;
import de.brilaro.android.core.ui.lifecycle.SwitchingException;
import de.brilaro.cewe.applib.core.modules.CWMResources;
import de.brilaro.cewe.applib.core.ui.model.PriceDisclaimer;
import de.brilaro.cewe.applib.core.ui.model.UtilProductInfo;
import de.brilaro.cewe.applib.core.ui.task.locfinder.UtilStoreLocation;
import de.brilaro.cewe.applib.print.model.PrintType;
import de.brilaro.cewe.applib.print.ui.task.b_listprints.AbsUIS_PrintList;
import de.brilaro.cewe.applib.print.ui.task.transfer.ImageDownloader;
import de.brilaro.cewe.applib.print.util.UtilPrintTypes;
import de.brilaro.cewe.cewefotowelt.ActivityCeweFotowelt;
import de.brilaro.cewe.cewefotowelt.ui.UIController;
import de.brilaro.cewe.prints.CWProjectAbstractPrints;
import de.brilaro.cewe.prints.model.Print;
import de.brilaro.cewe.prints.model.PrintCollection;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.resources.ArticleProvider;
import de.brilaro.cewe.xtci.CWMXTCIService;
import de.brilaro.cewe.xtci.XTCIException;
import de.brilaro.cewe.xtci.XTCIService;
import de.brilaro.cewe.xtci.model.Article;
import de.brilaro.cewe.xtci.model.PricelistResponse;
import de.brilaro.cewe.xtci.model.StoreLocation;
import de.brilaro.core.i18n.Money;
import de.brilaro.core.text.UtilText;
import de.brilaro.property.Property;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import std.Result;
import std.annotations.NotInMain;
import std.concurrent.AsyncErr;
import std.concurrent.Exec;
import std.concurrent.Task;
import std.datasource.DSErr;

public final class UIS_DFMPrintList extends AbsUIS_PrintList<UIController, ActivityCeweFotowelt> {
   private static String LOG_TAG = UIS_DFMPrintList.class.getSimpleName();

   /**
    * Builds the state directly from a prints project that is already in memory.
    */
   public UIS_DFMPrintList(UIController controller, @NonNull CWProjectAbstractPrints prints) throws SwitchingException {
      super(controller);
      initState(prints);
   }

   @Keep
   public UIS_DFMPrintList(UIController controller, Bundle bundle) throws SwitchingException {
      super(controller);
      loadProjectFromBundle(bundle, prints -> initState(prints));

   }

   @Override
   protected String getDisclaimer() {
      UIController controller = mController;
      return PriceDisclaimer.getPriceDisclaimer(controller, PriceDisclaimer.DisclaimerType.CHECKOUT, false);
   }

   @Override
   public Bundle onSaveInstanceState() {
      return super.onSaveInstanceState();
   }



   @Override
   protected void fixArticleId(Property<String> articleId) {
      // Only an empty id is replaced; an id that is already set is kept without any check.
      if (UtilText.isEmpty(articleId.get())) {
         articleId.set(getStandardFormat(getContext()));
      }

   }

   /**
    * Working record for calculatePrice, one per print. It holds the article type parsed from the
    * print's id, plus the matching price list article and its lowest price; both stay null when no
    * article matches.
    */
   private class SupportedPrint {
      String supportedArticleType;
      Print print;
      Article article;
      Money price;
   }

   /**
    * Calculates the total price of the given prints at the project's store location:
    * each print is matched to the price list article of its type (the part of the article id
    * after ':'), the lowest price of that article is multiplied by the print quantity and the
    * results are summed up. Prints without a matching price are skipped.
    */
   @Override
   protected Task<Money> calculatePrice(Collection<Print> prints) {
      return Task.create(Exec.inBackground(), () -> {

         // Without a store location there is no price list to read, so the task ends with a NoData
         // error before any service call.
         StoreLocation storeLocation = UtilStoreLocation.getStoreLocation(getProject());
         if (storeLocation == null) {
            return Result.err(new DSErr(DSErr.DSErrType.NoData));
         }
         XTCIService xtci = mController.getCEWE().getModule(CWMXTCIService.class).getXTCI();
         ArticleProvider articleProvider = mController.getCEWE().getModule(CWMResources.class).getFactory().getArticleProvider();

         PricelistResponse response;
         try {
            // Interrupt and service failures are turned into error results instead of escaping the
            // task.
            response = UtilPrintTypes.getPrices(getContext(), storeLocation, xtci);
         } catch (InterruptedException e) {
            return Result.err(new AsyncErr(AsyncErr.AsyncErrType.Interrupted, e));
         } catch (XTCIException e) {
            return Result.err(DSErr.auto(e));
         }
         List<Article> articles = response.getContent().getArticles().getArticles();

         List<SupportedPrint> supportedPrintList = new ArrayList<>();

         for (Print p : prints) {
            // The type is the part after the first ':'; for "DFM_InstantPrint:10x15ip" it is
            // "10x15ip". An id without ':' gives indexOf -1, so the whole id is used as the type.
            String articleType = p.articleId().get().substring(p.articleId().get().indexOf(':') + 1);

            SupportedPrint sp = new SupportedPrint();
            sp.supportedArticleType = articleType;
            sp.print = p;

            supportedPrintList.add(sp);
         }

         for (SupportedPrint p : supportedPrintList) {
            // All articles are scanned without stopping, so when several share the type, the last
            // one's article and price are kept.
            for (Article a : articles) {
               if (a.getType().equals(p.supportedArticleType)) {
                  p.article = a;
                  p.price = UtilProductInfo.getLowestPrice(a, articleProvider, false);
               }
            }

         }

         // price stays null until the first priced print, so a list with no priced prints,
         // including an empty list, ends in a NoData error rather than a zero total. Example:
         // prices 0.30 and 0.50 with quantities 10 and 2 give 3.00 + 1.00 = 4.00.
         Money price = null;
         for (SupportedPrint s : supportedPrintList) {
            if (price == null) {
               if (s.price != null) {
                  price = s.price.mul(s.print.quantity().get());
               }
            } else {
               if (s.price != null) {
                  price = price.add(s.price.mul(s.print.quantity().get()));
               }
            }
         }
         if (price == null) {
            return Result.err(new DSErr(DSErr.DSErrType.NoData));
         }
         return Result.ok(price);
      });
   }

   /**
    * Loads the print formats available for the project's DFM store.
    */
   @Override
   @NotInMain
   protected List<PrintType> getPrintFormats() throws InterruptedException, XTCIException {
      return UtilPrintTypes.getDfmPrintFormats(getContext(), getProject());
   }

   @Override
   protected boolean showPriceDisclaimer() {
      // Uses the same store location check as calculatePrice, so the disclaimer appears only when
      // there is a store whose price list can be read.
      return UtilStoreLocation.getStoreLocation(getProject()) != null;
   }

   @Override
   protected void onCheckSuccess(CWProject<PrintCollection> project) {
      // The dialog gets an empty message and passes its progress operation to the downloader. The
      // cast relies on the checked project being a CWProjectAbstractPrints.
      WaitingDialog.forProgressRunnable(getContext(), true, "", operation -> {
         try {
            ImageDownloader.processOrderAndGoToNextState(getContext(), (CWProjectAbstractPrints) project, operation);
         } catch (InterruptedException e) {
            //unhandled
         }
      });
   }

   public static String getStandardFormat(Context context) {
      // Returns a fixed id whose part after ':' is the type that calculatePrice matches against
      // the price list; the context argument is not read.
      return "DFM_InstantPrint:10x15ip";
   }

}
