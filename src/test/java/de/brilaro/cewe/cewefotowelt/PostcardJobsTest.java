/*
 * Drives the classic postcard from the start screen to the cart, reusing
 * PhotoscreenJobsTest.placeAPhoto and toTheCart and PrintsAndCartJobsTest.tapInDialog. The order
 * of steps matters: the first cart tap asks for the address, and only after the address form is
 * filled and confirmed can the second cart tap reach the project check. After the form closes, the
 * test reads the address back from the editor's project model, not from the screen. input finds
 * form fields by their hint and returns null once the form is gone, which is how the test detects
 * that the form has closed.
 */
package de.brilaro.cewe.cewefotowelt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import de.brilaro.cewe.applib.core.ui.form.TextInputWithHint;
import de.brilaro.cewe.applib.core.ui.task.AbsUIS_Editor;
import de.brilaro.cewe.applib.postcard.ui.task.editor.UIS_EditorPostcard;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.Product;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.postcard.PostcardFormat;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.postcard.SelectionStatePostcard;

import de.brilaro.cewe.wdyppm.v1.AreaHtmlWithAddress;
import de.brilaro.cewe.wdyppm.v1.ProjectDocument;
import de.brilaro.cewe.wdyppm.v1.UID;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Postcards: the start screen's postcard page offers the classic and the XL postcard with the
 * order server's prices; the classic one opens its template project Frei_Klassik in the postcard
 * editor, a camera-roll photo is dragged onto it, the cart button asks for the recipient's address,
 * the address form's address passes the order server's check and is kept on the address side, and
 * the postcard goes into the cart at the order server's price.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PostcardJobsTest {
    @Rule
    public AppHarness app = new AppHarness();

    @Test
    public void classicPostcardWithAPhotoAndAnAddressToTheCart() throws Exception {
        // Two camera-roll photos are set up before the app starts, so the photo bar has something
        // to drag.
        DevicePhotos.cameraRoll(2);
        app.start(true);
        app.launchToTheStartScreen();
        StartScreenTiles tiles = new StartScreenTiles(app);
        tiles.tap(s -> s.getProduct() == Product.POSTCARD);
        // Waiting for the XL tile shows the postcard page has loaded its formats before the
        // classic one is tapped.
        assertTrue("no XL postcard", app.runUntil(() -> tiles.tile(s -> s instanceof SelectionStatePostcard
                && ((SelectionStatePostcard) s).getFormat() == PostcardFormat.XL) != null, 20));
        app.runUntil(() -> false, 2);
        app.screen("target/postcard-1-formats.png");
        tiles.tap(s -> s instanceof SelectionStatePostcard && ((SelectionStatePostcard) s).getFormat() == PostcardFormat.CLASSIC);
        assertTrue("no postcard editor; showing " + app.uis(), app.runUntil(() -> app.shows(UIS_EditorPostcard.class), 60));
        app.runUntil(() -> false, 3);
        app.screen("target/postcard-2-editor.png");

        // a camera-roll photo on the picture side; the cart button asks for the recipient's address first
        PhotoscreenJobsTest.placeAPhoto(app, "target/postcard-3-photos.png");
        app.screen("target/postcard-4-placed.png");
        // Only a placed photo whose id contains IMG_2026 counts, so the drag must really have
        // landed a camera-roll photo.
        assertTrue("no camera-roll photo placed", PhotobookJobsTest.placedPhotos(app).stream().anyMatch(id -> id.contains("IMG_2026")));
        app.tap(app.find(v -> v.getId() == R.id.action_cart));
        String needs = app.activity().getString(R.string.adr_postcard_needs_address);
        assertTrue("no question for the address", app.runUntil(() -> DeveloperModeJobsTest.inDialog(needs) != null, 20));
        String enter = app.activity().getString(R.string.adr_postcard_enter_address);
        // The enter-address choice is found by exact text among the dialog's TextViews and tapped
        // as a finger would.
        PrintsAndCartJobsTest.tapInDialog(app, MyAccountJobsTest.inDialog(v -> v instanceof TextView && enter.contentEquals(((TextView) v).getText())));
        assertTrue("no address form", app.runUntil(() -> input(R.string.libcewe1_PanelAddressEdit_field_city) != null, 20));
        // One more second lets the whole form lay out before any field gets text.
        app.runUntil(() -> false, 1);
        input(R.string.form_address_firstname).setText("Clara");
        input(R.string.form_address_lastname).setText("Example");
        input(R.string.libcewe1_PanelAddressEdit_field_street).setText("Main Street");
        input(R.string.libcewe1_PanelAddressEdit_field_house_no).setText("12");
        input(R.string.libcewe1_PanelAddressEdit_field_zip).setText("26121");
        input(R.string.libcewe1_PanelAddressEdit_field_city).setText("Oldenburg");
        app.screen("target/postcard-5-address.png");
        String use = app.activity().getString(de.brilaro.cewe.applib.core.R.string.libcewe1_formtrustme_use_address);
        // Tapping use-address submits the form, and the form's closing is taken as the sign that
        // the address passed.
        PrintsAndCartJobsTest.tapInDialog(app, MyAccountJobsTest.inDialog(v -> v instanceof TextView && use.contentEquals(((TextView) v).getText())));
        assertTrue("the address form stays open", app.runUntil(() -> input(R.string.libcewe1_PanelAddressEdit_field_city) == null, 20));
        app.runUntil(() -> false, 2);
        app.screen("target/postcard-6-address-side.png");

        // Casts the shown UIS to an editor and its model to ProjectDocument, then reads the
        // address area as AreaHtmlWithAddress. Either cast throws if the screen or model is
        // another kind.
        AreaHtmlWithAddress kept = ((ProjectDocument) ((AbsUIS_Editor<?, ?, ?>) app.uis()).getProject().getModel().get())
                .getArea(UID.ARTWORK_ADDRESS).getAbstraction(AreaHtmlWithAddress.class);
        assertFalse("the address is still the placeholder", kept.isPlaceholderAddress());
        assertEquals("Oldenburg", kept.getAddress().getCity());
        // No country was typed in, so this checks the country that the form supplied itself.
        assertEquals("DE", kept.getAddress().getIsoCountry());

        // the cart button again: the template's stamp is there, the check warns of the empty message side
        PhotoscreenJobsTest.toTheCart(app, R.string.project_issue_page_empty, "1.99", "target/postcard-7-check.png");
        app.screen("target/postcard-8-cart.png");
    }

    /** The address form's field with the hint. */
    private EditText input(int hint) {
        String h = app.activity().getString(hint);
        View v = MyAccountJobsTest.inDialog(w -> w instanceof TextInputWithHint && h.equals(String.valueOf(((TextInputWithHint) w).getHint())));
        // Returns null when no dialog field has this hint; otherwise it returns the first EditText
        // inside the field.
        return v == null ? null : AppHarness.find(v, EditText.class::isInstance);
    }
}
