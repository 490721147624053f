/*
 * Runs before each test's application state is built and clears LocalBroadcastManager's singleton.
 * That way every test starts with a broadcast manager that holds no receivers.
 */
package com.mivorio.dev452380.app450189;

import android.support.v4.content.LocalBroadcastManager;
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;
import org.robolectric.util.ReflectionHelpers;

/**
 * Each test is a new process of the app. Robolectric resets the framework's statics but not the
 * support library's: without this, the broadcast manager of an earlier test keeps its screens'
 * and services' receivers, and they answer this test's broadcasts.
 */
public final class FreshProcess implements TestEnvironmentLifecyclePlugin {

    @Override
    public void onSetupApplicationState() {
        // With the static instance null, the next getInstance call builds a new manager.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }
}
