/*
 * Immutable pair of uid and token; after login the tests report the uid to the game.
 */
package com.lorvetor.sdk.bridge;

/** The user that the backend verified. */
public class UserInfo {
    private final String mUid;
    private final String mToken;

    public UserInfo(String uid, String token) {
        mUid = uid;
        mToken = token;
    }

    public String getUid() { return mUid; }
    public String getToken() { return mToken; }
}
