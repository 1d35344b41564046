// Stand-in for Flutter's EventChannel: a named stream of events on the messenger.
package io.flutter.plugin.common;

public final class EventChannel {
    public interface StreamHandler {
        void onListen(Object arguments, EventSink events);

        void onCancel(Object arguments);
    }

    /** Each event goes to the Dart side. */
    public interface EventSink {
        /**
         * Only success here; Flutter's EventSink also has error and endOfStream.
         */
        void success(Object event);
    }

    public final BinaryMessenger messenger;
    public final String name;

    public EventChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setStreamHandler(StreamHandler handler) {
        messenger.setStreamHandler(name, handler);
    }
}
