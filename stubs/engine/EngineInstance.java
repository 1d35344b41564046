// Stand-in for Flutter's FlutterEngine: holds the context and the executor whose messenger routes the channels.
package engine;

import android.content.Context;

import runner.ScriptRunner;

public final class EngineInstance {
    public final Context context;
    public final ScriptRunner executor = new ScriptRunner();

    public EngineInstance(Context context) {
        this.context = context;
    }
}
