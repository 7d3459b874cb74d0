/*
 * Stand-in for the Flutter engine: it holds the Dart executor, whose messenger carries the
 * platform-channel calls, and can be destroyed.
 */
package unnamed;

import android.content.Context;

public final class Engine {
    public final DartRunner executor;

    public Engine(Context context) {
        executor = new DartRunner(new Messenger());
    }

    public void destroy() {
        executor.messenger.clear();
    }
}
