package io.nekohasekai.sfa.jingri

import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import androidx.activity.ComponentActivity
import androidx.lifecycle.lifecycleScope
import io.nekohasekai.sfa.bg.BoxService
import io.nekohasekai.sfa.bg.ServiceConnection
import io.nekohasekai.sfa.constant.Status
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class JingRiActivity : ComponentActivity(), ServiceConnection.Callback {
    companion object

    private val connection = ServiceConnection(this, this)
    private var accountRefreshJob: Job? = null

    private val preferences: SharedPreferences by lazy { getSharedPreferences("seiran_account", MODE_PRIVATE) }

    private fun login(email: String, password: String, remember: Boolean) = lifecycleScope.launch {
        setBusy(true)
        message = ""
        try {
            val response = withContext(Dispatchers.IO) {
                val json = JSONObject().put("email", email).put("password", password).put("device_name", "Android · ${Build.MODEL}")
                call("/api/v1/app/auth/login", "POST", json)
            }
            // A non-200 status throws with a localized message, which the catch below passes
            // through emergencyNotice.
            check(response.code == 200) { tr("账户或密码不正确。", "アカウントまたはパスワードが正しくありません。") }
            token = JSONObject(response.text()).getString("token")
            val prefs = preferences
            // When not remembered, any previously stored token is removed, so an older session is
            // not restored.
            if (remember) prefs.edit().putString("token", token).apply() else prefs.edit().remove("token").apply()
            screen = "dashboard"
            loadAccount()
            startAccountRefresh()
        } catch (exception: Exception) {
            val fallback = tr("登录失败，请稍后重试。", "ログインできませんでした。しばらくしてから再試行してください。")
            val raw = exception.message ?: fallback
            message = emergencyNotice(raw)
        } finally {
            setBusy(false)
        }
    }

    private fun logout() {
        // Stop the periodic refresh before the token is cleared, so it does not reload the account
        // with an empty token.
        accountRefreshJob?.cancel()
        if (serviceStatus == Status.Started || serviceStatus == Status.Starting) BoxService.stop()
        // Capture the token first: it is cleared below before the background logout request runs,
        // so that request needs its own copy. Its failures are ignored and local logout always
        // proceeds.
        val currentToken = token
        if (currentToken.isNotBlank()) {
            lifecycleScope.launch(Dispatchers.IO) {
                try {
                    call("/api/v1/logout", "POST", token = currentToken)
                } catch (_: Exception) {
                }
            }
        }
        token = ""
        account = null
        message = ""
        screen = "login"
        preferences.edit().remove("token").apply()
    }

    /**
     * Blocking network call; run it off the main thread. Returns null for an inactive or
     * unreachable notice unless emergency is set.
     */
    internal fun readFallbackNotice(emergency: Boolean): String? {
        val connection = URL("https://status.example/.well-known/service-notices.json").openConnection() as HttpURLConnection
        return try {
            connection.connectTimeout = 5_000
            connection.readTimeout = 5_000
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("User-Agent", "SeiranConnect-Android/2.1")
            if (connection.responseCode != HttpURLConnection.HTTP_OK) return null
            val text = BufferedReader(InputStreamReader(connection.inputStream, Charsets.UTF_8)).use { it.readText() }
            val seiran = JSONObject(text).getJSONObject("seiran")
            if (!seiran.optBoolean("active", false) && !emergency) return null
            seiran.optString(if (emergency) "emergency_zh" else "message_zh", "请查看备用状态页。") + "\n" + seiran.optString("website", "https://connect.example")
        } catch (_: Exception) {
            // In emergency mode a failure still yields a fixed notice instead of null.
            if (emergency) "主服务暂不可达。备用状态页：https://status.example/service-status.html" else null
        } finally {
            // Runs on every path, including the early null returns.
            connection.disconnect()
        }
    }

    private fun openContact() {
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://connect.example/contact")))
    }
}
