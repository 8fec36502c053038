/*
 * Holds the card-design test and the static walks that other job tests reuse through an AppHarness
 * they pass in. Each walk starts from a known screen and ends on another: wallCalendarEditor from
 * the start screen to the calendar editor, home from any screen through the side menu back to the
 * start screen, classicCards to the blank card tile, and choose and the private tile helpers
 * through StartScreenTiles. Every step polls with runUntil until the next view or screen shows and
 * asserts with the name of the screen shown, so a caller only has to be on the right starting
 * screen. previewButton and isIn find a preview's action button by walking up its parents.
 */
package de.brilaro.cewe.cewefotowelt;

import static org.junit.Assert.assertTrue;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import de.brilaro.android.core.ui.mvw.widgets.MVW_GridVertFixedSize;
import de.brilaro.android.filepicker.ExpandedImageView;
import de.brilaro.android.views.ViewBottomActionBar;
import de.brilaro.cewe.applib.calendar.ui.task.assistent.UIS_AssistentTitleCAL;
import de.brilaro.cewe.applib.calendar.ui.task.editor.UIS_EditorCalendar;
import de.brilaro.cewe.applib.core.ui.task.editor.UIS_Editor;
import de.brilaro.cewe.applib.core.ui.task.editor.views.ViewNavigation;
import de.brilaro.cewe.applib.core.ui.views.ExpandedViewPager;
import de.brilaro.cewe.applib_book.ui.task.assistent.ViewImageWithDesignInfo;

import de.brilaro.cewe.applib.calendar.ui.task.assistent.UIS_AssistentStyleCAL;
import de.brilaro.cewe.applib.card.ui.task.editor.UIS_EditorCard;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.UIS_MainStart;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ISelectionState;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.Product;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.calendar.SelectionStateCalendar;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.cards.CardFormat;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.cards.SelectionStateCards;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.cards.ViewTile_CardEventBlank;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.cards.design_chooser.UIS_DesignChooser;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.AbsViewSelStateTile;

