/*
 * Creating the TtsPlugin is the whole registration, since its constructor binds its own method
 * channel.
 */
package io.flutter.plugins;

import io.flutter.embedding.engine.FlutterEngine;

import speech.TtsPlugin;

/** Registers the app's plug-ins with the engine. */
public final class GeneratedPluginRegistrant {
    public static void registerWith(FlutterEngine engine) {
        new TtsPlugin(engine.context, engine.getDartExecutor().getBinaryMessenger());
    }
}
