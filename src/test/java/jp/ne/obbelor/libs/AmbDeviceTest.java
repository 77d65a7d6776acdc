/*
 * Robolectric tests for AmbDevice, where the AmbDeviceNative shadow records the values that would
 * go to native code in static lists. Battery broadcasts sent through the running activity are
 * turned into a level fraction and a status, and they stop arriving once the activity is
 * destroyed. The memory figures are checked against a shadowed ActivityManager. A clipboard copy
 * is started from a background thread and then awaited on the main looper.
 */
package jp.ne.obbelor.libs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;

import java.util.List;

import jp.ne.obbelor.Await;
import jp.ne.obbelor.akki.AppActivity;

import org.cocos2dx.cpp.NativeShadows.AmbDeviceNative;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AmbDeviceTest {

    private ActivityController<AppActivity> controller;

    @Before
    public void setUp() {
        controller = Robolectric.buildActivity(AppActivity.class).setup();
    }

    @After
    public void tearDown() {
        // The battery test destroys the activity itself, so tearDown checks first to avoid
        // destroying it twice.
        if (!controller.get().isDestroyed()) {
            controller.pause().stop().destroy();
        }
    }

    private void sendBattery(int status, int level, int scale) {
        Intent intent = new Intent(Intent.ACTION_BATTERY_CHANGED);
        intent.putExtra(BatteryManager.EXTRA_STATUS, status);
        intent.putExtra(BatteryManager.EXTRA_LEVEL, level);
        intent.putExtra(BatteryManager.EXTRA_SCALE, scale);
        controller.get().sendBroadcast(intent);
        // Idling the main looper delivers the broadcast to the registered receiver before the
        // caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void batteryChangesReachNativeUntilTheActivityIsDestroyed() throws Exception {
        // The lists are static and shared, so they are cleared before recording.
        List<Float> levels = AmbDeviceNative.batteryLevels;
        List<Integer> statuses = AmbDeviceNative.batteryStatuses;
        levels.clear();
        statuses.clear();

        AmbDevice.registerBatteryMonitoring();
        // Registering twice must still report each broadcast only once, as the two-entry list
        // below shows.
        AmbDevice.registerBatteryMonitoring();
        sendBattery(BatteryManager.BATTERY_STATUS_CHARGING, 50, 200);
        // The level is level/scale: 50/200 = 0.25 and 100/100 = 1.0. Only the charging status
        // reaches native, so status 42 is not passed on.
        sendBattery(42, 100, 100);
        assertEquals(List.of(0.25f, 1f), levels);
        assertEquals(List.of(BatteryManager.BATTERY_STATUS_CHARGING), statuses);

        controller.pause().stop().destroy();
        // After destroy the receiver no longer reports, so the list stays at two entries.
        sendBattery(BatteryManager.BATTERY_STATUS_FULL, 100, 100);
        assertEquals(2, levels.size());
    }

    @Test
    public void memoryFiguresAndClipboardCopy() throws Exception {
        ActivityManager am = (ActivityManager) controller.get().getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        // 512 × 1024 × 1024 = 536,870,912 bytes.
        info.availMem = 512L * 1024 * 1024;
        shadowOf(am).setMemoryInfo(info);
        // the native heap in use is taken off what the system has available
        long used = AmbDevice.getUsedMemory();
        long available = AmbDevice.getAvailableMemory();
        // available < availMem and available > availMem − 2 × used hold when the native heap in
        // use, and nothing more, is taken off.
        assertTrue(used > 0 && available < info.availMem && available > info.availMem - 2 * used);

        // The copy runs off the main thread, so the clip only appears once the main looper runs
        // the work that was posted to it.
        Thread engine = new Thread(() -> AmbDevice.copyToClipBoard("招待コード ABC"));
        engine.start();
        engine.join();
        ClipboardManager cm = (ClipboardManager) controller.get().getSystemService(Context.CLIPBOARD_SERVICE);
        Await.until(cm::hasPrimaryClip);
        assertEquals("招待コード ABC", cm.getPrimaryClip().getItemAt(0).getText().toString());
    }
}
