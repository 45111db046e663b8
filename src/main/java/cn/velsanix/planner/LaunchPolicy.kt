/*
 * Pure helpers for shared text and result maps that touch no state.
 */
package cn.velsanix.planner

object LaunchPolicy {
    /**
     * Returns null for null input, input longer than 32,000 characters or text that is blank after
     * trimming, so "  hi \n" gives "hi".
     */
    fun shared(raw: CharSequence?): String? {
        if (raw == null || raw.length > 32_000) return null
        return raw.toString().trim().takeIf { it.isNotBlank() }
    }

    fun appendShared(current: String, addition: String): String = when {
        // 已是相同内容或末行已是该内容时不再追加.
        current == addition || current.endsWith("\n$addition") -> current
        // For example "a" plus "b" gives "a\nb", while "a\n" plus "b" gives "a\nb" without a blank
        // line.
        current.isEmpty() || current.endsWith('\n') -> current + addition
        else -> "$current\n$addition"
    }

    /**
     * An empty map gives false, so at least one result is needed.
     */
    fun allGranted(results: Map<String, Boolean>): Boolean = results.isNotEmpty() && results.values.all { it }
}
