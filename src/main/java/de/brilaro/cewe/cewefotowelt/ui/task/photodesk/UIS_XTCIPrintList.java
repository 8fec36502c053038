/*
 * Backs the XTCI print list screen, where prints end up in the shopping cart. Article ids are
 * normalized by the XTCI print article helper, the formats come from XTCI, and prices come from
 * the article provider by numeric article id. calculatePrice and getPartPrices both group prints
 * by article id and add up their quantities, so each article is priced once for its combined
 * quantity. After a successful check, the project is added to the cart and the state switches
 * forward to the shopping cart.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.photodesk;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import de.brilaro.android.core.ui.lifecycle.SwitchingException;
import de.brilaro.cewe.applib.core.modules.CWMResources;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.backend.CEWECartManager;
import de.brilaro.cewe.applib.core.ui.task.shoppingcart.ModelArticleSummary;
import de.brilaro.cewe.applib.core.ui.task.shoppingcart.UIS_Shoppingcart;
import de.brilaro.cewe.applib.core.ui.task.shoppingcart.UtilArticleSummaries;
import de.brilaro.cewe.applib.core.utils.UtilProject;
import de.brilaro.cewe.applib.print.model.PrintType;
import de.brilaro.cewe.applib.print.ui.task.b_listprints.AbsUIS_PrintList;
import de.brilaro.cewe.applib.print.util.UtilPrintTypes;
import de.brilaro.cewe.applib.print.util.printutils.UtilXtciPrintArticles;
import de.brilaro.cewe.cewefotowelt.ActivityCeweFotowelt;
import de.brilaro.cewe.cewefotowelt.R;
import de.brilaro.cewe.cewefotowelt.ui.UIController;
import de.brilaro.cewe.prints.CWProjectAbstractPrints;
import de.brilaro.cewe.prints.model.Print;
import de.brilaro.cewe.prints.model.PrintCollection;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.resources.ArticleProvider;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.core.collections.Collections;
import de.brilaro.core.i18n.Money;
import de.brilaro.property.Property;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.LoggerFactory;

import std.Result;
import std.annotations.NotInMain;
import std.concurrent.Exec;
import std.concurrent.Task;
import std.datasource.DSErr;

public final class UIS_XTCIPrintList extends AbsUIS_PrintList<UIController, ActivityCeweFotowelt> {
   public UIS_XTCIPrintList(UIController controller, @NonNull CWProjectAbstractPrints prints) throws SwitchingException {
      super(controller);
      initState(prints);
   }

   @Keep
   public UIS_XTCIPrintList(UIController controller, Bundle bundle) throws SwitchingException {
      super(controller);
      // Method reference to the initState override below, so the restore path also sets the cart
      // icon.
      loadProjectFromBundle(bundle, this::initState);
   }

   @Override
   protected void initState(@NonNull CWProjectAbstractPrints prints) {
      super.initState(prints);
      // Both constructors reach this, so the action button shows the cart-add icon whether the
      // state is new or restored.
      setIconActionButton(R.drawable.ico_common_cart_add);
   }

   @Override
   public Bundle onSaveInstanceState() {
      return super.onSaveInstanceState();
   }

   @Override
   protected void fixArticleId(Property<String> articleId) {
      UtilXtciPrintArticles.fixArticleId(getContext(), articleId);
   }

   @Override
   protected void onCheckSuccess(CWProject<PrintCollection> project) {
      // The view is told first, then the project is added to the cart. The forward switch gets a
      // supplier, so the shopping cart state is built only when the switch asks for it.
      mView.onGotoShoppingCart();
      UtilProject.addProjectToCart(getContext(), project);
      setGoingForward(() -> new UIS_Shoppingcart<>(getController()));
   }

   public static String getStandardFormat(Context context) {
      return UtilXtciPrintArticles.getStandardFormat(context);
   }

   /**
    * Sums up the quantities of the given prints per numeric article id and adds up the price of
    * each article for its total quantity with the default delivery type. Articles whose price
    * can't be determined are skipped.
    */
   @Override
   protected Task<Money> calculatePrice(Collection<Print> prints) {
      return Task.create(Exec.inBackground(), () -> {
         // Example: prints of article 123 with quantities 2 and 3, plus one of article 456 with
         // quantity 1, give {123=5, 456=1}. Ids must be decimal integers, or parseInt throws
         // NumberFormatException.
         Map<Integer, Integer> quantityPerArticle = new HashMap<>();
         ArticleProvider articleProvider = mController.getCEWE().getModule(CWMResources.class).getFactory().getArticleProvider();
         for (Print print : prints) {
            int tempArticleId = Integer.parseInt(print.articleId().get());
            if (quantityPerArticle.get(tempArticleId) == null) {
               quantityPerArticle.put(tempArticleId, 0);
            }
            // The entry is seeded with 0 just above, so this addition always has a stored value to
            // add to.
            quantityPerArticle.put(tempArticleId, quantityPerArticle.get(tempArticleId) + print.quantity().get());
         }

         Money totalAmount = null;
         for (Map.Entry<Integer, Integer> entry : quantityPerArticle.entrySet()) {
            int articleId = entry.getKey();
            Money amount = null;
            try {
               // Each article is priced once for its total quantity with the provider's default
               // delivery type. A missing entity is logged and leaves amount null.
               amount = articleProvider.getArticlePriceMultipliedByQuantity(
                     articleId,
                     entry.getValue(),
                     CEWECartManager.getDefaultDeliveryType(articleProvider),
                     true
               );
            } catch (EntityNotFoundException e) {
               LoggerFactory.getLogger(getClass()).error("Error getting deliveryType!", e);
            }
            // Unpriced articles are left out of the sum. totalAmount stays null until the first
            // priced article, so when nothing can be priced, including an empty list, the result
            // is a NoData error.
            if (amount != null) {
               if (totalAmount == null) {
                  totalAmount = amount;
               } else {
                  totalAmount = totalAmount.add(amount);
               }
            }
         }
         if (totalAmount == null) {
            return Result.err(new DSErr(DSErr.DSErrType.NoData));
         }
         return Result.ok(totalAmount);

      });
   }

   @Override
   protected List<ModelArticleSummary> getPartPrices(Collection<Print> printCollection) throws InterruptedException {
      HashMap<Integer, Integer> quantityPerArticle = new HashMap<>();
      for (Print print : printCollection) {
         int tempArticleId = Integer.parseInt(print.articleId().get());
         int quantity = print.quantity().get();
         // The lambda adds two quantities and is used for an id that is already present, grouping
         // prints the same way calculatePrice does.
         Collections.mergeAndGet(quantityPerArticle, tempArticleId, quantity, (integer, integer2) -> integer + integer2);
      }
      // The summed map is turned into sorted article summaries; the sort order is decided by
      // UtilArticleSummaries.
      return UtilArticleSummaries.getSortedArticleSummaries(getContext(), quantityPerArticle);
   }

   /**
    * Loads the print formats available via XTCI.
    */
   @Override
   @NotInMain
   protected List<PrintType> getPrintFormats() {
      return UtilPrintTypes.getXTCIPrintFormats(getContext());
   }

   @Override
   protected boolean showPriceDisclaimer() {
      // Unlike the DFM list, no store location is checked here, so the disclaimer is shown
      // unconditionally.
      return true;
   }


}
