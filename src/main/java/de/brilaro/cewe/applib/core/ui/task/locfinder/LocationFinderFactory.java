/*
 * Opens a fullscreen store-picker dialog, or just builds a location finder, after asking for the
 * fine-location permission and, when it is granted, checking that location services are on. Every
 * showDialog overload funnels into the eight-argument version, which calls requestGPSPermission.
 * Its callback runs whether the permission is granted, denied or fails, so the finder is still
 * built by createLocationFinder, which picks a map or list implementation through create. The open
 * dialog and its context are kept in mOpenDialog and mContext. closeDialog is the shared exit for
 * the bottom button, back navigation, store selection and the no-stores case, each of which then
 * reports to the LocationDialogCallback.
 */
package de.brilaro.cewe.applib.core.ui.task.locfinder;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;

import androidx.annotation.NonNull;

import de.brilaro.android.core.app2.service.ServicePermissions;
import de.brilaro.android.core.geo.Locatiety;
import de.brilaro.android.core.ui.dialogs.Dialog;
import de.brilaro.android.core.ui.dialogs.Dlg;
import de.brilaro.android.core.ui.dialogs.OnClickListener;
import de.brilaro.android.core.ui.dialogs.fullscreendialog.FullscreenDialogBuilder;
import de.brilaro.android.core.utils.UtilsAndroid;
import de.brilaro.cewe.applib.core.AbsActivityCewe;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.modules.CWMConfiguration;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.xtci.CWCXTCIService;
import de.brilaro.cewe.xtci.CWMXTCIService;
import de.brilaro.cewe.xtci.XTCIClientData;
import de.brilaro.cewe.xtci.XTCIService;
import de.brilaro.cewe.xtci.model.PricelistResponse;
import de.brilaro.cewe.xtci.model.StoreLocation;
import de.brilaro.core.collections.TypedMap;

import java.util.Locale;

import javax.annotation.Nullable;

import std.Lang;
import std.None;
import std.Optional;
import std.Procedure;
import std.Result;
import std.concurrent.Exec;
import std.concurrent.Task;

public final class LocationFinderFactory {
    /**
     * Context of the last shown dialog, set in showDialog right after mOpenDialog; closeDialog
     * needs it to hide the keyboard.
     */
    private Context mContext;
    /**
     * Dialog currently shown by this instance, or null. closeDialog dismisses it and clears it, so
     * later calls do nothing.
     */
    Dialog mOpenDialog;
    private boolean mRestrictToPartnerCountry;

    public enum FinderOptions {
        CUSTOM_PICKER, HIDE_LISTVIEW, SHOW_CLIENT_POSITION, SHOW_LISTVIEW_AS_OVERLAY
    }

    private LocationFinderFactory() {

    }

    /**
     * Not a singleton: each call yields a fresh factory with no open dialog, so callers must keep
     * the same instance to close the dialog it opened.
     */
    public static LocationFinderFactory getInstance() {
        return new LocationFinderFactory();
    }

    /**
     * Creates a specific implementation of the LocationFinder for the current environment Presently supported implementations are
     * GoogleMaps and a SimpleList. GoogleMaps will be preferred if available.
     */
    private LocationFinder create(Context context, Locale locale, int btnText, AbsExtraBottomView extraBottomView, boolean restrictToPartnerCountry, Runnable onNoStoresFoundCallback) {
        // The map variant is used only when the device lists the maps shared library. Only that
        // variant receives the locale and the partner-country restriction; the list variant gets
        // neither.
        if (isGoogleMapsSupported(context)) {
            BuilderLocationFinderGoogleMap builder = new BuilderLocationFinderGoogleMap(context);
            builder.setLocale(locale);
            builder.setTextResForSelection(btnText);
            builder.setExtraBottomView(extraBottomView);
            builder.setRestrictToPartnerCountry(restrictToPartnerCountry);
            builder.setOnNoStoresFoundCallback(onNoStoresFoundCallback);
            return builder.create();
        } else {
            BuilderLocationFinderSimpleList builder = new BuilderLocationFinderSimpleList(context);
            builder.setTextResForSelection(btnText);
            builder.setExtraBottomView(extraBottomView);
            builder.setOnNoStoresFoundCallback(onNoStoresFoundCallback);
            return builder.create();
        }
    }

