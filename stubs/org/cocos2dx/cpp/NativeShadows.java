/*
 * Stand-in for the game's C++ side, which is not in this repository: Robolectric shadows (listed
 * in robolectric.properties) that answer each `native` method of the Java side. isActive is true,
 * getDebugFlag 0, and each callback keeps what it received so that a test can read it.
 */
package org.cocos2dx.cpp;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import jp.ne.obbelor.akki.NoahPass;
import jp.ne.obbelor.libs.AmbDevice;
import jp.ne.obbelor.libs.AmbDownloader;
import jp.ne.obbelor.libs.AmbHelper;
import jp.ne.obbelor.libs.iab.AmbIABService;
import jp.ne.obbelor.libs.notifications.AmbRemoteNotification;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

public final class NativeShadows {

    private NativeShadows() {
    }

    @Implements(NoahPass.class)
    public static class NoahPassNative {
        @Implementation
        protected static boolean isActive() {
            return true;
        }
    }

    @Implements(AmbHelper.class)
    public static class AmbHelperNative {
        @Implementation
        protected static int getDebugFlag() {
            return 0;
        }
    }

    @Implements(AmbDevice.class)
    public static class AmbDeviceNative {
        public static final List<Float> batteryLevels = new CopyOnWriteArrayList<Float>();
        public static final List<Integer> batteryStatuses = new CopyOnWriteArrayList<Integer>();

        @Implementation
        protected static void onBatteryChangedNative(float level) {
            batteryLevels.add(level);
        }

        @Implementation
        protected static void onChangedBatteryStatusNative(int status) {
            batteryStatuses.add(status);
        }
    }

    /** Each call is kept as {taskId, ...arguments}; receiveData keeps the bytes received. */
    @Implements(AmbDownloader.Task.class)
    public static class TaskNative {
        public static final List<Object[]> responses = new CopyOnWriteArrayList<Object[]>();
        public static final List<Object[]> received = new CopyOnWriteArrayList<Object[]>();
        public static final List<Object[]> completions = new CopyOnWriteArrayList<Object[]>();
        /** What nativeOnTaskReceiveResponse answers: false asks the task to stop. */
        public static volatile boolean keepReceiving = true;

        @Implementation
        protected boolean nativeOnTaskReceiveResponse(long pNative, int taskId, int statusCode, long contentLength) {
            responses.add(new Object[] {taskId, statusCode, contentLength});
            return keepReceiving;
        }

        @Implementation
        protected void nativeOnTaskReceiveData(long pNative, int taskId, byte[] receiveData, int rsize) {
            byte[] copy = new byte[rsize];
            System.arraycopy(receiveData, 0, copy, 0, rsize);
            received.add(new Object[] {taskId, copy});
        }

        @Implementation
        protected void nativeOnTaskComplete(long pNative, int taskId, String error) {
            completions.add(new Object[] {taskId, error});
        }
    }

    @Implements(AmbIABService.class)
    public static class AmbIABServiceNative {
        public static final List<String> purchaseResults = new CopyOnWriteArrayList<String>();
        public static final List<String> skuDetails = new CopyOnWriteArrayList<String>();

        @Implementation
        protected void onPurchaseFlowFinishNative(String jsonString) {
            purchaseResults.add(jsonString);
        }

        @Implementation
        protected void onFetchedSkuDetails(String jsonObjectString) {
            skuDetails.add(jsonObjectString);
        }
    }

    @Implements(AmbRemoteNotification.class)
    public static class AmbRemoteNotificationNative {
        public static final List<String> tokens = new CopyOnWriteArrayList<String>();

        @Implementation
        protected static void onRegistrationNative(String token) {
            tokens.add(token);
        }
    }
}
