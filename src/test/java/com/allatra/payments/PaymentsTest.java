/*
 * Calls the page's purchase and getProductInfo bridge methods for every known vendor id and one
 * unknown id, checking that each request is answered exactly once through a
 * NativeBridge.resultForCallback URL. Each answer is read from the last loaded URL, which is then
 * overwritten with about:blank, so a second answer would show up as a changed URL. Other tests
 * build BasePayment directly with a Handler that records its messages. They also serve the
 * LINE_PAY request endpoint from a local HttpServer whose address is written into preferences, and
 * drive dialogs and started activities through Robolectric shadows.
 */
package com.allatra.payments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;

import com.allatra.AppRun;
import com.allatra.R;
import com.allatra.WIGActivity;
import com.allatra.platformapi.JavaBridge;
import com.paypal.android.MEP.PayPalActivity;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** J23: payments from the page (javaBridge.purchase / getProductInfo) and the plugins behind them. */
@RunWith(RobolectricTestRunner.class)
public class PaymentsTest {
    /** Every vendor id PaymentsAPI knows, and one it does not. */
    private static final int[] VENDORS = {2, 7, 10, 11, 13, 14, 103, 104, 99};
    /**
     * The only vendor here that shows a dialog before answering. Without its app installed, it
     * answers cancelled instead of error.
     */
    private static final int LINE_PAY = 14;

    /**
     * Started only by serveLinePay. Each call replaces it, so the test stops the previous server
     * before starting another.
     */
    private HttpServer server;
    /**
     * Decoded query strings received by the LINE_PAY endpoint, in arrival order; entries are added
     * on the server's thread.
     */
    private final List<String> queries = new ArrayList<String>();

    @After
    public void stopServer() {
        // Only the LINE_PAY tests start a server; the other tests leave this null.
        if (server != null) {
            server.stop(0);
        }
    }

    /**
     * Builds one purchase item as the page sends it. The vendor id sits under
     * PaymentType.ValidityPeriod.Vendor.venderId, and the caller picks the callback id so answers
     * for different calls cannot be confused.
     */
    private static String item(int vendor, int callback) {
        return "{\"resultCallback\":" + callback + ",\"Id\":\"talk.month\",\"ParentId\":\"100\",\"OrderId\":\"ord-7\","
                + "\"Name\":\"Talk & learn\",\"Price\":\"4.99\",\"Currency\":\"$\",\"ItemImageUrl\":\"http://127.0.0.1/i.png\","
                + "\"InfoItems\":[\"talk.month\",\"talk.year\"],"
                + "\"PaymentType\":{\"ValidityPeriod\":{\"Vendor\":{\"venderId\":" + vendor + "}}}}";
    }

    /** The answer for callback (run what was posted), checked against the bridge's URL form; then a mark. */
    private static JSONObject answer(WIGActivity activity, int callback) throws Exception {
        String url = AppRun.lastUrl(activity);
        // The expected head has a space after the comma. For callback 41 it is
        // javascript:NativeBridge.resultForCallback(41, [ and the substring drops this head and
        // the trailing ]) to leave the single result object.
        String head = "javascript:NativeBridge.resultForCallback(" + callback + ", [";
        assertTrue(url, url.startsWith(head) && url.endsWith("])"));
        // Loading about:blank marks this answer as consumed; assertNoMoreAnswers depends on this
        // mark.
        activity.getView().loadUrl("about:blank");
        return new JSONObject(url.substring(head.length(), url.length() - 2));
    }

    private static void assertNoMoreAnswers(WIGActivity activity) {
        // Passes only if nothing was loaded since the last answer() call.
        assertEquals("about:blank", AppRun.lastUrl(activity));
    }

    /**
     * Presses a button on the latest dialog, then idles the main thread so whatever the click
     * posts is handled before the test continues.
     */
    private static void click(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        AppRun.idle();
    }

    @Test
    public void purchaseAnswersOnceAndUnpaidForEveryVendor() throws Exception {
        WIGActivity activity = AppRun.start();
        JavaBridge.JavaScriptInterface page = AppRun.bridge(activity);
        for (int vendor : VENDORS) {
            page.purchase(item(vendor, 500 + vendor));
            // Without the LINE app, LINE_PAY asks the user first, so its answer arrives only after
            // the dialog is dismissed.
            if (vendor == LINE_PAY) {
                click(DialogInterface.BUTTON_NEGATIVE); // no LINE app: the user cancels
            }
            JSONObject result = answer(activity, 500 + vendor);
            // Every other vendor fails in this environment with a non-empty message, while the
            // cancelled answer carries no message.
            assertEquals("vendor " + vendor, vendor == LINE_PAY ? "cancelled" : "error", result.getString("status"));
            assertEquals(vendor == LINE_PAY, result.optString("message").isEmpty());
            assertNoMoreAnswers(activity);
        }
    }

