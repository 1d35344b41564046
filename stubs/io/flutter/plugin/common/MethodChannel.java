// Stand-in for Flutter's MethodChannel: a named channel on the messenger.
package io.flutter.plugin.common;

public final class MethodChannel {
    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    /** The answer to one method call from the Dart side. */
    public interface Result {
        void success(Object result);

        void error(String code, String message, Object details);

        void notImplemented();
    }

    public final BinaryMessenger messenger;
    public final String name;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setMethodCallHandler(MethodCallHandler handler) {
        messenger.setCallHandler(name, handler);
    }

    /** Sends a call to the Dart side; the callers here expect no answer. */
    public void invokeMethod(String method, Object arguments, Result result) {
        // The result is ignored; with Flutter's, it would get the Dart side's reply.
        messenger.toDart(name, new MethodCall(method, arguments));
    }
}
