/*
 * Robolectric tests for NoahPass, run against a Noah SDK class whose static sCalls list logs each
 * call as a "name:argument" string. The tests count those entries to check how often NoahPass
 * connects, sends the GUID, commits and retries. Connectivity is switched by swapping the active
 * network captured in setUp with null. The controller is built but not created, so each test can
 * go offline first and then drive the lifecycle step by step. idle() runs the main-looper work
 * NoahPass posts before anything is asserted. Ad layouts are found inside content children 1
 * (banner) and 2 (reward).
 */
package jp.ne.obbelor.akki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.ViewGroup;

import java.util.List;

import jp.synotia.sdk.Noah;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class NoahPassTest {

    private ActivityController<AppActivity> controller;
    private ConnectivityManager connectivity;
    private NetworkInfo network;
    private List<String> calls;

    @Before
    public void setUp() {
        // Only built here, so that a test can go offline before onCreate runs.
        controller = Robolectric.buildActivity(AppActivity.class);
        connectivity = (ConnectivityManager) controller.get().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The default active network is kept so setOnline(true) can restore it after it has been
        // set to null.
        network = connectivity.getActiveNetworkInfo();
        // The log is static, so it is cleared here to make counts reflect only the current test.
        calls = ReflectionHelpers.getStaticField(Noah.class, "sCalls");
        calls.clear();
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    private void setOnline(boolean online) {
        // A null active network info is how the shadow reports being offline.
        shadowOf(connectivity).setActiveNetworkInfo(online ? network : null);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private long count(String call) {
        // Only exact matches count, so "connect:A" never counts toward "connect:B".
        return calls.stream().filter(call::equals).count();
    }

    /** The layout that NoahPass adds at content index (1: banner, 2: reward). */
    private ViewGroup adLayout(int index) {
        ViewGroup content = controller.get().findViewById(android.R.id.content);
        // Each content child wraps the ad layout as its first child, so two getChildAt calls are
        // needed.
        return (ViewGroup) ((ViewGroup) content.getChildAt(index)).getChildAt(0);
    }

    @Test
    public void startOnlinePutsTheRewardViewInItsLayoutAndReconnectsOnResume() {
        // setup runs create, start and resume, so NoahPass both creates and resumes here.
        controller.setup();
        idle();
        assertTrue(Noah.isConnect());
        assertEquals(1, adLayout(2).getChildCount());

        // Pausing disconnects, so the resume below must connect again.
        controller.pause();
        assertFalse(Noah.isConnect());
        calls.clear();
        controller.resume();
        idle();
        assertTrue(Noah.isConnect());
        // Resume connects exactly once, with no duplicate attempt.
        assertEquals(1, count("connect:YOUR_NOAH_OFFER_ID"));
    }

    @Test
    public void guidSetBeforeConnectingReachesTheSdkOnConnect() {
        setOnline(false);
        controller.create();
        idle();
        NoahPass.setGUID("user-1");
        // A GUID set while disconnected is held back, not sent.
        assertEquals(0, count("setGUID:user-1"));

        setOnline(true);
        controller.start().resume();
        idle();
        // The held GUID goes to the SDK once the connection is made.
        assertEquals(1, count("setGUID:user-1"));

        NoahPass.setGUID("user-2");
        // Once connected, a new GUID is sent to the SDK at once.
        assertEquals(1, count("setGUID:user-2"));
    }

    @Test
    public void failuresAreRetriedUntilThreeTries() {
        setOnline(false);
        controller.create();
        idle();
        // Offline, the connect fails and is tried three times in total, then given up.
        assertEquals(3, count("connect:YOUR_NOAH_OFFER_ID"));

        // connected, then a commit and a GUID that fail (901) after the SDK has disconnected
        setOnline(true);
        controller.start().resume();
        idle();
        NoahPass.setGUID("user-1");
        idle();
        // Disconnecting the SDK directly makes the next calls fail.
        Noah.onPause();
        calls.clear();
        Noah.commit("action-1");
        idle();
        // The failed commit is tried three times in total.
        assertEquals(3, count("commit:action-1"));

        // Reconnecting sends the stored GUID again, so there is a connected state to break a
        // second time.
        controller.pause().resume();
        idle();
        Noah.onPause();
        calls.clear();
        Noah.setGUID("other");
        idle();
        // After the direct call fails, the test expects two retries that carry user-1, the GUID
        // NoahPass holds, not "other".
        assertEquals(2, count("setGUID:user-1"));
    }

    @Test
    public void bannerIsAPhoneBannerOnNarrowScreensAndCloses() {
        controller.setup();
        idle();
        NoahPass.showBanner();
        idle();
        // On the default narrow screen the banner is requested with code 301.
        assertTrue(calls.contains("getBannerView:301"));
        assertEquals(1, adLayout(1).getChildCount());

        NoahPass.closeBanner();
        idle();
        // closeBanner removes the banner view and leaves the layout in place, now empty.
        assertEquals(0, adLayout(1).getChildCount());
    }

    @Test
    @Config(qualifiers = "w1100dp-h600dp")
    public void bannerIsTheWideBannerWhenTheLongSideExceeds960dp() {
        controller.setup();
        idle();
        NoahPass.showBanner();
        idle();
        assertTrue(calls.contains("getBannerView:303"));
        assertEquals(1, adLayout(1).getChildCount());
    }

    @Test
    public void offerWallStartsWhenConnectedElseShowsTheSdkError() {
        controller.setup();
        idle();
        // The offer flag follows the connection: true after connecting and false after pause.
        assertTrue(NoahPass.getOfferFlag());
        NoahPass.showOffer("user-1");
        Intent offer = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, offer.getAction());
        // The offer wall opens as an ACTION_VIEW intent whose URL carries the user as the guid
        // query parameter.
        assertEquals("user-1", offer.getData().getQueryParameter("guid"));

        NoahPass.pause();
        assertFalse(NoahPass.getOfferFlag());
        NoahPass.showOffer("user-1");
        idle();
        // Offline, no activity starts; an alert titled "Noah Error" shows the SDK's last error
        // message instead.
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Noah Error", shadowOf(dialog).getTitle().toString());
        assertEquals(Noah.getLastErrorMessage(), shadowOf(dialog).getMessage().toString());
    }
}
