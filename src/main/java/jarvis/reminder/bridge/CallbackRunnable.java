package jarvis.reminder.bridge;

import j1.PendingResult;
import io.flutter.plugin.common.MethodChannel.Result;

/** Entrega un resultado booleano al destino indicado según el modo. */
public final class CallbackRunnable implements Runnable {
    public final int mode;
    public final Object target;
    public final boolean value;

    public CallbackRunnable(Object target, boolean value, int mode) {
        this.mode = mode;
        this.target = target;
        this.value = value;
    }

    @Override public void run() {
        // Modes 0 and 1 both reply to a Result. Any other mode expects a PendingResult,
        // and a target of the wrong type throws ClassCastException.
        switch (mode) {
            case 0: {
                ((Result) this.target).success(this.value);
                break;
            }
            case 1: {
                ((Result) this.target).success(this.value);
                break;
            }
            default: {
                PendingResult.finish((PendingResult) this.target, this.value);
            }
        }

    }
}
