// Stand-in for Flutter's EventChannel, and, through instance().loader, for FlutterInjector's loader.
package events;

import channel.EventOutput;
import loader.EngineLoader;
import runner.Messenger;

public final class StreamChannel {
    /** Stand-in for Flutter's EventChannel.StreamHandler. */
    public interface StreamHandler {
        void onListen(Object arguments, EventOutput events);

        void onCancel(Object arguments);
    }

    private static final StreamChannel INSTANCE = new StreamChannel(null, null);

    public final Messenger messenger;
    public final String name;
    public Object loader;

    public StreamChannel(Messenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public static StreamChannel instance() {
        if (INSTANCE.loader == null) INSTANCE.loader = new EngineLoader();
        return INSTANCE;
    }

    public void setStreamHandler(StreamHandler handler) {
        messenger.setStreamHandler(name, handler);
    }
}
