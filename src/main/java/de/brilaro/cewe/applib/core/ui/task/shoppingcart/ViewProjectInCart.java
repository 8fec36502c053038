/*
 * Builds in code one shopping-cart row as a RelativeLayout. A preview image sits on the left in a
 * fixed-width box and an edit icon at the top right. Quantity and title fill the top line between
 * them, with a description frame below and the total price at the bottom right. setModel fills
 * every field from a ModelProject, while the other setters change single fields.
 * adjustPaddingAndSizes applies orientation-dependent padding and icon size, both at construction
 * and after each configuration change.
 */
package de.brilaro.cewe.applib.core.ui.task.shoppingcart;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.view.ViewCompat;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.utils.UtilOrientation;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.Formatter;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.core.text.UtilText;

public class ViewProjectInCart extends RelativeLayout {
    private boolean mWithBottomPadding;

    protected RelativeLayout mPreviewLayout;
    protected ImageView mPreview;
    protected ImageView mEditButton;
    protected TextView mQuantity;
    protected TextView mTitle;
    /**
     * The frame holds either mDescriptionText or a caller-supplied view, and the description
     * setters swap its single child.
     */
    protected FrameLayout mDescription;
    protected TextView mDescriptionText;
    protected TextView mTotalPrice;
    protected ModelProject mModel;
    protected ViewMode mViewMode;
    private UIController mController;

    public enum ViewMode {
        FULLBUTTONS, MENU
    }

    @SuppressLint("UseCompatLoadingForDrawables")
    public ViewProjectInCart(final Context context, boolean paddingBottom, Bitmap previewBitmap) {
        super(context);
        // The controller supplies the current orientation and screen width used for padding.
        mController = UIController.getInstance(context);

        mWithBottomPadding = paddingBottom;
        final int paddingMedium = UIProperties.dipToPix(12);
        final int paddingSmall = UIProperties.dipToPix(12);

        //Preview image
        mPreviewLayout = new RelativeLayout(getContext()) {
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                // fixed preview width, wider in landscape
                int w = UtilOrientation.isDeviceInLandscapeMode(context) ? UIProperties.dipToPix(160) : UIProperties.dipToPix(96);
                // EXACTLY forces the box to 160 dp in landscape or 96 dp in portrait, whatever
                // width the parent offers. The height spec is passed through unchanged.
                widthMeasureSpec = MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY);
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        };
        // Generated ids let the RIGHT_OF, LEFT_OF and BELOW rules of the other children refer to
        // this view.
        mPreviewLayout.setId(ViewCompat.generateViewId());
        LayoutParams previewParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        previewParams.addRule(ALIGN_PARENT_TOP);
        previewParams.addRule(ALIGN_PARENT_LEFT);
        mPreview = new AppCompatImageView(getContext());
        mPreview.setImageBitmap(previewBitmap);
        mPreview.setId(ViewCompat.generateViewId());
        mPreviewLayout.addView(mPreview,previewParams);
        LayoutParams imageLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        imageLayoutParams.addRule(ALIGN_PARENT_LEFT);
        imageLayoutParams.addRule(ALIGN_PARENT_TOP);
        // adjustPaddingAndSizes replaces this right margin with the orientation-based horizontal
        // padding.
        imageLayoutParams.setMargins(0, 0, paddingMedium, 0);
        addView(mPreviewLayout, imageLayoutParams);

        //Edit button.
        mEditButton = new AppCompatImageView(getContext());
        mEditButton.setId(ViewCompat.generateViewId());
        mEditButton.setMaxHeight(UIProperties.dipToPix(24));
        mEditButton.setMaxWidth(UIProperties.dipToPix(24));
        mEditButton.setAlpha(0.7f);
        mEditButton.setImageDrawable(getContext().getResources().getDrawable(R.drawable.ico_common_edit_plus));
        mEditButton.setAdjustViewBounds(true);
        LayoutParams imageLayoutParams3 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        imageLayoutParams3.addRule(ALIGN_PARENT_RIGHT);
        imageLayoutParams3.addRule(ALIGN_PARENT_TOP);
        // adjustPaddingAndSizes later replaces this left margin in the same way.
        imageLayoutParams3.setMargins(paddingMedium, 0, 0, 0);
        addView(mEditButton, imageLayoutParams3);

