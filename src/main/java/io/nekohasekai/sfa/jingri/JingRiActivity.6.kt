package io.nekohasekai.sfa.jingri

import android.content.SharedPreferences
import android.os.Build
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import io.nekohasekai.sfa.bg.ServiceConnection
import io.nekohasekai.sfa.constant.Status
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class JingRiActivity : m.k_2(), ServiceConnection.Callback {
    private val connection = ServiceConnection(this, this)

    private val preferences: SharedPreferences by lazy { getPreferences(MODE_PRIVATE) }
    private var token by mutableStateOf("")
    private var screen by mutableStateOf("")
    private var busy by mutableStateOf(false)
    private var message by mutableStateOf("")
    private var serviceStatus by mutableStateOf(Status.Stopped)
    private var account by mutableStateOf<Account?>(null)
    private var rememberLogin by mutableStateOf(false)
    private var proxyMode by mutableStateOf("")
    private var routeRegion by mutableStateOf("")
    private var line by mutableStateOf("")
    private var nodes by mutableStateOf(emptyList<NodeItem>())
    private var nodeDirectoryOnline by mutableStateOf(false)
    private var clientUpdate by mutableStateOf<ClientUpdate?>(null)
    private var updateChecking by mutableStateOf(false)
    private var updateInstalling by mutableStateOf(false)

    /**
     * The callback ignores whether notification permission was granted. VPN permission is
     * requested either way.
     */
    private val notificationPermissionLauncher: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { requestVpnPermission() }

    // Prefers the fallback notice; the given message is used when there is none.
    internal suspend fun emergencyNotice(message: String): String {
        return withContext(Dispatchers.IO) { readFallbackNotice(true) } ?: message
    }

    private fun connect(): Job {
        return lifecycleScope.launch {
            // Set before the first suspension. The finally block resets it on every exit path.
            busy = true
            message = ""
            try {
                val selectedNode = nodes.firstOrNull { it.code == routeRegion }
                // The high-speed route needs an available node and remaining quota.
                if (routeRegion == "speed") {
                    // A node whose available is null counts as unavailable, and a missing account
                    // counts as zero remaining bytes.
                    if (selectedNode == null || selectedNode.available != true || (account?.speedRemainingBytes ?: 0L) <= 0L) {
                        throw IllegalStateException("高速流量不足，请先在网站充值；本次不会建立连接。")
                    }
                }
                val response = withContext(Dispatchers.IO) { fetchResponse(this@JingRiActivity) }
                // A 401 logs out and returns without setting a message. The finally block still
                // clears busy.
                if (response.code == 401) {
                    logout()
                    return@launch
                }
                if (response.code != 200) {
                    throw IllegalStateException(tr("订阅未生效，暂时无法连接。", "契約が有効ではないため接続できません。").toString())
                }
                withContext(Dispatchers.IO) { connectResponse(this@JingRiActivity, response) }
                withContext(Dispatchers.IO) { connectStage() }
                connection.reconnect()
                // On API 33 and later, notification permission is asked first if not yet granted
                // (0 is PERMISSION_GRANTED). Its result callback then requests VPN permission, so
                // both branches end there.
                if (Build.VERSION.SDK_INT >= 33 && ContextCompat.checkSelfPermission(this@JingRiActivity, "android.permission.POST_NOTIFICATIONS") != 0) {
                    notificationPermissionLauncher.launch("android.permission.POST_NOTIFICATIONS")
                } else {
                    requestVpnPermission()
                }
            } catch (error: Exception) {
                // An exception without a message gets the localized fallback text. emergencyNotice
                // may still replace it with the fallback notice.
                val msg = error.message ?: tr("连接准备失败。", "接続の準備に失敗しました。")
                val notice = emergencyNotice(msg)
                message = notice
            } finally {
                busy = false
            }
        }
    }

}
