/*
 * Signs a user in to a subscription backend, shows the account and route choices in a Compose
 * interface, saves a downloaded connection config as a local profile, and starts or stops the
 * background VPN service. onCreate restores the token and saved choices from SharedPreferences,
 * binds the service connection, draws the UI, loads a notice and update info, and, when a token
 * exists, loads the account and starts a 30-second polling loop. Compose state fields on the
 * activity decide which screen App shows and which controls are enabled, and each user choice is
 * written to preferences as soon as it changes. A connect runs in a fixed order: quota check,
 * config download through call, profile save and selection, notification and VPN permission, then
 * BoxService.start; service callbacks then update serviceStatus, and a tunnel check reports
 * whether the internet is reachable. Blocking network and file work runs on Dispatchers.IO, and UI
 * state is written back in lifecycleScope's main context.
 */
package io.nekohasekai.sfa.jingri

import android.Manifest
import android.app.PendingIntent
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.net.Uri
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import io.nekohasekai.sfa.bg.BoxService
import io.nekohasekai.sfa.bg.ServiceConnection
import io.nekohasekai.sfa.constant.Alert
import io.nekohasekai.sfa.constant.Status
import io.nekohasekai.sfa.database.Profile
import io.nekohasekai.sfa.database.ProfileManager
import io.nekohasekai.sfa.database.Settings
import io.nekohasekai.sfa.database.TypedProfile
import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * ARGB palette values; internal, so any file in the same module can reach them.
 */
internal val DeepSea = Color(0xFF0B2732)
internal val Green = Color(0xFF20A995)
internal val Mint = Color(0xFF70D8C7)
internal val Muted = Color(0xFFA8C4C3)
internal val Red = Color(0xFFDC645D)
internal val Surface2 = Color(0xFF123B47)
/**
 * Private, because only the colour scheme below uses it, as the background.
 */
private val Ink = Color(0xFF081D26)
/**
 * The colours it uses are not compile-time constants, so they must be declared above this
 * line; moving SeiranColors higher would read them before they are set during static init.
 */
internal val SeiranColors = darkColorScheme(
    primary = Green, onPrimary = Color.White, secondary = Mint, onSecondary = DeepSea, background = Ink,
    onBackground = Color.White, surface = Surface2, onSurface = Color.White, error = Red,
)
/**
 * Used for feedback and warning text; it sits after the scheme because the scheme does not read
 * it.
 */
internal val Warning = Color(0xFFFFC979)

/**
 * Builds new NodeItem objects on every call, with "auto" first; only the "speed" entry is marked
 * unavailable.
 */
internal fun fallbackNodes(): List<JingRiActivity.NodeItem> {
    // The order matters for display: "auto" comes first and is the default routeRegion. Because
    // connect requires the selected speed node to be available, a "speed" route cannot connect
    // while this list is shown.
    return listOf(JingRiActivity.NodeItem("auto", "\u81ea\u52a8\u9009\u62e9", "\u79bb\u7ebf\u5907\u7528 \u00b7 \u81ea\u52a8"), JingRiActivity.NodeItem("speed", "\u26a1 高速线路", "需联网查询高速余额", false), JingRiActivity.NodeItem("jp", "线路 A", "离线备用"), JingRiActivity.NodeItem("sg", "线路 B", "离线备用"), JingRiActivity.NodeItem("us", "线路 C", "离线备用"), JingRiActivity.NodeItem("de", "线路 D", "离线备用"))
}

/**
 * Implements ServiceConnection.Callback, so the service connection below reports status changes
 * and alerts back to this activity.
 */
class JingRiActivity : ComponentActivity(), ServiceConnection.Callback {
    companion object {
        /**
         * Default API base; call uses the "api" preference instead when that key is set.
         */
        private const val API = "https://service.example"
        /**
         * Key of the object that readFallbackNotice reads from the notice JSON.
         */
        private const val NOTICE_KEY = "seiran"
        /**
         * Default notice source; readFallbackNotice uses the "notice_url" preference instead when
         * it is set.
         */
        private const val NOTICE_URL = "https://notices.example/.well-known/service-notices.json"
        /**
         * The saved profile is found by this name in saveProfile and selectSavedProfile, so
         * changing it makes the next save create a new profile instead of overwriting the old one.
         */
        private const val PROFILE_NAME = "示例云配置"

        /**
         * Called by vpnPermissionLauncher. On refusal it puts serviceStatus back to Stopped,
         * because connect had already set it to Starting and no service callback will follow.
         */
        private fun handleVpnPermissionResult(activity: JingRiActivity, result: ActivityResult) {
            if (result.resultCode == RESULT_OK) {
                activity.startServiceNow()
            } else {
                activity.serviceStatus = Status.Stopped
                activity.message = activity.tr("需要 VPN 权限。", "VPN権限が必要です。")
            }
        }
    }

    /**
     * The polling loop started by startAccountRefresh; logout, onDestroy and each restart cancel
     * it first, so at most one loop runs.
     */
    private var accountRefreshJob: Job? = null
    /**
     * Created with this activity as both context and callback; onCreate and connect call
     * reconnect, and onDestroy calls disconnect.
     */
    private val connection = ServiceConnection(this, this)
    /**
     * Lazy, because getSharedPreferences needs the base context, which is not attached while field
     * initialisers run; the first use is in onCreate.
     */
    private val preferences: SharedPreferences by lazy { getSharedPreferences("jingri", MODE_PRIVATE) }
    /**
     * Bearer token for the API; a blank value means logged out, and several methods return early
     * on it.
     */
    private var token by mutableStateOf("")
    /**
     * Holds "login", "reset" or "dashboard"; App shows the login screen for any other value.
     */
    private var screen by mutableStateOf("login")
    /**
     * Shared by login, connect and account refresh. While it is true, dependent buttons are
     * disabled and every PrimaryButton shows a spinner instead of its label.
     */
    private var busy by mutableStateOf(false)
    /**
     * A single feedback slot: each writer replaces the previous text, and Feedback hides it when
     * blank.
     */
    private var message by mutableStateOf("")
    /**
     * Written by onServiceStatusChanged and set to Starting by connect before permission is
     * requested.
     */
    private var serviceStatus by mutableStateOf(Status.Stopped)
    /**
     * Null before the first successful loadAccount and again after logout; the dashboard shows
     * placeholders while it is null.
     */
    private var account by mutableStateOf<Account?>(null)
    private var rememberLogin by mutableStateOf(true)
    /**
     * proxyMode, routeRegion and line are sent as query parameters by fetchConfig and restored
     * from preferences in onCreate.
     */
    private var proxyMode by mutableStateOf("smart")
    private var routeRegion by mutableStateOf("auto")
    private var line by mutableStateOf("default")
    /**
     * Starts as the built-in list; loadAccount replaces it with the server directory, or puts the
     * built-in list back when the directory fails.
     */
    private var nodes by mutableStateOf(fallbackNodes())
    /**
     * True only after a successful directory load; chooses the note shown above the routes.
     */
    private var nodeDirectoryOnline by mutableStateOf(false)
    /**
     * Non-null only when the server offers a version_code above 801; the dashboard's update card
     * depends on it.
     */
    private var clientUpdate by mutableStateOf<ClientUpdate?>(null)
    /**
     * Guards checkForUpdate against overlapping runs and disables the manual check button.
     */
    private var updateChecking by mutableStateOf(false)
    /**
     * Guards installUpdate against overlapping runs and drives the update button's label and
     * disabled state.
     */
    private var updateInstalling by mutableStateOf(false)
    /**
     * Registered as a field initialiser, which runs before the activity is started, as the
     * Activity Result API requires.
     */
    private val vpnPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { result -> handleVpnPermissionResult(this, result) }
    /**
     * The permission result is ignored: granted or not, the flow goes on to the VPN permission
     * step.
     */
    private val notificationPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { requestVpnPermission() }
/**
 * Root composable. The whole page scrolls, and screen picks the body under the brand header.
 */
@Composable private fun App() {
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 24.dp, vertical = 40.dp),
        verticalArrangement = Arrangement.spacedBy(20.dp),
    ) {
        BrandBar()
        when (screen) {
                "reset" -> ResetScreen()
                "dashboard" -> DashboardScreen()
                else -> LoginScreen()
            }
    }
}
/**
 * Static header with no state reads, so it does not change between screens.
 */