        //Text view for quantity field.
        mQuantity = new AppCompatTextView(getContext());
        mQuantity.setId(ViewCompat.generateViewId());
        mQuantity.setTextAppearance(context, R.style.LinkTextButton);
        LayoutParams lpAmountVisible = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lpAmountVisible.addRule(RIGHT_OF, mPreviewLayout.getId());
        lpAmountVisible.addRule(ALIGN_PARENT_TOP);
        lpAmountVisible.setMargins(0, 0, 0, paddingSmall);
        addView(mQuantity, lpAmountVisible);

        //Text view for title and other description
        mTitle = new AppCompatTextView(getContext());
        mTitle.setId(ViewCompat.generateViewId());
        mTitle.setTextAppearance(context, R.style.LinkTextButton);
        mTitle.setSelected(true);
        mTitle.setEllipsize(TextUtils.TruncateAt.END);
        LayoutParams titleParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // Placing the title right of the quantity and left of the edit icon keeps it between them,
        // and longer titles are cut with an ellipsis at the end.
        titleParams.addRule(RIGHT_OF, mQuantity.getId());
        titleParams.addRule(LEFT_OF, mEditButton.getId());
        titleParams.addRule(ALIGN_PARENT_TOP);
        titleParams.setMargins(0, 0, 0, paddingSmall);
        addView(mTitle, titleParams);

        mDescription = new FrameLayout(getContext());
        mDescription.setId(ViewCompat.generateViewId());
        LayoutParams layoutParamsDescription = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutParamsDescription.addRule(BELOW, mTitle.getId());
        layoutParamsDescription.addRule(RIGHT_OF, mQuantity.getId());
        layoutParamsDescription.setMargins(0, 0, paddingMedium, paddingSmall);
        addView(mDescription, layoutParamsDescription);

        mDescriptionText = new AppCompatTextView(getContext());
        mDescriptionText.setTextAppearance(context, R.style.TextAppearance_Small);

        mDescription.addView(mDescriptionText);

        mTotalPrice = new AppCompatTextView(getContext());
        mTotalPrice.setId(ViewCompat.generateViewId());
        mTotalPrice.setSingleLine(true);
        mTotalPrice.setTextAppearance(context, R.style.TextAppearance_SmallerMedium);
        mTotalPrice.setSelected(true);
        LayoutParams priceParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        priceParams.addRule(ALIGN_PARENT_RIGHT);
        priceParams.addRule(ALIGN_PARENT_BOTTOM);
        // The price is pinned to the bottom-right corner and kept below the description frame.
        priceParams.addRule(BELOW, mDescription.getId());
        addView(mTotalPrice, priceParams);

