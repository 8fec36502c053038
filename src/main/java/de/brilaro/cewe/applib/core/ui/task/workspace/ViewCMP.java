/*
 * A single-child layout that shows the online projects state held in a ViewModel. setModel stores
 * the model and passes its DTHeadlineState value to setView, which reads the DTO again for the
 * ready-project count. setView then replaces the current child with one panel per RemoteState.
 * setModel must run before setView, because setView dereferences mModel. The logout callback lives
 * on the outer view and is read by the logged-in panel only when it is clicked. AbsView gives the
 * offline and logged-out panels a shared header row (icon and right-hand text button) above a
 * padded body.
 */
package de.brilaro.cewe.applib.core.ui.task.workspace;

import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.dialogs.Dlg;
import de.brilaro.android.sourcemanager.ContextProvider;
import de.brilaro.android.sourcemanager.DefaultSourceNameProvider;
import de.brilaro.android.sourcemanager.ISourceManager;
import de.brilaro.android.sourcemanager.SM;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.analytics.actions.ExternalAction;
import de.brilaro.cewe.applib.core.ui.dialog.DialogWebsite;
import de.brilaro.cewe.applib.core.utils.UtilResources;
import de.brilaro.cewe.applib.core.utils.WDYHtml;
import de.brilaro.wdg.android.AndroidBitmap;
import de.brilaro.wdg.android.AndroidGraphics;

import org.slf4j.LoggerFactory;

import std.Optional;
import std.Panic;
import std.Result;
import std.concurrent.Exec;
import std.datasource.abstractions.dao.DTCount;
import std.datasource.abstractions.dao.FieldEnum;
import std.datasource.abstractions.dao.ImmutableDataTransfer;

/**
 * Displays whether the user is logged in to the online projects service.
 */
public class ViewCMP extends LinearLayout {
   /**
    * Both this layout and the logged-in panel take their Context from this provider.
    */
   private final ContextProvider mContextProvider;
   private final AdapterProjects mAdapterProjects;
   /**
    * Assigned only in setModel. setView reads its DTO, so it stays null, and setView cannot run,
    * until setModel has been called.
    */
   private ViewModel mModel;
   /**
    * Read at click time rather than at build time, so it can be set before or after the panel
    * exists. While it is null, clicking the logout row does nothing.
    */
   private Runnable  mOnClickLogout;

   // ------------------------------------------
   // Local constants and definitions.
   // ------------------------------------------

   private static final int DIP_PAD  = 8;
   /**
    * Passed to TextView.setTextSize(float), which treats the value as scaled pixels.
    */
   private static final int TEXT_SIZE = 18;

   // ------------------------------------------
   // Constructing and initialization.
   // ------------------------------------------

   public ViewCMP(final ContextProvider contextProvider, final AdapterProjects adapterProjects) {
      super(contextProvider.getContext());
      mAdapterProjects = adapterProjects;
      mContextProvider = contextProvider;
   }

   // ------------------------------------------
   // Protected methods.
   // ------------------------------------------

   @Override
   protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
      // The size is taken whatever the width mode, so for UNSPECIFIED it is whatever the parent
      // passed.
      final int measuredWidth = MeasureSpec.getSize(widthMeasureSpec);

