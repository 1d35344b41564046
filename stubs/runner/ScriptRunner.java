// Stand-in for Flutter's DartExecutor: only its messenger is used.
package runner;

public final class ScriptRunner {
    public final Messenger messenger = new Messenger();
}
