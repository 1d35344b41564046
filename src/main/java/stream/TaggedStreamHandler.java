/*
 * Serves two event channels with one class: tag 8 stores the Dart sink in WakeBridge.eventSink,
 * and every other tag stores it in VoskManager.listener.
 */
package stream;

import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.EventChannel.EventSink;

import jarvis.reminder.bridge.VoskManager;
import jarvis.reminder.bridge.WakeBridge;

/** Keeps the Dart side's sink while it listens: tag 8 for wake_pcm, tag 9 for vosk. */
public final class TaggedStreamHandler implements EventChannel.StreamHandler {
    public final int tag;

    public TaggedStreamHandler(int tag) {
        this.tag = tag;
    }

    @Override
    public void onListen(Object arguments, EventSink events) {
        setSink(events);
    }

    @Override
    public void onCancel(Object arguments) {
        // Cancelling stores null, and the producers check for null before posting, so events stop
        // once Dart unsubscribes.
        setSink(null);
    }

    private void setSink(EventSink events) {
        if (tag == 8) {
            WakeBridge.eventSink = events;
        } else {
            VoskManager.listener = events;
        }
    }
}
