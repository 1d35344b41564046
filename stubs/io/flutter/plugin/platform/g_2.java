// Stand-in for Flutter's FlutterEngineCache: engines kept under their ids.
package io.flutter.plugin.platform;

import java.util.HashMap;

public final class g_2 {
    public static g_2 b;
    public final HashMap<String, Object> a = new HashMap<>();

    public g_2(int kind) { }
}
