/*
 * End-to-end tests of AmbIABService's purchase flow. Play billing is replaced by
 * InAppBillingStandIn, which Robolectric's package-manager and bindService shadows hand to the
 * service. The game server is a MockWebServer that answers /payload with a developer payload and
 * /inapp with a verification result. Native results are recorded in
 * AmbIABServiceNative.purchaseResults as the granted entity, or null when a flow ends without one.
 * The tests show the order of steps: post the product to /payload, launch the buy intent, post the
 * purchase and signature to /inapp, consume the item if told to, and hand the entity to native.
 * Errors show a dialog, and closing it ends the flow.
 */
package jp.ne.obbelor.libs.iab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;

import com.android.vending.billing.InAppBillingStandIn;

import java.net.URLEncoder;
import java.util.List;

import jp.ne.obbelor.Await;
import jp.ne.obbelor.akki.AppActivity;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.cocos2dx.cpp.NativeShadows.AmbIABServiceNative;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class AmbIABServiceTest {

    /**
     * Payload reply: status 200 with payload "dev-1", which ends up inside the purchase sent to
     * /inapp.
     */
    private static final String OK_PAYLOAD = "{\"status\":200,\"payload\":\"dev-1\"}";
    /**
     * Verification reply: consume true makes the service consume the purchase, and the entity
     * string is what native receives.
     */
    private static final String GRANTED = "{\"status\":200,\"consume\":true,\"entity\":\"coins:100\"}";

    private final MockWebServer server = new MockWebServer();
    private ActivityController<AppActivity> controller;
    private Activity activity;
    private InAppBillingStandIn billing;
    private AmbIABService service;
    /**
     * This is a static list shared across tests, so setUp clears it.
     */
    private final List<String> results = AmbIABServiceNative.purchaseResults;

    @Before
    public void setUp() throws Exception {
        server.start();
        results.clear();
        controller = Robolectric.buildActivity(AppActivity.class).setup();
        activity = controller.get();

        // the host's part: Play billing's stand-in answers the bind intent
        billing = new InAppBillingStandIn(activity);
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        ResolveInfo info = new ResolveInfo();
        info.serviceInfo = new ServiceInfo();
        info.serviceInfo.packageName = "com.android.vending";
        info.serviceInfo.name = "com.android.vending.billing.InAppBillingService";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(bind, info);
        shadowOf(activity.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                bind, new ComponentName("com.android.vending", info.serviceInfo.name), billing);

        service = new AmbIABService();
        // The arguments are the User-Agent, the user form parameters added to each post, the
        // /inapp URL and the /payload URL, in that order.
        service.setConnectionProperty("agent/1", "user=7",
                server.url("/inapp").toString(), server.url("/payload").toString());
    }

    @After
    public void tearDown() throws Exception {
        // The service is shut down before the activity is destroyed.
        service.shutdown();
        controller.pause().stop().destroy();
        server.shutdown();
    }

    private void start() throws InterruptedException {
        service.startup();
        // Binding completes asynchronously, so the flow can only start after isRunning turns true.
        Await.until(service::isRunning);
    }

    private void enqueue(String... bodies) {
        for (String body : bodies) {
            server.enqueue(new MockResponse().setBody(body));
        }
    }

    /** The purchase screen that the buy intent started, and its result handed to the activity. */
    private void answerPurchaseScreen() throws InterruptedException {
        ShadowActivity shadow = shadowOf(activity);
        // The buy intent is started for a result, so the test first waits for that request to be
        // recorded.
        Await.until(() -> shadow.getLastIntentSenderRequest() != null);
        Intent screenIntent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Activity screen = Robolectric.buildActivity(InAppBillingStandIn.PurchaseScreen.class, screenIntent).create().get();
        shadow.callOnActivityResult(shadow.getLastIntentSenderRequest().requestCode,
                shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    private List<String> owned() {
        // This is the list of purchases that are owned and not yet consumed, asked for with API
        // version 3 and no continuation token.
        return billing.getPurchases(3, activity.getPackageName(), "inapp", null)
                .getStringArrayList("INAPP_PURCHASE_DATA_LIST");
    }

    private void closeErrorDialog(String title) throws InterruptedException {
        Await.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(title, shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Await.until(() -> !results.isEmpty());
        assertNull(results.get(results.size() - 1));
        // The dialog shadow is reset so that the next wait sees only a new dialog.
        ShadowAlertDialog.reset();
    }

    @Test
    public void paidPurchaseIsPostedConsumedAndHandedToNative() throws Exception {
        start();
        // Without this, the purchase screen returns a cancel, as the cancel test relies on.
        billing.payNextPurchase();
        enqueue(OK_PAYLOAD, GRANTED);

        service.launchPurchaseFlow("coin_100");
        answerPurchaseScreen();
        Await.until(() -> !results.isEmpty());

        RecordedRequest payload = server.takeRequest();
        assertEquals("/payload", payload.getPath());
        // The user parameters come first, then product_id.
        assertEquals("user=7&product_id=coin_100", payload.getBody().readUtf8());
        assertEquals("agent/1", payload.getHeader("User-Agent"));
        RecordedRequest inapp = server.takeRequest();
        assertEquals("/inapp", inapp.getPath());
        String body = inapp.getBody().readUtf8();
        assertTrue(body, body.startsWith("purchase=" + URLEncoder.encode("{\"orderId\"", "UTF-8")));
        // The body carries the URL-encoded purchase JSON with the payload dev-1, then the
        // signature, and ends with the user parameters.
        assertTrue(body, body.contains("dev-1") && body.contains("&signature=") && body.endsWith("&user=7"));
        // A consume-true reply leaves nothing owned.
        assertTrue(owned().isEmpty());
        assertEquals(List.of("coins:100"), results);
    }

    @Test
    public void cancelledPurchaseEndsWithNullAndASecondLaunchIsIgnored() throws Exception {
        start();
        enqueue(OK_PAYLOAD);

        service.launchPurchaseFlow("coin_100");
        // A launch while a flow is running is ignored: the server sees only the first flow's
        // payload request.
        service.launchPurchaseFlow("coin_500");
        answerPurchaseScreen();
        Await.until(() -> !results.isEmpty());

        assertEquals(1, server.getRequestCount());
        // A cancelled purchase screen ends the flow with one null and posts nothing to /inapp.
        assertNull(results.get(0));
        assertEquals(1, results.size());
    }

    @Test
    public void errorsShowTheirDialogAndCloseEndsTheFlowWithNull() throws Exception {
        start();
        enqueue("{\"status\":500,\"message\":\"down\"}");
        service.launchPurchaseFlow("coin_100");
        // A non-200 payload status shows "Error-01" with the status in brackets.
        closeErrorDialog("Error-01 (500)");

        enqueue("{\"status\":200,\"payload\":\"\"}");
        service.launchPurchaseFlow("coin_100");
        // A 200 reply with an empty payload is treated as an error, "Error-03".
        closeErrorDialog("Error-03");

        billing.payNextPurchase();
        enqueue(OK_PAYLOAD, "{\"status\":403,\"message\":\"denied\"}");
        service.launchPurchaseFlow("coin_100");
        answerPurchaseScreen();
        closeErrorDialog("Error-15 (403)");
        // A rejected verification ("Error-15 (403)") leaves the paid purchase owned and not
        // consumed.
        assertEquals(1, owned().size());
    }

    @Test
    public void alreadyOwnedItemCompletesWithTheOwnedPurchase() throws Exception {
        start();
        // For an item already owned, no purchase screen is answered; the owned purchase JSON is
        // what gets posted and then consumed.
        String purchase = billing.addOwnedPurchase("coin_100", "dev-0");
        enqueue(OK_PAYLOAD, GRANTED);

        service.launchPurchaseFlow("coin_100");
        Await.until(() -> !results.isEmpty());

        // This skips the payload request.
        server.takeRequest();
        assertTrue(server.takeRequest().getBody().readUtf8()
                .startsWith("purchase=" + URLEncoder.encode(purchase, "UTF-8") + "&signature="));
        assertTrue(owned().isEmpty());
        assertEquals(List.of("coins:100"), results);
    }

    @Test
    public void unconsumedPurchasesAreDeliveredOnConnect() throws Exception {
        String purchase = billing.addOwnedPurchase("coin_100", "dev-0");
        enqueue(GRANTED);

        start();
        Await.until(() -> owned().isEmpty());

        String body = server.takeRequest().getBody().readUtf8();
        // Unconsumed purchases found when the service connects are posted and consumed without a
        // launch.
        assertTrue(body.startsWith("purchase=" + URLEncoder.encode(purchase, "UTF-8")));
        // They do not reach native as purchase results.
        assertTrue(results.isEmpty());
    }

    @Test
    public void skuDetailsAreConvertedForNative() throws Exception {
        start();
        billing.addProduct("coin_100", "$0.99", 990000, "USD", "100 coins");
        // Prices are given in micros: 990000 → 0.99. coin_bad's formatted price has no symbol, and
        // QQQ is not a currency code.
        billing.addProduct("coin_bad", "1.00", 1000000, "QQQ", "bad");
        List<String> details = AmbIABServiceNative.skuDetails;
        details.clear();

        // native calls the private method through JNI
        ReflectionHelpers.callInstanceMethod(service, "fetchSkuDetails",
                ClassParameter.from(String.class, "[\"coin_100\",\"coin_unknown\"]"));
        Await.until(() -> details.size() == 1);
        // price is micros / 1,000,000, symbol is taken from the formatted price, displaySymbol is
        // the formatted price, and displayCode is the code followed by the number; the unknown SKU
        // is left out.
        assertEquals("{\"coin_100\":{\"price\":0.99,\"symbol\":\"$\",\"code\":\"USD\","
                + "\"displaySymbol\":\"$0.99\",\"displayCode\":\"USD0.99\"}}", details.get(0));

        ReflectionHelpers.callInstanceMethod(service, "fetchSkuDetails",
                ClassParameter.from(String.class, "[\"coin_100\",\"coin_bad\"]"));
        Await.until(() -> details.size() == 2);
        // A request that includes coin_bad yields null for the whole result.
        assertNull(details.get(1));
    }

    @Test
    public void shutdownUnbindsAndRemovesTheResultListener() throws Exception {
        start();
        // startup registers the service as an activity-result listener, which is how the purchase
        // screen's result reaches it.
        assertTrue(Cocos2dxHelper.getOnActivityResultListeners().contains(service));

        service.shutdown();

        assertFalse(service.isRunning());
        // Exactly one service connection is unbound.
        assertEquals(1, shadowOf(activity.getApplication()).getUnboundServiceConnections().size());
        assertFalse(Cocos2dxHelper.getOnActivityResultListeners().contains(service));
    }
}