    @Test
    public void productInfoAnswersOnceForEveryVendor() throws Exception {
        WIGActivity activity = AppRun.start();
        JavaBridge.JavaScriptInterface page = AppRun.bridge(activity);
        for (int vendor : VENDORS) {
            // Callback ids are 600 plus the vendor id, so each answer is distinct; the unknown
            // vendor 99 uses 699.
            page.getProductInfo("{\"venderId\":" + vendor + ",\"resultCallback\":" + (600 + vendor)
                    + ",\"InfoItems\":[\"talk.month\",\"talk.year\"]}");
            JSONObject result = answer(activity, 600 + vendor);
            if (vendor == 7) { // Samsung: no IAP package here, so its item list is empty
                assertEquals("succeeded", result.getString("status"));
                assertEquals(0, result.getJSONArray("items").length());
            } else {
                assertEquals("vendor " + vendor, "error", result.getString("status"));
                assertTrue(result.getString("message").length() > 0);
            }
            assertNoMoreAnswers(activity);
        }
        page.getProductInfo("{\"resultCallback\":690}"); // no vendor id: nothing to ask
        assertNoMoreAnswers(activity);
    }

    @Test
    public void basePaymentReadsTheItemAndAnswersInTheBridgeForm() throws Exception {
        final List<String> sent = new ArrayList<String>();
        // Collects each message as its what code followed by its object's text, instead of passing
        // it on to a page.
        Handler bridge = new Handler(Looper.getMainLooper()) {
            @Override public void handleMessage(Message msg) {
                sent.add(msg.what + " " + msg.obj);
            }
        };
        WIGActivity activity = AppRun.start();
        // Vendor 99 is unknown, so doPayment below reports an unsupported vendor.
        BasePayment payment = new BasePayment(activity, bridge, new JSONObject(item(99, 41)));
        assertEquals("talk.month", payment.mItemId);
        assertEquals("100", payment.mGroupId);
        assertEquals("ord-7", payment.mOrderId);
        assertEquals(Arrays.asList("talk.month", "talk.year"), payment.mInfoItems);
        assertEquals("Talk & learn", payment.mParams.mItemName);
        assertEquals("4.99", payment.mParams.mTotal);
        // The item has no duration field, so this stays null.
        assertNull(payment.mParams.mDuration);

        // Each callback produces one message. The expected list shows 7001 for purchase outcomes
        // and 7002 for product info, each wrapping callback id 41 and a result object, delivered
        // in call order.
        payment.mPurchaseCallback.onPaymentSucceeded();
        payment.mPurchaseCallback.onPaymentPostponed();
        payment.mPurchaseCallback.onPaymentCancelled();
        payment.mPurchaseCallback.onPaymentError("declined");
        Bundle price = new Bundle();
        price.putString("productId", "talk.year");
        price.putString("formattedPrice", "$39.99");
        payment.mInfoCallback.onInfoSucceeded(Arrays.asList(price));
        payment.doPayment();
        // Messages go through the main looper, so none reaches sent until it is idled.
        AppRun.idle();
        assertEquals(Arrays.asList(
                "7001 {\"callback\":41,\"result\":{\"status\":\"succeeded\"}}",
                "7001 {\"callback\":41,\"result\":{\"status\":\"postponed\"}}",
                "7001 {\"callback\":41,\"result\":{\"status\":\"cancelled\"}}",
                "7001 {\"callback\":41,\"result\":{\"status\":\"error\",\"message\":\"declined\"}}",
                "7002 {\"callback\":41,\"result\":{\"status\":\"succeeded\",\"items\":[{\"formattedPrice\":\"$39.99\",\"productId\":\"talk.year\"}]}}",
                "7001 {\"callback\":41,\"result\":{\"status\":\"error\",\"message\":\"Payment vendor is not supported\"}}"),
                sent);

        sent.clear();
        // With only a callback id, getProductInfo still answers once, with the unsupported-vendor
        // error under 7002.
        new BasePayment(activity, bridge, new JSONObject("{\"resultCallback\":42}")).getProductInfo();
        AppRun.idle();
        assertEquals(Arrays.asList(
                "7002 {\"callback\":42,\"result\":{\"status\":\"error\",\"message\":\"Payment vendor is not supported\"}}"), sent);
    }

