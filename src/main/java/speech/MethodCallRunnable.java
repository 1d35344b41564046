/*
 * Calls a TtsPlugin's onMethodCall with a captured call and result, so the call can run later or
 * on another thread. Both branches of the switch make the same call, so the kind value does not
 * change what runs.
 */
package speech;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel.Result;


public final class MethodCallRunnable implements Runnable {
    public final int kind;
    public final TtsPlugin owner;
    public final MethodCall call;
    public final Result result;

    public MethodCallRunnable(TtsPlugin owner, MethodCall call, Result result, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.call = call;
        this.result = result;
    }

    @Override
    public final void run() {
        switch(this.kind) {
            case 0:
                this.owner.onMethodCall(this.call, this.result);
                break;
            default:
                this.owner.onMethodCall(this.call, this.result);
        }

    }
}
