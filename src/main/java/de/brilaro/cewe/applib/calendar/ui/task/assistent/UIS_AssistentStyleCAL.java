/*
 * Calendar assistant step that lists the design styles for the chosen article, shows a live
 * rendered preview of each, and moves on to the title step once one is confirmed. getList builds
 * the items and getStyleDrawable hands out drawables that show a placeholder and spinning ring
 * until getStyleBitmap delivers a render. getStyleBitmap first looks for a cached JPEG and
 * otherwise calls instantiateCalendarStyle, which lets at most four renders through a semaphore
 * into renderCalendarStyle. renderCalendarStyle builds a hidden throwaway calendar project, draws
 * its Month1 page and removes the project again. Every render future is kept in mRenderFutures so
 * that onDisappear can cancel it, and the static helpers at the end render the whole catalog into
 * a folder from the developer console.
 */
package de.brilaro.cewe.applib.calendar.ui.task.assistent;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.View;

import com.brilaro.wdg.IBitmap;
import com.brilaro.wdg.IGraphics;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.lifecycle.SwitchingException;
import de.brilaro.android.core.utils.UtilBundle;
import de.brilaro.cewe.applib.calendar.R;
import de.brilaro.cewe.applib.core.modules.AbsCWMWorkspace;
import de.brilaro.cewe.applib.core.modules.CWMConfiguration;
import de.brilaro.cewe.applib.core.modules.CWMResources;
import de.brilaro.cewe.applib.core.modules.CWMSetup;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.assistent.model.InfoAssistent;
import de.brilaro.cewe.applib.core.ui.task.developercfg.ViewManagementConsole;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.AreaHelper;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.PRE_Cewe;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.renderelements.IRenderElement;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.renderelements.ImageController;
import de.brilaro.cewe.calendar.CWProjectCalendar;
import de.brilaro.cewe.calendar.CalendariumSettings;
import de.brilaro.cewe.calendar.ProjectDocumentCalendar;
import de.brilaro.cewe.project.CWWorkspace;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.resources.Item;
import de.brilaro.cewe.resources.designstyle.calendar.DS_MetaCatalog;
import de.brilaro.cewe.resources.designstyle.calendar.DS_MetaData;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.PlaneType;
import de.brilaro.cewe.wdyppm.v1.Rect;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.core.concurrent.Forked;
import de.brilaro.core.concurrent.GCD;
import de.brilaro.core.concurrent.ListenableFuture;
import de.brilaro.core.log.Log;
import de.brilaro.projectmanager.meta.DTProjectStatus;
import de.brilaro.wdg.android.AndroidBitmap;
import de.brilaro.wdg.android.AndroidGraphics;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.Semaphore;
import java.util.regex.Pattern;

import std.Result;
import std.datasource.DataSourcePool;
import std.datasource.abstractions.dao.Id;

public class UIS_AssistentStyleCAL extends AbsUISAssistentStyleCAL {
    /**
     * Four permits bound how many renderCalendarStyle calls instantiateCalendarStyle runs at once;
     * each successful acquire is matched by a release in its finally block.
     */
    protected Semaphore mMaxRenderings = new Semaphore(4);


    /**
     * Only the article id is known at this point; the style is filled into the settings later by
     * nextView.
     */
    public UIS_AssistentStyleCAL(final UIController c, final int article) throws SwitchingException {
        super(c, new InfoAssistent(article));
    }

    public UIS_AssistentStyleCAL(final UIController c, final Bundle savedState) throws SwitchingException {
        // Reads the key written by onSaveInstanceState; a bundle without it yields Bundle's
        // default of 0 as the article id.
        this(c, savedState.getInt("articleId"));
    }

    @Override
    public Bundle onSaveInstanceState() {
        // Adds the article id to the superclass state so the Bundle constructor can rebuild this
        // step.
        return new UtilBundle.BundleBuilder(super.onSaveInstanceState())
                .putInt("articleId", getSettings().getIdArticle())
                .getBundle();

    }

    @Override
    protected int getResIdActionBar() {
        return R.string.assistant_style_title;
    }

    @Override
    public int getTimelineProgress() {
        return 2;
    }

    @Override
    protected boolean isSingleRow() {
        return false;
    }

