// Stand-in for AndroidX LiveData: keeps its observers, active while it has any.
package androidx.lifecycle;

import java.util.LinkedHashMap;
import java.util.Map;

public class a0_2 {
    public final Map<b0_2, s_2> observers = new LinkedHashMap<>();

    /** observe: the first observer makes it active. */
    public void d(s_2 owner, b0_2 observer) {
        if (observers.put(observer, owner) == null && observers.size() == 1) e();
    }

    /** onActive */
    public void e() { }

    /** onInactive */
    public void f() { }

    /** removeObserver: removing the last makes it inactive. */
    public void g(b0_2 observer) {
        if (observers.remove(observer) != null && observers.isEmpty()) f();
    }
}
