/*
 * Records diagnostic events, such as a failed Whisper model load, as warning log lines.
 */
package com.synelor.app;

import android.util.Log;

public final class Diagnostics {
    private Diagnostics() {
    }

    public static void report(String event) {
        Log.w("Diagnostics", event);
    }
}
