/*
 * Builds a vertical form with the project name (editable or disabled), the selected product's name
 * and a price block with a shipping notice, and computes that price on background threads.
 * getContentView must run before any recalculation, because it creates the price label that the
 * workers write to. Each calculation is forked into one shared thread group, stops the previous
 * worker and posts its text back through main.run. The price comes from a temporary cart holding
 * the project, with the delivery type taken from the app's main cart, and leaves out shipping.
 * destroy stops every worker in the group.
 */
package de.brilaro.cewe.applib.core.ui.task.editor.configuration;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;

import com.google.android.material.textfield.TextInputEditText;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.modules.CWMCart;
import de.brilaro.cewe.applib.core.ui.Asterisks;
import de.brilaro.cewe.applib.core.ui.Formatter;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.form.TextInputWithHint;
import de.brilaro.cewe.applib.core.ui.form.TextViewWithHint;
import de.brilaro.cewe.cart.CEWECartProperties;
import de.brilaro.cewe.cart.CartManagerFactory;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.resources.module.CWMResources;
import de.brilaro.cewe.wdyppm.v1.ProjectDocument;
import de.brilaro.cewe.xtci.CWMXTCIService;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.cewe.xtci.enums.DeliveryType;
import de.brilaro.core.concurrent.Forked;
import de.brilaro.core.concurrent.Interrupt;
import de.brilaro.core.i18n.Money;
import de.brilaro.core.log.Log;
import de.brilaro.shoppingcart.Cart;
import de.brilaro.shoppingcart.CartManager;
import de.brilaro.shoppingcart.CartOrderpartsCalculations;
import de.brilaro.shoppingcart.CostType;

import java.util.concurrent.ExecutionException;

import org.slf4j.LoggerFactory;

import std.Procedure;

public class ViewConfiguration
{

  // View
  private LinearLayout    mContentView;
  private TextInputWithHint mProjectName;
  private AppCompatTextView mShippingNotice;
  private TextViewWithHint  mProductName;
  private TextViewWithHint  mPriceTxt;


  // Modules
  private UIController mController;

  // Variabless
  private int                      mArticleId;
  private CWProject                mProject;
  /**
   * Read only when getContentView builds the shipping notice, so setPortoIncluded must be called
   * before getContentView to take effect.
   */
  private boolean                  mPortoIncluded;
  /**
   * Most recent price worker; it is read and replaced only inside synchronized(this), so each new
   * worker gets its exact predecessor to stop.
   */
  private Thread                   mPriceCalc;
  /**
   * Child group of the creating thread's group, named after the class; every price worker is
   * forked into it so destroy can stop them all at once.
   */
  private ThreadGroup mThreads = new ThreadGroup(Thread.currentThread().getThreadGroup(), getClass().getSimpleName());


  public ViewConfiguration(UIController controller, int articleId, CWProject project, boolean editable)
  {
    mController = controller;
    mArticleId = articleId;
    mProject = project;
    mPortoIncluded = false;
    // initUI reads mProject and mArticleId, so the fields are assigned first.
    initUI(editable);
  }

  private void initUI(boolean editable)
  {
    Context ctx = mController.getContext();
    int base_with_unit = UIProperties.GetMargin();
    mContentView = new LinearLayout(ctx);
    mContentView.setPadding(base_with_unit, base_with_unit, base_with_unit, base_with_unit);
    mContentView.setOrientation(LinearLayout.VERTICAL);
    mContentView.setFocusable(true);
    mContentView.setFocusableInTouchMode(true);
    mContentView.requestFocus();

    // initial - ProjectName
    mProjectName = new TextInputWithHint(ctx);
    TextInputEditText edit = new TextInputEditText(ctx);
    // A read-only form disables both the inner edit field and its wrapper.
    if(!editable) {
      edit.setEnabled(false);
      mProjectName.setEnabled(false);
    }

    mProjectName.addView(edit);
    mProjectName.setHint(ctx.getString(R.string.property_project_name));
    mProjectName.setSingleLine(true);
    mProjectName.setMinWidth(de.brilaro.android.core.ui.UIProperties.dipToPix(102, 88, 74));

    mProjectName.setEllipsize(TextUtils.TruncateAt.MIDDLE);
    mProjectName.setText(mProject.getDisplayName());
    mContentView.addView(mProjectName);

    // currently selected product (nice to know)
    if (mArticleId != 0) {
      mProductName = new TextViewWithHint(ctx);
      mProductName.setHint(R.string.libcewe1_pricesview_product);
      try {
        String prodName = mController.getCEWE().getModule(CWMResources.class).getFactory()
                .getArticleProvider()
                .getName(mArticleId);
        mProductName.setText(prodName);
        mProductName.setMinEms(5);
        mProductName.setMaxEms(5);
      } catch (EntityNotFoundException e) {
        // The row is still added after a failed lookup, showing its hint with no name.
        LoggerFactory.getLogger(getClass()).warn("failed to retrieve product name for " + mArticleId, e);
      }

      addView(mProductName);
    }

  }