    /**
     * Convenience entry for store selection that passes two fixed string resources on as the
     * button text and title and uses the default bottom view.
     */
    public void showDialogSelectStore(UIController UIController, boolean restrictToPartnerCountry, Procedure<LocationFinder> onFinderAvailable, @Nullable final LocationDialogCallback dialogCallback) {
        showDialog(UIController, restrictToPartnerCountry, R.string.locfinder_select_shop, R.string.cart_btn_choose_store, onFinderAvailable, dialogCallback);
    }

    public void showDialog(UIController UIController, boolean restrictToPartnerCountry, int btnText, int title, Procedure<LocationFinder> onFinderAvailable, @Nullable final LocationDialogCallback dialogCallback) {
        // Builds the default bottom view from the same button text and callback, without an apply
        // button.
        showDialog(UIController, restrictToPartnerCountry, onFinderAvailable, dialogCallback, btnText, title, createDefaultExtraBottomView(UIController, btnText, dialogCallback), false);
    }

    public void showDialog(UIController UIController, boolean restrictToPartnerCountry, int btnText, int title, Procedure<LocationFinder> onFinderAvailable, @Nullable final LocationDialogCallback dialogCallback, boolean showApplyButton) {
        showDialog(UIController, restrictToPartnerCountry, onFinderAvailable, dialogCallback, btnText, title, createDefaultExtraBottomView(UIController, btnText, dialogCallback), showApplyButton);
    }

    public void showDialog(final UIController UIController, boolean restrictToPartnerCountry, Procedure<LocationFinder> onFinderAvailableCallback, @Nullable final LocationDialogCallback dialogCallback, int btnText, int title, AbsExtraBottomView extraBottomView) {
        // Caller-supplied bottom view, without an apply button.
        showDialog(UIController, restrictToPartnerCountry, onFinderAvailableCallback, dialogCallback, btnText, title, extraBottomView, false);
    }

    @NonNull
    private AbsExtraBottomView createDefaultExtraBottomView(final UIController context, final int btnText, @Nullable final LocationDialogCallback dialogCallback) {
        // Bottom view with no per-store extra content; only its button is used, which closes the
        // dialog and reports the data it is given as a non-cancel result.
        return new AbsExtraBottomView(context, context.getCEWE().getModule(CWMXTCIService.class).getXTCI()) {
            @Override
            protected boolean hasExtraView() {
                return false;
            }

            @Override
            protected View getExtraStoreView(StoreLocation storeLocation, XTCIService xtci) throws InterruptedException {
                return null;
            }

            @Override
            public String getButtonText() {
                return context.getContext().getString(btnText);
            }

            @Override
            public boolean showCloseButton() {
                // Whether a close button appears comes from a boolean resource, not from the
                // caller.
                return getContext().getResources().getBoolean(R.bool.filial_finder_show_close_button);
            }

            @Override
            public ExtraViewButtonClickListener getButtonClickListener() {
                return (view, data) -> {
                    LocationFinderFactory.this.closeDialog();
                    if (dialogCallback != null) {
                        // A null data value is reported as an empty Optional, so the callback is
                        // not handed null from here.
                        dialogCallback.onClosed(data == null ? Optional.none() : Optional.some(data),
                                false);
                    }

                };
            }

        };
    }

