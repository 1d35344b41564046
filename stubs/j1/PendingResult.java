// Stand-in for a Flutter result that is finished later: it records the value it is finished with.
package j1;

public final class PendingResult {
    public Boolean value;

    public static void finish(PendingResult result, boolean value) {
        result.value = value;
    }
}
