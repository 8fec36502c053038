package de.brilaro.cewe.cewefotowelt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import de.brilaro.android.views.ViewImage2;
import de.brilaro.cewe.applib.core.ui.task.AbsUIS_Editor;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.AreaImage;
import de.brilaro.cewe.wdyppm.v1.Group;
import de.brilaro.cewe.wdyppm.v1.ProjectDocument;
import de.brilaro.android.views.ViewBottomActionBar;
import de.brilaro.cewe.applib_book.assistent.photobook.UIS_AssistentStylePB_V2;
import de.brilaro.cewe.applib_book.assistent.photobook.UIS_AssistentTitlePB;
import de.brilaro.cewe.applib_book.autogenerator.UIS_AutoGenConfigurePages;
import de.brilaro.cewe.applib_book.AutogeneratorPhotoselection.UIS_AutogeneratorPhotoselection;
import de.brilaro.cewe.applib.core.ui.views.ExpandedViewPager;
import de.brilaro.cewe.applib_book.ui.task.assistent.ViewImageWithDesignInfo;
import de.brilaro.cewe.cewefotowelt.ui.task.editor.UIS_EditorPhotobook;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.ViewTile_ProductPhotobook;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.photobook.BookFormat;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.photobook.ViewTile_BookCover;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.photobook.ViewTile_BookFormat;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.photobook.ViewTile_BookPaper;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.AbsViewSelStateTile;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * A photobook from the start screen's photobook tile through the wizard (photos of the camera
 * roll, title, style, page configuration) to its editor with the photos placed, here the XL book in
 * the design-content server's style "Sky", whose layouts bar has layouts (one dropped and undone).
 * The path is shared with the photobook's later jobs (PhotobookProjectsJobsTest: one app
 * start with native drawing a JVM).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotobookJobsTest {
    @Rule
    public AppHarness app = new AppHarness();

    @Test
    public void photobookWizardFromTheStartScreenToTheEditor() throws Exception {
        toTheEditor(app, BookFormat.Config.XL, "Sky");
        // the XL book's layouts bar
        PhotobookEditorJobsTest.aLayoutDroppedAndUndone(app, "xl-layout");
    }

    /** A wizard tile disabled and enabled again is shown in full again, not faded. */
    @Test
    @org.robolectric.annotation.Config(instrumentedPackages = "de.brilaro.cewe.cewefotowelt.PhotobookJobsTest.tiles")
    public void aTileEnabledAgainIsNotFaded() {
        de.brilaro.cewe.applib.core.ui.task.assistent.AS_ViewTileSmall tile = new de.brilaro.cewe.applib.core.ui.task.assistent.AS_ViewTileSmall(org.robolectric.RuntimeEnvironment.getApplication());
        tile.setEnabled(false);
        tile.setEnabled(true);
        assertEquals(1f, tile.getAlpha(), 0f);
    }

    /** From the app's start through the wizard (the A4 book, the bundled style) to the editor with the camera roll's 4 photos placed. */
    static void toTheEditor(AppHarness app) throws Exception {
        toTheEditor(app, BookFormat.Config.LARGE, "Plain");
    }

    /** From the app's start through the wizard (the format's tile, the style named) to the editor with the camera roll's 4 photos placed. */
    static void toTheEditor(AppHarness app, BookFormat.Config format, String styleName) throws Exception {
        DevicePhotos.cameraRoll(4);
        app.start(true);
        app.launchToTheStartScreen();
        app.screen("target/pb-1-main.png");
        View tile = app.find(v -> v instanceof ViewTile_ProductPhotobook);
        assertNotNull("no photobook tile", tile);
        tile.requestRectangleOnScreen(new android.graphics.Rect(0, 0, tile.getWidth(), tile.getHeight()), true); // scrolled to
        app.runUntil(() -> false, 2);
        app.tap(tile);
        // format, paper, cover: the first tile of each choice
        for (Class<?> step : new Class<?>[]{ViewTile_BookFormat.class, ViewTile_BookPaper.class, ViewTile_BookCover.class}) {
            assertTrue("no " + step.getSimpleName() + "; showing " + app.uis(), app.runUntil(() -> app.find(step::isInstance) != null, 30));
            app.runUntil(() -> false, 2);
            app.screen("target/pb-2-" + step.getSimpleName() + ".png");
            View choice = app.find(v -> step.isInstance(v) && (step != ViewTile_BookFormat.class || ((ViewTile_BookFormat) v).getState().getFormat().getConfig() == format));
            assertNotNull("no " + step.getSimpleName() + " of " + format, choice);
            app.tap(((AbsViewSelStateTile<?>) choice).getContent());
        }
        assertTrue("no photo selection; showing " + app.uis(), app.runUntil(() -> app.shows(UIS_AutogeneratorPhotoselection.class), 30));
        String cameraRoll = app.activity().getString(de.brilaro.android.sourcemanager.R.string.filepicker_adaptersources_cameraroll);
        assertTrue("no camera roll", app.runUntil(() -> app.text(cameraRoll) != null, 30));
        app.screen("target/pb-3-sources.png");
        app.tap(app.text(cameraRoll));
        assertTrue("no photos", app.runUntil(() -> photos(app).size() == 4, 30));
        app.runUntil(() -> false, 2);
        for (View photo : photos(app)) {
            app.tap(photo);
        }
        app.runUntil(() -> false, 2);
        app.screen("target/pb-3-photos.png");
        assertNotNull("not 4 photos selected", app.text(app.activity().getString(de.brilaro.cewe.applib.book.R.string.photos_selected, 4)));
        app.tap(app.find(v -> v.getId() == de.brilaro.cewe.applib.core.R.id.next_button));

        // title
        assertTrue("no title; showing " + app.uis(), app.runUntil(() -> app.shows(UIS_AssistentTitlePB.class), 30));
        app.runUntil(() -> false, 2);
        EditText title = app.find(v -> v instanceof EditText);
        title.setText("Summer 2026");
        app.screen("target/pb-4-title.png");
        app.tap(app.find(v -> v.hasOnClickListeners() && isIn(v, ViewBottomActionBar.class)));

        // style
        assertTrue("no style; showing " + app.uis(), app.runUntil(() -> app.shows(UIS_AssistentStylePB_V2.class), 30));
        assertTrue("no style to choose", app.runUntil(() -> app.find(v -> v instanceof ViewImageWithDesignInfo && v.getWidth() > 0) != null, 60));
        app.runUntil(() -> false, 2);
        app.screen("target/pb-5-style.png");
        assertNotNull("the bundled style is not offered", app.text("Plain"));
        assertNotNull("the design-content server's style (fetched at the start) is not offered", app.text("Sky"));
        // the style's tile (the grid holds its tiles in no screen order)
        View style = app.find(v -> v instanceof ViewImageWithDesignInfo && v.getWidth() > 0
                && AppHarness.find(v, n -> n instanceof TextView && styleName.contentEquals(((TextView) n).getText())) != null);
        app.tap(style);
        if (!app.runUntil(() -> app.find(v -> v instanceof FloatingActionButton && isIn(v, ExpandedViewPager.class)) != null, 10)) {
            style.performClick(); // the chooser's waiting view stays over the grid and takes the touch
        }
        assertTrue("no style preview", app.runUntil(() -> app.find(v -> v instanceof FloatingActionButton && isIn(v, ExpandedViewPager.class)) != null, 30));
        app.runUntil(() -> false, 2);
        app.screen("target/pb-5-style-preview.png");
        app.tap(app.find(v -> v instanceof FloatingActionButton && isIn(v, ExpandedViewPager.class)));

        // page configuration: the page count with its price, then on to the editor
        assertTrue("no page configuration; showing " + app.uis(), app.runUntil(() -> app.shows(UIS_AutoGenConfigurePages.class), 30));
        app.runUntil(() -> false, 3);
        app.screen("target/pb-6-pages.png");
        app.tap(app.find(v -> v.getId() == de.brilaro.cewe.applib.core.R.id.next_button));
        assertTrue("no editor; showing " + app.uis(), app.runUntil(() -> app.shows(UIS_EditorPhotobook.class), 120));
        app.runUntil(() -> false, 5);
        app.screen("target/pb-7-editor.png");
        Set<String> placed = placedPhotos(app);
        assertEquals("the chosen photos are not placed: " + placed, 4, placed.stream().filter(id -> id.contains("IMG_2026")).count());
    }

    /** The photos placed in the editor's project: the image ids of the filled image areas. */
    static Set<String> placedPhotos(AppHarness app) {
        ProjectDocument doc = (ProjectDocument) ((AbsUIS_Editor<?, ?, ?>) app.uis()).getProject().getModel().get();
        Set<String> ids = new HashSet<>();
        for (Group g : doc.getGroups()) {
            for (Area a : g.getSortedAreas()) {
                if (a.hasAbstraction(AreaImage.class) && !a.getAbstraction(AreaImage.class).isEmpty()) {
                    ids.add(String.valueOf(a.getAbstraction(AreaImage.class).getImage()));
                }
            }
        }
        return ids;
    }

    /** The photos the picker shows. */
    private static List<View> photos(AppHarness app) {
        List<View> l = new ArrayList<>();
        app.find(v -> {
            if (v instanceof ViewImage2 && v.getWidth() > 0 && !isIn(v, de.brilaro.android.filepicker.ExpandedImageView.class)) {
                l.add(v);
            }
            return false;
        });
        return l;
    }

    static boolean isIn(View v, Class<?> parent) {
        for (Object p = v.getParent(); p != null; p = ((android.view.ViewParent) p).getParent()) {
            if (parent.isInstance(p)) {
                return true;
            }
        }
        return false;
    }
}
