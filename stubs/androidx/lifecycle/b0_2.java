// Stand-in for AndroidX's Observer.
package androidx.lifecycle;

public interface b0_2 { }
