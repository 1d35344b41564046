// Stand-in for Flutter's MethodChannel.Result: the answer to one method call from the Dart side.
package reply;

public interface Reply {
    void success(Object result);

    void error(String code, String message, Object details);

    void notImplemented();
}
