/*
 * Exposes a Synology NAS as a file source by connecting a Vfs Synology file system, mounting it at
 * a fixed mount point and serving it through a FileSystemDataSource rooted there. Login first
 * tries settings stored in a private SharedPreferences file. If that connection fails, it shows a
 * dialog on the UI thread and waits on a future for host, user and password. It then connects with
 * those values and stores them only on success. Logout clears the stored settings and disconnects
 * the mount, and the last* fields carry earlier entries into the next dialog.
 */
package de.brilaro.cewe.applib.core.sources;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import de.brilaro.android.core.ui.TextRes;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.dialogs.Dlg;
import de.brilaro.android.sourcemanager.AuthCacheProvider;
import de.brilaro.android.sourcemanager.BaseSource;
import de.brilaro.android.sourcemanager.BaseViewSettings;
import de.brilaro.android.sourcemanager.ContextProvider;
import de.brilaro.android.sourcemanager.ISourceManager;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.std.Box;
import de.brilaro.cewe.std.Std;
import de.brilaro.cewe.std.StrMap;
import de.brilaro.cewe.vfs.FileSystem;
import de.brilaro.cewe.vfs.Vfs;
import de.brilaro.core.concurrent.ListenableFuture;
import de.brilaro.core.concurrent.SettableFuture;
import de.brilaro.go.datasource.FileSystemDataSource;

import org.slf4j.LoggerFactory;

import std.Err;
import std.None;
import std.Result;
import std.annotations.NotInMain;
import std.concurrent.AsyncErr;
import std.datasource.DSErr;

/**
 * The type parameter ties this source to the FileSystemDataSource that createDataSource builds
 * over the mounted NAS.
 */
public class SourceSynology extends BaseSource<FileSystemDataSource> {
    public static final String ID = "SourceSynology";

    public static final String DATASOURCE_ID = "synology";
    /**
     * Both login paths mount here and createDataSource roots its view here, so the data source
     * shows NAS content only after a successful mount.
     */
    public static final String MOUNT_POINT = "/media/synology";

    private static final String LOGIN = "login";
    private static final String PASSWORD = "password";
    private static final String TRUST_CERTIFICATE = "trustCertificate";
    private static final String HTTPS = "https";
    private static final String HOST = "host";
    private static final String PORT = "port";
    private static final String SESSION = "session";
    private static final String EAGER_LOADING = "eagerLoading";
    private static final String EAGER_LIMIT = "eagerLimit";
    /**
     * Used both as the fallback when no limit is stored and as the fixed limit for dialog logins.
     */
    private static final int EAGER_LIMIT_VAL = 15000;
    private static final String SYNOLOGY = "synology";
    /**
     * Static, so setVisible changes visibility for every instance at once.
     */
    private static boolean visible;


    /**
     * Kept across dialog attempts within one instance; empty strings let the debug branch of
     * loginInternal fill them.
     */
    String lastHost = "";
    String lastUser = "";
    String lastPass = "";


    // error handling stuff
    DSErr lastError = null;
    /**
     * Stored because isOnlineInternal and createDataSource receive no context of their own.
     */
    private Context context;

    public SourceSynology(Context ctx) {
        super(DATASOURCE_ID, R.string.vfs_synology, R.drawable.vfs_smb);
        context = ctx;
    }

    /**
     * Builds connection settings from the stored preferences, using defaults for unset keys: empty
     * login, password, host and session, HTTPS and certificate trust on, port 5001 and
     * EAGER_LIMIT_VAL. Any exception is swallowed and yields false so callers can fall back; true
     * means the mount is in place.
     */
    private boolean tryLoginWithSavedCredentials(Context ctx) {
        SharedPreferences sp = ctx.getSharedPreferences(SYNOLOGY, Context.MODE_PRIVATE);
        FileSystem fs = Vfs.newSynology();
        StrMap strMap = new StrMap();
        strMap.put(LOGIN, new Box().setString(sp.getString(LOGIN, "")));
        strMap.put(PASSWORD, new Box().setString(sp.getString(PASSWORD, "")));
        strMap.put(TRUST_CERTIFICATE, new Box().setBool(sp.getBoolean(TRUST_CERTIFICATE, true)));
        strMap.put(HTTPS, new Box().setBool(sp.getBoolean(HTTPS, true)));
        strMap.put(HOST, new Box().setString(sp.getString(HOST, "")));
        strMap.put(PORT, new Box().setInt(sp.getInt(PORT, 5001)));
        strMap.put(SESSION, new Box().setString(sp.getString(SESSION, "")));
        strMap.put(EAGER_LOADING,new Box().setBool(sp.getBoolean(EAGER_LOADING, true)));
        strMap.put(EAGER_LIMIT,new Box().setInt32(sp.getInt(EAGER_LIMIT, EAGER_LIMIT_VAL)));
        try {
            // connect signals failure by throwing, so mount runs only after a successful
            // connection.
            fs.connect(Std.background(), "/", new Box().setStrMap(strMap));
            Vfs.mount(MOUNT_POINT, fs);
            return true;
        } catch (Exception e) {

        }
        //fallback to new login process
        return false;
    }

