package speech;

import j1.b_2;

import v3.m_2;

public final class MethodCallRunnable implements Runnable {
    public final int kind;
    public final TtsPlugin owner;
    public final m_2 call;
    public final b_2 result;

    public MethodCallRunnable(TtsPlugin owner, m_2 call, b_2 result, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.call = call;
        this.result = result;
    }

    @Override
    public final void run() {
        // Both kinds forward the stored call and result to onMethodCall. The kind value does not
        // change behaviour.
        switch(this.kind) {
            case 0:
                this.owner.onMethodCall(this.call, this.result);
                break;
            default:
                this.owner.onMethodCall(this.call, this.result);
        }

    }
}
