package io.nekohasekai.sfa.jingri

import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.lifecycle.lifecycleScope
import i.a_2
import io.nekohasekai.sfa.bg.BoxService
import io.nekohasekai.sfa.bg.ServiceConnection
import io.nekohasekai.sfa.constant.Alert
import io.nekohasekai.sfa.constant.Status
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import m.k_2

class JingRiActivity : k_2(), ServiceConnection.Callback {
    private val connection = ServiceConnection(this, this)

    private var accountRefreshJob: Job? = null

    private fun startServiceNow() {
        BoxService.start()
    }

    // Returns the Chinese text; the Japanese text is carried along but not shown.
    private fun tr(zh: String, ja: String): String = zh

    // Handles the result of the system VPN permission request.
    private fun onVpnPermissionResult(result: a_2) {
        // Only RESULT_OK starts the service. Any other result leaves it stopped and asks for the
        // permission.
        if (result.X == RESULT_OK) {
            startServiceNow()
            return
        }
        setMessage(tr("需要允许系统 VPN 权限。", "システムVPNの許可が必要です。"))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        e.p_2.a(this)
        setToken(getPreferences().getString("token", "").orEmpty())
        setRememberLogin(getPreferences().getBoolean("remember_login", true))
        setProxyMode(getPreferences().getString("proxy_mode", "smart") ?: "smart")
        setRouteRegion(getPreferences().getString("route_region", "auto") ?: "auto")
        setLine(getPreferences().getString("line", "default") ?: "default")
        setScreen(if (getToken().isBlank()) "login" else "dashboard")
        connection.reconnect()
        setContent {
            if (getScreen() == "dashboard") DashboardScreen() else LoginScreen()
        }
        lifecycleScope.launch {
            val notice = withContext(Dispatchers.IO) { loadNotice(this@JingRiActivity) }
            // A null or blank notice leaves the current message unchanged.
            if (!notice.isNullOrBlank()) setMessage(notice)
        }
        checkForUpdate(false)
        // Account polling runs only with a saved token, matching the dashboard choice.
        if (getToken().isNotBlank()) {
            refreshAccount()
            startAccountRefresh()
        }
    }

    override fun onDestroy() {
        // The refresh job is cancelled before the service connection is dropped.
        accountRefreshJob?.cancel()
        connection.disconnect()
        super.onDestroy()
    }

    override fun onServiceAlert(type: Alert, message: String?) {
        // Service callbacks may arrive off the main thread, so UI state is changed only inside
        // runOnUiThread.
        runOnUiThread {
            if (message != null) setMessage(message)
        }
    }

    override fun onServiceStatusChanged(status: Status) {
        runOnUiThread {
            val text = when (status) {
                Status.Connected -> tr("正在检测互联网连接。", "通信を確認しています。")
                Status.Connecting -> tr("正在连接…", "接続中…")
                Status.Stopping -> tr("正在断开…", "切断中…")
                else -> tr("未连接", "未接続")
            }
            setMessage(text)
            // The check starts after the "checking" text is set, so its result replaces that text.
            if (status == Status.Connected) verifyTunnel()
        }
    }

    private fun verifyTunnel() = lifecycleScope.launch {
        try {
            // Only HTTP 204 counts as working internet. Any other code is shown to the user, and a
            // thrown error shows its message or else its class name.
            val code = withContext(Dispatchers.IO) { verifyTunnelResult() }
            setMessage(
                if (code == 204) {
                    tr("连接成功，互联网可用。", "接続に成功し、インターネットを利用できます。")
                } else {
                    tr(
                        "VPN 已连接，但网络检测返回 HTTP $code。",
                        "VPNは接続済みですが、通信確認はHTTP ${code}を返しました。",
                    )
                },
            )
        } catch (error: Exception) {
            setMessage(
                tr(
                    "VPN 已连接，但互联网检测失败：",
                    "VPNは接続済みですが、通信確認に失敗しました：",
                ) + (error.message ?: error.javaClass.simpleName),
            )
        }
    }

    companion object

    data class Account(
        val email: String,
        val planName: String,
        val endsAt: Long,
        val active: Boolean,
        val speedRemainingBytes: Long,
    ) {
        /**
         * endsAt is in seconds and is scaled to milliseconds for Date, so 1,700,000,000 becomes
         * 1,700,000,000,000. Zero or negative means no expiry and shows "—".
         */
        fun expiry(): String = if (endsAt <= 0L) "—" else SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(Date(endsAt * 1000))
        /**
         * Divides by 2^30, so 1,610,612,736 bytes shows "1.5 GiB". The decimal separator follows
         * the device locale.
         */
        fun speedLabel(): String = String.format(Locale.getDefault(), "%.1f GiB", speedRemainingBytes / 1073741824.0)
    }

    data class ClientUpdate(
        val version: String,
        val versionCode: Int,
        val url: String,
        val size: Long,
        val sha256: String,
        val notes: String,
    )

    data class NodeItem(
        val code: String,
        val name: String,
        val description: String,
        val available: Boolean = true,
        val remainingBytes: Long = 0L,
    )

    data class Response(val code: Int, val body: ByteArray) {
        fun text(): String = String(body, Charsets.UTF_8)
    }
}
