/*
 * Stand-in for the Flutter engine's Dart executor. Dart code is not part of this project: the
 * side that plays Dart (the example, a test) registers each entrypoint as a function of the
 * messenger, and executeDartEntrypoint runs it by name on the main thread, after the caller
 * returns, as a Dart isolate would start.
 */
package io.flutter.embedding.engine.dart;

import android.os.Handler;
import android.os.Looper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import io.flutter.plugin.common.BinaryMessenger;

public final class DartExecutor {
    public static final Map<String, Consumer<BinaryMessenger>> entrypoints = new ConcurrentHashMap<>();
    private final BinaryMessenger binaryMessenger;

    public DartExecutor(BinaryMessenger binaryMessenger) {
        this.binaryMessenger = binaryMessenger;
    }

    public BinaryMessenger getBinaryMessenger() {
        return binaryMessenger;
    }

    public void executeDartEntrypoint(String name) {
        Consumer<BinaryMessenger> entrypoint = entrypoints.get(name);
        if (entrypoint == null) {
            throw new IllegalStateException("No Dart entrypoint " + name);
        }
        new Handler(Looper.getMainLooper()).post(() -> entrypoint.accept(binaryMessenger));
    }
}
