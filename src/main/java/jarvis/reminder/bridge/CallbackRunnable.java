package jarvis.reminder.bridge;

import j1.PendingResult;
import reply.Reply;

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
        // Modes 0 and 1 both reply to a Reply. Any other mode expects a PendingResult,
        // and a target of the wrong type throws ClassCastException.
        switch (mode) {
            case 0: {
                ((Reply) this.target).success(this.value);
                break;
            }
            case 1: {
                ((Reply) this.target).success(this.value);
                break;
            }
            default: {
                PendingResult.finish((PendingResult) this.target, this.value);
            }
        }

    }
}
