import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import androidx.lifecycle.b0_2;
import androidx.lifecycle.s_2;

import loader.LoaderInfo;
import loader.LoaderViewModel;

import org.junit.Test;

import s1.d_2;

public class LoaderTest {
    private final d_2 loader = new d_2();
    private final LoaderInfo info = new LoaderInfo(loader);
    private final s_2 owner = new s_2() { };

    @Test
    public void aLoaderTakesOneLoaderInfoOnly() {
        assertSame(info, loader.a);
        assertThrows(IllegalStateException.class, () -> new LoaderInfo(loader));
    }

    @Test
    public void theFirstObserverStartsTheLoaderAndTheLastStopsIt() {
        loader.d = true;
        loader.c = true;
        loader.i.release(3);
        b0_2 first = new b0_2() { };
        b0_2 second = new b0_2() { };
        info.d(owner, first);
        info.d(owner, second);
        assertTrue(loader.b);
        assertFalse(loader.d || loader.c);
        assertEquals(0, loader.i.availablePermits());
        assertEquals(1, loader.loads);

        info.g(first);
        assertTrue(loader.b);
        info.g(second);
        assertFalse(loader.b);
    }

    @Test
    public void reattachObservesAgainOnlyWithOwnerAndResult() {
        com.google.android.gms.internal.auth.s_2 result = new com.google.android.gms.internal.auth.s_2();
        info.lifecycleOwner = owner;
        info.loaderResult = result;
        info.d(owner, result);
        info.g(result);
        assertNull(info.lifecycleOwner);
        assertNull(info.loaderResult);
        info.reattach();
        assertTrue(info.observers.isEmpty());

        info.lifecycleOwner = owner;
        info.loaderResult = result;
        info.reattach();
        assertSame(owner, info.observers.get(result));
        assertEquals(2, loader.loads);
    }

    @Test
    public void toStringNamesTheListenerClass() {
        String hash = Integer.toHexString(System.identityHashCode(info));
        String classHash = Integer.toHexString(System.identityHashCode(d_2.class));
        assertEquals("LoaderInfo{" + hash + " #0 : d_2{" + classHash + "}}", info.toString());
    }

    @Test
    public void clearingTheViewModelTearsEveryLoaderDown() {
        LoaderViewModel model = new LoaderViewModel();
        com.google.android.gms.internal.auth.s_2 result = new com.google.android.gms.internal.auth.s_2();
        info.loaderResult = result;
        info.d(owner, result);
        model.loaders.i[0] = info;
        model.loaders.j = 1;
        model.b();
        assertTrue(loader.cancelled && loader.d);
        assertFalse(loader.b || loader.c || loader.e);
        assertNull(loader.a);
        assertTrue(info.observers.isEmpty());
        assertEquals(0, model.loaders.j);
        assertNull(model.loaders.i[0]);

        d_2 other = new d_2();
        model.loaders.i[0] = new LoaderInfo(other);
        model.loaders.j = 1;
        other.a = info;
        assertThrows(IllegalArgumentException.class, model::b);
    }
}
