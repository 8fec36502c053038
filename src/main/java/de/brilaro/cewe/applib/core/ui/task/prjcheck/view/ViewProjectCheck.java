/*
 * Shows the outcome of a project check: a page list, a preview of the selected page with issue
 * markers, a footer that counts errors and warnings, and a next button gated on errors. The layout
 * is inflated and bound through UIController.asyncViewInit, and mBound is signaled once the fields
 * are set; setIssues defers all view work until then. Previews also wait on mImageLayouted, which
 * onLayout signals once the preview area has a size. Rendering then runs on a thread from
 * ThreadUtils.switchThread and posts results back with main.run, and mPreviewSequence lets delayed
 * marker fading act only on the newest preview.
 */
package de.brilaro.cewe.applib.core.ui.task.prjcheck.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.swiperefreshlayout.widget.CircularProgressDrawable;

import butterknife.BindView;
import butterknife.ButterKnife;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.prjcheck.model.IssueModel;
import de.brilaro.cewe.applib.core.ui.task.prjcheck.model.PageModel;
import de.brilaro.cewe.applib.core.ui.task.prjcheck.model.UtilIssue;
import de.brilaro.cewe.applib.core.utils.Runnables;
import de.brilaro.cewe.applib.core.utils.UtilDrawable;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.project.check.issues.base.Issue;
import de.brilaro.core.collections.Collections;
import de.brilaro.core.concurrent.ThreadUtils;
import de.brilaro.core.concurrent.TriggerCondition;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import std.annotations.InMain;
import std.annotations.NotInMain;

/**
 * Shows a split view with a list on the left side (for selecting the page) and a preview view on the right side.
 * The preview view shows the currently selected page with markers for issues/warnings.
 */
public class ViewProjectCheck extends FrameLayout {

    /**
     * Offset between adapter indexes and ListView positions: it is added when checking a list row
     * and subtracted on click. With 0 they coincide.
     */
    protected static int FIRST_PAGE_INDEX = 0;

    @BindView(R.id.pages_list)
    protected ListView mPagesView;

    @BindView(R.id.preview_frame)
    protected ViewGroup mPreviewView;

    @BindView(R.id.preview_edit_text)
    protected TextView mButtonEditPage;

    @BindView(R.id.preview_image)
    protected AppCompatImageView mImagePreview;

    @BindView(R.id.next_button)
    protected Button mButtonNext;

    @BindView(R.id.footer_description)
    protected TextView mFooterDescription;

    protected CWProject mProject;
    /**
     * Signaled by onLayout once the preview frame and edit button have sizes; showPreview reads
     * those sizes only after this fires.
     */
    protected TriggerCondition mImageLayouted = new TriggerCondition();
    protected PageModelAdapter mPageModelAdapter;
    protected PageModel mSelectedItem;

    protected PPMRenderer mRenderer;
    /**
     * Signaled right after ButterKnife binds the fields. It is created with main::runNow, the same
     * call the constructor uses to add the root view.
     */
    protected TriggerCondition mBound = new TriggerCondition(main::runNow);
    protected Runnable mOnEditPage;
    protected Runnable mOnNext;
    protected Thread mRenderThread;
    /**
     * Raised by every render run, so a delayed callback can tell whether a newer preview has
     * started since.
     */
    AtomicInteger mPreviewSequence = new AtomicInteger();

    public ViewProjectCheck(@NonNull Context context) {
        this(context, null);
    }

