/*
 * Stand-in for the Cocos2d-x engine's Java library (org.cocos2dx.lib), which is not in this
 * repository. Only the members the project calls; there is no GL thread, so runOnGLThread runs
 * the task on the main thread.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.content.res.AssetManager;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.util.LinkedHashSet;
import java.util.Set;

public class Cocos2dxHelper {

    private static Activity sActivity = null;
    private static String sPackageName;
    private static AssetManager sAssetManager;
    private static final Set<PreferenceManager.OnActivityResultListener> sOnActivityResultListeners =
            new LinkedHashSet<PreferenceManager.OnActivityResultListener>();

    public interface Cocos2dxHelperListener {
        void showDialog(String title, String message);
    }

    public static void init(final Activity activity) {
        sActivity = activity;
        sPackageName = activity.getApplicationInfo().packageName;
        sAssetManager = activity.getAssets();
    }

    public static Activity getActivity() {
        return sActivity;
    }

    public static AssetManager getAssetManager() {
        return sAssetManager;
    }

    public static String getCocos2dxPackageName() {
        return sPackageName;
    }

    public static void addOnActivityResultListener(PreferenceManager.OnActivityResultListener listener) {
        sOnActivityResultListeners.add(listener);
    }

    public static Set<PreferenceManager.OnActivityResultListener> getOnActivityResultListeners() {
        return sOnActivityResultListeners;
    }

    public static void runOnGLThread(final Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
