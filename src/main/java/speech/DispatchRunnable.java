package speech;

import android.content.Context;
import android.os.Handler;

import java.io.Serializable;

import jarvis.reminder.bridge.CallbackRunnable;
import jarvis.reminder.bridge.VoskManager;
import jarvis.reminder.bridge.WakeBridge;

import j1.b_2;

import v3.p_2;

/**
 * The meaning of key depends on kind: the event name for 0, the "type" field for 1, and the
 * argument to loadModel otherwise.
 */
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
                Serializable arguments = (Serializable) this.value;
                p_2 dispatch = plugin.channel;
                // With no channel the event is dropped.
                if(dispatch != null) {
                    dispatch.a(this.key, arguments, null);
                }
                break;
            case 1:
                v3.g_2 sink = (v3.g_2) this.context;
                h4.b_2[] pairs = new h4.b_2[2];
                String text = (String) this.value;

                // Any exception from building the map or from the sink is swallowed, so the event
                // is lost silently.
                try {
                    pairs[0] = new h4.b_2("type", this.key);
                    pairs[1] = new h4.b_2("text", text);
                    sink.b(i4.p_2.e0(pairs));
                } catch (Exception ignored) {}
                break;
            default:
                Context appContext = (Context) this.context;
                b_2 result = (b_2) this.value;
                Handler mainHandler = VoskManager.mainHandler;
                // loadModel runs on whichever thread runs this runnable. The outcome is always
                // posted back through WakeBridge.mainHandler.
                boolean ok = VoskManager.loadModel(appContext, this.key);
                WakeBridge.mainHandler.post(new CallbackRunnable(result, ok, 1));
        }

    }

    }
