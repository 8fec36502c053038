package de.brilaro.cewe.cewefotowelt;

import static org.junit.Assert.assertTrue;

import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ScrollView;

import androidx.drawerlayout.widget.DrawerLayout;

import de.brilaro.cewe.applib.calendar.ui.task.assistent.UIS_AssistentStyleCAL;
import de.brilaro.cewe.applib.calendar.ui.task.editor.UIS_EditorAdventCalendar;
import de.brilaro.cewe.applib.card.ui.task.editor.UIS_EditorCard;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.UIS_MainStart;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ISelectionState;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.Product;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.calendar.SelectionStateCalendar;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.cards.CardFormat;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.cards.SelectionStateCards;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.cards.ViewTile_CardEventBlank;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.AbsViewSelStateTile;

import java.util.function.Predicate;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Calendars and cards from the start screen as a user makes them: the calendar page's tiles (kind,
 * size, paper), then the style choice or, for the advent calendar, the editor; the greeting card
 * page's format and its blank card to the card editor. One app start: the graphics
 * stand-in library (libandroid_graphics) can be loaded by one Robolectric sandbox per JVM only, and
 * every product page loads it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CardsAndCalendarsJobsTest {
    @Rule
    public AppHarness app = new AppHarness();

    /**
     * A6 in one app start: calendar page, wall calendar, A4, photo paper leads to the style choice;
     * back on the calendar page, the plain advent calendar opens a new project in its editor; A8:
     * the classic folded greeting card, blank, opens in the card editor.
     */
    @Test
    public void calendarsFromTheStartScreen() throws Exception {
        start();
        tapTile(s -> s.getProduct() == Product.CALENDAR);
        choose(R.string.pl_product_wall_calendars, R.string.pl_product_calendar_a4, R.string.as_paper_photopaper_glossy);
        assertTrue("no style choice; showing " + app.uis(), app.runUntil(() -> app.shows(UIS_AssistentStyleCAL.class), 60));
        app.screen("target/jobs-calendar-style.png");

        String advent = app.activity().getString(R.string.pl_product_adventcalendar);
        for (int i = 0; i < 5 && !(app.shows(UIS_MainStart.class) && app.text(advent) != null); i++) {
            app.activity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)); // the back key
            app.activity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            app.runUntil(() -> app.shows(UIS_MainStart.class) && app.text(advent) != null, 10);
        }
        choose(R.string.pl_product_adventcalendar, R.string.st_tile_cal_advent_normal_title);
        assertTrue("no advent calendar editor; showing " + app.uis(), app.runUntil(() -> app.shows(UIS_EditorAdventCalendar.class), 60));
        app.runUntil(() -> false, 3);
        app.screen("target/jobs-advent-calendar.png");

        // A8: home from the side menu; the greeting card page's classic folded card, blank, opens the card editor
        DrawerLayout drawer = app.find(v -> v instanceof DrawerLayout);
        drawer.openDrawer(Gravity.START, false);
        String home = app.activity().getString(R.string.nav_home);
        assertTrue("no home entry", app.runUntil(() -> app.text(home) != null, 10));
        app.tap(app.text(home));
        assertTrue("no start screen; showing " + app.uis(), app.runUntil(() -> app.shows(UIS_MainStart.class), 30));
        app.runUntil(() -> false, 2);
        if (tile(s -> s instanceof SelectionStateCards && ((SelectionStateCards) s).getFormat() != null) == null) {
            tapTile(s -> s.getProduct() == Product.GREETING_CARDS);
        }
        tapTile(s -> s instanceof SelectionStateCards && ((SelectionStateCards) s).getFormat() != null
                && ((SelectionStateCards) s).getFormat().getConfig() == CardFormat.Config.CLASSIC);
        assertTrue("no blank card", app.runUntil(() -> app.find(ViewTile_CardEventBlank.class::isInstance) != null, 20));
        app.screen("target/jobs-card-events.png");
        app.tap(((AbsViewSelStateTile<?>) app.find(ViewTile_CardEventBlank.class::isInstance)).getContent());
        assertTrue("no card editor; showing " + app.uis(), app.runUntil(() -> app.shows(UIS_EditorCard.class), 60));
        app.runUntil(() -> false, 3);
        app.screen("target/jobs-card-editor.png");
    }

    /** Taps the calendar page's tiles with these titles one after the other. */
    private void choose(int... titles) throws Exception {
        for (int title : titles) {
            String t = app.activity().getString(title);
            assertTrue("no tile " + t, app.runUntil(() -> app.text(t) != null, 20));
            tapTile(s -> s instanceof SelectionStateCalendar && t.equals(s.getActionBarTitle(((UIS_MainStart) app.uis()).getViewContext())));
        }
    }

    /** Taps the start-screen tile whose selection state matches, scrolled so that it shows. */
    private void tapTile(Predicate<ISelectionState> p) throws Exception {
        assertTrue("no such tile", app.runUntil(() -> tile(p) != null && tile(p).getContent().getHeight() > 0, 30));
        app.runUntil(() -> false, 2); // the page settles
        View content = tile(p).getContent();
        for (View v = content; v.getParent() instanceof View; v = (View) v.getParent()) {
            if (v.getParent() instanceof ScrollView) {
                int[] tileXY = new int[2];
                int[] svXY = new int[2];
                content.getLocationInWindow(tileXY);
                ((View) v.getParent()).getLocationInWindow(svXY);
                ((ScrollView) v.getParent()).scrollBy(0, tileXY[1] - svXY[1]);
                break;
            }
        }
        app.runUntil(() -> false, 1);
        app.tap(content);
    }

    private AbsViewSelStateTile<?> tile(Predicate<ISelectionState> p) {
        return app.find(v -> v instanceof AbsViewSelStateTile && p.test(((AbsViewSelStateTile<?>) v).getState()));
    }

    private void start() throws Exception {
        app.start(true);
        app.launchToTheStartScreen();
    }
}
