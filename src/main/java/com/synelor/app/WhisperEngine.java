/*
 * Wraps a native speech-to-text library that is loaded once per process. Two shared engines, fast
 * and refine, each hold one native model handle. transcribe loads or reuses the model for the
 * given path, turns the audio into float samples through AudioDecoder, runs native inference, and
 * splits the UTF-8 output into detected language and transcript. release frees the handle, and the
 * next transcribe reloads it. Failures are reported to Diagnostics and returned as null rather
 * than thrown.
 */
package com.synelor.app;

import java.io.File;
import java.io.IOException;
import java.util.Objects;

import kotlin.ranges.RangesKt;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

public final class WhisperEngine {

    public static final class Result {
        private final String language;
        private final String text;
        private final long loadMs;
        private final long inferMs;

        public Result(String language, String text, long loadMs, long inferMs) {
            this.language = language;
            this.text = text;
            this.loadMs = loadMs;
            this.inferMs = inferMs;
        }

        public final long getInferMs() {
            return inferMs;
        }

        public final String getLanguage() {
            return language;
        }

        public final long getLoadMs() {
            return loadMs;
        }

        public final String getText() {
            return text;
        }
    }

    public static final class Companion {
        private Companion() {}

        /**
         * The first successful load is remembered in loaded. A failed load leaves loaded false, so
         * each later call tries again.
         */
        public final boolean available() {
            try {
                if (!WhisperEngine.loaded) {
                    System.loadLibrary("beez_whisper");
                    WhisperEngine.loaded = true;
                }
                return true;
            } catch (UnsatisfiedLinkError e) {
                return false;
            }
        }

        public final WhisperEngine getFast() {
            return WhisperEngine.fast;
        }

        public final WhisperEngine getRefine() {
            return WhisperEngine.refine;
        }

        /**
         * Processor count is clamped to 1..4, so 8 cores give 4 and 2 cores give 2.
         */
        public final int fastThreads() {
            return RangesKt.coerceIn(Runtime.getRuntime().availableProcessors(), 1, 4);
        }
    }

    public static final Companion Companion = new Companion();
    private static final WhisperEngine fast;
    private static final WhisperEngine refine;
    private static boolean loaded;
    /**
     * A value of 0 means no model is loaded. A nonzero handle belongs to this instance and is
     * freed by nativeFree on a model change or on release.
     */
    private long handle;
    private String modelPath;

    static {
        fast = new WhisperEngine();
        refine = new WhisperEngine();
    }

    private WhisperEngine() {
    }

    private native void nativeFree(long handle);

    private native long nativeInit(String modelPath);

    private native byte[] nativeTranscribe(long handle, float[] samples, String language, int threads, String prompt, int beamSize);

    public final Result transcribe(File model, File audio, String language, String prompt, int threads, int beamSize) throws IOException {
        if (!Companion.available()) {
            Diagnostics.report("whisper_unavailable");
            return null;
        }
        long loadStart = System.nanoTime();
        // The loaded model is reused when the path is unchanged, so loadMs is near zero on repeat
        // calls. A different path frees the old handle before loading the new one.
        if (!Objects.equals(this.modelPath, model.getPath()) || this.handle == 0) {
            if (this.handle != 0) {
                nativeFree(this.handle);
            }
            long newHandle = nativeInit(model.getPath());
            this.handle = newHandle;
            // Clearing modelPath on failure guarantees that the next call retries the load.
            this.modelPath = newHandle == 0 ? null : model.getPath();
            if (this.handle == 0) {
                Diagnostics.report("model_load_failed");
                return null;
            }
        }
        long loadMs = (System.nanoTime() - loadStart) / 1000000;
        float[] pcmFloats = AudioDecoder.INSTANCE.toFloats(AudioDecoder.INSTANCE.decodePcm16k(audio));
        long inferStart = System.nanoTime();
        // Threads below 1 become 1, and a blank prompt is sent as null. beamSize is clamped to
        // 1..8, so a beam of 0 becomes 1 and 12 becomes 8.
        byte[] bytes = nativeTranscribe(this.handle, pcmFloats, language, threads < 1 ? 1 : threads, prompt != null ? (!StringsKt.isBlank(prompt) ? prompt : null) : null, RangesKt.coerceIn(beamSize, 1, 8));
        if (bytes == null) {
            Diagnostics.report("inference_failed");
            return null;
        }
        long inferMs = (System.nanoTime() - inferStart) / 1000000;
        String out = new String(bytes, Charsets.UTF_8);
        // First line is the detected language, the rest is the transcript.
        int nl = out.indexOf('\n', 0);
        // With no newline, nl is -1, so language is empty and the whole output, trimmed, becomes
        // the transcript. For example, "en\n hello " gives en and hello.
        return new Result(out.substring(0, nl < 0 ? 0 : nl), StringsKt.trim(out.substring(nl + 1)).toString(), loadMs, inferMs);
    }

    /**
     * Calling this twice frees the handle only once, since handle is zeroed after the first call.
     */
    public final void release() {
        if (this.handle != 0) {
            nativeFree(this.handle);
        }
        this.handle = 0L;
        this.modelPath = null;
    }
}
