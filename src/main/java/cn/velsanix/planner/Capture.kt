/*
 * The input page (Page.INPUT): one draft text field that writes every edit and caret move through
 * planner.input, and the ways to fill or leave the draft: voice and paste (both append through
 * planner.append), 整理 to parse it, 手动记一条 to open an empty editor, and 清空 behind a
 * confirmation. Text written from elsewhere (paste, voice, a share) replaces the field's text.
 * Leaving the page disposes CaptureDispose, which stops any running speech recognition.
 */
package cn.velsanix.planner

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp

@Composable
fun Capture(planner: Planner, activity: MainActivity) {
    val input = planner.batch.input
    val field = remember { mutableStateOf(TextFieldValue(input, TextRange(planner.batch.caret.coerceIn(0, input.length)))) }
    // "clear" while the clear confirmation is open; empty otherwise.
    val pending = remember { mutableStateOf("") }
    // Paste, voice and shares change the draft without passing through the field; the field then
    // takes the new text with the caret the planner set.
    LaunchedEffect(input) {
        if (captureFieldValue(field).text != input) {
            setCaptureFieldValue(field, TextFieldValue(input, TextRange(planner.batch.caret.coerceIn(0, input.length))))
        }
    }
    DisposableEffect(activity) { CaptureDispose(activity.speech) }
    val listening = activity.speech.listening

    Column(gutter.fillMaxSize().padding(top = 12.dp, bottom = 12.dp)) {
        OutlinedTextField(
            captureFieldValue(field),
            { onCaptureFieldChange(planner, field, it) },
            Modifier.fillMaxWidth().weight(1f),
            placeholder = { Text("写下要记的事，可以一次写好几件，例如：明天下午三点和王老师开会") },
            shape = sheet,
        )
        if (listening) Hint("正在听，说完后文字会插入草稿")
        if (planner.parsing) Hint("正在整理，返回可取消")
        Strip {
            Tool(Symbol.MIC, if (listening) "停止语音输入" else "语音输入") {
                if (listening) activity.speech.cancel() else activity.ask("voice")
            }
            Tap("粘贴") { activity.paste() }
            Tap("手动记一条") { planner.editor() }
            Tap("清空", enabled = planner.draft) { setCaptureText(pending, "clear") }
        }
        // Picks from an earlier parse stay in the batch until they are confirmed or cleared.
        if (planner.batch.picks.isNotEmpty()) Tap("继续核对 ${planner.batch.picks.size} 条候选") { planner.go(Page.REVIEW) }
        Primary(if (planner.parsing) "整理中…" else "整理", enabled = !planner.parsing && input.isNotBlank()) {
            onCaptureSubmit(planner, pending)
        }
    }
    if (captureDraftText(pending) == "clear") Notice(
        "清空草稿？",
        "输入的文字和尚未保存的候选都会移除，已保存的事项保持不变。",
        "清空",
        { setCaptureText(pending, "") },
        { onCaptureSubmit(planner, pending) },
    )
}
