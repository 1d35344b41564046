/*
 * Adapts a Kotlin Function0 to Runnable so it can be posted to a Handler; run ignores kind and
 * discards the action's return value.
 */
package jarvis.reminder.bridge;

import kotlin.jvm.functions.Function0;

/** Runs a queued TTS action; kind 2 is the only kind used. */
public final class ActionRunnable implements Runnable {
    public final Function0 action;
    public final int kind;

    public ActionRunnable(Function0 action, int kind) {
        this.action = action;
        this.kind = kind;
    }

    @Override
    public void run() {
        this.action.invoke();
    }
}
