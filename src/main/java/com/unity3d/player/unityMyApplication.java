/*
 * Application subclass that adds nothing to the default startup.
 */
package com.unity3d.player;

import android.app.Application;

public class unityMyApplication extends Application {
    public unityMyApplication() {

    }

    @Override
    public void onCreate() {
        super.onCreate();

    }
}
