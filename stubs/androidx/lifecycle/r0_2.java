// Stand-in for AndroidX's ViewModel: b() is onCleared.
package androidx.lifecycle;

public abstract class r0_2 {
    public void b() { }
}