    @Override
    protected List<Item> getList() throws Exception {
        final List<Item> styles = new ArrayList<>(8);
        // The counter gives each item the same select order and view order, so items appear in the
        // order the style provider returns them.
        int i = 0;
        for (DS_MetaData s : getCEWE().getModule(CWMResources.class).getFactory()
                .getStyleProvider().getDesignStylesForArticle(getSettings().getIdArticle())) {
            final Item item = new Item();
            item.setId(s.getId());
            item.setSelectOrder(i);
            item.setViewOrder(i);
            styles.add(item);
            i++;
        }
        return styles;
    }

    @Override
    protected void goBackToPriorUIState() {
        ((UIController) mController).goBackward();
    }

    @Override
    protected void nextView(View v) {
        // The selection is read now and captured by the click handler below, so a later change of
        // selection does not alter the committed style.
        final String selectedStyle = mViewProjectOptions.getSelectedInformation();
        mExpandedImageView.zoomImageFromThumb(v,
                mViewProjectOptions.getSelectedItem().getBigDrawable());

        // Only the action button of the expanded image commits the choice: it stores the style and
        // its matching default CSS (null for unmapped styles), then moves forward to the title
        // step with the same settings object.
        mExpandedImageView.setOnClickActionButton(v1 -> {
            mSettings.setStyle(selectedStyle);
            mSettings.setCustomDefaultStyle(getCustomDefaultStyleForDesignStyle(selectedStyle));
            setGoingForward(() -> new UIS_AssistentTitleCAL(getController(), mSettings));
        });
    }

    public static IBitmap renderCalendarStyle(final UIController c, String styleId, int year, int articleId,
                                              final int maxSize)
            throws Exception {
        java.text.DateFormat df = android.text.format.DateFormat.getDateFormat(c.getContext());
        // The localized date string serves as the name of the throwaway project and is passed
        // again to initEmpty.
        final String createdAt = c.getContext().getString(R.string.sc_created_at,
                df.format(new Date()));
        // Preview settings start in January of the given year, turn holidays off and use the
        // configured locale, so every style is rendered under the same conditions.
        final CalendariumSettings settings = new CalendariumSettings();
        settings.setStartMonth(CalendariumSettings.Month.JANUARY);
        settings.setStartYear(year);
        settings.setHolidays(false);
        settings.setLocale(
                c.getCEWE().getModule(CWMSetup.class).getConfiguration().getLocale());
        settings.setDesignId(styleId);
        settings.setCustomDefaultStyle(getCustomDefaultStyleForDesignStyle(styleId));
        settings.setForPreview(true);

        final CWWorkspace ws = c.getCEWE().getModule(AbsCWMWorkspace.class).getWorkspace();
        // The project is created as Hidden; if creation fails, the error is logged below and the
        // method returns null.
        final var res = ws.create(CWProjectCalendar.class, createdAt,
                DTProjectStatus.ProjectStatus.Hidden);
        if (res.isOk()) {
            final CWProjectCalendar project = res.get();
            try {
                project.initEmpty(articleId, createdAt, "", settings, true);


                // Merging the global pool with the project's pool lets the image controller
                // resolve resources from either source.
                final ImageController imageController = ImageController.create(AndroidGraphics.getInstance(),
                        DataSourcePool.merge(c.getGlobalVFSPool(), project.getDSPool()));

                final AreaHelper areaHelper = AreaHelper.CreateWithProject(project);
                // The anonymous subclass forces high-resolution render elements only for maxSize
                // of 720 or more, so the 256-pixel catalog renders stay low-res.
                final PRE_Cewe preCewe = new PRE_Cewe(c, imageController, areaHelper, null) {
                    @Override
                    protected void applySpecificSettings(final IRenderElement ire) {
                        super.applySpecificSettings(ire);
                        ire.setForceHighRes(maxSize >= 720);
                    }
                };

                // This inner finally destroys the renderer before the outer finally removes the
                // project the renderer was set on.
                try {
                    preCewe.setProject(project);
                    preCewe.setFixedMaxResText(false);

                    final ProjectDocumentCalendar pdc = project.getModel().get();
                    // The aspect ratio comes from the inset of the single-page bleed plane of the
                    // first month group.
                    final Rect insets = pdc.getGroup(GroupId.Month1).getPlane(PlaneType.SinglePageBleed).getInset();
                    float aspect = (insets.getWidth() * 1f) / (insets.getHeight() * 1f);
                    int w;
                    int h;
                    // The longer side is fitted to maxSize: an inset of 600x300 gives aspect 2.0,
                    // so with maxSize 512 w=512 and h=256; an inset of 300x600 gives aspect 0.5,
                    // so h=512 and w=256.
                    if (aspect >= 1) {
                        w = maxSize;
                        h = (int) (w / aspect);
                    } else {
                        h = maxSize;
                        w = (int) (aspect * h);
                    }
                    final IBitmap preview = AndroidGraphics.getInstance().createBitmap(w, h);
                    // If drawing fails, the new bitmap is destroyed and null returned; on success
                    // the caller owns the returned bitmap.
                    if (!preCewe.drawGroupPreview(
                            AndroidGraphics.getInstance().createCanvas(preview),
                            GroupId.Month1, w, h, null)) {
                        preview.destroy();
                        return null;
                    }
                    return preview;
                } finally {
                    preCewe.destroy();
                }
            } finally {
                // This runs on every exit path, including exceptions, so the hidden project never
                // stays in the workspace; a failed removal is only logged.
                ws.remove(project.getId()).logErr();
                project.destroy();
            }
        } else {
            // Creation failed, so the method falls through to return null.
            res.logErr();
        }
        return null;
    }

