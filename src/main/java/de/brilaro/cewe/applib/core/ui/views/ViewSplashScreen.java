/*
 * Splash screen inflated from one of two layouts: in winter, when a resource flag allows it, a
 * layout whose Lottie animation starts playing at once, otherwise the plain layout. Both layouts
 * must provide the progress text and progress bar ids looked up right after inflation. Progress
 * can be set as a fraction, as indeterminate, or from a resource-factory Progress event that maps
 * its job to one of four loading messages, which setStringResourcesForFirstStart can replace.
 */
package de.brilaro.cewe.applib.core.ui.views;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;

import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.utils.Season;
import de.brilaro.cewe.resources.CWResourceFactoryFrontend;

public class ViewSplashScreen extends RelativeLayout {
    private ProgressBar mProgessBar;
    private TextView mProgressText;
    protected LottieAnimationView mXmasTree;
    /**
     * Field initialisers run after the super constructor and before initUI, so the context is
     * available to read these messages.
     */
    protected String mResLoadingFonts = getContext().getString(R.string.splash_loading_fonts);
    protected String mResLoadingGraphics = getContext().getString(R.string.splash_loading_graphics);
    protected String mResLoadingLayouts = getContext().getString(R.string.splash_loading_layouts);
    protected String mResLoadingTemplates = getContext().getString(R.string.splash_loading_templates);

    public ViewSplashScreen(UIController controller) {
        super(controller.getContext());
        initUI();
    }

    protected void initUI() {
        if (Season.getCurrentSeason() == Season.WINTER && getContext().getResources().getBoolean(R.bool.may_xmas_tree_in_splash_show)) {
            LayoutInflater.from(getContext()).inflate(R.layout.splash_screen_xmas, this);

            // Assigned only in the winter branch; it stays null otherwise, which
            // disableXmasTreeAnimation checks for.
            mXmasTree = (LottieAnimationView) findViewById(R.id.xmas_tree);
            mXmasTree.playAnimation();
        } else {
            LayoutInflater.from(getContext()).inflate(R.layout.splash_screen, this);
        }
        mProgressText = (TextView) findViewById(R.id.splash_screen_progress_text);
        mProgessBar = (ProgressBar) findViewById(R.id.splash_screen_progress_bar);
    }

    public void disableXmasTreeAnimation() {
        if (mXmasTree != null) {
            // Sets the animation to its final frame position.
            mXmasTree.setProgress(1f);
        }
    }

    public void setProgress(String text, float progress) {
        // Clears any indeterminate mode left by setIndeterminateProgress before setting a value.
        mProgessBar.setIndeterminate(false);
        mProgessBar.setVisibility(View.VISIBLE);
        // The fraction is scaled by 100, e.g. 0.42 becomes 42.
        mProgessBar.setProgress((int) (progress * 100.0f));
        mProgressText.setText(text);
    }

    public void setIndeterminateProgress(String text) {
        mProgessBar.setVisibility(View.VISIBLE);
        mProgessBar.setIndeterminate(true);
        mProgressText.setText(text);
    }

    public void setIndeterminateProgress(int stringRes) {
        setIndeterminateProgress(getContext().getResources().getString(stringRes));
    }

    public void setProgress(CWResourceFactoryFrontend.Progress progress) {
        // Only CHANGE events touch the bar; every event updates the text below.
        switch (progress.getProgressType()) {
            case CHANGE:
                // Zero or negative progress leaves the bar as it is; positive values are scaled by
                // 60, e.g. 0.5 becomes 30, and indeterminate mode is not cleared here.
                if (progress.getProgress() > 0f) {
                    mProgessBar.setVisibility(View.VISIBLE);
                    mProgessBar.setProgress((int) (progress.getProgress() * 60f));
                }
                break;
        }

        switch (progress.getJob()) {
            case LOADING_FONTS:
                mProgressText.setText(mResLoadingFonts);
                break;
            case LOADING_LAYOUTS:
                mProgressText.setText(mResLoadingLayouts);
                break;
            case LOADING_TEMPLATES:
                mProgressText.setText(mResLoadingTemplates);
                break;
            case LOADING_GRAPHICS:
                mProgressText.setText(mResLoadingGraphics);
                break;
            // Any other job clears the text.
            default:
                mProgressText.setText("");
                break;
        }
    }

    /**
     * Null arguments keep the current message; non-null ones replace it for all later Progress
     * events.
     */
    public void setStringResourcesForFirstStart(String resLoadingFonts, String resLoadingGraphics, String resLoadingLayouts, String resLoadingTemplates) {
        if (resLoadingFonts != null)
            this.mResLoadingFonts = resLoadingFonts;

        if (resLoadingGraphics != null)
            this.mResLoadingGraphics = resLoadingGraphics;

        if (resLoadingLayouts != null)
            this.mResLoadingLayouts = resLoadingLayouts;

        if (resLoadingTemplates != null)
            this.mResLoadingTemplates = resLoadingTemplates;
    }
}
