/*
 * Stand-in for Firebase's instance id (com.google.firebase.iid), a push service that is not
 * rebuilt. This install has no token until its registration is done; then getToken() gives it.
 */
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {

    private static final FirebaseInstanceId sInstance = new FirebaseInstanceId();

    private String mToken;

    public static FirebaseInstanceId getInstance() {
        return sInstance;
    }

    /** Null until register() has been done. */
    public String getToken() {
        // Unlike Firebase, getToken() starts no registration.
        return mToken;
    }

    /** The registration with the push service: gives this install a new token. */
    public String register() {
        mToken = UUID.randomUUID().toString();
        return mToken;
    }
}