    /**
     * Callers get null instead of an exception: an interrupt while waiting for a permit, an
     * interrupt during rendering and any other failure (which is logged) all end in null.
     */
    protected IBitmap instantiateCalendarStyle(String styleId, int year, int maxSize) {
        try {
            // Blocks the calling GCD worker until one of the four permits is free.
            mMaxRenderings.acquire();
        } catch (InterruptedException e) {
            // An interrupted wait restores the interrupt flag and returns before the try block, so
            // no permit is released that was never taken.
            Thread.currentThread().interrupt();
            return null;
        }

        try {

            return renderCalendarStyle(getController(), styleId, year, mSettings.getIdArticle(), maxSize);
        } catch (InterruptedException e) {
            // Cancelling a render future with cancel(true) interrupts this thread; the flag is
            // restored so the worker sees it.
            Thread.currentThread().interrupt();
        } catch (Throwable e) {
            Log.e(getClass(), e);
        } finally {
            mMaxRenderings.release();
        }


        return null;
    }

    /**
     * Runs on GCD; the result is read from a per-size JPEG cache when possible and otherwise
     * rendered and written back to it.
     */
    protected Future<IBitmap> getStyleBitmap(final String styleId, final int width, final int height) {
        return GCD.submit("getStyleBitmap", new Callable<IBitmap>() {
            @Override
            public IBitmap call() throws Exception {
                File cacheDir = getCEWE().getModule(CWMConfiguration.class)
                        .getPhotoworldConfiguration().getCacheDir();
                Locale loc = ((UIController) mController).getCEWE()
                        .getModule(CWMSetup.class).getConfiguration().getLocale();
                File styleCacheDir = new File(cacheDir, "calendarStyles");
                // The result of mkdir is ignored; if the directory is missing, the encode below
                // fails and its catch deletes the output file.
                styleCacheDir.mkdir();
                Date now = new Date();
                // Date.getYear counts from 1900 and getMonth is zero-based, so month index 9 and
                // later (October to December) selects the next year.
                int year = now.getYear() + 1900;

                // from October on, the preview shows the coming year
                if (now.getMonth() >= 9) {
                    year++;
                }

                // The key holds the style, language, year and size; with language "en" and bounds
                // 300x400 the file is "<styleId>.en-<year>-300-400.jpg", so a change in any part
                // triggers a new render.
                File output = new File(styleCacheDir,
                        styleId + "." + loc.getLanguage() + "-" + year + "-" + width + "-" + height + ".jpg");
                if (output.exists()) {
                    // A file that fails to decode is ignored and rendered again; the new encode
                    // overwrites it.
                    try {
                        return AndroidGraphics.getInstance().decodeFile(output);
                    } catch (Throwable e) {

                    }
                }
                IBitmap res = null;
                try {
                    // The larger bound becomes maxSize, so the fitted render is at least as large
                    // as the drawable along its longer side.
                    res = instantiateCalendarStyle(styleId, year, Math.max(width, height));
                    if (res != null) {
                        AndroidGraphics.getInstance()
                                .encodeFile(res, output, IGraphics.IImageFormat.JPEG, 90);
                    } else {
                        // A null render removes any existing file, for example one that failed to
                        // decode, so the next call retries.
                        output.delete();
                    }
                } catch (Throwable e) {
                    // If only the encoding failed, the file is removed but the rendered bitmap is
                    // still returned below.
                    output.delete();
                }

                return res;
            }
        });
    }