    public ViewProjectCheck(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ViewProjectCheck(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        UIController.asyncViewInit(
                () -> {
                    // The layout is inflated without attaching and is bound and signaled before
                    // addView, so the fields exist before the root is added on the main thread.
                    View root = LayoutInflater.from(context).inflate(R.layout.project_check, this, false);
                    ButterKnife.bind(this, root);
                    mBound.signal();
                    main.runNow(() -> {
                        addView(root);
                    });
                }
        );
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The fields stay null until the asynchronous binding finishes, and layout passes can
        // happen before that.
        if (mImagePreview == null || mPreviewView == null || mButtonEditPage == null) {
            return;
        }
        if (mPreviewView.getHeight() > 0 && mPreviewView.getWidth() > 0) {
            // The edit button's height is required as well, because getImageMaxHeight subtracts
            // it.
            if (mButtonEditPage.getHeight() > 0) {
                mImageLayouted.signal();
            }
        }
    }

    /**
     * Example: a 1000 px wide frame with 20 px padding on each side and 10 px image margins on
     * each side leaves 1000-20-20-10-10 = 940 px.
     */
    protected int getImageMaxWidth() {
        LinearLayout.LayoutParams previewImageLayoutParams = (LinearLayout.LayoutParams) mImagePreview.getLayoutParams();
        return mPreviewView.getWidth() - mPreviewView.getPaddingLeft() - mPreviewView.getPaddingRight()
                - previewImageLayoutParams.leftMargin - previewImageLayoutParams.rightMargin;
    }

    /**
     * Like the width, but it also subtracts the edit button's height and margins stacked below the
     * image. A frame 800 px high with 16 px padding on each side, 8 px image margins on each side
     * and a 48 px button with no margins leaves 800-16-16-8-8-48 = 704 px.
     */
    protected int getImageMaxHeight() {

        LinearLayout.LayoutParams previewImageLayoutParams = (LinearLayout.LayoutParams) mImagePreview.getLayoutParams();
        LinearLayout.LayoutParams editTextLayoutParams = (LinearLayout.LayoutParams) mButtonEditPage.getLayoutParams();
        return mPreviewView.getHeight() - mPreviewView.getPaddingTop() - mPreviewView.getPaddingBottom()
                - previewImageLayoutParams.topMargin - previewImageLayoutParams.bottomMargin
                - mButtonEditPage.getHeight() - editTextLayoutParams.topMargin - editTextLayoutParams.bottomMargin;
    }

    protected void showPreview(PageModel selectedPageModel, List<Issue> issues) {

        mImageLayouted.then(
                () -> {
                    // The sizes are read on the layout callback, before switching threads, so the
                    // render thread works from captured numbers instead of querying views.
                    int imageMaxWidth = getImageMaxWidth();
                    int imageMaxHeight = getImageMaxHeight();

                    mRenderThread = ThreadUtils.switchThread(
                            mRenderThread,
                            () -> {
                                try {
                                    // Incremented at the start of each run; the delayed unmark
                                    // below compares against this number.
                                    int mySequenceNo = mPreviewSequence.incrementAndGet(); // mark itself as the latest one
                                    // Carries the spinner created in the first main-thread
                                    // callback to the later callback that stops it.
                                    AtomicReference<CircularProgressDrawable> progressDrawableContainer = new AtomicReference<>();
                                    main.run( // while rendering show a nice loading throbber
                                            () -> {
                                                // disable the touch overlay while we are loading
                                                mImagePreview.setOnTouchListener(null);

                                                CircularProgressDrawable progress = UtilDrawable.createThemedCircularProgress(getContext());
                                                progress.start();
                                                progressDrawableContainer.set(progress);
                                                // When a previous preview exists, the spinner is
                                                // layered over it so the old page stays visible
                                                // while loading.
                                                if (mImagePreview.getDrawable() != null) {
                                                    mImagePreview.setImageDrawable(new LayerDrawable(new Drawable[]{mImagePreview.getDrawable(), progress}));
                                                } else {
                                                    mImagePreview.setImageDrawable(progress);
                                                }
                                            }
                                    );

                                    PPMPreviewDrawable ppmPreviewDrawable = new PPMPreviewDrawable(getResources(), mRenderer, selectedPageModel, issues, imageMaxWidth, imageMaxHeight);
                                    // The low-resolution base is rendered first so an image can be
                                    // shown quickly; the high-resolution pass follows at the end.
                                    ppmPreviewDrawable.renderBaseLowRes();
                                    main.run(
                                            () -> {
                                                progressDrawableContainer.get().stop();
                                                Drawable oldDrawable = mImagePreview.getDrawable();
                                                mImagePreview.setImageDrawable(ppmPreviewDrawable);
                                                // The old drawable, possibly the layered one with
                                                // the spinner, has its bitmaps recycled only after
                                                // it is no longer shown.
                                                UtilDrawable.deepRecycleBitmaps(oldDrawable);
                                                mButtonEditPage.setVisibility(VISIBLE);
                                                // after rendering the lowest res, install the touch listener
                                                mImagePreview.setOnTouchListener((v, event) -> {
                                                    switch (event.getAction()) {
                                                        case MotionEvent.ACTION_DOWN:
                                                            // Press shows the markers over 300 ms, and release
                                                            // or cancel hides them. Returning false lets the
                                                            // view's own touch handling still run.
                                                            ppmPreviewDrawable.animateMark(300);
                                                            break;
                                                        case MotionEvent.ACTION_UP:
                                                        case MotionEvent.ACTION_CANCEL:
                                                            ppmPreviewDrawable.animateUnmark(300);
                                                            break;
                                                    }
                                                    return false;
                                                });
                                            }
                                    );

                                    // fade out the markers after a short delay, unless a newer preview has been started
                                    main.runDelayed(() -> {
                                        // Example: if this run got 3 and a newer click has raised
                                        // the counter to 4, the fade is skipped for this stale
                                        // drawable.
                                        if (mySequenceNo == mPreviewSequence.get()) {
                                            ppmPreviewDrawable.animateUnmark(500);
                                        }
                                    }, 300L);

                                    // An InterruptedException from either render step ends this
                                    // run without touching the views again.
                                    ppmPreviewDrawable.renderBaseHighRes();
                                } catch (InterruptedException e) {
                                    // if we have an exception, we don't care any longer
                                }
                            }
                    );
                }
        );
    }

    /**
     * Example: 2 errors and 1 warning give the two plural strings joined by ", ". With 0 warnings
     * only the error part remains, and with both counts 0 the result is an empty string.
     */
    protected String getErrorWarningsText(int errorSize, int warningSize) {
        String description = "";
        String errorsPart = "";
        if (errorSize > 0) {
            errorsPart = getResources().getQuantityString(R.plurals.project_issues_description_errors, errorSize, errorSize);
        }
        String warningPart = "";
        if (warningSize > 0) {
            warningPart = getResources().getQuantityString(R.plurals.project_issues_description_warnings, warningSize, warningSize);
        }

        if (!errorsPart.isEmpty() && !warningPart.isEmpty()) {
            description = errorsPart + ", " + warningPart;
        } else {
            description = errorsPart + warningPart;
        }
        return description;
    }

    @InMain
    protected void updateFooter(List<PageModel> pages, List<Issue> issues) {

        // An empty-project issue overrides the counts: the next button is dimmed and only shows a
        // hint, but stays clickable.
        if (Collections.any(issues, UtilIssue::isIssueEmptyProject)) {
            mFooterDescription.setText(R.string.project_issues_description_product_empty);

            mButtonNext.setAlpha(.1f);
            mButtonNext.setOnClickListener(v -> {
                Toast.makeText(getContext(), R.string.project_issues_hint_product_empty, Toast.LENGTH_SHORT).show();
            });
        } else {
            List<IssueModel> issueModels = Collections.flatMap(pages, PageModel::getIssueModels);
            int errorSize = Collections.filter(issueModels, IssueModel::isCritical).size();
            // Warnings exclude critical models and those on empty pages, so empty pages do not
            // inflate the count.
            int warningSize = Collections.filter(issueModels, m -> !m.isCritical() && !m.isOnEmptyPage()).size();

            mFooterDescription.setText(getErrorWarningsText(errorSize, warningSize));
            boolean hasErrors = errorSize > 0;
            if (hasErrors) {

                mButtonNext.setAlpha(.1f);
                mButtonNext.setOnClickListener(v -> {
                    Toast.makeText(getContext(), R.string.project_issues_hint_errors, Toast.LENGTH_SHORT).show();
                    // Instead of proceeding, the click selects the first critical page and
                    // previews it.
                    mSelectedItem = Collections.filter(pages, PageModel::isCritical).get(0);

                    // get position of item in listView with an error
                    int badPagePosition = FIRST_PAGE_INDEX + pages.indexOf(mSelectedItem);
                    // Checks and scrolls the list row first, so the list matches the preview being
                    // loaded.
                    mPagesView.setItemChecked(badPagePosition, true);
                    mPagesView.smoothScrollToPosition(badPagePosition);
                    showPreview(mSelectedItem, issues);
                });
            } else {
                mButtonNext.setAlpha(1f);
                // mOnNext is read at click time, so setOnNext may be called before or after
                // setIssues.
                mButtonNext.setOnClickListener(v -> Runnables.runIfNotNull(mOnNext));
            }
        }

    }

    /**
     * Initializes the UI according the given data.
     */
    @NotInMain
    public void setIssues(CWProject project, List<Issue> issues) {
        // The renderer, the page models and the adapter are built on the calling thread at once;
        // only view access waits for mBound.
        mProject = project;
        mRenderer = createRenderer(project);
        List<PageModel> pageModels = PageModel.listFromIssues(issues);
        mPageModelAdapter = createPageModelAdapter(project, pageModels);

        mBound.then(() -> {
            updateFooter(pageModels, issues);

            mPagesView.setAdapter(mPageModelAdapter);
            mPagesView.setOnItemClickListener((parent, view, position, id) -> {
                // Ignores positions before FIRST_PAGE_INDEX so that subtracting it never gives a
                // negative adapter index.
                if (position >= FIRST_PAGE_INDEX) {
                    mSelectedItem = mPageModelAdapter.getItem(position - FIRST_PAGE_INDEX);
                    showPreview(mSelectedItem, issues);
                }
            });

            // Like the next button, it looks up mOnEditPage only when clicked.
            mButtonEditPage.setOnClickListener(v -> Runnables.runIfNotNull(mOnEditPage));

            // With no pages nothing is selected, no preview is rendered and mSelectedItem stays as
            // it was.
            if (!mPageModelAdapter.isEmpty()) {
                mPagesView.setItemChecked(FIRST_PAGE_INDEX, true);
                mSelectedItem = mPageModelAdapter.getItem(0);
                showPreview(mSelectedItem, issues);
            }
        });

    }

    /**
     * Factory hook so that subclasses can supply a different adapter for the same page models.
     */
    protected PageModelAdapter createPageModelAdapter(CWProject project, List<PageModel> pageModels) {
        return new PageModelAdapter(getContext(), project, pageModels);
    }

    /**
     * Factory hook so that subclasses can supply a different renderer; it is called once per
     * setIssues.
     */
    protected PPMRenderer createRenderer(CWProject project) {
        return new PPMRenderer(getContext(), project);
    }

    @InMain
    public List<Issue> getSelectedIssues() {
        // Before any selection, for example before setIssues or with an empty page list, this
        // returns an empty list instead of null.
        if (mSelectedItem == null) {
            return Collections.emptyList();
        }

        return mSelectedItem.getIssues();
    }

    @InMain
    public void setOnEditPage(Runnable onEditPage) {

        mOnEditPage = onEditPage;
    }

    @InMain
    public void setOnNext(Runnable onNext) {
        mOnNext = onNext;
    }

}
