/*
 * Drives the app under Robolectric through an instant-print order paid at the store and handed to
 * a kiosk by USB cable, checking each screen and writing PNG snapshots under target. The test
 * calls toThePaymentChoice, which chains toTheDfmPrintList (start screen, store finder dialog,
 * camera roll, settings, print list) and toThePaymentChoiceFromTheList (next button,
 * low-resolution prompt, payment screen); the name argument only varies the snapshot file names.
 * After the payment and transfer tiles, qrText decodes the pickup code's QR bitmap with ZXing.
 * Then a TransferActivity is built from a USB-accessory-attached intent, and kioskGet finds its
 * web server on loopback and fetches order.txt and every listed file, until the activity finishes
 * and starts the success screen. The state shared across these steps is the harness's running app
 * and the order list of DfmOrderManager, which holds one order before the transfer and none after
 * it.
 */
package de.brilaro.cewe.cewefotowelt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.usb.UsbManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import de.brilaro.android.views.ViewImage2;
import de.brilaro.cewe.applib.print.ui.task.a_selectprints.UIS_Photoselection;
import de.brilaro.cewe.applib.print.ui.task.c_editprints.all_settings.UIS_SettingsForAllPrints;
import de.brilaro.cewe.applib.print.ui.task.dfm_order.DfmOrderManager;
import de.brilaro.cewe.applib.print.ui.task.dfm_order.UIS_DfmChoosePayment;
import de.brilaro.cewe.applib.print.ui.task.dfm_order.UIS_DfmChooseTransfer;
import de.brilaro.cewe.applib.print.ui.task.dfm_order.UIS_DfmNonStickyCode;
import de.brilaro.cewe.applib.print.ui.task.dfm_order.cabletransfer.TransferActivity;
import de.brilaro.cewe.applib.print.ui.task.dfm_order.cabletransfer.TransferSuccessActivity;
import de.brilaro.cewe.applib.print.ui.task.dfm_order.model.DfmOrder;
import de.brilaro.cewe.cewefotowelt.ui.task.photodesk.UIS_DFMPrintList;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.photos.ViewTile_PhotoFormat;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.AbsViewSelStateTile;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Instant prints at a store: from the start screen's instant-print page through the store
 * finder (its connectivity probe answered by ProbeNetwork), the photo selection, the settings and
 * the print list with the store's formats to the payment choice, the order's files made for the
 * store; paid in the store and brought to it by cable: the pickup code with its QR image, the
 * transfer screen's web server, from which a kiosk on this machine fetches the order and its files
 * over loopback, and the success screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class InstantPrintsJobsTest {
    /**
     * Harness shared by the test and passed into every static helper; starting the app, finding
     * views, taps, waits and snapshots all go through it.
     */
    @Rule
    public AppHarness app = new AppHarness();

    @Test
    public void instantPrintsGoToTheStoreKioskByCable() throws Exception {
        // the phone can be a USB accessory of the store's kiosk
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_USB_ACCESSORY, true);
        // toThePaymentChoice asserts that exactly one order is kept, so entry 0 read next is that
        // order.
        toThePaymentChoice(app, "cable");
        DfmOrder order = DfmOrderManager.getDfmOrderList(app.activity()).getEntriesCopy().get(0);
        // order.txt is read from the phone's files before the transfer so that the kiosk's copy
        // can be compared with it later; it must carry ACCESSCODE= with the same code that the QR
        // image shows.
        String orderTxt = new String(Files.readAllBytes(DfmOrderManager.getLocalFile(app.activity(), order, "order.txt").toPath()), StandardCharsets.UTF_8);
        assertTrue("not the order's access code: " + orderTxt, orderTxt.contains("ACCESSCODE=" + order.getAccessCode()));
        // paid in the store, brought to the store's kiosk by cable
        tapTile(app, de.brilaro.cewe.applib.print.R.id.tile_pay_at_store);
        // runUntil returns whether the condition held within the given seconds, so a failure
        // message names the screen shown at that moment through uis().
        assertTrue("no transfer choice; showing " + app.uis(), app.runUntil(() -> app.shows(UIS_DfmChooseTransfer.class), 60));
        assertTrue("no transfer tiles", app.runUntil(() -> app.text(app.activity().getString(de.brilaro.cewe.applib.print.R.string.dfm_tile_transfer_cable_button)) != null, 30));
        // A condition that is never true makes runUntil just run the app for the span, here three
        // seconds for the tiles to settle before the snapshot.
        app.runUntil(() -> false, 3);
        app.screen("target/instant-cable-7-transfer.png");
        // The transfer screen's tile is looked up by the same id as the payment tile; tapping its
        // action button leads to the pickup code.
        tapTile(app, de.brilaro.cewe.applib.print.R.id.tile_pay_at_store);
        assertTrue("no pickup code; showing " + app.uis(), app.runUntil(() -> app.shows(UIS_DfmNonStickyCode.class), 60));
        String code = order.getAccessCode();
        // Both the QR image's drawable and the code's text must be present, and either may arrive
        // later than the screen itself.
        assertTrue("no QR code of " + code, app.runUntil(() -> {
            ImageView qr = app.find(v -> v.getId() == de.brilaro.cewe.applib.print.R.id.qrCode);
            return qr != null && qr.getDrawable() != null && app.text(code) != null;
        }, 30));
        app.runUntil(() -> false, 2);
        app.screen("target/instant-cable-8-code.png");
        // Decoding the rendered bitmap checks the image the kiosk user would scan, not only the
        // stored code.
        assertEquals("the QR image holds the pickup code", code, qrText(app.find(v -> v.getId() == de.brilaro.cewe.applib.print.R.id.qrCode)));

        // the phone is plugged into the kiosk: the system starts the transfer screen
        TransferActivity transfer = Robolectric.buildActivity(TransferActivity.class,
                new Intent(UsbManager.ACTION_USB_ACCESSORY_ATTACHED)).setup().get();
        // the kiosk asks the app's web server (the first free port of those the app tries) for the
        // system, the order of the code the user enters and the order's files
        int port = -1;
        // Ports are tried in the listed order; one that refuses or times out throws IOException
        // and is skipped, and the first whose system.xml declares a transfer system is used. If
        // none answers, port stays -1 and the next assertion fails.
        for (int p : new int[]{49159, 49158, 49157, 49156}) {
            try {
                if (new String(kioskGet(p, "/system.xml"), StandardCharsets.UTF_8).contains("<system type=\"transfer\"")) {
                    port = p;
                    break;
                }
            } catch (IOException notTheApp) {
                // another port
            }
        }
        assertTrue("no transfer web server", port > 0);
        // The path is the access code followed by the file name; the body must equal the order.txt
        // read from disk earlier.
        String fetched = new String(kioskGet(port, "/" + code + "/order.txt"), StandardCharsets.UTF_8);
        assertEquals("the order as made for the store", orderTxt, fetched);
        List<String> files = new ArrayList<>();
        // Splitting on an optional CR before LF accepts both line endings; each line starting with
        // FILE= names one file, the rest of the line after the prefix.
        for (String line : fetched.split("\r?\n")) {
            if (line.startsWith("FILE=")) {
                files.add(line.substring("FILE=".length()));
            }
        }
        // Three photos were selected in toTheDfmPrintList, so three files are expected.
        assertEquals("files of 3 prints", 3, files.size());
        app.runUntil(() -> false, 1);
        draw(transfer, "target/instant-cable-9-transfer.png");
        for (String file : files) {
            byte[] image = kioskGet(port, "/" + code + "/" + file);
            // A JPEG starts with the bytes 0xFF 0xD8; masking with 0xff compares them as unsigned
            // values, since Java bytes are signed.
            assertTrue("not a JPEG: " + file + ", " + image.length + " bytes", image.length > 2 && (image[0] & 0xff) == 0xff && (image[1] & 0xff) == 0xd8);
            // One second of app time after each download before the next request.
            app.runUntil(() -> false, 1);
        }
        // all files fetched: the order is done on the phone, the success screen follows
        assertTrue("transfer not ended", app.runUntil(() -> transfer.isFinishing(), 30));
        // The shadow records the intent the finishing activity started; the success screen is
        // built from that same intent.
        Intent next = shadowOf(transfer).getNextStartedActivity();
        assertEquals(TransferSuccessActivity.class.getName(), next.getComponent().getClassName());
        // After the transfer the order list must be empty: the order is removed from the phone.
        assertEquals("order kept after its transfer", 0, DfmOrderManager.getDfmOrderList(app.activity()).getEntriesCopy().size());
        TransferSuccessActivity success = Robolectric.buildActivity(TransferSuccessActivity.class, next).setup().get();
        app.runUntil(() -> false, 1);
        draw(success, "target/instant-cable-10-success.png");
    }

    /** From the app's start through the print list to the payment choice, the order's files made for the store. */
    static void toThePaymentChoice(AppHarness app, String name) throws Exception {
        // The snapshots of both stages are named with the same name.
        toTheDfmPrintList(app, name);
        toThePaymentChoiceFromTheList(app, name);
    }

    /**
     * Precondition: the DFM print list is showing. The next control is whichever view has one of
     * the two ids and is clickable.
     */
    static void toThePaymentChoiceFromTheList(AppHarness app, String name) throws Exception {
        app.tap(app.find(v -> (v.getId() == de.brilaro.cewe.applib.core.R.id.next_button_icon
                || v.getId() == de.brilaro.cewe.applib.core.R.id.next_button) && v.isClickable()));
        // the camera roll's photos are small for 10x15: the project check says so, the user goes on
        PrintsAndCartJobsTest.ignoreLowResolution(app);
        // the order's files are made and the order is kept for the store: the payment choice follows
        assertTrue("no payment choice; showing " + app.uis(), app.runUntil(() -> app.shows(UIS_DfmChoosePayment.class), 120));
        // The pay-at-store button's text marks the payment tiles as filled in.
        assertTrue("no payment tiles", app.runUntil(() -> app.text(app.activity().getString(de.brilaro.cewe.applib.print.R.string.dfm_tile_pay_at_store_button)) != null, 30));
        app.runUntil(() -> false, 3);
        app.screen("target/instant-" + name + "-6-payment.png");
        // Exactly one order is kept; callers read entry 0 as that order.
        assertEquals("one order kept", 1, DfmOrderManager.getDfmOrderList(app.activity()).getEntriesCopy().size());
    }

    /** Taps the action button of a choice tile. */
    static void tapTile(AppHarness app, int tileId) throws InterruptedException {
        // The tile is found in the whole activity and its action button only inside it, so tiles
        // that share the button id don't get mixed up.
        View tile = app.find(v -> v.getId() == tileId);
        app.tap(AppHarness.find(tile, v -> v.getId() == de.brilaro.cewe.applib.print.R.id.tile_action_button));
    }

    /** The text the QR image shows, read as a phone's camera reads it. */
    static String qrText(ImageView qr) throws Exception {
        // The drawable must be a BitmapDrawable, otherwise the cast throws. Pixels are copied into
        // a width×height ARGB array with a stride equal to the width; RGBLuminanceSource turns
        // them into luminance, HybridBinarizer thresholds it, and QRCodeReader throws if it finds
        // no code.
        Bitmap bitmap = ((BitmapDrawable) qr.getDrawable()).getBitmap();
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)))).getText();
    }

    /** A GET of the kiosk to the phone's web server over loopback. */
    static byte[] kioskGet(int port, String path) throws IOException {
        // Proxy.NO_PROXY keeps any configured proxy out of the loopback request. A port that never
        // accepts gives up after 2 s, while reading may wait up to 20 s; an HTTP error status
        // makes getInputStream throw IOException, which the port probe treats as not the app.
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection(Proxy.NO_PROXY);
        c.setConnectTimeout(2000);
        c.setReadTimeout(20000);
        try (InputStream in = c.getInputStream()) {
            return in.readAllBytes();
        } finally {
            // The disconnect in finally also runs when reading throws.
            c.disconnect();
        }
    }

    /** Writes an activity's window to the PNG and prints its texts. */
    static void draw(Activity activity, String png) throws IOException {
        View root = activity.getWindow().getDecorView();
        // The window may not be laid out yet, and a width or height of zero would make
        // createBitmap throw; Math.max keeps both at least 1.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument of 100 has no effect on it.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen " + activity.getClass().getSimpleName() + " -> " + png);
    }

    /** From the app's start to the DFM print list with 3 photos of the camera roll for the user's store. */
    static void toTheDfmPrintList(AppHarness app, String name) throws Exception {
        // the user is in Oldenburg
        StoreFinderJobsTest.userInOldenburg();
        // Three camera-roll photos: exactly the three tapped below, and the three files the cable
        // test expects.
        DevicePhotos.cameraRoll(3);
        app.start(true);
        app.launchToTheStartScreen();
        String photos = app.activity().getString(R.string.startscreen_tile_fotos);
        // The photos tile is the state tile holding a TextView whose text equals the label
        // ignoring case, so a label shown in upper case still matches.
        View tile = app.find(v -> v instanceof AbsViewSelStateTile && AppHarness.find(v, t -> t instanceof TextView
                && photos.equalsIgnoreCase(((TextView) t).getText().toString())) != null);
        // The tap goes to the tile's content view, not to the tile itself.
        app.tap(((AbsViewSelStateTile<?>) tile).getContent());
        assertTrue("no photo formats", app.runUntil(() -> app.find(ViewTile_PhotoFormat.class::isInstance) != null, 30));
        app.runUntil(() -> false, 2);
        String instant = app.activity().getString(R.string.st_subtop_fotos_immediately);
        // Unlike the photos tile, the instant-prints tile's label must match exactly, case
        // included.
        View instantTile = app.find(v -> v instanceof ViewTile_PhotoFormat && AppHarness.find(v, t -> t instanceof TextView
                && instant.equals(((TextView) t).getText().toString())) != null);
        assertNotNull("no instant-prints tile", instantTile);
        app.tap(((AbsViewSelStateTile<?>) instantTile).getContent());
        String search = app.activity().getString(de.brilaro.cewe.applib.print.R.string.st_tile_photos_instant_btn_search);
        assertTrue("no store search", app.runUntil(() -> app.text(search) != null, 30));
        app.screen("target/instant-" + name + "-1-teaser.png");
        // a tap that lands while the page still settles does nothing: the user taps again
        for (int i = 0; i < 3 && !app.runUntil(() -> org.robolectric.shadows.ShadowDialog.getLatestDialog() != null
                && org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing(), i == 0 ? 0 : 15); i++) {
            // At most three taps: the first check waits 0 s and later ones 15 s for a showing
            // dialog, and the loop stops once the store finder dialog is up. Each try runs the app
            // 2 s before tapping the search text.
            app.runUntil(() -> false, 2);
            app.tap(app.text(search));
        }
        // The store is found by its name in the store finder's dialog for the user's location set
        // above.
        String store = "Drugstore Example Mitte";
        // The result is kept and asserted only after the snapshot, so a failure still leaves a
        // picture of the dialog.
        boolean stores = app.runUntil(() -> DeveloperModeJobsTest.inDialog(store) != null, 60);
        app.screen("target/instant-" + name + "-2-stores.png");
        assertTrue("no stores", stores);
        PrintsAndCartJobsTest.tapInDialog(app, DeveloperModeJobsTest.inDialog(store));
        String select = app.activity().getString(de.brilaro.cewe.applib.print.R.string.st_tile_photos_instant_btn_select);
        // The choice button is waited for until enabled, since it only becomes usable after a
        // store is picked.
        assertTrue("no store choice", app.runUntil(() -> {
            TextView b = DeveloperModeJobsTest.inDialog(select);
            return b != null && b.isEnabled();
        }, 60));
        app.screen("target/instant-" + name + "-3-store.png");
        PrintsAndCartJobsTest.tapInDialog(app, DeveloperModeJobsTest.inDialog(select));
        assertTrue("no photo selection; showing " + app.uis(), app.runUntil(() -> app.shows(UIS_Photoselection.class), 60));
        app.runUntil(() -> false, 5);
        String cameraRoll = app.activity().getString(de.brilaro.android.sourcemanager.R.string.filepicker_adaptersources_cameraroll);
        // The tap goes to the camera roll label's parent row rather than to the label.
        app.tap((View) app.text(cameraRoll).getParent());
        assertTrue("no photos in the camera roll", app.runUntil(() -> app.find(ViewImage2.class::isInstance) != null, 30));
        app.runUntil(() -> false, 3);
        // Each round taps an image not yet selected, so three rounds select three different
        // photos; one second after each tap lets the selection show before the next search.
        for (int i = 0; i < 3; i++) {
            app.tap(app.find(v -> v instanceof ViewImage2 && !v.isSelected()));
            app.runUntil(() -> false, 1);
        }
        app.tap(app.find(v -> v.getId() == de.brilaro.cewe.applib.core.R.id.next_button));
        assertTrue("no settings for all prints; showing " + app.uis(), app.runUntil(() -> app.shows(UIS_SettingsForAllPrints.class), 60));
        app.runUntil(() -> false, 5);
        app.screen("target/instant-" + name + "-4-settings.png");
        // The settings screen's positive bottom-bar button leads on to the print list.
        app.tap(app.find(v -> v.getId() == de.brilaro.cewe.applib.print.R.id.view_bottom_bar_positive_btn));
        assertTrue("no print list; showing " + app.uis(), app.runUntil(() -> app.shows(UIS_DFMPrintList.class), 60));
        app.runUntil(() -> false, 5);
        app.screen("target/instant-" + name + "-5-list.png");
    }
}