    public void showDialog(UIController UIController, boolean restrictToPartnerCountry, Procedure<LocationFinder> onFinderAvailableCallback, @Nullable final LocationDialogCallback dialogCallback, int btnText, int title, AbsExtraBottomView extraBottomView, boolean showApplyButton) {
        // Everything below runs only after the permission flow ends, whatever its result, so the
        // dialog appears even without location access.
        requestGPSPermission(UIController, () -> {
            final LocationFinder finder = createLocationFinder(UIController, btnText, extraBottomView, restrictToPartnerCountry, dialogCallback);

            FullscreenDialogBuilder builder = FullscreenDialogBuilder.buildAlwaysFullscreenDialog(UIController, UIController.getContext().getString(title), finder.getView(), 0, null);
            // Improve dialog layout.
            builder.setNoPaddings();
            builder.setFullScreenModeToWrapContent(false);
            builder.setCancelable(true);
            // Auto-dismiss is off, so buttons do not close the dialog by themselves; closing goes
            // through closeDialog, which also clears mOpenDialog.
            builder.setAutoDismiss(false);
            // The apply button is added only when there is a callback to receive the selection. It
            // reports the currently selected store, possibly empty, as a non-cancel result without
            // closing the dialog.
            if (showApplyButton && dialogCallback != null) {
                builder.setTextOk(R.string.button_apply);
                builder.setNextButtonListener(new OnClickListener() {
                    @Override
                    public void onClick(Dialog dialog) {
                        dialogCallback.onClosed(finder.getSelectedStore(), false);
                    }
                });
            }
            // Back is handled in layers: first an open extra view inside the finder, then the soft
            // keyboard. Only when neither consumed the press does the dialog close and report the
            // current selection as a user cancel.
            builder.setBackButtonListener(dialog -> {
                boolean deeperBack = finder.closeExtraView();
                if (!deeperBack) {
                    deeperBack = UtilsAndroid.closeKeyboard(UIController.getContext(), UIController.getContentView().getWindowToken());
                }
                if (!deeperBack) {
                    closeDialog();
                    if (dialogCallback != null) {
                        dialogCallback.onClosed(finder.getSelectedStore(), true);
                    }
                }
            });
            // The finder is destroyed on every dismissal, whichever path closed the dialog, so it
            // must not be reused afterwards.
            builder.setOnDismissListener(new Dialog.ListenerOnDismiss() {
                @Override
                public void onDismiss(Dialog dialog, boolean cancelled) {
                    finder.destroy();
                }
            });


            // mOpenDialog is assigned before the finder is handed out, so callbacks fired by the
            // finder can close this dialog.
            Dialog dialog = mOpenDialog = builder.create().show();
            mContext = UIController.getContext();
            dialog.show();
            // The caller receives the finder only once the dialog is showing.
            onFinderAvailableCallback.apply(finder);
        });
    }

    /**
     * Asks for fine location, showing an explanatory message first when a rationale is requested,
     * then checks whether location services are enabled. The runnable is run on every path:
     * directly, after the services dialog is dismissed, or after a failed request is logged.
     */
    private void requestGPSPermission(final UIController UIController, Runnable runnable) {
        final ServicePermissions<?> permissions = UIController.getServicePermissions();
        final CWMXTCIService cwmxtciService = UIController.getCEWE().getModule(CWMXTCIService.class);
        final CWCXTCIService configurationAbstraction = cwmxtciService.getConfigurationAbstraction();

        permissions.request(ServicePermissions.Feature.AccessFineLocation, new ServicePermissions.ShowRationaleForFeature() {
            @Override
            public boolean show(ServicePermissions.Feature feature, Task.SettableTask<None> d) {
                Dlg.buildMessage(permissions.getActivity())
                        .setMessage(R.string.locfinder_info_location_permission)
                        .addButton(R.string.button_okay, (dialog) -> {
                            dialog.dismiss();
                        })
                        .setOnDismissListener((dialog, cancelled) -> {
                            // Dismissing the rationale message, by its button or otherwise,
                            // completes the rationale task so the permission request can go on.
                            d.set(Result.none());
                        })
                        .create().show();

                // Returns true only for the fine-location feature, the one requested here.
                return feature.getPermissionId().equals(ServicePermissions.Feature.AccessFineLocation.getPermissionId());
            }
        }, false).whenDone(Exec.inMain(), result -> {
            // The result is handled on the main thread because this branch shows dialogs.
            if (result.isOk()) {
                // Permission granted but location services off: the user may open the system
                // location settings or go on to the map. Either way, the runnable runs only when
                // this dialog is dismissed.
                if (!Locatiety.isLocationServiceAvailable(permissions.getActivity())) {
                    Dlg.buildMessage(permissions.getActivity())
                            .setTitle(R.string.dlg_loc_title).setMessage(R.string.dlg_loc_msg)
                            .addButton(R.string.dlg_loc_btn_gotomap, (dialog) -> {
                                dialog.dismiss();
                            })
                            .addButton(R.string.dlg_loc_btn_opensettings, (dialog) -> {
                                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                ((AbsActivityCewe) permissions.getActivity()).startActivity(intent);
                            })
                            .setOnDismissListener((dialog, cancelled) -> {
                                runnable.run();
                            })
                            .create().show();
                } else {
                    runnable.run();
                }
            } else {
                // A failed request is only logged, and the finder is still created.
                Lang.println("cannot do locationservice {}", result.getErr());
                runnable.run();
            }

            return Result.none();
        });
    }


