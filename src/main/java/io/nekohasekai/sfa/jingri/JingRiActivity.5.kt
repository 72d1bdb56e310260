package io.nekohasekai.sfa.jingri

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.lifecycleScope
import io.nekohasekai.sfa.bg.ServiceConnection
import io.nekohasekai.sfa.constant.Status
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class JingRiActivity : m.k_2(), ServiceConnection.Callback {
    private val connection = ServiceConnection(this, this)

    @Composable private fun StatusRow(connected: Boolean) {
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.size(11.dp).background(if (connected) Green else Muted, CircleShape))
            Text(when (serviceStatus) { Status.Started -> "已连接 · ${selectedNodeName()}"; Status.Starting -> tr("正在连接…", "接続中…"); Status.Stopping -> tr("正在断开…", "切断中…"); else -> tr("未连接", "未接続") }, fontWeight = FontWeight.SemiBold)
        }
    }

    /**
     * The path is appended to the host, so it must start with "/".
     */
    private fun call(path: String, method: String = "GET", body: JSONObject? = null, token: String = ""): Response {
        val connection = (URL("https://sampleapp.example$path").openConnection() as HttpURLConnection).apply {
            requestMethod = method; connectTimeout = 15_000; readTimeout = 30_000
            setRequestProperty("Accept", "application/json")
            setRequestProperty("User-Agent", "SampleApp-Android/1.0")
            // The Authorization header is sent only when the token is not blank.
            if (token.isNotBlank()) setRequestProperty("Authorization", "Bearer $token")
            if (body != null) {
                doOutput = true; setRequestProperty("Content-Type", "application/json; charset=utf-8")
                outputStream.use { output -> output.write(body.toString().toByteArray(Charsets.UTF_8)) }
            }
        }
        val code = connection.responseCode
        // A non-2xx body comes from errorStream, which can be null; the result is then an empty
        // array rather than an exception.
        val bytes = (if (code in 200..299) connection.inputStream else connection.errorStream).use { stream -> stream?.readBytes() ?: ByteArray(0) }
        connection.disconnect(); return Response(code, bytes)
    }

    private fun checkForUpdate(manual: Boolean) = lifecycleScope.launch {
        // Skips a check while one is still running; the flag is cleared in finally, so a failed
        // request never leaves it stuck.
        if (updateChecking) return@launch
        updateChecking = true
        try {
            val response = withContext(Dispatchers.IO) { call("/api/client/update") }
            // Any status other than 200 fails, including other 2xx codes.
            if (response.code != 200) throw IllegalStateException("HTTP ${response.code}")
            val json = JSONObject(response.text())
            val update = ClientUpdate(json.getString("version"), json.getInt("version_code"), json.getString("url"), json.getLong("size"), json.getString("sha256"), json.optString("notes", "修复与稳定性更新。"))
            // Only a version_code above 801 counts as newer; anything else clears a previously
            // found update.
            clientUpdate = if (update.versionCode > 801) update else null
            // Automatic checks announce only a found update; manual checks also report up to date.
            if (!manual && clientUpdate != null) message = "发现新版本 ${update.version}，可在账户页立即更新。"
            if (manual && clientUpdate == null) message = "当前已是最新版本 1.3.1。"
        } catch (error: Exception) {
            // Failures stay silent unless the user asked for the check.
            if (manual) message = "检查更新失败，请稍后重试。(${error.message ?: "network"})"
        } finally { updateChecking = false }
    }

    private fun confirmReset(email: String, code: String, password: String) = lifecycleScope.launch {
        busy = true; message = ""
        try {
            val body = JSONObject().put("email", email).put("code", code).put("password", password)
            val response = withContext(Dispatchers.IO) { call("/api/auth/reset/confirm", "POST", body) }
            // The catch block shows this message to the user.
            if (response.code != 200) throw IllegalStateException(tr("验证码无效、已过期或密码不符合要求。", "確認コードが無効または期限切れ、もしくはパスワードが要件を満たしていません。"))
            screen = "login"; message = tr("密码已更新，请重新登录。", "パスワードを更新しました。もう一度ログインしてください。")
        } catch (error: Exception) { message = error.message ?: tr("密码重置失败。", "パスワードを再設定できません。") } finally { busy = false }
    }
}
