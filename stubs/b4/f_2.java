// Stand-in for the view model factory, built with an int.
package b4;

public final class f_2 {
    public f_2(int size) { }
}