    /**
     * Prepares a LINE_PAY run. It serves one fixed status and body at the request path, points the
     * stored API host preference at this server, and installs a package with the LINE app's name
     * so that app counts as present.
     */
    private void serveLinePay(WIGActivity activity, final int status, final String body) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/main/line/request.jsp", exchange -> {
            synchronized (queries) {
                // The raw query is decoded before it is stored, so the assertion can compare
                // readable text, including the & inside the product name.
                queries.add(URLDecoder.decode(exchange.getRequestURI().getRawQuery(), "UTF-8"));
            }
            byte[] bytes = body.getBytes("UTF-8");
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        // commit() writes synchronously, so the host is stored before purchase reads it.
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putString(activity.getString(R.string.location_api_host_key), "http://127.0.0.1:" + server.getAddress().getPort())
                .commit();
        PackageInfo line = new PackageInfo();
        line.packageName = "jp.naver.line.android";
        line.versionCode = 230;
        shadowOf(activity.getPackageManager()).installPackage(line);
    }

    /** Runs the main thread until the network answer shows (bounded). */
    private static void waitFor(BooleanSupplier shown) throws InterruptedException {
        // Gives up after at most 400 rounds of 25 ms, about ten seconds, so a missing answer fails
        // the assertions that follow instead of hanging the test.
        for (int i = 0; i < 400 && !shown.getAsBoolean(); i++) {
            AppRun.idle();
            Thread.sleep(25);
        }
    }

    @Test
    public void linePayAsksTheAppServerAndOpensTheLineAppOrAnswersItsError() throws Exception {
        final WIGActivity activity = AppRun.start();
        JavaBridge.JavaScriptInterface page = AppRun.bridge(activity);
        serveLinePay(activity, 200, "{\"returnCode\":\"0000\",\"info\":{\"paymentUrl\":{\"app\":\"line://pay/payment/t42\"}}}");
        page.purchase(item(LINE_PAY, 71));
        // The server is asked off the main thread, so the test polls until the started activity
        // appears.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        // The query shows the item's Currency symbol $ sent as USD, and the API host passed along
        // with it.
        assertEquals("productImageUrl=http://127.0.0.1/i.png&productName=Talk & learn&amount=4.99&currency=USD"
                + "&orderId=ord-7&apiHost=http://127.0.0.1:" + server.getAddress().getPort(), queries.get(0));
        assertEquals("line://pay/payment/t42", shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(AppRun.lastUrl(activity).indexOf("resultForCallback(71") < 0); // paid in the LINE app, not here

        server.stop(0);
        // A returnCode other than 0000 answers error with the fixed message LINE Pay error, and
        // shows the server's returnMessage in a dialog.
        serveLinePay(activity, 200, "{\"returnCode\":\"1104\",\"returnMessage\":\"Merchant not found\"}");
        page.purchase(item(LINE_PAY, 72));
        waitFor(() -> AppRun.lastUrl(activity).contains("(72,"));
        JSONObject result = answer(activity, 72);
        assertEquals("error", result.getString("status"));
        assertEquals("LINE Pay error", result.getString("message"));
        assertEquals("Merchant not found", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        server.stop(0);
        // An HTTP 500 shows a dialog whose message begins with Network error. Declining the retry
        // gives the same error answer, exactly once.
        serveLinePay(activity, 500, "broken");
        page.purchase(item(LINE_PAY, 73));
        waitFor(() -> shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("Network error"));
        click(DialogInterface.BUTTON_NEGATIVE); // do not retry
        assertEquals("LINE Pay error", answer(activity, 73).getString("message"));
        assertNoMoreAnswers(activity);
    }

    @Test
    public void linePayWithoutTheLineAppOffersItsInstallAndPostpones() throws Exception {
        WIGActivity activity = AppRun.start();
        AppRun.bridge(activity).purchase(item(LINE_PAY, 81));
        // The positive button opens the store page for the LINE app, and the purchase answers
        // postponed.
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals("market://details?id=jp.naver.line.android", shadowOf(activity).getNextStartedActivity().getDataString());
        assertEquals("postponed", answer(activity, 81).getString("status"));
    }

    @Test
    public void payPalCheckoutFailsAndItsScreenReturnsNoSecondAnswer() throws Exception {
        WIGActivity activity = AppRun.start();
        // Vendor 11 answers its failure at once and still starts the checkout screen. That screen
        // finishes immediately, and feeding its result back must not produce a second answer.
        AppRun.bridge(activity).purchase(item(11, 91));
        assertEquals("PayPal checkout is not available", answer(activity, 91).getString("message"));
        Intent checkout = shadowOf(activity).getNextStartedActivity();
        Activity screen = Robolectric.buildActivity(PayPalActivity.class, checkout).setup().get();
        assertTrue(screen.isFinishing());
        shadowOf(activity).receiveResult(checkout, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        assertNoMoreAnswers(activity);
    }
}
