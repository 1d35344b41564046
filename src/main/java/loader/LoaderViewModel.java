package loader;

import androidx.lifecycle.r0_2;

import b4.f_2;

import com.google.android.gms.internal.auth.s_2;

import n.k_2;

import s1.d_2;

public class LoaderViewModel extends r0_2 {
    public static final f_2 pool = new f_2(16);
    public final k_2 loaders = new k_2();
    public boolean cleared = false;

    @Override
    public final void b() {
        k_2 loaders = this.loaders;
        // The count is read once. Each LoaderInfo is torn down and unregistered from its listener.
        int count = loaders.j;
        for (int i = 0; i < count; i++) {
            LoaderInfo loaderInfo = (LoaderInfo) loaders.i[i];
            d_2 listener = loaderInfo.listener;
            listener.a();
            listener.c = true;
            s_2 loaderResult = loaderInfo.loaderResult;
            if (loaderResult != null) {
                loaderInfo.g(loaderResult);
            }
            // A missing or different registration returns early. The slot-clearing loop below is
            // then skipped and j keeps its count.
            LoaderInfo registered = listener.a;
            if (registered != null) {
                if (registered != loaderInfo) {
                    com.sun.jna.a_2.b("Attempting to unregister the wrong listener");
                    return;
                }
                listener.a = null;
                if (loaderResult != null) {
                    boolean delivered = loaderResult.i;
                }
                listener.d = true;
                listener.b = false;
                listener.c = false;
                listener.e = false;
            } else {
                com.sun.jna.a_2.h("No listener register");
                return;
            }
        }
        // Nulls every used slot before resetting j to 0, so the removed entries are not kept
        // reachable.
        int size = loaders.j;
        Object[] values = loaders.i;
        for (int index = 0; index < size; index++) {
            values[index] = null;
        }
        loaders.j = 0;
    }
}
