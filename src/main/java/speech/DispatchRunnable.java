/*
 * Runs one of three deferred actions picked by kind, and each branch reads context, key and value
 * as different types. Kind 0 forwards key and value as a method call over the plugin's Flutter
 * channel, with no reply handler. Kind 1 sends a map with "type" set to key and "text" set to
 * value to an event sink. Any other kind loads a model named by key and posts the outcome back
 * through the main handler.
 */
package speech;

import android.content.Context;

import jarvis.reminder.bridge.CallbackRunnable;
import jarvis.reminder.bridge.VoskManager;
import jarvis.reminder.bridge.WakeBridge;

import io.flutter.plugin.common.EventChannel.EventSink;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.Result;

import kotlin.Pair;
import kotlin.collections.MapsKt;

public final class DispatchRunnable implements Runnable {
    public final int kind;
    public final Object context;
    public final String key;
    public final Object value;

    public DispatchRunnable(int kind, Object context, Object value, String key) {
        this.kind = kind;
        this.context = context;
        this.key = key;
        this.value = value;
    }

    @Override
    public final void run() {
        switch(this.kind) {
            case 0:
                TtsPlugin plugin = (TtsPlugin) this.context;
                MethodChannel dispatch = plugin.channel;
                // With no channel the call is dropped without any notice.
                if(dispatch != null) {
                    dispatch.invokeMethod(this.key, this.value, null);
                }
                break;
            case 1:
                EventSink sink = (EventSink) this.context;
                Pair[] pairs = new Pair[2];
                String text = (String) this.value;

                try {
                    pairs[0] = new Pair("type", this.key);
                    pairs[1] = new Pair("text", text);
                    sink.success(MapsKt.mapOf(pairs));
                } catch (Exception ignored) {}
                break;
            default:
                Context appContext = (Context) this.context;
                Result result = (Result) this.value;
                // The load runs on whatever thread runs this runnable. Only the reply, with its
                // boolean outcome, is posted to the main handler.
                boolean ok = VoskManager.loadModel(appContext, this.key);
                WakeBridge.mainHandler.post(new CallbackRunnable(result, ok, 1));
        }

    }

    }
