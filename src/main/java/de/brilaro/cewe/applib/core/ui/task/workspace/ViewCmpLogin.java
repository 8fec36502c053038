/*
 * A login form, inflated from form_login, that SourceCWCloud drives through the IViewCMPLogin
 * interface. The constructor hands init to UIController.asyncViewInit. init finds the fields,
 * wires the clicks and signals mLoaded, which releases the credential accessors that block until
 * the fields exist; it then attaches the layout inside main.run. Each button either calls a
 * listener injected from outside or runs a built-in flow, and the built-in flows are serialised by
 * mUILock.tryLock. Attaching to a window or a configuration change re-inflates the form and keeps
 * the typed credentials. Pending login tasks are destroyed when the view is detached.
 */
package de.brilaro.cewe.applib.core.ui.task.workspace;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.TextRes;
import de.brilaro.android.core.ui.dialogs.DialogBuilderFactory;
import de.brilaro.android.core.ui.layouts.LayoutAboveKeyboard;
import de.brilaro.android.core.utils.Destroyables;
import de.brilaro.android.core.utils.UtilsAndroid;
import de.brilaro.android.sourcemanager.ISourceManager;
import de.brilaro.android.sourcemanager.SM;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.sources.SourceCWCloud;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.form.BaseFormView;
import de.brilaro.cewe.applib.core.ui.form.TextInputWithHint;
import de.brilaro.cewe.applib.core.utils.CustomTagHandler;
import de.brilaro.cewe.applib.core.utils.WDYHtml;
import de.brilaro.cewe.cmp2.account.session.CMPSession;
import de.brilaro.core.concurrent.PostFutureCallback;
import de.brilaro.core.concurrent.SettableFuture;
import de.brilaro.core.concurrent.SimpleCondition;
import de.brilaro.ds.cmp.DataSourceCeweMyPhotos;

import std.Err;
import std.Function;
import std.Result;
import std.concurrent.AsyncErr;
import std.concurrent.Exec;
import std.concurrent.FlatLock;
import std.concurrent.Task;

/**
 * Subclasses must supply onLogin, which the built-in login path calls on success.
 */
public abstract  class ViewCmpLogin extends LayoutAboveKeyboard implements SourceCWCloud.IViewCMPLogin {

   TextInputWithHint mEmail;
   TextInputWithHint mPassword;

   ViewGroup mMainLayout;
   View      mLoginButton;
   View      mForgotPassword;
   TextView  mAdvertisementText;
   View      mRegisterButton;

   /**
    * Gates every credential accessor until init has assigned the field views. reinit resets it
    * before inflating again.
    */
   private final SimpleCondition mLoaded = new SimpleCondition();
   /**
    * Signalled on the first reinit. It tells that first pass, where no layout exists yet, apart
    * from later passes that keep the user's input.
    */
   private final SimpleCondition mInited = new SimpleCondition();
   CMPSession mUploadOnlySession;
   /**
    * Collects login tasks so they can be destroyed on detach. onAttachedToWindow replaces it with
    * a new instance.
    */
   Destroyables mDestroyables = new Destroyables();
   /**
    * A non-null listener replaces the matching built-in flow. A null listener means the built-in
    * flow runs.
    */
   View.OnClickListener mOnForgotPassword = null;
   View.OnClickListener mOnLogin          = null;
   View.OnClickListener mOnRegister       = null;



   /**
    * tryLock ensures only one built-in flow runs at a time. It is released when a flow completes,
    * fails or is cancelled, and on detach.
    */
   protected FlatLock mUILock = new FlatLock();

   public void setUserName(final String email) {
      // Blocks the caller, without reacting to interrupts, until init has assigned mEmail.
      mLoaded.awaitUninterruptibly();
      mEmail.setText(email);
   }

   public void setPassword(final String pwd) {
      mLoaded.awaitUninterruptibly();
      mPassword.setText(pwd);
   }

   public String getUserName() {
      mLoaded.awaitUninterruptibly();
      return mEmail.getText();
   }

   public String getPassword() {
      mLoaded.awaitUninterruptibly();
      return mPassword.getText();
   }


   public void init() {
      mMainLayout = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.form_login, null);
      mEmail = (TextInputWithHint) mMainLayout.findViewById(R.id.email);
      mPassword = (TextInputWithHint) mMainLayout.findViewById(R.id.password);

      mLoginButton = mMainLayout.findViewById(R.id.login_button);
      mForgotPassword = mMainLayout.findViewById(R.id.forgot_password);
      mMainLayout.findViewById(R.id.rememeberme).setVisibility(GONE);
      mAdvertisementText = (TextView) mMainLayout.findViewById(R.id.adv_text);
      mRegisterButton = mMainLayout.findViewById(R.id.register_button);

      // Each field validates itself when its input is finished, showing the error inline.
      mEmail.setInputDoneListener((f) -> {
         validateEmail();
      });

