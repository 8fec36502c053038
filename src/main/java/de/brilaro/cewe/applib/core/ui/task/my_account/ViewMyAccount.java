/*
 * Hosts the account pages: an overview list of categories and a detail page for the entry chosen.
 * The constructor starts a polling loop that waits until the view is on screen and attached to a
 * window, then posts init. init loads the XTCI service, builds a fragment-like container, and
 * shows either a login dialog or the overview. Choosing a list item maps its id to a DetailPage
 * and pushes that page as a subview. On phones, back rebuilds the overview. On tablets the
 * overview stays in place and the greeting fills the detail pane. When no step back is left
 * inside, back calls the listener set by the owner.
 */
package de.brilaro.cewe.applib.core.ui.task.my_account;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import de.brilaro.android.core.ui.lifecycle.UIStates;
import de.brilaro.android.core.ui.lifecycle.UIStates.UIDirection;
import de.brilaro.android.core.utils.UtilsAndroid;
import de.brilaro.android.views.scrollviews.FixedScrollView;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.modules.CWMAnalytics;
import de.brilaro.cewe.applib.core.modules.CWMResources;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.form.ButtonWithLoadingIndicator;
import de.brilaro.cewe.applib.core.ui.form.TextInputWithHint;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.login.DialogLogin;
import de.brilaro.cewe.applib.core.ui.views.IActionBarCallback;
import de.brilaro.cewe.applib.core.ui.views.IBackButtonDispatchable;
import de.brilaro.cewe.applib.core.ui.views.ViewContainerFragmentLike;
import de.brilaro.cewe.applib.core.ui.views.ViewPercentContentHor;
import de.brilaro.cewe.applib.core.ui.views.ViewPercentContentHor.ContentParams;
import de.brilaro.cewe.resources.ArticleProvider;
import de.brilaro.cewe.xtci.CWMXTCIService;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.cewe.xtci.XTCIException;
import de.brilaro.cewe.xtci.XTCIService;
import de.brilaro.cewe.xtci.XTCIServiceException;
import de.brilaro.cewe.xtci.enums.DeliveryType;
import de.brilaro.core.collections.Collections;
import de.brilaro.core.concurrent.Forked;
import de.brilaro.core.concurrent.SimpleCondition;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class ViewMyAccount extends FrameLayout implements IBackButtonDispatchable {

   /**
    * dispatchDraw checks this flag, so nothing is drawn until the view is visible.
    */
   protected boolean mVisible = false;
   protected boolean mAttachedToWindow = false;
   /**
    * Ensures init is posted only once.
    */
   private boolean mConstructed = false;

   // Used in a function where an unused variable is necessary.
   protected Rect mTrashRect = new Rect();

   private ViewContainerFragmentLike mMainLayout;

   /**
    * Stays null until init runs. Only phones ever return to CATEGORIES.
    */
   private CurrentState mCurrentState;
   private XTCIService mXtciService;
   private View.OnClickListener mBackButtonListener;
   private IActionBarCallback mActionBarCallback;
   protected UIController mController;

   public ViewMyAccount(@NonNull Context context) {
      this(context, null);
   }

   public ViewMyAccount(@NonNull Context context, @Nullable AttributeSet attrs) {
      this(context, attrs, 0);
   }

   public ViewMyAccount(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
      super(context, attrs, defStyleAttr);

      mController = UIController.getInstance(context);

      // At this point the view is not attached yet, so this first check fails and the loop reposts
      // itself every 50 ms until the view becomes visible.
      checkVisibilityAndStartLoading();
   }

   public void setBackButtonListener(OnClickListener backButtonClickListener) {
      mBackButtonListener = backButtonClickListener;
   }

   /**
    * Runs only through the post in checkVisibilityAndStartLoading. mMainLayout and mXtciService
    * are null before it runs, so the page-switching methods must not be called earlier.
    */
   public void init(UIController controller) {
      CWMAnalytics analytics = controller.getCEWE().getModule(CWMAnalytics.class);
      analytics.getAnalytics()
              .setActiveScreen(this.getClass().getSimpleName(), controller.getActivity());
      mCurrentState = CurrentState.CATEGORIES;
      setBackgroundColor(Color.WHITE);
      CWMXTCIService service = mController.getCEWE().getModule(CWMXTCIService.class);
      mXtciService = service.getXTCI();
      mMainLayout = new ViewContainerFragmentLike(getContext(), mController);
      mMainLayout.setScrollContainer(true);
      addView(mMainLayout);
      setupActionBar(R.string.nav_account);

      if (!mXtciService.isLoggedIn()) {
         createLoginDialog();
      } else {
         switchToFirstView();
      }
   }


   @Override
   protected void dispatchDraw(Canvas canvas) {
      // While the view is not visible its children are not drawn, though they are still measured
      // and laid out.
      if (mVisible) {
         super.dispatchDraw(canvas);
      }
   }

   @Override
   protected void onAttachedToWindow() {
      super.onAttachedToWindow();
      mAttachedToWindow = true;
   }

   @Override
   protected void onDetachedFromWindow() {
      super.onDetachedFromWindow();
      mAttachedToWindow = false;
   }

   /**
    * Reposts itself every 50 ms in every case except the visible, not-yet-constructed one. After
    * init it therefore keeps tracking visibility and calls invalidate on each change, so
    * dispatchDraw shows or hides the content.
    */
   protected synchronized void checkVisibilityAndStartLoading() {
      // getGlobalVisibleRect reports whether any part of the view is on screen. The rectangle it
      // fills in is not used.
      boolean wasVisible = getGlobalVisibleRect(mTrashRect);
      boolean changedVisibility = wasVisible != mVisible;
      if (changedVisibility) {
         invalidate();
      }
      mVisible = wasVisible;

      if (mVisible && !mConstructed) {
         if (mAttachedToWindow) {
            // The flag is set before posting, so a later check cannot post init a second time.
            mConstructed = true;
            mController.post(() -> init(mController));
         }
      } else {
         mController.postDelayed(this::checkVisibilityAndStartLoading, 50);
      }
   }

   public void setActionBarCallback(IActionBarCallback actionBarCallback) {
      this.mActionBarCallback = actionBarCallback;
   }

   /**
    * Has an effect only after init. Before that, init sets up the action bar itself.
    */
   public void enableActionBar() {
      if (mConstructed) {
         setupActionBar(R.string.nav_account);
      }
   }

   private void setupActionBar(int actionBarTitleStringRes) {
      if (mActionBarCallback != null) {
         mActionBarCallback.setActionBar(getContext().getString(actionBarTitleStringRes));
      }
   }

   /**
    * Cancelling or logging out leaves through the back handling. Logging in or registering opens
    * the overview.
    */
   private void createLoginDialog() {
      DialogLogin.show(mController, new DialogLogin.ListenerLogin() {
         @Override
         public void onCancel() {
            dispatchBackButtonClick();
         }

         @Override
         public void onLoggedIn() {
            switchToFirstView();
         }

         @Override
         public void onLoggedOut() {
            dispatchBackButtonClick();

         }

         @Override
         public void onRegisteredAndLoggedIn() {
            switchToFirstView();
         }
      });
   }

   private void switchToFirstView() {
      mMainLayout.addMainView(createMainPage());
      setupActionBar(R.string.nav_account);

      // On tablets the state jumps straight to DETAILS, and the greeting fills the detail pane
      // next to the overview.
      if (mMainLayout.isTabletView()) {
         mCurrentState = CurrentState.DETAILS;
         switchToGreeting(UIStates.UIDirection.Forward);
      }
   }

   private void switchToGreeting(UIStates.UIDirection direction) {
      View greetingPage = createGreetingView();
      setupActionBar(R.string.nav_account);
      mMainLayout.addSubView(greetingPage, direction);
   }

   private View createGreetingView() {

      ViewMyAccountGreeting view = new ViewMyAccountGreeting(mController, mXtciService, () ->
              goBack());
      ContentParams vlp = new ContentParams();
      // The content takes 60 % of the width in landscape. It is wrapped in a scroll view with
      // fillViewport, so short content still fills the height.
      vlp.widthPercentLandscape = 0.60f;
      ViewPercentContentHor sr = new ViewPercentContentHor(getContext(), view, vlp);
      FixedScrollView scrollView = new FixedScrollView(getContext());
      scrollView.setFillViewport(true);
      scrollView.addView(sr);
      return scrollView;
   }

   /**
    * Each page gets callbacks: goBack leaves the screen, and showGreeting returns to the greeting
    * on tablets or to the overview on phones. The whole content is wrapped the same way as the
    * greeting.
    */
   @Nullable
   private View createDetailView(DetailPage detailPage) {
      View detailView = null;

      switch (detailPage) {
         case PASSWORD:
            detailView =
                    new ViewMyAccountChangePassword(mController, mXtciService, this::goBack,
                            this::showGreeting);
            break;
         case EMAIL:
            detailView = new ViewMyAccountChangeEmail(mController, mXtciService, this::goBack,
                    this::showGreeting);
            break;
         case BILLING:
            detailView =
                    new ViewMyAccountChangeBilling(mController, mXtciService, this::goBack,
                            this::showGreeting);
            break;
         case NEWSLETTER:
            detailView =
                    new ViewMyAccountChangeNewsletter(mController, mXtciService, this::goBack,
                            this::showGreeting);
            break;
         case FILIAL:
            detailView =
                    new ViewMyAccountSelectFilial(mController, mXtciService, this::showGreeting,
                            this::goBack, this::showGreeting);
            break;
         case DELETE_PAYMENT_DATA:
            detailView =
                    new ViewMyAccountDeletePaymentData(getContext());
            break;
         case DELETE:
            detailView = new ViewMyAccountDeleteAccount(mController, mXtciService, null,
                    this::goBack);
            break;
         case LOGOUT:
            detailView = new ViewMyAccountLogout(mController, mXtciService, this::goBack,
                    this::onLogoutSuccess);
            break;
      }

      if (detailView != null) {
         ContentParams vlp = new ContentParams();
         vlp.widthPercentLandscape = 0.60f;
         ViewPercentContentHor sr = new ViewPercentContentHor(getContext(), detailView, vlp);
         FixedScrollView scrollView = new FixedScrollView(getContext());
         scrollView.setFillViewport(true);
         scrollView.addView(sr);
         return scrollView;
      } else {
         TextView testView = new TextView(getContext());
         testView.setText("TODO");
         testView.setGravity(Gravity.CENTER);
         testView.setTextAppearance(getContext(), R.style.TextAppearance_Large);
         return testView;
      }
   }

   /**
    * Does nothing when the owner has set no back listener.
    */
   private void goBack() {
      if (mBackButtonListener != null) {
         mBackButtonListener.onClick(ViewMyAccount.this);
      }
   }

   /**
    * Returns to the overview on phones and then asks for a new login.
    */
   protected void onLogoutSuccess() {
      switchToPreviousSubView();
      createLoginDialog();
   }


   /**
    * CATEGORIES falls through into DETAILS, so the state changes and the page opens in one step.
    * The state is already DETAILS even when the id maps to no page. For example, id 2 opens
    * BILLING with its title, while id 9 returns false.
    */
   private boolean switchToNextSubView(long itemId) {
      UIDirection forward = UIStates.UIDirection.Forward;
      switch (mCurrentState) {
         case CATEGORIES:
            mCurrentState = CurrentState.DETAILS;
         case DETAILS:
            DetailPage detailPage =
                    ViewMyAccount.DetailPage.fromId((int) itemId);
            if (detailPage != null) {
               View view = createDetailView(detailPage);
               if (view != null) {
                  setupActionBar(detailPage.stringRes);
                  mMainLayout.addSubView(view, forward);
                  return true;
               }
            }
            break;
      }

      return false;
   }

   /**
    * Tablets push a new greeting forward. Phones step back to the overview.
    */
   private void showGreeting() {
      if (mMainLayout.isTabletView()) {
         switchToGreeting(UIStates.UIDirection.Forward);
      } else {
         switchToPreviousSubView();
      }
   }


   /**
    * Closes the keyboard in every case. Only a phone showing details steps back, and it does so by
    * pushing a freshly built overview with the backward direction. In any other case it returns
    * false, so dispatchBackButtonClick falls back to goBack.
    */
   private boolean switchToPreviousSubView() {
      closeKeyboard();

      UIDirection backward = UIStates.UIDirection.Backward;
      switch (mCurrentState) {
         case DETAILS:
            if (!mMainLayout.isTabletView()) {
               mCurrentState = CurrentState.CATEGORIES;
               setupActionBar(R.string.nav_account);
               View mainPage = createMainPage();
               mMainLayout.addSubView(mainPage, backward);
               return true;
            }
            break;
      }
      return false;
   }

   /**
    * Repeats the conditions of switchToPreviousSubView without its side effects. The two must stay
    * in step.
    */
   private boolean isSwitchToPreviousSubViewAvailable() {

      switch (mCurrentState) {
         case DETAILS:
            if (!mMainLayout.isTabletView()) {
               return true;
            }
            break;
      }
      return false;
   }

   private void closeKeyboard() {
      UtilsAndroid.closeKeyboard(mController.getContext(), this.getWindowToken());

   }

   /**
    * The overview passes the clicked item's id to switchToNextSubView. The last argument is true
    * on phones.
    */
   private View createMainPage() {
      return new ViewMyAccountOverview(mController, mXtciService, (parent, view, position,
                                                                   id) -> switchToNextSubView(id),
              !mMainLayout.isTabletView());
   }

   /**
    * Always reports the back press as handled, either as a step back inside the screen or through
    * the owner's listener.
    */
   @Override
   public boolean dispatchBackButtonClick() {

      if (!switchToPreviousSubView()) {
         goBack();
      }

      return true;
   }

   @Override
   public Runnable getHierarchyUpAction() {
      // An up action is offered only when a step back inside the screen exists. Otherwise this
      // returns null.
      if (isSwitchToPreviousSubViewAvailable()) {
         return () -> switchToPreviousSubView();
      }
      return null;
   }

   /**
    * The save button starts disabled even if the fields are already filled. After any text change
    * in any field it is enabled only when every field is non-empty. For example, with two fields
    * where one is empty, it stays disabled.
    */
   static void addSaveButtonEnableListener(ButtonWithLoadingIndicator saveButton,
                                           TextInputWithHint... editTextsForListeners) {
      saveButton.setViewState(ButtonWithLoadingIndicator.ViewState.DISABLED);
      for (TextInputWithHint editTextForListeners : editTextsForListeners) {
         editTextForListeners.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
               boolean enable = true;
               for (TextInputWithHint editTextForListeners : editTextsForListeners) {
                  if (editTextForListeners.getText() == null || editTextForListeners.getText
                          ().isEmpty()) {
                     enable = false;
                  }
               }
               if (enable) {
                  saveButton.setViewState(ButtonWithLoadingIndicator.ViewState.ENABLED);
               } else {
                  saveButton.setViewState(ButtonWithLoadingIndicator.ViewState.DISABLED);
               }
            }
         });
      }
   }

   private enum CurrentState {
      CATEGORIES, DETAILS
   }

   /**
    * fromId maps ids to declaration order, so PASSWORD is 0 and LOGOUT is 7. Reordering the
    * constants changes which page an id opens.
    */
   enum DetailPage {
      PASSWORD(R.string.my_account_overview_change_password),
      EMAIL(R.string.my_account_overview_change_email),
      BILLING(R.string.my_account_overview_change_billing_address),
      NEWSLETTER(R.string.my_account_overview_newsletter_and_notifications),
      FILIAL(R.string.my_account_overview_change_last_shop),
      DELETE_PAYMENT_DATA(R.string.my_account_delete_payment_data_title),
      DELETE(R.string.my_account_overview_delete_account),
      LOGOUT(R.string.my_account_overview_logout);

      int stringRes;

      DetailPage(int stringRes) {
         this.stringRes = stringRes;
      }

      /**
       * For example, ids -1 and 8 return null.
       */
      static DetailPage fromId(int id) {
         if (id < 0 || id >= DetailPage.values().length) {
            return null;
         } else {
            return DetailPage.values()[id];
         }
      }


      /**
       * The store choice is shown only when point-of-sales delivery exists. A missing entity hides
       * it.
       */
      static boolean isSelectFilialValid(ArticleProvider artProv) {
         try {
            return artProv.getDeliveryTypes().contains(DeliveryType.POINT_OF_SALES);
         } catch (EntityNotFoundException e) {
            return false;
         }
      }

      /**
       * Blocks the calling thread until the background check signals. The flag holds the negated
       * result: true means the user is not an SSO partner. If the check fails, the flag stays
       * false and the delete page is hidden.
       */
      static boolean isDeleteAccountValid(XTCIService xtci) {

         AtomicBoolean isSSOPartner = new AtomicBoolean(false);
         SimpleCondition wait = new SimpleCondition();
         Forked.fork(() -> {
            try {
               isSSOPartner.set(!UtilMyAccount.isSSOPartner(xtci));
            } catch (XTCIException | XTCIServiceException e) {
            }
            wait.signal();
         });

         wait.awaitUninterruptibly();

         return isSSOPartner.get();
      }

      /**
       * Keeps every page except three. NEWSLETTER is dropped when a resource flag disables it,
       * FILIAL needs point-of-sales delivery, and DELETE is only for non-SSO users. Because of
       * that last check this call blocks until the network lookup finishes.
       */
      static List<DetailPage> getValidValues(UIController uiController) {
         XTCIService xtci =
                 uiController.getCEWE().getModule(CWMXTCIService.class).getXTCI
                         ();

         ArticleProvider artProv =
                 uiController.getCEWE().getModule(CWMResources.class).getFactory
                         ().getArticleProvider();

         return Collections.filter(Arrays.asList(DetailPage.values()), (v) -> {
            switch (v) {
               case NEWSLETTER:
                  boolean disabledByConfig = uiController.getContext().getResources().getBoolean(R
                          .bool.disable_newsletter_checkboxes);
                  return !disabledByConfig;
               case FILIAL:
                  return isSelectFilialValid(artProv);
               case DELETE:
                  return isDeleteAccountValid(xtci);
            }
            return true;
         });
      }
   }
}
