/*
 * Hands the alarm's text to TtsManager.speak and ends the asynchronous broadcast from the onDone
 * callback.
 */
package com.jarvisreminder.jarvis_reminder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import jarvis.reminder.bridge.TtsManager;

import kotlin.Unit;

/** The alarm set by scheduleSpeak: speaks its text, keeping the broadcast alive until the speech is done. */
public class JarvisSpeakReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String text = intent.getStringExtra("text");
        if (text == null) text = "";
        // goAsync lets the broadcast outlive onReceive; the pending result is finished only when
        // TtsManager runs this onDone.
        PendingResult pending = goAsync();
        TtsManager.speak(context, text, false, () -> {
            pending.finish();
            return Unit.INSTANCE;
        });
    }
}
