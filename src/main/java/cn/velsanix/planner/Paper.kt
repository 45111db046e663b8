/*
 * Shared look-and-feel helpers for the planner's Compose screens: Paper picks a light or dark
 * Material color scheme from an integer theme setting, and the other composables read those colors
 * back through palette. Paper must wrap any screen that uses them, because palette only reflects
 * whatever MaterialTheme is currently in effect. The small wrappers fix sizes, shapes and
 * accessibility semantics for icons, buttons, headings, scrolling columns and confirm dialogs. Two
 * plain functions build the reminder and item status strings shown beside items.
 */
package cn.velsanix.planner

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.asComposePath
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.graphics.PathParser

/**
 * Corner shape shared by Primary buttons and any other caller, so large surfaces have matching
 * 16dp corners.
 */
internal val sheet = RoundedCornerShape(16.dp)
/**
 * Full width with 20dp side margins; Stack builds on it, so every scrolling screen gets the same
 * side inset.
 */
internal val gutter = Modifier.fillMaxWidth().padding(horizontal = 20.dp)

/**
 * Theme 2 always means dark, and theme 0 follows the system setting; any other value gives the
 * light scheme.
 */
@Composable
fun isPaperDark(theme: Int) = theme == 2 || (theme == 0 && isSystemInDarkTheme())

/**
 * Only the listed roles are overridden; every other color role keeps the Material default for the
 * chosen light or dark scheme.
 */
@Composable
fun Paper(theme: Int, content: @Composable () -> Unit) {
    val scheme = if (isPaperDark(theme)) darkColorScheme(
        primary = Color(0xFF96D4BA),
        onPrimary = Color(0xFF10291D),
        secondaryContainer = Color(0xFF253D33),
        background = Color(0xFF101614),
        onBackground = Color(0xFFEEF3F0),
        surface = Color(0xFF19211E),
        onSurface = Color(0xFFEEF3F0),
        onSurfaceVariant = Color(0xFFADBDB5),
        error = Color(0xFFFFADA6),
        outline = Color(0xFF82948B),
        outlineVariant = Color(0xFF384C43),
    ) else lightColorScheme(
        primary = Color(0xFF226552),
        onPrimary = Color.White,
        secondaryContainer = Color(0xFFE2EFE8),
        background = Color(0xFFF8F9F6),
        onBackground = Color(0xFF1D2824),
        surface = Color.White,
        onSurface = Color(0xFF1D2824),
        onSurfaceVariant = Color(0xFF58655F),
        error = Color(0xFFA13D37),
        outline = Color(0xFF718077),
        outlineVariant = Color(0xFFDFE5E0),
    )
    MaterialTheme(colorScheme = scheme, content = content)
}

/**
 * Reads the current MaterialTheme at composition time, so these colors apply only inside Paper.
 */
val palette: ColorScheme @Composable get() = MaterialTheme.colorScheme

/**
 * The second ink: the muted text color of the current scheme, for lines that sit below the main
 * text, such as Today's briefing and its empty-day message.
 */
val Ink2: Color @Composable get() = palette.onSurfaceVariant

@Composable
fun Glyph(
    symbol: Symbol,
    color: Color = palette.primary,
    size: Dp = 22.dp,
) {
    // Keyed on symbol, so the path string is parsed once per symbol rather than on every
    // recomposition.
    val vector = remember(symbol) { PathParser.createPathFromPathData(symbol.path).asComposePath() }
    Canvas(Modifier.size(size)) {
        // Symbol paths are laid out on a 24x24 grid and scaled to the canvas.
        val sx = this.size.width / 24f
        val sy = this.size.height / 24f
        // The stroke is drawn inside the scale transform, so 1.8 is in grid units and grows with
        // the canvas. At 22dp on a density-2 screen, sx = 44 / 24 ≈ 1.83, giving a stroke of about
        // 3.3px.
        val stroke = Stroke(1.8f, cap = StrokeCap.Round, join = StrokeJoin.Round)
        withTransform({ scale(sx, sy, Offset.Zero) }) { drawPath(vector, color, style = stroke) }
    }
}

