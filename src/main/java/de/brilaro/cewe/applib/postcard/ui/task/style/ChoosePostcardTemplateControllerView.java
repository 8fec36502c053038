/*
 * A frame view that shows postcard templates as rendered previews and, on a tap, turns the chosen
 * template into a new workspace project. TemplateAdapter fetches the template ids once from the
 * resource module's template provider. It binds each id to a ViewTemplate, which shows a static
 * resource preview under a lazily rendered CachedDrawable built from a TemplateDrawer. A click
 * runs its work through ThreadUtils.switchThread, which also receives the previous worker. That
 * work loads and imports the template, applies it with a clearing TemplateWorkerPostcard, and
 * hands the project or the error to OnTemplateInstantiated.
 */
package de.brilaro.cewe.applib.postcard.ui.task.style;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;

import androidx.annotation.DrawableRes;
import androidx.appcompat.widget.AppCompatImageView;

import de.brilaro.android.core.ui.dialogs.WaitingDialog;
import de.brilaro.cewe.applib.core.modules.AbsCWMWorkspace;
import de.brilaro.cewe.applib.core.modules.CWMResources;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.utils.AsyncBitmapDrawable;
import de.brilaro.cewe.applib.core.utils.CachedDrawable;
import de.brilaro.cewe.applib.postcard.R;
import de.brilaro.cewe.postcard.CWProjectPostcard;
import de.brilaro.cewe.postcard.ProjectDocumentPostcard;
import de.brilaro.core.concurrent.Interrupt;
import de.brilaro.core.concurrent.ThreadUtils;
import de.brilaro.projectmanager.Project;

import java.util.List;

import std.Result;
import std.datasource.DSErr;

public class ChoosePostcardTemplateControllerView extends FrameLayout {

    /**
     * Receives either the instantiated project with a null error, or null with the failure. It is
     * called from inside the task given to ThreadUtils.switchThread and is skipped when the
     * failure traces back to an interrupt.
     */
    public interface OnTemplateInstantiated {
        void onInit(CWProjectPostcard postcardCewe, Throwable e);
    }

    public static class TemplateAdapter extends BaseAdapter {
        /**
         * Filled once in the constructor; count, item and view lookups all index this list, so a
         * changed template set is not picked up by an existing adapter.
         */
        private List<String> mTemplateIds;

        /**
         * One recycled template cell. mCache renders the full preview, mPreview is the optional
         * static resource shown until that render is ready, and mDrawable is whatever is currently
         * displayed, kept so it can be set again after a temporary detach.
         */
        public static class ViewTemplate extends AppCompatImageView {
            CachedDrawable mCache;
            AsyncBitmapDrawable mPreview;
            Drawable mDrawable;


            public ViewTemplate(Context context) {
                super(context);
            }

            protected void setTemplateId(String template) {
                // A result of 0 means there is no static preview resource, and setTemplateDrawer
                // then shows the cache alone.
                @DrawableRes int resId = UIS_Style.getStyleResource(0, template);
                setTemplateDrawer(new TemplateDrawer(getContext(), template), resId);
            }

            /**
             * Tears down the previous cache and preview before binding new ones, because getView
             * reuses cells for other positions; passing a null drawer only clears. With a nonzero
             * resId both drawables are stacked in a LayerDrawable, preview first and cache drawn
             * above it, until the cache reports its bitmap is ready.
             */
            protected void setTemplateDrawer(TemplateDrawer d, @DrawableRes int resId) {
                if (mCache != null) {
                    mCache.destroy();
                }

                if (mPreview != null) {
                    mPreview.setBitmapRes(0); //deactivate
                }
                mCache = null;
                mPreview = null;
                mDrawable = null;
                // Clearing the image here means a recycled cell never keeps showing its old
                // template while the new one is prepared.
                setImageDrawable(null);


                if (d == null) {
                    return;
                }

                mCache = new CachedDrawable(getContext(), d);
                if (resId != 0) {
                    mPreview = new AsyncBitmapDrawable(getContext(), resId);
                    mDrawable = new LayerDrawable(new Drawable[]{mPreview, mCache});

                    // Once the rendered bitmap exists, the layered drawable is replaced by the
                    // cache alone and the preview resource is released. The null check covers a
                    // preview that was already dropped.
                    mCache.setOnBitmapReady(() -> {
                        mDrawable = mCache;
                        setImageDrawable(mDrawable);
                        if (mPreview != null) {
                            mPreview.setBitmapRes(0);
                            mPreview = null;
                        }
                    });
                } else {
                    mDrawable = mCache;
                }

                setImageDrawable(mDrawable);
            }