      final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
      final int w;
      // An AT_MOST width is upgraded to EXACTLY, so the panel fills the width on offer instead of
      // shrinking to its content. For example, AT_MOST 1080 px becomes EXACTLY 1080 px.
      if (widthMode == MeasureSpec.AT_MOST || widthMode == MeasureSpec.EXACTLY) {
         w = MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY);
      } else {
         w = MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.UNSPECIFIED);
      }

      // Only the width spec is rewritten. The height spec goes through unchanged.
      super.onMeasure(w, heightMeasureSpec);
   }

   /**
    * will set the view based on the remote state
    * 
    * @param remoteState
    */
   protected void setView(final ProjectsDataSet.RemoteState remoteState) {
      // Read before the switch with a default of 0L when the DTO has no count. Only the LOGGED_IN
      // branch uses it.
      final long numReadyProjects = mModel.getDTO().get(DTCount.class, 0l);

      // Clearing first keeps exactly one child, so repeated calls replace the panel instead of
      // stacking panels.
      removeAllViews();
      // One full-width, wrap-height params object is shared by whichever branch runs.
      LayoutParams pR = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      switch (remoteState) {
         case UNKOWN:
            addView(new ViewUnkown(getContext()),pR);
            break;
         case LOGGED_IN:
            addView(new ViewLoggedIn(mContextProvider, mAdapterProjects, numReadyProjects), pR);
            break;

         case NOT_LOGGED_IN:
            // ViewCmpLogin declares onLogin abstract, so an anonymous subclass is needed to place
            // it here.
            addView(new ViewCmpLogin(getContext()) {
                        @Override
                        protected void clickAdvertisement(final View view) {

                        }

                        @Override
                        protected void login(final View view) {

                        }

                        @Override
                        protected void forgotPassword(final View view) {

                        }

                        @Override
                        protected void clickRegister(final View view) {

                        }

                        @Override
                        protected void onLogin() {

                        }
                     },pR );
            break;
         case NO_INTERNET:
            // The adapter is handed in so that the panel's retry text can trigger a refresh.
            addView(new ViewNoInternet(getContext(),mAdapterProjects),pR);
            break;
         default:
            // Reached for any RemoteState constant not handled by the cases above.
            throw new Panic();
      }
   }


   /**
    * displays nothing
    */
   private static class ViewUnkown extends View {
      ViewUnkown(Context context) {
         super(context);
         UIProperties.dipToPix(32f);

         ProgressBar progressBar = new ProgressBar(getContext());
         progressBar.setIndeterminate(true);
      }
   }

   /**
    * displays the current indicator, that the app is not online
    */


   private static class ViewNoInternet extends AbsView {

      /**
       * INVISIBLE rather than GONE, so the hidden header button still takes up its place in the
       * header row.
       */
      ViewNoInternet(Context caller, AdapterProjects adapterProjects) {
         super(caller);
         getButtonRight().setVisibility(INVISIBLE);

         // textview message
         final TextView messageNoInet = new TextView(getContext());
         messageNoInet.setText(R.string.online_projects_offline);
         getBody().addView(messageNoInet, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

         // clickable link
         final TextView clickableRetry = new TextView(getContext());
         clickableRetry.setText(R.string.dfm_retry);
         // Retry only asks the adapter to refresh. The panel itself does not change, and a new
         // state has to arrive through setModel.
         clickableRetry.setOnClickListener(v -> adapterProjects.refresh() );
         getBody().addView(clickableRetry, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
      }
   }

   /**
    * displays the logout button
    */
   private class ViewLoggedIn extends LinearLayout {

      ViewLoggedIn(final ContextProvider contextProvider, final AdapterProjects adapterProjects, final long numReadyProjects) {
         super(contextProvider.getContext());

         setOrientation(VERTICAL);


         // Adds 22 dp of vertical padding above and below the logout text, converted to pixels.
         int pad = UIProperties.dipToPix(22f);
         setPadding(0, pad, 0, pad);

         // main
         final TextView logOutButton = new TextView(getContext());
         // The dimension resource is already resolved to pixels, so COMPLEX_UNIT_PX applies it
         // without scaling it a second time.
         logOutButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimension(R.dimen.text_size_smaller_medium));
         logOutButton.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
         logOutButton.setTextColor(getContext().getResources().getColor(R.color.href));
         logOutButton.setText(R.string.sc_button_logout);


         LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
         params.gravity = Gravity.CENTER_HORIZONTAL;

         addView(logOutButton, params);

         // The background and the click listener are set on the whole row, not on the text, so the
         // full row width is the touch target.
         setBackgroundDrawable(getContext().getResources().getDrawable(R.drawable.blue_if_clicked));

         // This is an inner (non-static) class so that it can reach the outer mOnClickLogout,
         // which is checked on every click.
         setOnClickListener(v -> {
            if (mOnClickLogout != null) {
               mOnClickLogout.run();
            }
         });
      }
   }


   /**
    * displays the current indicator, that the user is not logged on
    */
   private class ViewLoggedOut extends AbsView {

      ViewLoggedOut(final ContextProvider contextProvider, final AdapterProjects adapterProjects) {
         super(contextProvider.getContext());
         getButtonRight().setText(R.string.cmp_advertisement_button_register_and_login);

         // handle events
         getButtonRight().setOnClickListener(v -> {
            // Shows the UNKOWN placeholder while the login runs. The Optional from
            // getSourceBySourceId is unwrapped with get(), so the source must be registered.
            setView(ProjectsDataSet.RemoteState.UNKOWN);

            ISourceManager.ISource source = SM.get().getSourceBySourceId("SourceCWCloud").get();
            // The completion runs on the Exec.inMain executor. It re-applies the current model
            // through setModel, which swaps this panel out, and then asks the adapter to refresh.
            source.login(contextProvider).whenDone(Exec.inMain(), (r) -> {
               setModel(mModel);
               adapterProjects.refresh();
               return Result.none();
            });
         });

         // main
         LinearLayout horizontalLayout = new LinearLayout(contextProvider.getContext());
         horizontalLayout.setOrientation(HORIZONTAL);

         ImageView logo = new ImageView(contextProvider.getContext());
         logo.setMaxHeight(UIProperties.dipToPix(120));
         logo.setMaxWidth(UIProperties.dipToPix(120));
         logo.setMinimumWidth(UIProperties.dipToPix(120));
         logo.setMinimumHeight(UIProperties.dipToPix(120));

         // Decodes the raw resource through AndroidGraphics, casts the result to AndroidBitmap and
         // unwraps it into a platform Bitmap for the ImageView.
         logo.setImageBitmap(((AndroidBitmap) AndroidGraphics.getInstance().decodeStream(contextProvider.getContext().getResources().openRawResource(R.drawable.cmp_icon))).unwrap()
         );

         LayoutParams logoParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
         logoParams.gravity = Gravity.TOP;
         horizontalLayout.addView(logo, logoParams);


         LinearLayout verticalLayout = new LinearLayout(contextProvider.getContext());
         verticalLayout.setOrientation(VERTICAL);

         TextView advertisementText = new TextView(getContext());
         advertisementText.setText(getResources().getString(R.string.online_projects_teaser));
         advertisementText.setIncludeFontPadding(true);
         verticalLayout.addView(advertisementText, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));


         final TextView clickableLink = new TextView(getContext());
         final String linkName = getContext().getResources().getString(R.string.online_projects_url);
         final String linkInfo = String.format("<font color=\"%s\">%s<font>", UtilResources.getHTMLColor(getContext().getResources(), R.color.href), linkName);
         final String linkText = getContext().getResources().getString(R.string.cmp_additional_info, linkInfo);
         clickableLink.setText(WDYHtml.fromHtml(linkText, 256, null, null));
         clickableLink.setPadding(0, getDefaultPadding(), 0, 0);
         clickableLink.setOnClickListener(v -> {
            // Logs the analytics event first, then opens the URL in the website dialog.
            adapterProjects.getAnalytics().eventExternal(ExternalAction.MYPHOTOS_LOGIN);
            onExternalAction(getContext().getString(R.string.online_projects_url));
         });
         verticalLayout.addView(clickableLink, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

         horizontalLayout.addView(verticalLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
         // Left padding separates the text column from the logo.
         verticalLayout.setPadding(getDefaultPadding(), 0, 0, 0);

         getBody().addView(horizontalLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
      }
   }

   // ------------------------------------------
   // Local classes.
   // ------------------------------------------


   private static abstract class AbsView extends LinearLayout {

      /**
       * Built in the constructor and exposed to subclasses through package accessors. Subclasses
       * fill getBody and configure getButtonRight.
       */
      private final ImageView mTextTitle;
      private final TextView  mButtonRight;
      private final int       mPadding;
      private final LinearLayout mBody;

      AbsView(Context context) {
         super(context);

         setOrientation(VERTICAL);

         // headline @ top
         LinearLayout horizontalWrapper = new LinearLayout(getContext());
         horizontalWrapper.setOrientation(HORIZONTAL);
         // With a weight sum of 1, the icon's weight of 1 and the button's weight of 0, the icon
         // takes whatever width the button leaves over.
         horizontalWrapper.setWeightSum(1f);

         // left label
         this.mTextTitle = new ImageView(getContext());
         mTextTitle.setImageDrawable(getContext().getResources().getDrawable(R.drawable.ic_projects_myphotos));
         mTextTitle.setScaleType(ImageView.ScaleType.FIT_START);
         mTextTitle.setMinimumHeight(UIProperties.dipToPix(32));

         // The icon is fixed at 32 dp high, matching its minimum height.
         horizontalWrapper.addView(mTextTitle, new LayoutParams(LayoutParams.WRAP_CONTENT, UIProperties.dipToPix(32), 1));

         // right button
         this.mButtonRight = new TextView(getContext());
         mButtonRight.setTextColor(getResources().getColor(R.color.white));
         mButtonRight.setBackgroundDrawable(getResources().getDrawable(R.drawable.transparent_tile));
         mButtonRight.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
         mButtonRight.setTextSize(TEXT_SIZE);
         horizontalWrapper.setBackgroundColor(getResources().getColor(R.color.cd_main));

         // Computed once and reused for the header, the body and getDefaultPadding. With DIP_PAD =
         // 8 this is 8 dp in pixels.
         mPadding = UIProperties.dipToPix(DIP_PAD);
         horizontalWrapper.setPadding(mPadding, mPadding, mPadding, mPadding);
         horizontalWrapper.addView(mButtonRight, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, 0));

         addView(horizontalWrapper, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

         // this wraps the content
         this.mBody = new LinearLayout(getContext());
         mBody.setOrientation(VERTICAL);
         mBody.setPadding(mPadding, mPadding, mPadding, mPadding);
         addView(mBody, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
      }

      int getDefaultPadding() {
         return mPadding;
      }

      LinearLayout getBody() {
         return mBody;
      }

      TextView getButtonRight() {
         return mButtonRight;
      }

      /**
       * Opens the URL in a DialogWebsite. Of the three callbacks, only onError acts: it shows an
       * error dialog and logs a warning.
       */
      protected void onExternalAction(final String url) {
         final DialogWebsite dlg = new DialogWebsite(getContext(), url, new DialogWebsite.DialogWebsiteListener() {
            @Override
            public void onComplete(final Bundle values) {

            }

            @Override
            public void onCancel() {

            }

            @Override
            public void onError(final DialogWebsite.DialogWebsiteError error) {
               Dlg.fixShowError(getContext(), error, Optional.some(new DefaultSourceNameProvider()));
               LoggerFactory.getLogger(getClass()).warn("failed to open website", error);

            }
         });
         dlg.show();
      }
   }

   /**
    * sets the remote state
    * 
    * @param viewModel
    */
   public void setModel(final ViewModel viewModel) {
      this.mModel = viewModel;
      // If the DTO carries no DTHeadlineState, this falls back to UNKOWN.
      setView(mModel.getDTO().get(ViewCMP.DTHeadlineState.class, ProjectsDataSet.RemoteState.UNKOWN));
   }

   /**
    * holds the remote state as a data payload
    */
   public static class DTHeadlineState extends ImmutableDataTransfer<ProjectsDataSet.RemoteState> implements FieldEnum<ProjectsDataSet.RemoteState> {

      /**
       * assembles from the basic state
       * 
       * @param remoteState
       */
      public DTHeadlineState(final ProjectsDataSet.RemoteState remoteState) {
         super(remoteState);
      }

      @Override
      public DTHeadlineState setValue(final ProjectsDataSet.RemoteState remoteState) {
         return new DTHeadlineState(remoteState);
      }
   }

   /**
    * Takes effect on the next click on the logged-in row, even if that row already exists.
    */
   public void setOnClickLogout(final Runnable runnable) {
      mOnClickLogout = runnable;
   }
}
