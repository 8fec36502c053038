/*
 * Shows a dialog around ViewLoyalty, titled with the name of the program that matches the model's
 * first supported loyalty partner, and turns the user's choice into LoyaltyPartnerData.
 * Auto-dismiss is off, so each button closes the dialog itself. Back schedules dismissal and runs
 * abortCallback. Next builds the data, schedules dismissal and hands the data to the procedure,
 * but it keeps the dialog open when reading the entered id fails.
 */
package de.brilaro.cewe.applib.core.ui.task.checkoutexpress.loyalty;

import android.content.Context;
import android.widget.Toast;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.dialogs.DialogBuilderContent;
import de.brilaro.android.core.ui.dialogs.fullscreendialog.FullscreenDialogBuilder;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.dialog.UtilDialog;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.overview.ModelLoyaltyProgram;
import de.brilaro.cewe.xtci.model.LoyaltyPartner;
import de.brilaro.cewe.xtci.model.LoyaltyPartnerData;
import de.brilaro.core.log.Log;
import de.brilaro.core.math.Vec2i;

import std.Procedure;

public class DialogLoyalty {
    public static void showLoyaltySelection(final UIController ctrl, ModelLoyaltyProgram model, final std.Procedure<LoyaltyPartnerData> l, final Runnable abortCallback) {
        final ViewLoyalty view = new ViewLoyalty(ctrl.getContext(), model);

        // Only the first supported partner chooses the program and title; findProgram is asked by
        // id alone, with no name filter.
        LoyaltyPartner p = model.getSupportedLoyaltyPartners().get(0);
        LoyaltyProgram loyaltyProgram = LoyaltyProgram.findProgram(p.getId(), null);

        FullscreenDialogBuilder builder =
                UtilDialog.createOptionalFullscreenWrapped(
                        ctrl,
                        view,
                        ctrl.getContext().getString(loyaltyProgram.getNameRes()),
                        0.8f,
                        new DialogBuilderContent.SizeSpec() {
                            // Keeps the wanted size unchanged; the limits below are minimum 400 by
                            // 100 dp, maximum width the controller width, maximum height 700 dp.
                            @Override
                            public Vec2i getSpec(Context context, int wantedWidth, int wantedHeight) {
                                return new Vec2i(wantedWidth, wantedHeight);
                            }

                            @Override
                            public Integer getContentMinWidth() {
                                return UIProperties.dipToPix(400f);
                            }

                            @Override
                            public Integer getContentMinHeight() {
                                return UIProperties.dipToPix(100f);
                            }

                            @Override
                            public Integer getContentMaxWidth() {
                                return ctrl.getWidth();
                            }

                            @Override
                            public Integer getContentMaxHeight() {
                                return UIProperties.dipToPix(700f);
                            }
                        });

        // With auto-dismiss off, the dialog stays open unless a listener dismisses it, which lets
        // Next keep it open after an error.
        builder.setAutoDismiss(false);

        builder.setBackButtonListener(dialog -> {
            // Dismissal is scheduled through ctrl.postIn, and abortCallback is invoked right after
            // scheduling it.
            ctrl.postIn(10, () -> dialog.dismiss());
            if (abortCallback != null)
                abortCallback.run();
        });

        builder.setNextButtonListener(dialog -> {
            // A null option means nothing was chosen; then id, type and pin are all null.
            String nowLoyaltyOption = view.getPaybackOption();
            LoyaltyPartnerData loyaltyPartnerData = new LoyaltyPartnerData();
            if (nowLoyaltyOption != null) {
                try {
                    String loyaltyId = view.getPaybackId();
                    String currentType = null;
                    if (model.getLoyaltyPartnerData() != null) {
                        currentType = model.getLoyaltyPartnerData().getType();
                    }
                    // Option "0" is the no-member choice: the id becomes an empty string rather
                    // than null and the model's current type is kept, which may itself be null.
                    if ("0".equals(nowLoyaltyOption)) {
                        // no loyalty member
                        loyaltyPartnerData.setLoyaltyId("");
                        loyaltyPartnerData.setType(currentType);
                        loyaltyPartnerData.setPin(null);
                    } else {
                        // loyalty member
                        loyaltyPartnerData.setLoyaltyId(loyaltyId);
                        loyaltyPartnerData.setType(nowLoyaltyOption);
                        loyaltyPartnerData.setPin(null);
                    }
                } catch (Exception e) {
                    Log.e(DialogLoyalty.class, e);
                    android.widget.Toast.makeText(ctrl.getContext(), ctrl.getContext().getString(R.string.form_payment_enter_number_valid), Toast.LENGTH_LONG).show();
                    return;
                }
            } else {
                loyaltyPartnerData.setLoyaltyId(null);
                loyaltyPartnerData.setType(null);
                loyaltyPartnerData.setPin(null);
            }
            ctrl.postIn(10, () -> dialog.dismiss());
            if (l != null) {
                l.apply(loyaltyPartnerData);
            }
        });

        builder.create().show();
    }
}