    @Override
    protected Future<Drawable> getStyleDrawable(final String styleId) {
        // The returned drawable does not render at once; its first draw starts a render at the
        // drawn size.
        return GCD.submit("getStyleDrawable", new Callable<Drawable>() {
            @Override
            public Drawable call() throws Exception {

                try {
                    return new Drawable() {
                        // previewBitmap is the current render future and lastWidth and lastHeight
                        // hold the size it was requested for; angle and lastTime drive the
                        // spinning ring.
                        Paint mPaint = new Paint();
                        Future<IBitmap> previewBitmap;
                        float angle = 0;
                        int lastWidth = -1;
                        int lastHeight = -1;
                        long lastTime = 0L;
                        private GradientDrawable progressGradient;
                        private BitmapDrawable previewImageDrawable;

                        {
                            // The ring and the static fallback image are loaded up front; a failed
                            // cast here is caught by the outer catch, and the future then yields
                            // null.
                            mPaint.setFilterBitmap(true);
                            progressGradient = (GradientDrawable) getContext().getResources()
                                    .getDrawable(R.drawable.progress_ring);
                            previewImageDrawable = (BitmapDrawable) getContext().getResources()
                                    .getDrawable(getStyleResIdImage(styleId));
                            previewImageDrawable.setFilterBitmap(true);

                        }


                        @Override
                        public void draw(final Canvas canvas) {
                            final android.graphics.Rect bounds = canvas.getClipBounds();

                            // Starting at -1 makes the first draw always request a render; after
                            // that, a new render starts only when both width and height change,
                            // and the old future is cancelled first.
                            if (bounds.width() != lastWidth && bounds.height() != lastHeight) {
                                if (previewBitmap != null) {
                                    previewBitmap.cancel(true);
                                }
                                lastWidth = bounds.width();
                                lastHeight = bounds.height();
                                previewBitmap = getStyleBitmap(styleId, lastWidth, lastHeight);
                                // Registering the future lets onDisappear cancel it.
                                synchronized (mRenderFutures) {
                                    mRenderFutures.add(previewBitmap);
                                }

                                // Keeps redrawing so the placeholder branch animates while the
                                // render runs.
                                invalidateSelf();
                            }

                            // isDone is also true for cancelled and failed futures, which the
                            // catch below tells apart.
                            if (previewBitmap.isDone()) {
                                try {
                                    // get() throws if the future was cancelled or failed, and the
                                    // cast fails if the render returned null; the catch below
                                    // starts a fresh job only when the future was cancelled.
                                    Bitmap bitmap = ((AndroidBitmap) previewBitmap.get()).getDelegate();

                                    // Fit-and-center: a 256x384 bitmap in 300x300 bounds gives
                                    // scale min(1.17, 0.78125) = 0.78125, a size of 200x300, dx=50
                                    // and dy=0.
                                    float scale = Math.min(bounds.width() * 1f / bitmap.getWidth(),
                                            bounds.height() * 1f / bitmap.getHeight());
                                    float w = bitmap.getWidth() * scale;
                                    float h = bitmap.getHeight() * scale;
                                    float dx = (bounds.width() - w) / 2;
                                    float dy = (bounds.height() - h) / 2;

                                    // save and restore keep the translate and scale from affecting
                                    // later drawing on the shared canvas.
                                    canvas.save();
                                    canvas.translate(bounds.left + dx, bounds.top + dy);
                                    canvas.scale(scale, scale);
                                    canvas.drawBitmap(((AndroidBitmap) previewBitmap.get()).getDelegate(), 0, 0, mPaint);

                                    canvas.restore();
                                } catch (Exception ex) {
                                    if (previewBitmap.isCancelled()) {
                                        // probably a cancel exception because bounds changed, so start a new render job
                                        previewBitmap = getStyleBitmap(styleId, lastWidth, lastHeight);
                                        synchronized (mRenderFutures) {
                                            mRenderFutures.add(previewBitmap);
                                        }

                                        invalidateSelf();
                                    } else if (previewImageDrawable != null) {
                                        // the render failed or returned null, so keep showing the static image
                                        previewImageDrawable.draw(canvas);
                                    }
                                }
                            } else {
                                // show the placeholder image and rotate the progress indicator a little bit
                                if (lastTime == 0) {
                                    // Seeding lastTime on the first placeholder frame makes the
                                    // first rotation step zero.
                                    lastTime = System.currentTimeMillis();
                                }

                                long now = System.currentTimeMillis();

                                if (previewImageDrawable != null) {

                                    int drawableWidth = previewImageDrawable.getBitmap().getWidth();
                                    int drawableHeight = previewImageDrawable.getBitmap().getHeight();

                                    // The static image is fitted the same way as the render; dx
                                    // and dy use the truncated scaled size, so the target
                                    // rectangle is centered in whole pixels.
                                    float scale = Math.min(bounds.width() * 1f / drawableWidth,
                                            bounds.height() * 1f / drawableHeight);

                                    int dx = (bounds.width() - (int) (drawableWidth * scale)) / 2;
                                    int dy = (bounds.height() - (int) (drawableHeight * scale)) / 2;
                                    android.graphics.Rect targetBounds =
                                            new android.graphics.Rect(bounds.left + dx, bounds.top + dy,
                                                    bounds.right - dx, bounds.bottom - dy);
                                    previewImageDrawable.setBounds(targetBounds);
                                    previewImageDrawable.draw(canvas);

                                }


                                // The ring is square, as large as the smaller bound but never
                                // above 100 dp, and centered.
                                int size = Math.min(bounds.width(), bounds.height());
                                size = Math.min(size, UIProperties.dipToPix(100));
                                progressGradient.setSize(size, size);

                                int dx = (bounds.width() - size) / 2;
                                int dy = (bounds.height() - size) / 2;
                                android.graphics.Rect targetBounds =
                                        new android.graphics.Rect(bounds.left + dx, bounds.top + dy,
                                                bounds.right - dx, bounds.bottom - dy);
                                progressGradient.setBounds(targetBounds);
                                canvas.save();

                                // The elapsed milliseconds are divided as longs, so 30 ms adds 10
                                // degrees, about 333 degrees per second, and the angle wraps back
                                // after passing 360.
                                angle += (now - lastTime) / 3;
                                if (angle > 360) {
                                    angle -= 360;
                                }

                                canvas.rotate(angle, (targetBounds.left + targetBounds.right) / 2,
                                        (targetBounds.top + targetBounds.bottom) / 2);
                                progressGradient.draw(canvas);
                                canvas.restore();


                                // Keeps animating until the future is done.
                                invalidateSelf();

                                lastTime = now;
                            }
                        }


                        @Override
                        public void setAlpha(int i) {

                        }

                        @Override
                        public void setColorFilter(ColorFilter colorFilter) {

                        }

                        @Override
                        public int getOpacity() {
                            return PixelFormat.OPAQUE;
                        }
                    };
                } catch (Throwable t) {
                    t.printStackTrace();
                }
                return null;
            }
        });
    }