  public void setProductName(String prodName){
    mProductName.setText(prodName);
  }

  /**
   * Each call creates a new price label and shipping notice, appends them to the shared content
   * view and starts a price calculation for mProject, so calling it twice adds a second price
   * block.
   */
  public View getContentView()
  {
    Context ctx = mController.getContext();
    // outer view -> returned
    LinearLayout outerView = new LinearLayout(ctx);
    outerView.setOrientation(LinearLayout.VERTICAL);

    // build current price
    mPriceTxt = new TextViewWithHint(ctx);
    mPriceTxt.setHint(R.string.c_price);

    // init with loading..
    synchronized (this) {
      Thread old = mPriceCalc;
      mPriceCalc = Forked.forkInto(mThreads,()->{
        Money cost = null;
        try {
          // The predecessor is stopped from inside the new worker, before the placeholder text is
          // shown.
          Interrupt.killThread(old);
          main.run(()->{
            mPriceTxt.setText(R.string.ph_calculate_price);
          });

          cost = calculatePrice(mProject);
        } catch (InterruptedException e) {
          // An interrupted worker leaves the label alone, since the worker that replaced it owns
          // the label now.
          return;
        } catch (ExecutionException e) {
          // A failed calculation leaves cost null, which shows the error text below.
          Log.e(getClass(), e);
        }
        final Money fCost = cost;

          main.run(()->{
            if (fCost != null) {
              mPriceTxt.setText(Formatter.formatMoney(mController.getContext(), fCost, Asterisks.LEVEL_NONE));
            } else {
              mPriceTxt.setText(R.string.say_error);
            }
          });
      });
    }

    // shipping notice
    mShippingNotice = new AppCompatTextView(ctx);

    // The strings hold markup, so they are parsed with Html.fromHtml before display.
    if(mPortoIncluded) mShippingNotice.setText(Html.fromHtml(ctx.getString(R.string.c_incl_porto)));
    else mShippingNotice.setText(Html.fromHtml(ctx.getString(R.string.c_plus_porto)));
    mShippingNotice.setTextAppearance(mController.getContext(), R.style.TextAppearance_Footnote);

    // add price to outer view
    outerView.addView(mPriceTxt);

    // add shipping notice under price to outer view
    outerView.addView(mShippingNotice);

    // add outer view containing
    // price
    // shipping notice
    // into the outer view containing everything
    addView(outerView);

    return mContentView;
  }

  public String getProjectName()
  {
    return mProjectName.getText().toString();
  }

  /**
   * Has effect only after getContentView has created the notice; earlier calls are ignored.
   */
  public void setOnShippingNoticeListener(View.OnClickListener listener)
  {
    if (mShippingNotice != null) {
      mShippingNotice.setOnClickListener(listener);
    }
  }

  /**
   * The row is a horizontal LinearLayout (the default orientation): the title wraps its content
   * with a right margin of GetMargin, and the view follows it. The row itself spans the full width
   * with the same margins addView uses.
   */
  public void addRow(TextView title, View view)
  {
    LinearLayout.LayoutParams lp_l = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    lp_l.setMargins(0, 0, UIProperties.GetMargin(), 0);
    LinearLayout layout = new LinearLayout(mController.getContext());

    layout.addView(title, lp_l);
    layout.addView(view);

    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    lp.setMargins(UIProperties.GetPadding() / 2, UIProperties.GetMargin(), UIProperties.GetMargin(), 0);
    mContentView.addView(layout, lp);
  }

  public void addView(View view)
  {
    // Left margin is half the padding; top and right margins are GetMargin; bottom is zero.
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    lp.setMargins(UIProperties.GetPadding() / 2, UIProperties.GetMargin(), UIProperties.GetMargin(), 0);
    mContentView.addView(view, lp);
  }

  public void setPortoIncluded(boolean vaue){
    mPortoIncluded= vaue;
  }

  public void updateProductName(int articleId)
  {
    // The id is stored before the lookup, so a failed lookup leaves the new id with the old label
    // text.
    mArticleId = articleId;
    try {
      String newName = mController.getCEWE().getModule(CWMResources.class).getFactory()
              .getArticleProvider()
              .getName(mArticleId);
      mProductName.setText(newName);
    } catch (EntityNotFoundException e) {
      LoggerFactory.getLogger(getClass()).warn("failed to update Product name in Configuration Dialog", e);
    }
  }

