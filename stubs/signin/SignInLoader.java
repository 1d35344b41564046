// Stand-in for the sign-in loader (an AsyncTaskLoader) that LoaderInfo wraps, with the loader fields that it
// sets. Sign-in itself is not rebuilt: it counts its loads and records a cancel.
package signin;

import java.util.concurrent.Semaphore;

import loader.LoaderInfo;

public class SignInLoader {
    public LoaderInfo listener;
    public boolean started, abandoned, reset, contentChanged;
    public final Semaphore semaphore = new Semaphore(0);
    public int loads;
    public boolean cancelled;

    public void cancelLoad() {
        cancelled = true;
    }

    public void onStartLoading() {
        loads++;
    }
}