    @Override
    protected int getStyleResIdImage(final String styleId) {
        // "Ab-Cd" becomes "ab_cd" and is looked up as drawable "cal_style_ab_cd", the same naming
        // renderAllStylePreviews uses for its output files.
        final String cannonicalStyleId = styleId.toLowerCase().replaceAll(Pattern.quote("-"), "_");

        int resId = getContext().getResources().getIdentifier("cal_style_" + cannonicalStyleId, "drawable",
                getContext().getApplicationContext().getPackageName());
        // getIdentifier returns 0 when no such drawable exists, so the generic no-image drawable
        // is used.
        if (resId == 0) {
            resId = R.drawable.global_noimagefail_128x128;
        }
        return resId;
    }

    @Override
    protected int getStyleResIdCaption(String styleId) {
        return 0;
    }

    /**
     * Maps the listed design style ids to a default CSS name; any other id returns null, and that
     * null is stored as the custom default style.
     */
    private static String getCustomDefaultStyleForDesignStyle(final String designStyle) {
        switch (designStyle) {
            case "490-PCAL30x40-SF":
            case "496-PCAL40x30-SF":
            case "496-CAL36-SF":
            case "496-CAL35-SF":
            case "494-CAL11-SF":
            case "500-PCAL30x20-SF":
            case "490-PCAL20x30-SF":
                return "goldenyellow.css";
            case "501-PCAL30x20-SF":
            case "493-CAL35-SF":
            case "493-CAL36-SF":
            case "491-CAL11-SF":
            case "491-CAL9-SF":
            case "487-PCAL30x40-SF":
            case "493-PCAL40x30-SF":
            case "487-PCAL20x30-SF":
                return "darkblue.css";
            case "495-CAL9-SF":
            case "495-CAL11-SF":
            case "497-PCAL30x20-SF":
            case "497-CAL36-SF":
            case "497-CAL35-SF":
            case "491-PCAL30x40-SF":
            case "491-PCAL20x30-SF":
            case "497-PCAL40x30-SF":
                return "rustyorange.css";
            case "494-CAL9-SF":
                return "goldenorange.css";
        }
        return null;
    }

