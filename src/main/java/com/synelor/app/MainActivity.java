/*
 * Hosts the Flutter side of the app and answers its platform-channel calls for microphone
 * permission, clip recording, speech transcription, audio decoding, background jobs, APK installs
 * and reminders. Each channel handler switches on the method name and replies exactly once, either
 * directly on the calling thread or later from a worker executor through runOnUiThread. Clip
 * recording state (recorder, clipStartedAt) is shared between startClip, stopClip, releaseRecorder
 * and onDestroy under one lock. The permission flow keeps at most one pending reply, which
 * onRequestPermissionsResult resolves. Paths sent from Dart are checked by safeFile or updateFile
 * before any file is read, written or installed.
 */
package com.synelor.app;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.StatFs;
import android.os.SystemClock;
import android.provider.Settings;

import androidx.core.content.FileProvider;
import androidx.core.content.ProviderRoots;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.collections.MapsKt;
import kotlin.ranges.RangesKt;
import kotlin.text.StringsKt;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public final class MainActivity extends FlutterActivity {
    /**
     * Request code passed to requestPermissions; onRequestPermissionsResult ignores any result
     * whose code differs from this value.
     */
    private final int permissionRequest = 4821;
    /**
     * Guards recorder and clipStartedAt so a recorder is handed over and cleared as one step by
     * startClip, stopClip and releaseRecorder.
     */
    private final Object lock = new Object();
    /**
     * Runs fast-slot Whisper transcriptions one at a time, in submission order.
     */
    private final ExecutorService speechWorker = Executors.newSingleThreadExecutor();
    // The refine slot gets its own executor so its jobs never queue behind the fast slot.
    private final ExecutorService refineWorker = Executors.newSingleThreadExecutor();
    /**
     * Runs decodeWav jobs serially and off the UI thread, separate from both transcription slots.
     */
    private final ExecutorService decodeWorker = Executors.newSingleThreadExecutor();
    /**
     * Non-null only while a clip is being recorded; startClip refuses to start a second one while
     * it is set.
     */
    private MediaRecorder recorder;
    /**
     * elapsedRealtime at the moment recording started, or 0 when idle; stopClip treats 0 as an
     * elapsed time of 0.
     */
    private long clipStartedAt;
    /**
     * The single reply waiting for the system permission dialog, cleared when
     * onRequestPermissionsResult answers it.
     */
    private MethodChannel.Result permissionResult;

    /**
     * Registers five method channels on the engine's messenger after the superclass setup; every
     * handler receives this activity explicitly, and speech IOExceptions are rethrown unchecked
     * because the handler lambda cannot declare them.
     */
    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);
        BinaryMessenger messenger = flutterEngine.getDartExecutor().getBinaryMessenger();
        MethodChannel audioChannel = new MethodChannel(messenger, "com.synelor.app/audio");
        audioChannel.setMethodCallHandler((call, reply) -> handleAudioCall(this, call, reply));
        MethodChannel speechChannel = new MethodChannel(messenger, "com.synelor.app/speech");
        speechChannel.setMethodCallHandler((call, reply) -> {
            try {
                handleSpeechCall(this, call, reply);
            } catch (IOException e) {
                throw sneakyThrow(e);
            }
        });
        MethodChannel jobsChannel = new MethodChannel(messenger, "com.synelor.app/jobs");
        jobsChannel.setMethodCallHandler((call, reply) -> handleJobsCall(this, call, reply));
        MethodChannel updateChannel = new MethodChannel(messenger, "com.synelor.app/update");
        updateChannel.setMethodCallHandler((call, reply) -> handleInstallCall(this, call, reply));
        MethodChannel reminderChannel = new MethodChannel(messenger, "com.synelor.app/reminders");
        reminderChannel.setMethodCallHandler((call, reply) -> handleReminderCall(this, call, reply));
    }

    /**
     * Handles microphone permission and short clip recording; cancelClip discards the active
     * recorder without reporting the elapsed time that stopClip would return.
     */
    private static void handleAudioCall(MainActivity mainActivity, MethodCall call, MethodChannel.Result reply) {
        switch (call.method) {
            case "microphoneAccess":
                reply.success(mainActivity.permissionState());
                return;
            case "requestMicrophoneAccess":
                mainActivity.requestMicrophoneAccess(reply);
                return;
            case "openAppSettings":
                // Opens this app's own system details page so a permanently denied permission can
                // be granted by hand.
                mainActivity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + mainActivity.getPackageName())));
                reply.success(null);
                return;
            case "startClip":
                String clipPath = (String) call.argument("path");
                Integer maxDuration = (Integer) call.argument("maxDurationMs");
                // maxDurationMs defaults to 60000 when absent; startClip then clamps it, so 500
                // becomes 1000 and 600000 becomes 300000.
                mainActivity.startClip(clipPath, maxDuration != null ? maxDuration.intValue() : 60000, reply);
                return;
            case "stopClip":
                mainActivity.stopClip(reply);
                return;
            case "cancelClip":
                // releaseRecorder ignores its own failures and a missing recorder, so cancelClip
                // always replies success.
                mainActivity.releaseRecorder();
                reply.success(null);
                return;
            case "startForegroundSession":
                mainActivity.startRecordingService(reply);
                return;
            case "stopForegroundSession":
                // Stop is sent as an intent to RecordingService rather than stopService, so the
                // service handles its own shutdown action.
                mainActivity.startService(new Intent(mainActivity, RecordingService.class).setAction("com.synelor.app.recording.STOP"));
                reply.success(null);
                return;
            default:
                reply.notImplemented();
        }
    }

    /**
     * Handles speech status, on-device recognition and Whisper transcription; the slow work runs
     * on the class executors or in OnDeviceSpeech callbacks, and results are always posted back to
     * the UI thread before replying.
     */
    private static void handleSpeechCall(MainActivity mainActivity, MethodCall call, MethodChannel.Result reply) throws IOException {
        switch (call.method) {

            case "status":
                // Builds a fixed seven-entry map describing device capability so Dart can choose
                // between on-device and Whisper transcription.
                Pair[] status = new Pair[7];
                status[0] = new Pair("sdk", Build.VERSION.SDK_INT);
                status[1] = new Pair("onDevice", OnDeviceSpeech.INSTANCE.supported(mainActivity));
                status[2] = new Pair("whisper", WhisperEngine.Companion.available());
                status[3] = new Pair("cores", Runtime.getRuntime().availableProcessors());
                ActivityManager activityManager = (ActivityManager) mainActivity.getSystemService(Context.ACTIVITY_SERVICE);
                ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
                activityManager.getMemoryInfo(memoryInfo);
                // totalMem is in bytes; dividing by 1048576 reports whole MiB, rounded down.
                status[4] = new Pair("memoryMb", memoryInfo.totalMem / 1048576L);
                status[5] = new Pair("model", Build.MODEL);
                status[6] = new Pair("manufacturer", Build.MANUFACTURER);
                reply.success(MapsKt.mapOf(status));
                return;

            case "onDeviceLanguages":
                // The callback may arrive on any thread, so the reply is marshalled to the UI
                // thread before being sent.
                OnDeviceSpeech.INSTANCE.languages(mainActivity, languages -> {
                    mainActivity.runOnUiThread(() -> replyWithMap(reply, languages));
                    return Unit.INSTANCE;
                });
                return;
            case "downloadLanguage":
                String requestedLanguage = (String) call.argument("language");
                // Language falls back to "en-US" when the argument is absent; the reply is sent
                // right away and does not wait for the download.
                OnDeviceSpeech.INSTANCE.downloadLanguage(mainActivity, requestedLanguage != null ? requestedLanguage : "en-US");
                reply.success(null);
                return;
            case "transcribeOnDevice":
                // The audio path must resolve inside the app data directory and already exist,
                // otherwise invalid_path is returned and nothing is transcribed.
                File file = mainActivity.safeFile((String) call.argument("path"));
                if (file != null && file.exists()) {
                    long start = SystemClock.elapsedRealtime();
                    String spokenLanguage = (String) call.argument("language");
                    // start is captured before transcription, so the reported ms covers the whole
                    // on-device call including its callback delay.
                    OnDeviceSpeech.INSTANCE.transcribe(mainActivity, file, spokenLanguage != null ? spokenLanguage : "en-US", (text, error) -> {
                        mainActivity.runOnUiThread(() -> replyWithTranscript(reply, text, error, start));
                        return Unit.INSTANCE;
                    });
                    return;
                }
                reply.error("invalid_path", "Audio file is invalid", null);
                return;
            case "transcribeWhisper":
                File audio = mainActivity.safeFile((String) call.argument("path"));
                File model = mainActivity.safeFile((String) call.argument("model"));
                // Any slot value other than "refine", including none, selects the fast engine and
                // the speechWorker executor.
                boolean refine = Objects.equals(call.argument("slot"), "refine");
                if (audio == null || model == null || !audio.exists()) {
                    reply.error("invalid_path", "Audio or model file is invalid", null);
                    return;
                } else if (!model.exists()) {
                    reply.error("invalid_path", "Audio or model file is invalid", null);
                    return;
                } else {
                    (refine ? mainActivity.refineWorker : mainActivity.speechWorker).execute(new Runnable() {
                        @Override
                        public void run() {
                            Map response;
                            try {
                                // The engine instance comes from the same slot choice as the
                                // executor, so jobs for one engine are always serialised on one
                                // thread.
                                WhisperEngine engine = refine ? WhisperEngine.Companion.getRefine() : WhisperEngine.Companion.getFast();
                                String whisperLanguage = (String) call.argument("language");
                                String prompt = (String) call.argument("prompt");
                                Integer threads = (Integer) call.argument("threads");
                                // Both slots fall back to fastThreads() when no thread count is
                                // given; beamSize falls back to 1 and language to "auto".
                                int threadCount = threads != null ? threads.intValue() : WhisperEngine.Companion.fastThreads();
                                Integer beamSize = (Integer) call.argument("beamSize");
                                int beams = beamSize != null ? beamSize.intValue() : 1;
                                // Model file comes first and audio second in the engine call, the
                                // reverse of how they are read from the call.
                                WhisperEngine.Result result = engine.transcribe(model, audio, whisperLanguage == null ? "auto" : whisperLanguage, prompt, threadCount, beams);
                                response = MapsKt.mapOf(new Pair[]{new Pair("text", result.getText()), new Pair("language", result.getLanguage()), new Pair("loadMs", result.getLoadMs()), new Pair("ms", result.getInferMs())});
                            } catch (Throwable failure) {
                                String message = failure.getMessage();
                                if (message == null) {
                                    message = "whisper_failed";
                                }
                                response = Collections.singletonMap("error", message);
                            }
                            final Map whisperReply = response;
                            mainActivity.runOnUiThread(() -> replyWhisperResult(reply, whisperReply));
                        }
                    });
                    return;
                }
            case "releaseRefineModel":
                // Queued on refineWorker so the release happens only after any refine
                // transcriptions already submitted have finished.
                mainActivity.refineWorker.execute(() -> releaseRefineEngine(mainActivity, reply));
                return;
            case "decodeWav":
                File input = mainActivity.safeFile((String) call.argument("path"));
                File output = mainActivity.safeFile((String) call.argument("out"));
                if (input == null || !input.exists() || output == null) {
                    reply.error("invalid_path", "Audio file is invalid", null);
                    return;
                } else {
                    // The output path only needs to pass safeFile; it is not required to exist
                    // before decoding.
                    mainActivity.decodeWorker.execute(() -> decodeAudioToWav(input, output, mainActivity, reply));
                    return;
                }
            case "openVoiceSettings":
                // Falls back to the general settings screen when the voice input screen cannot be
                // opened, and replies success either way.
                try {
                    mainActivity.startActivity(new Intent(Settings.ACTION_VOICE_INPUT_SETTINGS));
                } catch (Exception e) {
                    mainActivity.startActivity(new Intent(Settings.ACTION_SETTINGS));
                }
                reply.success(null);
                return;
            default:
                reply.notImplemented();
        }
    }

    /**
     * Handles the background jobs notification, app text language, sync scheduling and device
     * state queries; all calls run synchronously on the calling thread.
     */
    private static void handleJobsCall(MainActivity mainActivity, MethodCall call, MethodChannel.Result reply) {
        switch (call.method) {

            case "update":
                String title = (String) call.argument("title");
                String text = (String) call.argument("text");
                Integer progress = (Integer) call.argument("progress");
                // Missing arguments default to title "App", empty text and progress -1; the reply
                // carries whatever update returns.
                reply.success(JobsService.Companion.update(mainActivity, title == null ? "App" : title, text == null ? "" : text, progress != null ? progress.intValue() : -1));
                return;

            case "stop":
                JobsService.Companion.stop(mainActivity);
                reply.success(null);
                return;

            case "setLanguage":
                String language = (String) call.argument("language");
                AppText.INSTANCE.setLanguage(mainActivity, language == null ? "en" : language);
                reply.success(null);
                return;

            case "scheduleSync":
                Boolean soon = (Boolean) call.argument("soon");
                // soon defaults to false when absent or null.
                SyncWorker.Companion.schedule(mainActivity, soon != null ? soon.booleanValue() : false);
                reply.success(null);
                return;

            case "cancelSync":
                SyncWorker.Companion.cancel(mainActivity);
                reply.success(null);
                return;

            case "network":
                reply.success(SyncWorker.Companion.networkKind(mainActivity));
                return;

            case "isCharging":
                // Reads charging state directly from BatteryManager at the time of the call.
                BatteryManager batteryManager = (BatteryManager) mainActivity.getSystemService(Context.BATTERY_SERVICE);
                reply.success(Boolean.valueOf(batteryManager.isCharging()));
                return;
            default:
                reply.notImplemented();
        }
    }

    /**
     * Handles app update checks and APK installation; any failure, including the raised error for
     * an unmatched provider root, is rethrown unchecked to the channel.
     */
    private static void handleInstallCall(MainActivity mainActivity, MethodCall call, MethodChannel.Result reply) {
        try {
            switch (call.method) {

                case "installedCode":
                    // The long version code is sent to Dart as an Integer.
                    PackageInfo packageInfo = mainActivity.getPackageManager().getPackageInfo(mainActivity.getPackageName(), 0);
                    reply.success(Integer.valueOf((int) packageInfo.getLongVersionCode()));
                    return;

                case "canInstall":
                    reply.success(Boolean.valueOf(mainActivity.getPackageManager().canRequestPackageInstalls()));
                    return;

                case "openInstallSettings":
                    mainActivity.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + mainActivity.getPackageName())));
                    reply.success(null);
                    return;

                case "install":
                    // updateFile only accepts a .apk file directly inside cache/updates, so
                    // anything else yields invalid_path.
                    File apk = mainActivity.updateFile((String) call.argument("path"));
                    if (apk != null && apk.exists()) {
                        // Obtains the provider roots for the ".updates" authority so a content URI
                        // can be built for the file.
                        ProviderRoots paths = FileProvider.getProviderRoots(mainActivity, mainActivity.getPackageName() + ".updates", 0);
                        String canonicalPath;
                        try {
                            canonicalPath = apk.getCanonicalPath();
                        } catch (IOException e) {
                            throw new IllegalArgumentException("Failed to resolve canonical path for " + apk);
                        }
                        // Pick the configured root with the longest path that contains the file.
                        Map.Entry<String, File> bestRoot = null;
                        // With roots "/x" and "/x/updates" and file "/x/updates/a.apk", both
                        // contain the file, but the longer "/x/updates" wins; a root must equal
                        // the file path or be followed by "/" in it.
                        for (Map.Entry<String, File> root : paths.roots.entrySet()) {
                            String rootPath = root.getValue().getPath();
                            String normalizedFile = FileProvider.removeTrailingSlash(canonicalPath);
                            String normalizedRoot = FileProvider.removeTrailingSlash(rootPath);
                            if (!normalizedFile.equals(normalizedRoot) && !normalizedFile.startsWith(normalizedRoot.concat("/"))
                                    || bestRoot != null && rootPath.length() <= bestRoot.getValue().getPath().length()) {
                                continue;
                            }
                            bestRoot = root;
                        }
                        // Without a matching root no URI can be built, so the install falls
                        // through to the IllegalArgumentException below.
                        if (bestRoot != null) {
                            String rootPath = bestRoot.getValue().getPath();
                            // The root's length plus the separator is cut off; for root
                            // "/x/updates" and file "/x/updates/a.apk" the relative path is
                            // "a.apk", and a root already ending in "/" is cut without the extra
                            // character.
                            String relativePath = rootPath.endsWith("/") ? canonicalPath.substring(rootPath.length())
                                    : canonicalPath.substring(rootPath.length() + 1);
                            // The root key is fully encoded while slashes in the relative path are
                            // kept, giving "<key>/a.apk" as the URI path.
                            String encodedPath = Uri.encode(bestRoot.getKey()) + "/" + Uri.encode(relativePath, "/");
                            Uri uri = new Uri.Builder().scheme("content").authority(paths.authority).encodedPath(encodedPath).build();
                            mainActivity.startActivity(new Intent(Intent.ACTION_VIEW)
                                    .setDataAndType(uri, "application/vnd.android.package-archive")
                                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION));
                            reply.success(null);
                            return;
                        }
                        // Reached only when no configured root contains the APK; the outer catch
                        // turns this into an unchecked throw.
                        throw new IllegalArgumentException("Failed to find configured root that contains " + canonicalPath);
                    } else {
                        reply.error("invalid_path", "Update file is invalid", null);
                        return;
                    }

                default:
                    reply.notImplemented();
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Forwards reminder sync and notification or exact-alarm queries to ReminderAlarms, and opens
     * the matching system settings screens.
     */
    private static void handleReminderCall(MainActivity mainActivity, MethodCall call, MethodChannel.Result reply) {
        switch (call.method) {

            case "syncReminders":
                String organizationId = (String) call.argument("organizationId");
                List reminders = (List) call.argument("reminders");
                // Both organizationId and the reminder list are required; either missing rejects
                // the call without touching existing alarms.
                if (organizationId == null || reminders == null) {
                    reply.error("invalid_reminders", "Reminder list is unavailable", null);
                    return;
                } else {
                    ReminderAlarms.INSTANCE.sync(mainActivity, organizationId, reminders);
                    reply.success(null);
                    return;
                }

            case "notificationsEnabled":

                reply.success(Boolean.valueOf(ReminderAlarms.INSTANCE.notificationsEnabled(mainActivity)));
                return;

            case "exactAlarmsAllowed":

                reply.success(Boolean.valueOf(ReminderAlarms.INSTANCE.exactAlarmsAllowed(mainActivity)));
                return;

            case "openNotificationSettings":

                mainActivity.startActivity(new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS).putExtra(Settings.EXTRA_APP_PACKAGE, mainActivity.getPackageName()));
                reply.success(null);
                return;

            case "openExactAlarmSettings":

                // The exact-alarm screen is opened only on API 31 and later, and only when exact
                // alarms are not yet allowed; success is replied in every case.
                if (Build.VERSION.SDK_INT >= 31 && !ReminderAlarms.INSTANCE.exactAlarmsAllowed(mainActivity)) {
                    mainActivity.startActivity(new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, Uri.parse("package:" + mainActivity.getPackageName())));
                }
                reply.success(null);
                return;

            default:
                reply.notImplemented();
        }
    }

    private static void replyWithMap(MethodChannel.Result reply, final Map map) {
        reply.success(map);
    }

    /**
     * ms is measured when the reply is built on the UI thread, so it includes the hop from the
     * recognizer callback.
     */
    private static void replyWithTranscript(MethodChannel.Result reply, String text, String error, long start) {
        reply.success(MapsKt.mapOf(new Pair[]{new Pair("text", text), new Pair("error", error), new Pair("ms", SystemClock.elapsedRealtime() - start)}));
    }

    private static void replyWhisperResult(MethodChannel.Result reply, final Map map) {
        reply.success(map);
    }

    /**
     * Runs on decodeWorker: decodes the input to 16 kHz PCM, writes it as WAV, then replies on the
     * UI thread with success or a decode_failed error.
     */
    private static void decodeAudioToWav(File input, File output, MainActivity mainActivity, final MethodChannel.Result reply) {
        String error;
        try {
            // The whole decoded buffer is produced before writeWav runs, so the WAV file is only
            // written after decoding succeeds.
            AudioDecoder.INSTANCE.writeWav(AudioDecoder.INSTANCE.decodePcm16k(input), output);
            error = null;
        } catch (Throwable failure) {
            error = failure.getMessage();
            if (error == null) {
                error = "decode_failed";
            }
        }
        final String message = error;
        mainActivity.runOnUiThread(() -> replyDecodeResult(message, reply));
    }

    private static void replyDecodeResult(String error, MethodChannel.Result reply) {
        if (error == null) {
            reply.success(null);
        } else {
            reply.error("decode_failed", error, null);
        }
    }

    /**
     * Runs on refineWorker; the refine engine is released before the empty success reply is
     * posted.
     */
    private static void releaseRefineEngine(MainActivity mainActivity, MethodChannel.Result reply) {
        WhisperEngine.Companion.getRefine().release();
        mainActivity.runOnUiThread(() -> replyEmpty(reply));
    }

    private static void replyEmpty(MethodChannel.Result reply) {
        reply.success(null);
    }

    /**
     * Maps permission state to three strings.
     */
    private final String permissionState() {
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            return "granted";
        }
        // The "asked" flag tells a first-time denial apart from a permanent one, since no
        // rationale is shown both before the first request and after "don't ask again".
        if (getSharedPreferences("beez_audio_permission", MODE_PRIVATE).getBoolean("asked", false) && !shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO)) {
            return "permanently_denied";
        }
        return "denied";
    }

    /**
     * Detaches the recorder under the lock and tears it down outside it, ignoring reset and
     * release failures so cleanup always completes.
     */
    private final void releaseRecorder() {
        MediaRecorder mediaRecorder;
        synchronized (lock) {
            mediaRecorder = recorder;
            recorder = null;
            clipStartedAt = 0L;
        }
        if (mediaRecorder != null) {
            try {
                mediaRecorder.reset();
            } catch (Exception ignored) {
            }
            try {
                mediaRecorder.release();
            } catch (Exception ignored) {
            }
        }
    }

    private final void requestMicrophoneAccess(MethodChannel.Result reply) {
        // Only "denied" can still show a dialog; "granted" and "permanently_denied" are replied
        // immediately without prompting.
        if (!Objects.equals(permissionState(), "denied")) {
            reply.success(permissionState());
            return;
        }
        // Only one dialog may be pending, because onRequestPermissionsResult can resolve only the
        // single stored reply.
        if (permissionResult != null) {
            reply.error("permission_pending", "A permission request is already open", null);
            return;
        }
        permissionResult = reply;
        // The asked flag is stored before the dialog opens so permissionState can later detect a
        // permanent denial.
        getSharedPreferences("beez_audio_permission", MODE_PRIVATE).edit().putBoolean("asked", true).apply();
        // On API 33 and later the notification permission is requested in the same dialog batch.
        requestPermissions(Build.VERSION.SDK_INT >= 33 ? new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS} : new String[]{Manifest.permission.RECORD_AUDIO}, permissionRequest);
    }

    /**
     * Returns the canonical file only when it lies strictly inside the canonical app data
     * directory; blank input, the data directory itself, or a path escaping through ".." all yield
     * null.
     */
    private final File safeFile(String path) {
        if (path == null || StringsKt.isBlank(path)) {
            return null;
        }
        try {
            File dataDir = getDataDir().getCanonicalFile();
            File candidate = new File(path).getCanonicalFile();
            // Appending the separator rejects sibling directories whose names merely start with
            // the data directory's name.
            if (!candidate.getPath().startsWith(dataDir.getPath() + File.separator)) {
                return null;
            }
            return candidate;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Records a mono 16 kHz clip at 48 kbps to a path inside app data; permission, an idle
     * recorder, a valid path and free space are all checked before the recorder is built.
     */
    private final void startClip(String path, int duration, MethodChannel.Result reply) {
        if (!Objects.equals(permissionState(), "granted")) {
            reply.error("permission_required", "Microphone permission is required", null);
            return;
        }
        // Only checks that no recording is active; the recorder field is assigned later, after
        // start succeeds.
        synchronized (lock) {
            if (recorder != null) {
                reply.error("capture_active", "Already recording", null);
                return;
            }
        }
        File file = safeFile(path);
        if (file == null) {
            reply.error("invalid_path", "Audio storage path is invalid", null);
            return;
        }
        MediaRecorder newRecorder = null;
        try {
            // Creates missing parent directories so StatFs and the recorder have an existing
            // folder to use.
            File parentFile = file.getParentFile();
            if (parentFile != null) {
                parentFile.mkdirs();
            }
            // Require at least 24 MiB of free space before recording.
            if (new StatFs(parentFile.getPath()).getAvailableBytes() < 25165824) {
                reply.error("storage_low", "Device storage is too low to record safely", null);
                return;
            }
            newRecorder = Build.VERSION.SDK_INT >= 31 ? new MediaRecorder(this) : new MediaRecorder();
            newRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            newRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            newRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            newRecorder.setAudioChannels(1);
            newRecorder.setAudioSamplingRate(16000);
            newRecorder.setAudioEncodingBitRate(48000);
            // Keeps the maximum duration between 1 and 300 seconds, whatever Dart sent.
            newRecorder.setMaxDuration(RangesKt.coerceIn(duration, 1000, 300000));
            newRecorder.setOutputFile(file.getPath());
            newRecorder.prepare();
            newRecorder.start();
            // Published only after prepare and start succeed, so stopClip never sees a recorder
            // that failed to start.
            synchronized (lock) {
                recorder = newRecorder;
                clipStartedAt = SystemClock.elapsedRealtime();
            }
            reply.success(null);
        } catch (Exception ignored) {
            // Any setup failure releases the recorder it built and deletes the possibly partial
            // output file before reporting capture_unavailable.
            if (newRecorder != null) {
                try {
                    newRecorder.release();
                } catch (Exception releaseFailure) {
                }
            }
            releaseRecorder();
            file.delete();
            reply.error("capture_unavailable", "Recording could not start", null);
        }
    }

    /**
     * Starts RecordingService as a foreground service with the START action, only when the
     * microphone permission is granted.
     */
    private final void startRecordingService(MethodChannel.Result reply) {
        if (!Objects.equals(permissionState(), "granted")) {
            reply.error("permission_required", "Microphone permission is required", null);
            return;
        }
        try {
            Intent intent = new Intent(this, RecordingService.class).setAction("com.synelor.app.recording.START");
            startForegroundService(intent);
            reply.success(null);
        } catch (RuntimeException ignored) {
            reply.error("foreground_unavailable", "Recording could not start safely", null);
        }
    }

    /**
     * Stops the active clip and replies with its length in milliseconds, or capture_missing when
     * nothing is recording.
     */
    private final void stopClip(MethodChannel.Result reply) {
        long elapsed;
        MediaRecorder mediaRecorder;
        synchronized (lock) {
            mediaRecorder = recorder;
            recorder = null;
            // Elapsed time is taken under the same lock that clears the recorder, so a second
            // stopClip sees null and gets capture_missing.
            elapsed = clipStartedAt == 0 ? 0L : SystemClock.elapsedRealtime() - clipStartedAt;
            clipStartedAt = 0L;
        }
        if (mediaRecorder == null) {
            reply.error("capture_missing", "Not recording", null);
            return;
        }
        // A failing stop leaves no valid recording: release still runs, then capture_invalid is
        // replied.
        boolean stopped = true;
        try {
            mediaRecorder.stop();
        } catch (RuntimeException stopFailure) {
            stopped = false;
        }
        // Release failure is retried once before replying capture_invalid, so the recorder is not
        // kept after an error.
        try {
            mediaRecorder.release();
            if (stopped) {
                reply.success(Integer.valueOf((int) elapsed));
            } else {
                reply.error("capture_invalid", "The recording could not be finalized", null);
            }
        } catch (RuntimeException releaseFailure) {
            try {
                mediaRecorder.release();
            } catch (Exception ignored) {
            }
            reply.error("capture_invalid", "The recording could not be finalized", null);
        }
    }

    /**
     * Accepts only a file whose canonical parent is exactly cache/updates and whose name ends in
     * ".apk"; files in nested folders are rejected.
     */
    private final File updateFile(String path) {
        if (path == null || StringsKt.isBlank(path)) {
            return null;
        }
        try {
            File updatesDir = new File(getCacheDir(), "updates").getCanonicalFile();
            File candidate = new File(path).getCanonicalFile();
            if (Objects.equals(candidate.getParentFile(), updatesDir) && candidate.getName().endsWith(".apk")) {
                return candidate;
            }
            return null;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Always releases the recorder, shuts down the worker executors and stops the recording
     * service, but stops the jobs service only when the activity is finishing rather than being
     * recreated.
     */
    @Override
    public void onDestroy() {
        releaseRecorder();
        speechWorker.shutdown();
        refineWorker.shutdown();
        decodeWorker.shutdown();
        startService(new Intent(this, RecordingService.class).setAction("com.synelor.app.recording.STOP"));
        if (isFinishing()) {
            JobsService.Companion.stop(this);
        }
        super.onDestroy();
    }

    /**
     * Answers the stored permission reply by reading permissionState again instead of the grant
     * array, so the reply also covers a permanent denial.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != permissionRequest) {
            return;
        }
        // A result with no pending reply is ignored, and the field is cleared before replying so a
        // new request can start.
        MethodChannel.Result pending = permissionResult;
        if (pending == null) {
            return;
        }
        permissionResult = null;
        pending.success(permissionState());
    }

    // Rethrows any throwable without declaring it as a checked exception.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
