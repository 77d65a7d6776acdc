/*
 * Tests AmbHelper's static helpers while an AppActivity is running. They cover the product name
 * and version values of the test build, the Android ID returned as the UDID, random version-4
 * UUIDs, localized string lookup and the user-agent format. They also check AES against a known
 * vector with null for a bad key length, and a form POST that returns the body or null on an HTTP
 * error.
 */
package jp.ne.obbelor.libs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.nio.charset.StandardCharsets;

import jp.ne.obbelor.akki.AppActivity;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AmbHelperTest {

    private ActivityController<AppActivity> controller;

    @Before
    public void setUp() {
        controller = Robolectric.buildActivity(AppActivity.class).setup();
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    @Test
    public void productVersionsAndIds() {
        AppActivity activity = controller.get();
        // ANDROID_ID is seeded so that getVirtualUDID has a known value to return.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");

        assertEquals("googleplay_akkichan", AmbHelper.getProductName());
        assertEquals(1, AmbHelper.getBuildVersion_Int());
        assertEquals("1", AmbHelper.getBuildVersion());
        assertEquals("1.0.0", AmbHelper.getDisplayVersion());
        assertEquals("a1b2c3", AmbHelper.getVirtualUDID());
        // The lowercase hex groups are 8-4-4-4-12, and the third group starts with 4, so these are
        // version-4 UUIDs.
        assertTrue(AmbHelper.genRandomUUID().matches("[0-9a-f]{8}-[0-9a-f]{4}-4[0-9a-f]{3}-[0-9a-f]{4}-[0-9a-f]{12}"));
        // Two calls must differ, so the value is generated on each call.
        assertNotEquals(AmbHelper.genRandomUUID(), AmbHelper.genRandomUUID());
        assertEquals("Game", AmbHelper.localizedString("app_name"));
    }

    @Test
    public void userAgentHasProductDeviceCarrierAndExtra() {
        TelephonyManager tm = (TelephonyManager) controller.get().getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setNetworkOperatorName("Docomo");
        // The operator name is upper-cased in the agent: "Docomo" becomes "DOCOMO".
        String base = "googleplay_akkichan/1.0.0(" + Build.MODEL + "; Android OS " + Build.VERSION.RELEASE
                + ")/AMBITION_UA/Android-DOCOMO";

        assertEquals(base + "/user-9", AmbHelper.genUserAgent("user-9"));
        // A non-empty extra is added after a slash; an empty extra adds nothing.
        assertEquals(base, AmbHelper.genUserAgent(""));
    }

    @Test
    public void aesMatchesTheKnownVectorAndDecryptsBack() {
        byte[] key = hex("000102030405060708090a0b0c0d0e0f");
        byte[] message = hex("00112233445566778899aabbccddeeff");

        byte[] encrypted = AmbHelper.encryptAES(key, message);
        // The first 16 bytes are the single-block AES-128 encryption of the message; a 16-byte
        // message grows to 32 bytes because padding adds a whole block.
        assertArrayEquals(hex("69c4e0d86a7b0430d8cdb78070b4c55a954f64f2e4e86e9eee82d20216684899"), encrypted);
        assertArrayEquals(message, AmbHelper.decryptAES(key, encrypted));
        byte[] text = "ゲーム".getBytes(StandardCharsets.UTF_8);
        assertArrayEquals(text, AmbHelper.decryptAES(key, AmbHelper.encryptAES(key, text)));
        // A 5-byte key is not a valid AES key length, so both directions return null.
        assertNull(AmbHelper.encryptAES(new byte[5], message));
        assertNull(AmbHelper.decryptAES(new byte[5], encrypted));
    }

    @Test
    public void httpPostSendsTheFormAndGivesTheBodyOrNullOnError() throws Exception {
        MockWebServer server = new MockWebServer();
        server.enqueue(new MockResponse().setBody("done"));
        server.enqueue(new MockResponse().setResponseCode(500).setBody("fail"));
        server.start();
        try {
            assertEquals("done", AmbHelper.doHttpPost(server.url("/post").toString(), "a=1&b=2", "agent/2"));
            RecordedRequest request = server.takeRequest();
            assertEquals("POST", request.getMethod());
            assertEquals("a=1&b=2", request.getBody().readUtf8());
            assertEquals("agent/2", request.getHeader("User-Agent"));
            // The body is sent as a form-encoded POST.
            assertTrue(request.getHeader("Content-Type").startsWith("application/x-www-form-urlencoded"));

            // The second queued reply has status 500, so the body "fail" is dropped and null is
            // returned.
            assertNull(AmbHelper.doHttpPost(server.url("/post").toString(), "a=1", "agent/2"));
        } finally {
            server.shutdown();
        }
    }

    /**
     * Two hex characters make one byte, for example "0f" → 15. The cast wraps values above 127, so
     * "ff" → −1.
     */
    private static byte[] hex(String s) {
        byte[] bytes = new byte[s.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
