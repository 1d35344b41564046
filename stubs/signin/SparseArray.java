// Stand-in for AndroidX's SparseArrayCompat, whose values and size LoaderViewModel reaches into.
package signin;

public final class SparseArray {
    public Object[] values = new Object[10];
    public int size;
}
