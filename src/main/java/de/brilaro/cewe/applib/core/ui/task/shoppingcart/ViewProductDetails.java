/*
 * Shows one shopping-cart entry as a project details panel with actions: open, delete, add
 * recipient or duplicate, plus a quantity stepper. setModelProject stores the cart model and hands
 * its summary to setProject. The inner options class builds the action views and fills them in two
 * posted UI blocks. The first block picks which actions are visible, by project type and by
 * whether quantity may change. The second writes titles, price and disclaimer, and re-enables the
 * stepper. Stepper clicks change only the local count and restart a 250 ms delayed runnable, which
 * reports the final count once through ProjectActionCallback.
 */
package de.brilaro.cewe.applib.core.ui.task.shoppingcart;

import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.analytics.AbsAnalyticsCewe;
import de.brilaro.cewe.applib.core.project.PhotoworldProjectType;
import de.brilaro.cewe.applib.core.service.projects.ServiceProjects;
import de.brilaro.cewe.applib.core.ui.Formatter;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.model.PriceDisclaimer;
import de.brilaro.cewe.applib.core.ui.task.workspace.AdapterPageWorkspace;
import de.brilaro.cewe.applib.core.ui.task.workspace.ViewProjectDetails;
import de.brilaro.cewe.applib.core.utils.CustomTagHandler;
import de.brilaro.cewe.applib.core.utils.WDYHtml;

import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.LoggerFactory;

import std.datasource.DTO;
import std.datasource.abstractions.dao.DTDisplayName;

public abstract class ViewProductDetails extends ViewProjectDetails {
    private ModelProject mModelProject;
    private ProjectActionCallback mProjectActionCallback;
    private ViewShoppingCartNew mParent;

    /**
     * The callback receives every user action, and the parent is asked whether a quantity change
     * is currently allowed before one is reported.
     */
    public ViewProductDetails(UIController controller, ServiceProjects serviceProjects, AbsAnalyticsCewe analyticsCewe, AdapterPageWorkspace.MobileWarningInfoProvider mobileWarningInfoProvider,
                              ProjectActionCallback projectActionCallback, ViewShoppingCartNew parent) {
        super(controller, serviceProjects, analyticsCewe, mobileWarningInfoProvider);
        mProjectActionCallback = projectActionCallback;
        mParent = parent;
    }

    public String getProjectId() {
        return mModelProject == null ? null : mModelProject.getProjectId();
    }

    /**
     * The model is stored before resetCurrent and setProject because the blocks posted from
     * setProject read mModelProject when they run. A null model is not accepted, since
     * getProjectSummary is called on it directly.
     */
    public void setModelProject(ModelProject mModelProject) throws InterruptedException {
        this.mModelProject = mModelProject;
        resetCurrent();
        setProject(mModelProject.getProjectSummary());
    }

    /**
     * Subclasses supply the reaction to a tap on the price disclaimer text, which
     * fillTextLine3Layout wires as that view's click listener.
     */
    abstract void onClickShipmentPriceDisclaimer(View v);

    @Override
    protected ShoppingCartOptions createOptions() {
        return new ShoppingCartOptions();
    }

    /**
     * Action views and the stepper are created once in createOptions and fillTextLine3Layout, and
     * setProject only toggles and refills them.
     */
    class ShoppingCartOptions extends OptionsBase {
        private View mOptionEdit;
        private View mOptionDuplicate;
        private View mOptionAddRecipient;
        private View mOptionRemove;
        private View mOptionQuantityChange;
        private ViewProductAmount mViewAmount;
        private TextView mPriceView;
        private TextView mDisclaimerView;

        /**
         * called when quantity has changed (works like a debounced handler, the final job can be done safely)
         */
        private Runnable mDelayQuantityChanged = new Runnable() {
            @Override
            public void run() {
                LoggerFactory.getLogger(getClass()).debug("quantity changed to {}", mViewAmount.getAmount());
                // The parent can veto the change at the moment the delay expires. In that case
                // nothing is sent and the buttons stay as they are.
                if (mProjectActionCallback != null && mParent.canChangeQuantity()) {
                    mProjectActionCallback.onQuantityChange(mModelProject, mViewAmount.getAmount());
                    // Buttons stay locked and the wait indicator stays shown until the next
                    // setProject posts unlockButtons and hideWait.
                    lockButtons();
                    showWait();

                }
            }
        };


