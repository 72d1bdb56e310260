/*
 * Drives login, remembered and forgotten sessions, notices, the account-reset screen and logout
 * through the screens, against the server replacement. Tests shape the server's answers by writing
 * or deleting files in its data folder before launch. They then check the texts the app shows or
 * the intents it starts.
 */
package io.nekohasekai.sfa.jingri

import android.content.Intent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AccountFlowTest : AppTestBase() {
    /**
     * Waits for the login heading, then unticks the screen's single toggleable, the remember
     * option, only when remember is false.
     */
    private fun logIn(email: String, password: String, remember: Boolean = true) {
        waitFor("连接星桥")
        if (!remember) compose.onNode(isToggleable()).performScrollTo().performClick()
        compose.onNode(hasSetTextAction() and hasText("账户或邮箱")).performTextInput(email)
        compose.onNode(hasSetTextAction() and hasText("密码")).performTextInput(password)
        click("登录")
    }

    /**
     * The active flag decides whether the notice's message shows at start; an inactive notice
     * still supplies the emergency text shown after a failed call.
     */
    private fun notice(active: Boolean) = File(data, "notice.json").writeText(
        JSONObject().put("seiran", JSONObject().put("active", active).put("message_zh", "周六维护").put("emergency_zh", "主站维护中").put("website", "https://w.example")).toString(),
    )

    @Test
    fun startShowsActiveNotice() {
        notice(active = true)
        File(data, "update.json").writeText("""{"version": "1.3.1", "version_code": 801, "notes": "", "file": "jingri-1.4.0.apk"}""")
        launch()
        // The expected text is the message and the website joined by a newline.
        waitFor("周六维护\nhttps://w.example")
    }

    @Test
    fun rememberedLoginSurvivesRestart() {
        launch()
        logIn("demo@example.com", "demo-pass")
        waitFor("用户中心")
        waitFor("demo@example.com")
        restart()
        waitFor("用户中心")
    }

    @Test
    fun unrememberedLoginEndsWithActivity() {
        launch()
        logIn("demo@example.com", "demo-pass", remember = false)
        waitFor("demo@example.com")
        restart()
        waitFor("连接星桥")
    }

    @Test
    fun wrongPasswordIsRefused() {
        // With no notice file, there is no notice text to show beside the refusal.
        File(data, "notice.json").delete()
        launch()
        logIn("demo@example.com", "wrong")
        waitFor("账户或密码不正确。")
    }

    @Test
    fun failedCallShowsEmergencyNoticeOrFixedFallback() {
        notice(active = false)
        launch()
        logIn("demo@example.com", "wrong")
        waitFor("主站维护中\nhttps://w.example")
        // Pointing the notice URL at an address the test expects to fail leaves only the fixed
        // fallback text.
        preferences.edit().putString("notice_url", "http://127.0.0.1:1/notice.json").commit()
        click("登录")
        waitFor("主服务暂不可达。备用状态页：https://status.example/service-status.html")
    }

    @Test
    fun resetScreenOpensContactAndGoesBack() {
        val activity = launch()
        waitFor("连接星桥")
        click("忘记密码 / 联系客服")
        waitFor("找回账户")
        click("打开客服会话")
        // Robolectric records the started intent instead of opening it.
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://connect.example/contact", opened.dataString)
        click("返回登录")
        waitFor("连接星桥")
    }

    @Test
    fun logoutRevokesAndForgetsToken() {
        val token = savedLogin()
        launch()
        waitFor("demo@example.com")
        click("退出登录")
        waitFor("连接星桥")
        assertNull(preferences.getString("token", null))
        // The revocation is checked by polling the server until it answers 401 for the old token,
        // because the revocation can land after the screen has changed.
        eventually {
            val connection = URL(server.url + "/api/v1/app/account").openConnection() as HttpURLConnection
            connection.setRequestProperty("Authorization", "Bearer $token")
            connection.responseCode == 401
        }
    }
}