            @Override
            public void onStartTemporaryDetach() {
                super.onStartTemporaryDetach();
                if (mCache != null) {
                    // The cache is destroyed on a temporary detach, and onFinishTemporaryDetach
                    // sets the same mDrawable again; mCache itself is not recreated there.
                    mCache.destroy();
                }
            }

            @Override
            public void onFinishTemporaryDetach() {
                super.onFinishTemporaryDetach();
                setImageDrawable(mDrawable);
            }

            @Override
            protected void onDetachedFromWindow() {
                super.onDetachedFromWindow();
                // A full detach releases cache and preview, so a reattached cell shows nothing
                // until setTemplateId binds it again.
                setTemplateDrawer(null, 0);
                setImageDrawable(null);
            }
        }

        TemplateAdapter(UIController controller, int templateSizes) {
            // Ids are requested for the "cwpostcard" type with the size value passed to the
            // constructor.
            mTemplateIds = controller.getCEWE().getModule(CWMResources.class).getFactory().getTemplateProvider().getTemplates("cwpostcard", templateSizes);
        }

        @Override
        public int getCount() {
            return mTemplateIds.size();
        }

        @Override
        public String getItem(int i) {
            return mTemplateIds.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The position doubles as the item id; the layout's click bridge passes this value on
            // as the id.
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // A recycled view is cast to ViewTemplate, so convertView must come from this adapter.
            // New cells get the default padding once, and the template id is rebound on every
            // call.
            ViewTemplate viewU = (ViewTemplate) view;
            if (viewU == null) {
                viewU = new ViewTemplate(viewGroup.getContext());
                int padding = viewGroup.getContext().getResources().getDimensionPixelSize(R.dimen.defaultPadding);
                viewU.setPadding(padding, padding, padding, padding);
            }
            viewU.setTemplateId(getItem(i));
            return viewU;
        }
    }

    ChoosePostcardTemplateLayout mLayout;
    TemplateAdapter mAdapter;
    OnTemplateInstantiated mOnInit;
    /**
     * Current background worker; each click passes it to switchThread together with the new task
     * and stores the result.
     */
    Thread mWorker;


    public ChoosePostcardTemplateControllerView(UIController controller, int templateSizes, OnTemplateInstantiated onInit) {
        super(controller.getContext());
        mLayout = new ChoosePostcardTemplateLayout(getContext());

        addView(mLayout);

        mAdapter = new TemplateAdapter(controller, templateSizes);
        mLayout.setAdapter(mAdapter);
        mLayout.setOnItemClickedListener(this::onListItemClick);

        mOnInit = onInit;
    }

    /**
     * Synchronized so that two clicks never read and replace mWorker at the same time. The task
     * loads the template, imports it, applies it and then reports; each failing Result is turned
     * into an exception that reaches the catch block.
     */
    protected synchronized void onListItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        String templateId = mAdapter.getItem(i);

        // The waiting dialog is released in the finally block, so it closes on success, on failure
        // and on interrupt alike.
        final WaitingDialog progress = new WaitingDialog(getContext(), true, null);
        mWorker = ThreadUtils.switchThread(mWorker, () -> {
            try {

                UIController controller = UIController.getInstance(getContext());
                Result<Project, DSErr> maybeTemplate = controller.getCEWE().getModule(CWMResources.class)
                        .getFactory()
                        .getTemplateProvider()
                        .getTemplate(templateId);
                // An Interrupt.check after each blocking call lets an interrupted task stop early.
                // traceContainsInterrupt below then suppresses the callback for such stops.
                Interrupt.check();

                if (maybeTemplate.hasErr()) {
                    throw maybeTemplate.getErr().asException();
                }

                Result<CWProjectPostcard, DSErr> r = controller.getCEWE().getModule(AbsCWMWorkspace.class).getWorkspace()
                        .importProject(maybeTemplate.get());
                Interrupt.check();
                if (r.hasErr()) {
                    throw r.getErr().asException();
                }
                CWProjectPostcard postcardCewe = r.get();
                // Passing true clears the template's images and blanks its empty-text placeholder,
                // unlike the preview renderer, which passes false.
                TemplateWorkerPostcard worker = new TemplateWorkerPostcard(controller, true);
                postcardCewe.applyTemplate(worker, templateId);
                postcardCewe.getModel().get().getEditorSettings().setPredefinedProjectId(templateId);
                if (mOnInit != null) {
                    mOnInit.onInit(postcardCewe, null);
                }

            } catch (Throwable e) {
                if (Interrupt.traceContainsInterrupt(e)) {
                    //ignore
                } else {
                    if (mOnInit != null) {
                        mOnInit.onInit(null, e);
                    }
                }
            } finally {
                progress.release();
            }

        });
    }
}
