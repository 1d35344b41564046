package loader;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

import signin.LoaderObserver;
import signin.SignInLoader;

/**
 * Wraps one SignInLoader and registers itself as the loader's listener when built. A loader can
 * carry only one LoaderInfo; a second construction ends in an exception.
 */
public final class LoaderInfo extends LiveData {
    public final SignInLoader loader;
    public LifecycleOwner lifecycleOwner;
    public LoaderObserver loaderResult;

    public LoaderInfo(SignInLoader loader) {
        this.loader = loader;
        if (loader.listener != null) {
            throw new IllegalStateException("There is already a listener registered");
        } else {
            loader.listener = this;
        }
    }

    @Override
    public final void onActive() {
        loader.started = true;
        loader.reset = false;
        loader.abandoned = false;
        // Permits on the semaphore are drained before onStartLoading() runs, so it never sees
        // permits left over from an earlier run.
        loader.semaphore.drainPermits();
        loader.onStartLoading();
    }

    @Override
    public final void onInactive() {
        this.loader.started = false;
    }

    @Override
    public final void removeObserver(Observer observer) {
        super.removeObserver(observer);
        // Forgets the owner and result, so reattach() does nothing until both are set again.
        this.lifecycleOwner = null;
        this.loaderResult = null;
    }

    /**
     * Removes and re-adds the saved result observer under the saved owner. Skipped if either is
     * null.
     */
    public final void reattach() {
        LifecycleOwner lifecycleOwner = this.lifecycleOwner;
        LoaderObserver loaderResult = this.loaderResult;
        if (lifecycleOwner != null && loaderResult != null) {
            super.removeObserver(loaderResult);
            this.observe(lifecycleOwner, loaderResult);
        }
    }

    @Override
    public final String toString() {
        // Example: "LoaderInfo{1a2b3c #0 : Foo{4d5e}}". The second hash is taken from the
        // loader's class, not the loader.
        StringBuilder builder = new StringBuilder(64);
        builder.append("LoaderInfo{");
        builder.append(Integer.toHexString(System.identityHashCode(this)));
        builder.append(" #0 : ");
        Class<?> loaderClass = this.loader.getClass();
        builder.append(loaderClass.getSimpleName());
        builder.append("{");
        builder.append(Integer.toHexString(System.identityHashCode(loaderClass)));
        builder.append("}}");
        return builder.toString();
    }
}
