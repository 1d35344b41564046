// Stand-in for Flutter's FlutterEngineCache: engines kept under their ids.
package io.flutter.embedding.engine;

import java.util.HashMap;
import java.util.Map;

public final class FlutterEngineCache {
    /**
     * Null until assigned, unlike Flutter's lazily created getInstance().
     */
    public static FlutterEngineCache instance;
    public final Map<String, FlutterEngine> cachedEngines = new HashMap<>();
}
