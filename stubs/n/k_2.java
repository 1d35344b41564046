// Stand-in for AndroidX's SparseArrayCompat: i holds the values and j their count.
package n;

public final class k_2 {
    public Object[] i = new Object[10];
    public int j;
}
