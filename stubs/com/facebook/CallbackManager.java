package com.facebook;

import android.content.Intent;

/** Plain stand-in of the Facebook SDK's CallbackManager: no Facebook activity ever returns a result here. */
public interface CallbackManager {

    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new CallbackManager() {
                @Override
                public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                    // Unlike the SDK, never reports a result as handled.
                    return false;
                }
            };
        }
    }
}
