/*
 * Helpers keep a capture field's Compose state and forward its edits and submits to a Planner.
 */
package cn.velsanix.planner

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue

private fun captureDraftText(state: MutableState<String>): String = state.value
private fun captureFieldValue(state: MutableState<TextFieldValue>): TextFieldValue = state.value

private fun setCaptureText(state: MutableState<String>, value: String) {
  state.value = value
}

private fun setCaptureFieldValue(state: MutableState<TextFieldValue>, value: TextFieldValue) {
  state.value = value
}

private fun onCaptureFieldChange(
  planner: Planner,
  state: MutableState<TextFieldValue>,
  value: TextFieldValue
) {
  // Stores the value before notifying the planner, passing the text, then the selection end, then
  // its start.
  setCaptureFieldValue(state, value)
  planner.input(value.text, value.selection.end, value.selection.start)
}

private fun onCaptureSubmit(
  planner: Planner,
  draft: MutableState<String>
) {
  // Only the exact text "clear" clears the draft; any other text is parsed, and both paths empty
  // the draft.
  if (captureDraftText(draft) == "clear") planner.clearDraft() else planner.parse()
  setCaptureText(draft, "")
}