      mPassword.setInputDoneListener((f) -> {
         validatePassword();
      });
      mAdvertisementText.setText(
            WDYHtml.fromHtml(
                  getContext().getResources().getString(R.string.cmp_advertisement),
                  63,
                  null,
                  new CustomTagHandler()
            )
      );


      // Clicks are routed to overridable protected methods, so a subclass can replace any button's
      // behaviour.
      mLoginButton.setOnClickListener(this:: login);
      mForgotPassword.setOnClickListener(this:: forgotPassword);
      mAdvertisementText.setOnClickListener(this:: clickAdvertisement);
      mRegisterButton.setOnClickListener(this:: clickRegister);

      // Signalled once every field and listener is set, which releases the waiting accessors even
      // before the layout is attached.
      mLoaded.signal();
      // Focus and the swap of the single child are done inside main.run.
      main.run(() -> {
         setFocusable(true);
         setFocusableInTouchMode(true);
         requestFocus();


         removeAllViews();
         addView(mMainLayout, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
         invalidate();
         forceLayout();
         invalidate();
      });
   }

   public ViewCmpLogin(@NonNull Context context) {
      super(context);
      // Construction only schedules init, so the fields stay null and the accessors block until
      // init signals.
      UIController.asyncViewInit(this::init);
   }


   protected void reinit() {
      final String name;
      final String password;
      // After the first pass, the current text is read from the live fields. On the first pass,
      // debug builds pre-fill fixed values and other builds use empty strings.
      if (mInited.isSignaled()) {
         name = getUserName();
         password = getPassword();
      } else {
         if (UIController.getInstance(getContext()).isDebug()) {
            name = "tester@mail.example";
            password = "DEBUG_PASSWORD_PLACEHOLDER";
         } else {
            name = "";
            password = "";
         }
         mInited.signal();
      }
      // The reset comes after the values are read, because getUserName and getPassword wait on
      // mLoaded.
      mLoaded.reset();
      removeAllViews();

      UIController.asyncViewInit(() -> {
         init();
         // The saved values are written back only after the new init has assigned the new fields.
         main.run(() -> {
            setUserName(name);
            setPassword(password);
         });
      });
   }

   @Override
   protected void onConfigurationChanged(final Configuration newConfig) {
      super.onConfigurationChanged(newConfig);
      // Re-inflating picks up the resources for the new configuration, and reinit carries the
      // typed text over.
      reinit();
   }


   @Override
   public String getUser() {
      return getUserName();
   }

   @Override
   public String getPwd() {
      return getPassword();
   }

   @Override
   public void setUser(final String s) {
      setUserName(s);
   }

   @Override
   public void setPwd(final String s) {
      setPassword(s);
   }

   @Override
   public void setBtnRequestPasswordListener(final View.OnClickListener onClickListener) {
      mOnForgotPassword = onClickListener;
   }

   @Override
   public void setBtnLoginClickListener(final View.OnClickListener onClickListener) {
      mOnLogin = onClickListener;
   }

   @Override
   public void setBtnRegisterClickListener(final View.OnClickListener onClickListener) {
      mOnRegister = onClickListener;
   }

   protected boolean validateEmail() {
      // The text is lowercased and trimmed for the regex check only. The field keeps what the user
      // typed.
      if (!getUserName().toLowerCase().trim().matches(BaseFormView.EMAIL_VALIDATION_REGEX)) {
         mEmail.setError(getContext().getString(R.string.form_register_entermail));
         return false;
      }
      return true;
   }

   protected boolean validatePassword() {
      if (mPassword.getText().isEmpty()) {
         mPassword.setError(getContext().getString(R.string.form_register_nopassword));
         return false;
      }
      return true;
   }

   public boolean formValidates() {
      // The non-short-circuit & runs both validators, so if both fields are empty, both show an
      // error.
      return validateEmail() & validatePassword();
   }


   protected SourceCWCloud.AuthOptions createAuthOptions(){

       // Every built-in login and register flow uses these options, with retry turned off.
       return new SourceCWCloud.AuthOptions.Builder().setRetry(false);


   }

   protected abstract void onLogin();

