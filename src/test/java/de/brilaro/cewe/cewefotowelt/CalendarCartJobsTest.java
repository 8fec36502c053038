package de.brilaro.cewe.cewefotowelt;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * A6, wall calendar: from the start screen to the calendar editor, a camera-roll photo dragged from
 * the editor's photo bar onto the page, then the cart button: the project check, and the cart shows
 * the calendar with the order server's price.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CalendarCartJobsTest {
    @Rule
    public AppHarness app = new AppHarness();

    @Test
    public void wallCalendarWithAPhotoToTheCart() throws Exception {
        DevicePhotos.cameraRoll(2);
        app.start(true);
        app.launchToTheStartScreen();
        CardsAndCalendarsJobsTest.wallCalendarEditor(app);
        app.runUntil(() -> false, 2);
        app.screen("target/calendar-cart-1-editor.png");

        PhotoscreenJobsTest.placeAPhoto(app, "target/calendar-cart-2-photos.png");
        app.screen("target/calendar-cart-3-placed.png");
        PhotoscreenJobsTest.toTheCart(app, R.string.project_issue_page_empty, "19.95", "target/calendar-cart-4-check.png");
        app.screen("target/calendar-cart-5-cart.png");
    }
}