    @Override
    protected boolean isOnlineInternal(AuthCacheProvider authCacheProvider, boolean refresh) {
        // A working stored login counts as online without asking the base class.
        if (tryLoginWithSavedCredentials(context)) {
            return true;
        }
        return super.isOnlineInternal(authCacheProvider, refresh);
    }

    @Override
    @NotInMain
    public Result<None, DSErr> loginInternal(ContextProvider ctxProvider) {
        // The provider must be a UIController, since isDebug and the dialog context come from it;
        // any other provider throws ClassCastException here.
        UIController controller = (UIController) ctxProvider;

        // Stored settings are tried first, so the dialog appears only when they are missing or
        // rejected.
        if (tryLoginWithSavedCredentials(ctxProvider.getContext())) return Result.none();

        // In debug builds, empty fields are prefilled with fixed test values, while entries typed
        // in an earlier attempt are kept.
        if (controller.isDebug()) {
            if (lastHost.isEmpty()) {
                lastHost = "nas.example";
            }
            if (lastUser.isEmpty()) {
                lastUser = "test";
            }
            if (lastPass.isEmpty()) {
                lastPass = "PASSWORD_PLACEHOLDER";
            }
        }
        ViewConnectionInfo info;
        try {
            // get() blocks until a dialog button completes the future, which is why the method is
            // marked @NotInMain.
            info = showDialog(controller.getContext(), lastHost, lastUser, lastPass, lastError).get();
        } catch (Exception e) {
            LoggerFactory.getLogger(getClass()).warn("failed to dialog", e);
            return Result.err(DSErr.auto(e));
        }
        // A null result means Close was pressed, reported as an interrupted async error so callers
        // treat it as a cancellation.
        if (info == null) {
            return Result.err(DSErr.auto(new Err.ErrException(new AsyncErr(AsyncErr.AsyncErrType.Interrupted), 0)));
        }

        // Saved before connecting, so a failed attempt reopens the dialog with what the user
        // typed.
        lastUser = info.getUser();
        lastPass = info.getPwd();
        lastHost = info.getHost();

        // last try to connect
        FileSystem fs = Vfs.newSynology();
        StrMap strMap = new StrMap();
        strMap.put(LOGIN, new Box().setString(lastUser));
        strMap.put(PASSWORD, new Box().setString(lastPass));
        // Dialog logins always use HTTPS, certificate trust, port 5001 and eager loading; only
        // host, user and password come from the form.
        strMap.put(TRUST_CERTIFICATE, new Box().setBool(true));
        strMap.put(HTTPS, new Box().setBool(true));
        strMap.put(HOST, new Box().setString(lastHost));
        strMap.put(PORT, new Box().setInt(5001L));
        strMap.put(EAGER_LOADING,new Box().setBool(true));
        strMap.put(EAGER_LIMIT,new Box().setInt32(EAGER_LIMIT_VAL));
        try {
            fs.connect(Std.background(), "/", new Box().setStrMap(strMap));
            Vfs.mount(MOUNT_POINT, fs);

            // Preferences are written only after connect and mount succeed, so the next
            // tryLoginWithSavedCredentials reuses working values; commit writes synchronously
            // before returning.
            SharedPreferences sp = ctxProvider.getContext().getSharedPreferences(SYNOLOGY, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            editor.putString(LOGIN, strMap.get(LOGIN).asString());
            editor.putString(PASSWORD, strMap.get(PASSWORD).asString());
            editor.putBoolean(TRUST_CERTIFICATE, strMap.get(TRUST_CERTIFICATE).bool());
            editor.putBoolean(HTTPS, strMap.get(HTTPS).bool());
            editor.putString(HOST, strMap.get(HOST).string());
            editor.putInt(PORT, strMap.get(PORT).int32());
            editor.putString(SESSION, strMap.get(SESSION).string());
            editor.putBoolean(HTTPS, strMap.get(EAGER_LOADING).bool());
            editor.putInt(EAGER_LIMIT, strMap.get(EAGER_LIMIT).int32());
            editor.commit();
            return Result.none();
        } catch (Exception e) {
            // On connect or mount failure the exception is mapped through
            // FileSystemDataSource.auto and no preferences are written.
            return Result.err(FileSystemDataSource.auto(e));
        }
    }

    @Override
    protected Result<None, DSErr> logoutInternal(ContextProvider ctxProvider) {
        // Preferences are cleared before disconnecting, so even when disconnect throws, the next
        // login does not reuse the old credentials.
        SharedPreferences sp = ctxProvider.getContext().getSharedPreferences(SYNOLOGY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.remove(LOGIN);
        editor.remove(PASSWORD);
        editor.remove(TRUST_CERTIFICATE);
        editor.remove(HTTPS);
        editor.remove(HOST);
        editor.remove(PORT);
        editor.remove(SESSION);
        editor.remove(EAGER_LOADING);
        editor.remove(EAGER_LIMIT);
        editor.commit();

        try {
            Vfs.getDefault().disconnect(Std.background(), MOUNT_POINT);
        } catch (Exception e) {
            return Result.err(DSErr.auto(e));
        }

        return Result.none();
    }


    @Override
    protected FileSystemDataSource createDataSource() {
        // Paths in the data source are resolved under MOUNT_POINT of the default Vfs, so the NAS
        // root appears as "/"; the mount itself is created by the login code, not here.
        FileSystem fs = Vfs.newChroot(Vfs.getDefault(), MOUNT_POINT);
        FileSystemDataSource ds = new FileSystemDataSource(fs, DATASOURCE_ID);
        ds.setContext(context);
        return ds;
    }

    @Override
    public boolean isOnlineSource() {
        return true;
    }

    @Override
    public boolean hasMetaDataAPI() {
        return true;
    }

    @Override
    public boolean isVisible() {
        return visible;
    }

    public static void setVisible(boolean visible) {
        SourceSynology.visible = visible;
    }

    @Override
    public View getSettingsView(ContextProvider ctx, ISourceManager.SettingsOwner owner) {
        return new BaseViewSettings(ctx, this, owner);
    }

    /**
     * Returns at once with an unset future and builds the dialog via UIProperties.postIfNeeded.
     * Close completes it with null, OK with the form view. Because the dialog is not cancelable,
     * dismissing it always goes through one of the two buttons, which leaves the caller's get()
     * with a result.
     */
    private ListenableFuture<ViewConnectionInfo> showDialog(Context ctx, String host, String user, String pwd, DSErr lastError) {
        final SettableFuture<ViewConnectionInfo> future = SettableFuture.create();
        UIProperties.postIfNeeded(() -> {
            ViewConnectionInfo info = new ViewConnectionInfo(ctx, host, user, pwd, lastError);

            Dlg.buildContent(ctx).setContent(info)
                    .setTitle(TextRes.from(R.string.pb_cifs_dialog_title))
                    .addButton(TextRes.from(R.string.button_close),
                            (de.brilaro.android.core.ui.dialogs.OnClickListener) dialog -> {
                                dialog.dismiss();
                                future.set(null);
                            })
                    .addButton(TextRes.from(R.string.button_okay),
                            (de.brilaro.android.core.ui.dialogs.OnClickListener) dialog -> {
                                // OK with an empty or blank host does nothing, so the dialog stays
                                // open and the future stays pending until a host is entered or
                                // Close is pressed.
                                if (info.getHost() == null || info.getHost().trim().isEmpty()) {
                                    return;
                                }
                                dialog.dismiss();
                                future.set(info);
                            })
                    .setCancelable(false)
                    .create().show();
        });
        return future;
    }

    @Override
    public String getId() {
        return ID;
    }

    @Override
    public int getPreferredLocation() {
        return 10;
    }

    /**
     * Inner form view built as a table: an optional error row first, then host, user and password
     * rows, each with a label and a field that takes the remaining width.
     */
    class ViewConnectionInfo extends TableLayout {
        private EditText mEtHost;
        private EditText mEtUser;
        private EditText mEtPwd;

        public ViewConnectionInfo(Context ctx, String host, String user, String pwd, DSErr err) {
            super(ctx);
            final int padding = UIProperties.GetPadding();
            setPadding(padding, padding, padding, padding);
            setOrientation(TableLayout.VERTICAL);
            setMinimumWidth(UIProperties.dipToPix(350));

            if (err != null) {
                TableRow row = new TableRow(ctx);
                {
                    TextView tvInfo = new TextView(ctx);
                    // AuthenticationDenied shows the invalid-credentials text, ResourceNotFound
                    // shows the could-not-connect text, and every other type shows a generic login
                    // error.
                    if (err.getType() == DSErr.DSErrType.AuthenticationDenied) {
                        tvInfo.setText(R.string.form_login_user_password_invalid);
                    } else if (err.getType() == DSErr.DSErrType.ResourceNotFound) {
                        tvInfo.setText(R.string.error_nointernet_could_not_connect);
                    } else {
                        tvInfo.setText(R.string.login_error);
                    }
                    final int textColor = ContextCompat.getColor(getContext(), R.color.error_text);
                    tvInfo.setTextColor(textColor);
                    TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(
                            TableRow.LayoutParams.MATCH_PARENT,
                            TableRow.LayoutParams.WRAP_CONTENT);
                    layoutParams.weight = 1;
                    layoutParams.column = 0;
                    // Spanning three columns lets the message stretch across the label and field
                    // columns below it.
                    layoutParams.span = 3;
                    tvInfo.setLayoutParams(layoutParams);
                    row.addView(tvInfo);
                }
                addView(row, new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT,
                        TableLayout.LayoutParams.WRAP_CONTENT));
            }

            TableRow row = new TableRow(ctx);
            {
                TextView tvLabel = new TextView(ctx);
                tvLabel.setText(R.string.pb_cifs_dialog_host);
                row.addView(tvLabel, new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT,
                        TableRow.LayoutParams.WRAP_CONTENT));

                mEtHost = new EditText(ctx, null, R.attr.editTextStyle);
                mEtHost.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                mEtHost.setText(host);
                row.addView(mEtHost, new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT,
                        TableRow.LayoutParams.WRAP_CONTENT, 1));
            }
            addView(row, new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT,
                    TableLayout.LayoutParams.WRAP_CONTENT));

