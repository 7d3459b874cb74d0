/*
 * J1 microphone permission, J2 clip recording and J3 field-session recording, through the audio
 * channel.
 */
package com.synelor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.shadows.ShadowStatFs;

/**
 * Covers the audio channel's permission and recording calls. Each test drives a fresh host through
 * call and line commands.
 */
public class AudioChannelTest extends ChannelTest {
    /**
     * Asks for the microphone and allows it, so recording calls made afterwards have permission.
     */
    private void allow() {
        host.call("audio", "requestMicrophoneAccess", null);
        line("allow");
    }

    @Test
    public void permissionIsAskedAndAnswered() {
        assertEquals("denied", ok("audio", "microphoneAccess"));
        // The reply waits on the dialog, so no answer comes back until the allow line answers it.
        assertNull(host.call("audio", "requestMicrophoneAccess", null));
        line("allow");
        assertTrue(printed("audio requestMicrophoneAccess -> success \"granted\""));
        assertEquals("granted", ok("audio", "requestMicrophoneAccess"));
        ok("audio", "openAppSettings");
        assertTrue(printed("activity android.settings.APPLICATION_DETAILS_SETTINGS package:com.synelor.app"));
    }

    @Test
    public void aSecondDenialIsPermanent() {
        host.call("audio", "requestMicrophoneAccess", null);
        line("deny");
        assertEquals("denied", ok("audio", "microphoneAccess"));
        assertNull(host.call("audio", "requestMicrophoneAccess", null));
        // While a request is still open, a second request is refused.
        assertError("permission_pending", call("audio", "requestMicrophoneAccess"));
        // The second denial clears the rationale, so both calls below answer permanently_denied at
        // once.
        line("deny");
        assertEquals("permanently_denied", ok("audio", "microphoneAccess"));
        assertEquals("permanently_denied", ok("audio", "requestMicrophoneAccess"));
    }

    @Test
    public void clipIsRecordedAndStoppedOnce() {
        String clip = host.data() + "/clips/a.m4a";
        assertError("permission_required", call("audio", "startClip", "path", clip));
        allow();
        ok("audio", "startClip", "path", clip, "maxDurationMs", 500);
        assertError("capture_active", call("audio", "startClip", "path", clip));
        line("wait 1200");
        // The test expects the 1200 ms waited, although maxDurationMs was 500.
        assertEquals(1200, ok("audio", "stopClip"));
        assertError("capture_missing", call("audio", "stopClip"));
        ok("audio", "startClip", "path", clip);
        // A cancelled clip leaves nothing to stop.
        ok("audio", "cancelClip");
        assertError("capture_missing", call("audio", "stopClip"));
    }

    @Test
    public void clipNeedsAPathInsideDataAndFreeStorage() {
        allow();
        // Paths outside the data directory, paths escaping it through "..", and blank paths are
        // all refused.
        assertError("invalid_path", call("audio", "startClip", "path", "/tmp/a.m4a"));
        assertError("invalid_path", call("audio", "startClip", "path", host.data() + "/../x/a.m4a"));
        assertError("invalid_path", call("audio", "startClip", "path", " "));
        // Only 10 of 100 blocks are left free.
        ShadowStatFs.registerStats(host.data(), 100, 10, 10);
        assertError("storage_low", call("audio", "startClip", "path", host.data() + "/clips/a.m4a"));
    }

    @Test
    public void fieldSessionShowsItsNotificationWhileRecording() {
        assertError("permission_required", call("audio", "startForegroundSession"));
        allow();
        // Set before the service starts, so its channel (made in onCreate) and its notification
        // take the chosen language.
        ok("jobs", "setLanguage", "language", "ar");
        ok("audio", "startForegroundSession");
        assertTrue(printed("notification BEEZ \u064a\u0633\u062c\u0651\u0644 | \u064a\u064f\u0633\u062c\u064e\u0651\u0644 \u0635\u0648\u062a \u062c\u0644\u0633\u0629 \u0627\u0644\u0639\u0645\u0644. \u0627\u0636\u063a\u0637 \u0644\u0644\u0641\u062a\u062d."));
        assertTrue(printed("channel \u0627\u0644\u062a\u0633\u062c\u064a\u0644"));
        ok("audio", "stopForegroundSession");
        // The stop removes the notification, and device() prints the removal.
        assertTrue(printed("notification removed BEEZ \u064a\u0633\u062c\u0651\u0644"));
    }
}
