/*
 * Registers itself in WakeBridge and makes sure the cached engine exists on create. It turns on
 * lock-screen display only for intents carrying jarvis_wake, and turns it off again in onStop.
 */
package com.jarvisreminder.jarvis_reminder;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import jarvis.reminder.bridge.WakeBridge;

import java.lang.ref.WeakReference;

/** What Android launches: builds (or reuses) the cached engine and shows over the lock screen when woken. */
public class MainActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A weak reference, so the static bridge does not keep a destroyed activity alive.
        WakeBridge.activityRef = new WeakReference<>(this);
        WakeBridge.getOrCreateEngine(this);
        showIfWoken(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this wake intent instead of the one that
        // created the activity.
        setIntent(intent);
        showIfWoken(intent);
    }

    @Override
    protected void onStop() {
        super.onStop();
        WakeBridge.disableShowOverLockscreen(this);
    }

    private void showIfWoken(Intent intent) {
        if (intent != null && intent.getBooleanExtra("jarvis_wake", false)) {
            WakeBridge.enableShowOverLockscreen(this);
        }
    }
}
