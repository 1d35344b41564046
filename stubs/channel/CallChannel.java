// Stand-in for Flutter's MethodChannel: a named channel on the messenger.
package channel;

import reply.Reply;
import runner.Messenger;

public final class CallChannel {
    /** Stand-in for Flutter's MethodChannel.MethodCallHandler. */
    public interface Handler {
        void onMethodCall(Call call, Reply result);
    }

    public final Messenger messenger;
    public final String name;

    public CallChannel(Messenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setHandler(Handler handler) {
        messenger.setCallHandler(name, handler);
    }

    /** Sends a call to the Dart side; the callers here expect no answer. */
    public void invokeMethod(String method, Object arguments, Reply result) {
        messenger.toDart(name, new Call(method, arguments));
    }
}
