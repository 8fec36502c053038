/*
 * Runs a credit-card payment from the start screen all the way to the order status. buy reaches
 * the fulfilment through the shared checkout path. payOnTheProvidersPage plays the browser's part:
 * it fetches the payment page over HTTP, posts its form and hands the redirect target to the
 * dialog's WebViewClient. The test then checks the failure message, the retry, the order success
 * screen and the lookup of the new order number. paymentView and webView find the WebView in the
 * showing payment dialog, and screen draws activities that are built apart from the harness.
 */
package de.brilaro.cewe.cewefotowelt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import de.brilaro.cewe.applib.core.ui.form.CheckBoxWithLinkText;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.overview.ViewEntry;
import de.brilaro.cewe.applib.core.ui.task.fulfillment.DialogWebsiteFormPayment;
import de.brilaro.cewe.applib.core.ui.task.fulfillment.UIS_Fulfillment;
import de.brilaro.cewe.applib.core.ui.task.order_status.OrderInfoActivity;
import de.brilaro.cewe.applib.core.ui.task.order_status.OrderInfoQueryActivity;
import de.brilaro.cewe.applib.core.ui.task.ordersuccess.UIS_OrderSuccess;
import de.brilaro.cewe.applib.core.ui.task.ordersuccess.UIS_OtherAppsAdvertisement;
import de.brilaro.cewe.applib.core.ui.views.RadioButtonWithTitle;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.UIS_MainStart;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The fulfilment from the app's start: photo prints in the cart, a new customer registers in
 * the checkout and pays by credit card on the payment provider's page (the order-server
 * stand-in's); a declined card ends in the app's failure message, the next card is taken, the
 * order's files go to the order server and the order success names the order, which the order
 * status then finds.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OrderPaymentJobsTest {
    /**
     * JUnit makes a fresh harness for each test. The helpers below take it for finding views,
     * waiting and screenshots.
     */
    @Rule
    public AppHarness app = new AppHarness();

    @Test
    public void printsArePaidOnTheProvidersPage() throws Exception {
        // Leaves the app in the fulfilment, where the payment dialog with its WebView is expected
        // next.
        buy(app);
        // a card the provider declines: the provider sends the browser to the failure URL, the app says so
        String next = payOnTheProvidersPage(app, "4000000000000002");
        // The provider's decision is read from the redirect target the helper returns, before
        // looking at how the app reacts.
        assertTrue("not sent on to the failure page: " + next, next.contains("/payment/failure"));
        String failed = app.activity().getString(R.string.message_payment_failed_try_again);
        assertTrue("no payment failure message", app.runUntil(() -> MyAccountJobsTest.inDialog(v -> v instanceof TextView
                && failed.contentEquals(((TextView) v).getText())) != null, 60));
        app.screen("target/order-6-declined.png");
        // OK: paid again, with a card the provider takes
        PrintsAndCartJobsTest.tapInDialog(app, MyAccountJobsTest.inDialog(v -> v instanceof TextView
                && app.activity().getString(android.R.string.ok).contentEquals(((TextView) v).getText())));
        // After the failure dialog is closed, the helper waits again for a payment page in the
        // showing dialog and pays with the second card.
        next = payOnTheProvidersPage(app, "4111111111111111");
        assertTrue("not sent on to the success page: " + next, next.contains("/payment/success"));
        // the files go to the order server, the order is finished: the order success names it
        assertTrue("no order success; showing " + app.uis(), app.runUntil(() -> app.shows(UIS_OrderSuccess.class), 300));
        TextView number = app.find(v -> v.getId() == R.id.vcs_order_number_text);
        // The number field can be shown before it is filled, so the test waits for it to have
        // text.
        assertTrue("no order number", app.runUntil(() -> number.getText().length() > 0, 10));
        app.runUntil(() -> false, 8);
        app.screen("target/order-7-success.png");
        String order = number.getText().toString();
        // The number must be six digits, a dash and six digits, for example 123456-654321.
        assertTrue("not an order number: " + order, order.matches("\\d{6}-\\d{6}"));
        // drawn on the screen, not laid out below it
        int[] at = new int[2];
        number.getLocationInWindow(at);
        // The text's bottom edge, measured in window coordinates, must lie within the root's
        // height. A height of 0 counts as not shown.
        assertTrue("order number not on the screen", number.getHeight() > 0 && at[1] + number.getHeight() <= app.root().getHeight());

        // the order status finds the new order by its number
        View go = app.find(v -> v.getId() == R.id.next_button);
        // The next button becomes enabled only some time after the success screen appears, so the
        // click waits for that.
        assertTrue("next not enabled", app.runUntil(go::isEnabled, 30));
        go.performClick();
        // the order success's follow-up: the app's other apps, then back to the start
        assertTrue("no follow-up; showing " + app.uis(), app.runUntil(() -> app.shows(UIS_OtherAppsAdvertisement.class), 60));
        String back = app.activity().getString(R.string.pure_back_to_start);
        assertTrue("no way back to the start", app.runUntil(() -> app.text(back) != null, 20));
        app.runUntil(() -> false, 3);
        app.screen("target/order-7b-follow-up.png");
        View start = app.text(back);
        // The back text itself may have no click listener, so the loop climbs the parents to the
        // first view that has one.
        while (start != null && !start.hasOnClickListeners()) {
            start = start.getParent() instanceof View ? (View) start.getParent() : null;
        }
        start.performClick();
        assertTrue("no start screen; showing " + app.uis(), app.runUntil(() -> app.shows(UIS_MainStart.class), 60));
        // the order status as the side menu's entry starts it (the entry itself: InfoAndPricesJobsTest, on a taller screen)
        Intent intent = new Intent(app.activity(), OrderInfoQueryActivity.class);
        // The query activity is built directly with Robolectric, the same way the side menu's
        // entry starts it, so the side menu is not needed here.
        Activity query = Robolectric.buildActivity(OrderInfoQueryActivity.class, intent).setup().get();
        assertTrue("no order number field", app.runUntil(() -> AppHarness.find(query.getWindow().getDecorView(), v -> v instanceof EditText) != null, 10));
        EditText field = AppHarness.find(query.getWindow().getDecorView(), v -> v instanceof EditText);
        // The digits are appended one at a time without the dash, so the field's own formatting
        // must put the dash back. The assertEquals below proves that it did.
        for (char c : order.replace("-", "").toCharArray()) {
            field.getText().append(c); // typed: the field puts in the dash
        }
        assertEquals(order, field.getText().toString());
        ((Button) AppHarness.find(query.getWindow().getDecorView(), v -> v instanceof Button)).performClick();
        // Robolectric does not start the activity that the button's intent asks for, so the intent
        // is read back and the order info activity is built from it by hand.
        intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("no order info activity started", intent);
        Activity info = Robolectric.buildActivity(OrderInfoActivity.class, intent).setup().get();
        View root = info.getWindow().getDecorView();
        // The status text is matched exactly in English, so this check relies on the English texts
        // the server sends or the app shows.
        assertTrue("no order status shown", app.runUntil(() -> AppHarness.find(root, v -> v instanceof TextView
                && ((TextView) v).getText().toString().equals("Order received")) != null, 30));
        assertNotNull("no order number", AppHarness.find(root, v -> v instanceof TextView
                && ((TextView) v).getText().toString().equals("Order number: " + order)));
        // The info activity is not the harness's own, so it is drawn by the local screen helper
        // instead.
        screen(info, "target/order-8-status.png");
    }

    /** Writes the activity's window to the PNG file. */
    private static void screen(Activity activity, String png) throws Exception {
        View root = activity.getWindow().getDecorView();
        // createBitmap rejects a width or height of 0, which a window that has not been laid out
        // would give, so both are at least 1.
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                android.graphics.Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bitmap));
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(png)) {
            // PNG is lossless, so the quality value 100 has no effect on the result.
            bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * From the app's start to the payment provider's page: a new customer's checkout
     * (OrderFlowJobsTest), the credit card chosen as payment, terms and privacy accepted, Buy.
     */
    static void buy(AppHarness app) throws Exception {
        // true takes the new customer's path. The postcode and city entered at registration are
        // what the billing address check below looks for.
        OrderFlowJobsTest.toTheOverview(app, true);
        // no payment chosen yet: the checkout asks for it (else the overview's payment row opens the choice)
        if (!app.runUntil(() -> MyAccountJobsTest.inDialog(RadioButtonWithTitle.class::isInstance) != null, 20)) {
            String payment = app.activity().getString(R.string.payment);
            ViewEntry row = app.find(v -> v instanceof ViewEntry && AppHarness.find(v, t -> t instanceof TextView
                    && payment.contentEquals(((TextView) t).getText())) != null);
            assertNotNull("no payment row", row);
            app.tap(row);
        }
        assertTrue("no payment methods", app.runUntil(() -> MyAccountJobsTest.inDialog(RadioButtonWithTitle.class::isInstance) != null, 60));
        assertNotNull("no billing address", app.find(v -> v instanceof TextView && ((TextView) v).getText().toString().contains("26122 Oldenburg")));
        app.runUntil(() -> false, 2);
        app.screen("target/order-4-payment.png");
        // The dialog's toolbar must offer exactly one menu item, its single OK.
        assertEquals("OK buttons", 1, ((androidx.appcompat.widget.Toolbar) MyAccountJobsTest.inDialog(androidx.appcompat.widget.Toolbar.class::isInstance)).getMenu().size());
        PrintsAndCartJobsTest.tapInDialog(app, MyAccountJobsTest.inDialog(v -> v instanceof RadioButtonWithTitle
                && AppHarness.find(v, t -> t instanceof TextView && ((TextView) t).getText().toString().startsWith("VISA")) != null));
        PrintsAndCartJobsTest.tapInDialog(app, MyAccountJobsTest.inDialog(v -> v.getId() == R.id.fullscreen_dialog_ok_button));
        app.runUntil(() -> false, 5);
        app.screen("target/order-4b-paid-by.png");
        for (int id : new int[]{R.id.cbTerms, R.id.cbPrivacy}) {
            // Each box is found by its id and must be a CheckBoxWithLinkText, the type the
            // assignment expects.
            CheckBoxWithLinkText box = app.find(v -> v.getId() == id);
            assertNotNull("no check box " + id, box);
            // scrolled into view and ticked (a tap at its middle may land on the bottom bar over it)
            box.requestRectangleOnScreen(new android.graphics.Rect(0, 0, box.getWidth(), box.getHeight()), true);
            // The click goes to the CheckBox inside the wrapper. The wrapper's isChecked then has
            // to report that state.
            AppHarness.find(box, CheckBox.class::isInstance).performClick();
            app.runUntil(() -> false, 1);
            assertTrue("not checked: " + id, box.isChecked());
        }
        app.screen("target/order-5-terms.png");
        // Buy uses the same library next-button id as the cart's next step.
        app.tap(app.find(v -> v.getId() == de.brilaro.cewe.applib.core.R.id.next_button));
        assertTrue("no fulfilment; showing " + app.uis(), app.runUntil(() -> app.shows(UIS_Fulfillment.class), 60));
    }

    /**
     * The browser's part on the payment provider's page (Robolectric's WebView loads nothing): the
     * page the payment dialog's WebView loads is fetched from the order-server stand-in, its form is
     * sent with the card number, and the page the provider sends the browser on to is handed to
     * the dialog's WebViewClient as a page the WebView starts to load. Returns that URL.
     */
    static String payOnTheProvidersPage(AppHarness app, String card) throws Exception {
        // The WebView counts as ready once a URL has been loaded into it. The screenshot is taken
        // before the assertion, so a timeout still leaves the picture.
        boolean shown = app.runUntil(() -> paymentView() != null && Shadows.shadowOf(paymentView()).getLastLoadedUrl() != null, 180);
        app.screen("target/order-6-payment-page.png");
        assertTrue("no payment page; showing " + app.uis(), shown);
        WebView web = paymentView();
        String page = Shadows.shadowOf(web).getLastLoadedUrl();
        String html;
        // The page is fetched for real over HTTP from the URL the app loaded, because the WebView
        // itself loads nothing.
        try (InputStream in = new URL(page).openStream()) {
            html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        System.out.println("payment page " + page + ": " + html);
        // Only the first action attribute and the first hidden token in the page are used, and
        // both must be present.
        Matcher action = Pattern.compile("action=\"([^\"]*)\"").matcher(html);
        Matcher token = Pattern.compile("name=\"token\" value=\"([^\"]*)\"").matcher(html);
        assertTrue("no payment form", action.find() && token.find());
        // The action is resolved against the page's URL, so a relative path such as "/pay" goes to
        // the page's own host.
        HttpURLConnection post = (HttpURLConnection) new URL(new URL(page), action.group(1)).openConnection();
        // Redirects are not followed, so the 302 answer and its Location header stay readable.
        post.setInstanceFollowRedirects(false);
        post.setDoOutput(true);
        post.setRequestMethod("POST");
        post.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = post.getOutputStream()) {
            // The body is form-encoded as token=…&card=…, with both values URL-encoded.
            out.write(("token=" + URLEncoder.encode(token.group(1), "UTF-8") + "&card=" + URLEncoder.encode(card, "UTF-8")).getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(302, post.getResponseCode());
        String next = post.getHeaderField("Location");
        WebViewClient client = Shadows.shadowOf(web).getWebViewClient();
        // This follows the order of calls a WebView makes. If the client does not take over the
        // new URL, it is told that the page has started loading.
        if (!client.shouldOverrideUrlLoading(web, next)) {
            client.onPageStarted(web, next, null);
        }
        // One short run lets the app react to the success or failure URL before the helper
        // returns.
        app.runUntil(() -> false, 1);
        return next;
    }

    private static WebView paymentView() {
        // The first showing payment dialog is used; dismissed dialogs in the recorded list are
        // skipped.
        for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof DialogWebsiteFormPayment && d.isShowing()) {
                return webView(d.getWindow().getDecorView());
            }
        }
        return null;
    }

    /** The WebView under v, shown or not (the dialog shows it once its first page is loaded). */
    static WebView webView(View v) {
        // A depth-first search returns the first WebView found in child order, whether it is
        // visible or not.
        if (v instanceof WebView) {
            return (WebView) v;
        }
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                WebView w = webView(((android.view.ViewGroup) v).getChildAt(i));
                if (w != null) {
                    return w;
                }
            }
        }
        return null;
    }
}
