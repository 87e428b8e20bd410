/*
 * Stand-in for SDL's Java activity (org.libsdl.app.SDLActivity), which no registry serves: just the
 * members that javaGame uses. It runs no native game; the real one creates SDL's surface and
 * threads.
 */
package org.libsdl.app;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

public class SDLActivity extends Activity {

    protected static SDLActivity mSingleton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSingleton = this;
    }

    public static Context getContext() {
        return mSingleton;
    }
}
