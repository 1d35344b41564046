/*
 * Answers a TtsPlugin's stored Flutter result with the value 1 and then drops the reference. The
 * runnable itself answers a result at most once, because the field is nulled after the reply.
 */
package speech;

import io.flutter.plugin.common.MethodChannel.Result;

public final class ClearRunnable implements Runnable {
    public final int kind;

    public final TtsPlugin owner;

    public ClearRunnable(TtsPlugin owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void run() {
        // Kind 0 works on the speak result; every other kind works on the synthesis result.
        switch(this.kind) {
            case 0:
                Result result = this.owner.speakResult;
                if(result != null) {
                    result.success(1);
                }

                // Nulled even when it was already null, so a second run of this kind sends
                // nothing.
                this.owner.speakResult = null;
                break;
            default:
                result = this.owner.synthResult;
                if(result != null) {
                    result.success(1);
                }

                this.owner.synthResult = null;
        }

    }

}
