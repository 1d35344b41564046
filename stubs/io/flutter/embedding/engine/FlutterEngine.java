// Stand-in for Flutter's FlutterEngine: holds the context and the executor whose messenger routes the channels.
package io.flutter.embedding.engine;

import android.content.Context;

import io.flutter.embedding.engine.dart.DartExecutor;

public final class FlutterEngine {
    public final Context context;
    private final DartExecutor dartExecutor = new DartExecutor();

    /**
     * Unlike Flutter's, starts no native engine.
     */
    public FlutterEngine(Context context) {
        this.context = context;
    }

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }
}
