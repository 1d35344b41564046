package io.flutter.plugins;

import engine.EngineInstance;

import speech.TtsPlugin;

/** Registers the app's plug-ins with the engine. */
public final class GeneratedPluginRegistrant {
    public static void registerWith(EngineInstance engine) {
        new TtsPlugin(engine.context, engine.executor.messenger);
    }
}
