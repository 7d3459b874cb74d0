/*
 * Plays the rest of the host around MainActivity under Robolectric: the Dart side, which sends
 * platform-channel calls through the engine's messenger and runs the backgroundSync entrypoint,
 * and the device, which starts services, shows notifications and activities, answers permission
 * dialogs and the on-device recognizer, lets time pass, fires alarms and boots. line() takes one
 * line of a calls file (README); what happens is printed as it comes.
 */
package com.synelor.app;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.media.MediaFormat;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Bundle;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.speech.RecognitionSupport;
import android.speech.SpeechRecognizer;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

public final class DeviceHost {
    /** One reply to a channel call: kind is success, error or notImplemented. */
    public static final class Answer {
        /**
         * Stays null until a reply arrives. It is then the first word of the printed reply:
         * success, error or notImplemented. call() treats null as "no answer yet".
         */
        public String kind;
        /**
         * Set only by success; it stays null for error and notImplemented.
         */
        public Object value;
        /**
         * Set only by error, together with message, which may itself be null.
         */
        public String code;
        public String message;
    }

    public final Application app;
    public final MainActivity activity;
    /**
     * Every printed line in the order it was emitted, including the "work ..." lines taken from
     * the WorkManager log.
     */
    public final List<String> out = new ArrayList<>();
    /**
     * Intents of activities the app started, collected by device() as it drains Robolectric's
     * started-activity queue.
     */
    public final List<Intent> activities = new ArrayList<>();
    private final ActivityController<MainActivity> controller;
    private final Consumer<String> print;
    /**
     * One controller per service class, so a second start of a running service reuses the created
     * instance. An entry is dropped once its service stops itself, so the next start creates it
     * afresh.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Snapshot from the last device() pass. Keys are "channel ID", "tag:id" for notifications, or
     * an alarm's action. Values are the channel text, the Notification object or the alarm's
     * trigger Instant.
     */
    private final Map<String, Object> shown = new HashMap<>();
    /**
     * Method lines queued by "background" commands for the backgroundSync entrypoint. Once they
     * have run, the next "background" line starts a new batch instead of adding to the old one.
     */
    private final List<String> background = new ArrayList<>();
    /**
     * Languages reported to the recognizer's support check as installed on the device.
     */
    private final List<String> installed = new ArrayList<>(Arrays.asList("en-US"));
    /**
     * Languages whose model download was asked for; later support checks report them as pending.
     */
    private final List<String> pending = new ArrayList<>();
    private boolean backgroundRan;
    /**
     * Incremented in send() and decremented when a reply arrives, so a positive value means
     * replies are still outstanding.
     */
    private int pendingReplies;
    /**
     * Counts up from 1, so each startCommand gets a new id.
     */
    private int startId;
    /**
     * Counts every denial over this host's life; only the first keeps the rationale flag true.
     */
    private int denials;
    /**
     * Index of the first WorkManager log entry not yet printed.
     */
    private int workLogs;
    /**
     * Total milliseconds passed by wait commands. Alarms are compared against the real clock plus
     * this amount.
     */
    private long waited;
    private SpeechRecognizer recognizer;

