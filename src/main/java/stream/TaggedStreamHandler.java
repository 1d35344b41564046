package stream;

import channel.EventOutput;

import events.StreamChannel;

import jarvis.reminder.bridge.VoskManager;
import jarvis.reminder.bridge.WakeBridge;

/** Keeps the Dart side's sink while it listens: tag 8 for wake_pcm, tag 9 for vosk. */
public final class TaggedStreamHandler implements StreamChannel.StreamHandler {
    public final int tag;

    public TaggedStreamHandler(int tag) {
        this.tag = tag;
    }

    @Override
    public void onListen(Object arguments, EventOutput events) {
        setSink(events);
    }

    @Override
    public void onCancel(Object arguments) {
        setSink(null);
    }

    private void setSink(EventOutput events) {
        if (tag == 8) {
            WakeBridge.eventSink = events;
        } else {
            VoskManager.listener = events;
        }
    }
}
