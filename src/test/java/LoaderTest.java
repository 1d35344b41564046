/*
 * Robolectric tests that pin down how a LoaderInfo drives its SignInLoader. Constructing a
 * LoaderInfo claims the loader. Observers start and stop the loader. reattach observes again only
 * with both an owner and a result. toString has a fixed format. LoaderViewModel.onCleared tears
 * every loader down. Each test gets a fresh loader and a lifecycle already RESUMED, so observers
 * become active as soon as they are added.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.Observer;

import loader.LoaderInfo;
import loader.LoaderViewModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import signin.LoaderObserver;
import signin.SignInLoader;

@RunWith(RobolectricTestRunner.class)
public class LoaderTest {
    private final SignInLoader loader = new SignInLoader();
    private final LoaderInfo info = new LoaderInfo(loader);
    private LifecycleRegistry lifecycle;
    /**
     * The lambda reads the field when called, so the owner can exist before the registry that is
     * built from it.
     */
    private final LifecycleOwner owner = () -> lifecycle;

    @Before
    public void resumeTheOwner() {
        lifecycle = new LifecycleRegistry(owner);
        lifecycle.setCurrentState(Lifecycle.State.RESUMED);
    }

    @Test
    public void aLoaderTakesOneLoaderInfoOnly() {
        // The field initializer already registered info as the loader's listener, so a second
        // LoaderInfo for the same loader must throw.
        assertSame(info, loader.listener);
        assertThrows(IllegalStateException.class, () -> new LoaderInfo(loader));
    }

    @Test
    public void theFirstObserverStartsTheLoaderAndTheLastStopsIt() {
        // The loader starts out reset and abandoned with three free permits, so the test can see
        // the first observer clear both flags and drain every permit.
        loader.reset = true;
        loader.abandoned = true;
        loader.semaphore.release(3);
        Observer<Object> first = data -> { };
        Observer<Object> second = data -> { };
        info.observe(owner, first);
        info.observe(owner, second);
        assertTrue(loader.started);
        assertFalse(loader.reset || loader.abandoned);
        assertEquals(0, loader.semaphore.availablePermits());
        // The second observer does not load again, so loads stays at 1.
        assertEquals(1, loader.loads);

        info.removeObserver(first);
        assertTrue(loader.started);
        info.removeObserver(second);
        // Only removing the last observer stops the loader.
        assertFalse(loader.started);
    }

    @Test
    public void reattachObservesAgainOnlyWithOwnerAndResult() {
        LoaderObserver result = new LoaderObserver();
        // Both fields are set and then expected to be nulled by removeObserver, so the first
        // reattach has nothing to observe with.
        info.lifecycleOwner = owner;
        info.loaderResult = result;
        info.observe(owner, result);
        info.removeObserver(result);
        assertNull(info.lifecycleOwner);
        assertNull(info.loaderResult);
        info.reattach();
        assertFalse(info.hasObservers());

        // With owner and result set again, reattach adds an active observer and the loader loads a
        // second time.
        info.lifecycleOwner = owner;
        info.loaderResult = result;
        info.reattach();
        assertTrue(info.hasActiveObservers());
        assertEquals(2, loader.loads);
    }

    @Test
    public void toStringNamesTheLoaderClass() {
        // The expected string is built from identity hashes: the LoaderInfo's own, and for the
        // loader part the hash of the SignInLoader class object, with #0 between them.
        String hash = Integer.toHexString(System.identityHashCode(info));
        String classHash = Integer.toHexString(System.identityHashCode(SignInLoader.class));
        assertEquals("LoaderInfo{" + hash + " #0 : SignInLoader{" + classHash + "}}", info.toString());
    }

    @Test
    public void clearingTheViewModelTearsEveryLoaderDown() {
        LoaderViewModel model = new LoaderViewModel();
        LoaderObserver result = new LoaderObserver();
        info.loaderResult = result;
        info.observe(owner, result);
        // info is placed straight into the view model's collection by writing its backing array
        // and size.
        model.loaders.values[0] = info;
        model.loaders.size = 1;
        model.onCleared();
        // onCleared must leave the loader cancelled and reset, not started, abandoned or
        // content-changed, with its listener gone, and must empty the collection.
        assertTrue(loader.cancelled && loader.reset);
        assertFalse(loader.started || loader.abandoned || loader.contentChanged);
        assertNull(loader.listener);
        assertFalse(info.hasObservers());
        assertEquals(0, model.loaders.size);
        assertNull(model.loaders.values[0]);

        SignInLoader other = new SignInLoader();
        model.loaders.values[0] = new LoaderInfo(other);
        model.loaders.size = 1;
        // A loader whose listener is a different LoaderInfo makes onCleared throw
        // IllegalArgumentException.
        other.listener = info;
        assertThrows(IllegalArgumentException.class, model::onCleared);
    }
}
