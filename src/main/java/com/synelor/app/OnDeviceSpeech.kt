/*
 * On-device speech recognition through Android's SpeechRecognizer: whether the device can
 * recognise an audio file on the device, which languages its recognizer has installed, has
 * pending or supports, model downloads, and the transcription of a file. Each recognizer is made
 * on the calling (main) thread and destroyed once it has answered; errors come back as
 * "recognizer_error_CODE", or "on_device_unavailable" where the device has no such recognizer.
 */
package com.synelor.app

import android.content.Context
import android.content.Intent
import android.media.AudioFormat
import android.os.Build
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.speech.RecognitionListener
import android.speech.RecognitionSupport
import android.speech.RecognitionSupportCallback
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer

import java.io.File

object OnDeviceSpeech {
    private const val UNAVAILABLE = "on_device_unavailable"

    // Audio from a file (EXTRA_AUDIO_SOURCE) and the support check need API 33.
    fun supported(context: Context): Boolean =
        Build.VERSION.SDK_INT >= 33 && SpeechRecognizer.isOnDeviceRecognitionAvailable(context)

    fun languages(context: Context, callback: (Map<String, Any?>) -> Unit) {
        if (!supported(context)) return callback(mapOf("error" to UNAVAILABLE))
        val recognizer = SpeechRecognizer.createOnDeviceSpeechRecognizer(context)
        recognizer.checkRecognitionSupport(intent("en-US"), context.mainExecutor, object : RecognitionSupportCallback {
            override fun onSupportResult(support: RecognitionSupport) {
                recognizer.destroy()
                callback(mapOf(
                    "installed" to support.installedOnDeviceLanguages,
                    "pending" to support.pendingOnDeviceLanguages,
                    "supported" to support.supportedOnDeviceLanguages))
            }

            override fun onError(error: Int) {
                recognizer.destroy()
                callback(mapOf("error" to "recognizer_error_$error"))
            }
        })
    }

    fun downloadLanguage(context: Context, language: String) {
        if (!supported(context)) return
        val recognizer = SpeechRecognizer.createOnDeviceSpeechRecognizer(context)
        recognizer.triggerModelDownload(intent(language))
        recognizer.destroy()
    }

    /** Calls back once, with the best result's text or with the error. */
    fun transcribe(context: Context, file: File, language: String, callback: (String?, String?) -> Unit) {
        if (!supported(context)) return callback(null, UNAVAILABLE)
        val audio = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
        val recognizer = SpeechRecognizer.createOnDeviceSpeechRecognizer(context)
        var answered = false
        fun answer(text: String?, error: String?) {
            if (answered) return
            answered = true
            recognizer.destroy()
            audio.close()
            callback(text, error)
        }
        recognizer.setRecognitionListener(object : RecognitionListener {
            override fun onResults(results: Bundle) =
                answer(results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull() ?: "", null)

            override fun onError(error: Int) = answer(null, "recognizer_error_$error")
            override fun onReadyForSpeech(params: Bundle?) {}
            override fun onBeginningOfSpeech() {}
            override fun onRmsChanged(rmsdB: Float) {}
            override fun onBufferReceived(buffer: ByteArray?) {}
            override fun onEndOfSpeech() {}
            override fun onPartialResults(partialResults: Bundle?) {}
            override fun onEvent(eventType: Int, params: Bundle?) {}
        })
        recognizer.startListening(intent(language)
            .putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE, audio)
            .putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE_CHANNEL_COUNT, 1)
            .putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE_ENCODING, AudioFormat.ENCODING_PCM_16BIT)
            .putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE_SAMPLING_RATE, AudioDecoder.SAMPLE_RATE))
    }

    private fun intent(language: String) = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
        .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
        .putExtra(RecognizerIntent.EXTRA_LANGUAGE, language)
}