        @Override
        public void setProject(DTO projectSummary) throws InterruptedException {
            // ab works as a cancel flag. If an interruption is detected, the catch block sets it,
            // and any posted block that has not yet run sees it under the lock and does nothing.
            // Both blocks lock the same options instance, so one flag check and its updates finish
            // before the other block starts.
            AtomicBoolean ab = new AtomicBoolean(false);
            try {
                isLoaded();

                post(() -> {
                    synchronized (this) {
                        if (ab.get()) {
                            return;
                        }
                        setTextLine1(null);
                        setTextLine2(null);
                        if (mModelProject.isQuantityAllowed()) {
                            mOptionQuantityChange.setVisibility(View.VISIBLE);
                        } else {
                            mOptionQuantityChange.setVisibility(View.GONE);
                        }
                        mOptionRemove.setVisibility(View.VISIBLE);
                        mOptionEdit.setVisibility(View.VISIBLE);
                        if (mModelProject.getType() == PhotoworldProjectType.POSTCARD) {
                            mOptionAddRecipient.setVisibility(View.VISIBLE);
                            mOptionDuplicate.setVisibility(View.GONE);
                        } else {
                            mOptionAddRecipient.setVisibility(View.GONE);
                            mOptionDuplicate.setVisibility(View.VISIBLE);
                        }
                    }
                });
                // The interrupt status is only read here, not cleared. The InterruptedException
                // goes through the catch block, which marks pending UI blocks as cancelled and
                // rethrows.
                if (Thread.currentThread().isInterrupted()) throw new InterruptedException();

                // The display name defaults to an empty string when missing, so a missing or empty
                // name both fall back to the localized "unnamed" title.
                String title = projectSummary.get(DTDisplayName.class, "");
                if (title.isEmpty()) {
                    title = getContext().getString(R.string.as_title_project_unnamed);
                }

                if (Thread.currentThread().isInterrupted()) throw new InterruptedException();

                // A separate copy is needed because title may be reassigned above, and the lambda
                // can only capture an effectively final variable.
                String finalTitle = title;
                post(() -> {
                    synchronized (this) {
                        if (ab.get()) {
                            return;
                        }
                        setTextLine1(mModelProject.getTitle());
                        setTextLine2(finalTitle);
                        String priceDisclaimer = PriceDisclaimer.getPriceDisclaimer(getController(),
                                PriceDisclaimer.DisclaimerType.PRODUCT_DETAILS, false);
                        mViewAmount.setAmount(mModelProject.getQuantity());
                        mPriceView.setText(Formatter.formatMoney(getContext(), mModelProject.getTotalPriceMoney()));
                        Spanned disclaimer = WDYHtml.fromHtml(priceDisclaimer, 63, null, new CustomTagHandler());
                        mDisclaimerView.setText(disclaimer);
                        // This is the counterpart of lockButtons and showWait in the quantity
                        // runnable. It re-enables the stepper against the amount just set from the
                        // model.
                        unlockButtons();
                        hideWait();
                    }
                });
            } catch (InterruptedException ex) {
                ab.set(true);
                throw ex;
            }
        }

