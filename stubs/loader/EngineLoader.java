// Stand-in for Flutter's FlutterLoader: there is no Dart code to load, so it only records its state.
package loader;

import android.content.Context;

public final class EngineLoader {
    public boolean initialized;

    public void startInitialization(Context context) { }

    public void ensureInitializationComplete(Context context) {
        initialized = true;
    }
}
