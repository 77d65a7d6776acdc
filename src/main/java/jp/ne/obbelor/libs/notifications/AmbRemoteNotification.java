/*
 * Forwards the Firebase instance ID token to native code, both when Firebase reports a refresh and
 * when registerPushId is called on demand; a null token, which occurs before registration has
 * completed, is never forwarded.
 */
package jp.ne.obbelor.libs.notifications;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class AmbRemoteNotification extends FirebaseInstanceIdService {

    @Override
    public void onTokenRefresh() {
        final String token = FirebaseInstanceId.getInstance().getToken();
        if (token != null) {
            onRegistrationNative(token);
        }
    }

    public static void registerPushId() {

        try {
            String token = FirebaseInstanceId.getInstance().getToken();
            if (token != null) {
                onRegistrationNative(token);
            }
        } catch (Exception e) {
            // Any failure while reading the token is only printed and swallowed, so the caller
            // never sees an exception.
            e.printStackTrace();
        }

    }

    private static native void onRegistrationNative(final String token);
}
