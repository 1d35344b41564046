// Stand-in for Flutter's BinaryMessenger. It routes what crosses between Java and the Dart side, without a codec:
// send, listen and cancel come from the Dart side; toDart hands events and invokeMethod calls to whoever holds
// the messenger (dartSide).
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;

public final class BinaryMessenger {
    /** The Dart side: gets each event (on a stream channel) or MethodCall (from invokeMethod) sent to it. */
    public interface Receiver {
        void receive(String channel, Object message);
    }

    private final Map<String, MethodChannel.MethodCallHandler> callHandlers = new HashMap<>();
    private final Map<String, EventChannel.StreamHandler> streamHandlers = new HashMap<>();
    public volatile Receiver dartSide;

    public void setCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        callHandlers.put(channel, handler);
    }

    public void setStreamHandler(String channel, EventChannel.StreamHandler handler) {
        streamHandlers.put(channel, handler);
    }

    /**
     * Unlike Flutter's, which passes encoded ByteBuffers, this hands the decoded MethodCall
     * straight to the handler on the calling thread.
     */
    public void send(String channel, MethodCall call, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = callHandlers.get(channel);
        if (handler == null) {
            result.notImplemented();
        } else {
            handler.onMethodCall(call, result);
        }
    }

    public void listen(String channel, Object arguments) {
        streamHandlers.get(channel).onListen(arguments, event -> toDart(channel, event));
    }

    public void cancel(String channel, Object arguments) {
        streamHandlers.get(channel).onCancel(arguments);
    }

    public void toDart(String channel, Object message) {
        Receiver receiver = dartSide;
        if (receiver != null) receiver.receive(channel, message);
    }
}