        @Override
        protected void fillTextLine3Layout(LinearLayout line3) {
            // setProject writes into mPriceView and mDisclaimerView, so these must exist before
            // its second posted block runs. Text is medium on tablets and small otherwise.
            mPriceView = new TextView(getContext());
            mPriceView.setText("");
            mPriceView.setTextAppearance(getContext(), UIProperties.IsScreenTablet() ? (R.style.TextAppearance_Medium) : (R.style.TextAppearance_Small));
            line3.addView(mPriceView);
            mDisclaimerView = new TextView(getContext());
            mDisclaimerView.setText("");
            mDisclaimerView.setTextAppearance(getContext(), UIProperties.IsScreenTablet() ? (R.style.TextAppearance_Medium) : (R.style.TextAppearance_Small));
            mDisclaimerView.setTextColor(getContext().getResources().getColor(R.color.dialog_description_color));
            mDisclaimerView.setTextSize(UIProperties.pix(14, 12));
            mDisclaimerView.setPadding(UIProperties.GetPadding(), 0, 0, 0);
            // A click on the disclaimer is forwarded to the outer view's abstract handler.
            mDisclaimerView.setOnClickListener(ViewProductDetails.this::onClickShipmentPriceDisclaimer);
            line3.addView(mDisclaimerView);
            line3.setVisibility(View.VISIBLE);
        }

        @Override
        protected void createOptions() {
            // Each action first removes any pending quantity runnable. A count still inside its
            // 250 ms window is then dropped rather than reported after the item was opened,
            // deleted or duplicated and the parent closed.
            mOptionQuantityChange = optionQuantity(decreaseAmountAction(), increaseAmountAction());
            mOptionEdit = option(R.string.open, view -> {
                getHandler().removeCallbacks(mDelayQuantityChanged);
                mProjectActionCallback.onOrderEdit(mModelProject);
                parentCloseView();
            }, null);
            // Line breaks in the localized label are turned into spaces so the option shows as one
            // line.
            mOptionAddRecipient = option(getContext().getString(R.string.add_recipient).replace("\n", " "), view -> {
                getHandler().removeCallbacks(mDelayQuantityChanged);
                mProjectActionCallback.onAddRecipient(mModelProject);
                parentCloseView();
            }, null);
            mOptionRemove = option(R.string.delete, view -> {
                getHandler().removeCallbacks(mDelayQuantityChanged);
                mProjectActionCallback.onOrderRemove(mModelProject);
                parentCloseView();
            }, null);

            mOptionDuplicate = option(R.string.pm_action_cloneproject, view -> {
                getHandler().removeCallbacks(mDelayQuantityChanged);
                mProjectActionCallback.onProjectDuplicate(mModelProject);
                parentCloseView();
            }, null);
        }

        /**
         * The stepper row is inflated, and its helper is created at once so mViewAmount is usable
         * immediately. Adding it to the options layout happens in a posted block, hidden with GONE
         * until setProject shows it for products that allow quantity changes.
         */
        private View optionQuantity(View.OnClickListener clickDecrease, View.OnClickListener clickIncrease) {
            final ViewGroup view = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.project_details_option_quantity, null);
            synchronized (view) {
                TextView mOptionText = view.findViewById(R.id.option_text);
                View option = view.findViewById(R.id.plus_button);
                View option2 = view.findViewById(R.id.minus_button);

                // The minus view is passed as the decrease button and the plus view as the
                // increase button, starting at amount 0 until setProject sets the model's
                // quantity.
                mViewAmount = new ViewProductAmount(mOptionText, option2, option, 0);

                post(() -> {
                    synchronized (view) {
                        view.setVisibility(View.GONE);
                        mOptionsLayout.addView(view);
                        option.setOnClickListener(clickIncrease);
                        option2.setOnClickListener(clickDecrease);

                        mOptionText.setTextAppearance(getContext(), UIProperties.IsScreenTablet() ? (R.style.TextAppearance_Medium) : (R.style.TextAppearance_Small));
                    }
                });
            }
            return view;
        }

        /**
         * Called from the delayed runnable while the change is being processed. The null check
         * covers calls made before the stepper exists.
         */
        private void lockButtons() {
            if (mViewAmount != null) {
                mViewAmount.setButtonIncreaseEnabled(false);
                mViewAmount.setButtonDecreaseEnabled(false);
            }
        }