/**
 * The glyph is drawn on a bare Canvas with no semantics of its own, so the label here is what
 * screen readers announce. The 48dp size keeps the touch target usable.
 */
@Composable
fun Tool(symbol: Symbol, label: String, onClick: () -> Unit) {
    IconButton(onClick = onClick, Modifier.size(48.dp).semantics { contentDescription = label }) { Glyph(symbol) }
}

@Composable
fun Hint(value: String, emphasized: Boolean = false) {
    // Blank text emits nothing at all, so no empty line takes up layout space.
    if (value.isNotBlank()) Text(
        text = value,
        color = if (emphasized) palette.error else palette.onSurfaceVariant,
        fontSize = 14.sp,
        lineHeight = 21.sp,
    )
}

@Composable
internal fun Head(value: String) {
    Text(value, Modifier.padding(top = 18.dp, bottom = 8.dp).semantics { heading() }, fontSize = 17.sp, lineHeight = 24.sp, fontWeight = FontWeight.SemiBold)
}

/**
 * The active state is exposed as selected semantics and as the filled secondaryContainer
 * background. Inactive buttons stay transparent.
 */
@Composable
internal fun Tap(title: String, selected: Boolean = false, enabled: Boolean = true, onClick: () -> Unit) {
    TextButton(
        onClick = onClick,
        Modifier.heightIn(min = 48.dp).semantics { this.selected = selected },
        enabled = enabled,
        shape = RoundedCornerShape(12.dp),
        colors = ButtonDefaults.textButtonColors(containerColor = if (selected) palette.secondaryContainer else Color.Transparent),
    ) { Text(title, fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Medium) }
}

@Composable
internal fun Primary(label: String, enabled: Boolean = true, action: () -> Unit) {
    Button(onClick = action, Modifier.fillMaxWidth().heightIn(min = 52.dp), enabled = enabled, shape = sheet) {
        Text(label, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
    }
}

@Composable
internal fun Line() = HorizontalDivider(color = palette.outlineVariant)

@Composable
internal fun Stack(content: @Composable ColumnScope.() -> Unit) {
    // verticalScroll comes before the bottom padding, so the 28dp sits inside the scrolled content
    // and is only reached at the end of the list.
    Column(gutter.verticalScroll(rememberScrollState()).padding(bottom = 28.dp), content = content)
}

@Composable
internal fun Strip(content: @Composable RowScope.() -> Unit) {
    FlowRow(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(4.dp), content = content)
}

/**
 * Tapping outside the dialog and pressing the fixed cancel button both call close; only the
 * confirm button calls ok.
 */
@Composable
internal fun Notice(
    label: String,
    detail: String,
    confirm: String,
    close: () -> Unit,
    ok: () -> Unit,
) = AlertDialog(
    onDismissRequest = close,
    confirmButton = { Tap(confirm, onClick = ok) },
    dismissButton = { Tap("取消", onClick = close) },
    title = { Text(label) },
    text = { Text(detail) },
)

/**
 * Null means no reminder, and zero means a reminder at the exact time. For example, 15 gives the
 * "15 minutes early" text.
 */
fun minuteText(value: Int?) = when (value) {
    null -> "这次不提醒"
    0 -> "准时提醒"
    else -> "提前 $value 分钟"
}

/**
 * Null or blank parts are dropped before joining with " · ". minuteText never returns blank, so
 * the reminder part is always present. For example, state text "Done", no target, 10 minutes and
 * no reason gives "Done · 提前 10 分钟".
 */
internal fun stateText(item: Item) = listOf(item.state.text, item.target?.name, minuteText(item.minutes), item.reason)
    .filter { !it.isNullOrBlank() }.joinToString(" · ")
