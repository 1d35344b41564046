package wake;

import android.content.Context;

import channel.Call;
import channel.CallChannel;

import jarvis.reminder.bridge.WakeBridge;

import reply.Reply;

/** The handler of jarvis.reminder/wake: each call goes to WakeBridge with the app's context. */
public final class WakeCallHandler implements CallChannel.Handler {
    public final Context context;

    public WakeCallHandler(Context context) {
        this.context = context;
    }

    @Override
    public void onMethodCall(Call call, Reply result) {
        WakeBridge.handleMethodCall(context, call, result);
    }
}