        /**
         * Each button is enabled only if one more step stays within bounds. Example: with min 1,
         * max 10 and amount 1, decrease is disabled and increase enabled; at amount 10 it is the
         * other way round.
         */
        private void unlockButtons() {
            int minimum = mModelProject.getMinimumQuantity();
            int maximum = mModelProject.getMaximumQuantity();
            int currentAmount = mViewAmount.getAmount();

            if (currentAmount > minimum) {
                mViewAmount.setButtonDecreaseEnabled(true);
            } else {
                mViewAmount.setButtonDecreaseEnabled(false);
            }

            if (currentAmount < maximum) {
                mViewAmount.setButtonIncreaseEnabled(true);
            } else {
                mViewAmount.setButtonIncreaseEnabled(false);
            }
        }

        private View.OnClickListener decreaseAmountAction() {
            // Example with minimum 1: at amount 2 a click sets 1 and re-enables increase. A
            // further click computes 0, which is below 1, so the amount stays 1 and decrease is
            // disabled. Both cases restart the delay timer.
            return v -> mDebounceLock.tryLocked(() -> {
                int minimum = mModelProject.getMinimumQuantity();
                int newAmount = mViewAmount.getAmount() - 1;

                if (newAmount >= minimum) {
                    mViewAmount.setAmount(newAmount);
                    mViewAmount.setButtonIncreaseEnabled(true);
                } else {
                    mViewAmount.setButtonDecreaseEnabled(false);
                }

                delayQuantityChangedEvent();
            });
        }

        /**
         * Mirror of the decrease action. With maximum 10, a click at 9 sets 10 and re-enables
         * decrease, and a click at 10 leaves the amount and disables increase.
         */
        private View.OnClickListener increaseAmountAction() {
            return v -> {
                mDebounceLock.tryLocked(() -> {
                    int maximum = mModelProject.getMaximumQuantity();
                    int newAmount = mViewAmount.getAmount() + 1;

                    if (newAmount <= maximum) {
                        mViewAmount.setAmount(newAmount);
                        mViewAmount.setButtonDecreaseEnabled(true);
                    } else {
                        mViewAmount.setButtonIncreaseEnabled(false);
                    }

                    delayQuantityChangedEvent();
                });
            };
        }

        /**
         * Removing before posting keeps at most one pending report. Example: three clicks 100 ms
         * apart produce one onQuantityChange, 250 ms after the third click, carrying the final
         * amount.
         */
        private void delayQuantityChangedEvent() {
            getHandler().removeCallbacks(mDelayQuantityChanged);
            getHandler().postDelayed(mDelayQuantityChanged, 250L);
        }

        /**
         * Keeps the count in memory and mirrors it into the label. setAmount does no range check;
         * the click actions enforce the bounds.
         */
        private class ViewProductAmount {
            private TextView mTextView;
            private View mButtonIncrease;
            private View mButtonDecrease;

            private int mAmount = 0;

            ViewProductAmount(TextView textView, View buttonDecrease, View buttonIncrease, int amount) {
                mTextView = textView;
                mButtonIncrease = buttonIncrease;
                mButtonDecrease = buttonDecrease;
                mAmount = amount;
                setAmount(mAmount);
            }

            /**
             * A disabled button is dimmed to 30% opacity and an enabled one is fully opaque, so
             * the state is visible as well as enforced.
             */
            void setButtonIncreaseEnabled(boolean enabled) {
                mButtonIncrease.setEnabled(enabled);
                if (enabled) {
                    mButtonIncrease.setAlpha(1.0f);
                } else {
                    mButtonIncrease.setAlpha(0.3f);
                }
            }

            void setButtonDecreaseEnabled(boolean enabled) {
                mButtonDecrease.setEnabled(enabled);
                if (enabled) {
                    mButtonDecrease.setAlpha(1.0f);
                } else {
                    mButtonDecrease.setAlpha(0.3f);
                }
            }

            public int getAmount() {
                return mAmount;
            }

            public void setAmount(int amount) {
                mAmount = amount;
                // The label is the count followed by a multiplication sign, for example 3 becomes
                // "3×".
                mTextView.setText(mAmount + "" + "×");
            }
        }
    }
}