    public DeviceHost(Consumer<String> print) {
        this.print = print;
        app = RuntimeEnvironment.getApplication();
        // A phone with ample free storage and an on-device recognizer.
        ShadowStatFs.registerStats(data(), 1 << 20, 1 << 19, 1 << 19);
        ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(true);
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // The long shift gives 4 GiB (4,294,967,296 bytes). As an int, 4 << 30 would overflow to
        // 0.
        memory.totalMem = 4L << 30;
        shadowOf(app.getSystemService(ActivityManager.class)).setMemoryInfo(memory);
        ConnectivityManager network = app.getSystemService(ConnectivityManager.class);
        // The active network reports internet access and no metering, as on unmetered Wi-Fi.
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(wifi).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
        shadowOf(network).setNetworkCapabilities(network.getActiveNetwork(), wifi);
        // A raw-audio decoder that copies each 8192-byte input buffer straight to its output. It
        // decodes the tracks that copy() registers for WAV files.
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_RAW,
                new ShadowMediaCodec.CodecConfig(8192, 8192, (in, decoded) -> decoded.put(in)));
        // Registered before the activity is set up, so the engine can run runBackground under this
        // name as soon as the app starts.
        DartExecutor.entrypoints.put("backgroundSync", this::runBackground);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Drains whatever the launch queued and prints the device state as it starts.
        settle(0);
    }

    /**
     * The canonical path is used for "$DATA" substitution and for WAV track registration, so both
     * use one spelling of the data directory.
     */
    public String data() {
        try {
            return app.getDataDir().getCanonicalPath();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Synchronized so that lines coming from reply callbacks and from the settle loop are not
     * interleaved. emit(null) only flushes new work lines.
     */
    private synchronized void emit(String line) {
        // Work runs logged so far come first, so that lines stand in the order things happened.
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("WorkManager");
        for (; workLogs < logs.size(); workLogs++) {
            out.add("work " + logs.get(workLogs).msg);
            print.accept("work " + logs.get(workLogs).msg);
        }
        if (line != null) {
            out.add(line);
            print.accept(line);
        }
    }

    /** Sends a call as the Dart side would and returns its answer once it has come, or null. */
    public Answer call(String channel, String method, Object arguments) {
        // The label is "channel method", so a reply prints as, for example, "audio stopClip ->
        // success 1200".
        Answer answer = send(activity.getFlutterEngine().getDartExecutor().getBinaryMessenger(), channel, method, arguments, channel + " " + method);
        // If the handler already replied during send, kind is set and only due work is drained.
        // Otherwise settle waits up to 2000 ms for the reply.
        settle(answer.kind == null ? 2000 : 0);
        return answer.kind == null ? null : answer;
    }

    /**
     * Returns the Answer at once; its fields are filled whenever the reply arrives, which may
     * happen during send itself or later.
     */
    private Answer send(BinaryMessenger messenger, String channel, String method, Object arguments, String label) {
        Answer answer = new Answer();
        pendingReplies++;
        messenger.send("com.synelor.app/" + channel, method, arguments, new MethodChannel.Result() {
            public void success(Object result) {
                answer.value = result;
                done("success " + text(result));
            }

            public void error(String code, String message, Object details) {
                answer.code = code;
                answer.message = message;
                done("error " + code + " " + message);
            }

            public void notImplemented() {
                done("notImplemented");
            }

            private synchronized void done(String what) {
                // For example, "error capture_missing ..." gives kind "error".
                answer.kind = what.split(" ")[0];
                pendingReplies--;
                emit(label + " -> " + what);
            }
        });
        return answer;
    }

    /** Takes one line of a calls file. */
    public void line(String line) throws Exception {
        // Lines are trimmed, and "$DATA" becomes the canonical data directory before anything else
        // happens.
        line = line.trim().replace("$DATA", data());
        if (line.isEmpty() || line.startsWith("#")) {
            return;
        }
        // Splits into at most three parts, so the third part (the JSON arguments) keeps its inner
        // spaces.
        String[] part = line.split("\\s+", 3);
        switch (part[0]) {
            case "copy":
                copy(new File(part[1]), new File(part[2]));
                break;
            case "allow":
            case "deny":
                answerPermission(part[0].equals("allow"));
                break;
            case "recognize":
                Bundle results = new Bundle();
                // substring(10) skips "recognize " (9 letters and a space), so the result text may
                // contain spaces. It becomes the only result given to the latest recognizer.
                results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(line.substring(10))));
                shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results);
                break;
            case "wait":
                pass(Long.parseLong(part[1]));
                break;
            case "boot":
                // Alarms do not outlive a reboot.
                AlarmManager alarms = app.getSystemService(AlarmManager.class);
                for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
                    alarms.cancel(alarm.operation);
                    // Dropping the alarm from shown keeps device() from also printing "alarm gone"
                    // for it; the single "boot" line below stands in for them all.
                    shown.remove(action(alarm));
                }
                emit("boot (alarms cleared)");
                // Receivers may schedule alarms again here; settle(0) below then prints them as
                // new.
                app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
                break;
            case "background":
                // A batch that has already played is replaced rather than extended.
                if (backgroundRan) {
                    background.clear();
                    backgroundRan = false;
                }
                // substring(11) skips "background " (10 letters and a space).
                background.add(line.substring(11));
                // Queuing runs nothing, so no settle is needed.
                return;
            case "finish":
                activity.finish();
                // Runs the pause, stop and destroy callbacks after finish(), as the platform
                // would.
                controller.pause().stop().destroy();
                break;
            default:
                // Any other line is "channel method [json]". For example, "audio startClip
                // {"path":"$DATA/a.m4a"}" sends a Map argument. call() settles by itself, hence
                // the return.
                call(part[0], part[1], part.length > 2 ? json(new JSONTokener(part[2]).nextValue()) : null);
                return;
        }
        settle(0);
    }

    /** The Dart backgroundSync entrypoint: sends the background lines in order. */
    private void runBackground(BinaryMessenger messenger) {
        backgroundRan = true;
        for (String line : background) {
            String[] part = line.split("\\s+", 3);
            try {
                send(messenger, part[0], part[1], part.length > 2 ? json(new JSONTokener(part[2]).nextValue()) : null, "background " + part[0] + " " + part[1]);
            } catch (JSONException e) {
                // Malformed JSON fails with the offending line as the message.
                throw new IllegalArgumentException(line, e);
            }
        }
    }

    private void copy(File from, File to) throws IOException {
        // Creates missing directories and overwrites any existing target.
        to.getParentFile().mkdirs();
        Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
        if (!to.getName().endsWith(".wav")) {
            return;
        }
        // The media framework reads a 16-bit PCM WAV as one raw audio track.
        ByteBuffer wav = ByteBuffer.wrap(Files.readAllBytes(to.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        // Defaults used when no "fmt " chunk comes before "data".
        int channels = 1;
        int rate = 16000;
        for (int at = 12; at + 8 <= wav.limit(); ) {
            String id = new String(wav.array(), at, 4, java.nio.charset.StandardCharsets.US_ASCII);
            int size = wav.getInt(at + 4);
            if (id.equals("fmt ")) {
                // In "fmt ", the channel count follows the 8-byte header and the 2-byte format
                // tag; the sample rate comes right after it.
                channels = wav.getShort(at + 10);
                rate = wav.getInt(at + 12);
            } else if (id.equals("data")) {
                MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_RAW, rate, channels);
                // Only the first data chunk is registered, cut short at the end of the file. A
                // file with no data chunk registers no track.
                ShadowMediaExtractor.addTrack(DataSource.toDataSource(to.getCanonicalPath()), format,
                        Arrays.copyOfRange(wav.array(), at + 8, Math.min(wav.limit(), at + 8 + size)));
                return;
            }
            // Chunks are padded to an even length; a chunk of size 5 advances by 8 + 5 + 1 = 14
            // bytes.
            at += 8 + size + (size & 1);
        }
    }

    private void answerPermission(boolean allow) {
        // Answers the most recent permission request, so one must have been made first.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The zero-filled array reports every permission granted (PERMISSION_GRANTED is 0).
        int[] results = new int[request.requestedPermissions.length];
        if (allow) {
            shadowOf(app).grantPermissions(request.requestedPermissions);
        } else {
            // A first denial leaves the rationale to show, a second is "don't ask again".
            Arrays.fill(results, -1);
            // The rationale flag is set only for RECORD_AUDIO, whatever permissions were asked
            // for. A third or later denial also leaves it false.
            shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, ++denials == 1);
        }
        // Delivered as the platform does, closing the request so that another can open.
        ReflectionHelpers.setField(Activity.class, activity, "mHasCurrentPermissionsRequest", false);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    /** Lets ms pass on the device in steps of a second: due work runs and due alarms fire. */
    private void pass(long ms) {
        for (long step; ms > 0; ms -= step) {
            // For example, "wait 2500" runs as steps of 1000, 1000 and 500 ms, with alarms checked
            // after each step.
            step = Math.min(ms, 1000);
            waited += step;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step));
            AlarmManager alarms = app.getSystemService(AlarmManager.class);
            for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
                if (alarm.getTriggerAtMs() <= System.currentTimeMillis() + waited) {
                    String action = action(alarm);
                    emit("alarm fires " + action);
                    // Forgetting the alarm before it fires stops device() from also printing
                    // "alarm gone" for it.
                    shown.remove(action);
                    shadowOf(alarms).fireAlarm(alarm);
                }
            }
            settle(0);
        }
    }

    /**
     * Runs what is due on the main thread, gives started services their intents, answers the
     * recognizer and prints what shows, until no reply and no work run is under way, or until
     * replyWaitMs has passed while a reply is still awaited.
     */
    public void settle(long replyWaitMs) {
        long end = System.currentTimeMillis() + Math.max(replyWaitMs, 5000);
        long replyEnd = System.currentTimeMillis() + replyWaitMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            startServices();
            device();
            boolean working = workUnderWay();
            if (!working && (pendingReplies <= 0 || System.currentTimeMillis() > replyEnd) || System.currentTimeMillis() > end) {
                return;
            }
            try {
                // A short pause between passes lets replies and work arriving from other threads
                // make progress.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and stops waiting.
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /**
     * Each "run ..." log line counts +1 and each line containing " -> " counts -1. For example,
     * two runs with one finished gives 1, so work is still under way.
     */
    private boolean workUnderWay() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("WorkManager");
        int runs = 0;
        for (ShadowLog.LogItem log : logs) {
            runs += log.msg.startsWith("run ") ? 1 : log.msg.contains(" -> ") ? -1 : 0;
        }
        // Prints any new work lines as a side effect of this check.
        emit(null);
        return runs > 0;
    }

    /** Destroys the services still running, as the end of the app's process does. */
    public void stopServices() {
        services.values().forEach(ServiceController::destroy);
        services.clear();
    }

    private void startServices() {
        // Each started service must name its class in an explicit component. Every queued intent
        // is delivered in order.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            Class<? extends Service> type;
            try {
                type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            ServiceController<? extends Service> service = services.get(type);
            if (service == null) {
                service = Robolectric.buildService(type, intent).create();
                services.put(type, service);
            }
            service.withIntent(intent).startCommand(0, ++startId);
            // A service that stopped itself is destroyed and forgotten, so its next start goes
            // through onCreate again.
            if (shadowOf(service.get()).isStoppedBySelf()) {
                service.destroy();
                services.remove(type);
            }
        }
    }

    /**
     * Prints new, changed and removed notifications, notification channels, alarms and started
     * activities; answers the recognizer.
     */
    private void device() {
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        Map<String, Object> now = new LinkedHashMap<>();
        for (NotificationChannel channel : manager.getNotificationChannels()) {
            now.put("channel " + channel.getId(), "channel " + channel.getName());
        }
        for (StatusBarNotification posted : manager.getActiveNotifications()) {
            Notification n = posted.getNotification();
            now.put(posted.getTag() + ":" + posted.getId(), n);
            // Compared by identity: a notification posted again with a new object prints again
            // even if its text is unchanged.
            if (shown.get(posted.getTag() + ":" + posted.getId()) != n) {
                emit("notification " + n.extras.getCharSequence(Notification.EXTRA_TITLE) + " | " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
            }
        }
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            now.put(action(alarm), java.time.Instant.ofEpochMilli(alarm.getTriggerAtMs()));
        }
        for (Map.Entry<String, Object> entry : now.entrySet()) {
            Object before = shown.get(entry.getKey());
            // A channel prints when it is new or its name has changed; an alarm prints when it is
            // new or its time has changed.
            if (entry.getKey().startsWith("channel ") && !entry.getValue().equals(before)) {
                emit(entry.getValue().toString());
            } else if (entry.getValue() instanceof java.time.Instant && !entry.getValue().equals(before)) {
                emit("alarm " + entry.getKey() + " at " + entry.getValue());
            }
        }
        // Keys gone since the last pass print as removed notifications, or otherwise as "alarm
        // gone".
        for (Map.Entry<String, Object> entry : shown.entrySet()) {
            if (!now.containsKey(entry.getKey())) {
                emit(entry.getValue() instanceof Notification
                        ? "notification removed " + ((Notification) entry.getValue()).extras.getCharSequence(Notification.EXTRA_TITLE)
                        : "alarm gone " + entry.getKey());
            }
        }
        shown.clear();
        shown.putAll(now);
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
            activities.add(intent);
            emit("activity " + intent.getAction() + " " + intent.getData() + (intent.getType() == null ? "" : " " + intent.getType()));
        }
        SpeechRecognizer latest = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        // Each recognizer is answered only once, when it first appears.
        if (latest == null || latest == recognizer) {
            return;
        }
        recognizer = latest;
        Object state = ReflectionHelpers.callInstanceMethod(shadowOf(latest), "getState");
        Intent download = shadowOf(latest).getLatestModelDownloadIntent();
        // A download request records the language as pending, so the next support check reports
        // it, for example "fr-FR".
        if (download != null) {
            pending.add(download.getStringExtra("android.speech.extra.LANGUAGE"));
            emit("recognizer downloads " + pending.get(pending.size() - 1));
        } else if (ReflectionHelpers.getField(state, "recognitionSupportCallback") != null) {
            List<String> supported = new ArrayList<>(Arrays.asList("en-US", "fr-FR", "ar-SA", "de-DE"));
            shadowOf(latest).triggerSupportResult(new RecognitionSupport.Builder()
                    .setInstalledOnDeviceLanguages(installed).setPendingOnDeviceLanguages(pending)
                    .setSupportedOnDeviceLanguages(supported).build());
            // The support callback is delivered on the main looper, so it is idled once more for
            // the answer to reach the app.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The action that names an alarm's broadcast (one per reminder). */
    private static String action(ShadowAlarmManager.ScheduledAlarm alarm) {
        // This action is the key under which shown tracks the alarm.
        return shadowOf(alarm.operation).getSavedIntent().getAction();
    }

    /** JSON as the Dart side's codec sends it: maps, lists, strings, numbers, booleans, null. */
    static Object json(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Iterator<String> keys = ((JSONObject) value).keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, json(((JSONObject) value).get(key)));
            }
            return map;
        }
        if (value instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) value).length(); i++) {
                list.add(json(((JSONArray) value).get(i)));
            }
            return list;
        }
        // JSONObject.NULL becomes null; numbers, strings and booleans pass through as parsed.
        return value == JSONObject.NULL ? null : value;
    }

    static String text(Object value) {
        // For example, null gives "null", "granted" gives "\"granted\"", 1200 gives "1200", and
        // maps or lists give JSON text.
        return value == null ? "null" : value instanceof String ? JSONObject.quote((String) value) : String.valueOf(JSONObject.wrap(value));
    }
}