   protected void login(final View view) {
      requestFocus();
      // The window token is captured before any asynchronous work, so the keyboard can still be
      // closed when the result arrives.
      final IBinder iBinder = this.getWindowToken();

      if (!formValidates()) {
         return;
      }


      // The injected-listener path does not take mUILock and closes the keyboard at once.
      if (mOnLogin != null) {
         mOnLogin.onClick(view);
         UtilsAndroid.closeKeyboard(getContext(), iBinder);
      } else {
         // If another built-in flow holds the lock, the click is ignored.
         if(!mUILock.tryLock()) {
            return;
         }


         final Task task = Task.create(Exec.inBackground(), () -> {
            final SourceCWCloud.AuthOptions authOptions = createAuthOptions();
            // Passes this view as IViewCMPLogin, so the source reads the credentials through
            // getUser and getPwd.
            Result dataSource = SourceCWCloud.loginAndHandleError(getContext(), (DataSourceCeweMyPhotos) SM.get().getSourceBySourceId("SourceCWCloud").asNullable().getDataSource(),
                  this,
                  SourceCWCloud.getProjectListCmpLogin(ViewCmpLogin.this.getContext(), this, authOptions),
                  authOptions
            );
            if (dataSource.isOk()) {
               return std.Result.ok(dataSource.get());
            } else {
               // Failures are wrapped in an AsyncErr of type Failed that carries the original Err.
               return std.Result.err(new AsyncErr(AsyncErr.AsyncErrType.Failed, (Err) dataSource.getErr()));
            }
         });

         // Both the task and its continuation are registered, so detaching destroys both.
         mDestroyables.addTask(task);
         mDestroyables.addTask(task.whenDone(Exec.inMain(), (Function<Result, Result>) result -> {
            // The lock is released first on every outcome, so the next click can start a new
            // attempt.
            mUILock.unlock();
            if (result.isOk()) {
               onLogin();
               UtilsAndroid.closeKeyboard(getContext(), iBinder);
            } else {
               // After a failure the injected login listener is cleared, so the next click takes
               // the built-in path.
               mOnLogin = null;
            }
            return result;
         }));

      }
   }

   protected void forgotPassword(final View view) {
      // An invalid email stops the flow with a message dialog before any listener or lock is
      // involved.
      if (!validateEmail()) {
         DialogBuilderFactory.showMessageDialog(
               getContext(),
               TextRes.from(""),
               TextRes.from(R.string.cmp_login_error_invalid)
         );
         return;
      }
      if (mOnForgotPassword != null) {
         mOnForgotPassword.onClick(view);
      } else {
         if(!mUILock.tryLock()) {
            return;
         }

         // The lock is held only while onClickForgotPassword runs.
         SourceCWCloud.onClickForgotPassword(getContext(), this);
         mUILock.unlock();
      }

   }

   protected void clickRegister(final View view) {
      if (mOnRegister != null){
         mOnRegister.onClick(view);
      } else {
         if(!mUILock.tryLock()) {
            return;
         }

         // The register dialog completes this future. Every callback on it releases the lock taken
         // above.
         final SettableFuture<SourceCWCloud.IViewCMPLogin> register = SettableFuture.create();
         final SourceCWCloud.AuthOptions authOptions = createAuthOptions();
         SourceCWCloud.showRegisterDialog(getContext(), register, getUser(), getPwd(), SourceCWCloud.getProjectListCmpLogin(getContext(), this, authOptions), authOptions);

         register.addCallback(new PostFutureCallback<SourceCWCloud.IViewCMPLogin>() {
            @Override
            protected void onCompleted(SourceCWCloud.IViewCMPLogin iViewCMPLogin) {
               // Listeners are cleared and the lock released before login runs, so login takes the
               // built-in path and its tryLock succeeds.
               resetListeners();
               mUILock.unlock();
               login(ViewCmpLogin.this);
            }

            @Override
            protected void onFailed(Throwable throwable) {
               mUILock.unlock();
            }

            @Override
            protected void onCancelled(SourceCWCloud.IViewCMPLogin iViewCMPLogin) {
               mUILock.unlock();
            }
         });
      }
   }

   protected void clickAdvertisement(final View view) {
      Intent intent = new Intent(Intent.ACTION_VIEW);
      intent.setData(Uri.parse(getContext().getResources().getString(R.string.online_projects_url)));
      // NEW_TASK lets startActivity work when the Context is not an Activity.
      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

      getContext().startActivity(intent);
   }


   public void resetListeners(){
      mOnLogin = null;
      mOnRegister = null;
      mOnForgotPassword = null;
   }

   @Override
   protected void onDetachedFromWindow() {
      super.onDetachedFromWindow();
      // Destroys the pending tasks and releases the lock, so a flow cut short by detaching does
      // not leave it held.
      mDestroyables.destroy();
      mUILock.unlock();
   }

   @Override
   protected void onAttachedToWindow() {
      super.onAttachedToWindow();

      // The previous instance was destroyed on detach, so tasks added after attaching need a new
      // one.
      this.mDestroyables = new Destroyables();

      // Re-inflating on each attach also restores the credentials captured from the previous
      // layout.
      reinit();
   }


   @Override
   public CMPSession getUploadOnlySession() {
      return mUploadOnlySession;
   }

   @Override
   public void setUploadOnlySession(final CMPSession uploadOnlySession) {
      this.mUploadOnlySession = uploadOnlySession;
   }

   @Override
   public View getView() {
      return this;
   }
}