import java.util.function.Predicate;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Cards from the start screen as a user makes them: the greeting card page's format and a design of
 * the design-content server to the card editor; and the walks that CalendarsAndCardsCartJobsTest
 * shares: the calendar page's tiles (kind, size, paper), the style and title to the calendar editor,
 * home from the side menu, the classic card's page.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CardsAndCalendarsJobsTest {
    @Rule
    public AppHarness app = new AppHarness();

    /**
     * The classic folded greeting card's page lists the design-content server's category beside
     * the blank card (the calendars and the blank card go to the cart in CalendarsAndCardsCartJobsTest);
     * the category's design chooser lists its design, which opens in the card editor.
     */
    @Test
    public void cardDesignFromTheStartScreen() throws Exception {
        app.start(true);
        app.launchToTheStartScreen();
        classicCards(app);
        // eventTile stays null until a card tile with an event shows, so this waits for the
        // design-content server's categories to arrive.
        assertTrue("the design-content server's card designs are not offered",
                app.runUntil(() -> eventTile() != null, 30));
        app.runUntil(() -> false, 2);
        app.screen("target/jobs-card-events.png");
        // Taps the first tile whose selection state is a card state with an event, that is, a
        // design category.
        tapTile(s -> s instanceof SelectionStateCards && ((SelectionStateCards) s).getEvent() != null);
        assertTrue("no design chooser; showing " + app.uis(), app.runUntil(() -> app.shows(UIS_DesignChooser.class), 30));
        // Only designs laid out with a width above zero count, so the tap below lands on a
        // measured view.
        assertTrue("no design to choose", app.runUntil(() -> app.find(v -> v instanceof ViewImageWithDesignInfo && v.getWidth() > 0) != null, 60));
        app.runUntil(() -> false, 2);
        app.screen("target/jobs-card-designs.png");
        View design = app.find(v -> v instanceof ViewImageWithDesignInfo && v.getWidth() > 0);
        app.tap(design);
        // If the preview's button has not appeared within ten seconds, the click is sent straight
        // to the view instead of going through touch dispatch.
        if (!app.runUntil(() -> previewButton(app) != null, 10)) {
            design.performClick(); // a waiting view over the grid takes the touch
        }
        assertTrue("no design preview", app.runUntil(() -> previewButton(app) != null, 30));
        app.tap(previewButton(app));
        assertTrue("no card editor for the design; showing " + app.uis(), app.runUntil(() -> app.shows(UIS_EditorCard.class), 60));
        app.runUntil(() -> false, 3);
        app.screen("target/jobs-card-design-editor.png");
        // Turning the page forward and back also checks that the opened design has more than one
        // page group.
        turnThePage(app, "target/jobs-card-design-next.png");
    }

    /** In the editor shown: a finger tap on the page navigation's next turns the page, one on its previous turns it back. */
    static void turnThePage(AppHarness app, String png) throws Exception {
        assertTrue("no page navigation", app.runUntil(() -> app.find(ViewNavigation.class::isInstance) != null, 30));
        ViewGroup navigation = app.find(ViewNavigation.class::isInstance);
        UIS_Editor<?, ?, ?, ?> editor = (UIS_Editor<?, ?, ?, ?>) app.uis();
        // The current group id is kept for comparison: next must change it, and previous must
        // bring back exactly this id.
        Object first = editor.getPrjEngineCtrl().getCurrentPrjGrpId();
        // Child 1 of the navigation is next and child 0 is previous; only the change in the
        // engine's current group shows that the tap worked.
        app.tap(navigation.getChildAt(1));
        assertTrue("next didn't turn the page", app.runUntil(() -> !first.equals(editor.getPrjEngineCtrl().getCurrentPrjGrpId()), 10));
        app.runUntil(() -> false, 2);
        app.screen(png);
        app.tap(navigation.getChildAt(0));
        assertTrue("previous didn't turn the page back", app.runUntil(() -> first.equals(editor.getPrjEngineCtrl().getCurrentPrjGrpId()), 10));
    }

    /** From the start screen through the calendar page (wall calendar, A4, photo paper), a style and the title step to the calendar editor. */
    static void wallCalendarEditor(AppHarness app) throws Exception {
        // The calendar tile opens the calendar page, whose tiles choose then taps in order: kind,
        // size, paper.
        new StartScreenTiles(app).tap(s -> s.getProduct() == Product.CALENDAR);
        choose(app, R.string.pl_product_wall_calendars, R.string.pl_product_calendar_a4, R.string.as_paper_photopaper_glossy);
        assertTrue("no style choice; showing " + app.uis(), app.runUntil(() -> app.shows(UIS_AssistentStyleCAL.class), 60));
        // A style is any laid-out child of the fixed-size grid; the first match is the one tapped
        // below.
        assertTrue("no style to choose", app.runUntil(() -> app.find(v -> v.getParent() instanceof MVW_GridVertFixedSize && v.getWidth() > 0) != null, 60));
        app.runUntil(() -> false, 2);
        app.screen("target/jobs-calendar-style.png");
        app.tap(app.find(v -> v.getParent() instanceof MVW_GridVertFixedSize && v.getWidth() > 0));
        assertTrue("no style preview", app.runUntil(() -> previewButton(app) != null, 30));
        app.tap(previewButton(app));
        assertTrue("no title step; showing " + app.uis(), app.runUntil(() -> app.shows(UIS_AssistentTitleCAL.class), 30));
        app.runUntil(() -> false, 2);
        // The title step is left through the first shown clickable view inside the bottom action
        // bar.
        app.tap(app.find(v -> v.hasOnClickListeners() && v.isShown() && isIn(v, ViewBottomActionBar.class)));
        // The longest limit, 90 seconds, because the editor builds the whole calendar project
        // before it shows.
        assertTrue("no calendar editor; showing " + app.uis(), app.runUntil(() -> app.shows(UIS_EditorCalendar.class), 90));
        turnThePage(app, "target/jobs-calendar-next.png");
    }

    /** Taps the calendar page's tiles with these titles one after the other. */
    static void choose(AppHarness app, int... titles) throws Exception {
        // Each title is read from resources, waited for as text, then tapped through the tile
        // whose calendar selection state gives that action bar title. The cast of app.uis() to
        // UIS_MainStart means this works only while the start screen is shown.
        for (int title : titles) {
            String t = app.activity().getString(title);
            assertTrue("no tile " + t, app.runUntil(() -> app.text(t) != null, 20));
            new StartScreenTiles(app).tap(s -> s instanceof SelectionStateCalendar && t.equals(s.getActionBarTitle(((UIS_MainStart) app.uis()).getViewContext())));
        }
    }

    /** Taps the start-screen tile whose selection state matches, scrolled so that it shows. */
    private void tapTile(Predicate<ISelectionState> p) throws Exception {
        new StartScreenTiles(app).tap(p);
    }

    /** The greeting card page's classic folded card, up to its blank card tile. */
    static void classicCards(AppHarness app) throws Exception {
        // Skips the whole walk if the blank card tile already shows. Otherwise it opens the
        // greeting card page only when no card tile with a format is present, then taps the
        // classic format's tile.
        if (app.find(ViewTile_CardEventBlank.class::isInstance) == null) {
            if (new StartScreenTiles(app).tile(s -> s instanceof SelectionStateCards && ((SelectionStateCards) s).getFormat() != null) == null) {
                new StartScreenTiles(app).tap(s -> s.getProduct() == Product.GREETING_CARDS);
            }
            new StartScreenTiles(app).tap(s -> s instanceof SelectionStateCards && ((SelectionStateCards) s).getFormat() != null
                    && ((SelectionStateCards) s).getFormat().getConfig() == CardFormat.Config.CLASSIC);
        }
        // Whichever branch ran, the walk ends only once the blank card tile exists.
        assertTrue("no blank card", app.runUntil(() -> app.find(ViewTile_CardEventBlank.class::isInstance) != null, 20));
    }

    /** A design category's tile on the greeting card page. */
    private AbsViewSelStateTile<?> eventTile() {
        return tile(s -> s instanceof SelectionStateCards && ((SelectionStateCards) s).getEvent() != null);
    }

    /** Home from the side menu. */
    static void home(AppHarness app) throws Exception {
        // Opens the drawer without animation, so the home entry's text can be found on the next
        // polls.
        DrawerLayout drawer = app.find(v -> v instanceof DrawerLayout);
        drawer.openDrawer(Gravity.START, false);
        String home = app.activity().getString(R.string.nav_home);
        assertTrue("no home entry", app.runUntil(() -> app.text(home) != null, 10));
        app.tap(app.text(home));
        assertTrue("no start screen; showing " + app.uis(), app.runUntil(() -> app.shows(UIS_MainStart.class), 30));
        // A short pause so the start screen's tiles are laid out before the caller's next lookup.
        app.runUntil(() -> false, 2);
    }

    /** The action button of a chooser's zoomed preview. */
    private static View previewButton(AppHarness app) {
        // Requires the button to be shown, to have a click listener and to sit inside one of the
        // two preview containers, which tells it apart from other floating action buttons on the
        // screen.
        return app.find(v -> v instanceof FloatingActionButton && v.isShown() && v.hasOnClickListeners()
                && (isIn(v, ExpandedImageView.class) || isIn(v, ExpandedViewPager.class)));
    }

    private static boolean isIn(View v, Class<?> parent) {
        // Starts with the view itself, so a view of the given class matches too, and climbs while
        // the parent is a View, stopping at the root.
        for (View p = v; p != null; p = p.getParent() instanceof View ? (View) p.getParent() : null) {
            if (parent.isInstance(p)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the matching tile, or null, without tapping it.
     */
    private AbsViewSelStateTile<?> tile(Predicate<ISelectionState> p) {
        return new StartScreenTiles(app).tile(p);
    }
}
