// Stand-in for Kotlin-style precondition helpers: each throws with its message.
package com.sun.jna;

public final class a_2 {
    public static void h(String message) {
        throw new IllegalStateException(message);
    }

    public static void b(String message) {
        throw new IllegalArgumentException(message);
    }
}