  public void calculatePriceWithDifferentArtId(int articleId)
  {
    calculatePriceWithDifferentArtId(articleId, null);
  }

  /**
   * Prices the project as if it had another article id, optionally after editTask changes the
   * document. Both changes are applied only to a temporary copy, so mProject keeps its article.
   */
  public void calculatePriceWithDifferentArtId(final int articleId, final Procedure<ProjectDocument> editTask)
  {
    synchronized (this) {
      Thread old = mPriceCalc;
      mPriceCalc = Forked.forkInto(mThreads,() -> {
        Money money = null;
        try {
          Interrupt.killThread(old);

          main.run(() -> mPriceTxt.setText(mController.getResources().getString(R.string.ph_calculate_price)));

          // The missing snapshot is thrown here and caught by the Throwable handler below, which
          // shows the error text.
          if (mProject.getHistoryProvider(mProject).getCurrent() == null) throw new IllegalStateException("history snapshot is null");
          // mProject is saved and then copied by its id; the copy is what gets the new article id.
          mProject.save(CWProject.SafeKind.Maintenance);
          CWProject workingProject = mProject.getProjects().createCopy(mProject.getId()).get();
          try {
            ((ProjectDocument) workingProject.getModel().get()).setArticleId(articleId + "");
            if (editTask != null) editTask.apply((ProjectDocument) workingProject.getModel().get());
            money = calculatePrice(workingProject);
          } finally {
            // The copy is removed even when the calculation fails or is interrupted.
            mProject.getProjects().remove(workingProject.getId());
          }

        } catch (InterruptedException e) {
          return;
        } catch (Throwable e) {
          // Any other failure, including the missing-snapshot case, is logged and leaves money
          // null, which shows the error text.
          Log.e(getClass(), e);
        }
        final Money fMoney = money;
        main.run(() -> {
          if (fMoney != null) {
            mPriceTxt.setText(Formatter.formatMoney(mController.getContext(), fMoney, Asterisks.LEVEL_NONE));
          } else {
            mPriceTxt.setText(R.string.say_error);
          }
        });

      });
    }
  }



  @NonNull
  private Money calculatePrice(CWProject workingProject) throws InterruptedException, ExecutionException {
    if (Thread.interrupted()) throw new InterruptedException();
    workingProject.save(CWProject.SafeKind.Maintenance);

    CartManager cartManager = CartManagerFactory.manageCart(new Cart(),
            workingProject.getProjects(),
            mController.getCEWE().getModule(CWMResources.class).getFactory(),
            mController.getCEWE().getModule(CWMXTCIService.class).getXTCI());
    cartManager.resetCart();

    // Set the earlier selected delivery type
    CEWECartProperties newCartProperties = new CEWECartProperties(mController.getCEWE().getModule(CWMCart.class).getCartmanager().getCart().getProperties());
    CEWECartProperties transferredCartProperties = new CEWECartProperties(cartManager.getCart().getProperties());
    transferredCartProperties.setDeliveryType(newCartProperties.getDeliveryType());
    setDeliveryTypeToDefault(transferredCartProperties);
    cartManager.addOrder(workingProject.getId());

    CartOrderpartsCalculations calculations = cartManager.getCartCalculation().get();
    // Thread.interrupted also clears the flag.
    if (Thread.interrupted()) throw new InterruptedException();

    Money shipping = calculations.getCost(CostType.SHIPPING).getGross();
    Money total = calculations.getCost(CostType.TOTAL).getGross();
    return total.subtract(shipping);
  }


  /**
   * Only a null delivery type is replaced, with the first type the article provider lists. An
   * empty list makes get(0) throw out of calculatePrice. On EntityNotFoundException the type stays
   * null.
   */
  private void setDeliveryTypeToDefault(CEWECartProperties cartProperties)
  {
    try {
      if (cartProperties.getDeliveryType() == null) {
        cartProperties.setDeliveryType(mController.getCEWE().getModule(CWMResources.class).getFactory()
                .getArticleProvider()
                .getDeliveryTypes().get(0));
      }
    } catch (EntityNotFoundException e) {
      e.printStackTrace();
    }
  }

  public void destroy()
  {
    // The thread group is stopped from a separate forked thread outside mThreads, so destroy
    // returns at once.
    Forked.fork(()->{
      try {
        Interrupt.killThreadGroup(mThreads);
      } catch (InterruptedException e) {
        //we dont care
      }
    });
    setOnShippingNoticeListener(null);
  }
}
