// Stand-in for the sign-in loader (an AsyncTaskLoader) that LoaderInfo wraps. Sign-in itself is not rebuilt:
// it counts its loads and records a cancel.
package s1;

import java.util.concurrent.Semaphore;

import loader.LoaderInfo;

public class d_2 {
    /** The registered listener. */
    public LoaderInfo a;
    /** started, abandoned, reset, content changed */
    public boolean b, c, d, e;
    public final Semaphore i = new Semaphore(0);
    public int loads;
    public boolean cancelled;

    /** cancelLoad */
    public void a() {
        cancelled = true;
    }

    /** onStartLoading */
    public void c() {
        loads++;
    }
}