        // This must run after the addView calls, because it casts and edits the layout params
        // attached there.
        adjustPaddingAndSizes();
    }

    public void setPriceVisible(boolean visible) {
        mTotalPrice.setVisibility(visible ? VISIBLE : GONE);
    }

    /**
     * In landscape the padding scales with the controller's width, for example 5% of 1920 px is 96
     * px. In portrait it is a fixed 12 dp.
     */
    private static int getPreviewHorizontalPadding(final Context context) {
        if (UtilOrientation.isDeviceInLandscapeMode(context)) {
            UIController uiController = UIController.getInstance(context);
            return (int) (uiController.getWidth() * 0.05);
        } else {
            return UIProperties.dipToPix(12);
        }
    }

    public ModelProject getModel() {
        return mModel;
    }

    public void setProjectActionCallback(ProjectActionCallback projectActionCallback) {

    }

    /**
     * Portrait uses 24 dp vertical padding and a 24 dp icon, and landscape uses 56 dp, a fixed 20
     * dp right padding and a 32 dp icon. Bottom padding is applied only when the row was built
     * with paddingBottom set.
     */
    private void adjustPaddingAndSizes() {
        LayoutParams lpImage = (LayoutParams) mPreviewLayout.getLayoutParams();
        LayoutParams lpSettings = (LayoutParams) mEditButton.getLayoutParams();

        final int hp = getPreviewHorizontalPadding(getContext());

        if (mController.getCurrentOrientation() == Configuration.ORIENTATION_PORTRAIT) {
            int vp = UIProperties.dipToPix(24);
            if (mWithBottomPadding) {
                setPadding(hp, vp, hp, vp);
            } else {
                setPadding(hp, vp, hp, 0);
            }
            lpImage.setMargins(0, 0, hp, 0);
            lpSettings.setMargins(hp, 0, 0, 0);
            mEditButton.setMaxHeight(UIProperties.dipToPix(24));
            mEditButton.setMaxWidth(UIProperties.dipToPix(24));
        } else {
            int vp = UIProperties.dipToPix(56);
            if (mWithBottomPadding) {
                setPadding(hp, vp, UIProperties.dipToPix(20), vp);
            } else {
                setPadding(hp, vp, UIProperties.dipToPix(20), 0);
            }
            lpImage.setMargins(0, 0, hp, 0);
            lpSettings.setMargins(hp, 0, 0, 0);
            mEditButton.setMaxHeight(UIProperties.dipToPix(32));
            mEditButton.setMaxWidth(UIProperties.dipToPix(32));
        }
    }

    public void setTitle(String title) {
        mTitle.setText(title);
    }

    public void setQuantity(String quantity) {
        mQuantity.setText(quantity);
    }

    @SuppressLint("DefaultLocale")
    public void setQuantity(int quantity) {
        // A positive count shows as, for example, "3× ". A count of zero or less hides the field
        // rather than writing text.
        if (quantity > 0) {
            mQuantity.setText(String.format("%d× ", quantity));
        } else {
            mQuantity.setVisibility(View.GONE);
        }
    }

    /**
     * The text view is re-added because setDescription(View) may have replaced it in the frame.
     */
    public void setDescription(String description) {
        mDescriptionText.setText(description);
        mDescription.removeAllViews();
        mDescription.addView(mDescriptionText);
    }

    public void setDescription(View descriptionView) {
        mDescription.removeAllViews();
        mDescription.addView(descriptionView);
    }

    public void setViewMode(ViewMode viewMode) {
        // The mode is only stored here, and setting the same mode again returns early.
        if (mViewMode == viewMode) return;
        mViewMode = viewMode;
    }

    @SuppressLint("DefaultLocale")
    public void setModel(ModelProject model) {
        mModel = model;
        // Unlike setQuantity(int), this writes the count in the same format even when it is zero.
        mQuantity.setText(String.format("%d× ", model.getQuantity()));
        mTitle.setText(model.getTitle());
        mPreview.setImageBitmap(model.getPreview());
        mTotalPrice.setText(Formatter.formatMoney(getContext(), model.getTotalPriceMoney()));
        mDescriptionText.setText(model.getDescription());
        mDescription.removeAllViews();
        mDescription.addView(mDescriptionText);
        // The description frame is hidden when the model's description is blank.
        mDescription.setVisibility(UtilText.isBlank(model.getDescription()) ? GONE : VISIBLE);
        // updateButtons is empty here, so subclasses can react after every field has been filled.
        updateButtons();
    }

    public void setTotalPrice(String price) {
        mTotalPrice.setText(price);
        // A blank price hides the price view, and any non-blank price shows it again.
        mTotalPrice.setVisibility(UtilText.isBlank(price) ? GONE : VISIBLE);
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Padding and icon size depend on orientation, so they are recomputed after the new
        // configuration has been applied.
        adjustPaddingAndSizes();
    }

    protected void updateButtons() {

    }
}
