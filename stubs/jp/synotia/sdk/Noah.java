/*
 * Stand-in for the Noah ad SDK (jp.synotia.sdk.Noah), which is not served; the ad service is not
 * rebuilt. It connects when the device is online, answers its listeners on the main thread with
 * 900 (success) or 901 (failure), and gives plain coloured placeholder views for its ads.
 */
package jp.synotia.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public final class Noah {

    public interface OnConnectedListener {
        void onConnect(int statusCode);
    }

    public interface OnCommittedListener {
        void onCommit(int statusCode, String actionId);
    }

    public interface OnGUIDListener {
        void onGUID(int statusCode);
    }

    public interface OnRewardViewListener {
        void onRewardView(int statusCode, View view);
    }

    public interface OnBannerViewListener {
        void onBannerView(int statusCode, View view);
    }

    private static final int SUCCESS = 900;
    private static final int FAILURE = 901;
    private static final String START_ACTION_ID = "start";

    private static final Handler sHandler = new Handler(Looper.getMainLooper());

    private static OnConnectedListener sOnConnectedListener;
    private static OnCommittedListener sOnCommittedListener;
    private static OnGUIDListener sOnGUIDListener;
    private static OnRewardViewListener sOnRewardViewListener;
    private static OnBannerViewListener sOnBannerViewListener;

    private static Activity sActivity;
    private static boolean sConnected;
    /** The calls this SDK received, as "name:argument", for a test to read. */
    private static final List<String> sCalls = new ArrayList<String>();
    private static String sOfferId;
    private static String sLastErrorMessage;
    private static View sBannerView;

    private Noah() {
    }

    /** The stand-in writes no debug output. */
    public static void setDebugMode(boolean debugMode) {
    }

    public static void setOnConnectedListener(OnConnectedListener listener) {
        sOnConnectedListener = listener;
    }

    public static void setOnCommittedListener(OnCommittedListener listener) {
        sOnCommittedListener = listener;
    }

    public static void setOnGUIDListener(OnGUIDListener listener) {
        sOnGUIDListener = listener;
    }

    public static void setOnRewardViewListener(OnRewardViewListener listener) {
        sOnRewardViewListener = listener;
    }

    public static void setOnBannerViewListener(OnBannerViewListener listener) {
        sOnBannerViewListener = listener;
    }

    /** Connects when the device is online and then commits the start action. */
    public static void connect(Activity activity, String appId, String secretKey, int mode, String offerId) {
        sActivity = activity;
        sOfferId = offerId;
        sCalls.add("connect:" + offerId);
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        sConnected = info != null && info.isConnected();
        if (!sConnected) {
            sLastErrorMessage = "No network connection.";
        }
        final int status = sConnected ? SUCCESS : FAILURE;
        sHandler.post(new Runnable() {
            @Override
            public void run() {
                sOnConnectedListener.onConnect(status);
            }
        });
        if (sConnected) {
            commit(START_ACTION_ID);
        }
    }

    public static boolean isConnect() {
        return sConnected;
    }

    public static void onPause() {
        sConnected = false;
    }

    public static void commit(final String actionId) {
        sCalls.add("commit:" + actionId);
        final int status = status("commit");
        sHandler.post(new Runnable() {
            @Override
            public void run() {
                sOnCommittedListener.onCommit(status, actionId);
            }
        });
    }

    public static void setGUID(String guid) {
        sCalls.add("setGUID:" + guid);
        final int status = status("setGUID");
        sHandler.post(new Runnable() {
            @Override
            public void run() {
                sOnGUIDListener.onGUID(status);
            }
        });
    }

    public static int getRewardNum() {
        return sConnected ? 1 : 0;
    }

    /** Placeholder ads have no effects. */
    public static void setRewardEffect(int effectType) {
    }

    public static void getRewardView() {
        final int status = status("getRewardView");
        final View view = status == SUCCESS ? placeholder(96, 96, Color.rgb(255, 152, 0)) : null;
        sHandler.post(new Runnable() {
            @Override
            public void run() {
                sOnRewardViewListener.onRewardView(status, view);
            }
        });
    }

    /** 301 is a phone banner (320x50 dp), 303 a wider one (728x90 dp). */
    public static void getBannerView(int kind) {
        sCalls.add("getBannerView:" + kind);
        final int status = status("getBannerView");
        if (status == SUCCESS) {
            sBannerView = kind == 303
                    ? placeholder(728, 90, Color.rgb(25, 118, 210))
                    : placeholder(320, 50, Color.rgb(3, 169, 244));
        }
        final View view = status == SUCCESS ? sBannerView : null;
        sHandler.post(new Runnable() {
            @Override
            public void run() {
                sOnBannerViewListener.onBannerView(status, view);
            }
        });
    }

    public static void closeBanner() {
        if (sBannerView != null && sBannerView.getParent() instanceof ViewGroup) {
            ((ViewGroup) sBannerView.getParent()).removeView(sBannerView);
        }
        sBannerView = null;
    }

    /** Placeholder ads have no effects. */
    public static void setBannerEffect(int effectType) {
    }

    /** The offer wall's orientation is the one getOfferIntent is given. */
    public static void setOfferWebViewOrientation(int orientation) {
    }

    public static boolean getOfferFlag() {
        return sConnected && sOfferId != null && !sOfferId.isEmpty();
    }

    /** The offer wall for this user, or null with a reason for getLastErrorMessage(). */
    public static Intent getOfferIntent(String gameUserId, int orientation) {
        if (status("getOfferIntent") != SUCCESS) {
            return null;
        }
        Uri uri = Uri.parse(BuildConfig.SSL_HOST).buildUpon()
                .appendQueryParameter("offer", sOfferId)
                .appendQueryParameter("guid", gameUserId)
                .appendQueryParameter("orientation", Integer.toString(orientation))
                .build();
        return new Intent(Intent.ACTION_VIEW, uri);
    }

    public static String getLastErrorMessage() {
        return sLastErrorMessage;
    }

    private static int status(String call) {
        if (sConnected) {
            return SUCCESS;
        }
        sLastErrorMessage = call + ": not connected.";
        return FAILURE;
    }

    private static View placeholder(int widthDp, int heightDp, int color) {
        float density = sActivity.getResources().getDisplayMetrics().density;
        View view = new View(sActivity);
        view.setBackgroundColor(color);
        view.setLayoutParams(new ViewGroup.LayoutParams((int) (widthDp * density), (int) (heightDp * density)));
        return view;
    }
}
