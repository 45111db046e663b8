/*
 * Turns incoming share and digest intents into Compose state and, once the planner is ready, shows
 * confirmation dialogs that pass the accepted content to the planner or its tools. The permission
 * dialog is driven by the request string: "voice" means the microphone, "calendar" means calendar
 * access, and any other non-empty value means notifications. Permission results update planner
 * access and record in the "denied" preferences which permissions the system will no longer prompt
 * for. The dialog reads that record to send the user to app settings instead of requesting again.
 * Speech recognition is cancelled whenever the activity pauses or is destroyed.
 */
package cn.velsanix.planner

import android.Manifest
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.speech.SpeechRecognizer
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.edit
import androidx.core.view.WindowInsetsControllerCompat

class MainActivity : ComponentActivity() {
    /**
     * Obtained through viewModels, so the planner outlives configuration changes while this
     * activity is recreated.
     */
    internal val planner: Planner by viewModels()
    val speech = Voice(this)
    /**
     * An empty string means no permission dialog is shown; ask sets it and every dialog button
     * clears it.
     */
    private var request by mutableStateOf("")
    // Remembers permissions the system no longer asks for
    private val denied by lazy { getSharedPreferences("denied", MODE_PRIVATE) }
    /**
     * Receives a map from permission name to granted flag. A key is stored as true only when it
     * was refused and no rationale is offered, meaning the system will not prompt again. A later
     * grant, or a refusal that still allows a prompt, resets it to false. When the microphone was
     * just granted on the input page, the voice dialog reopens so the user can start recognition.
     */
    private val permissions = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        planner.updateAccess()
        planner.setError(if (!LaunchPolicy.allGranted(it)) "未获授权，可继续手动记录或仅存应用" else "已授权，请重新核对后再操作")
        it.forEach { entry -> denied.edit { putBoolean(entry.key, !entry.value && !shouldShowRequestPermissionRationale(entry.key)) } }
        if (it[Manifest.permission.RECORD_AUDIO] == true && planner.page == Page.INPUT) request = "voice"
    }
    private var sharedText by mutableStateOf("")
    private var sharedUri: Uri? by mutableStateOf(null)
    /**
     * Holds a DAILY or WEEKLY action until the planner is ready to open the matching panel.
     */
    internal var digestAction by mutableStateOf("")
    /**
     * Only plain-text ACTION_SEND is read as a share. Both a thrown exception and a null result
     * from LaunchPolicy.shared produce the error message. Accepted text clears any pending file
     * share.
     */
    private fun receive(input: Intent) {
        if (input.action == Intent.ACTION_SEND && input.type == "text/plain") {
            runCatching { LaunchPolicy.shared(input.getCharSequenceExtra(Intent.EXTRA_TEXT)) }
                .getOrNull()
                ?.let {
                    sharedUri = null
                    sharedText = it
                }
                ?: planner.setError("分享的文字为空、格式不对或超过 32000 字，请分段粘贴")
        }
        if (input.action in setOf(DigestReceiver.DAILY, DigestReceiver.WEEKLY)) {
            digestAction = input.action.orEmpty()
        }
    }
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        receive(intent)
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs only on a fresh start, so recreation after rotation does not offer the same share
        // again. Intents arriving while the activity is alive come through onNewIntent.
        if (savedInstanceState == null) receive(intent)
        // Loading the space clears the error, so a share refused before it has loaded is told
        // again once it has.
        var refused = if (planner.ready) "" else planner.error
        enableEdgeToEdge()
        setContent {
            Paper(planner.prefs.theme) {
                val dark = isPaperDark(planner.prefs.theme)
                // Runs after each composition, keeping system bar icons readable. A dark theme
                // gets light icons, and a light theme gets dark icons.
                SideEffect {
                    WindowInsetsControllerCompat(window, window.decorView).apply {
                        isAppearanceLightStatusBars = !dark
                        isAppearanceLightNavigationBars = !dark
                    }
                }
                Screens(planner, this)
                LaunchedEffect(planner.ready) { if (planner.ready && refused.isNotEmpty()) planner.setError(refused).also { refused = "" } }
                // System back and the header's 返回 stop speech and step back through the planner;
                // on the Today page back leaves the app.
                BackHandler(planner.page != Page.TODAY) {
                    speech.cancel()
                    planner.back()
                }
                // The action is cleared even when the panel is not opened, for example without the
                // BRIEF benefit or while editing, so a tap is consumed only once.
                LaunchedEffect(planner.ready, digestAction) {
                    if (planner.ready && digestAction.isNotEmpty()) {
                        if (planner.tools.has(Benefit.BRIEF) && planner.page != Page.EDIT) {
                            planner.tools.open(if (digestAction == DigestReceiver.WEEKLY) Panel.WEEK else Panel.TODAY)
                        }
                        digestAction = ""
                    }
                }
                if (planner.ready && sharedText.isNotEmpty()) {
                    val text = sharedText
                    // The owner and append flag are captured when the dialog is composed. The
                    // click re-checks them, so switching space or starting work in between makes
                    // confirmation a no-op.
                    val owner = planner.owner
                    val append = planner.page != Page.EDIT && !planner.busy && !planner.parsing && !speech.listening
                    Notice(
                        "将分享的文字加入草稿？",
                        if (append) "只会追加到本机当前空间的草稿末尾，整理后仍需确认。\n${text.take(100)}" else "请完成当前操作后再分享，原有内容保持不变。",
                        if (append) "追加文字" else "知道了",
                        { sharedText = "" },
                        {
                            sharedText = ""
                            if (append && owner == planner.owner && !planner.busy && !planner.parsing && planner.page != Page.EDIT) {
                                val value = LaunchPolicy.appendShared(planner.batch.input, text)
                                planner.go(Page.INPUT)
                                // appendShared returning the unchanged draft means the same text
                                // already ends the draft. Otherwise the new draft is set with the
                                // cursor at its end.
                                if (value == planner.batch.input) planner.setError("草稿末尾已有相同文字")
                                else planner.input(value, value.length)
                            }
                        }
                    )
                }
                if (planner.ready && sharedUri != null) {
                    val uri = sharedUri!!
                    // Capture needs the DOCUMENT benefit, no edit in progress and no busy planner.
                    // If any condition fails, the dialog only explains and the file is never read.
                    val capture = planner.tools.has(Benefit.DOCUMENT) && planner.page != Page.EDIT && !planner.busy
                    Notice(
                        "识别分享的文件？",
                        if (capture) "只在本机读取本次分享，校对后再选择是否保存。" else "请先完成当前编辑或核实文件识别权益，再重新分享。尚未读取文件。",
                        if (capture) "在本机识别" else "知道了",
                        { sharedUri = null },
                        {
                            sharedUri = null
                            // The benefit is checked again at click time because it may have
                            // changed while the dialog was open.
                            if (capture && planner.tools.has(Benefit.DOCUMENT)) {
                                planner.tools.open(Panel.FILES)
                                planner.tools.read(uri)
                            }
                        }
                    )
                }
                if (request.isNotEmpty()) {
                    val item = request
                    val voice = item == "voice"
                    val microphone = granted(this, Manifest.permission.RECORD_AUDIO)
                    // On-device recognition is queried only on API 31 and later. Any exception
                    // from the query counts as unavailable.
                    val available = Build.VERSION.SDK_INT >= 31 &&
                        runCatching { SpeechRecognizer.isOnDeviceRecognitionAvailable(this) }.getOrDefault(false)
                    // The system stops showing the prompt once a permission was refused for good
                    val blocked = (if (item == "voice") listOf(Manifest.permission.RECORD_AUDIO)
                        else if (item == "calendar") listOf(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR)
                        else if (Build.VERSION.SDK_INT >= 33) listOf(Manifest.permission.POST_NOTIFICATIONS) else emptyList())
                        .any { !granted(this, it) && denied.getBoolean(it, false) && !shouldShowRequestPermissionRationale(it) }
                    AlertDialog(
                        onDismissRequest = { request = "" },
                        title = { Text(if (item == "voice") "语音输入" else if (item == "calendar") "使用系统日历" else "开启待办提醒") },
                        text = { Text(
                            if (blocked) "系统已停止询问此权限。可前往应用设置开启，或取消并继续手动记录、仅存应用。"
                            else if (item == "voice") "仅在你点开始后使用麦克风，不保留音频。" +
                                if (available) "优先用设备上的普通话识别。也可选择系统服务，音频可能发送给服务提供方。"
                                else "本机未检测到端侧识别。系统识别可能联网并发送音频给服务提供方。"
                            else if (item == "calendar") "需要读取可写日历并管理你确认关联的事件。日历账号可能同步到其他设备。授权后请选日历，再回去确认。"
                            else "仅为你选择的本机提醒发送通知。系统节电等原因可能导致延迟，授权后请再次确认。"
                        ) },
                        confirmButton = { TextButton({
                            request = ""
                            // When blocked, settings is the only way forward. For voice with the
                            // microphone already granted, recognition starts, preferring on-device
                            // when available. Otherwise the matching permissions are requested.
                            if (blocked) systemSettings() else if (item == "voice") {
                                if (microphone) speech.start(available, planner)
                                else requestSafely(arrayOf(Manifest.permission.RECORD_AUDIO))
                            }
                            else if (item == "calendar") requestSafely(arrayOf(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR))
                            else if (Build.VERSION.SDK_INT >= 33 && !granted(this@MainActivity, Manifest.permission.POST_NOTIFICATIONS)) {
                                requestSafely(arrayOf(Manifest.permission.POST_NOTIFICATIONS))
                            } else systemSettings()
                        }) { Text(if (blocked) "前往设置"
                            else if (voice) if (!microphone) "允许使用麦克风" else if (available) "开始端侧识别" else "同意联网并开始"
                            else "继续"
                        ) } },
                        dismissButton = { TextButton({
                            request = ""
                            // With both choices possible, the dismiss button becomes the network
                            // option and starts recognition with on-device disabled.
                            if (voice && microphone && available) speech.start(false, planner)
                        }) { Text(if (voice && microphone && available) "同意联网并开始" else "取消") } },
                    )
                }
            }
        }
    }
    /**
     * Launching the request can throw. Any failure becomes a user-visible error instead of a
     * crash.
     */
    private fun requestSafely(names: Array<String>) {
        if (runCatching { permissions.launch(names) }.isFailure) {
            planner.setError("系统未能申请权限，可继续手动记录或仅存应用")
        }
    }

    /**
     * Lets screens open the permission dialog for one of the request kinds.
     */
    fun ask(kind: String) { request = kind }
    fun systemSettings() {
        if (runCatching { startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:$packageName"))) }.isFailure) planner.setError("无法打开应用设置，可从系统设置手动开启权限")
    }
    /**
     * Reads only the first clip item's text. A missing service, an empty clip or any exception
     * results in appending an empty string.
     */
    fun paste() {
        planner.append(runCatching {
            getSystemService(ClipboardManager::class.java)?.primaryClip?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.text?.toString()
        }.getOrNull().orEmpty())
    }
    override fun onResume() {
        super.onResume()
        planner.resume()
    }
    override fun onPause() {
        // Cancelled before super so recognition stops as soon as the activity leaves the
        // foreground.
        speech.cancel()
        super.onPause()
    }
    override fun onDestroy() {
        speech.cancel()
        super.onDestroy()
    }
}
