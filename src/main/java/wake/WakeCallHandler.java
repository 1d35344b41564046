/*
 * A thin adapter from the channel to the static WakeBridge.handleMethodCall; it hands the context
 * given at construction along with every call and keeps no other state.
 */
package wake;

import android.content.Context;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.Result;

import jarvis.reminder.bridge.WakeBridge;

/** The handler of jarvis.reminder/wake: each call goes to WakeBridge with the app's context. */
public final class WakeCallHandler implements MethodChannel.MethodCallHandler {
    public final Context context;

    public WakeCallHandler(Context context) {
        this.context = context;
    }

    @Override
    public void onMethodCall(MethodCall call, Result result) {
        WakeBridge.handleMethodCall(context, call, result);
    }
}