    /**
     * Same permission flow as showDialog, but the finder is handed to the caller without opening a
     * dialog. Its callbacks still call closeDialog, which does nothing when this instance has no
     * open dialog.
     */
    public void checkGPSPermissionAndCreateLocationFinder(final UIController context, final int btnText, final AbsExtraBottomView extraBottomView, final boolean restrictToPartnerCountry, @Nullable final LocationDialogCallback dialogCallback, final Procedure<LocationFinder> onFinderAvailableCallback) {
        requestGPSPermission(context, new Runnable() {
            @Override
            public void run() {
                final LocationFinder finder = createLocationFinder(context, btnText, extraBottomView, restrictToPartnerCountry, dialogCallback);
                onFinderAvailableCallback.apply(finder);
            }
        });

    }

    /**
     * The client locale comes from a new XTCI configuration built from the app configuration
     * module. Both callbacks first close any open dialog. No stores found is reported as an empty,
     * user-cancelled result. A chosen store is reported as finder.getSelectedStore(), not the
     * value passed to the callback, with isUserCancel false.
     */
    public LocationFinder createLocationFinder(UIController context, int btnText, AbsExtraBottomView extraBottomView, boolean restrictToPartnerCountry, @Nullable final LocationDialogCallback dialogCallback) {
        final TypedMap config = context.getCEWE().getModule(CWMConfiguration.class).getConfiguration();
        final CWCXTCIService configurationAbstraction = new CWCXTCIService(config);
        final XTCIClientData clientData = configurationAbstraction.getXTCIClientData();

        final LocationFinder finder = create(context.getContext(), clientData.getLocale(), btnText, extraBottomView, restrictToPartnerCountry, new Runnable() {
            @Override
            public void run() {
                closeDialog();
                if (dialogCallback != null) {
                    dialogCallback.onClosed(Optional.none(), true);
                }
            }
        });
        finder.setOnStoreChosenCallback(new Procedure<Optional<StoreLocation>>() {
            @Override
            public void apply(final Optional<StoreLocation> data) {
                closeDialog();
                if (dialogCallback != null) {
                    dialogCallback.onClosed(finder.getSelectedStore(), false);
                }
            }
        });
        return finder;
    }

    public void closeDialog() {
        // Hides the keyboard before dismissing; the dismissal fires the dismiss listener, which
        // destroys the finder.
        if (mOpenDialog != null) {
            de.brilaro.android.core.utils.UtilsAndroid.closeKeyboard(mContext, de.brilaro.cewe.applib.core.ui.UIController.getInstance(
                    mContext).getContentView().getWindowToken());

            mOpenDialog.dismiss();
            mOpenDialog = null;
        }
    }

    /**
     * Detects map support by looking for the maps library among the system's shared library names;
     * a null list counts as unsupported.
     */
    private boolean isGoogleMapsSupported(Context context) {
        String[] res = context.getPackageManager().getSystemSharedLibraryNames();
        if (res != null) {
            for (String s : res) {
                if ("com.google.android.maps".equals(s)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Within this class, isUserCancel is true when the dialog closed through back navigation or
     * because no stores were found. It is false for the bottom button, apply button or store
     * selection.
     */
    public interface LocationDialogCallback {

        /**
         * @param locStore <code>Optional</code> with an instance of <code>StoreLocation</code>
         *                 containing information about the selected store. If the dialog has been
         *                 closed in anyway without selecting a store, the <code>Optional</code> of this
         *                 store will be empty.
         */
        void onClosed(Optional<StoreLocation> locStore, boolean isUserCancel);
    }

    interface PriceListCallBack {
        public Task<PricelistResponse> getPriceListForStore(StoreLocation location);
    }
}
