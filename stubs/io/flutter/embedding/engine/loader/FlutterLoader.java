// Stand-in for Flutter's FlutterLoader: there is no Dart code to load, so it only records its state.
package io.flutter.embedding.engine.loader;

import android.content.Context;

public final class FlutterLoader {
    private boolean initialized;

    public boolean initialized() {
        return initialized;
    }

    /**
     * Empty; Flutter's starts loading native code here.
     */
    public void startInitialization(Context context) { }

    public void ensureInitializationComplete(Context context, String[] args) {
        initialized = true;
    }
}