@Composable private fun BrandBar() {
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                Box(
                    Modifier.size(48.dp).background(DeepSea, RoundedCornerShape(14.dp)),
                    contentAlignment = Alignment.Center,
                ) {
                    Text("≋", color = Mint, fontSize = 28.sp, fontWeight = FontWeight.Bold)
                }
                Column {
                    Text("示例云", fontSize = 19.sp, fontWeight = FontWeight.Bold)
                    Text("EXAMPLE CLOUD", fontSize = 11.sp, color = Muted)
                }
            }
            Text("全站中文", fontSize = 12.sp, color = Muted)
        }
}
/**
 * switching includes busy, so controls also lock while a login, refresh or connect coroutine is
 * running, not just while the service is changing state.
 */
@Composable private fun DashboardScreen() {
    val running = serviceStatus == Status.Started
    val switching = serviceStatus == Status.Starting || serviceStatus == Status.Stopping || busy
    Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
            Spacer(Modifier.height(8.dp))
            Text(tr("用户中心", "アカウント"), fontSize = 30.sp, fontWeight = FontWeight.Bold)
            Card(shape = RoundedCornerShape(16.dp), colors = CardDefaults.cardColors(containerColor = Surface2)) {
                Column(Modifier.padding(16.dp)) {
                    Text(tr("连接状态", "接続状態"), fontSize = 12.sp, color = Muted)
                    Text(if (running) tr("已连接", "接続済み") else tr("未连接", "未接続"), fontSize = 18.sp)
                }
            }
            Card(shape = RoundedCornerShape(16.dp), colors = CardDefaults.cardColors(containerColor = Surface2)) {
                Column(Modifier.fillMaxWidth().padding(20.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    StatusRow(running)
                    // The email stays at the loading text until loadAccount first sets account.
                    val email = account?.email
                        ?: tr("\u6b63\u5728\u8bfb\u53d6\u8d26\u6237\u2026", "\u30a2\u30ab\u30a6\u30f3\u30c8\u3092\u78ba\u8a8d\u4e2d\u2026")
                    Text(email, fontWeight = FontWeight.Medium)
                    // Each account line falls back to a dash while account is null.
                    Text(tr("\u5957\u9910", "\u30d7\u30e9\u30f3") + "\uff1a" + (account?.planName ?: "\u2014"), color = Muted)
                    Text(tr("\u6709\u6548\u671f", "\u6709\u52b9\u671f\u9650") + "\uff1a" + (account?.expiry() ?: "\u2014"), color = Muted)
                    Text("\u9ad8\u901f\u4f59\u989d\uff1a" + (account?.speedLabel() ?: "\u2014"), color = Muted)
                }
            }
            Card(shape = RoundedCornerShape(16.dp), colors = CardDefaults.cardColors(containerColor = Surface2)) {
                Column(Modifier.fillMaxWidth().padding(18.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Text(tr("\u8fde\u63a5\u6a21\u5f0f", "\u63a5\u7d9a\u30e2\u30fc\u30c9"), fontSize = 18.sp, fontWeight = FontWeight.Bold)
                    // Both mode buttons get running || switching. A pending connect therefore passes the
                    // same flag as a live one.
                    ModeButton(
                        "smart",
                        tr("\u667a\u80fd\u52a0\u901f\uff08\u63a8\u8350\uff09", "\u30b9\u30de\u30fc\u30c8\u9ad8\u901f\u5316\uff08\u63a8\u5968\uff09"),
                        tr(
                            "\u56fd\u5185\u4e0e\u5c40\u57df\u7f51\u76f4\u8fde\uff0c\u5176\u4ed6\u6d41\u91cf\u7ecf\u8fc7\u8282\u70b9\u3002\u65e5\u5e38\u4f7f\u7528\u66f4\u5feb\u3002",
                            "\u4e2d\u56fd\u56fd\u5185\u3068LAN\u306f\u76f4\u63a5\u63a5\u7d9a\u3057\u3001\u305d\u308c\u4ee5\u5916\u306f\u30ce\u30fc\u30c9\u3092\u7d4c\u7531\u3057\u307e\u3059\u3002",
                        ),
                        running || switching,
                    )
                    ModeButton(
                        "global",
                        tr("\u5168\u5c40\u4ee3\u7406", "\u30b0\u30ed\u30fc\u30d0\u30eb\u30d7\u30ed\u30ad\u30b7"),
                        tr(
                            "\u6240\u6709\u516c\u7f51\u6d41\u91cf\u90fd\u7ecf\u8fc7\u6240\u9009\u7ebf\u8def\u3002\u9002\u5408\u4e34\u65f6\u5b8c\u6574\u4ee3\u7406\u3002",
                            "\u3059\u3079\u3066\u306e\u30a4\u30f3\u30bf\u30fc\u30cd\u30c3\u30c8\u901a\u4fe1\u3092\u9078\u629e\u3057\u305f\u56de\u7dda\u7d4c\u7531\u306b\u3057\u307e\u3059\u3002",
                        ),
                        running || switching,
                    )
                }
            }
            Card(shape = RoundedCornerShape(16.dp), colors = CardDefaults.cardColors(containerColor = Surface2)) {
                Column(Modifier.fillMaxWidth().padding(18.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Text("\u7ebf\u8def\u5165\u53e3", fontSize = 18.sp, fontWeight = FontWeight.Bold)
                    // The note reflects the last loadAccount result: server directory or built-in
                    // list.
                    Text(
                        if (nodeDirectoryOnline) {
                            "\u8282\u70b9\u76ee\u5f55\u5df2\u4ece\u670d\u52a1\u5668\u66f4\u65b0\u3002"
                        } else {
                            "\u540e\u53f0\u6682\u4e0d\u53ef\u8fbe\uff0c\u6b63\u5728\u663e\u793a\u5185\u7f6e\u5907\u7528\u7ebf\u8def\u3002"
                        },
                        color = Muted,
                        fontSize = 12.sp,
                    )
                    // The "speed" node is handled by its own card, not listed as a route.
                    nodes.filter { it.code != "speed" }.forEach { node ->
                        RouteButton(node.code, node.name, node.description, running || switching)
                    }
                }
            }
            // Shows the raw stored mode key, dimmed while connections are locked.
            Card(shape = RoundedCornerShape(16.dp), colors = CardDefaults.cardColors(containerColor = Surface2)) {
                Column(Modifier.padding(16.dp)) {
                    Text(tr("代理模式", "プロキシモード"), fontSize = 12.sp, color = Muted)
                    Text(proxyMode, fontSize = 18.sp, color = if (running || switching) Muted else Mint)
                }
            }
            // Shows the raw line key; only onCreate assigns line, from preferences.
            Card(shape = RoundedCornerShape(16.dp), colors = CardDefaults.cardColors(containerColor = Surface2)) {
                Column(Modifier.padding(16.dp)) {
                    Text(tr("线路", "回線"), fontSize = 12.sp, color = Muted)
                    Text(line, fontSize = 18.sp, color = if (running || switching) Muted else Mint)
                }
            }
            // The same lock flag as the route buttons, so the speed switch is frozen while running
            // or switching.
            SpeedSwitchCard(running || switching)
            val actionTitle = if (running) "断开连接" else "连接所选线路"
            // Connecting also requires an active subscription; disconnecting does not.
            val actionDisabled = switching || (!running && account?.active != true)
            // Example: stopped, not busy, with account.active true gives a green button that calls
            // connect; once Started, the same button is red and stops the service.
            PrimaryButton(actionTitle, actionDisabled, if (running) Red else Green) { toggleConnection(running) }
            OutlinedButton(onClick = { openConsole() }, modifier = Modifier.fillMaxWidth().height(52.dp)) {
                Text(tr("管理订阅", "契約を管理"))
            }
            TextButton(onClick = { openContact() }, modifier = Modifier.align(Alignment.CenterHorizontally)) {
                Text(tr("\u8054\u7cfb\u5ba2\u670d", "\u304a\u554f\u3044\u5408\u308f\u305b"))
            }
            // Copied to a local val so the null check smart-casts; a delegated var cannot be
            // smart-cast.
            val update = clientUpdate
            if (update != null) {
                Card(shape = RoundedCornerShape(16.dp), colors = CardDefaults.cardColors(containerColor = Surface2)) {
                    Column(Modifier.fillMaxWidth().padding(18.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        Text("\u53d1\u73b0\u65b0\u7248\u672c " + update.version, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                        Text(update.notes, color = Muted, fontSize = 12.sp)
                        // label and the disabled flag both come from updateInstalling, so the text and
                        // the button change together, and repeated taps do not start another install.
                        val label = if (updateInstalling) {
                            "\u6b63\u5728\u4e0b\u8f7d\u5e76\u6821\u9a8c\u2026"
                        } else {
                            "\u7acb\u5373\u66f4\u65b0"
                        }
                        // Note that PrimaryButton's spinner follows busy, not updateInstalling, so
                        // an install in progress shows the label text instead.
                        PrimaryButton(label, updateInstalling) { installUpdate(update) }
                    }
                }
            }
            // Local copy for the same smart-cast reason; the warning shows only once an account
            // has loaded and reports inactive.
            val currentAccount = account
            if (currentAccount != null && !currentAccount.active) {
                Text(
                    tr("当前没有有效订阅，请先在网站控制台解锁。", "有効な契約がありません。ウェブの管理画面で有効化してください。"),
                    color = Warning,
                )
            }
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                // Refresh and logout are locked while busy; the update check has its own guards.
                TextButton(onClick = { refreshAccount() }, enabled = !busy) {
                    Text(tr("刷新", "更新"))
                }
                // Passes manual = true, so "no update" and failure messages are also shown.
                TextButton(onClick = { checkForUpdate(true) }, enabled = !updateChecking && !updateInstalling) {
                    Text("检查更新")
                }
                TextButton(onClick = { logout() }, enabled = !busy) {
                    Text(tr("退出登录", "ログアウト"), color = Red)
                }
            }
            Feedback()
        }
}

/**
 * Renders nothing for a blank message, so clearing message hides the box.
 */
@Composable private fun Feedback() {
    if (!message.isBlank()) {
        Text(
            message,
            Modifier.fillMaxWidth().background(Surface2, RoundedCornerShape(10.dp)).padding(14.dp),
            color = Warning,
        )
    }
}

    /**
     * Offers no reset form; the only actions are opening the contact page and going back to login.
     */
    @Composable
    private fun ResetScreen() {
        Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
            Text(tr("找回账户", "アカウント復旧"), fontSize = 30.sp, fontWeight = FontWeight.Bold)
            Text(tr("邮件验证码已经停用。请通过站内客服说明账户邮箱和可核验的订单信息。", "メール確認コードは停止しました。サイト内サポートへアカウント情報をご連絡ください。"),
                color = Muted)
            PrimaryButton(tr("打开客服会话", "サポート会話を開く"), false) { openContact() }
            // Clears message first so an error from this screen is not carried onto the login
            // screen.
            TextButton(
                onClick = {
                    message = ""
                    screen = "login"
                },
                modifier = Modifier.align(Alignment.CenterHorizontally),
            ) {
                Text(tr("返回登录", "ログインへ戻る"))
            }
            Feedback()
        }
    }

    /**
     * Selection is by comparing routeRegion with value, so highlighting needs no extra state.
     */
    @Composable
    private fun RouteButton(
        value: String,
        title: String,
        subtitle: String,
        disabled: Boolean,
    ) {
        // Recomputed on each recomposition, so the highlight follows routeRegion wherever it
        // changes, including the speed switch.
        val selected = routeRegion == value
        // Callers pass the running-or-switching flag, so a route is chosen only while stopped and idle.
        OutlinedButton(
            onClick = {
                // Choosing the already selected speed route switches back to automatic routing.
                routeRegion = if (value == "speed" && selected) "auto" else value
                preferences.edit().putString("route_region", routeRegion).apply()
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = !disabled,
            shape = RoundedCornerShape(12.dp),
            colors = ButtonDefaults.outlinedButtonColors(
                containerColor = if (selected) Green.copy(alpha = 0.22f) else Color.Transparent,
                contentColor = if (selected) Mint else MaterialTheme.colorScheme.onSurface,
            ),
            border = BorderStroke(1.dp, if (selected) Green else Muted.copy(alpha = 0.35f)),
        ) {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column {
                    Text(title, fontWeight = FontWeight.Bold)
                    Text(subtitle, color = Muted, fontSize = 12.sp)
                }
                Text(if (selected) "已选" else "选择", fontSize = 12.sp)
            }
        }
    }

    /**
     * Turns the "speed" route on or off by writing routeRegion. Turning it off returns to "auto",
     * not to the route chosen before.
     */
    @Composable
    private fun SpeedSwitchCard(active: Boolean) {
        // A missing account counts as zero quota, which shows the not-enough-quota text and blocks
        // turning the switch on.
        val remaining = account?.speedRemainingBytes ?: 0L
        val speedSelected = routeRegion == "speed"
        Card(shape = RoundedCornerShape(16.dp), colors = CardDefaults.cardColors(containerColor = Surface2)) {
            Row(
                Modifier.fillMaxWidth().padding(18.dp, 16.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(Modifier.fillMaxWidth(0.76f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text("高速线路", fontSize = 18.sp, fontWeight = FontWeight.Bold)
                    val state = if (speedSelected) "已开启" else "已关闭"
                    // Example: 1610612736 remaining bytes shows the label "1.5 GiB"; 0 bytes shows
                    // the not-enough-quota text instead.
                    val detail = if (remaining > 0L) account?.speedLabel() else "高速流量不足"
                    Text("$state · $detail", color = Muted, fontSize = 12.sp)
                    Text("关闭时使用普通不限量线路", color = Muted, fontSize = 12.sp)
                }
                // Enabled when stopped and there is quota, or when already on, so a user with no
                // quota left can still switch it off. With remaining 0 and the switch off, it
                // stays disabled.
                Switch(
                    checked = speedSelected,
                    onCheckedChange = { checked ->
                        routeRegion = if (checked) "speed" else "auto"
                        preferences.edit().putString("route_region", routeRegion).apply()
                    },
                    enabled = !active && (remaining > 0L || speedSelected),
                    colors = SwitchDefaults.colors(
                        checkedThumbColor = Color.White,
                        checkedTrackColor = Green,
                        checkedBorderColor = Color.Transparent,
                        disabledCheckedBorderColor = Color.Transparent,
                    ),
                )
            }
        }
    }

    /**
     * Tapping it toggles the connection like the main button; active only changes the filled or
     * hollow marker, and badge is not rendered.
     */
    @Composable
    private fun LineButton(
        text: String,
        subtitle: String,
        badge: String,
        active: Boolean,
    ) {
        // Locked only by busy, not by Starting or Stopping.
        Button(
            enabled = !busy,
            onClick = { toggleConnection(serviceStatus == Status.Started) },
            modifier = Modifier.heightIn(min = 120.dp),
            shape = RoundedCornerShape(14.dp),
        ) {
            Column(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
                Text(
                    text = (if (active) "● " else "○ ") + text,
                    fontWeight = FontWeight.Bold,
                )
                Text(
                    text = subtitle,
                    fontSize = 12.sp,
                    color = Color.White.copy(alpha = 0.76f),
                )
            }
        }
    }

    /**
     * Saves the choice at once, so it is also picked up on the next launch and by the next
     * fetchConfig.
     */
    @Composable
    private fun ModeButton(
        mode: String,
        title: String,
        description: String,
        disabled: Boolean,
    ) {
        // Selected when proxyMode equals this button's key; the disabled colours keep the selected
        // one green.
        val selected = proxyMode == mode
        Button(
            enabled = !disabled,
            onClick = {
                proxyMode = mode
                preferences.edit().putString("proxy_mode", mode).apply()
            },
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(12.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = if (selected) Green else Color(0xFF24314E),
                contentColor = Color.White,
                disabledContainerColor = if (selected) Green.copy(alpha = 0.7f) else Color(0xFF24314E),
                disabledContentColor = Color.White.copy(alpha = 0.8f),
            ),
        ) {
            Column(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
                Text(
                    text = (if (selected) "● " else "○ ") + title,
                    fontWeight = FontWeight.Bold,
                )
                Text(
                    text = description,
                    fontSize = 12.sp,
                    color = Color.White.copy(alpha = 0.76f),
                )
            }
        }
    }

    /**
     * The typed credentials live in remember, so they survive recomposition but are not saved when
     * the activity is recreated.
     */
    @Composable
    private fun LoginScreen() {
        var username by remember { mutableStateOf("") }
        var password by remember { mutableStateOf("") }
        Column(
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Spacer(Modifier.height(16.dp))
            Text(
                "连接星桥",
                fontSize = 34.sp,
                fontWeight = FontWeight.Bold,
            )
            Text(
                tr("登录后，一键建立系统 VPN 连接。无需安装其他客户端。", "ログイン後、ワンタップでVPN接続できます。他のアプリは不要です。"),
                color = Muted,
            )
            OutlinedTextField(
                value = username,
                onValueChange = { username = it },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                label = { Text(tr("账户或邮箱", "アカウントまたはメール")) },
            )
            OutlinedTextField(
                value = password,
                onValueChange = { password = it },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                label = { Text(tr("密码", "パスワード")) },
            )
            // The checkbox setting is saved on each change, independent of whether a login
            // follows.
            Row(verticalAlignment = Alignment.CenterVertically) {
                Checkbox(
                    checked = rememberLogin,
                    onCheckedChange = {
                        rememberLogin = it
                        preferences.edit().putBoolean("remember_login", it).apply()
                    },
                )
                Text(tr("保存登录状态（30 天）", "ログイン状態を保存（30日間）"))
            }
            // Disabled while busy or while either field is blank or whitespace only.
            PrimaryButton(
                tr("登录", "ログイン"),
                busy || username.isBlank() || password.isBlank(),
            ) {
                // Only the username is trimmed; the password is sent exactly as typed.
                login(username.trim(), password, rememberLogin)
            }
            TextButton(
                onClick = {
                    message = ""
                    screen = "reset"
                },
                modifier = Modifier.align(Alignment.CenterHorizontally),
            ) {
                Text(tr("忘记密码 / 联系客服", "パスワードを忘れた場合 / お問い合わせ"))
            }
            Feedback()
        }
    }

    /**
     * Shared full-width action button; color defaults to Green, and the dashboard passes Red while
     * connected.
     */
    @Composable
    private fun PrimaryButton(
        text: String,
        disabled: Boolean,
        color: Color = Green,
        onClick: () -> Unit,
    ) {
        Button(
            onClick = onClick,
            modifier = Modifier.fillMaxWidth().height(60.dp),
            enabled = !disabled,
            colors = ButtonDefaults.buttonColors(containerColor = color, contentColor = Color.White),
        ) {
            // While busy the label text is replaced by a 22dp progress indicator, so the button
            // keeps a fixed content size.
            if (busy) {
                CircularProgressIndicator(Modifier.size(22.dp), color = Color.White, strokeWidth = 2.dp)
            } else {
                Text(text, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            }
        }
    }

    /**
     * The dot colour follows the connected argument, while the text reads serviceStatus directly,
     * so both transition states get their own wording.
     */
    @Composable private fun StatusRow(connected: Boolean) {
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.size(11.dp).background(if (connected) Green else Muted, CircleShape))
            // When Started, it appends the selected node's display name from selectedNodeName.
            Text(when (serviceStatus) { Status.Started -> "已连接 · ${selectedNodeName()}"; Status.Starting -> tr("正在连接…", "接続中…"); Status.Stopping -> tr("正在断开…", "切断中…"); else -> tr("未连接", "未接続") }, fontWeight = FontWeight.SemiBold)
        }
    }

    /**
     * Blocking HTTP helper, never to be called on the main thread. It returns the status code and
     * raw body instead of throwing for HTTP errors; connection failures still throw, and callers
     * catch them.
     */
    private fun call(path: String, method: String = "GET", body: JSONObject? = null, token: String = ""): Response {
        // The base URL comes from the "api" preference, falling back to API, and path is appended
        // as is.
        val connection = (URL((preferences.getString("api", null) ?: API) + path).openConnection() as HttpURLConnection).apply {
            requestMethod = method; connectTimeout = 15_000; readTimeout = 30_000
            setRequestProperty("Accept", "application/json")
            setRequestProperty("User-Agent", "SampleApp-Android/1.0")
            // A blank token sends no Authorization header, which the unauthenticated endpoints
            // rely on.
            if (token.isNotBlank()) setRequestProperty("Authorization", "Bearer $token")
            if (body != null) {
                doOutput = true; setRequestProperty("Content-Type", "application/json; charset=utf-8")
                // The body is written before responseCode is read; reading the code sends the
                // request and finishes the exchange.
                outputStream.use { output -> output.write(body.toString().toByteArray(Charsets.UTF_8)) }
            }
        }
        val code = connection.responseCode
        // Success codes read inputStream and all others read errorStream. errorStream can be null
        // when there is no body, which becomes an empty array, so text() then returns an empty
        // string.
        val bytes = (if (code in 200..299) connection.inputStream else connection.errorStream).use { stream -> stream?.readBytes() ?: ByteArray(0) }
        // The connection is closed after the body is fully read; Response keeps only the bytes.
        connection.disconnect(); return Response(code, bytes)
    }

    /**
     * The guard and the flag are set on the main thread with no suspension between them, so a
     * second tap during a check returns at once.
     */
    private fun checkForUpdate(manual: Boolean) = lifecycleScope.launch {
        if (updateChecking) return@launch
        updateChecking = true
        try {
            val response = withContext(Dispatchers.IO) { call("/api/client/update") }
            if (response.code != 200) throw IllegalStateException("HTTP ${response.code}")
            val json = JSONObject(response.text())
            // Every field but notes uses a get call, which throws JSONException when the key is
            // missing; the catch below handles that like a network failure.
            val update = ClientUpdate(json.getString("version"), json.getInt("version_code"), json.getString("url"), json.getLong("size"), json.getString("sha256"), json.optString("notes", "修复与稳定性更新。"))
            // Example: version_code 802 sets the update card; 801 or lower clears it to null.
            clientUpdate = if (update.versionCode > 801) update else null
            // An automatic check reports only a found update; a manual check also reports being up
            // to date.
            if (!manual && clientUpdate != null) message = "发现新版本 ${update.version}，可在账户页立即更新。"
            if (manual && clientUpdate == null) message = "当前已是最新版本 1.3.1。"
        } catch (error: Exception) {
            // Failures of the automatic check at start-up stay silent.
            if (manual) message = "检查更新失败，请稍后重试。(${error.message ?: "network"})"
        } finally { updateChecking = false }
    }

    /**
     * POSTs email, code and new password; only a 200 returns to the login screen with a success
     * message, and any other code shows the invalid-code text.
     */
    private fun confirmReset(email: String, code: String, password: String) = lifecycleScope.launch {
        busy = true; message = ""
        try {
            val body = JSONObject().put("email", email).put("code", code).put("password", password)
            val response = withContext(Dispatchers.IO) { call("/api/auth/reset/confirm", "POST", body) }
            if (response.code != 200) throw IllegalStateException(tr("验证码无效、已过期或密码不符合要求。", "確認コードが無効または期限切れ、もしくはパスワードが要件を満たしていません。"))
            screen = "login"; message = tr("密码已更新，请重新登录。", "パスワードを更新しました。もう一度ログインしてください。")
        } catch (error: Exception) { message = error.message ?: tr("密码重置失败。", "パスワードを再設定できません。") } finally { busy = false }
    }

    // Prefers the fallback notice; the given message is used when there is none.
    internal suspend fun emergencyNotice(message: String): String {
        // readFallbackNotice(true) returns null only when the notice server answers with a non-200
        // code; in every other path the caller's message is replaced by notice text.
        return withContext(Dispatchers.IO) { readFallbackNotice(true) } ?: message
    }

    /**
     * Returns the launched Job; its steps must stay in order, because the service starts whichever
     * profile is selected when it starts.
     */
    private fun connect(): Job {
        return lifecycleScope.launch {
            busy = true
            message = ""
            try {
                // Looks up the node for the current route; with routeRegion "auto" and the
                // built-in list, this finds the first entry.
                val selectedNode = nodes.firstOrNull { it.code == routeRegion }
                // The high-speed route needs an available node and remaining quota.
                if (routeRegion == "speed") {
                    // Example: "speed" selected and the node available, but speedRemainingBytes is
                    // 0, so this throws and nothing is fetched or started. A null account also
                    // counts as 0.
                    if (selectedNode == null || selectedNode.available != true || (account?.speedRemainingBytes ?: 0L) <= 0L) {
                        throw IllegalStateException("高速流量不足，请先在网站充值；本次不会建立连接。")
                    }
                }
                // The download uses proxyMode, routeRegion and line as they are at this moment.
                val response = withContext(Dispatchers.IO) { fetchConfig() }
                if (response.code == 401) {
                    // A 401 means the token was rejected: the user is logged out and the connect
                    // ends; finally still clears busy.
                    logout()
                    return@launch
                }
                if (response.code != 200) {
                    throw IllegalStateException(tr("订阅未生效，暂时无法连接。", "契約が有効ではないため接続できません。"))
                }
                // The config is written first and then selected; saveProfile sets the selection
                // only when it updates an existing profile, and the next line covers a newly
                // created one.
                withContext(Dispatchers.IO) { saveConfig(response) }
                withContext(Dispatchers.IO) { selectSavedProfile() }
                // The service connection is re-established before the start is requested.
                connection.reconnect()
                // Shown as a pending start until the service reports; a refused consent sets it back.
                serviceStatus = Status.Starting
                // On API 33 and later, notification permission is asked first if not yet granted.
                // Its result callback then requests VPN permission, so both branches end there.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(this@JingRiActivity, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                    // The launcher's callback goes on to requestVpnPermission whatever the user
                    // chose.
                    notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                } else {
                    requestVpnPermission()
                }
            } catch (error: Exception) {
                // Any failure above, including the quota check, is passed through emergencyNotice,
                // which can replace the text with notice content.
                message = emergencyNotice(error.message ?: tr("连接准备失败。", "接続の準備に失敗しました。"))
            } finally {
                busy = false
            }
        }
    }

    /**
     * POSTs the credentials with a device name, stores the token, and then moves to the dashboard.
     */
    private fun login(email: String, password: String, remember: Boolean) = lifecycleScope.launch {
        busy = true
        message = ""
        try {
            val response = withContext(Dispatchers.IO) {
                // The device name includes the device model, built on the IO thread with the
                // request.
                val json = JSONObject().put("email", email).put("password", password).put("device_name", "Android · ${Build.MODEL}")
                call("/api/v1/app/auth/login", "POST", json)
            }
            // check throws IllegalStateException with this text for any non-200 code, so a server
            // error also reads as wrong credentials.
            check(response.code == 200) { tr("账户或密码不正确。", "アカウントまたはパスワードが正しくありません。") }
            // getString throws when the response has no token, which sends control to the catch.
            token = JSONObject(response.text()).getString("token")
            // Not remembering removes any earlier stored token; the token stays in memory for this
            // session.
            if (remember) preferences.edit().putString("token", token).apply() else preferences.edit().remove("token").apply()
            screen = "dashboard"
            // The screen is already the dashboard here, so if loadAccount throws, the error shows
            // there and polling is not started.
            loadAccount()
            startAccountRefresh()
        } catch (exception: Exception) {
            message = emergencyNotice(exception.message ?: tr("登录失败，请稍后重试。", "ログインできませんでした。しばらくしてから再試行してください。"))
        } finally {
            busy = false
        }
    }

    /**
     * Logging out is local first: polling stops, the service stops if running or starting, and the
     * state is cleared without waiting for the server.
     */
    private fun logout() {
        accountRefreshJob?.cancel()
        if (serviceStatus == Status.Started || serviceStatus == Status.Starting) BoxService.stop()
        // Captured before token is cleared below, because the background request runs after that.
        val currentToken = token
        if (currentToken.isNotBlank()) {
            lifecycleScope.launch(Dispatchers.IO) {
                try {
                    // Errors are swallowed; a failed server logout does not block the local
                    // logout.
                    call("/api/v1/logout", "POST", token = currentToken)
                } catch (_: Exception) {
                }
            }
        }
        token = ""
        account = null
        message = ""
        screen = "login"
        // Also clears the stored token, so the next launch opens on the login screen.
        preferences.edit().remove("token").apply()
    }

    /**
     * Blocking fetch of the notice JSON, with 5-second timeouts. In normal mode it returns text
     * only for an active notice; in emergency mode it returns text even when the notice is
     * inactive.
     */
    internal fun readFallbackNotice(emergency: Boolean): String? {
        val connection = URL(preferences.getString("notice_url", null) ?: NOTICE_URL).openConnection() as HttpURLConnection
        return try {
            connection.connectTimeout = 5_000
            connection.readTimeout = 5_000
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("User-Agent", "SeiranConnect-Android/2.1")
            // A non-200 answer gives null in both modes.
            if (connection.responseCode != HttpURLConnection.HTTP_OK) return null
            val text = BufferedReader(InputStreamReader(connection.inputStream, Charsets.UTF_8)).use { it.readText() }
            // A missing key throws and falls into the catch, which yields the built-in text in
            // emergency mode.
            val seiran = JSONObject(text).getJSONObject(NOTICE_KEY)
            // Example: active false with emergency false returns null; with emergency true it goes
            // on to read the emergency text.
            if (!seiran.optBoolean("active", false) && !emergency) return null
            // The result is two lines, the chosen message and a website, each with a built-in
            // default when its key is absent.
            seiran.optString(if (emergency) "emergency_zh" else "message_zh", "请查看备用状态页。") + "\n" + seiran.optString("website", "https://connect.example")
        } catch (_: Exception) {
            // Network or parse failures give built-in status text in emergency mode and null
            // otherwise.
            if (emergency) "主服务暂不可达。备用状态页：https://status.example/service-status.html" else null
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Opens the contact page in whatever app handles VIEW for that URL.
     */
    private fun openContact() {
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://connect.example/contact")))
    }

    /**
     * Does nothing without a token; otherwise it runs loadAccount with the busy flag and puts any
     * failure into message.
     */
    private fun refreshAccount() = lifecycleScope.launch {
        if (token.isBlank()) return@launch
        busy = true
        message = ""
        try {
            loadAccount()
        } catch (exc: Exception) {
            message = emergencyNotice(exc.message ?: tr("账户读取失败。", "アカウントを取得できません。"))
        } finally {
            busy = false
        }
    }

    /**
     * Asks the server to send a code; only 202 counts as success, and every other code shows the
     * rate-limit text.
     */
    private fun requestCode(email: String) = lifecycleScope.launch {
        busy = true
        message = ""
        try {
            val response = withContext(Dispatchers.IO) { requestLoginCode(email) }
            if (response.code != 202) {
                error(tr("请求过于频繁，请稍后再试。", "リクエストが多すぎます。しばらくしてから再試行してください。"))
            }
            message = tr("如果邮箱已注册，验证码会在几分钟内到达。", "登録済みの場合、数分以内に確認コードが届きます。")
        } catch (exc: Exception) {
            message = exc.message ?: tr("验证码发送失败。", "確認コードを送信できません。")
        } finally {
            busy = false
        }
    }

    /**
     * VpnService.prepare returns null when consent is already granted, so the service starts at
     * once; otherwise the system consent screen is shown.
     */
    private fun requestVpnPermission() {
        val intent = VpnService.prepare(this)
        if (intent == null) {
            startServiceNow()
        } else {
            vpnPermissionLauncher.launch(intent)
        }
    }

    /**
     * Overwrites the config file of the profile with PROFILE_NAME if there is one; otherwise it
     * writes a new file and creates a profile for it.
     */
    suspend fun saveProfile(value: ByteArray) {
        val existing = ProfileManager.list().firstOrNull { it.name == PROFILE_NAME }
        if (existing != null) {
            // Writes to the existing profile's own path, recreating the parent directory if
            // needed.
            val file = File(existing.typed.path)
            file.parentFile?.mkdirs()
            file.writeBytes(value)
            ProfileManager.update(existing)
            Settings.selectedProfile = existing.id
            return
        }
        // A new profile gets the next file id, and its file goes under configs in the app's files
        // directory.
        val id = ProfileManager.nextFileID()
        val file = File(filesDir, "configs/$id.json")
        file.parentFile?.mkdirs()
        file.writeBytes(value)
        val profile = Profile(
            order = ProfileManager.nextOrder(),
            name = PROFILE_NAME,
            typed = TypedProfile().apply {
                // The profile points at a local file, so the service reads the config written
                // above.
                path = file.path
                type = TypedProfile.Type.Local
            },
        )
        ProfileManager.create(profile, true)
    }

    /**
     * Falls back to the last node when no code matches the route region, and to the route region
     * itself when the directory lists no node.
     */
    private fun selectedNodeName(): String =
        nodes.firstOrNull { it.code == routeRegion }?.name ?: nodes.lastOrNull()?.name ?: routeRegion

    /**
     * Replaces any running loop. Without a token no loop starts, and a token cleared later ends
     * the loop at its next check.
     */
    private fun startAccountRefresh() {
        accountRefreshJob?.cancel()
        if (token.isBlank()) return
        accountRefreshJob = lifecycleScope.launch {
            // isActive ends the loop on cancel, and the token check ends it after a local logout.
            while (isActive && token.isNotBlank()) {
                // The wait comes before the first load, because callers already load the account
                // right before starting the loop.
                delay(30000L)
                // a failed refresh is ignored; polling goes on
                try {
                    loadAccount()
                } catch (exc: Exception) {
                }
            }
        }
    }

    /**
     * Starts the service with the currently selected profile.
     */
    private fun startServiceNow() {
        BoxService.start()
    }

    // Returns the Chinese text; the Japanese text is carried along but not shown.
    private fun tr(zh: String, ja: String): String = zh

    // Handles the result of the system VPN permission request.
    private fun onVpnPermissionResult(result: ActivityResult) {
        if (result.resultCode == RESULT_OK) {
            startServiceNow()
            return
        }
        message = tr("需要允许系统 VPN 权限。", "システムVPNの許可が必要です。")
    }

    /**
     * Restores saved state before setContent, so the first frame already shows the right screen
     * and choices.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // An empty string stands for a missing token, so a blank token means logged out.
        token = preferences.getString("token", "").orEmpty()
        rememberLogin = preferences.getBoolean("remember_login", true)
        proxyMode = preferences.getString("proxy_mode", "smart") ?: "smart"
        routeRegion = preferences.getString("route_region", "auto") ?: "auto"
        line = preferences.getString("line", "default") ?: "default"
        // With a stored token the dashboard opens directly, with placeholders until the refresh
        // below finishes.
        screen = if (token.isBlank()) "login" else "dashboard"
        // Binds to the service so its status callbacks update serviceStatus on this screen.
        connection.reconnect()
        setContent {
            // The surface paints the scheme's background and gives text its onBackground colour.
            MaterialTheme(colorScheme = SeiranColors) { Surface(color = MaterialTheme.colorScheme.background) { App() } }
        }
        // Loads the normal-mode notice; only a non-blank result replaces message.
        lifecycleScope.launch {
            val notice = withContext(Dispatchers.IO) { loadNotice() }
            if (!notice.isNullOrBlank()) message = notice
        }
        // Automatic check, silent unless an update is found.
        checkForUpdate(false)
        // Loads the account right away, then keeps polling it every 30 seconds.
        if (token.isNotBlank()) {
            refreshAccount()
            startAccountRefresh()
        }
    }

    /**
     * Stops polling and unbinds before the superclass tears down the activity.
     */
    override fun onDestroy() {
        accountRefreshJob?.cancel()
        connection.disconnect()
        super.onDestroy()
    }

    /**
     * Runs on the UI thread because Compose state is written here. A null message leaves the
     * current text as it is, and the alert type is not used.
     */
    override fun onServiceAlert(type: Alert, message: String?) {
        runOnUiThread {
            if (message != null) this.message = message
        }
    }

    /**
     * Status changes replace message with a status text, so an earlier error is overwritten.
     */
    override fun onServiceStatusChanged(status: Status) {
        runOnUiThread {
            serviceStatus = status
            message = when (status) {
                Status.Started -> tr("正在检测互联网连接。", "通信を確認しています。")
                Status.Starting -> tr("正在连接…", "接続中…")
                Status.Stopping -> tr("正在断开…", "切断中…")
                else -> tr("未连接", "未接続")
            }
            // Only Started triggers the reachability check, which then replaces the status
            // message.
            if (status == Status.Started) verifyTunnel()
        }
    }

    /**
     * Blocking check on the IO dispatcher; the result replaces message.
     */
    private fun verifyTunnel() = lifecycleScope.launch {
        try {
            val code = withContext(Dispatchers.IO) { verifyTunnelResult() }
            message =
                if (code == 204) {
                    tr("连接成功，互联网可用。", "接続に成功し、インターネットを利用できます。")
                } else {
                    tr(
                        "VPN 已连接，但网络检测返回 HTTP $code。",
                        "VPNは接続済みですが、通信確認はHTTP ${code}を返しました。",
                    )
                }
        } catch (error: Exception) {
            // On failure the exception's message is shown, or its class name when there is none.
            message =
                tr(
                    "VPN 已连接，但互联网检测失败：",
                    "VPNは接続済みですが、通信確認に失敗しました：",
                ) + (error.message ?: error.javaClass.simpleName)
        }
    }

    /**
     * running comes from the caller: stop when connected, otherwise start a full connect.
     */
    private fun toggleConnection(running: Boolean) {
        if (running) {
            BoxService.stop()
        } else {
            connect()
        }
    }

    /** Loads the token's account, then the node directory; the built-in list shows when that fails. */
    private suspend fun loadAccount() {
        val response = withContext(Dispatchers.IO) { call("/api/v1/app/account", token = token) }
        // check throws IllegalStateException with this text, which callers put into message.
        check(response.code == 200) { tr("账户读取失败。", "アカウントを取得できません。") }
        val json = JSONObject(response.text())
        // email and plan_name are required; the opt fields give 0 or false when missing, so a
        // missing ends_at displays a dash.
        account = Account(
            json.getString("email"),
            json.getString("plan_name"),
            json.optLong("ends_at"),
            json.optBoolean("active"),
            json.optLong("speed_remaining_bytes"),
        )
        // The directory is fetched only after the account succeeds, with the same token.
        try {
            val directory = withContext(Dispatchers.IO) { call("/api/v1/app/nodes", token = token) }
            check(directory.code == 200)
            val array = JSONObject(directory.text()).getJSONArray("nodes")
            // Every entry needs code and name; one bad entry drops the whole directory in favour
            // of the built-in list.
            nodes = (0 until array.length()).map { index ->
                val node = array.getJSONObject(index)
                NodeItem(
                    node.getString("code"),
                    node.getString("name"),
                    node.optString("description"),
                    node.optBoolean("available", true),
                    node.optLong("remaining_bytes"),
                )
            }
            nodeDirectoryOnline = true
        } catch (_: Exception) {
            // Fresh built-in nodes and the offline note replace whatever directory was loaded
            // before.
            nodes = fallbackNodes()
            nodeDirectoryOnline = false
        }
    }

    /** The connection config for the chosen mode, route and line. Blocking: run it off the main thread. */
    private fun fetchConfig(): Response =
        call("/api/v1/app/config?mode=${Uri.encode(proxyMode)}&route=${Uri.encode(routeRegion)}&line=${Uri.encode(line)}", token = token)

    /**
     * Saves the raw response bytes unchanged as the profile's config file.
     */
    private suspend fun saveConfig(response: Response) {
        saveProfile(response.body)
    }

    /** Makes the saved profile the one that the service starts. */
    private fun selectSavedProfile() {
        // Does nothing when no profile has PROFILE_NAME; then the selection stays as it was.
        ProfileManager.list().firstOrNull { it.name == PROFILE_NAME }?.let { Settings.selectedProfile = it.id }
    }

    /**
     * Downloads the package, checks its size and sha256 against the update info, and hands it to
     * the system installer; a package that fails the check is not installed.
     */
    private fun installUpdate(update: ClientUpdate) = lifecycleScope.launch {
        // The check and the flag set run on the main thread with no suspension between, so a
        // second tap returns at once.
        if (updateInstalling) return@launch
        updateInstalling = true
        message = ""
        try {
            withContext(Dispatchers.IO) {
                // The whole package is read into memory before it is checked; the connection is
                // closed even when reading fails.
                val bytes = (URL(update.url).openConnection() as HttpURLConnection).run {
                    connectTimeout = 15_000; readTimeout = 60_000
                    try { inputStream.use { it.readBytes() } } finally { disconnect() }
                }
                // Each digest byte becomes two lowercase hex digits, for example byte 10 becomes
                // "0a"; the comparison below ignores case.
                val sha256 = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
                // Size and hash must both match; otherwise check throws and control goes to the
                // catch before any install session opens.
                check(bytes.size.toLong() == update.size && sha256.equals(update.sha256, ignoreCase = true)) {
                    tr("更新包校验失败，未安装。", "更新パッケージの検証に失敗したため、インストールしていません。")
                }
                val installer = packageManager.packageInstaller
                // A full install session for the whole package.
                val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
                // The session is closed by use after commit, and the write stream is closed before
                // commit.
                installer.openSession(installer.createSession(params)).use { session ->
                    session.openWrite("update.apk", 0, bytes.size.toLong()).use { output ->
                        output.write(bytes)
                        // fsync makes sure the written bytes are persisted before the session is
                        // committed.
                        session.fsync(output)
                    }
                    // The installer's status result is sent back to this activity; FLAG_IMMUTABLE
                    // is required for PendingIntents on Android 12 and later.
                    val result = PendingIntent.getActivity(
                        this@JingRiActivity, 0, Intent(this@JingRiActivity, JingRiActivity::class.java), PendingIntent.FLAG_IMMUTABLE,
                    )
                    // commit hands the package to the system installer, which may then ask the
                    // user to confirm.
                    session.commit(result.intentSender)
                }
            }
        } catch (error: Exception) {
            message = error.message ?: tr("更新下载失败。", "更新をダウンロードできません。")
        } finally {
            // Cleared after commit returns, not after installation finishes, so the button unlocks
            // again.
            updateInstalling = false
        }
    }

    /** Opens the website's console, where the subscription is managed. */
    private fun openConsole() {
        // Opens the console in whatever app handles VIEW for that URL.
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://connect.example/console")))
    }

    /** The start-up notice, or null when there is none. Blocking: run it off the main thread. */
    private fun loadNotice(): String? = readFallbackNotice(false)

    /** HTTP code of the connectivity check; 204 means the internet is reachable. Blocking. */
    private fun verifyTunnelResult(): Int {
        // The check URL comes from the "check_url" preference, with a built-in connectivity
        // endpoint as the default.
        val connection = URL(preferences.getString("check_url", null) ?: "https://www.gstatic.com/generate_204").openConnection() as HttpURLConnection
        return try {
            connection.connectTimeout = 5_000
            connection.readTimeout = 5_000
            // Reading responseCode performs the request; IO errors propagate to verifyTunnel's
            // catch.
            connection.responseCode
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Blocking POST of the email only; requestCode treats the result's code.
     */
    private fun requestLoginCode(email: String): Response =
        call("/api/v1/app/auth/code", "POST", JSONObject().put("email", email))


    /**
     * Account fields as parsed in loadAccount; endsAt is in seconds.
     */
    data class Account(
        val email: String,
        val planName: String,
        val endsAt: Long,
        val active: Boolean,
        val speedRemainingBytes: Long,
    ) {
        // Zero or negative endsAt shows a dash; otherwise the seconds are multiplied by 1000 and
        // formatted in the device locale.
        fun expiry(): String = if (endsAt <= 0L) "—" else SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(Date(endsAt * 1000))
        // Divides by 1073741824 bytes per GiB; example: 536870912 bytes gives "0.5 GiB", with the
        // decimal mark from the device locale.
        fun speedLabel(): String = String.format(Locale.getDefault(), "%.1f GiB", speedRemainingBytes / 1073741824.0)
    }

    /**
     * Parsed by checkForUpdate; installUpdate checks the download against size and sha256.
     */
    data class ClientUpdate(
        val version: String,
        val versionCode: Int,
        val url: String,
        val size: Long,
        val sha256: String,
        val notes: String,
    )

    /**
     * code matches routeRegion, available gates the speed route in connect, and remainingBytes is
     * filled from the directory.
     */
    data class NodeItem(
        val code: String,
        val name: String,
        val description: String,
        val available: Boolean = true,
        val remainingBytes: Long = 0L,
    )

    /**
     * Holds the HTTP status code and the raw body bytes returned by call.
     */
    data class Response(val code: Int, val body: ByteArray) {
        /**
         * Decodes the body as UTF-8; an empty body gives an empty string, which JSONObject
         * rejects.
         */
        fun text(): String = String(body, Charsets.UTF_8)
    }
}
