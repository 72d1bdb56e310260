package io.nekohasekai.sfa.jingri

import android.content.SharedPreferences
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.nekohasekai.sfa.bg.ServiceConnection
import io.nekohasekai.sfa.constant.Status
import kotlinx.coroutines.Job

class JingRiActivity : ComponentActivity(), ServiceConnection.Callback {
    companion object {
        private const val API = "https://service.example"
        private const val NOTICE_KEY = "seiran"
        private const val NOTICE_URL = "https://notices.example/.well-known/service-notices.json"
        private const val PROFILE_NAME = "示例云配置"
    }

    private var accountRefreshJob: Job? = null
    /**
     * The activity is passed as both arguments and receives the status callbacks.
     */
    private val connection = ServiceConnection(this, this)
    /**
     * Lazy because the activity's base context is not attached while fields initialise, so reading
     * preferences in a plain initialiser would fail.
     */
    private val preferences: SharedPreferences by lazy { getSharedPreferences("jingri", MODE_PRIVATE) }
    private var token by mutableStateOf("")
    /**
     * Valid values are "login", "reset" and "dashboard". App() maps anything else to login.
     */
    private var screen by mutableStateOf("login")
    private var busy by mutableStateOf(false)
    private var message by mutableStateOf("")
    private var serviceStatus by mutableStateOf(Status.Stopped)
    private var account by mutableStateOf<Account?>(null)
    private var rememberLogin by mutableStateOf(true)
    private var proxyMode by mutableStateOf("smart")
    private var routeRegion by mutableStateOf("auto")
    private var line by mutableStateOf("default")
    /**
     * Starts from the local fallback list, with nodeDirectoryOnline false until something replaces
     * it.
     */
    private var nodes by mutableStateOf(fallbackNodes())
    private var nodeDirectoryOnline by mutableStateOf(false)
    private var clientUpdate by mutableStateOf<ClientUpdate?>(null)
    private var updateChecking by mutableStateOf(false)
    private var updateInstalling by mutableStateOf(false)
    /**
     * Registering at field initialisation keeps this before the activity reaches STARTED, which
     * registerForActivityResult requires.
     */
    private val vpnPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { result -> handleVpnPermissionResult(result) }
    private val notificationPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted -> handleNotificationPermissionResult(granted) }
@Composable private fun App() {
    // The whole page scrolls as one column, so long dashboards stay reachable on small screens.
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 24.dp, vertical = 40.dp),
        verticalArrangement = Arrangement.spacedBy(20.dp),
    ) {
        BrandBar()
        // Any value other than "reset" or "dashboard", including "login", shows the login screen.
        when (screen) {
                "reset" -> ResetScreen()
                "dashboard" -> DashboardScreen()
                else -> LoginScreen()
            }
    }
}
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
@Composable private fun DashboardScreen() {
    val running = serviceStatus == Status.Started
    // busy counts as switching, so work started from this screen also locks the action button and
    // dims the mode and line values.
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
                Column(Modifier.padding(16.dp)) {
                    Text(tr("代理模式", "プロキシモード"), fontSize = 12.sp, color = Muted)
                    // Muted while the service is up or changing state, and Mint only when it is
                    // stopped and idle.
                    Text(proxyMode, fontSize = 18.sp, color = if (running || switching) Muted else Mint)
                }
            }
            Card(shape = RoundedCornerShape(16.dp), colors = CardDefaults.cardColors(containerColor = Surface2)) {
                Column(Modifier.padding(16.dp)) {
                    Text(tr("线路", "回線"), fontSize = 12.sp, color = Muted)
                    Text(line, fontSize = 18.sp, color = if (running || switching) Muted else Mint)
                }
            }
            // Receives the same running-or-switching flag that dims the mode and line values.
            SpeedSwitchCard(running || switching)
            val actionTitle = if (running) "断开连接" else "连接所选线路"
            // Connecting also requires an active subscription; disconnecting does not.
            val actionDisabled = switching || (!running && account?.active != true)
            // The running flag is the one read during this composition, so a tap acts on the state
            // currently shown.
            PrimaryButton(actionTitle, actionDisabled, if (running) Red else Green) { toggleConnection(running) }
            OutlinedButton(onClick = { openConsole() }, modifier = Modifier.fillMaxWidth().height(52.dp)) {
                Text(tr("管理订阅", "契約を管理"))
            }
            // Copied to a local because a delegated state property cannot be smart-cast after the
            // null check.
            val update = clientUpdate
            if (update != null) {
                Card(shape = RoundedCornerShape(16.dp), colors = CardDefaults.cardColors(containerColor = Surface2)) {
                    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text(tr("发现新版本", "新しいバージョンがあります"), fontWeight = FontWeight.Bold)
                        // Disabled while an install is running, so repeated taps do not start
                        // another one.
                        Button(onClick = { installClientUpdate(update) }, enabled = !updateInstalling) {
                            Text(tr("下载并安装", "ダウンロードしてインストール"))
                        }
                    }
                }
            }
            // Local copy for the same smart-cast reason. A null account shows no warning here, but
            // connecting stays disabled, because null?.active is not true.
            val currentAccount = account
            if (currentAccount != null && !currentAccount.active) {
                Text(
                    tr("当前没有有效订阅，请先在网站控制台解锁。", "有効な契約がありません。ウェブの管理画面で有効化してください。"),
                    color = Warning,
                )
            }
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                TextButton(onClick = { refreshAccount() }, enabled = !busy) {
                    Text(tr("刷新", "更新"))
                }
                // Disabled while a check or an install is running, so neither is started twice.
                TextButton(onClick = { checkClientUpdate() }, enabled = !updateChecking && !updateInstalling) {
                    Text("检查更新")
                }
                TextButton(onClick = { logout() }, enabled = !busy) {
                    Text(tr("退出登录", "ログアウト"))
                }
            }
            Feedback()
        }
}
}
