/*
 * Stand-in for the Flutter engine's Dart executor. Dart code is not part of this project: the
 * side that plays Dart (the example, a test) registers each entrypoint as a function of the
 * messenger, and executeDartEntrypoint runs it by name on the main thread, after the caller
 * returns, as a Dart isolate would start.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

public final class DartRunner {
    public static final Map<String, Consumer<Messenger>> entrypoints = new ConcurrentHashMap<>();
    public final Messenger messenger;

    DartRunner(Messenger messenger) {
        this.messenger = messenger;
    }

    public void executeDartEntrypoint(String name) {
        Consumer<Messenger> entrypoint = entrypoints.get(name);
        if (entrypoint == null) {
            throw new IllegalStateException("No Dart entrypoint " + name);
        }
        new Handler(Looper.getMainLooper()).post(() -> entrypoint.accept(messenger));
    }
}
