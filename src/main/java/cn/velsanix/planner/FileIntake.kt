/*
 * Opening a file always throws an unavailable IntakeError whose message points users to sharing or
 * pasting text.
 */
package cn.velsanix.planner

import android.content.Context
import android.net.Uri

object FileIntake {
    suspend fun open(context: Context, uri: Uri, progress: (String) -> Unit): Scan = throw IntakeError(
        "unavailable",
        "当前版本支持文字分享和粘贴",
    )
}
