// Stand-in for Flutter's EventChannel.EventSink: each event goes to the Dart side.
package channel;

public interface EventOutput {
    void success(Object event);
}
