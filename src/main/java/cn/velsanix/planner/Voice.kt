/*
 * Speech input for the draft. start creates a recognizer on first use (on-device when asked and
 * the system offers it from API 31, otherwise the system service), listens once in Mandarin and
 * appends the best recognised text through planner.append; a recognizer error becomes the
 * planner's error message. listening is Compose state, so the screens follow it. cancel stops
 * and releases the recognizer; the next start builds a fresh one.
 */
package cn.velsanix.planner

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class Voice(private val activity: MainActivity) {
    var listening by mutableStateOf(false)
        private set
    private var recognizer: SpeechRecognizer? = null

    fun start(onDevice: Boolean, planner: Planner) {
        cancel()
        val created = runCatching {
            if (onDevice && Build.VERSION.SDK_INT >= 31) SpeechRecognizer.createOnDeviceSpeechRecognizer(activity)
            else SpeechRecognizer.createSpeechRecognizer(activity)
        }.getOrNull()
        if (created == null) {
            planner.error = "本机没有可用的语音识别服务，请改用键盘输入"
            return
        }
        recognizer = created
        created.setRecognitionListener(object : RecognitionListener {
            override fun onReadyForSpeech(params: Bundle?) {}
            override fun onBeginningOfSpeech() {}
            override fun onRmsChanged(rmsdB: Float) {}
            override fun onBufferReceived(buffer: ByteArray?) {}
            override fun onEndOfSpeech() {}
            override fun onPartialResults(partialResults: Bundle?) {}
            override fun onEvent(eventType: Int, params: Bundle?) {}

            override fun onResults(results: Bundle?) {
                val text = results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull().orEmpty()
                release(created)
                planner.append(text)
            }

            override fun onError(error: Int) {
                release(created)
                planner.error = message(error)
            }
        })
        val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE, "zh-CN")
            .putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1)
            .putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, onDevice)
        runCatching { created.startListening(intent) }
            .onSuccess { listening = true }
            .onFailure {
                release(created)
                planner.error = "语音识别未能启动，请稍后重试"
            }
    }

    fun cancel() {
        recognizer?.let { runCatching { it.cancel() } }
        recognizer?.let(::release)
    }

    /** Destroys the given recognizer; only the current one also clears listening. */
    private fun release(which: SpeechRecognizer) {
        runCatching { which.destroy() }
        if (recognizer === which) {
            recognizer = null
            listening = false
        }
    }

    private fun message(error: Int) = when (error) {
        SpeechRecognizer.ERROR_NO_MATCH, SpeechRecognizer.ERROR_SPEECH_TIMEOUT -> "没有听清，请再说一次"
        SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS -> "未获麦克风授权，可继续手动记录"
        SpeechRecognizer.ERROR_NETWORK, SpeechRecognizer.ERROR_NETWORK_TIMEOUT -> "网络不可用，语音识别未完成"
        SpeechRecognizer.ERROR_RECOGNIZER_BUSY -> "语音识别正忙，请稍后重试"
        SpeechRecognizer.ERROR_AUDIO -> "麦克风录音出错，请重试"
        else -> "语音识别失败，请重试或改用键盘输入"
    }
}
