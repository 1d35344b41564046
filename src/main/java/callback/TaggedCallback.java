/*
 * A Kotlin no-argument callback that only stores an integer tag; invoking it does nothing and
 * returns Unit.
 */
package callback;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/** A callback with nothing left to do: tag 5 ends "speak", which has answered already. */
public final class TaggedCallback implements Function0<Unit> {
    public final int tag;

    public TaggedCallback(int tag) {
        this.tag = tag;
    }

    @Override
    public Unit invoke() {
        return Unit.INSTANCE;
    }
}
