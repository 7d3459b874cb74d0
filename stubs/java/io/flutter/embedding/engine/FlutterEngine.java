/*
 * Stand-in for the Flutter engine: it holds the Dart executor, whose messenger carries the
 * platform-channel calls, and can be destroyed.
 */
package io.flutter.embedding.engine;

import android.content.Context;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.BinaryMessenger;

public final class FlutterEngine {
    private final DartExecutor dartExecutor;

    public FlutterEngine(Context context) {
        dartExecutor = new DartExecutor(new BinaryMessenger());
    }

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }

    public void destroy() {
        dartExecutor.getBinaryMessenger().clear();
    }
}