    @Override
    protected void onDisappear() {
        super.onDisappear();
        // Cancels every registered future with interruption; a drawable that is drawn again
        // afterwards sees its future cancelled and submits a new render from its catch block.
        synchronized (mRenderFutures) {
            for (Future<IBitmap> future : mRenderFutures) {
                future.cancel(true);
            }
        }
    }

    /**
     * Renders every style in the catalog at 256 pixels into outputDir, naming files the way
     * getStyleResIdImage looks them up, and hands the jobs to Forked.forked with a limit of 8.
     */
    public static void renderAllStylePreviews(UIController controller, File outputDir) {
        try {
            outputDir.mkdirs();


            final CWResources factory = controller.getCEWE().getModule(CWMResources.class).getFactory();
            List<Forked.Job> jobs = new ArrayList<>(64);
            Date now = new Date();
            int currentYear = now.getYear() + 1900;
            // from October on, the previews show the coming year
            final int year = now.getMonth() >= 9 ? currentYear + 1 : currentYear;

            DS_MetaCatalog catalog;
            try {
                catalog = DS_MetaCatalog
                        .get(factory.getVFSPool(), Id.create("cw", "calendar_style_catalog.xml"));
            } catch (IOException e) {
                throw new RuntimeException(e);
            }

            for (DS_MetaData style : catalog.getAllStyles()) {

                jobs.add(() -> {
                    // Uses the first article id of the style that the provider resolves; a style
                    // with none is skipped.
                    int articleId = -1;
                    for (Integer art : style.getArticleIds()) {
                        try {
                            if(factory.getArticleProvider().getArticleById(art)!=null){
                                articleId = art;
                                break;
                            }
                        } catch (EntityNotFoundException ignored) {

                        }
                    }
                    if (articleId < 0) {
                        return;
                    }

                    IBitmap result;
                    try {
                        result = renderCalendarStyle(controller, style.getId(), year, articleId, 256);
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                    File out = new File(outputDir,
                            String.format("cal_style_%s.jpg", style.getId()).toLowerCase().replaceAll("-", "_"));
                    try {
                        result.getGraphics().encodeFile(result, out, IGraphics.IImageFormat.JPEG, 95);
                    } catch (com.brilaro.wdg.EncodingException e) {
                        throw new RuntimeException(e);
                    }
                    ((AndroidBitmap) result).unwrap().recycle();
                    System.gc();
                });
            }
            Forked.forked(jobs, 8);

        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static void setupManagementConsole() {
        // Installs the console hook: it runs the full render on GCD into the "cal_style" folder of
        // external storage and attaches the future as non-cancelable, with progress shown at once.
        ViewManagementConsole.sRenderCalendarStyles = (controller) -> {
            ListenableFuture<Object> future = GCD.submit("renderCalStyles", () -> {
                renderAllStylePreviews(controller, new File(android.os.Environment.getExternalStorageDirectory(),
                        "cal_style"));
                return null;
            });
            controller.getFutureManager().prepare(future).setCancelable(false).setProgressDelay(0).attach();
        };
    }
}