            TableRow row2 = new TableRow(ctx);
            {
                TextView tvLabel = new TextView(ctx);
                tvLabel.setText(R.string.pb_cifs_dialog_user);
                row2.addView(tvLabel, new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT,
                        TableRow.LayoutParams.WRAP_CONTENT));

                mEtUser = new EditText(ctx);
                mEtUser.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                mEtUser.setText(user);
                row2.addView(mEtUser, new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT,
                        TableRow.LayoutParams.WRAP_CONTENT, 1));
            }
            addView(row2, new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT,
                    TableLayout.LayoutParams.WRAP_CONTENT));

            TableRow row3 = new TableRow(ctx);
            {
                TextView tvLabel = new TextView(ctx);
                tvLabel.setText(R.string.pb_cifs_dialog_pwd);
                row3.addView(tvLabel, new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT,
                        TableRow.LayoutParams.WRAP_CONTENT));

                mEtPwd = new EditText(ctx);
                // The password variation masks the typed characters.
                mEtPwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD |
                        InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                mEtPwd.setText(pwd);
                row3.addView(mEtPwd, new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT,
                        TableRow.LayoutParams.WRAP_CONTENT, 1));
            }
            addView(row3, new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT,
                    TableLayout.LayoutParams.WRAP_CONTENT));
        }

        public void setHost(String host) {
            mEtHost.setText(host);
        }

        /**
         * The getters read the current field text, so values are taken when OK is pressed and
         * later when loginInternal reads the returned view.
         */
        public String getHost() {
            return mEtHost.getText().toString();
        }

        public String getUser() {
            return mEtUser.getText().toString();
        }

        public String getPwd() {
            return mEtPwd.getText().toString();
        }
    }


}
