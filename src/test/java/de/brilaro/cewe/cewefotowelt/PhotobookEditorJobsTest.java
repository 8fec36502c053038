package de.brilaro.cewe.cewefotowelt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import de.brilaro.android.core.ui.dnd.DataFlavor;
import de.brilaro.android.core.ui.dnd.DnDContext;
import de.brilaro.android.core.ui.dnd.DnDView;
import de.brilaro.android.core.ui.dnd.DnDViewWrapper;
import de.brilaro.android.core.ui.dnd.DragSource;
import de.brilaro.android.core.ui.dnd.DropTarget;
import de.brilaro.android.core.ui.dnd.ExportHandler;
import de.brilaro.android.core.ui.dnd.ImportHandler;
import de.brilaro.android.core.ui.dnd.Transferable;
import de.brilaro.cewe.applib.core.ui.task.AbsUIS_Editor;
import de.brilaro.cewe.applib.core.ui.task.editor.adapter.AdapterLayouts;
import de.brilaro.cewe.applib.core.ui.task.editor.dndbars.ViewBackground;
import de.brilaro.cewe.applib.core.ui.task.editor.dndbars.ViewBarDnD;
import de.brilaro.cewe.applib.core.ui.task.editor.views.ViewDragTargets;
import de.brilaro.cewe.applib.core.ui.task.editor.dndbars.ViewLayout;
import de.brilaro.core.lang.HashCalculator;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.applib.core.ui.task.editor.views.ViewEffect;
import de.brilaro.cewe.applib.core.ui.task.editor.menubars.effects.ViewEffectTuneImage;
import de.brilaro.cewe.applib.core.ui.task.editor.menubars.genui.PropertyHue;
import com.brilaro.wdg.filter.effects.Grayscale;
import com.brilaro.wdg.filter.effects.TuneImage;
import de.brilaro.property.Properties;
import de.brilaro.property.PropertySet;
import de.brilaro.cewe.cewefotowelt.ui.task.editor.adapter.AdapterPhotobookDesignStyleTexts;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.AreaProductionBackground;
import de.brilaro.cewe.wdyppm.v1.AreaSVG;
import de.brilaro.cewe.wdyppm.v1.Group;
import de.brilaro.cewe.wdyppm.v1.ProjectDocument;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The editor's tools on a photobook made from the camera roll's photos (the path of PhotobookJobsTest): each tool
 * changes the project and the action bar's undo takes the change back: a background dragged from
 * the backgrounds bar onto the page (and redone), a layout of the layouts bar dropped onto a page,
 * a text format of the texts bar onto the page's text, the effects bar's photo correction onto a
 * photo (and redone as dropped).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotobookEditorJobsTest {
    @Rule
    public AppHarness app = new AppHarness();

    @Test
    public void theToolsChangeTheProjectAndUndoTakesItBack() throws Exception {
        PhotobookJobsTest.toTheEditor(app);
        aPageTurnedWhileTheLayoutsBarOpens();
        List<String> before = backgrounds(app);
        // the tools' backgrounds bar
        View tool = (View) app.text(app.activity().getString(de.brilaro.cewe.applib.core.R.string.pb_button_background)).getParent();
        tool.requestRectangleOnScreen(new android.graphics.Rect(0, 0, tool.getWidth(), tool.getHeight()), true); // scrolled to
        app.runUntil(() -> false, 1);
        app.tap(tool);
        boolean shownBar = app.runUntil(() -> app.find(v -> v instanceof ViewBackground && v.getWidth() > 0) != null, 30);
        app.screen("target/pb-11-backgrounds.png");
        assertTrue("no backgrounds", shownBar);
        app.runUntil(() -> false, 2);
        // a finger drags a background of the bar's screen part onto the page
        View background = app.find(v -> {
            int[] at = new int[2];
            v.getLocationInWindow(at);
            return v instanceof ViewBackground && v.getWidth() > 0 && at[0] >= 0 && at[0] + v.getWidth() <= app.root().getWidth();
        });
        assertTrue("no background on the screen", background != null);
        drag(background);
        assertTrue("no background applied: " + before, app.runUntil(() -> !before.equals(backgrounds(app)), 30));
        List<String> applied = backgrounds(app);
        app.runUntil(() -> false, 3);
        app.screen("target/pb-11-applied.png");
        // the action bar's undo takes it back, its redo brings it again
        shadowOf(app.activity()).clickMenuItem(de.brilaro.cewe.applib.core.R.id.action_undo);
        assertTrue("not undone: " + backgrounds(app), app.runUntil(() -> before.equals(backgrounds(app)), 30));
        app.runUntil(() -> false, 3);
        app.screen("target/pb-11-undone.png");
        shadowOf(app.activity()).clickMenuItem(de.brilaro.cewe.applib.core.R.id.action_redo);
        assertTrue("not redone: " + backgrounds(app), app.runUntil(() -> applied.equals(backgrounds(app)), 30));
        app.runUntil(() -> false, 3);
        app.screen("target/pb-11-redone.png");

        // a layout dragged from the layouts bar onto the page, undone
        toolStep("layout", de.brilaro.cewe.applib.core.R.string.pb_button_layouts, v -> v instanceof ViewLayout, "layout", 0.3f, 0.55f);
        // a text format of the texts bar dropped onto the page's text
        toolStep("text", de.brilaro.cewe.applib.core.R.string.pb_button_text_boxes, v -> v instanceof AdapterPhotobookDesignStyleTexts.TextBoxPreview, "text", 0.5f, 0.734f);
        // the effects bar's photo correction (PerfectlyClear) dropped onto a photo
        String fix = app.activity().getString(de.brilaro.cewe.applib.core.R.string.pb_effect_fix);
        List<String> unfixed = areas(app);
        List<String> fixed = toolStep("effect", de.brilaro.cewe.applib.core.R.string.pb_button_effects, v -> v instanceof ViewEffect
                && AppHarness.find(v, t -> t instanceof android.widget.TextView && fix.contentEquals(((android.widget.TextView) t).getText())) != null, "effect", 0.3f, 0.55f);
        // its redo brings back the dropped correction (filter and settings), undone again
        app.runUntil(() -> false, 3); // the action bar takes one click in 500 ms
        shadowOf(app.activity()).clickMenuItem(de.brilaro.cewe.applib.core.R.id.action_redo);
        assertTrue("the effect is not redone as dropped: " + areas(app), app.runUntil(() -> fixed.equals(areas(app)), 30));
        app.runUntil(() -> false, 3);
        app.screen("target/pb-11-effect-redone.png");
        shadowOf(app.activity()).clickMenuItem(de.brilaro.cewe.applib.core.R.id.action_undo);
        assertTrue("the effect is not undone again: " + areas(app), app.runUntil(() -> unfixed.equals(areas(app)), 30));
        // the page's text tapped, its menu bar's font entry, another font family
        fontStep();
        // a stroke drawn with a finger on a photo, saved as the page's drawing, undone
        drawingStep();
        // the layouts bar's clipart layout on the first double page
        aClipartOntoThePage();
    }

    /** The effects bar's tune image panel: its equalization switch is labelled auto contrast, not saturation. */
    @Test
    @Config(instrumentedPackages = "de.brilaro.cewe.cewefotowelt.PhotobookEditorJobsTest.tune")
    public void theTuneImagePanelNamesItsEqualizationSwitch() {
        android.content.Context c = new android.view.ContextThemeWrapper(RuntimeEnvironment.getApplication(), androidx.appcompat.R.style.Theme_AppCompat);
        ViewEffectTuneImage panel = new ViewEffectTuneImage(c);
        panel.setModel(Properties.autoImplement(TuneImage.SettingsTuneImage.class));
        ArrayList<View> labelled = new ArrayList<>();
        panel.findViewsWithText(labelled, c.getString(de.brilaro.cewe.applib.core.R.string.pb_effect_attribute_auto_contrast), View.FIND_VIEWS_WITH_TEXT);
        assertTrue("no auto contrast switch", labelled.size() == 1 && labelled.get(0) instanceof android.widget.CheckBox);
    }

    /** An effect tile laid out in the activity, then given a smaller width: laid out at the new width. */
    @Test
    @Config(instrumentedPackages = "de.brilaro.cewe.cewefotowelt.PhotobookEditorJobsTest.tileWidth")
    public void anEffectTileGivenANewWidthIsLaidOutAtIt() {
        android.app.Activity a = org.robolectric.Robolectric.buildActivity(android.app.Activity.class).setup().get();
        ViewEffect tile = new ViewEffect(a, 200, 90);
        android.widget.FrameLayout frame = new android.widget.FrameLayout(a);
        frame.addView(tile);
        a.setContentView(frame);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        tile.setWidth(120);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(120, tile.getWidth());
    }

    /** The grayscale panel's hue after its weights changed elsewhere (an undo): read and set from the weights as they are. */
    @Test
    @Config(instrumentedPackages = "de.brilaro.cewe.cewefotowelt.PhotobookEditorJobsTest.hue")
    public void theHueFollowsWeightsChangedElsewhere() {
        Grayscale.SettingsGrayscale s = Properties.autoImplement(Grayscale.SettingsGrayscale.class);
        PropertySet set = PropertySet.create(s);
        PropertyHue hue = new PropertyHue(set.getProperty("weightRed"), set.getProperty("weightGreen"), set.getProperty("weightBlue"));
        s.weightRed().set(0.2f);
        s.weightGreen().set(0.6f);
        s.weightBlue().set(0.2f);
        assertEquals(120f, hue.get(), 0.01f);
        hue.set(240f);
        assertEquals("red", 0.2f, s.weightRed().get(), 0.001f);
        assertEquals("blue", 0.6f, s.weightBlue().get(), 0.001f);
    }

    /** Drop targets set anew on a laid-out overlay (as each drag sets them) are laid out. */
    @Test
    @Config(instrumentedPackages = "de.brilaro.cewe.cewefotowelt.PhotobookEditorJobsTest.targets")
    public void dropTargetsSetAnewAreLaidOut() throws Exception {
        android.app.Activity a = org.robolectric.Robolectric.buildActivity(android.app.Activity.class).setup().get();
        ViewDragTargets targets = overlayIn(a);
        targets.setSections(new ViewDragTargets.Section(ViewDragTargets.DropSection.APPLY_TO_LEFT_PAGE, new android.graphics.drawable.ColorDrawable()),
                new ViewDragTargets.Section(ViewDragTargets.DropSection.APPLY_TO_RIGHT_PAGE, new android.graphics.drawable.ColorDrawable()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue("the new target has no place", !firstTargetRect(targets).isEmpty());
    }

    /** The drop overlay with one target for all pages, laid out in the activity. */
    private static ViewDragTargets overlayIn(android.app.Activity a) {
        ViewDragTargets targets = new ViewDragTargets(a, new ViewDragTargets.Section(ViewDragTargets.DropSection.APPLY_TO_ALL_PAGES, new android.graphics.drawable.ColorDrawable()));
        a.setContentView(targets);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return targets;
    }

    /** The first target's rectangle (laid out by the view, not exposed). */
    private static android.graphics.Rect firstTargetRect(ViewDragTargets targets) throws Exception {
        java.lang.reflect.Field f = ViewDragTargets.class.getDeclaredField("mPartitions");
        f.setAccessible(true);
        Object first = ((List<?>) f.get(targets)).get(0);
        java.lang.reflect.Field rect = first.getClass().getDeclaredField("mRect");
        rect.setAccessible(true);
        return (android.graphics.Rect) rect.get(first);
    }

    /** A drop beside the targets, then a tap on a target (its press, a move and the lift): the dropped data is taken once. */
    @Test
    @Config(instrumentedPackages = "de.brilaro.cewe.cewefotowelt.PhotobookEditorJobsTest.tapAfterDrop")
    public void aTapOnATargetAfterADropBesideItImportsOnce() throws Exception {
        android.app.Activity a = org.robolectric.Robolectric.buildActivity(android.app.Activity.class).setup().get();
        ViewDragTargets targets = overlayIn(a);
        DataFlavor flavor = new DataFlavor("background");
        Transferable data = new Transferable() {
            public DataFlavor[] getTransferDataFlavors() { return new DataFlavor[] { flavor }; }
            public boolean isDataFlavorSupported(DataFlavor f) { return flavor.equals(f); }
            public Object getTransferData(DataFlavor f) { return "bg"; }
            public DnDView getDnDView() { return null; }
        };
        int[] imports = new int[1];
        DnDContext dnd = new DnDContext();
        targets.initDnD(dnd, new ImportHandler() {
            public DataFlavor[] getSupportedDataFlavors() { return new DataFlavor[] { flavor }; }
            public boolean importData(DragSource source, DropTarget target, Transferable transferable) { imports[0]++; return true; }
        }, null);
        DnDViewWrapper source = new DnDViewWrapper(new View(a), dnd, false, 0) {
            public boolean canExport() { return true; }
            public boolean canImport() { return false; }
            public ImportHandler getImportHandler() { return null; }
            public ExportHandler getExportHandler() {
                return new ExportHandler() {
                    public boolean canExport(DragSource s, DropTarget t) { return true; }
                    public Transferable createTransferable(DragSource s) { return data; }
                };
            }
        };
        // dragged onto the overlay beside the target and let go there
        int[] at = new int[2];
        targets.getLocationOnScreen(at);
        float x = at[0] + 5, y = at[1] + 5;
        long t = SystemClock.uptimeMillis();
        dnd.startAsDrag(source, MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        dnd.onTouch(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x, y, 0));
        dnd.onTouch(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, y, 0));
        assertEquals("taken at the drop beside the target", 0, imports[0]);
        // a tap on the target
        android.graphics.Rect r = firstTargetRect(targets);
        View root = a.getWindow().getDecorView();
        int[] in = new int[2];
        targets.getLocationInWindow(in);
        float tx = in[0] + r.exactCenterX(), ty = in[1] + r.exactCenterY();
        t = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, tx, ty, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_MOVE, tx + 1, ty, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, tx + 1, ty, 0));
        assertEquals("imports", 1, imports[0]);
    }

    /** A finger on the drawing area before its surface is ready: the touch returns and the UI thread does not wait for ever. */
    @Test
    @Config(instrumentedPackages = "de.brilaro.cewe.cewefotowelt.PhotobookEditorJobsTest.ink")
    public void aTouchBeforeTheDrawingSurfaceIsReadyReturns() throws Exception {
        android.view.ViewGroup main = (android.view.ViewGroup) de.brilaro.wacom.ui.DrawingAreas.createTextureViewArea(
                RuntimeEnvironment.getApplication(), new de.brilaro.wacom.model.Drawing(), null).getMainView();
        long t = SystemClock.uptimeMillis();
        Thread touch = new Thread(() -> main.getChildAt(0).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0)));
        touch.setDaemon(true);
        touch.start();
        touch.join(10000);
        assertTrue("the touch still waits for its frame", !touch.isAlive());
    }

    /** Smoothing switched on while the drawing area has no surface (it was destroyed): no crash, and the next surface draws strokes. */
    @Test
    @Config(instrumentedPackages = "de.brilaro.cewe.cewefotowelt.PhotobookEditorJobsTest.smoothing")
    public void smoothingSwitchedWhileTheDrawingSurfaceIsGone() throws Exception {
        de.brilaro.wacom.model.Drawing drawing = new de.brilaro.wacom.model.Drawing();
        de.brilaro.wacom.ui.IDrawingArea area = de.brilaro.wacom.ui.DrawingAreas.createTextureViewArea(RuntimeEnvironment.getApplication(), drawing, null);
        android.view.TextureView view = (android.view.TextureView) ((android.view.ViewGroup) area.getMainView()).getChildAt(0);
        android.graphics.SurfaceTexture surface = new android.graphics.SurfaceTexture(0);
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(surface, 100, 100);
        view.getSurfaceTextureListener().onSurfaceTextureDestroyed(surface); // e.g. the app sent to the background
        area.setSmoothAll(true);
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(surface, 100, 100);
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_MOVE, 40, 40, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, 80, 80, 0));
        assertEquals("strokes", 1, drawing.getStrokes().size());
    }

    /** In the editor of the app's start (PhotobookJobsTest's XL book): the layouts bar has layouts, one dropped onto the page and undone. */
    static void aLayoutDroppedAndUndone(AppHarness app, String png) throws Exception {
        PhotobookEditorJobsTest editor = new PhotobookEditorJobsTest();
        editor.app = app;
        editor.toolStep("layout", de.brilaro.cewe.applib.core.R.string.pb_button_layouts, v -> v instanceof ViewLayout, png, 0.3f, 0.55f);
    }

    /**
     * The layouts bar's entry tapped and, while the bar first opens (before its layouts are
     * loaded), the next page turned to (as the navigation bar's next): the bar shows its layouts.
     */
    private void aPageTurnedWhileTheLayoutsBarOpens() throws Exception {
        de.brilaro.cewe.applib.core.ui.task.editor.UIS_Editor<?, ?, ?, ?> editor = (de.brilaro.cewe.applib.core.ui.task.editor.UIS_Editor<?, ?, ?, ?>) app.uis();
        ((View) app.text(app.activity().getString(de.brilaro.cewe.applib.core.R.string.pb_button_layouts)).getParent()).performClick();
        editor.getPrjEngineCtrl().gotoNextPrjGrpId();
        assertTrue("no layouts in the bar", app.runUntil(() -> app.find(v -> v instanceof ViewLayout && v.getWidth() > 0) != null, 30));
        editor.getPrjEngineCtrl().gotoPrevPrjGrpId(); // back to the cover
        app.runUntil(() -> false, 2);
    }

    /**
     * A finger taps the page's text: the editor selects it and shows its menu bar, whose font entry
     * opens the font settings; the family Palmer picked from their list changes the text, the
     * action bar's undo takes it back.
     */
    private void fontStep() throws Exception {
        List<String> before = areas(app);
        de.brilaro.cewe.applib.core.ui.task.editor.UIS_Editor editor = (de.brilaro.cewe.applib.core.ui.task.editor.UIS_Editor) app.uis();
        float x = app.root().getWidth() * 0.5f;
        float y = app.root().getHeight() * 0.734f;
        // while a tool's bar is open (the editor opens its photos bar with its help at the start), a tap on the page only closes the bar
        for (int i = 0; i < 2 && editor.getPrjEngineCtrl().getSelArea() == null; i++) {
            long t = SystemClock.uptimeMillis();
            app.root().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60));
            app.root().dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x, y, 0));
            app.runUntil(() -> false, 1);
        }
        Area text = (Area) editor.getPrjEngineCtrl().getSelArea();
        assertTrue("no text selected: " + text, text != null && text.hasAbstraction(de.brilaro.cewe.wdyppm.v1.AreaHtml.class));
        app.tap((View) app.text(app.activity().getString(de.brilaro.cewe.applib.core.R.string.dlg_edit_font)).getParent());
        android.widget.Spinner families = AppHarness.find(app.find(v -> v instanceof de.brilaro.cewe.applib.core.ui.task.editor.menubars.ViewMenuFontSettings), v -> v instanceof android.widget.Spinner);
        assertTrue("no font families", families != null);
        app.tap(families);
        android.widget.ListView list = shadowOf(app.activity().getApplication()).getLatestListPopupWindow().getListView();
        app.runUntil(() -> list.getCount() > 0, 5);
        int palmer = -1; // the family's item (the popup's list may not be laid out yet)
        for (int i = 0; i < list.getCount(); i++) {
            View item = list.getAdapter().getView(i, null, list);
            if (item instanceof android.widget.TextView && "Palmer".contentEquals(((android.widget.TextView) item).getText())) {
                palmer = i;
                list.performItemClick(item, i, list.getItemIdAtPosition(i));
                break;
            }
        }
        assertTrue("no Palmer among the font families: " + list.getCount() + " items", palmer >= 0);
        assertTrue("the font did not change the text", app.runUntil(() -> !before.equals(areas(app))
                && text.getAbstraction(de.brilaro.cewe.wdyppm.v1.AreaHtml.class).getMarkup().contains("font-family: Palmer"), 10));
        app.runUntil(() -> false, 1);
        app.screen("target/pb-11-font.png");
        shadowOf(app.activity()).clickMenuItem(de.brilaro.cewe.applib.core.R.id.action_undo);
        assertTrue("the font is not undone: " + areas(app), app.runUntil(() -> before.equals(areas(app)), 30));
    }

    /**
     * On the first double page (its one-photo page takes the plain style's layout with a clipart
     * area; the cover's bar holds it off the screen), that layout dragged from the layouts bar onto
     * the page: the area gets the clipart of the style's ruleset; undo takes it back.
     */
    private void aClipartOntoThePage() throws Exception {
        de.brilaro.cewe.applib.core.ui.task.editor.UIS_Editor<?, ?, ?, ?> editor = (de.brilaro.cewe.applib.core.ui.task.editor.UIS_Editor<?, ?, ?, ?>) app.uis();
        editor.getPrjEngineCtrl().gotoNextPrjGrpId(); // as the navigation bar's next
        app.runUntil(() -> false, 3);
        String onThePage = editor.getPrjEngineCtrl().getCurrentPrjGrpId() + ".";
        List<String> before = areas(app);
        openBar(de.brilaro.cewe.applib.core.R.string.pb_button_layouts);
        Predicate<View> clipartLayout = onScreen(v -> v instanceof ViewLayout && v.getId() >= 0
                && !((AdapterLayouts) ((ViewBarDnD) app.find(b -> b instanceof ViewBarDnD && ((ViewBarDnD) b).getAdapter() instanceof AdapterLayouts)).getAdapter())
                .getItem(v.getId()).getLayout().getClipartAreas().isEmpty()); // a layout view's id is its item's position
        assertTrue("no layout with a clipart area in the bar", app.runUntil(() -> app.find(clipartLayout) != null, 30));
        app.runUntil(() -> false, 1);
        app.screen("target/pb-11-clipart-bar.png");
        dragOntoThePage(app.find(clipartLayout), 0.75f, 0.55f);
        Predicate<Area> clipart = a -> a.hasAbstraction(AreaSVG.class) && a.getAbstraction(AreaSVG.class).getSVG() != null;
        assertTrue("no clipart on the page: " + areas(app), app.runUntil(() -> ((ProjectDocument) editor.getProject().getModel().get())
                .getGroups().stream().anyMatch(g -> g.getSortedAreas().stream().anyMatch(clipart)), 30));
        app.runUntil(() -> false, 2);
        app.screen("target/pb-11-clipart.png");
        shadowOf(app.activity()).clickMenuItem(de.brilaro.cewe.applib.core.R.id.action_undo);
        // the page is as before; the cover is not compared: the background drop pushed the history's entry before
        // the renderer first read the new cover background's (empty) markers, whose lazy parse alone changes Area.hash
        before.removeIf(a -> !a.startsWith(onThePage));
        assertTrue("no areas on " + onThePage, !before.isEmpty());
        assertTrue("the clipart is not undone: " + areas(app), app.runUntil(() -> before.equals(areas(app).stream().filter(a -> a.startsWith(onThePage)).collect(java.util.stream.Collectors.toList())), 30));
        editor.getPrjEngineCtrl().gotoPrevPrjGrpId(); // back to the cover
        app.runUntil(() -> false, 2);
    }

    /**
     * A finger taps the photo (until its menu bar shows: a tap may only close a bar or preview still
     * open, the first on the photo selects it, the next opens its menu bar), its menu bar's draw button
     * enters the draw mode, a stroke is drawn, the action mode's done button leaves it (the drawing
     * saved as a drawing area of the page) and the action bar's undo takes it back.
     */
    private void drawingStep() throws Exception {
        List<String> before = areas(app);
        de.brilaro.cewe.applib.core.ui.task.editor.UIS_Editor editor = (de.brilaro.cewe.applib.core.ui.task.editor.UIS_Editor) app.uis();
        float x = app.root().getWidth() * 0.3f, y = app.root().getHeight() * 0.55f;
        String draw = app.activity().getString(de.brilaro.cewe.applib.core.R.string.dlg_edit_photo_samsung);
        for (int i = 0; i < 5 && app.text(draw) == null; i++) {
            long t = SystemClock.uptimeMillis();
            app.root().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60));
            app.root().dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x, y, 0));
            app.runUntil(() -> false, 2);
        }
        de.brilaro.cewe.wdyppm.v1.Area photo = (de.brilaro.cewe.wdyppm.v1.Area) editor.getPrjEngineCtrl().getSelArea();
        assertTrue("no draw button in the menu bar of " + (photo == null ? null : photo.getId() + " flagged "
                + String.join(",", photo.getMarkers().get(de.brilaro.cewe.wdyppm.v1.Markers.Namespace.AREA_FLAGS))), app.text(draw) != null);
        // the vertical menu bar is taller than the harness's small screen: its first button lies
        // above the page's view, where no finger reaches it, so it is clicked
        ((View) app.text(draw).getParent()).performClick();
        assertTrue("no draw mode", app.runUntil(() -> editor.getDrawController().isDrawModeEnabled(), 30));
        android.view.TextureView area = app.find(v -> v instanceof android.view.TextureView);
        // the window draws no real frames, so the texture view is given its surface as its first frame would
        area.getSurfaceTextureListener().onSurfaceTextureAvailable(new android.graphics.SurfaceTexture(false), area.getWidth(), area.getHeight());
        int[] at = new int[2];
        area.getLocationInWindow(at);
        long t = SystemClock.uptimeMillis();
        for (int step = 0; step <= 10; step++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(30));
            app.root().dispatchTouchEvent(MotionEvent.obtain(t, t + 30L * step, step == 0 ? MotionEvent.ACTION_DOWN : step == 10 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE,
                    at[0] + area.getWidth() * (0.3f + 0.04f * step), at[1] + area.getHeight() * (0.4f + 0.02f * step), 0));
        }
        app.runUntil(() -> false, 1);
        app.tap(app.find(v -> v.getId() == androidx.appcompat.R.id.action_mode_close_button));
        assertTrue("no drawing saved: " + before, app.runUntil(() -> !editor.getDrawController().isDrawModeEnabled() && !before.equals(areas(app)), 30));
        app.runUntil(() -> false, 2);
        app.screen("target/pb-11-drawing.png");
        shadowOf(app.activity()).clickMenuItem(de.brilaro.cewe.applib.core.R.id.action_undo);
        assertTrue("the drawing is not undone: " + areas(app), app.runUntil(() -> before.equals(areas(app)), 30));
    }

    /** Taps the tools bar's entry with the title, scrolled to first. */
    private void openBar(int title) throws Exception {
        View tool = (View) app.text(app.activity().getString(title)).getParent();
        tool.requestRectangleOnScreen(new android.graphics.Rect(0, 0, tool.getWidth(), tool.getHeight()), true);
        app.runUntil(() -> false, 1);
        app.tap(tool);
    }

    /** The item, laid out whole within the screen's width. */
    private Predicate<View> onScreen(Predicate<View> item) {
        return v -> {
            int[] at = new int[2];
            v.getLocationInWindow(at);
            return v.getWidth() > 0 && at[0] >= 0 && at[0] + v.getWidth() <= app.root().getWidth() && item.test(v);
        };
    }

    /**
     * Opens a tool's bar, drags its first item on the screen onto the page and checks that the
     * project changed, then the action bar's undo takes the change back; the changed project's areas.
     */
    private List<String> toolStep(String name, int title, Predicate<View> item, String png, float px, float py) throws Exception {
        List<String> before = settledAreas("target/pb-11-" + png + "-bar.png");
        long step = lastStep(app);
        openBar(title);
        Predicate<View> onScreen = onScreen(item);
        boolean shown = app.runUntil(() -> app.find(onScreen) != null, 30);
        app.runUntil(() -> false, 1);
        app.screen("target/pb-11-" + png + "-bar.png");
        assertTrue("no " + name + " in its bar", shown);
        dragOntoThePage(app.find(onScreen), px, py);
        assertTrue("the " + name + " did not change the project: " + before, app.runUntil(() -> !before.equals(areas(app)), 30));
        // its undo step is taken once its work has ended (a layout shows before its areas are styled),
        // while a progress dialog keeps the user from the undo
        assertTrue("no undo step for the " + name, app.runUntil(() -> lastStep(app) != step, 30));
        app.runUntil(() -> false, 2);
        app.screen("target/pb-11-" + png + ".png");
        List<String> changed = areas(app);
        shadowOf(app.activity()).clickMenuItem(de.brilaro.cewe.applib.core.R.id.action_undo);
        // drawn: a restored text area gets its image matrix when drawn, as before; drawn again until
        // the undo has ended, which on a busy machine may be after the first drawing
        long end = System.currentTimeMillis() + 30000;
        do {
            app.runUntil(() -> false, 2);
            app.screen("target/pb-11-" + png + "-undone.png");
        } while (!before.equals(areas(app)) && System.currentTimeMillis() < end);
        assertTrue("the " + name + " is not undone: " + areas(app), before.equals(areas(app)));
        return changed;
    }

    /** A finger pressed on the view, moved onto the page (at the screen's parts px, py of its width and height) and lifted there. */
    private void dragOntoThePage(View v, float px, float py) throws Exception {
        float toX = app.root().getWidth() * px;
        float toY = app.root().getHeight() * py;
        long t = pressAndMove(v, toX, toY, 11);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        app.root().dispatchTouchEvent(MotionEvent.obtain(t, t + 50L * 11, MotionEvent.ACTION_UP, toX, toY, 0));
        app.runUntil(() -> false, 1);
    }

    /** A finger pressed on the view's middle and moved in steps 50 ms apart, each a tenth of the way to toX, toY; the press's down time. */
    private long pressAndMove(View v, float toX, float toY, int steps) {
        int[] xy = new int[2];
        v.getLocationInWindow(xy);
        float x = xy[0] + v.getWidth() / 2f;
        float y = xy[1] + v.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        app.root().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int step = 0; step < steps; step++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            app.root().dispatchTouchEvent(MotionEvent.obtain(t, t + 50L * step, MotionEvent.ACTION_MOVE, x + (toX - x) * step / 10, y + (toY - y) * step / 10, 0));
        }
        return t;
    }

    /**
     * The project's areas once a drawing 2 s after the last leaves them as they were: a page that is
     * still loading (its background, its texts) changes its areas when it is first drawn.
     */
    private List<String> settledAreas(String png) throws Exception {
        List<String> areas = areas(app);
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; ) {
            app.runUntil(() -> false, 2);
            app.screen(png);
            List<String> now = areas(app);
            if (now.equals(areas)) {
                break;
            }
            areas = now;
        }
        return areas;
    }

    /** The id of the project history's latest step. */
    private static long lastStep(AppHarness app) {
        CWProject<?> project = ((AbsUIS_Editor<?, ?, ?>) app.uis()).getProject();
        return project.getHistoryProvider(project).getCurrent().getId();
    }

    /** The areas of the project's pages with their hashes (place, size, content). */
    static List<String> areas(AppHarness app) {
        ProjectDocument doc = (ProjectDocument) ((AbsUIS_Editor<?, ?, ?>) app.uis()).getProject().getModel().get();
        List<String> l = new ArrayList<>();
        for (Group g : doc.getGroups()) {
            for (Area a : g.getSortedAreas()) {
                l.add(a + " " + a.getType() + " " + new HashCalculator().update(a).getHash());
            }
        }
        return l;
    }

    /**
     * A finger pressed on the view, moved over the page (the editor shows its drop targets: left
     * page, all pages, right page) onto the first target and lifted there.
     */
    private void drag(View v) throws Exception {
        float toX = app.root().getWidth() / 2f;
        float toY = app.root().getHeight() * 0.6f;
        long t = pressAndMove(v, toX, toY, 10);
        int step = 10;
        int[] xy = new int[2];
        app.runUntil(() -> app.find(w -> w instanceof ViewDragTargets) != null, 5);
        app.screen("target/pb-11-targets.png");
        ViewDragTargets targets = app.find(w -> w instanceof ViewDragTargets);
        assertTrue("no drop targets", targets != null);
        android.graphics.Rect r = firstTargetRect(targets);
        targets.getLocationInWindow(xy);
        float dropX = xy[0] + r.exactCenterX();
        float dropY = xy[1] + r.exactCenterY();
        for (int i = 1; i <= 5; i++, step++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            app.root().dispatchTouchEvent(MotionEvent.obtain(t, t + 50L * step, MotionEvent.ACTION_MOVE, toX + (dropX - toX) * i / 5, toY + (dropY - toY) * i / 5, 0));
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        app.root().dispatchTouchEvent(MotionEvent.obtain(t, t + 50L * step, MotionEvent.ACTION_UP, dropX, dropY, 0));
        app.runUntil(() -> false, 1);
    }

    /** The backgrounds of the project's pages. */
    static List<String> backgrounds(AppHarness app) {
        ProjectDocument doc = (ProjectDocument) ((AbsUIS_Editor<?, ?, ?>) app.uis()).getProject().getModel().get();
        List<String> ids = new ArrayList<>();
        for (Group g : doc.getGroups()) {
            for (Area a : g.getSortedAreas()) {
                if (a.hasAbstraction(AreaProductionBackground.class)) {
                    ids.add(a.getId() + "=" + a.getAbstraction(AreaProductionBackground.class).getBackground());
                }
            }
        }
        return ids;
    }
}
