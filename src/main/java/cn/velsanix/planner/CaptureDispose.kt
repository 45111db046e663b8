/*
 * Cancels the held Voice when Compose disposes the effect that returned this.
 */
package cn.velsanix.planner

import androidx.compose.runtime.DisposableEffectResult

class CaptureDispose(private val voice: Voice) : DisposableEffectResult {
    override fun dispose() = voice.cancel()
}
