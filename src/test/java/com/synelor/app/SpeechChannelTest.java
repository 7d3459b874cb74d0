/*
 * J4 speech status, J5 on-device speech, J6 Whisper transcription and J7 decoding to 16 kHz WAV,
 * through the speech channel.
 */
package com.synelor.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.speech.SpeechRecognizer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowSpeechRecognizer;

public class SpeechChannelTest extends ChannelTest {
    @Test
    public void statusDescribesTheDevice() {
        Map<?, ?> status = (Map<?, ?>) ok("speech", "status");
        // The status map lists exactly these keys, in this order.
        assertEquals(Arrays.asList("sdk", "onDevice", "whisper", "cores", "memoryMb", "model", "manufacturer"), Arrays.asList(status.keySet().toArray()));
        assertEquals(true, status.get("onDevice"));
        assertEquals(true, status.get("whisper"));
        // memoryMb comes back as a long, and the host reports 4096.
        assertEquals(4096L, status.get("memoryMb"));
        // onDevice follows SpeechRecognizer's on-device availability.
        ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(false);
        assertEquals(false, ((Map<?, ?>) ok("speech", "status")).get("onDevice"));
    }

    @Test
    public void onDeviceRecognizerListsDownloadsAndTranscribes() {
        Map<?, ?> languages = (Map<?, ?>) ok("speech", "onDeviceLanguages");
        // The host recognizer has only en-US installed, and it lists fr-FR among the supported
        // languages.
        assertEquals(Arrays.asList("en-US"), languages.get("installed"));
        assertTrue(((java.util.List<?>) languages.get("supported")).contains("fr-FR"));
        ok("speech", "downloadLanguage", "language", "fr-FR");
        // downloadLanguage triggers a model download, which DeviceHost prints.
        assertTrue(printed("recognizer downloads fr-FR"));
        line("copy example/tone.wav $DATA/a.wav");
        // No answer comes until the recognizer reports, so call returns null here.
        assertNull(host.call("speech", "transcribeOnDevice", map("path", host.data() + "/a.wav", "language", "en-US")));
        // The language argument reaches the recognizer as EXTRA_LANGUAGE.
        assertEquals("en-US", shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).getLastRecognizerIntent().getStringExtra("android.speech.extra.LANGUAGE"));
        line("recognize hello there");
        // The first recognition result becomes the text, the error is null, and ms reads 0 here.
        assertTrue(printed("speech transcribeOnDevice -> success {\"text\":\"hello there\",\"error\":null,\"ms\":0}"));
        // A file that does not exist is refused with invalid_path.
        assertError("invalid_path", call("speech", "transcribeOnDevice", "path", host.data() + "/missing.wav"));
    }

    @Test
    public void recognizerErrorsComeBackInTheErrorField() {
        line("copy example/tone.wav $DATA/a.wav");
        host.call("speech", "transcribeOnDevice", map("path", host.data() + "/a.wav"));
        SpeechRecognizer recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        shadowOf(recognizer).triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
        // settle runs the pending work so that the delayed answer gets delivered.
        host.settle(0);
        // ERROR_NO_MATCH (7) comes back as a successful answer whose error field reads
        // recognizer_error_7, with no text.
        assertTrue(printed("speech transcribeOnDevice -> success {\"text\":null,\"error\":\"recognizer_error_7\",\"ms\":0}"));
        // The recognizer is destroyed once it has answered.
        assertTrue(shadowOf(recognizer).isDestroyed());
        ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(false);
        // When on-device recognition is unavailable, both calls succeed and carry
        // on_device_unavailable in the error field.
        assertEquals("on_device_unavailable", ((Map<?, ?>) ok("speech", "transcribeOnDevice", "path", host.data() + "/a.wav")).get("error"));
        assertEquals("on_device_unavailable", ((Map<?, ?>) ok("speech", "onDeviceLanguages")).get("error"));
    }

    @Test
    public void whisperTranscribesInBothSlots() {
        line("copy example/tone.wav $DATA/a.wav");
        // The host accepts any file as a Whisper model, so README.md stands in as one.
        line("copy README.md $DATA/models/tiny.bin");
        String audio = host.data() + "/a.wav";
        String model = host.data() + "/models/tiny.bin";
        Map<?, ?> fast = (Map<?, ?>) ok("speech", "transcribeWhisper", "path", audio, "model", model, "language", "en");
        assertEquals("en", fast.get("language"));
        // The tone file is 0.5 s long, which the host's text reports as 0.50 seconds.
        assertEquals("heard 0.50 seconds of audio", fast.get("text"));
        assertTrue(fast.containsKey("loadMs") && fast.containsKey("ms"));
        Map<?, ?> refine = (Map<?, ?>) ok("speech", "transcribeWhisper", "path", audio, "model", model, "slot", "refine");
        // The refine slot, given no language, reports "auto".
        assertEquals("auto", refine.get("language"));
        ok("speech", "releaseRefineModel");
        // After releaseRefineModel, a refine call still transcribes.
        assertEquals("heard 0.50 seconds of audio", ((Map<?, ?>) ok("speech", "transcribeWhisper", "path", audio, "model", model, "slot", "refine")).get("text"));
        // A missing model, or audio outside the app's data folder, both give invalid_path.
        assertError("invalid_path", call("speech", "transcribeWhisper", "path", audio, "model", host.data() + "/models/none.bin"));
        assertError("invalid_path", call("speech", "transcribeWhisper", "path", "/tmp/a.wav", "model", model));
    }

    @Test
    public void decodeWavWrites16kMonoWav() throws Exception {
        line("copy example/tone.wav $DATA/in/tone.wav");
        String out = host.data() + "/out/tone16k.wav";
        assertNull(ok("speech", "decodeWav", "path", host.data() + "/in/tone.wav", "out", out));
        ByteBuffer wav = ByteBuffer.wrap(Files.readAllBytes(Paths.get(out))).order(ByteOrder.LITTLE_ENDIAN);
        // 0.5 s at 44.1 kHz stereo is 22050 frames, which become 8000 samples at 16 kHz.
        assertEquals(44 + 16000, wav.limit());
        // The header reads PCM format 1 at offset 20, 1 channel at 22 and 16000 Hz at 24. The data
        // size at 40, divided by 2 bytes per sample, gives 8000.
        assertArrayEquals(new int[] {1, 1, 16000, 8000}, new int[] {wav.getShort(20), wav.getShort(22), wav.getInt(24), wav.getInt(40) / 2});
        line("copy README.md $DATA/in/notes.txt");
        // A file that is not audio gives decode_failed.
        assertError("decode_failed", call("speech", "decodeWav", "path", host.data() + "/in/notes.txt", "out", out));
        // An output path outside the data folder gives invalid_path.
        assertError("invalid_path", call("speech", "decodeWav", "path", host.data() + "/in/tone.wav", "out", "/tmp/x.wav"));
    }
}
