package loader;

import androidx.lifecycle.a0_2;
import androidx.lifecycle.b0_2;
import androidx.lifecycle.s_2;

import s1.d_2;

/**
 * Wraps one d_2 listener and registers itself in the listener's field a when built. A listener can
 * carry only one LoaderInfo; a second construction ends in an exception.
 */
public final class LoaderInfo extends a0_2 {
    public final d_2 listener;
    public s_2 lifecycleOwner;
    public com.google.android.gms.internal.auth.s_2 loaderResult;

    public LoaderInfo(d_2 listener) {
        this.listener = listener;
        if (listener.a != null) {
            com.sun.jna.a_2.h("There is already a listener registered");
            throw null;
        } else {
            listener.a = this;
        }
    }

    @Override
    public final void e() {
        d_2 listener = this.listener;
        listener.b = true;
        listener.d = false;
        listener.c = false;
        // Permits on i are drained before c() runs, so c() never sees permits left over from an
        // earlier run.
        listener.i.drainPermits();
        listener.c();
    }

    @Override
    public final void f() {
        this.listener.b = false;
    }

    @Override
    public final void g(b0_2 observer) {
        super.g(observer);
        // Forgets the owner and result, so reattach() does nothing until both are set again.
        this.lifecycleOwner = null;
        this.loaderResult = null;
    }

    /**
     * Removes and re-adds the saved result observer under the saved owner. Skipped if either is
     * null.
     */
    public final void reattach() {
        s_2 lifecycleOwner = this.lifecycleOwner;
        com.google.android.gms.internal.auth.s_2 loaderResult = this.loaderResult;
        if (lifecycleOwner != null && loaderResult != null) {
            super.g(loaderResult);
            this.d(lifecycleOwner, loaderResult);
        }
    }

    @Override
    public final String toString() {
        // Example: "LoaderInfo{1a2b3c #0 : Foo{4d5e}}". The second hash is taken from the
        // listener's class, not the listener.
        StringBuilder builder = new StringBuilder(64);
        builder.append("LoaderInfo{");
        builder.append(Integer.toHexString(System.identityHashCode(this)));
        builder.append(" #0 : ");
        Class<?> listenerClass = this.listener.getClass();
        builder.append(listenerClass.getSimpleName());
        builder.append("{");
        builder.append(Integer.toHexString(System.identityHashCode(listenerClass)));
        builder.append("}}");
        return builder.toString();
    }
}
