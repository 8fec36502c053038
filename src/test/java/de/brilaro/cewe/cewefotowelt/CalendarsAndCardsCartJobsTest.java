/*
 * Runs one long job in a single app start: three products each get a camera-roll photo, go through
 * the project check and reach the cart at an expected price. The walks come from
 * CardsAndCalendarsJobsTest (calendar editor, home, classic cards, tile choice), from
 * PhotoscreenJobsTest (placing a photo, the check and the cart) and from StartScreenTiles.
 * PhotoscreenJobsTest.checkTexts holds the texts of the last project check and is read right after
 * each cart step, so inCheck and the inside-left assertion see only the card's check. The order of
 * the products matters, since each walk starts from where the previous one ended.
 */
package de.brilaro.cewe.cewefotowelt;

import static org.junit.Assert.assertTrue;

import de.brilaro.cewe.applib.calendar.ui.task.editor.UIS_EditorAdventCalendar;
import de.brilaro.cewe.applib.card.ui.task.editor.UIS_EditorCard;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.Product;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.cards.ViewTile_CardEventBlank;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.AbsViewSelStateTile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Calendars and cards with photos, in one app start: the wall calendar from the start screen to its editor, a
 * camera-roll photo dragged from the editor's photo bar onto the page, then the cart button: the
 * project check warns of the empty months, the user goes on, and the cart shows the calendar with
 * the order server's price; then the same for the blank classic greeting card with a photo on the
 * front and one on the inside left (the check warns of the empty inside right and back, of no empty
 * image) and the plain advent calendar (its check warns of the small photo).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CalendarsAndCardsCartJobsTest {
    @Rule
    public AppHarness app = new AppHarness();

    @Test
    public void wallCalendarWithAPhotoToTheCart() throws Exception {
        // The camera roll is filled before the app starts, so the editors' photo bar has photos to
        // offer.
        DevicePhotos.cameraRoll(2);
        app.start(true);
        app.launchToTheStartScreen();
        CardsAndCalendarsJobsTest.wallCalendarEditor(app);
        // aPhotoIntoTheCart works on whatever editor is showing, so the calendar editor must
        // already be open here.
        aPhotoIntoTheCart("calendar", R.string.project_issue_page_empty, "19.95");

        // the blank classic greeting card, from home on the side menu
        CardsAndCalendarsJobsTest.home(app);
        CardsAndCalendarsJobsTest.classicCards(app);
        // The blank card tile's content view takes the tap, not the tile itself.
        app.tap(((AbsViewSelStateTile<?>) app.find(ViewTile_CardEventBlank.class::isInstance)).getContent());
        assertTrue("no card editor; showing " + app.uis(), app.runUntil(() -> app.shows(UIS_EditorCard.class), 60));
        app.runUntil(() -> false, 2);
        PhotoscreenJobsTest.placeAPhoto(app, "target/card-cart-0-front.png");
        // a photo on the inside left too: the page after the front (the navigation bar's next), named so by the bar
        UIS_EditorCard card = (UIS_EditorCard) app.uis();
        // Moves the project engine to the next page group directly rather than through the
        // navigation bar.
        card.getPrjEngineCtrl().gotoNextPrjGrpId();
        // getPrjNavigation is not public, so it is reached by reflection on UIS_Editor; its
        // formatted page number, at the index of the current group in the ordered ids, must equal
        // the inside-left label.
        java.lang.reflect.Method pages = de.brilaro.cewe.applib.core.ui.task.editor.UIS_Editor.class.getDeclaredMethod("getPrjNavigation");
        pages.setAccessible(true);
        String insideLeft = app.activity().getString(R.string.editor_inside_left);
        assertTrue("the page after the front is not the inside left", insideLeft.equals(((de.brilaro.cewe.applib.core.ui.task.editor.UIS_Editor.IProjectNavigation) pages.invoke(card))
                .getFormattedPageNumber(card.getPrjEngineCtrl().getGroupIdsOrdered().indexOf(card.getPrjEngineCtrl().getCurrentPrjGrpId()))));
        // The card's expected warning is still the empty page, because the inside right and the
        // back stay empty.
        aPhotoIntoTheCart("card", R.string.project_issue_page_empty, "2.99");
        // the check warned of the empty pages (inside right, back), not of the inside left or an empty image
        assertTrue("the check warns of the inside left: " + PhotoscreenJobsTest.checkTexts, !PhotoscreenJobsTest.checkTexts.contains(insideLeft));
        assertTrue("the check warns of an empty image: " + PhotoscreenJobsTest.checkTexts, !inCheck(R.string.project_issue_image_empty));

        // the plain advent calendar from the calendar page
        CardsAndCalendarsJobsTest.home(app);
        new StartScreenTiles(app).tap(s -> s.getProduct() == Product.CALENDAR);
        CardsAndCalendarsJobsTest.choose(app, R.string.pl_product_adventcalendar, R.string.st_tile_cal_advent_normal_title);
        assertTrue("no advent calendar editor; showing " + app.uis(), app.runUntil(() -> app.shows(UIS_EditorAdventCalendar.class), 60));
        // The advent calendar's check is expected to warn of low resolution rather than of empty
        // pages.
        aPhotoIntoTheCart("advent", R.string.project_issue_image_low_resolution, "14.99");
    }

    /** Whether the last project check showed the issue's text. */
    private boolean inCheck(int issue) {
        // Matches by prefix, so a check text that carries more after the issue's string still
        // counts.
        return PhotoscreenJobsTest.checkTexts.stream().anyMatch(t -> t.startsWith(app.activity().getString(issue)));
    }

    /** In the editor shown: a camera-roll photo placed, through the project check (its warning) into the cart at the price. */
    private void aPhotoIntoTheCart(String name, int warning, String price) throws Exception {
        // Screenshots are numbered 1 to 5 under the product name, so each product's steps sort
        // together in target.
        app.runUntil(() -> false, 2);
        app.screen("target/" + name + "-cart-1-editor.png");
        PhotoscreenJobsTest.placeAPhoto(app, "target/" + name + "-cart-2-photos.png");
        app.screen("target/" + name + "-cart-3-placed.png");
        // toTheCart expects the given warning in the check and the given price in the cart, and
        // its screenshot shows the check.
        PhotoscreenJobsTest.toTheCart(app, warning, price, "target/" + name + "-cart-4-check.png");
        app.screen("target/" + name + "-cart-5-cart.png");
    }
}
